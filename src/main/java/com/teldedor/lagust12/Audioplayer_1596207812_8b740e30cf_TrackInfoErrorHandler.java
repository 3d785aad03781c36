/*
 * Runs on the UI thread after reading track info fails: it removes the loading spinner and shows a
 * long toast, while the caller has already cleared the request flag.
 */
package com.teldedor.lagust12;

import android.widget.Toast;

final class Audioplayer_1596207812_8b740e30cf_TrackInfoErrorHandler implements Runnable
{
	final Audioplayer_1596207812_8b740e30cf audioplayer;
	
	Audioplayer_1596207812_8b740e30cf_TrackInfoErrorHandler( Audioplayer_1596207812_8b740e30cf activity )
	{
		
		audioplayer = activity;
	}

	@Override
	public final void run()
	{
		audioplayer.removeDialog( 3 );
		
		Toast.makeText( audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
	
}
