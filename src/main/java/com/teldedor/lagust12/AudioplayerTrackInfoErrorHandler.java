/*
 * A Runnable that removes dialog 3 on the AudioplayerActivity and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.teldedor.lagust12;

import android.widget.Toast;

final class AudioplayerTrackInfoErrorHandler implements Runnable {
    final AudioplayerActivity audioplayer;
    
    AudioplayerTrackInfoErrorHandler(AudioplayerActivity audioplayer)
    {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run()
    {
        audioplayer.removeDialog(3);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
