/*
 * The player screen of AudioplayerActivity, pointed at its own playlist manager so that its
 * broadcasts, load intents and current playlist stay apart from other screens. It also uses its
 * own set of playlist resources, while the listeners and info text stay those of the base class.
 */
package com.teldedor.lagust12;

import android.content.Intent;

/**
 * A screen with its own playlist and manager.
 */
public class Audioplayer_1596207636_9be7842900 extends AudioplayerActivity
{
	@Override
	protected String getActionPrefix()
	{
		return Audioplayer_1596207636_9be7842900_PlaylistManager.getActionPrefix();
	}

	@Override
	protected Intent createLoadIntent( String filename )
	{
		return Audioplayer_1596207636_9be7842900_PlaylistManager.createLoadIntent( this, filename );
	}

	@Override
	protected Playlist getPlaylist()
	{
		return Audioplayer_1596207636_9be7842900_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setPlaylist( Playlist playlist )
	{
		Audioplayer_1596207636_9be7842900_PlaylistManager.setCurrentPlaylist( playlist );
	}

	@Override
	protected int[] getPlaylistResources()
	{
		// Same order as the base: id, name, files, titles, descriptions, track types, properties.
		return new int[] { R.string.playlist_1596207636_id, R.string.playlist_1596207636_name,
				R.array.playlist_1596207636_files, R.array.playlist_1596207636_titles,
				R.array.playlist_1596207636_descriptions, R.array.playlist_1596207636_track_types,
				R.array.playlist_1596207636_properties };
	}
}
