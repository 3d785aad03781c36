package com.teldedor.lagust12;

/**
 * Passes a loaded track on to the activity together with the item it was requested for.
 */
final class Audioplayer_1596207812_8b740e30cf_ItemLoadListener implements ItemLoader.ItemLoadListener
{
	final Audioplayer_1596207812_8b740e30cf audioplayer;
	final AudioItem item;
	
	/**
	 * Keeps the item so the loaded track is paired with the row that was tapped.
	 */
	Audioplayer_1596207812_8b740e30cf_ItemLoadListener( Audioplayer_1596207812_8b740e30cf activity, AudioItem item )
	{
		
		audioplayer = activity;
		
		this.item = item;
	}

	@Override
	public final void onLoaded( Track track )
	{
		// The activity starts playback and the track info lookup for this item.
		audioplayer.showResolvedTrack( item, track );
	}

	@Override
	public final void onStatus( String message, int code )
	{
		// Only the -3 and -1 codes record the message as the activity's status message;
		// other codes are ignored.
		if ( ( code == -3 ) || ( code == -1 ) )
			audioplayer.statusMessage = message;
	}	
}
