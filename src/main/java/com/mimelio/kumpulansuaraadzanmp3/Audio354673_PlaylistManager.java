package com.mimelio.kumpulansuaraadzanmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio354673_PlaylistManager extends IntentService {
    // Playlist currently loaded by service so it's available for other services & views
    private static Playlist currentPlaylist;
    /**
     * Static, so the playlist outlives this service instance. LOAD and EXPAND replace it only on
     * success.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist newPlaylist ) { currentPlaylist = newPlaylist; }

    /**
     * Volatile because it is written on the main thread in onStartCommand and read on the worker
     * thread in onHandleIntent.
     */
    private volatile boolean cancelled;                 // if true, stop current activity and return

    private volatile PlaylistStatus status;             // status of playlist operation
    private volatile Playlist.PlaylistFile playlistFile;            // file being operated on
    private volatile Playlist.PlaylistExpander playlistExpander;    // playlist currently expanding, if any
    private LocalBroadcastManager broadcastManager;

    public Audio354673_PlaylistManager() {
        super("Audio354673_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Get the last stored status of the playlist operations
     * @return  status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preferences file and key must match the ones used in setStatus.
        SharedPreferences statusPrefs = context.getSharedPreferences( "com.mimelio.kumpulansuaraadzanmp3.Audio354673.PlaylistManager", Context.MODE_PRIVATE);
        if( statusPrefs != null ) {
            if( statusPrefs.contains("STATUS") ) {
                // valueOf throws if the stored text is not a current constant name. Renaming a
                // PlaylistStatus constant breaks statuses already stored on a device.
                status = PlaylistStatus.valueOf(statusPrefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Get the action prefix for this service
     * @return  action prefix
     */
    public static String getActionPrefix() { return "com.mimelio.kumpulansuaraadzanmp3.Audio354673.PlaylistManager."; }

    /**
     * These read the stored status, so they reflect the last recorded operation even after the
     * service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) { return( getStatus(context) == PlaylistStatus.EXPANDING );}
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Generate an Intent to load a playlist from an internal filename,
     *  always using the loaded file regardless of its age
     * @param filename      filename to load
     * @return  intent that starts this service with the LOAD action
     */
    static Intent loadIntent(Context context, String filename) {
        final Intent actionIntent = new Intent("com.mimelio.kumpulansuaraadzanmp3.Audio354673.PlaylistManager.action.LOAD", null, context, Audio354673_PlaylistManager.class );
        actionIntent.putExtra("com.mimelio.kumpulansuaraadzanmp3.PlaylistManager.extra.FILENAME", filename);
        // This must be a long literal. A Bundle returns the default for a value stored as an
        // Integer, so a plain 0 would give the one-day default instead of "always use".
        actionIntent.putExtra("com.mimelio.kumpulansuaraadzanmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return actionIntent;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // This must be set before any request is handled, because every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        /*
         *  If service is being suddenly terminated (e.g. out of memory) or closing during an
         *   operation, "fix" playlistfile's state so it can be dealt with the next time this activity
         *   is restarted, and terminate anything
         */
        if( playlistFile != null && (playlistFile.state == Playlist.PlaylistFile.FileState.LOADING || playlistFile.state == Playlist.PlaylistFile.FileState.SAVING )) {
            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        // Finished or already-cancelled expansions are left as they are.
        if( playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING || playlistExpander.state == Playlist.PlaylistExpander.ExpandState.EXPANDING )) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This runs on the main thread before the intent is queued, so CANCEL takes effect at once
     * even while the worker thread is still busy with an earlier LOAD, EXPAND or SAVE request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /*
         * Codes sent as Intent actions to control the service
         *
         * CANCEL    Cancel an operation in progress & stop when possible
         *
         */
        if( intent != null ) {
            final String action = intent.getAction();
            if ("com.mimelio.kumpulansuaraadzanmp3.Audio354673.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if( playlistFile != null ) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if( playlistExpander != null ) {
                    playlistExpander.cancel();
                }
                // Stopping an IntentService quits its worker looper, so requests still queued
                // behind the current one are dropped. The running request only ends early where it
                // checks the flags set above.
                stopSelf();
            }
        }
        // The intent is still queued, so CANCEL also reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent,flags,startId);
    }


    /**
     * Handle intents for our service, that can:
     *      LOAD    a playlist file
     *      EXPAND  the current playlist from resource arrays
     *      SAVE    the current playlist to a file
     *
     * N.B. This is a synchronous service, each request is handled in turn.
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mimelio.kumpulansuaraadzanmp3.Audio354673.PlaylistManager.action.LOAD".equals(action)) {
                // The status is stored before the work starts, so other components see LOADING
                // through isLoadingOrExpanding.
                setStatus(PlaylistStatus.LOADING);

                // Get filename & maximum age from intent
                final String filename = intent.getStringExtra("com.mimelio.kumpulansuaraadzanmp3.PlaylistManager.extra.FILENAME");
                // When the extra is absent the maximum age is one day (86,400,000 ms).
                final long maxMillisecsToUse = intent.getLongExtra("com.mimelio.kumpulansuaraadzanmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS );

                // Load playlist file (without expanding it)
                Playlist playlist = null;
                // A null or empty filename is an error, and no file is opened.
                if( filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxMillisecsToUse);
                } else {
                    // No filename to load
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null);
                    return;
                }

                // Any of the three cancellation sources turns the result into CANCELLED_LOADING,
                // even when the file loaded successfully.
                if( cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander !=  null && playlistExpander.isCancelled()) ) {
                    setStatus( PlaylistStatus.CANCELLED_LOADING );
                    broadcastError( filename, null);
                } else {
                    if (playlist == null) {
                        // List not loaded - broadcast to say it could not be loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mimelio.kumpulansuaraadzanmp3.Audio354673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status set by loadPlaylist, so receivers can tell NOT_FOUND,
                        // STALE and ERROR_LOADING apart.
                        broadcastIntent.putExtra("com.mimelio.kumpulansuaraadzanmp3.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mimelio.kumpulansuaraadzanmp3.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        // If we loaded playlist, broadcast the list as loaded
                        if (playlist != null) {
                            // Send broadcast to notify listeners that a playlist has been loaded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mimelio.kumpulansuaraadzanmp3.Audio354673.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This is replaced before the broadcast, so receivers calling
                            // getCurrentPlaylist see the new list.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mimelio.kumpulansuaraadzanmp3.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.mimelio.kumpulansuaraadzanmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            else if ("com.mimelio.kumpulansuaraadzanmp3.Audio354673.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works only on currentPlaylist, so a successful LOAD must come first.
                setStatus(PlaylistStatus.EXPANDING);

                // Expand the playlist currently held in memory
                final Playlist playlist = currentPlaylist;
                if( playlist != null ) {

                    // Get resources for titles, descriptions, tracks etc
                    final int filesResId = intent.getIntExtra("com.mimelio.kumpulansuaraadzanmp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mimelio.kumpulansuaraadzanmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mimelio.kumpulansuaraadzanmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mimelio.kumpulansuaraadzanmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra( "com.mimelio.kumpulansuaraadzanmp3.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, but savePlaylist then reports it as
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra("com.mimelio.kumpulansuaraadzanmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Expand if not already cancelled
                    Playlist expandedPlaylist = null;
                    if( cancelled ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlist.id );
                    } else {
                        if (playlist != null) {

                            // In order to expand the playlist, it is being *copied* to a different instance of a playlist,
                            //   with the new values inserted

                            // Expander
                            Resources resources = getResources();
                            if (resources != null) {
                                // The fields below are assigned by reference, so the expander
                                // shares them with the current playlist. The expanded result is a
                                // new Playlist instance.
                                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (playlistExpander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    playlistExpander.source = playlist.source;
                                    playlistExpander.titles = playlist.titles;
                                    playlistExpander.files = playlist.files;
                                    playlistExpander.descriptions = playlist.descriptions;

                                    // Expand and build the resulting playlist
                                    expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                                }
                            }
                        }
                    }


                    // A cancellation during expand takes precedence over any result that was
                    // produced.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlist.id );
                    } else {
                        if( expandedPlaylist != null ) {
                            setStatus( PlaylistStatus.EXPANDED );

                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            // If we expanded, broadcast the list as expanded
                            if (expandedPlaylist != null) {
                                // Send broadcast to notify listeners that a playlist has been expanded
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.mimelio.kumpulansuaraadzanmp3.Audio354673.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist only changes after a successful expand, and it
                                // changes before the broadcast is sent.
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra("com.mimelio.kumpulansuaraadzanmp3.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // If requested, save playlist with expanded tracklist now
                            if (saveAfterExpanding) {
                                // savePlaylist overwrites the EXPANDED status with SAVING, then
                                // with SAVED or ERROR_SAVING.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus( PlaylistStatus.ERROR_EXPANDING );
                            broadcastError( null, playlist.id );
                        }
                    }
                } else {

                    // No playlist currently loaded to expand
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            } else if ("com.mimelio.kumpulansuaraadzanmp3.Audio354673.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Save current playlist to a file
                Playlist playlist = currentPlaylist;

                // Get filename & add (if doesn't exist) / replace (if exists already) Playlist
                final String filename = intent.getStringExtra( "com.mimelio.kumpulansuaraadzanmp3.PlaylistManager.extra.FILENAME");
                // A null playlist or a null or empty filename is reported as ERROR_SAVING.
                savePlaylist( playlist, filename );
            }
            else if ("com.mimelio.kumpulansuaraadzanmp3.Audio354673.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
    /**
     * Load a playlist from an internal file and return it
     * @param filename      name of the internal file to open
     * @param maxMillisecsToUse     maximum age of the file, or 0 to always use it
     * @return Playlist instance created from the file, or null if not found, stale, malformed file etc
     */

    private Playlist loadPlaylist(String filename, long maxMillisecsToUse) {
        Playlist playlist = null;
        // This field holds the file in progress so that onStartCommand and onDestroy can mark it
        // CANCELLED.
        this.playlistFile = new Playlist.PlaylistFile();
        if (this.playlistFile != null) {
            try {
                // The time is taken before loading, so the age is not inflated by the time spent
                // reading the file.
                final long currentTime = System.currentTimeMillis();
                this.playlistFile.load(this, filename);
                // A cancelled file or a file in the ERROR state returns null without a new status,
                // so the status stays LOADING.
                if (!this.playlistFile.isCancelled() && this.playlistFile.state != Playlist.PlaylistFile.FileState.ERROR) {

                    // Check if the loaded file is too old, and if so, mark it as stale and don't use it
                    //  (If maxMillisecsToUse is 0 it indicates that the loaded file should *always* be used, no need to check its age)
                    final long millisecsDiff = currentTime - this.playlistFile.loadedAt;
                    // Example: with the one-day default of 86,400,000 ms, a file whose loadedAt is
                    // 90,000,000 ms old is STALE. A negative age, meaning loadedAt is later than
                    // now, is also treated as STALE. A max age of 0 skips this check.
                    if (maxMillisecsToUse > 0 && (millisecsDiff < 0 || millisecsDiff > maxMillisecsToUse)) {
                        setStatus( PlaylistStatus.STALE );
                    } else {
                        playlist = new Playlist(this.playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is notified only for fresh playlists, not for stale or
                        // failed ones.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // No playlist file found - not an error
                setStatus( PlaylistStatus.NOT_FOUND );
            } catch (IOException e) {
                // Error loading file
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        return playlist;
    }

    /**
     * Save the passed playlist to an internal file
     *
     * @param playlist  Playlist to save
     * @param filename
     */
    private void savePlaylist( Playlist playlist, String filename ) {
        if( playlist != null && filename != null && !"".equals(filename)) {
            setStatus( PlaylistStatus.SAVING );

            // Wrap the playlist for writing
            this.playlistFile = new Playlist.PlaylistFile(playlist);
            if (this.playlistFile == null) {
                return;
            }

            // Save the opened Playlist
            DataOutputStream out = null;
            try {
                // The SAVING state lets onDestroy and CANCEL find a write still in progress.
                this.playlistFile.state = Playlist.PlaylistFile.FileState.SAVING;
                try {
                    out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                    this.playlistFile.write(out);
                    this.playlistFile.state = Playlist.PlaylistFile.FileState.SAVED;
                } catch (IOException e) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.ERROR;
                    // The exception is rethrown so the outer catch sets ERROR_SAVING and
                    // broadcasts the error.
                    throw e;
                } finally {
                    // Flushing and closing happen even after a failed write. A close failure also
                    // reaches the outer catch and replaces any earlier exception.
                    if (out != null) {
                        try {
                            out.flush();
                        } catch (IOException e) {
                            throw e;
                        } finally {
                            out.close();
                        }
                    }
                }
                // This is reached only when both the write and the close succeeded.
                setStatus( PlaylistStatus.SAVED );

                // Send broadcast to notify listeners that a playlist has been saved
                Intent intent = new Intent();
                intent.setAction("com.mimelio.kumpulansuaraadzanmp3.Audio354673.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mimelio.kumpulansuaraadzanmp3.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_SAVING );
                broadcastError(filename, null);
            }
        } else {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError(filename, null);
        }
    }

    /**
     * Set and store the current status of the playlist operations
     * @param newStatus     new status to set
     */
    private void setStatus( PlaylistStatus newStatus ) {
        status = newStatus;
        SharedPreferences statusPrefs = getSharedPreferences( "com.mimelio.kumpulansuaraadzanmp3.Audio354673.PlaylistManager", Context.MODE_PRIVATE);
        if( statusPrefs != null ) {
            SharedPreferences.Editor editor = statusPrefs.edit();
            if( editor != null ) {
                editor.putString("STATUS", newStatus.name());
                // commit() writes synchronously, unlike apply(), so a later getStatus call sees
                // the new value. This only runs on the worker thread.
                editor.commit();
            }
        }
    }


    /**
     * The filename and playlist id extras are left out when they are null.
     */
    private void broadcastError( String filename, String playlistId ) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mimelio.kumpulansuaraadzanmp3.Audio354673.PlaylistManager.broadcast.ERROR" );
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reads the status field, so setStatus must be called before broadcastError.
        broadcastIntent.putExtra("com.mimelio.kumpulansuaraadzanmp3.PlaylistManager.extra.STATUS", status.name());
        if( filename != null ) { broadcastIntent.putExtra("com.mimelio.kumpulansuaraadzanmp3.PlaylistManager.extra.FILENAME", filename); }
        if( playlistId != null ) {broadcastIntent.putExtra("com.mimelio.kumpulansuaraadzanmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId); }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
