/*
 * A Runnable that shows basic track info for one AudioItem on the player when fuller details are
 * not used: it removes dialog 3, ends the pending track-info request, resets the info view, fills
 * in only the item's title and path with the other fields blank, then marks info as showing and
 * opens dialog 2.
 */
package com.teldedor.lagust12;

final class AudioplayerLoadFallback implements Runnable {
    final AudioplayerActivity audioplayer;
    final AudioItem item;
    
    AudioplayerLoadFallback(AudioplayerActivity audioplayer, AudioItem audioItem)
    {
        this.audioplayer = audioplayer;
        item = audioItem;
    }
    
    @Override
    public final void run()
    {
        audioplayer.removeDialog(3);
        audioplayer.finishTrackInfoRequest();
        audioplayer.resetTrackInfoView();
        audioplayer.infoTitle = item.title;
        audioplayer.infoArtist = "";
        audioplayer.infoAlbum = "";
        audioplayer.infoGenre = "";
        audioplayer.infoComment = "";
        audioplayer.infoPath = item.path;
        audioplayer.updateTrackInfo();
        audioplayer.showingTrackInfo = true;
        audioplayer.showDialog(2);
    }
}
