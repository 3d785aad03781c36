package com.teldedor.lagust12;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a track's file.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String genre;
    public String year;

    /**
     * Reads the tags of a local file; null when it has none of them. Throws when the file cannot
     * be read. Blocks, so it is called off the main thread.
     */
    public static TrackInfo read(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // None of the four tags means no info, so the listener receives null.
            if (artist == null && album == null && genre == null && year == null) {
                return null;
            }
            TrackInfo info = new TrackInfo();
            // Once any tag is present, the missing ones become empty strings, so the fields are
            // never null.
            info.artist = artist != null ? artist : "";
            info.album = album != null ? album : "";
            info.genre = genre != null ? genre : "";
            info.year = year != null ? year : "";
            return info;
        } finally {
            // In finally, so the retriever is also released when setDataSource or a read throws.
            retriever.release();
        }
    }
}
