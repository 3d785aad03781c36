/*
 * Loads, expands and saves playlists on the single worker thread of an IntentService, keeping one
 * static current playlist that lives as long as the process. A load reads a file through
 * Playlist.PlaylistFile, rejects it as stale when it is older than a maximum age, and makes it
 * current. An expand builds a new playlist from four string-array resources plus the current
 * playlist's properties, makes it current and can save it. A save writes the current playlist.
 * Each step records a PlaylistStatus both in a field and in SharedPreferences, and reports its
 * outcome through local broadcasts. Cancel is handled in onStartCommand, before queuing, so it can
 * reach work that is already running.
 */
package com.teldedor.lagust12;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1596207636_9be7842900_PlaylistManager extends IntentService
{
	public Audioplayer_1596207636_9be7842900_PlaylistManager()
	{
		// The name given to super names the worker thread that IntentService creates for
		// onHandleIntent.
		super( "Audioplayer_1596207636_9be7842900_PlaylistManager" );
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Every broadcast helper uses broadcastManager, so it must be set here before any intent
		// is handled.
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}
	
	@Override
	public void onDestroy()
	{
		// During a save the loader field holds the file being written, so only a load or parse in
		// progress is marked cancelled.
		if ( status != PlaylistStatus.SAVING )
		{
			if ( ( loader != null ) && ( loader.isLoading() || loader.isParsing() ) )
				loader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		
		// Copying the volatile field to a local makes the null check and both calls act on the
		// same expander, even if the worker thread replaces the field meanwhile.
		Playlist.PlaylistExpander localExpander = expander;
		
		if ( ( localExpander != null ) && ( localExpander.isRunning() || localExpander.isPending() ) )
			localExpander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent( Intent intent )
	{
		// Intents arrive here one at a time on the worker thread, and each branch sets its status
		// first so readStatus reports the work in progress.
		if ( intent != null )
		{
			final String action = intent.getAction();
			
			if ( ACTION_LOAD.equals( action ) )
			{
				setStatus( PlaylistStatus.LOADING );
				
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// Without this extra the limit is one day; createLoadIntent passes 0, which
				// loadPlaylist treats as no age limit.
				final long maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS );
				Playlist playlist = null;
				
				if ( ( filename != null ) && !"".equals( filename ) )
				{
					playlist = loadPlaylist( filename, maxAgeMillisecs );
					
					// Cancellation can show up three ways: the flag set in onStartCommand, or a
					// loader or expander marked cancelled; any of them overrides whatever result
					// status loadPlaylist left.
					if ( cancelled || ( ( loader != null ) && loader.isCancelled() ) || ( ( expander != null ) && expander.isCancelled() ) )
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						
						broadcastError( filename, null );
						
						return;
					}
				}
				else
				{
					// A null or empty filename fails at once, with no load attempt.
					setStatus( PlaylistStatus.ERROR_LOADING );
					
					broadcastError( filename, null );
					
					return;
				}
				
				// A null playlist here leaves the status loadPlaylist set, such as STALE,
				// NOT_FOUND or ERROR_LOADING, and the not-loaded broadcast carries it in
				// EXTRA_STATUS.
				if ( playlist != null )
				{
					setCurrentPlaylist( playlist );
					
					broadcastPlaylistLoaded( filename );
					
					return;
				}
				
				broadcastPlaylistNotLoaded( filename );
				
				return;
			}
			
			if ( ACTION_EXPAND.equals( action ) )
			{
				setStatus( PlaylistStatus.EXPANDING );
				
				// Expansion starts from the current playlist, so a load or an earlier expand must
				// have succeeded in this process.
				final Playlist inputPlaylist = getCurrentPlaylist();
				
				if ( inputPlaylist == null )
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					
					broadcastError( null, null );
					
					return;
				}
				
				Playlist newPlaylist = null;
				final String inputPlaylistId = inputPlaylist.id;
				// A missing resource id defaults to 0, which is not a valid resource id, so
				// getStringArray would throw Resources.NotFoundException.
				final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
				final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
				final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
				final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
				final String outputFile = intent.getStringExtra( EXTRA_FILENAME );
				// A missing filename gives null, which passes the empty-string test; with the flag
				// set, savePlaylist then rejects the null name with ERROR_SAVING and an error
				// broadcast.
				final boolean saveAfterExpanding = !"".equals( outputFile ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

				if ( cancelled )
				{
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					
					broadcastError( null, inputPlaylistId );
					
					return;
				}
				else if ( inputPlaylist != null )
				{
					final Resources resources = getResources();
					
					if ( resources != null )
					{
						// The expanded playlist keeps the input playlist's id and name, and the
						// field is set before expansion so a cancel from the main thread can reach
						// it.
						expander = new Playlist.PlaylistExpander( inputPlaylist.id, inputPlaylist.name );
					
						if ( expander != null )
						{
							String[] filenames = resources.getStringArray( filesResId );
							String[] titles = resources.getStringArray( titlesResId );
							String[] descriptions = resources.getStringArray( descriptionsResId );
							String[] trackTypes = resources.getStringArray( trackTypesResId );
							
							// carry the input playlist's properties over to the expanded one
							expander.description = inputPlaylist.description;
							expander.author = inputPlaylist.author;
							expander.category = inputPlaylist.category;
							expander.artwork = inputPlaylist.artwork;
							
							newPlaylist = expander.expand( filenames, titles, descriptions, trackTypes ).build();
						}
					}
				}
				
				// A cancel that arrives during expand() calls expander.cancel() from
				// onStartCommand, and it is detected here once expand() returns.
				if ( ( expander != null ) && expander.isCancelled() )
				{
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					
					broadcastError( null, inputPlaylistId );
					
					return;
				}
				
				if ( newPlaylist != null )
				{
					// Status is set to EXPANDED before the broadcast, so a save that follows moves
					// it on to SAVING and then SAVED or ERROR_SAVING.
					setStatus( PlaylistStatus.EXPANDED );
					
					// The service is told about the expanded playlist as it becomes current.
					AudioService.onPlaylistExpanded( newPlaylist );
					
					if ( newPlaylist != null )
						setCurrentPlaylist( newPlaylist );
					
					broadcastPlaylistExpanded( newPlaylist );
					
					// savePlaylist sends its own saved or error broadcast, so a listener gets two
					// broadcasts when saving after expanding.
					if ( saveAfterExpanding )
						savePlaylist( newPlaylist, outputFile );
					
					return;
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					
					broadcastError( null, inputPlaylistId );
				}
				
				return;
			}
			
			if ( ACTION_SAVE.equals( action ) )
			{
				setStatus( PlaylistStatus.SAVING );
				
				// A null current playlist or a missing filename ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist( getCurrentPlaylist(), intent.getStringExtra( EXTRA_FILENAME ) );
				
				return;
			}
			
			// The cancel already took effect in onStartCommand, so the queued copy only returns.
			if ( ACTION_CANCEL.equals( action ) )
				return;
		}
	}
	
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// onStartCommand runs on the main thread as each intent arrives, before the intent is
		// queued, which lets cancel reach a load or expand still running on the worker thread.
		if ( intent != null )
		{
			final String action = intent.getAction();
			
			if ( ACTION_CANCEL.equals( action ) )
			{
				cancelled = true;
				
				if ( loader != null )
					loader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;

				if ( expander != null )
					expander.cancel();
				
				// stopSelf ends the service, and onDestroy then repeats the cancellation for any
				// loader or expander still active.
				stopSelf();
			}
		}
		
		// super queues every intent, cancel included, for onHandleIntent.
		return super.onStartCommand( intent, flags, startId );
	}

	/*internal */ static Intent createLoadIntent( final Context context, final String filename )
	{
		// The explicit component makes the intent start this service.
		final Intent intent = new Intent( ACTION_LOAD, null, context, Audioplayer_1596207636_9be7842900_PlaylistManager.class );
		
		intent.putExtra( EXTRA_FILENAME, filename );
		// A maximum age of 0 turns off the staleness check in loadPlaylist.
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
		
		return intent;
	}
	
	/* package */ static final String PACKAGE = "com.teldedor.lagust12.Audioplayer_1596207636_9be7842900";
	/* package */ static final String PACKAGE_PREFIX = PACKAGE + ".";
	
	/* package */ static final String ACTION_PREFIX = PACKAGE_PREFIX + "PlaylistManager.action.";
	/* package */ static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	/* package */ static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	/* package */ static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	/* package */ static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	
	/* package */ static final String BROADCAST_PREFIX = PACKAGE_PREFIX + "PlaylistManager.broadcast.";
	/* package */ static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	/* package */ static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	/* package */ static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	/* package */ static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	/* package */ static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/* package */ static final String SP_NAME = PACKAGE_PREFIX + "PlaylistManager";
	
	/* package */ static final String EXTRA_PREFIX = "com.teldedor.lagust12.PlaylistManager.extra.";
	/* package */ static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/* package */ static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	/* package */ static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	/* package */ static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	/* package */ static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/* package */ static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/* package */ static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/* package */ static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/* package */ static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * The returned prefix begins both ACTION_PREFIX and BROADCAST_PREFIX.
	 */
	static public String getActionPrefix()
	{
		return PACKAGE_PREFIX + "PlaylistManager.";
	}
	
	/* package */ static final String SP_KEY_STATUS = "STATUS";
	/* package */ static final long DEFAULT_MAX_AGE_MILLISECS = 1000*60*60*24;
	
	/**
	 * The current playlist is a static field with no synchronization, shared by every instance and
	 * by static callers.
	 */
	static void setCurrentPlaylist( final Playlist currentPlaylist )
	{
		Audioplayer_1596207636_9be7842900_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been written yet; valueOf throws IllegalArgumentException
	 * if the stored text isn't a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus( ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences( SP_NAME, MODE_PRIVATE );
		
		if ( ( prefs != null ) && prefs.contains( SP_KEY_STATUS ) )
		{
			final String strStatus = prefs.getString( SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name() );

			status = PlaylistStatus.valueOf( strStatus );
		}
		
		return status;
	}
	
	/* package */ static boolean isExpanding( ContextWrapper context )
	{
		return ( readStatus( context ) == PlaylistStatus.EXPANDING );
	}
	
	/* package */ static boolean isLoading( ContextWrapper context )
	{
		final PlaylistStatus status = readStatus( context );
		
		// EXPANDING counts as loading here and as saving in isSaving.
		return ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING );
	}
	
	/* package */ static boolean isSaving( ContextWrapper context )
	{
		final PlaylistStatus status = readStatus( context );
		
		return ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING );
	}
	
	private void writeStatus( String key, PlaylistStatus status )
	{
		final SharedPreferences prefs = getSharedPreferences( SP_NAME, MODE_PRIVATE );
		
		if ( prefs != null )
		{
			final SharedPreferences.Editor editor = prefs.edit();
			
			if ( editor != null )
			{
				editor.putString( key, status.name() );
				// commit writes synchronously, so a readStatus call from another component right
				// after sees the new value.
				editor.commit();
			}
		}
	}
	
	private void setStatus( PlaylistStatus status )
	{
		// The field feeds the EXTRA_STATUS value in broadcasts, and the stored copy serves
		// readStatus for other components.
		this.status = status;
		
		writeStatus( SP_KEY_STATUS, status );
	}

	private Playlist loadPlaylist( String filename, long maxAgeMillisecs )
	{
		Playlist playlist = null;
		
		// The loader is kept in a field so that onStartCommand and onDestroy can mark it cancelled
		// from the main thread.
		loader = new Playlist.PlaylistFile();
		
		if ( loader != null )
		{
			// The time is taken before loading, so the time spent reading the file doesn't add to
			// the computed age.
			final long now = System.currentTimeMillis();
			
			try
			{
				loader.load( this, filename );
				
				if ( loader.isCancelled() )
					return null;
				
				if ( loader.isFailed() )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					
					return null;
				}
				
				// Example: with a maximum of 86,400,000 ms and a file timestamp 90,000,000 ms
				// before now, the age exceeds the maximum and the result is STALE; a timestamp
				// later than now gives a negative age, which is also STALE.
				final long ageMillisecs = now - loader.timestamp;
				
				// a maximum age of zero or less accepts a playlist file of any age
				if ( ( maxAgeMillisecs > 0 ) && ( ( ageMillisecs < 0 ) || ( ageMillisecs > maxAgeMillisecs ) ) )
				{
					setStatus( PlaylistStatus.STALE );
					
					return null;
				}
				
				playlist = loader.toPlaylist( this );
				
				setStatus( PlaylistStatus.FRESH );
				
				// AudioService learns of the loaded playlist before onHandleIntent makes it
				// current.
				AudioService.onPlaylistLoaded( playlist );
			}
			catch ( FileNotFoundException e )
			{
				// FileNotFoundException is caught before IOException because it is a subclass,
				// which gives a missing file its own NOT_FOUND status.
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException e )
			{
				e.printStackTrace();
				
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		
		return playlist;
	}

	private void savePlaylist( Playlist playlist, String filename )
	{
		if ( ( playlist == null ) || ( filename == null ) || "".equals( filename ) )
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			
			broadcastError( filename, null );
			
			return;
		}
		
		setStatus( PlaylistStatus.SAVING );
		
		// The loader field is reused for writing, and onDestroy skips cancelling it because status
		// is SAVING.
		loader = new Playlist.PlaylistFile( playlist );
		
		if ( loader == null )
			return;
		
		try
		{
			loader.save( this, filename );
			
			setStatus( PlaylistStatus.SAVED );
		
			broadcastPlaylistSaved( filename );
		}
		catch ( IOException e )
		{
			e.printStackTrace();
			
			setStatus( PlaylistStatus.ERROR_SAVING );
			
			broadcastError( filename, null );
		}
	}
	
	private void broadcastError( String filename, String inputPlaylistId )
	{
		final Intent intent = new Intent();
			 
		intent.setAction( BROADCAST_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		
		// At every call site the status field was set to a failure or cancel state just before,
		// and that state is sent as EXTRA_STATUS.
		intent.putExtra( EXTRA_STATUS, status.name() );
		
		if ( filename != null )
			intent.putExtra( EXTRA_FILENAME, filename );
		
		if ( inputPlaylistId != null )
			intent.putExtra( EXTRA_PLAYLIST_ID, inputPlaylistId );
		
		broadcastManager.sendBroadcast( intent );
	}
	
	private void broadcastPlaylistLoaded( String filename )
	{
		// Nothing is broadcast when no current playlist is set.
		if ( currentPlaylist != null )
		{
			final Intent intent = new Intent();
			 
			intent.setAction( BROADCAST_PLAYLIST_LOADED );
			intent.addCategory( Intent.CATEGORY_DEFAULT );
			
			setCurrentPlaylist( currentPlaylist );
			intent.putExtra( EXTRA_FILENAME, filename );
			intent.putExtra( EXTRA_PLAYLIST_ID, currentPlaylist.id );
			
			broadcastManager.sendBroadcast( intent );
		}
	}
	
	private void broadcastPlaylistNotLoaded( String filename )
	{
		final Intent intent = new Intent();
		 
		intent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		
		intent.putExtra( EXTRA_STATUS, status.name() );
		intent.putExtra( EXTRA_FILENAME, filename );
		
		broadcastManager.sendBroadcast( intent );
	}
	
	private void broadcastPlaylistExpanded( Playlist newPlaylist )
	{
		if ( newPlaylist != null )
		{
			final Intent intent = new Intent();
			 
			intent.setAction( BROADCAST_PLAYLIST_EXPANDED );
			intent.addCategory( Intent.CATEGORY_DEFAULT );
			
			setCurrentPlaylist( newPlaylist );
			// The expanded broadcast carries only the playlist id; receivers get the playlist
			// itself through getCurrentPlaylist.
			intent.putExtra( EXTRA_PLAYLIST_ID, newPlaylist.id );
			
			broadcastManager.sendBroadcast( intent );
		}
	}
	
	private void broadcastPlaylistSaved( String filename )
	{
		final Intent intent = new Intent();
		 
		intent.setAction( BROADCAST_PLAYLIST_SAVED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		
		intent.putExtra( EXTRA_FILENAME, filename );
		
		broadcastManager.sendBroadcast( intent );
	}

	/**
	 * Being static, the current playlist outlives each service instance for as long as the process
	 * runs.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Status, the cancel flag, the loader and the expander are volatile because the main thread
	 * reads or writes them while the worker thread works.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
		
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	
}
