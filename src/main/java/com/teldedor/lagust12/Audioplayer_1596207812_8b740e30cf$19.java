package com.teldedor.lagust12;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audioplayer_1596207812_8b740e30cf$19 implements Runnable
{
	final Audioplayer_1596207812_8b740e30cf this$0;
	
	Audioplayer_1596207812_8b740e30cf$19( Audioplayer_1596207812_8b740e30cf activity )
	{
		
		this$0 = activity;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog( 3 );
		
		Toast.makeText( this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
	
}
