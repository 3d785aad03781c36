package com.teldedor.lagust12;

/**
 * A resolved item: the local file that holds the track.
 */
public class Track {
    public final String path;

    public Track(String path) {
        // The path of a local file, not the URI the track was downloaded from.
        this.path = path;
    }
}
