/*
 * Runs playlist jobs (load, expand from string-array resources, save) one at a time on an
 * IntentService worker thread, and reports each outcome through a local broadcast. Cancel requests
 * are caught in onStartCommand on the main thread. There they set the volatile cancelled flag and
 * cancel whichever loader or expander is active, so a job already running on the worker can notice
 * and stop. The static currentPlaylist is shared state: a successful load or expand replaces it,
 * and expand and save read it, so an expand needs a prior load or setCurrentPlaylist call. Every
 * state change is also committed to shared preferences, so other components can poll it through
 * readStatus without binding to the service.
 */
package com.mivorio.dev137436.app215378;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio20863_PlaylistManager extends IntentService
{
	/**
	 * Last value passed to setStatus, and the status name put into not-loaded and error
	 * broadcasts. It is volatile because the worker thread writes it while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * A new loader replaces this on each load and each save. The main thread reads it in
	 * onStartCommand and onDestroy to cancel it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	/**
	 * Set only by a cancel request and never cleared here. Once set, it marks every later load or
	 * expand handled by this service instance as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives any one service instance and can be reached through the static
	 * accessors below.
	 */
	private static Playlist currentPlaylist;
	
	public static String getActionPrefix() { return "com.mivorio.dev137436.app215378.Radio20863.PlaylistManager."; }
	
	public Radio20863_PlaylistManager()
	{
		super("Radio20863_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		//get a reference to the local broadcast manager
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() 
	{
		// A save writes through a loader too, so the SAVING check keeps a save in progress from
		// being cancelled. Only pending or running loaders and expanders are cancelled.
		if (status != PlaylistStatus.SAVING &&
			playlistLoader != null &&
			(playlistLoader.status == Playlist.PlaylistLoader.LoadStatus.PENDING || playlistLoader.status == Playlist.PlaylistLoader.LoadStatus.RUNNING))
			playlistLoader.status = Playlist.PlaylistLoader.LoadStatus.CANCELLED;

		if (playlistExpander != null &&
			(playlistExpander.status == Playlist.PlaylistExpander.ExpansionState.PENDING || playlistExpander.status == Playlist.PlaylistExpander.ExpansionState.RUNNING))
			playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		// The system can hand a restarted service a null intent, and there is no action to run in
		// that case.
		if (intent == null)
		{
			return;
		}

		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is missing, the 24-hour default applies. createLoadIntent passes 0,
			// which turns the age check off.
			long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_DEFAULT_MAX_AGE_THRESHOLD_MILLISECS);

			// The error broadcast carries ERROR_LOADING. A null filename means no filename extra
			// is added either.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				
				broadcastError(filename, null);
				return;
			}
			
			Playlist p = loadPlaylist(filename, maxPlaylistAge);
			// Checks the service-wide flag and each worker's own state. A cancelled load reports
			// CANCELLED_LOADING as an error, even if a playlist was produced.
			if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))
			{
				// p is null when the file was stale, missing, unreadable or flagged ERROR. The
				// not-loaded broadcast carries whatever status loadPlaylist left behind.
				if (p != null)
					broadcastPlaylistLoaded(p, filename);
				else
					broadcastPlaylistNotLoaded(filename);
			}
			else
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		} 
		else if (ACTION_EXPAND.equals(action)) 
		{
			setStatus(PlaylistStatus.EXPANDING);
			
			// Expansion works on the shared current playlist, so it fails at once with
			// ERROR_EXPANDING if nothing has been loaded or set.
			Playlist rawPlaylist = currentPlaylist;
			if (rawPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			String playlistID = rawPlaylist.id;
			Playlist p = null;
			
			// A missing resource-id extra leaves 0, and getStringArray rejects 0 by throwing
			// Resources.NotFoundException.
			final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off. A null filename still passes this check, and
			// savePlaylist then reports ERROR_SAVING.
			boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, rawPlaylist.id);
			}
			else if (rawPlaylist != null)
			{
				//expand the playlist...
				Resources res = getResources();
				if (res != null) {
					// The expander is stored in the field before build runs, so a cancel arriving
					// in onStartCommand can reach it mid-build.
					playlistExpander = new Playlist.PlaylistExpander(rawPlaylist.id, rawPlaylist.name);
					if (playlistExpander != null)
					{
						String[] files = res.getStringArray(filesResID);
						String[] titles = res.getStringArray(titlesResID);
						String[] descriptions = res.getStringArray(descriptionsResID);
						String[] trackTypes = res.getStringArray(trackTypesResID);
						
						playlistExpander.title = rawPlaylist.title;
						playlistExpander.description = rawPlaylist.description;
						playlistExpander.imageUrl = rawPlaylist.imageUrl;
						playlistExpander.category = rawPlaylist.category;
						
						p = playlistExpander.withArrays(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// Checked after build, so a cancelled expansion reports CANCELLED_EXPANDING even if
			// build still returned a playlist.
			if (playlistExpander != null && playlistExpander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				
				broadcastError(null, playlistID);
				return;
			}
			
			if (p != null)
			{
				// The order matters. Status is set first, then AudioService is told, then the
				// broadcast goes out, which also makes p the current playlist. Only after that can
				// the optional save move status on to SAVING, then SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);

				//let the audio service know about the playlist
				AudioService.onPlaylistExpanded(p);

				//tell anyone who is still listening
				broadcastPlaylistExpanded(p);

				if (save)
				{
					//writes the expanded playlist back to the specified filename
					savePlaylist(p, filename);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				
				broadcastError(null, playlistID);
			}
		} 
		else if (ACTION_SAVE.equals(action)) 
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Writes whatever playlist is current. A null playlist or a null or empty filename
			// ends in ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} 
		else if (ACTION_CANCEL.equals(action)) 
		{
			//cancellation is handled in onStartCommand
		} 
	}
	
	/**
	 * Runs on the main thread as soon as each intent arrives, before it is queued for
	 * onHandleIntent. That lets a cancel reach a job the worker is already running. The cancel
	 * intent is still passed to super, so it later reaches the empty ACTION_CANCEL branch.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		//flags cancellation, cancels any running load or expansion and stops the service
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) 
			{
				cancelled = true;

				if (playlistLoader != null)
					playlistLoader.status = Playlist.PlaylistLoader.LoadStatus.CANCELLED;

				if (playlistExpander != null) 
					playlistExpander.cancel();

				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns a playlist only when the load finishes uncancelled, without ERROR, and within
	 * maxAge. Otherwise it returns null and leaves status at STALE, NOT_FOUND or ERROR_LOADING.
	 * After a cancel or an ERROR result, status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;

		// Load the file into a Playlist object...
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try 
			{
				// The time is taken before loading, so the time spent reading the file does not
				// count toward the playlist's age.
				long now = System.currentTimeMillis();

				playlistLoader.load(this, filename);

				if (!playlistLoader.isCancelled() && playlistLoader.status != Playlist.PlaylistLoader.LoadStatus.ERROR)
				{
					long age = now - playlistLoader.timestamp;
					// Example: with maxAge 86400000 and a timestamp 2 hours old, age is 7200000,
					// which is within range, so the playlist is FRESH. A timestamp in the future
					// gives a negative age and marks it STALE. A maxAge of 0 or less accepts any
					// age.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) 
					{
						playlist = new Playlist(playlistLoader, this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					} 
					else 
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			} 
			catch (FileNotFoundException e) 
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Wraps the playlist in a loader in order to write it. Storing that loader in playlistLoader
	 * is what lets onDestroy's SAVING check see a save in progress.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		if (playlistToSave == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
		if (playlistLoader != null)
		{
			try 
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(filename);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				
				broadcastError(filename, null);
			}
		}
	}
	
	private void putStatus(String key, PlaylistStatus status)
	{
		// readStatus opens this same preferences file name. Both must match, or status reads will
		// fall back to UNKNOWN.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app215378.Radio20863.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Updates the in-memory field that broadcasts use and the persisted copy that readStatus
	 * reads.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(PLAYLIST_STATUS_PREFS_KEY, status);
	}
	
	/**
	 * Lets other components seed the playlist that an expand or save will use.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) { Radio20863_PlaylistManager.currentPlaylist = currentPlaylist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev137436.app215378.Radio20863.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_STATUS_PREFS_KEY))
		{
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// constant name.
			status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Reads the persisted status, so the answer reflects the last recorded state even when no
	 * service instance is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	
	private void broadcastPlaylistLoaded(Playlist p, String filename)
	{
		// The shared playlist is replaced before sending, so a receiver that calls
		// getCurrentPlaylist gets this one.
		updateCurrentPlaylist(p);

		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist p)
	{
		updateCurrentPlaylist(p);

		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Status is always included. The filename and playlist id are added only when non-null, so
	 * receivers must handle their absence.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void updateCurrentPlaylist(final Playlist p)
	{
		currentPlaylist = p;
	}

	//actions
	public static final String ACTION_CANCEL = "com.mivorio.dev137436.app215378.Radio20863.PlaylistManager.action.CANCEL";
	public static final String ACTION_LOAD = "com.mivorio.dev137436.app215378.Radio20863.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev137436.app215378.Radio20863.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev137436.app215378.Radio20863.PlaylistManager.action.SAVE";

	//shared preferences keys
	public static final String PLAYLIST_STATUS_PREFS_KEY = "STATUS";

	//intent extra params
	public static final String EXTRA_STATUS = "com.mivorio.dev137436.app215378.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app215378.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app215378.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app215378.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app215378.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app215378.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app215378.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app215378.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app215378.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	//broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app215378.Radio20863.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app215378.Radio20863.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app215378.Radio20863.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app215378.Radio20863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app215378.Radio20863.PlaylistManager.broadcast.ERROR";

	// Default maximum age of a loaded playlist before it is considered stale
	static final long PLAYLIST_DEFAULT_MAX_AGE_THRESHOLD_MILLISECS = 86400000; //24*60*60*1000
	
	//intent creation helpers
	static Intent createLoadIntent(final Context context, String filename) 
	{
		// A max age of 0 accepts a saved playlist however old it is.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio20863_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
}
