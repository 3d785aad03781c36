/*
 * Takes artist, album and year from the track info that was read, or blanks them when it is null.
 * It leaves genre blank, uses the item's description, and then shows the info in a freshly built
 * dialog 2 after removing the spinner.
 */
package com.teldedor.lagust12;

final class Audioplayer_1596207812_8b740e30cf_TrackInfoListener implements TrackInfoListener
{
	final Audioplayer_1596207812_8b740e30cf audioplayer;
	final AudioItem item;
	
	Audioplayer_1596207812_8b740e30cf_TrackInfoListener( Audioplayer_1596207812_8b740e30cf activity, AudioItem item )
	{
		
		audioplayer = activity;
		
		this.item = item;
	}

	@Override
	public final void onTrackInfo( TrackInfo trackInfo )
	{
		audioplayer.removeDialog( 3 );
		
		audioplayer.finishTrackInfoRequest();
		
		audioplayer.infoTitle = item.title;
		
		if ( trackInfo != null )
		{
			audioplayer.infoArtist = trackInfo.artist;
			audioplayer.infoAlbum = trackInfo.album;
			audioplayer.infoYear = trackInfo.year;
		}
		else
		{
			audioplayer.infoArtist = "";
			audioplayer.infoAlbum = "";
			audioplayer.infoYear = "";
		}
		
		audioplayer.infoGenre = "";
		audioplayer.infoDescription = item.description;
		
		audioplayer.updateTrackInfo();
		
		audioplayer.showingTrackInfo = true;
		
		// Needed because a dialog built for an earlier tap would otherwise be shown again with its
		// old text.
		audioplayer.resetTrackInfoView();
		
		audioplayer.showDialog( 2 );
	}
}
