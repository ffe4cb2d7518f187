package com.mivorio.dev137436.app215378;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of its playlist with MediaPlayer, one at a time, and reports what it does through
 * local broadcasts: STATE_CHANGED, POSITION_CHANGED (once a second while playing),
 * NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR. Clients bind to it for its state and start it
 * with the START, PLAY, PAUSE, STOP, PREV and NEXT actions.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlayerState {
		Stopped, Preparing, Playing, Paused
	}

	private static final String ACTION_START = "com.mivorio.dev137436.app215378.audio.action.START";
	private static final String ACTION_PLAY = "com.mivorio.dev137436.app215378.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.mivorio.dev137436.app215378.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.mivorio.dev137436.app215378.audio.action.STOP";
	private static final String ACTION_PREV = "com.mivorio.dev137436.app215378.audio.action.PREV";
	private static final String ACTION_NEXT = "com.mivorio.dev137436.app215378.audio.action.NEXT";

	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev137436.app215378.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev137436.app215378.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app215378.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev137436.app215378.extra.PLAYLIST_LOAD_INTENT";

	/**
	 * The running instance, through which the playlist manager's worker thread hands over playlists.
	 */
	private static volatile AudioService instance;

	/**
	 * Set by the client that gives the service its playlist; sent with every STATE_CHANGED.
	 */
	public int playerType;
	private Playlist playlist;
	/**
	 * The item last given to the player. It stays after a stop, so it is what was played last.
	 */
	private AudioItem currentItem;
	private PlayerState playerState = PlayerState.Stopped;
	private MediaPlayer player;
	/**
	 * Set by a PLAY intent that had to load its playlist first: once a playlist with pendingPlaylistId
	 * arrives through onPlaylistLoaded or onPlaylistExpanded, track pendingIndex of it is played.
	 */
	private boolean playOnLoad;
	private String pendingPlaylistId;
	private int pendingIndex = -1;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;

	/**
	 * Reports the position once a second for as long as the player is playing.
	 */
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (playerState == PlayerState.Playing) {
				Intent intent = newBroadcast("com.mivorio.dev137436.app215378.broadcast.POSITION_CHANGED");
				intent.putExtra("com.mivorio.dev137436.app215378.extra.SEEK_POSITION", getPosition());
				broadcastManager.sendBroadcast(intent);
				handler.postDelayed(this, 1000L);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			if (ACTION_START.equals(action)) {
				start(index);
			} else if (ACTION_PLAY.equals(action)) {
				String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
				if (playlist != null && CompareUtils.equal(playlist.playlistId, playlistId)) {
					start(index);
				} else {
					// Without its playlist the service has the manager load it, and plays once
					// the manager hands it over.
					PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
					if (loadIntent != null) {
						pendingPlaylistId = playlistId;
						pendingIndex = index;
						playOnLoad = true;
						try {
							loadIntent.send();
						} catch (PendingIntent.CanceledException e) {
							e.printStackTrace();
						}
					}
				}
			} else if (ACTION_PAUSE.equals(action)) {
				if (playerState == PlayerState.Playing) {
					player.pause();
					handler.removeCallbacks(positionUpdater);
					setPlayerState(PlayerState.Paused);
				}
			} else if (ACTION_STOP.equals(action)) {
				releasePlayer();
				setPlayerState(PlayerState.Stopped);
			} else if (ACTION_PREV.equals(action) || ACTION_NEXT.equals(action)) {
				// -1: no track before the first or after the last with repeat off, so the
				// current one carries on.
				if (playlist != null) {
					int moved = ACTION_PREV.equals(action) ? playlist.back() : playlist.advance(Playlist.AdvanceMode.MANUAL);
					if (moved != -1) {
						play(moved);
					}
				}
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * Resumes when paused on that track, leaves a track that is already starting or playing alone,
	 * and otherwise plays track index (the first one for -1).
	 */
	private void start(int index) {
		if (playlist == null) return;
		if (index < 0) {
			index = 0;
		}
		if (isActive() && AudioItem.isSameItem(playlist.getItem(index), currentItem)) {
			if (playerState == PlayerState.Paused) {
				player.start();
				setPlayerState(PlayerState.Playing);
				handler.postDelayed(positionUpdater, 1000L);
			}
		} else if (playlist.canPlay(index)) {
			play(index);
		}
	}

	/**
	 * Drops the current player and prepares track index in a new one; onPrepared starts it.
	 */
	private void play(int index) {
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		broadcastManager.sendBroadcast(newBroadcast("com.mivorio.dev137436.app215378.broadcast.TRACK_CHANGED"));
		setPlayerState(PlayerState.Preparing);
		Intent intent = newBroadcast("com.mivorio.dev137436.app215378.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra("com.mivorio.dev137436.app215378.extra.NOW_PLAYING_TEXT", getCurrentTitle());
		broadcastManager.sendBroadcast(intent);

		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			player.setDataSource(currentItem.uri);
			player.prepareAsync();
		} catch (IOException e) {
			fail(e.getLocalizedMessage());
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setPlayerState(PlayerState.Playing);
		handler.postDelayed(positionUpdater, 1000L);
	}

	/**
	 * End of track: the playlist's repeat mode and play order pick what comes next; after the last
	 * track with repeat off (-1) the player stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		int next = playlist != null ? playlist.advance(Playlist.AdvanceMode.AUTOMATIC) : -1;
		if (next == -1) {
			releasePlayer();
			setPlayerState(PlayerState.Stopped);
		} else {
			play(next);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail("MediaPlayer error " + what + " (" + extra + ")");
		return true;
	}

	/**
	 * Stopped goes out before ERROR, since the screen clears the title on Stopped and then shows
	 * the message.
	 */
	private void fail(String reason) {
		releasePlayer();
		setPlayerState(PlayerState.Stopped);
		Intent intent = newBroadcast("com.mivorio.dev137436.app215378.broadcast.ERROR");
		intent.putExtra("com.mivorio.dev137436.app215378.extra.ERROR_MESSAGE", getString(R.string.error_unable_to_play, getCurrentTitle(), reason));
		broadcastManager.sendBroadcast(intent);
	}

	private void releasePlayer() {
		handler.removeCallbacks(positionUpdater);
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setPlayerState(PlayerState state) {
		playerState = state;
		if (playlist != null) {
			playlist.playerState = state;
		}
		Intent intent = newBroadcast("com.mivorio.dev137436.app215378.broadcast.STATE_CHANGED");
		intent.putExtra("com.mivorio.dev137436.app215378.extra.STATE", state.name());
		intent.putExtra("com.mivorio.dev137436.app215378.extra.PLAYER_TYPE", playerType);
		broadcastManager.sendBroadcast(intent);
	}

	private static Intent newBroadcast(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	/**
	 * Called by the playlist manager on its worker thread; the playlist is taken over on the main
	 * thread.
	 */
	static void onPlaylistLoaded(Playlist loaded) {
		deliverPlaylist(loaded);
	}

	static void onPlaylistExpanded(Playlist expanded) {
		deliverPlaylist(expanded);
	}

	private static void deliverPlaylist(final Playlist delivered) {
		final AudioService service = instance;
		if (service != null && delivered != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.playPendingTrack(delivered);
				}
			});
		}
	}

	/**
	 * Only a playlist with the awaited id that can play the awaited track ends the wait.
	 */
	private void playPendingTrack(Playlist delivered) {
		if (playOnLoad && CompareUtils.equal(delivered.playlistId, pendingPlaylistId) && delivered.canPlay(pendingIndex)) {
			playOnLoad = false;
			playlist = delivered;
			play(pendingIndex);
		}
	}

	public String getStartAction() {
		return ACTION_START;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public PlayerState getPlayerState() {
		return playerState;
	}

	/**
	 * True while a track is preparing, playing or paused.
	 */
	public boolean isActive() {
		return playerState != PlayerState.Stopped;
	}

	public boolean isPlaying() {
		return playerState == PlayerState.Playing;
	}

	public boolean isPaused() {
		return playerState == PlayerState.Paused;
	}

	/**
	 * True while the player is still preparing (buffering) its track.
	 */
	public boolean isBuffering() {
		return playerState == PlayerState.Preparing;
	}

	/**
	 * True when the current item is a live stream.
	 */
	public boolean isStreaming() {
		return currentItem != null && currentItem.mediaType.isLiveStream();
	}

	/**
	 * The position in milliseconds, or -1 while no track is playing or paused.
	 */
	public int getPosition() {
		if (playerState == PlayerState.Playing || playerState == PlayerState.Paused) {
			return player.getCurrentPosition();
		}
		return -1;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * The current item's title, or the "no track" text when nothing has been played.
	 */
	public String getCurrentTitle() {
		return currentItem != null ? currentItem.title : getString(R.string.no_track);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public Playlist.PlayOrder getPlayOrder() {
		return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public void setPlayOnLoad(boolean playOnLoad) {
		this.playOnLoad = playOnLoad;
	}

	/**
	 * Takes the current track back to its start.
	 */
	public void resetPlayback() {
		if (playerState == PlayerState.Playing || playerState == PlayerState.Paused) {
			player.seekTo(0);
		}
	}
}
