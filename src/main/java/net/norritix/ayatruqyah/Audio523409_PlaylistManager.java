package net.norritix.ayatruqyah;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling loading/expanding/saving playlist asynchronously in a
 * background thread. It also keeps the state of the loaded playlist in memory. As an IntentService,
 * this class queues all tasks and processes them in the queuing order. When a task finishes processing,
 * it broadcasts an intent with the status of the task.
 */
public class Audio523409_PlaylistManager extends IntentService {
	
	public static final String ACTION_LOAD = "net.norritix.ayatruqyah.Audio523409.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "net.norritix.ayatruqyah.Audio523409.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "net.norritix.ayatruqyah.Audio523409.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "net.norritix.ayatruqyah.Audio523409.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "net.norritix.ayatruqyah.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "net.norritix.ayatruqyah.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "net.norritix.ayatruqyah.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"net.norritix.ayatruqyah.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"net.norritix.ayatruqyah.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"net.norritix.ayatruqyah.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"net.norritix.ayatruqyah.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "net.norritix.ayatruqyah.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "net.norritix.ayatruqyah.PlaylistManager.extra.PLAYLIST_ID";
	
	// Preferences
	private static final String PREFERENCES = "net.norritix.ayatruqyah.Audio523409.PlaylistManager";
	/**
	 * All broadcast actions are built from this prefix, so receivers must register filters with
	 * the same prefix.
	 */
	public static String getPrefix() {
		return PREFERENCES + ".";
	}
	public static final String KEY_STATUS = "STATUS";

	static Intent createLoadIntent(Context context, String fileName) {
		Intent serviceIntent = new Intent(ACTION_LOAD, null, context,
				Audio523409_PlaylistManager.class);
		serviceIntent.putExtra(EXTRA_FILENAME, fileName);
		// A zero max age means the load is done whatever the file's age. Without this extra,
		// onHandleIntent falls back to a one-day limit.
		serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return serviceIntent;
	}

	private Playlist.PlaylistLoader loader;
	private Playlist.PlaylistExpander expander;

	// flag to see if an asynchronous task has been cancelled
	private volatile boolean cancelled;
	// status of the current operation
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// local broadcast manager used to report the result of each task
	private LocalBroadcastManager broadcastManager;
	// the playlist that is loaded/expanded/saved by the service, shared across the service
	private static Playlist sharedPlaylist;
	
	/**
	 * Constructor to keep the IntentService class happy.
	 */
	public Audio523409_PlaylistManager() {
		super("Audio523409_PlaylistManager");
	}

	/**
	 * Load a playlist using the {@link Playlist.PlaylistLoader} utility class.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		// null is returned on every failure path, and the status records the reason.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		try {
			long nowMillisecs = System.currentTimeMillis();
			loader.load(this, fileName);
			if (loader.isCancelled() || loader.hasFailed()) {
				return playlist;
			}
			// The age is measured from the time taken before load, so the time spent loading the
			// file is not counted.
			long ageMillisecs = nowMillisecs - loader.timestamp;
			// A max age of zero or less turns the staleness check off. A timestamp in the future
			// (negative age) counts as stale. For example, with a one-day max of 86400000 ms, a
			// file written 90000000 ms ago is STALE and nothing is read.
			if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = loader.toPlaylist(this);
			// FRESH is set only after toPlaylist returns without throwing.
			setStatus(PlaylistStatus.FRESH);
			// set the audio service's playlist
			AudioService.setPlaylist(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Return the persisted status of the PlaylistManager.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings =
				contextWrapper.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(KEY_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored string no longer names a
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, status.name()));
			}
		}
		return status;
	}

	/**
	 * Broadcast an intent that the playlist has been saved.
	 */
	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(Audio523409_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast an intent that there was an error saving/loading/expanding a playlist.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio523409_PlaylistManager.getPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Persist a status under the given key in the shared preferences.
	 */
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences =
				getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on this worker thread, so the status is persisted
				// before the result broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * Set this playlist as the shared playlist.
	 */
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * Save a playlist to a file (with a filename). If filename is null or an empty string,
	 * generate an error and broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty or null filename still produces an ERROR broadcast, so callers waiting on a
		// result always get one.
		if (null == playlist || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Set the status of the PlaylistManager. The status is persisted in the shared preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		// The in-memory field is what broadcastError reports. The persisted copy is what the
		// static is* queries read.
		this.status = status;
		persistStatus(KEY_STATUS, status);
	}

	/**
	 * Return the shared playlist.
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Check whether {@link Audio523409_PlaylistManager} is in the state of expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check whether {@link Audio523409_PlaylistManager} in the state of loading or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check whether {@link Audio523409_PlaylistManager} is in the state of saving a playlist
	 * or expanding (after the playlist is expanded after which it is saved to disk).
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// get an instance of the local broadcast manager used to report the results
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// On destroying, handle any cleanup
		// If the service is still loading/expanding a playlist, cancel it.
		// If the service is still saving a file, we prefer to let it finish.
		if (status != PlaylistStatus.SAVING && loader != null) {
			// A SAVING status leaves the loader alone so a file write in progress is not cut off.
			// Only reads and writes of a load are marked cancelled.
			if (loader.isLoading() || loader.isSaving()) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isStarted() || expander.isExpanding()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || filename.equals("")) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// A load counts as cancelled if any of three things is set: the service flag, the
				// loader's own state, or an expander left over from an earlier EXPAND task.
				if (!cancelled &&
						(loader == null || !loader.isCancelled()) &&
						(this.expander == null || !this.expander.isCancelled())) {
					// If the operation is not cancelled, broadcast whether the playlist has been loaded
					if (playlist != null) {
						if (playlist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only when a load succeeds and is not
							// cancelled. A failed or stale load keeps the previous one.
							sharedPlaylist = playlist;
							newIntent.putExtra(EXTRA_FILENAME, filename);
							newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(newIntent);
						}
					} else {
						Intent newIntent = new Intent();
						newIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here (STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
						// the loader failed or was cancelled) tells receivers why nothing was
						// loaded.
						newIntent.putExtra(EXTRA_STATUS, status.name());
						newIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(newIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = sharedPlaylist;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					String playlistId = playlist.id;
					Resources resources;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename is not caught here. savePlaylist rejects it later and
					// reports ERROR_SAVING.
					boolean saveAfterExpanding =
							!"".equals(filename) &&
									intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								// Each resource id defaults to 0 when its extra is missing.
								// getStringArray throws Resources.NotFoundException for an id that
								// does not exist, and that exception is not caught.
								String[] filesList = resources.getStringArray(filesResId);
								String[] titlesList = resources.getStringArray(titlesResId);
								String[] descriptionsList = resources.getStringArray(descriptionsResId);
								String[] trackTypesList = resources.getStringArray(trackTypesResId);
								expander.summary = playlist.summary;
								expander.artwork = playlist.artwork;
								expander.author = playlist.author;
								expander.date = playlist.date;
								expandedPlaylist = expander.expand(
										filesList, titlesList, descriptionsList, trackTypesList).build();
							}
						}
					}
					// This is checked after build() because a cancel from onStartCommand can
					// arrive while tracks are being added. In that case no EXPANDED status or
					// broadcast is sent.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The expanded playlist also becomes sharedPlaylist just below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// sharedPlaylist is swapped before the broadcast goes out, so
							// receivers that call getSharedPlaylist see the expanded playlist.
							sharedPlaylist = expandedPlaylist;
							newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(newIntent);
						}
						// The status moves from EXPANDED to SAVING here, so isSavingOrExpanding
						// stays true for the whole expand-then-save sequence.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = sharedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// ACTION_CANCEL must be acted on here, on the caller's thread, because onHandleIntent runs
		// tasks one at a time in queue order and would only reach the cancel after the running
		// task ends. Setting the flag and marking the loader and expander cancelled lets the
		// running task notice it. The cancel intent is still passed to super, so it also gets
		// queued, and onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// This flag is never reset on this instance, so once set, every later task handled
			// before the service is destroyed reports itself as cancelled.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
