package com.teldedor.lagust12;

/**
 * Fills the activity's info fields from the item and the fetched track info, then shows dialog 2
 * in place of dialog 3.
 */
final class Audioplayer_1596207812_8b740e30cf$17 implements TrackInfoListener
{
	final Audioplayer_1596207812_8b740e30cf this$0;
	final AudioItem val$item;
	
	Audioplayer_1596207812_8b740e30cf$17( Audioplayer_1596207812_8b740e30cf activity, AudioItem item )
	{
		
		this$0 = activity;
		
		val$item = item;
	}

	@Override
	public final void onTrackInfo( TrackInfo trackInfo )
	{
		this$0.removeDialog( 3 );
		
		Audioplayer_1596207812_8b740e30cf.access$5300( this$0 );
		
		this$0.infoTitle = val$item.title;
		
		// Without track info, artist, album and year are blanked so values from an earlier track
		// are not shown.
		if ( trackInfo != null )
		{
			this$0.infoArtist = trackInfo.artist;
			this$0.infoAlbum = trackInfo.album;
			this$0.infoYear = trackInfo.year;
		}
		else
		{
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoYear = "";
		}
		
		this$0.infoGenre = "";
		this$0.infoDescription = val$item.description;
		
		Audioplayer_1596207812_8b740e30cf.access$5100( this$0 );
		
		this$0.trackInfoShown = true;
		
		Audioplayer_1596207812_8b740e30cf.access$5500( this$0 );
		
		this$0.showDialog( 2 );
	}
}
