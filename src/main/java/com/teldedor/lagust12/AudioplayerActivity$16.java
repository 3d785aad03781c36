package com.teldedor.lagust12;

/**
 * Load callback bound to one AudioItem; the loaded track is passed on with that item to the
 * activity.
 */
final class AudioplayerActivity$16 implements ItemLoader.ItemLoadListener {
    final AudioplayerActivity audioplayer;
    final AudioItem val$item;
    
    AudioplayerActivity$16(AudioplayerActivity audioplayer, AudioItem audioItem)
    {
        this.audioplayer = audioplayer;
        val$item = audioItem;
    }
    
    @Override
    public final void onLoaded(Track track)
    {
        audioplayer.showResolvedTrack(val$item, track);
    }
    
    @Override
    public final void onStatus(String s, int i)
    {
        // Only status codes -3 and -1 keep their message; other codes are dropped.
        if(i == -3 || i == -1)
            audioplayer.statusMessage = s;
    }
}
