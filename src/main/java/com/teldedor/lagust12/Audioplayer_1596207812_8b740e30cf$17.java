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
		
		this$0.finishTrackInfoRequest();
		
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
		
		this$0.updateTrackInfo();
		
		this$0.showingTrackInfo = true;
		
		this$0.resetTrackInfoView();
		
		this$0.showDialog( 2 );
	}
}
