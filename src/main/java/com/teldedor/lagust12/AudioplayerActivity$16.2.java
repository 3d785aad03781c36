package com.teldedor.lagust12;

/**
 * Callback that hands a resolved track back to the activity for the given audio item.
 */
final class AudioplayerActivity$16 implements TrackResolver.Callback {
    final AudioplayerActivity outer;
    final AudioItem audioItem;
    AudioplayerActivity$16(AudioplayerActivity outer,AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    /**
     * Handles the resolved track
     */
    @Override
    public final void onResolved(Track track) {
        outer.showResolvedTrack(audioItem, track);
    }

    /**
     * Keeps the error message for error codes -3 and -1
     */
    @Override
    public final void onError(String exception, int responseCode) {
        // Other codes are dropped, and trackInfoError keeps its previous value.
        if (responseCode == -3 || responseCode == -1) {
            outer.trackInfoError = exception;
        }
    }
}
