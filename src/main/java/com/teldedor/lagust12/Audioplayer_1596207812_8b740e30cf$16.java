package com.teldedor.lagust12;

/**
 * Passes a loaded track on to the activity together with the item it was requested for.
 */
final class Audioplayer_1596207812_8b740e30cf$16 implements TrackLoader.ItemLoadListener
{
	final Audioplayer_1596207812_8b740e30cf this$0;
	final AudioItem val$item;
	
	Audioplayer_1596207812_8b740e30cf$16( Audioplayer_1596207812_8b740e30cf activity, AudioItem item )
	{
		
		this$0 = activity;
		
		val$item = item;
	}

	@Override
	public final void onItemLoaded( Track track )
	{
		Audioplayer_1596207812_8b740e30cf.access$3300( this$0, val$item, track );
	}

	@Override
	public final void onLoadError( String packageName, int resourceId )
	{
		// Only the -3 and -1 codes record the package name as the activity's last load error;
		// other codes are ignored.
		if ( ( resourceId == -3 ) || ( resourceId == -1 ) )
			this$0.lastLoadError = packageName;
	}	
}
