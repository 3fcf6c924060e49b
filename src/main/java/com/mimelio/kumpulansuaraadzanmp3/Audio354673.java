/*
 * Shows one audio playlist as a scrolling track list with a transport bar, and drives playback
 * through a bound AudioService while AudioCacheService tracks downloads and cached files. The
 * playlist comes from one of two places. It is built straight from four resource arrays, or, when
 * Playlist.isExpandable says so, the Audio354673_PlaylistManager service loads, expands and saves
 * it and reports back through local broadcasts. The activity then pushes that playlist into the
 * audio service. onStart binds both services and registers the broadcast receivers, and onStop
 * undoes both after saving an expandable playlist. A per-track context menu offers track
 * information fetched by background metadata tasks, sharing, downloads and setting a track as a
 * system sound after a write-settings then storage permission chain.
 */
package com.mimelio.kumpulansuaraadzanmp3;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Registers itself as the click listener of the transport buttons and as both track callbacks,
 * which is why refreshTrackList passes this three times when it builds the TrackListAdapter.
 */
public class Audio354673 extends AndromoActivity implements View.OnClickListener,
		TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener {

	private static boolean defaultEnabled = true;
	
    /**
     * A single instance shared by every Audio354673 and used to answer isParentReachable.
     */
    private static AndromoActivity.ParentNavigation sharedHelper = new AndromoActivity.ParentNavigation();
    
    /**
     * Last swatch other than -1 from onToolbarSwatchReady; it paints the music_controls background
     * and stays 0 until such a swatch arrives.
     */
    private int toolbarSwatchColor;
    /**
     * Text last passed to setTrackTitle, kept even when no title view exists. It survives
     * recreation under StatusText. Several places compare it with R.string.no_track to decide
     * whether a blank or a new title may replace what is shown.
     */
    private String statusText;
	
    // region Fields
    //........................................................................
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Each receiver is non-null only while registered. onStart creates and registers it when null,
	 * and onStop unregisters and clears it, so a start/stop pair never registers one twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * True when the playlist manager service loads and expands the playlist and onStop saves it
	 * back; false when onCreate builds it in place from resource arrays. It is saved across
	 * recreation because onCreate skips recomputing it while the manager is busy.
	 */
	private boolean playlistExpandable;

	/**
	 * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in every onPause.
	 */
	private boolean retainingInstance;

    protected RecyclerView trackList;

    protected LinearLayoutManager layoutManager;

	/**
	 * The refresh menu entry, kept only when needRefresh is true; while it is null,
	 * startRefreshAnimation can only record refreshPending.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * A spinner request made before the menu existed. onCreateOptionsMenu starts the spinner when
	 * this is set, and the flag is saved so a request survives rotation.
	 */
	private boolean refreshPending;
	
	/**
	 * Whether the refresh menu item is offered; onCreate sets it from playlistExpandable, and the
	 * refresh action re-expands through the manager.
	 */
	private boolean needRefresh;
	
	/**
	 * True while the track info dialog is on screen; its OK button and its cancel clear it, and
	 * onPrepareDialog leaves the view unfilled when it is false.
	 */
	boolean showingTrackInfo;

	/**
	 * Playlist shown by the list. It can be replaced by the manager's playlist on load or expand,
	 * or by the service's own instance when both describe the same playlist, after which index
	 * changes are shared with the service.
	 */
	private Playlist playlist;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private TrackInfoLoader trackInfoLoader;
	
	/**
	 * autoPlayFirst asks for track 0, and autoPlayTrackIndex, read from the AutoPlayTrack intent
	 * extra, asks for a given track, -1 meaning none. refreshTrackList or onServiceConnected
	 * clears them once used.
	 */
	private boolean autoPlayFirst;
	private int autoPlayTrackIndex = -1;
	
	// index of this activity in the array of activity class names
	int activityIndex = -1;

	/**
	 * Display rotation read in onCreate, or -1 if no display was returned.
	 */
	private int lastRotation = -1;
	
	/**
	 * Interface to service that handles audio playback.
	 */
	private AudioService audioService;
	
	/**
	 * Interface to the cache service that handles audio download and caching.
	 */
	private AudioCacheService audioCacheService;
	
	/** Indicates whether activity is bound to the service. */
	private boolean serviceBound;
	
	/** Indicates whether activity is bound to the cache service. */
	private boolean cacheServiceBound;
	
	/**
	 * Background pass that reconciles cache states with the playlist; started when the cache
	 * service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * The views below are looked up lazily and cached; onStop clears seekBar and trackTitleView so
	 * they are found again after a restart.
	 */
	private SeekBar seekBar;
	
	private TextView currentTimeView;
	
	private TextView totalTimeView;
	
	private TextView trackTitleView;
	
	private ImageButton playButton;
	
	private ImageButton pauseButton;
	
	/** Request code of the pending permission request, or -1 if none. */
	private int permissionRequestCode = -1;
	
	/** Index of selected audio item for pending permission requests. */
	private int pendingItemIndex = -1;
	
	/** Indicates configured player type. Set when activity starts. */
	private PlayerType playerType = PlayerType.STREAM;
	
	/** Toast reused for status messages. */
	private Toast toast = null;
	
	/**
	 * Colour for play, pause, title, times, prev and next; applyThemeColors replaces this starting
	 * value when a swatch colour is given or the toolbar theme resolves.
	 */
	private int primaryColor = -536870913;
	
	/**
	 * Colour for the shuffle and repeat indicators in their inactive modes. applyThemeColors
	 * starts it equal to primaryColor and then gives it the toolbar theme's secondary text colour.
	 */
	private int accentColor = -536870913;
	
	private boolean serviceBoundPlaceholder;

	/**
	 * Set as soon as bindService is issued, before any connection arrives, so onStart does not
	 * bind twice; onStop clears it after unbinding.
	 */
	private boolean bindRequested = false;
	
	/**
	 * Feature switches read when the track context menu is built and again when an entry is
	 * chosen.
	 */
	private boolean ringtoneEnabled = true;
	
	private boolean notificationSoundEnabled = true;
	
	private boolean alarmSoundEnabled = true;
	
	private boolean shareEnabled = true;
	
	/**
	 * When true, the toolbar share item is pinned as an always-visible action with its own icon;
	 * when false, it is removed from the menu.
	 */
	private boolean shareMenuVisible = true;
	
	/**
	 * Next visibility the blink task applies to the current-time label; it flips on every run.
	 */
	private boolean blinkVisible = false;
	
	/**
	 * Tied to the thread that constructs the activity, the main thread, so posts from metadata
	 * callbacks run their dialog and view work there.
	 */
	private final Handler mainHandler = new Handler();
	// endregion Fields
	
	@Override
	protected boolean isParentReachable() {
		return sharedHelper.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// The same array that onCreate searches to find activityIndex.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio354673_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	// region Activity Lifecycle
	//........................................................................
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// In-process broadcasts: every receiver here registers through it, so intents sent with
		// Context.sendBroadcast do not reach them.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio354673_activity_title);

        // The transport bar is a ViewStub that is swapped for R.layout.music_controls here, before
        // any control lookup below.
        ViewStub stub = findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own root id. Lookups by R.id.music_controls after this
            // find the root only if that layout declares the id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is null-checked, so a layout without one still loads; onClick tells the
        // controls apart by view id.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        trackList = findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when the adapter contents change.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

		// Find this class in the activity class array to get activityIndex, which the share
		// fallback title uses. Entries are names relative to the package, so an entry Audio354673
		// matches the package name plus ".Audio354673". With no match the index stays -1.
		if (activityIndex == -1) {
			String[] classes = getResources().getStringArray(
					R.array.activity_000_classes);
			
			String thisActivityClass = getClass().getName();
			String classPrefix = getPackageName() + ".";
			
			for (int i = 0, length = classes.length; i < length; i++) {
				if (thisActivityClass.equals(classPrefix + classes[i])) {
					activityIndex = i;
					break;
				}
			}
		}
	
		// True when the track info dialog was showing, or a metadata fetch was still pending, when
		// the activity was destroyed; it shortens the playlist load age below.
		boolean trackInfoShowing;
		if (savedInstanceState != null) {
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoShowing;
			lastFailedHtml = savedInstanceState.getString("LastBad7Html");
			
			// A saved pendingItem means a track info fetch was interrupted, so that case is
			// treated like a showing dialog.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoShowing = true;
			}
			
			// metadata
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			// Restores the dialog scroll offset, which onPrepareDialog reapplies after layout.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
		
			statusText = savedInstanceState.getString("StatusText");
			// Only a saved title is redrawn; a null one leaves the view for updatePlayerUi to
			// fill.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Restored so that a spinner requested before recreation starts once
			// onCreateOptionsMenu finds the refresh item.
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoShowing = false;
		}
		
		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent, meaning no autoplay.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
		}

		autoPlayFirst = false;

		// The way to get the playlist is decided only when the manager is idle; while it is
		// loading or expanding, its broadcast delivers the playlist instead.
		if (!Audio354673_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			
			if (playlistExpandable) {
				needRefresh = true;
				// Loads the saved playlist file with a one-day maximum age (86,400,000 ms) on a
				// normal start, or 0 when the track info dialog was or is being shown. The reply,
				// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, comes to PlaylistManagerReceiver.
				loadPlaylist((!showingTrackInfo && !trackInfoShowing) ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
				// create static playlist from resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio354673/playlist_824726_702704_354673";
				expander.expandState = Playlist.PlaylistExpander.ExpandState.STATIC;
				Resources res = getResources();
				String[] tracks = res.getStringArray(R.array.Audio354673_track_files);
				String[] titles = res.getStringArray(R.array.Audio354673_track_titles);
				String[] descriptions = res.getStringArray(R.array.Audio354673_track_descriptions);
				String[] types = res.getStringArray(R.array.Audio354673_track_types);
				expander.setTracks(tracks, titles, descriptions, types);
				expander.displayMode = Playlist.DisplayMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.activityClassName = getClass().getName();
				// Built synchronously, so the list is filled at once without waiting for a service
				// or a broadcast.
				playlist = expander.build();
				refreshTrackList();
			}
		}
		else {
			// playlist manager is currently busy
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);
				needRefresh = playlistExpandable;
			}
			
			// Only expanding shows the spinner; PLAYLIST_EXPANDED or an ERROR_EXPANDING status
			// stops it.
			if (Audio354673_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		
        // -1 asks applyThemeColors to take the primary colour from the toolbar theme.
        applyThemeColors(-1);
	}

	// region Theme Colors
	//........................................................................
	private void applyThemeColors(int toolbarSwatchColor) {
		// -1 means no swatch colour, so the primary colour comes from the toolbar theme's primary
		// text colour. It keeps its previous value if the theme attribute does not resolve.
		if (toolbarSwatchColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
			}
		}
		else {
			primaryColor = toolbarSwatchColor;
		}
		
		// The accent falls back to the primary colour unless the toolbar theme supplies a
		// secondary text colour.
		accentColor = primaryColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);
		}
		
		// Tints the transport controls: shuffle and repeat take the accent and the rest take the
		// primary colour. updateRepeatButton and updateShuffleButton retint the two indicators by
		// mode later.
		ImageView imageView;
		imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;
		textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		
		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}
	
	@Override
	protected void onToolbarSwatchReady(int toolbarSwatchColor, int primaryTextColor) {
		// A swatch of -1 leaves the bar background alone. primaryTextColor goes through
		// applyThemeColors, where -1 again means use the theme.
		if (toolbarSwatchColor != -1) {
			this.toolbarSwatchColor = toolbarSwatchColor;
			
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarSwatchColor);
			}
		}
		
		applyThemeColors(primaryTextColor);
	}
	// endregion Theme Colors

	@Override
	protected void onStart() {
		super.onStart();

		// Read on every start so a changed player preference takes effect.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// start the service if not already running
		if ((!this.serviceBound) && !this.bindRequested) {
			this.bindRequested = true;
			// The service intent carries the START action and player type 0, and BIND_AUTO_CREATE
			// creates each service if it is not running. Both binds share one guard, so neither
			// repeats while the first is pending.
			Intent intent = new Intent("com.mimelio.kumpulansuaraadzanmp3.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mimelio.kumpulansuaraadzanmp3.extra.PLAYER_TYPE", 0);
			
			bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (this.audioServiceReceiver == null) {
			// Playback broadcasts for AudioServiceReceiver: state, now-playing text, position,
			// track and error.
			IntentFilter filter = new IntentFilter("com.mimelio.kumpulansuaraadzanmp3.broadcast.STATE_CHANGED");
			filter.addAction("com.mimelio.kumpulansuaraadzanmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mimelio.kumpulansuaraadzanmp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.mimelio.kumpulansuaraadzanmp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.mimelio.kumpulansuaraadzanmp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mimelio.kumpulansuaraadzanmp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mimelio.kumpulansuaraadzanmp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mimelio.kumpulansuaraadzanmp3.Audio354673.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mimelio.kumpulansuaraadzanmp3.Audio354673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mimelio.kumpulansuaraadzanmp3.Audio354673.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mimelio.kumpulansuaraadzanmp3.Audio354673.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mimelio.kumpulansuaraadzanmp3.Audio354673.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}
		
		// Shows the idle state if the service has not connected yet; onServiceConnected calls it
		// again once audioService is set.
		updatePlayerUi();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable playlists re-sync on restart. An EXPANDED status re-expands from
		// resources and a SAVED status reloads the file with a one-day age; any other status
		// changes nothing.
		if (this.playlistExpandable) {
			AdHelper.onRestart();
			
			PlaylistStatus status = Audio354673_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		// Stores the list scroll position and the player state; refreshTrackList later reads the
		// scroll position back.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		super.onStop();

		// save the playlist
		if (playlistExpandable && (!Audio354673_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			// After cancelling, the task stops between items and skips its list refresh.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

        // A bind that is still waiting for its connection is undone too. Unbinding also clears
        // bindRequested so that the next onStart binds again.
        if (cacheServiceBound || bindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Dropping the cached title view makes the next updatePlayerUi refresh the title from the
		// service; seekBar is looked up again there too.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
	
	@Override
	protected void onDestroy() {
		// Stops an unfinished metadata fetch and forgets the item it was for.
		if (this.metadataTask != null) {
			this.metadataTask.cancel(true);
			this.metadataTask = null;
		}
		pendingItem = null;
		// Only the reference is dropped; unbinding already happened in onStop.
		audioService = null;
		
		super.onDestroy();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Written only while a fetch is pending; onCreate reads its presence as a showing dialog.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		
		outState.putString("LastBad7Html", lastFailedHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live dialog only while it is shown; otherwise
		// trackInfoScrollY keeps its last value and is not written.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// These keys must match the ones read in onCreate.
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);

		outState.putBoolean("NeedRefreshAction", needRefresh);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	// endregion Activity Lifecycle
	//........................................................................
    
    private void expandPlaylist() {
		// start intent service to expand/load playlist
		Intent intent = new Intent("com.mimelio.kumpulansuaraadzanmp3.Audio354673.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio354673_PlaylistManager.class);
		// Hands the manager a playlist shell that has this activity's id, display mode and stored
		// shuffle and repeat modes but no tracks. The intent carries the resource ids of the track
		// arrays, the save file name and SAVE_AFTER_EXPANDING. The reply, PLAYLIST_EXPANDED or an
		// ERROR_EXPANDING status, stops the spinner started at the end.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio354673/playlist_824726_702704_354673";
		expander.displayMode = Playlist.DisplayMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		// The shell is published through the manager's static current playlist, since the intent
		// does not carry it.
		Audio354673_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mimelio.kumpulansuaraadzanmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio354673_track_files);
		intent.putExtra("com.mimelio.kumpulansuaraadzanmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio354673_track_titles);
		intent.putExtra("com.mimelio.kumpulansuaraadzanmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio354673_track_descriptions);
		intent.putExtra("com.mimelio.kumpulansuaraadzanmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio354673_track_types);
		intent.putExtra("com.mimelio.kumpulansuaraadzanmp3.PlaylistManager.extra.FILENAME", "Audio354673_playlist.json");
		intent.putExtra("com.mimelio.kumpulansuaraadzanmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
    }

    private void refreshTrackList() {
    	// Without the list view there is nothing to bind, and autoplay waits for
    	// onServiceConnected.
    	if (this.trackList == null) {
    		return;
    	}
    	
    	// The first call creates the adapter with this activity as every listener; later calls
    	// only swap its playlist.
    	if (this.trackList.getAdapter() == null) {
            this.trackList.setAdapter(new TrackListAdapter(this, this, this, this.playlist));
    	}
    	else {
            TrackListAdapter adapter = (TrackListAdapter) this.trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

		// getPreferences is this activity's own file, where savePlaybackState wrote listIndex; the
		// default is the top of the list.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int firstVisiblePosition = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(firstVisiblePosition);
            }
		}

		// Autoplay needs both a playlist and a bound service. A pending index starts its track
		// only when the service is stopped, or paused on another playlist. For example,
		// AutoPlayTrack 3 while the service is paused on this playlist does not play, but the
		// index is still cleared so it is not retried.
		if (this.playlist != null) {
			if (this.audioService != null) {
				if (this.autoPlayTrackIndex >= 0) {
					boolean isPlayingPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					
					if ((this.audioService.isStopped()) ||
						((this.audioService.isPaused()) && (!isPlayingPlaylist))) {
						playTrack(this.autoPlayTrackIndex);
					}
					
					this.autoPlayTrackIndex = -1;
				}
				else if (this.autoPlayFirst) {
					boolean isPlayingPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					
					if ((this.audioService.isStopped()) ||
						((this.audioService.isPaused()) && (!isPlayingPlaylist))) {
						playTrack(0);
					}
				}
				else {
					// With no autoplay pending, autoPlayFirst is left as it is.
					return;
				}

				this.autoPlayFirst = false;
			}
		}
	}
    
    //........................................................................
    
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Unwraps the binder's service reference; the null checks below allow for an empty
            // reference.
            Audio354673.this.audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
            Audio354673.this.serviceBound = true;

            updatePlayerUi();

            // Resumes the blinking time if the service is paused on this playlist.
            if (Audio354673.this.audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (Audio354673.this.audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            }

            // sync playlist for service
            if (Audio354673.this.playlist != null && Audio354673.this.audioService != null) {
                Playlist servicePlaylist = Audio354673.this.audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    Audio354673.this.audioService.setPlaylist(Audio354673.this.playlist);
                    Audio354673.this.audioService.errorCount = 0;
                    Audio354673.this.audioService.setRestartPending(false);
                }
                else if (Audio354673.this.playlist.isSamePlaylist(servicePlaylist)) {
                    Audio354673.this.playlist = servicePlaylist;
                    Audio354673.this.audioService.errorCount = 0;
                    Audio354673.this.audioService.setRestartPending(false);

                    // UI refresh
                    TrackListAdapter adapter = (TrackListAdapter) Audio354673.this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Autoplay requested before the service was bound runs here; refreshTrackList
                // handles the case where the service was already bound.
                if (Audio354673.this.autoPlayTrackIndex >= 0) {
                    playTrack(Audio354673.this.autoPlayTrackIndex);
                    Audio354673.this.autoPlayTrackIndex = -1;
                    Audio354673.this.autoPlayFirst = false;
                }
                else if (Audio354673.this.autoPlayFirst) {
                    playTrack(0);
                    Audio354673.this.autoPlayFirst = false;
                }
            }

            updateModeButtons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Audio354673.this.serviceBound = false;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Moves the cache service onto the shared audio_cache.dat file. If another file is
            // current, its map is stored and saved under its own name first. With no current name,
            // or with no map loaded, it simply switches. If audio_cache.dat is already current,
            // nothing changes.
            Audio354673.this.audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
            Audio354673.this.cacheServiceBound = true;
            
            AudioCacheService acService = Audio354673.this.audioCacheService;
            String filename = "audio_cache.dat";
            
            if (filename.length() > 0) {
                if (acService.cacheMap != null) {
                    if (!filename.equals(acService.currentFilename)) {
                        if ((acService.currentFilename == null) || (acService.currentFilename.length() <= 0)) {
                            acService.switchCache(filename, true);
                        }
                        else {
                            // keep the current cache and save it before switching
                            AudioCacheService.putCache(acService.currentFilename, acService.cacheMap);
                            acService.saveCache(acService.currentFilename);
                            acService.switchCache(filename, false);
                        }
                    }
                }
                else {
                    acService.switchCache(filename, false);
                }
            }

            // merge the activity's own cache file into the shared one
            acService = Audio354673.this.audioCacheService;
            filename = "Audio354673_cache.dat";
            if (filename.length() > 0) {
                // The merge runs only when the activity's file is not recorded as missing and is
                // not itself the current cache; the loader is started with MERGE_AND_DELETE set.
                if (!AudioCacheService.isNotFound(acService, filename)) {
                    if (!filename.equals(acService.currentFilename)) {
                        Intent cacheIntent = new Intent(acService, AudioCacheLoader.class);
                        cacheIntent.putExtra("com.mimelio.kumpulansuaraadzanmp3.extra.FILENAME", filename);
                        cacheIntent.putExtra("com.mimelio.kumpulansuaraadzanmp3.extra.MERGE_AND_DELETE", true);
                        acService.startService(cacheIntent);
                    }
                }
            }
            // Started after the cache switch so the task reads the shared cache.
            cacheSyncTask = new CacheSyncTask(Audio354673.this);
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audio354673.this.cacheServiceBound = false;
            Audio354673.this.trackInfoLoader = null;
        }
    };
    
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each run applies blinkVisible and then inverts it, so successive runs alternate
            // between hidden and shown.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Polls the service once a second while it plays. The repost happens only while
            // isPlaying is true, so pausing or stopping ends the loop; a position of -1 shows as
            // 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        String time = TimeFormat.format(seekPosition);
                        setCurrentTime(time);
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
    
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored, so this screen only mirrors its own
            // playback.
            if (!isPlayingCurrentPlaylist()) {
            	return;
            }
            
            if ("com.mimelio.kumpulansuaraadzanmp3.broadcast.STATE_CHANGED".equals(action)) {
                // The extra must be an exact AudioService.State name; Enum.valueOf throws on any
                // other value, including null.
                String extra = intent.getStringExtra("com.mimelio.kumpulansuaraadzanmp3.extra.STATE");
                
                switch (AudioService.State.valueOf(extra)) {
                
                // Stopped rewinds the bar, shows the play button and stops blinking. The title is
                // blanked unless it already shows the no-track text.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime("0:00");
                    setPlayPauseVisible(false);
                    resetBlinkingTitle();

                    if (statusText != null) {
                    	if (!statusText.equals(getString(R.string.no_track))) {
	                        setTrackTitle("");
                    	}
                    }
                    break;
            
                // Preparing shows the service's now-playing text and the pause button, with a
                // zeroed position.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    
                    setPlayPauseVisible(true);
                    
                    resetBlinkingTitle();
    
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
            
                // Playing does a full refresh, which also restarts the one-second progress poll.
                case Playing:
                    updatePlayerUi();
                    setPlayPauseVisible(true);
                    
                    resetBlinkingTitle();
                    break;
            
                // Paused shows the play button and makes the current time blink.
                case Paused:
                    setPlayPauseVisible(false);
                    startBlinking();
                    break;
            
                default:
                    break;
                }

                // Rows are redrawn after every state change so the per-track play state stays
                // current.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            
            else if ("com.mimelio.kumpulansuaraadzanmp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position arrives in the extra, 0 if it is missing, and it also drives
                    // the time label.
                    int seekPosition = intent.getIntExtra("com.mimelio.kumpulansuaraadzanmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    
                    String time = TimeFormat.format(seekPosition);
                    setCurrentTime(time);
                }
            }

            else if ("com.mimelio.kumpulansuaraadzanmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mimelio.kumpulansuaraadzanmp3.extra.NOW_PLAYING_TEXT");

                // Empty text shows the no-track string. When the service is stopped and the title
                // is not the no-track text, the new text is replaced by a blank, matching the
                // Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                	nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null) {
                	if (audioService.getState() == AudioService.State.Stopped) {
                		if (statusText != null) {
                			if (!statusText.equals(getString(R.string.no_track))) {
                				nowPlayingText = "";
                			}
                		}
                	}
                }
                
                setTrackTitle(nowPlayingText);
            }
            
            else if ("com.mimelio.kumpulansuaraadzanmp3.broadcast.ERROR".equals(action)) {
                String statusMessage = intent.getStringExtra("com.mimelio.kumpulansuaraadzanmp3.extra.ERROR_MESSAGE");
                
                // Errors without a message leave the title unchanged.
                if (statusMessage != null) {
                	setTrackTitle(statusMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's set and error broadcasts; onReceive takes
     * no action on them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mimelio.kumpulansuaraadzanmp3.Audio354673.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service has no playlist
				// or holds the one being superseded.
				boolean isPlayingPlaylist = (audioService != null) &&
					((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
				
				// The loaded playlist takes the stored shuffle and repeat modes, not the ones
				// saved with it.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist managerPlaylist = Audio354673_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// this.playlist is already the new one at this point, so syncServicePlaylist
					// compares the service's copy against it.
					syncServicePlaylist(playlist);
					
					refreshTrackList();
					updateModeButtons();
					// A loaded playlist is saved again through the manager. The expanded path
					// below does not save, because its request already set SAVE_AFTER_EXPANDING.
					savePlaylist();
					
					// if it was already current
					if (isPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					
					updatePlayerUi();

		            if (audioService != null) {
		                if (isPlayingCurrentPlaylist()) {
		                    if (audioService.getState() == AudioService.State.Paused) {
		                        startBlinking();
		                    }
		                }
		            }
				}
			}
			else if ("com.mimelio.kumpulansuaraadzanmp3.Audio354673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved file, the playlist is rebuilt from resources; the reply
				// arrives as PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			}
			else if ("com.mimelio.kumpulansuaraadzanmp3.Audio354673.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlayingPlaylist = (audioService != null) &&
					((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist managerPlaylist = Audio354673_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshTrackList();
					updateModeButtons();
	
					// if it was already current
					if (isPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				// Stops the spinner even when the manager has no playlist to give.
				stopRefreshAnimation();
			}
			else if (!"com.mimelio.kumpulansuaraadzanmp3.Audio354673.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mimelio.kumpulansuaraadzanmp3.Audio354673.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Reached only for ERROR. The STATUS extra names a PlaylistStatus, and only an
				// expanding error has a visible effect: it stops the spinner.
				String data = intent.getStringExtra("com.mimelio.kumpulansuaraadzanmp3.PlaylistManager.extra.STATUS");
				if (data != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(data);
                    switch (status) {
                    case ERROR_SAVING:
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
				}
			}
		}
    }

    //........................................................................
	
	// region Adapter callbacks
	//........................................................................
    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
        	return;
        }
        
        playTrack(position);
    }
    
    private void playTrack(int position) {
    	// Marks the track current in this playlist even when nothing is then played.
    	if (playlist != null) {
    		playlist.setCurrentIndex(position);
    	}
    	
    	AudioItem item = null;
    	// The item is looked up in the adapter's playlist, which refreshTrackList and the service
    	// handshake keep pointed at the shown list.
    	TrackListAdapter adapter = (TrackListAdapter)trackList.getAdapter();
        if (adapter != null) {
        	item = adapter.playlist != null ? adapter.playlist.getItem(position) : null;
        }
        
        if (item != null) {
        	if (audioService != null) {
        		audioService.setPlaylist(playlist);
        		audioService.errorCount = 0;
        		audioService.setRestartPending(false);
                // Sends the play action with TRACK_INDEX; startService keeps the service running
                // beyond the binding's lifetime.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    			intent.putExtra("com.mimelio.kumpulansuaraadzanmp3.extra.TRACK_INDEX", position);
                startService(intent);
                
                // Clearing the cached view makes updatePlayerUi pull the new title from the
                // service.
                trackTitleView = null;

                // If the connection dropped, this binds again with the same intent, and
                // onServiceConnected then refreshes the UI.
                if (!serviceBound) {
                    this.bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlayerUi();
                }
        	}
        }
    }
	// endregion Adapter callbacks
	//........................................................................
	
	// region Options
	//........................................................................
    private SharedPreferences getActivityPrefs() {
    	// A preference file under a fixed name that holds REPEAT_MODE and PLAYLIST_MODE. It is
    	// separate from getPreferences, which holds the list position and the player state.
    	return getSharedPreferences("com.mimelio.kumpulansuaraadzanmp3.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the playlist, the indicator and the stored preference,
     * then shows msg as a toast if it is non-empty. commit writes synchronously, so the next
     * getRepeatMode sees the new value.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String msg) {
    	if (audioService != null) {
    		audioService.setRepeatMode(mode);
    	}
    	if (playlist != null) {
    		playlist.repeatMode = mode;
    	}
        updateRepeatButton(mode);
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (msg != null) {
            if (msg.length() > 0) {
                showToast(msg);
            }
        }
    }

    /**
     * Sets the shuffle mode on this playlist, reshuffling it when shuffle is turned on. It then
     * does the same for the service's playlist, which may be a different object.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String msg) {
    	Playlist p = this.playlist;
    	if (p != null) {
    		p.shuffleMode = mode;
    		if (mode == Playlist.ShuffleMode.SHUFFLE) {
    			p.shuffle();
    		}
    	}

    	Playlist playlist = null;
    	if (audioService != null) {
    		playlist = audioService.getPlaylist();
    	}
    	if (playlist != null) {
    		playlist.shuffleMode = mode;
    		if (mode == Playlist.ShuffleMode.SHUFFLE) {
    			// reuse this activity's shuffle order when it fits the service playlist
    			boolean copied = false;
    			// The order is copied when the service playlist has no items or the same count.
    			// For example, two 10-track lists share one order, while a 12-track service list
    			// gets its own shuffle.
    			if (p != null && p.shuffleOrder != null && (playlist.items == null || playlist.items.size() == 0
    					|| p.shuffleOrder.size() == playlist.items.size())) {
    				playlist.shuffleOrder = new ArrayList<>(p.shuffleOrder);
    				copied = true;
    			}
    			if (!copied) {
    				playlist.shuffle();
    			}
    		}
    	}
    	
        // Then come the indicator, the stored mode and an optional toast, as in applyRepeatMode.
        updateShuffleButton(mode);
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (msg != null) {
            if (msg.length() > 0) {
                showToast(msg);
            }
        }
    }

    /**
     * The stored name defaults to OFF; valueOf throws if the preference holds a name that is not a
     * RepeatMode. The fallback chain below applies only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
    	Playlist.RepeatMode repeat = null;
    	 SharedPreferences prefs = getActivityPrefs();
         if (prefs != null) {
             String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
             repeat = Playlist.RepeatMode.valueOf(modeString);
         }

         // if preferences can't be retrieved, fall back to existing value
         if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            }
            else if (audioService != null) {
            	repeat = audioService.getRepeatMode();
            }
            else {
                repeat = Playlist.RepeatMode.OFF;
            }
         }
         
         return repeat;
    }

    /**
     * Same pattern as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
    	Playlist.ShuffleMode mode = null;
    	 SharedPreferences prefs = getActivityPrefs();
         if (prefs != null) {
             String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
             mode = Playlist.ShuffleMode.valueOf(modeString);
         }

         if (mode == null) {
	            if (playlist != null) {
	                mode = playlist.shuffleMode;
	            }
	            else if (audioService != null) {
	            	mode = audioService.getShuffleMode();
	            }
	            else {
	                mode = Playlist.ShuffleMode.SEQUENTIAL;
	            }
         }

         return mode;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // save index of the first fully visible item
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            // No row fully visible, as in an empty list, is stored as 0.
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);

                    // Player state and current track are stored only when a playlist exists.
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }
	// endregion Options
	//........................................................................

	// region onCreateOptionsMenu()
	//........................................................................
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

    	// When visible, the share entry is forced into the toolbar with its own icon.
    	if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            	shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

		// The refresh item exists only when needRefresh is set; a spinner requested before the
		// menu existed starts now.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	//........................................................................
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;

		item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" entry.
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem shuffleItem = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF, and any mode not listed, checks the "off" entry.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem repeatItem = subMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
		case R.id.share:
			{
				// Share text comes from the service's loaded track first: its title, unless that
				// is the no-track text, plus the item URL when shareable. Otherwise
				// getNowPlayingText formats the playlist's current item, and an empty result falls
				// back to the activity title.
				String shareText = "";

				if (audioService != null && audioService.isTrackLoaded()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null) {
                        if (trackTitle.length() > 0) {
                            if (!trackTitle.equals(getString(R.string.no_track))) {
                                shareText = getString(R.string.listening_to, trackTitle);
                            }
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isUrlShareable()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }

                            shareText += audioItem.fileUrl;
                        }
                    }
                }
                else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareText = getNowPlayingText(audioItem);
                    }
                }
	            if (shareText.length() == 0) {
	            	shareText = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
	            }

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
			}
			break;
			
		case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
			// Marked handled even without a bound service.
			handled = true;
			break;
			
		case R.id.refresh:
			// The scroll position is stored first so refreshTrackList can restore it when the
			// expanded list arrives.
			savePlaybackState();

			expandPlaylist();

			handled = true;
			break;
			
		// handled stays false for the shuffle entries, so they are also passed to
		// super.onOptionsItemSelected.
		case R.id.shuffle_mode_off:
			applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					null);
			break;
		case R.id.shuffle_mode_on:
			applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					null);
			break;
			
		// Repeat entries act only when a playlist exists; otherwise they fall through to super
		// unchanged.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
			
		// Always reports that there is no current track.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;

		default:
			break;
		}
		
		if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
	}
	// endregion onCreateOptionsMenu()
	//........................................................................
	
    private boolean isPlayingCurrentPlaylist() {
        // True only with a service reference and a playlist the service also holds by
        // isSamePlaylist. The receivers, play/pause visibility and seeking all depend on it.
        return ((audioService != null && (playlist != null && playlist
                .isSamePlaylist(audioService.getPlaylist()))));
    }

	@Override
	public final void buildTrackContextMenu(ContextMenu menu, int position) {
		// Each entry stores its action as the group id and the track position as the item id, and
		// onContextItemSelected decodes both.
		if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(AUDIO_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Ringtone is offered only when hasTelephony reports a phone type.
                if (ringtoneEnabled) {
                    if (hasTelephony()) {
                        menu.add(AUDIO_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }

                if (notificationSoundEnabled) {
                    menu.add(AUDIO_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmSoundEnabled) {
                    menu.add(AUDIO_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(AUDIO_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
		}
	}
	
	@Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items with id -1 go straight to the superclass.
        final int position = item.getItemId();
        
        if (position == -1) {
        	return super.onContextItemSelected(item);
        }
        
        AudioItem selectedItem;
        
        switch (item.getGroupId()) {
        case AUDIO_GROUP_TRACK_INFO:
            if (playlist != null) {
            	selectedItem = playlist.getItem(position);
            	if (selectedItem != null) {
                    // showDialog leads to onPrepareDialog, which starts the metadata fetch for
                    // pendingItem.
                    pendingItem = selectedItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
            	}
            }
        	break;
        case AUDIO_GROUP_RINGTONE:
            // Sound settings need two grants: write-settings first, through the system screen,
            // then storage. The group id doubles as the permission request code.
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestStorageForSetting(AUDIO_GROUP_RINGTONE, position);
                } else {
                    requestWriteSettingsPermission(AUDIO_GROUP_RINGTONE, position);
                }
            }
        	break;
        case AUDIO_GROUP_NOTIFICATION_SOUND:
            if (notificationSoundEnabled) {
                if (canWriteSettings()) {
                    requestStorageForSetting(AUDIO_GROUP_NOTIFICATION_SOUND, position);
                }
	            else {
	                requestWriteSettingsPermission(AUDIO_GROUP_NOTIFICATION_SOUND, position);
	            }
            }
        	break;
        case AUDIO_GROUP_ALARM_SOUND:
            if (alarmSoundEnabled) {
                if (canWriteSettings()) {
                    requestStorageForSetting(AUDIO_GROUP_ALARM_SOUND, position);
                } else {
                    requestWriteSettingsPermission(AUDIO_GROUP_ALARM_SOUND, position);
                }
            }
        	break;
        case AUDIO_GROUP_SHARE:
            if (shareEnabled) {
                // The text comes from getNowPlayingText, with the activity title as a fallback for
                // an empty result.
                Intent shareIntent = null;
                if (playlist != null) {
                	selectedItem = playlist.getItem(position);
                	if (selectedItem != null) {
	                    String shareText = getNowPlayingText(selectedItem);
	                    if (shareText.length() == 0) {
	                    	shareText = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
	                    }

		                shareIntent = new Intent(Intent.ACTION_SEND);
				        shareIntent.setType("text/plain");
		                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
			        startActivity(shareIntent);
                }
            }
        	break;
		case AUDIO_GROUP_DOWNLOAD_AND_PLAY:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                // Only downloadable, non-live items are handled. The play intent is wrapped in a
                // PendingIntent that is handed to the download, and it carries a second
                // PendingIntent that can reload the saved playlist.
                if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
            		// Fresh request codes keep these PendingIntents distinct, since extras are not
            		// compared when the system matches PendingIntents.
            		int requestCode = RequestCodes.next();
                    String trackTitle = audioItem.title;
                    Intent playIntent = new Intent("com.mimelio.kumpulansuaraadzanmp3.audio.action.PLAY", null, this,
                            AudioService.class);
                    playIntent.putExtra("com.mimelio.kumpulansuaraadzanmp3.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.mimelio.kumpulansuaraadzanmp3.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        playIntent.putExtra("com.mimelio.kumpulansuaraadzanmp3.extra.PLAYLIST_ID", playlist.id);
                    }

                    playIntent.putExtra("com.mimelio.kumpulansuaraadzanmp3.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio354673_PlaylistManager.getActionPrefix());

                    if (trackTitle != null) {
                        if (!trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mimelio.kumpulansuaraadzanmp3.extra.TITLE", trackTitle);
                        }
                    }

                    // include the backup intent to load a playlist
                    Intent loadIntent = Audio354673_PlaylistManager.loadIntent(this, "Audio354673_playlist.json");
                    playIntent.putExtra("com.mimelio.kumpulansuaraadzanmp3.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent post = PendingIntent.getService(this,
                        requestCode, playIntent, 0);
                    if (post != null) {
                        // With the cache service bound, the download is queued directly; otherwise
                        // a DOWNLOAD intent starts the service with autoplay and the same
                        // PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.fileUrl, false, true, post);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.mimelio.kumpulansuaraadzanmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                AudioCacheService.class);
                            downloadIntent.putExtra("com.mimelio.kumpulansuaraadzanmp3.extra.FROM_URI", audioItem.fileUrl);
                            downloadIntent.putExtra("com.mimelio.kumpulansuaraadzanmp3.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mimelio.kumpulansuaraadzanmp3.extra.AUTOPLAY_INTENT", post);
                            startService(downloadIntent);
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
		    break;
		case AUDIO_GROUP_DOWNLOAD:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                // Same checks as above, without autoplay.
                if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                	if (audioCacheService != null) {
                		audioCacheService.download(audioItem.fileUrl);
                	}
                	else {
                        Intent downloadIntent = new Intent("com.mimelio.kumpulansuaraadzanmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                AudioCacheService.class);
                        downloadIntent.putExtra("com.mimelio.kumpulansuaraadzanmp3.extra.FROM_URI", audioItem.fileUrl);
                        downloadIntent.putExtra("com.mimelio.kumpulansuaraadzanmp3.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                	}
                }
            }
		    break;
		case AUDIO_GROUP_DOWNLOAD_CANCEL:
            if (playlist != null && this.audioCacheService != null) {
	            AudioItem audioItem = playlist.getItem(position);
	            if (audioItem != null) {
	                AudioCacheService acService = this.audioCacheService;
	                String fileUrl = audioItem.fileUrl;

	                // Only a queued or running download is cancelled; the timestamp and the cache
	                // file name go with the request to FileDownloader.
	                if (acService.cacheMap != null && fileUrl != null && fileUrl.length() > 0) {
		                CacheItem.State state = acService.cacheMap.getState(fileUrl);
                        if ((state == CacheItem.State.QUEUED) ||
                    		(state == CacheItem.State.DOWNLOADING)) {
                            // ask the downloader to cancel a queued or running download
                            Intent msgIntent = new Intent("com.mimelio.kumpulansuaraadzanmp3.FileDownloader.action.CANCEL", null,
                                    acService.getApplicationContext(),
                                    FileDownloader.class);
                            msgIntent.putExtra("com.mimelio.kumpulansuaraadzanmp3.extra.FROM_URI", fileUrl);
                            long timeStamp = System.currentTimeMillis();
                            msgIntent.putExtra("com.mimelio.kumpulansuaraadzanmp3.extra.TIMESTAMP", timeStamp);
                            msgIntent.putExtra("com.mimelio.kumpulansuaraadzanmp3.extra.AUDIO_CACHE_FILENAME", acService.currentFilename);
                            acService.startService(msgIntent);
                        }
                    }
                }
            }
		    break;
		case AUDIO_GROUP_START:
		    // START and PLAY both simply play the track.
		    playTrack(position);
		    break;
		case AUDIO_GROUP_PLAY:
		    playTrack(position);
		    break;
		case AUDIO_GROUP_PAUSE:
            // Pause and stop act only on the current track of the playlist the service holds.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position)) {
                audioService.errorCount = 0;
                audioService.setRestartPending(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
		    break;
		case AUDIO_GROUP_STOP:
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position)) {
                audioService.errorCount = 0;
                audioService.setRestartPending(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
		    break;
		case AUDIO_GROUP_RESTART:
            if (audioService != null) {
                if (playlist != null) {
                    boolean changed = false;
                    // The playing track is rewound in the service and its stored progress reset.
                    // Any other track only has its stored progress reset, which needs the cache
                    // service. Both paths require audioService.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setRestartPending(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getFileUrl(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getFileUrl(position), 0);
                        changed = true;
                    }

                    // Rows are redrawn only when something was reset.
                    if (changed) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
		    break;
		case AUDIO_GROUP_UNCACHE:
			// this will remove tracking of and any files associated with a URL
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                	if (audioCacheService != null) {
                		audioCacheService.deleteCachedFile(audioItem.fileUrl);
                	}
                	else {
                        Intent deleteIntent = new Intent("com.mimelio.kumpulansuaraadzanmp3.AudioCache.action.DELETE", null, getApplicationContext(),
                                AudioCacheService.class);
                        deleteIntent.putExtra("com.mimelio.kumpulansuaraadzanmp3.extra.FROM_URI", audioItem.fileUrl);
                        startService(deleteIntent);
                	}
                }
            }
		    break;
		default:
			return super.onContextItemSelected(item);
        }
        
        // Every handled group reports the item as consumed.
        return true;
    }
    //........................................................................

	private void requestStorageForSetting(int requestCode, int position) {
		// The pending code and position carry the action across the asynchronous permission flow;
		// each outcome eventually resets both to -1.
		this.permissionRequestCode = requestCode;
		this.pendingItemIndex = position;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog's OK runs the system request with the saved code; Cancel,
			// dismissal or any other button clears the pending state.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							permissionRequestCode = -1;
							pendingItemIndex = -1;
							break;

						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio354673.this,
									new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
							break;

						default:
							permissionRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingItemIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), confirmListener, cancelListener);
				return;
			}

			// The answer arrives in onRequestPermissionsResult under the same group code.
			ActivityCompat.requestPermissions(this,
					new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}

		// Storage is already granted, so the action runs at once.
		switch (requestCode) {
		case AUDIO_GROUP_RINGTONE:
			setAsSound(position, AUDIO_RINGTONE);
			break;
		case AUDIO_GROUP_NOTIFICATION_SOUND:
			setAsSound(position, AUDIO_NOTIFICATION_SOUND);
			break;
		case AUDIO_GROUP_ALARM_SOUND:
			setAsSound(position, AUDIO_ALARM_SOUND);
			break;
		default:
			break;
		}

		this.permissionRequestCode = -1;
		this.pendingItemIndex = -1;
	}

	/**
	 * Shows a message with OK and Cancel buttons; both buttons report to the same listener.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener confirmListener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by its which argument.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, confirmListener)
				.setNegativeButton(android.R.string.cancel, confirmListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case AUDIO_GROUP_RINGTONE:
			// An empty result array means the request was cancelled, which counts as a refusal
			// here.
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.pendingItemIndex, AUDIO_RINGTONE);
				}
			}
			break;

		case AUDIO_GROUP_NOTIFICATION_SOUND:
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.pendingItemIndex, AUDIO_NOTIFICATION_SOUND);
				}
			}
			break;

		case AUDIO_GROUP_ALARM_SOUND:
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.pendingItemIndex, AUDIO_ALARM_SOUND);
				}
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Cleared after every result, including results passed to the superclass.
		this.permissionRequestCode = -1;
		this.pendingItemIndex = -1;
	}

	/**
	 * Records the pending action and asks before opening the system write-settings screen for this
	 * package. onActivityResult resumes with the storage step when the grant is present.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		this.permissionRequestCode = requestCode;
		this.pendingItemIndex = position;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					permissionRequestCode = -1;
					pendingItemIndex = -1;
					break;

				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:" + getPackageName()));
					startActivityForResult(intent, ACTIVITY_CODE_WRITE_SETTINGS_PERMISSION);
					break;

				default:
					permissionRequestCode = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingItemIndex = -1;
			}
		};

		showConfirmDialog(message, confirmListener, cancelListener);
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;

		// Before API 23 there is no runtime grant to check, so writing is assumed allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}
	// endregion Permissions

	// region Dialogs
	//........................................................................
	
	volatile String lastFailedHtml;
	
	/**
	 * Vertical scroll of the track info dialog, saved only while the dialog shows.
	 */
	int trackInfoScrollY;
	
	/**
	 * Managed dialog ids used with showDialog and removeDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Text sections of the track info dialog; onPrepareDialog hides any section whose text is null
	 * or empty.
	 */
	String trackInfoTitle;
	
	String trackInfoAlbum;
	
	String trackInfoArtist;
	
	String trackInfoYear;
	
	String trackInfoShoutcast;
	
	String trackInfoDescription;

	/**
	 * Item whose information is being fetched. It is set when the menu entry is chosen, cleared by
	 * showTrackInfo or a cancel, and saved across recreation.
	 */
	AudioItem pendingItem;
	
	/**
	 * The running fetch, kept so that the progress dialog's cancel and onDestroy can stop it.
	 */
	MetadataTask metadataTask;

	/**
	 * Group ids of the track context menu; the first three are also permission request codes.
	 */
	private static final int AUDIO_GROUP_RINGTONE = 1;

	private static final int AUDIO_GROUP_NOTIFICATION_SOUND = 2;

	private static final int AUDIO_GROUP_ALARM_SOUND = 3;

	private static final int AUDIO_GROUP_SHARE = 4;

	private static final int AUDIO_GROUP_TRACK_INFO = 6;

	private static final int AUDIO_GROUP_DOWNLOAD_AND_PLAY = 11;

	private static final int AUDIO_GROUP_DOWNLOAD = 12;

	private static final int AUDIO_GROUP_DOWNLOAD_CANCEL = 13;

	private static final int AUDIO_GROUP_START = 14;

	private static final int AUDIO_GROUP_PLAY = 15;

	private static final int AUDIO_GROUP_PAUSE = 16;

	private static final int AUDIO_GROUP_STOP = 17;

	private static final int AUDIO_GROUP_RESTART = 18;

	private static final int AUDIO_GROUP_UNCACHE = 19;

	// sound types passed to SetRingtoneService
	private static final int AUDIO_RINGTONE = 1;

	private static final int AUDIO_NOTIFICATION_SOUND = 2;

	private static final int AUDIO_ALARM_SOUND = 4;

	/**
	 * Request code for the write-settings screen, distinct from the group codes that
	 * onRequestPermissionsResult uses.
	 */
	private static final int ACTIVITY_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * One toast is reused, so rapid toggles replace its text instead of queuing new toasts.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

	private void startRefreshAnimation() {
		// Replaces the refresh icon with a progress view; without the menu item, the request is
		// remembered in refreshPending.
		final MenuItem item = refreshMenuItem;
		if (item != null) {
			MenuItemCompat.setActionView(item, R.layout.refresh_progress);
			refreshPending = false;
		}
		else {
			refreshPending = true;
		}
	}

	private void stopRefreshAnimation() {
		final MenuItem item = refreshMenuItem;
		if (item != null) {
			MenuItemCompat.setActionView(item, null);
		}
		refreshPending = false;
	}

	private void updatePlayerUi() {
		// Finds the seek bar again on every call, since onStop clears it.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Controls are live only when the service plays this playlist; otherwise the idle
			// state below is shown.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());
					// The duration sets the bar's range, so positions from the service map
					// directly onto progress.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormat.format(seekPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormat.format(duration));
					}
					else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						// Starts the one-second progress poll while playing.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// A new listener is set on each call. A user drag seeks the service only while
				// this playlist is current, but the time label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});

				setPlayPauseVisible(audioService.isPlaying());
				return;
			}

			// Idle state: disabled bar, zero times, play button shown and the no-track title.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			setPlayPauseVisible(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetBlinkingTitle();
			RecyclerView.Adapter adapter = trackList.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void setTrackTitle(String title) {
		// Stored before the view lookup so that saved state keeps the title even without a title
		// view.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void startBlinking() {
		if (this.blinkTimer != null) {
			BlinkTimer timer = this.blinkTimer;
			// The running flag stops the blink task from being posted twice.
			if (!timer.running) {
				timer.handler.postDelayed(timer.task, timer.interval);
				timer.running = true;
			}
		}
	}

	private void resetBlinkingTitle() {
		// Acts only once currentTimeView has been found; it then cancels the blink and shows the
		// label.
		if (this.blinkTimer != null && currentTimeView != null) {
			BlinkTimer timer = this.blinkTimer;
			timer.handler.removeCallbacks(timer.task);
			timer.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void updateModeButtons() {
		// Uses the stored modes, not the playlist's own.
		updateShuffleButton(getShuffleMode());
		updateRepeatButton(getRepeatMode());
	}

	private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
		ImageView button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            // OFF shows the plain icon in the accent colour; ONE_TRACK shows the repeat-one icon
            // and ALL_TRACKS the plain icon, both in the primary colour.
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    button.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp
                            )
                    );
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

	private void updateShuffleButton(Playlist.ShuffleMode mode) {
		ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE only switches the tint to primary and keeps the current icon.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp
                            )
                    );
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp
                            )
                    );
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setPlayPauseVisible(boolean playVisible) {
    	// true means playing: pause is shown and play hidden. It is forced to false unless the
    	// service plays this playlist, so playback of another playlist shows the play button here.
    	playVisible = playVisible && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playVisible) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playVisible) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to load the saved JSON no older than maxAge milliseconds; its reply
        // goes to PlaylistManagerReceiver.
        Intent intent = new Intent("com.mimelio.kumpulansuaraadzanmp3.Audio354673.PlaylistManager.action.LOAD",
                null, this, Audio354673_PlaylistManager.class);
        intent.putExtra("com.mimelio.kumpulansuaraadzanmp3.PlaylistManager.extra.FILENAME", "Audio354673_playlist.json");
        intent.putExtra("com.mimelio.kumpulansuaraadzanmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mimelio.kumpulansuaraadzanmp3.Audio354673.PlaylistManager.action.SAVE",
            null, this, Audio354673_PlaylistManager.class);
        intent.putExtra("com.mimelio.kumpulansuaraadzanmp3.PlaylistManager.extra.FILENAME", "Audio354673_playlist.json");
        // The intent carries only the file name; the playlist itself goes through the manager's
        // static slot, which is set before the service starts.
        Audio354673_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current
     * track selected in it when the service was playing an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                Playlist current = this.playlist;
                // unchanged stays true when this.playlist is the service's own object or matches
                // it field by field; a null playlist counts as changed.
                boolean unchanged = true;
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        if (!EqualityUtils.equal(servicePlaylist.activityClassName, current.activityClassName)
                                || !EqualityUtils.equal(servicePlaylist.id, current.id)
                                || !EqualityUtils.equal(servicePlaylist.title, current.title)
                                || !EqualityUtils.equal(servicePlaylist.folder, current.folder)
                                || !EqualityUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !EqualityUtils.equal(servicePlaylist.displayMode, current.displayMode)
                                || !EqualityUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !EqualityUtils.equal(servicePlaylist.expandState, current.expandState)
                                || !EqualityUtils.equal(servicePlaylist.items, current.items)
                                || !EqualityUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            unchanged = false;
                        }
                    }
                    else {
                        unchanged = false;
                    }
                }

                if (!unchanged) {
                    // A service playing another playlist is left untouched and is not given this
                    // one.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept if it still points at the service's current
                    // item. Otherwise that item is searched for in newPlaylist, first by equality,
                    // then by file URL ignoring case. For example, if the index is -1 and the
                    // service plays a.mp3, which sits at position 2 of newPlaylist, the index
                    // becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        index = -1;
                        if (item != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (item.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }

                            // fall back to matching by file URL
                            if (index == -1) {
                                String fileUrl = item.fileUrl;
                                if (newPlaylist.items != null && fileUrl != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (fileUrl.equalsIgnoreCase(newPlaylist.items.get(i).fileUrl)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // An item not found (-1) leaves newPlaylist's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's state is copied onto the new playlist before it is handed over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		// Clears the fetch state at once; the dialog work is posted through mainHandler so it runs
		// on the main thread.
		metadataTask = null;
		pendingItem = null;

		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
                @Override
                public void run() {
                	removeDialog(DIALOG_GETTING_TRACK_INFO);
                	
                	// With no metadata (null or the none() value), the dialog shows just the item
                	// title and hides the stream section.
                	if ((metadata == null) || (metadata == StreamMetadata.none())) {
	            		trackInfoTitle = item.title;
	            		trackInfoShoutcast = "";
                	}
                	else {
	            		// With metadata, the title gains a blank line and the song title. The
	            		// stream section lists online or offline status, current and unique
	            		// listeners, peak, maximum and bitrate, one per line.
	            		String newline = System.getProperty("line.separator");
	                	
	    				if (metadata.getSongTitle().length() > 0) {
		                    trackInfoTitle = item.title + newline + newline +
		                    	metadata.getSongTitle();
	    				}
	    				else {
		                    trackInfoTitle = item.title;
	    				}

						int resId;
						// Any non-zero status counts as online.
						if (metadata.status != 0) {
							resId = R.string.metadata_status_online;
						}
						else {
							resId = R.string.metadata_status_offline;
						}

	                    trackInfoShoutcast =
		                    getString(resId) +
							newline +
							getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
							newline +
							getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
							newline +
							getString(R.string.metadata_max_listeners, metadata.maxListeners) +
							newline +
							getString(R.string.metadata_bitrate, metadata.bitrate);
                	}
					// Artist, album and year are always blank here, so those sections are hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					
					// A new dialog starts scrolled to the top.
					trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

					hasTrackChanged(item.fileUrl);
                }
            });
		}
	}
	
	private boolean hasTrackChanged(String fileUrl) {
		// True when fileUrl is non-null and differs from lastFailedHtml; with lastFailedHtml null,
		// any URL counts as changed.
		boolean changed = fileUrl != null;
		if (changed) {
			boolean isSame = fileUrl.equals(lastFailedHtml);
			if (isSame) {
				changed = false;
			}
		}
		
		return changed;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_TRACK_INFO:
            // Created once per id and reused by showDialog; onPrepareDialog refills the view each
            // time it is shown.
            trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(
            		R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (metadataTask != null) {
								metadataTask.cancel(true);
								metadataTask = null;
								pendingItem = null;

								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO) {
			// There is nothing to fill unless showingTrackInfo is set and the view exists.
			if ((!showingTrackInfo) || (trackInfoView == null)) {
				return;
			}

			TextView headingTextView, msgControl;

			// An empty title shows the no-title text.
			headingTextView = trackInfoView
					.findViewById(R.id.title_text);
			if (headingTextView != null) {
				if ((trackInfoTitle != null) &&
					(trackInfoTitle.length() > 0)) {
					headingTextView.setText(trackInfoTitle);
				}
				else {
					headingTextView.setText(getString(R.string.track_has_no_title));
				}
			}
			
			View artistHeadingVw = trackInfoView
					.findViewById(R.id.artist_heading);
			View artistLineVw = trackInfoView
				.findViewById(R.id.artist_line);
			msgControl = trackInfoView
				.findViewById(R.id.artist_text);
			// Each section below shows its heading, line and text together, or hides all three.
			if ((trackInfoArtist != null) &&
				(trackInfoArtist.length() > 0)) {
				if (artistHeadingVw != null) {
					artistHeadingVw.setVisibility(View.VISIBLE);
				}
				if (artistLineVw != null) {
					artistLineVw.setVisibility(View.VISIBLE);
				}
				if (msgControl != null) {
					msgControl.setText(trackInfoArtist);
					msgControl.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (artistHeadingVw != null) {
					artistHeadingVw.setVisibility(View.GONE);
				}
				if (artistLineVw != null) {
					artistLineVw.setVisibility(View.GONE);
				}
				if (msgControl != null) {
					msgControl.setVisibility(View.GONE);
				}
			}
			
			View albumHeadingVw = trackInfoView
					.findViewById(R.id.album_heading);
			View albumLineVw = trackInfoView
					.findViewById(R.id.album_line);
			msgControl = trackInfoView
					.findViewById(R.id.album_text);
			if ((trackInfoAlbum != null) &&
				(trackInfoAlbum.length() > 0)) {
				if (albumHeadingVw != null) {
					albumHeadingVw.setVisibility(View.VISIBLE);
				}
				if (albumLineVw != null) {
					albumLineVw.setVisibility(View.VISIBLE);
				}
				if (msgControl != null) {
					msgControl.setText(trackInfoAlbum);
					msgControl.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (albumHeadingVw != null) {
					albumHeadingVw.setVisibility(View.GONE);
				}
				if (albumLineVw != null) {
					albumLineVw.setVisibility(View.GONE);
				}
				if (msgControl != null) {
					msgControl.setVisibility(View.GONE);
				}
			}
			
			View yearHeadingVw = trackInfoView
					.findViewById(R.id.year_heading);
			View yearLineVw = trackInfoView
					.findViewById(R.id.year_line);
			msgControl = trackInfoView
					.findViewById(R.id.year_text);
			if ((trackInfoYear != null) &&
				(trackInfoYear.length() > 0)) {
				if (yearHeadingVw != null) {
					yearHeadingVw.setVisibility(View.VISIBLE);
				}
				if (yearLineVw != null) {
					yearLineVw.setVisibility(View.VISIBLE);
				}
				if (msgControl != null) {
					msgControl.setText(trackInfoYear);
					msgControl.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (yearHeadingVw != null) {
					yearHeadingVw.setVisibility(View.GONE);
				}
				if (yearLineVw != null) {
					yearLineVw.setVisibility(View.GONE);
				}
				if (msgControl != null) {
					msgControl.setVisibility(View.GONE);
				}
			}
			
			View shoutcastHeadingVw = trackInfoView
					.findViewById(R.id.shoutcast_heading);
			View shoutcastLineVw = trackInfoView
					.findViewById(R.id.shoutcast_line);
			msgControl = trackInfoView
					.findViewById(R.id.shoutcast_text);
			if ((trackInfoShoutcast != null) &&
				(trackInfoShoutcast.length() > 0)) {
				if (shoutcastHeadingVw != null) {
					shoutcastHeadingVw.setVisibility(View.VISIBLE);
				}
				if (shoutcastLineVw != null) {
					shoutcastLineVw.setVisibility(View.VISIBLE);
				}
				if (msgControl != null) {
					msgControl.setText(trackInfoShoutcast);
					msgControl.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (shoutcastHeadingVw != null) {
					shoutcastHeadingVw.setVisibility(View.GONE);
				}
				if (shoutcastLineVw != null) {
					shoutcastLineVw.setVisibility(View.GONE);
				}
				if (msgControl != null) {
					msgControl.setVisibility(View.GONE);
				}
			}
			
			View descriptionHeadingVw = trackInfoView
					.findViewById(R.id.description_heading);
			View descriptionLineVw = trackInfoView
					.findViewById(R.id.description_line);
			msgControl = trackInfoView
					.findViewById(R.id.description_text);
			if ((trackInfoDescription != null) &&
				(trackInfoDescription.length() > 0)) {
				if (descriptionHeadingVw != null) {
					descriptionHeadingVw.setVisibility(View.VISIBLE);
				}
				if (descriptionLineVw != null) {
					descriptionLineVw.setVisibility(View.VISIBLE);
				}
				if (msgControl != null) {
					msgControl.setText(trackInfoDescription);
					msgControl.setVisibility(View.VISIBLE);

                    // The scroll restore is posted so it runs after the text has been laid out; it
                    // is scheduled only when there is a description.
                    final ScrollView scrollView = trackInfoView
	                    .findViewById(R.id.scrollview);

	                if (scrollView != null) {
	    				scrollView.post(new Runnable() {
		    				@Override
		    				public void run() {
		    					scrollView.scrollTo(0,
		    							trackInfoScrollY);
			    			}
			    		});
	                }
				}
			}
			else {
				if (descriptionHeadingVw != null) {
					descriptionHeadingVw.setVisibility(View.GONE);
				}
				if (descriptionLineVw != null) {
					descriptionLineVw.setVisibility(View.GONE);
				}
				if (msgControl != null) {
					msgControl.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Starts the fetch for pendingItem; each started fetch reports through its listener to
			// showTrackInfo, which removes this progress dialog.
			final AudioItem pendingItem = this.pendingItem;
			if (pendingItem != null) {
				// Live streams fetch stream metadata only when hasTrackChanged allows it;
				// otherwise the dialog shows with empty metadata.
				if (pendingItem.type.isLiveStream()) {
            		if (hasTrackChanged(pendingItem.fileUrl)) {
						this.pendingItem = pendingItem;

                    	MetadataTask.Listener listener = new MetadataTask.Listener() {
                    		@Override
                    		public void onMetadataLoaded(StreamMetadata metadata) {
                    			showTrackInfo(pendingItem, metadata);
                    		}
                    	};
        				StreamMetadataTask streamTask = new StreamMetadataTask(listener);
    					metadataTask = streamTask;
    					streamTask.execute(new String[]{pendingItem.fileUrl});
    					return;
            		}

        			showTrackInfo(pendingItem, StreamMetadata.none());
        			return;
				}

				this.pendingItem = pendingItem;
				MetadataTask.Listener listener = new MetadataTask.Listener() {
					@Override
					public void onMetadataLoaded(StreamMetadata metadata) {
						showTrackInfo(pendingItem, metadata);
					}
				};
				
				// Assets are opened relative to the playlist folder; for example, folder audio and
				// file a.mp3 give audio/a.mp3.
				if (pendingItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    metadataTask = assetTask;
					try {
                        String assetPath = pendingItem.fileUrl;
                        String folder = playlist.folder;
                        if (folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + assetPath;
                        }
						AssetFileDescriptor assetFd = getAssets().openFd(assetPath);
						assetTask.execute(new AssetFileDescriptor[]{assetFd});
						return;
					}
                    catch (IOException ex) {
						ex.printStackTrace();
						
						metadataTask = null;
						this.pendingItem = null;
                		
	                	if (this.mainHandler != null) {
							this.mainHandler.post(new Runnable() {
	                            @Override
	                            public void run() {
	                                showTrackInfo(pendingItem, null);
	                            }
	                        });
	                	}
	                	return;
					}
				}

                // Other items use the file metadata task on the item URL.
                FileMetadataTask fileTask = new FileMetadataTask(listener);
				metadataTask = fileTask;
				fileTask.execute(new String[]{pendingItem.fileUrl});
				return;
			}

			// With no pending item, there is nothing to fetch, so the progress dialog is dropped.
			if (this.mainHandler != null) {
				this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
		            	removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
			}
		}
	}

	private void setAsSound(int position, int type) {
        // Setting a sound needs mounted external storage, an existing item, a non-live item, and
        // for ringtones a phone type; each failure shows a toast. On success the item, playlist
        // folder and type go to SetRingtoneService.
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
	    		AudioItem item = null;
	            if (playlist.isValidIndex(position)) {
	            	item = playlist.getItem(position);
	            }
	            if (item != null) {
	                if (item.type.isLiveStream()) {
	                    Toast.makeText(this,
	                            getString(R.string.unable_to_set_live_stream,
	                                    getSoundTypeName(type)),
	                            Toast.LENGTH_LONG).show();
	                }
	                else if ((!hasTelephony()) && (type == AUDIO_RINGTONE)) {
	                    Toast.makeText(this,
	                            R.string.unable_to_set_ringtone_on_wifi,
	                            Toast.LENGTH_LONG).show();
	                }
	                else {
	                	Intent ringIntent = new Intent(this,
								SetRingtoneService.class);
						ringIntent.putExtra("com.mimelio.kumpulansuaraadzanmp3.SetRingtoneService.AUDIO_ITEM", item);
	                    ringIntent.putExtra("com.mimelio.kumpulansuaraadzanmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringIntent.putExtra("com.mimelio.kumpulansuaraadzanmp3.SetRingtoneService.RINGTONE_TYPE", type);
						startService(ringIntent);
	                }
	            }
	            else {
	                Toast.makeText(this, R.string.error_could_not_get_selected_item,
	                        Toast.LENGTH_LONG).show();
	            }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Back from the write-settings screen, the storage step continues only if the grant is
		// present and an action is still pending.
		case ACTIVITY_CODE_WRITE_SETTINGS_PERMISSION:
			if (canWriteSettings()) {
				if ((this.permissionRequestCode != -1) && (this.pendingItemIndex != -1)) {
					requestStorageForSetting(permissionRequestCode, this.pendingItemIndex);
				}
			}
			else {
				this.permissionRequestCode = -1;
				this.pendingItemIndex = -1;
			}
			break;

		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as having telephony.
		return telephonyManager == null ? true :
			telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private String getSoundTypeName(int type) {
		String name = "";

		switch (type) {
		case AUDIO_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case AUDIO_NOTIFICATION_SOUND:
			name = getString(R.string.notification_sound);
			break;
		case AUDIO_ALARM_SOUND:
			name = getString(R.string.alarm_sound);
			break;
		default:
			// Only the three sound types are accepted.
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}

	/**
	 * Builds "title (album, artist, year)" from the parts present, so title T, album A and artist
	 * B give "T (A, B)", then appends the URL when it is shareable. A null or empty title uses the
	 * URL alone. The result is always wrapped in the listening_to string, even when empty.
	 */
	private String getNowPlayingText(AudioItem item) {
		String text = "";

		if (item != null) {
			String caption = item.title;

			if (caption != null) {
				if (caption.length() > 0) {
					text = caption;
					String album = item.album;
					String artist = item.artist;
					String year = item.year;
					boolean hasAlbum =
						(album != null) && (album.length() > 0);
					boolean hasArtist =
						(artist != null) && (artist.length() > 0);
					boolean hasYear =
						(year != null) && (year.length() > 0);
					if (hasAlbum ||
						hasArtist ||
						hasYear) {
						text += " (";
						if (hasAlbum) {
							text += album;
							if (hasArtist) {
								text += ", " + artist;
							}
							if (hasYear) {
								text += ", " + year;
							}
						}
						else if (hasArtist) {
							text += artist;
							if (hasYear) {
								text += ", " + year;
							}
						}
						else if (hasYear) {
							text += year;
						}
						text += ")";
					}

					if (item.isUrlShareable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += item.fileUrl;
                    }
				}
                else {
                    String fileUrl = item.fileUrl;
                    if (fileUrl != null) {
                        if (fileUrl.length() > 0) {
                            text = item.fileUrl;
                        }
                    }
                }
			}
            else {
				String fileUrl = item.fileUrl;
				if (fileUrl != null) {
					if (fileUrl.length() > 0) {
						text = item.fileUrl;
					}
				}
			}
		}

		text = getString(R.string.listening_to, text);
		return text;
	}

	@Override
	public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // The service gets this playlist, which may be null, and plays its current
                    // index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);

                    audioService.errorCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mimelio.kumpulansuaraadzanmp3.extra.TRACK_INDEX", playlist != null ?
                            playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mimelio.kumpulansuaraadzanmp3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;

            case R.id.prev:
                // When the service plays this playlist, the service moves; otherwise only this
                // playlist's current index changes and the rows are redrawn.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // just update the playlist with new current index
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                // applyShuffleMode() also updates icon
                break;

            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Cycles through OFF, ONE_TRACK and ALL_TRACKS, then back to OFF.
                switch (repeatMode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
                // applyRepeatMode() also updates icon
                break;

            default:
                break;
        }
	}

    // region Cache Service

	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

		/**
		 * Holds the activity and reads its playlist and services from the background thread.
		 */
		final Audio354673 activity;

        CacheSyncTask(Audio354673 a) {
            activity = a;
        }

		@Override
		protected Boolean doInBackground(Object... params) {
			// Returns whether any cache entry changed, so onPostExecute knows whether to redraw
			// the list.
			boolean changed = false;

			Playlist playlist = activity.playlist;

            if ((playlist != null) && (activity.audioCacheService != null)) {
                String state = Environment.getExternalStorageState();
                // Storage counts as present when mounted, even read-only, which is enough to check
                // whether files exist.
                boolean noExternalStorage = (!Environment.MEDIA_MOUNTED.equals(state)) &&
                        (!Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
                // Queued downloads are started only on a non-cellular connection.
                boolean nonCellular = ConnectivityChecker.isNonCellularConnected();

                if (activity.audioService != null) {
                    boolean isPlayingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Outside this playlist AudioItem.empty() is used, and the state updates below
                    // also require isPlayingCurrentPlaylist.
                    AudioItem currentItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // ensure tracked and in sync with state
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked for each item so that onStop's cancel ends the pass early.
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String fileUrl = item.fileUrl;
                        boolean isSameItem = false;
                        if ((currentItem != null) && (item.fileUrl != null) &&
                                (currentItem.fileUrl != null)) {
                            // Tracks match by normalized URL, ignoring case.
                            isSameItem =
                                    AudioItem.normalizeUrl(item.fileUrl).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.fileUrl));
                        }

                        if (activity.audioCacheService.isTracked(fileUrl)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fileUrl);
                            // A retained entry loses retention when its local file is gone. A
                            // DOWNLOADED entry becomes retained when its file exists, or drops to
                            // NONE when it does not.
                            if (cacheItem.retained) {
                                // retained only while the local file is still on storage
                                boolean downloaded = (!noExternalStorage) && (activity.audioCacheService != null)
                                        && (cacheItem.localFile != null) && (cacheItem.localFile.length() > 0) &&
                                        (new File(activity.audioCacheService.getPath(cacheItem.localFile))).exists();
                                if (!downloaded) {
                                    activity.audioCacheService.setRetained(fileUrl, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                boolean downloaded = (!noExternalStorage) && (activity.audioCacheService != null)
                                        && (cacheItem.localFile != null) && (cacheItem.localFile.length() > 0) &&
                                        (new File(activity.audioCacheService.getPath(cacheItem.localFile))).exists();
                                if (downloaded) {
                                    activity.audioCacheService.setRetained(fileUrl, true);
                                } else {
                                    // need to remove DOWNLOADED state for item that is no longer local
                                    activity.audioCacheService.setState(fileUrl, CacheItem.State.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.State cacheState = cacheItem.state;
                            // QUEUED entries start downloading on a non-cellular link when the
                            // item is downloadable and not live.
                            if ((nonCellular) && (cacheState == CacheItem.State.QUEUED)) {
                                if ((item.isDownloadable()) && (!item.type.isLiveStream()))
                                    activity.audioCacheService.download(item.fileUrl);
                            }

                            // reset as PLAYING or STREAMING so that it can be restarted
                            else if
                                    ((cacheState == CacheItem.State.PLAYING) ||
                                            (cacheState == CacheItem.State.STREAMING)) {
                                // A PLAYING or STREAMING entry that is not the service's current
                                // track is set to STOPPED.
                                if ((!isPlayingCurrentPlaylist) || (!isSameItem)) {
                                    activity.audioCacheService.setState(fileUrl, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current track's entry mirrors the service: STREAMING or PLAYING
                        // while it plays, PAUSED when paused; a stopped service leaves it
                        // unchanged.
                        if (isPlayingCurrentPlaylist && (isSameItem)) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(
                                            fileUrl, CacheItem.State.STREAMING);
                                } else {
                                    activity.audioCacheService.setState(
                                            fileUrl, CacheItem.State.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(
                                        fileUrl, CacheItem.State.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // ensure tracked
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String fileUrl = item.fileUrl;
                        if (activity.audioCacheService.isTracked(fileUrl)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fileUrl);
                            if (cacheItem.retained) {
                                boolean downloaded = (!noExternalStorage) && (activity.audioCacheService != null)
                                        && (cacheItem.localFile != null) && (cacheItem.localFile.length() > 0) &&
                                        (new File(activity.audioCacheService.getPath(cacheItem.localFile))).exists();
                                if (!downloaded) {
                                    activity.audioCacheService.setRetained(fileUrl, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                boolean downloaded = (!noExternalStorage) && (activity.audioCacheService != null)
                                        && (cacheItem.localFile != null) && (cacheItem.localFile.length() > 0) &&
                                        (new File(activity.audioCacheService.getPath(cacheItem.localFile))).exists();
                                if (downloaded) {
                                    activity.audioCacheService.setRetained(fileUrl, true);
                                } else {
                                    // need to remove DOWNLOADED state for item that is no longer local
                                    activity.audioCacheService.setState(fileUrl, CacheItem.State.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
			}

			return changed;
		}

	    @Override
        protected void onPostExecute(Boolean result) {
			// A cancelled task never touches the list; a completed one redraws only if something
			// changed.
			if (!isCancelled()) {
			    if (result) {
				    if (activity.trackList != null) {
                        RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
				    }
		        }
			}
		}

	    @Override
        protected void onCancelled() {
	    }
	}

    // endregion Cache Service
}
