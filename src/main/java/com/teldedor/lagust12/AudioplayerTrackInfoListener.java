/*
 * Fills the activity's info fields for the chosen item, then shows them in dialog 2 after removing
 * the loading spinner. Artist, album and genre come from the track info that was read, or are
 * blanked when it is null.
 */
package com.teldedor.lagust12;

final class AudioplayerTrackInfoListener implements TrackInfoListener {
    final AudioplayerActivity audioplayer;
    final AudioItem item;
    
    AudioplayerTrackInfoListener(AudioplayerActivity audioplayer, AudioItem audioItem)
    {
        this.audioplayer = audioplayer;
        item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audioplayer.removeDialog(3);
        // Cleared first, so another track can be tapped while the info is on screen.
        audioplayer.finishTrackInfoRequest();
        audioplayer.infoTitle = item.title;
        if(trackinfo != null)
        {
            audioplayer.infoArtist = trackinfo.artist;
            audioplayer.infoAlbum = trackinfo.album;
            audioplayer.infoGenre = trackinfo.genre;
        } else
        {
            audioplayer.infoArtist = "";
            audioplayer.infoAlbum = "";
            audioplayer.infoGenre = "";
        }
        audioplayer.infoComment = "";
        audioplayer.infoPath = item.path;
        audioplayer.updateTrackInfo();
        audioplayer.showingTrackInfo = true;
        // Drops the old dialog 2, so showDialog builds it again with the text just set by
        // updateTrackInfo.
        audioplayer.resetTrackInfoView();
        audioplayer.showDialog(2);
    }
}
