package com.teldedor.lagust12;

/**
 * Shows the info dialog with only the item's own title and description, clearing every other
 * field, after closing dialog 3.
 */
final class Audioplayer_1596207812_8b740e30cf$18 implements Runnable
{
	final Audioplayer_1596207812_8b740e30cf this$0;
	final AudioItem val$item;
	
	Audioplayer_1596207812_8b740e30cf$18( Audioplayer_1596207812_8b740e30cf activity, AudioItem item )
	{
		
		this$0 = activity;
		
		val$item = item;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog( 3 );
		
		this$0.finishTrackInfoRequest();
		this$0.resetTrackInfoView();
		
		this$0.infoTitle = val$item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoYear = "";
		this$0.infoGenre = "";
		this$0.infoDescription = val$item.description;
		
		this$0.updateTrackInfo();
		
		this$0.showingTrackInfo = true;
		
		this$0.showDialog( 2 );
	}	
}
