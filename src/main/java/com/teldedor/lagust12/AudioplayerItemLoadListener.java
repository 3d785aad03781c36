/*
 * Passes the results of an ItemLoader item load to an AudioplayerActivity for one AudioItem: a
 * loaded Track goes to showResolvedTrack, and some status messages are stored in statusMessage.
 */
package com.teldedor.lagust12;

final class AudioplayerItemLoadListener implements ItemLoader.ItemLoadListener {
    final AudioplayerActivity audioplayer;
    final AudioItem item;
    
    AudioplayerItemLoadListener(AudioplayerActivity audioplayer, AudioItem audioItem)
    {
        this.audioplayer = audioplayer;
        item = audioItem;
    }
    
    @Override
    public final void onLoaded(Track track)
    {
        audioplayer.showResolvedTrack(item, track);
    }
    
    @Override
    public final void onStatus(String message, int code)
    {
        // Messages with any other code are dropped.
        if(code == -3 || code == -1)
            audioplayer.statusMessage = message;
    }
}
