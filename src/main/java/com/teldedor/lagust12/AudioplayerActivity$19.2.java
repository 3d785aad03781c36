package com.teldedor.lagust12;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast instead of the track info dialog.
 */
final class AudioplayerActivity$19 implements Runnable {
    final AudioplayerActivity outer;
    AudioplayerActivity$19(AudioplayerActivity outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Tell user no track information is available
        Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG);
        toast.show();
    }
}
