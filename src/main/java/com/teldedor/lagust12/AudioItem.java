package com.teldedor.lagust12;

/**
 * One track of a playlist; path is the URL the track is fetched from.
 */
public class AudioItem {
    public String title;
    /**
     * The URL that AudioService hands straight to MediaPlayer.setDataSource.
     */
    public String path;
    public String description;
    public String type;
}
