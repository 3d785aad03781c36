package com.teldedor.lagust12;

/**
 * Told on the main thread once a track's info has been read; the info is null when the file has none.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
