package com.teldedor.lagust12;

/**
 * Passes a loaded track on to the activity together with the item it was requested for.
 */
final class Audioplayer_1596207812_8b740e30cf$16 implements ItemLoader.ItemLoadListener
{
	final Audioplayer_1596207812_8b740e30cf this$0;
	final AudioItem val$item;
	
	Audioplayer_1596207812_8b740e30cf$16( Audioplayer_1596207812_8b740e30cf activity, AudioItem item )
	{
		
		this$0 = activity;
		
		val$item = item;
	}

	@Override
	public final void onLoaded( Track track )
	{
		this$0.showResolvedTrack( val$item, track );
	}

	@Override
	public final void onStatus( String packageName, int resourceId )
	{
		// Only the -3 and -1 codes record the message as the activity's status message;
		// other codes are ignored.
		if ( ( resourceId == -3 ) || ( resourceId == -1 ) )
			this$0.statusMessage = packageName;
	}	
}
