/*
 * Player screen with its own playlist manager, resources, load listener, track info listener,
 * fallback and error handler. Its info text replaces the base's comment and path with the year and
 * the description. These are held in two extra fields that its listeners fill before calling
 * updateTrackInfo.
 */
package com.teldedor.lagust12;

import android.content.Intent;

/**
 * A screen with its own playlist and manager; its track info shows the year and the item's
 * description.
 */
public class Audioplayer_1596207812_8b740e30cf extends AudioplayerActivity {
	/**
	 * Set by this screen's track info listener and fallback; read only by updateTrackInfo.
	 */
	String infoYear;
	String infoDescription;

	@Override
	protected String getActionPrefix() {
		// The manager's calls have other names here (getPrefix, shared playlist) but serve the
		// same role as in the base.
		return Audioplayer_1596207812_8b740e30cf_PlaylistManager.getPrefix();
	}

	@Override
	protected Intent createLoadIntent( String filename ) {
		return Audioplayer_1596207812_8b740e30cf_PlaylistManager.createLoadIntent( this, filename );
	}

	@Override
	protected Playlist getPlaylist() {
		return Audioplayer_1596207812_8b740e30cf_PlaylistManager.getSharedPlaylist();
	}

	@Override
	protected void setPlaylist( Playlist playlist ) {
		Audioplayer_1596207812_8b740e30cf_PlaylistManager.setSharedPlaylist( playlist );
	}

	@Override
	protected int[] getPlaylistResources() {
		return new int[] { R.string.playlist_1596207812_id, R.string.playlist_1596207812_name,
				R.array.playlist_1596207812_files, R.array.playlist_1596207812_titles,
				R.array.playlist_1596207812_descriptions, R.array.playlist_1596207812_track_types,
				R.array.playlist_1596207812_properties };
	}

	@Override
	protected ItemLoader.ItemLoadListener createItemLoadListener( AudioItem item ) {
		return new Audioplayer_1596207812_8b740e30cf_ItemLoadListener( this, item );
	}

	@Override
	protected TrackInfoListener createTrackInfoListener( AudioItem item ) {
		return new Audioplayer_1596207812_8b740e30cf_TrackInfoListener( this, item );
	}

	@Override
	protected Runnable createFallback( AudioItem item ) {
		return new Audioplayer_1596207812_8b740e30cf_LoadFallback( this, item );
	}

	@Override
	protected Runnable createTrackInfoErrorHandler() {
		return new Audioplayer_1596207812_8b740e30cf_TrackInfoErrorHandler( this );
	}

	@Override
	void updateTrackInfo() {
		// The argument order must match the placeholders of R.string.track_info_year: artist,
		// album, genre, year, description.
		showTrackInfo( getString( R.string.track_info_year, infoArtist, infoAlbum, infoGenre, infoYear, infoDescription ) );
	}
}
