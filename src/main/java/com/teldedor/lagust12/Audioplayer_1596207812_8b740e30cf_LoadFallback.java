/*
 * Used as the ItemLoader fallback: removes the spinner, clears the pending tap and shows dialog 2
 * with only the item's title and description, blanking artist, album, year and genre.
 */
package com.teldedor.lagust12;

final class Audioplayer_1596207812_8b740e30cf_LoadFallback implements Runnable
{
	final Audioplayer_1596207812_8b740e30cf audioplayer;
	final AudioItem item;
	
	Audioplayer_1596207812_8b740e30cf_LoadFallback( Audioplayer_1596207812_8b740e30cf activity, AudioItem item )
	{
		
		audioplayer = activity;
		
		this.item = item;
	}

	@Override
	public final void run()
	{
		audioplayer.removeDialog( 3 );
		
		audioplayer.finishTrackInfoRequest();
		// Removed before the fields change, so the next showDialog(2) builds a new dialog from
		// them.
		audioplayer.resetTrackInfoView();
		
		audioplayer.infoTitle = item.title;
		audioplayer.infoArtist = "";
		audioplayer.infoAlbum = "";
		audioplayer.infoYear = "";
		audioplayer.infoGenre = "";
		audioplayer.infoDescription = item.description;
		
		audioplayer.updateTrackInfo();
		
		audioplayer.showingTrackInfo = true;
		
		audioplayer.showDialog( 2 );
	}	
}
