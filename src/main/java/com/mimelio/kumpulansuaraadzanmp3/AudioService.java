/*
 * Bound and started service that owns a single MediaPlayer and moves it through Stopped,
 * Preparing, Playing and Paused. Start intents and binder calls change the state; each change is
 * mirrored into the playlist's playerState and announced by local broadcast, as are track changes,
 * seek results, the now-playing text and final errors. Playlists arrive from the playlist
 * manager's thread through the static instance and are adopted on the main thread, where a PLAY
 * waiting for that playlist is then carried out. A failing track is retried after a delay, up to
 * MAX_ERRORS times, before the error is reported.
 */
package com.mimelio.kumpulansuaraadzanmp3;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of its playlist with a MediaPlayer: a bundled track from the assets, any other
 * from its fileUrl. The screen drives it by the actions below and by binding, and follows it by
 * the broadcasts it sends. Its playlist's current index and playerState follow what it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum State { Stopped, Preparing, Playing, Paused }

    static final String ACTION_PLAY = "com.mimelio.kumpulansuaraadzanmp3.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.mimelio.kumpulansuaraadzanmp3.audio.action.PAUSE";
    static final String ACTION_STOP = "com.mimelio.kumpulansuaraadzanmp3.audio.action.STOP";
    static final String ACTION_NEXT = "com.mimelio.kumpulansuaraadzanmp3.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.mimelio.kumpulansuaraadzanmp3.audio.action.PREVIOUS";

    /** A failed track is tried again while errorCount is below this, then the error is reported. */
    static final int MAX_ERRORS = 3;
    /** The wait before a failed track is tried again. */
    static final long RETRY_DELAY_MILLIS = 1000L;

    /** The service that is running, for the playlist manager's calls; null when none is. */
    private static volatile AudioService instance;

    /** Failures of the current track in a row; the screen resets it on each user action. */
    public int errorCount;

    private Playlist playlist;
    private MediaPlayer player;
    private State state = State.Stopped;
    /**
     * True only between onPrepared and the next reset or release; it guards every call that needs
     * a prepared player.
     */
    private boolean prepared;
    private AudioItem currentItem;
    /**
     * Kept from the last intent that carried PLAYER_TYPE, and sent with every STATE_CHANGED.
     */
    private int playerType;
    /**
     * Set while a retry is scheduled; restart checks it, so clearing it cancels a retry even if
     * the callback still runs.
     */
    private boolean restartPending;
    /** A playlist that a PLAY intent named before the service held it, and the track to play. */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    /** Tries the current track again, unless the retry was called off meanwhile. */
    private final Runnable restart = new Runnable() {
        @Override
        public void run() {
            if (restartPending) {
                restartPending = false;
                load(playlist.getCurrentIndex());
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Main-looper handler, so retries and adopted playlists run on the same thread as
        // onStartCommand.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(restart);
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared only if no newer instance has replaced this one.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a fresh binder wrapping this service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // START needs nothing but the player type.
            playerType = intent.getIntExtra("com.mimelio.kumpulansuaraadzanmp3.extra.PLAYER_TYPE", playerType);
            if (ACTION_PLAY.equals(action)) {
                int index = intent.getIntExtra("com.mimelio.kumpulansuaraadzanmp3.extra.TRACK_INDEX", 0);
                String playlistId = intent.getStringExtra("com.mimelio.kumpulansuaraadzanmp3.extra.PLAYLIST_ID");
                // A PLAY naming a playlist other than the one held waits for it; a PLAY with no
                // id, or with the held id, plays at once.
                if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                    // The playlist is loaded first; onPlaylistLoaded plays the track.
                    pendingPlaylistId = playlistId;
                    pendingTrackIndex = index;
                    // The caller supplies the intent that loads the playlist; without one, the
                    // PLAY stays pending until the manager hands that playlist over.
                    PendingIntent loadIntent = intent.getParcelableExtra("com.mimelio.kumpulansuaraadzanmp3.extra.PLAYLIST_LOAD_INTENT");
                    if (loadIntent != null) {
                        try {
                            loadIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // A cancelled load intent drops the waiting PLAY.
                            pendingPlaylistId = null;
                        }
                    }
                } else {
                    play(index);
                }
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null) {
                    skipTo(playlist.next(Playlist.AdvanceMode.MANUAL));
                }
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null) {
                    skipTo(playlist.previous());
                }
            }
        }
        // The system does not recreate the service after killing it unless start intents are still
        // pending.
        return START_NOT_STICKY;
    }

    /** Called by the playlist manager, on its own thread, with a playlist it loaded. */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Called by the playlist manager, on its own thread, with a playlist it expanded. */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist) {
        // Read once, because the service may be destroyed meanwhile; a null instance drops the
        // playlist.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            // Posted, so adopt never runs on the manager's thread alongside the player callbacks
            // and intents on the main thread.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.adopt(playlist);
                }
            });
        }
    }

    /**
     * Takes a playlist the manager handed over: the one a PLAY intent waits for (then plays its
     * track), or else a newer copy of the playlist held, or one for a service with none. Another
     * playlist, or an empty one in place of a filled one, is not taken.
     */
    private void adopt(Playlist loaded) {
        boolean requested = loaded.id != null && loaded.id.equals(pendingPlaylistId);
        // Example: holding playlist A, a handed-over B that no PLAY waits for is ignored, while a
        // newer copy of A is taken.
        if (!requested && playlist != null && !playlist.isSamePlaylist(loaded)) {
            return;
        }
        // This check also applies to a requested playlist, in which case the PLAY stays pending.
        if (playlist != null && playlist.size() > 0 && loaded.size() == 0) {
            return;
        }
        if (state != State.Stopped && currentItem != null) {
            // keep the track that plays current in the new copy
            for (int i = 0; i < loaded.size(); i++) {
                if (AudioItem.isSameItem(currentItem, loaded.getItem(i))) {
                    loaded.setCurrentIndex(i);
                    break;
                }
            }
        }
        setPlaylist(loaded);
        if (requested) {
            pendingPlaylistId = null;
            // The waiting index may lie outside the new playlist; play then falls back to track 0.
            play(pendingTrackIndex);
        }
    }

    /**
     * Resumes the track when it is the one paused, goes on when it is the one playing, otherwise
     * plays it from the start.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        boolean same = AudioItem.isSameItem(currentItem, playlist.getItem(index));
        // Trace: paused and prepared on a track, PLAY of that same track resumes it; while it is
        // playing, PLAY of it does nothing; in any other case, or for a different track, the track
        // loads from the start.
        if (state == State.Paused && prepared && same) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(State.Playing);
        } else if (state != State.Playing || !same) {
            load(index);
        }
    }

    /** Starts preparing track index; an index outside the playlist stops. */
    private void load(int index) {
        // Any scheduled retry is called off first, since this load replaces it.
        handler.removeCallbacks(restart);
        restartPending = false;
        if (playlist == null || !playlist.isValidIndex(index)) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        prepared = false;
        // One player is reused across tracks through reset; stop releases it, so the next load
        // builds and wires a new one.
        if (player == null) {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnSeekCompleteListener(this);
        } else {
            player.reset();
        }
        // These broadcasts go out before preparing, so the screen shows the new track while it
        // buffers.
        sendBroadcast("com.mimelio.kumpulansuaraadzanmp3.broadcast.TRACK_CHANGED");
        setState(State.Preparing);
        sendNowPlayingText(getNowPlayingText());
        try {
            if (currentItem.isAsset()) {
                // Example: folder "tracks" and fileUrl "a.mp3" open the asset "tracks/a.mp3"; with
                // no folder, the name is used as it is.
                String path = (playlist.folder != null && playlist.folder.length() > 0)
                        ? playlist.folder + "/" + currentItem.fileUrl : currentItem.fileUrl;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // Closed right after setDataSource, which no longer needs the descriptor once
                    // it returns.
                    fd.close();
                }
            } else {
                player.setDataSource(currentItem.fileUrl);
            }
            // Preparation continues in the background and ends in onPrepared or onError.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            // A synchronous failure takes the same retry path as an asynchronous onError.
            failed();
        }
    }

    /** Plays the track the playlist moved to; while stopped only the selection moves. */
    private void skipTo(int index) {
        if (state == State.Stopped) {
            // Both broadcasts go out so the screen updates its track and its stopped controls
            // without anything playing.
            sendBroadcast("com.mimelio.kumpulansuaraadzanmp3.broadcast.TRACK_CHANGED");
            setState(State.Stopped);
        } else {
            load(index);
        }
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    /** Stops playback; the screen shows no track. */
    private void stop() {
        handler.removeCallbacks(restart);
        restartPending = false;
        release();
        sendNowPlayingText("");
    }

    private void release() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
        setState(State.Stopped);
    }

    /** Tries the track again later while errorCount allows, else stops and reports the error. */
    private void failed() {
        prepared = false;
        // Trace with MAX_ERRORS 3: failures with errorCount 0, 1 and 2 each schedule a retry,
        // raising it to 3; the next failure stops and reports, so a track is tried four times in
        // all.
        if (errorCount < MAX_ERRORS) {
            errorCount++;
            restartPending = true;
            handler.postDelayed(restart, RETRY_DELAY_MILLIS);
        } else {
            release();
            Intent intent = new Intent("com.mimelio.kumpulansuaraadzanmp3.broadcast.ERROR");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mimelio.kumpulansuaraadzanmp3.extra.ERROR_MESSAGE",
                    getString(R.string.unable_to_play, currentItem.title));
            broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Playback starts as soon as preparation ends, for a new track and for a retry alike.
        mp.start();
        setState(State.Playing);
    }

    /** What follows a track that ended is the playlist's next, after its repeat and shuffle modes. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // When next returns an index outside the playlist, load stops playback instead.
        load(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // reset returns the player to its idle state so the retry can set a new data source;
        // returning true keeps MediaPlayer from also calling onCompletion.
        mp.reset();
        failed();
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent intent = new Intent("com.mimelio.kumpulansuaraadzanmp3.broadcast.POSITION_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The position after the seek, in milliseconds, so the screen's progress follows it.
        intent.putExtra("com.mimelio.kumpulansuaraadzanmp3.extra.SEEK_POSITION", mp.getCurrentPosition());
        broadcastManager.sendBroadcast(intent);
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist, so code that holds only the playlist sees the player's
            // state.
            playlist.playerState = newState;
        }
        Intent intent = new Intent("com.mimelio.kumpulansuaraadzanmp3.broadcast.STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mimelio.kumpulansuaraadzanmp3.extra.STATE", newState.name());
        intent.putExtra("com.mimelio.kumpulansuaraadzanmp3.extra.PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendNowPlayingText(String text) {
        Intent intent = new Intent("com.mimelio.kumpulansuaraadzanmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mimelio.kumpulansuaraadzanmp3.extra.NOW_PLAYING_TEXT", text);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() { return playlist; }

    /** The playlist to play; its playerState takes this service's state. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The playlist takes the service's current state, so a playlist swapped in
            // mid-playback reports the right playerState.
            playlist.playerState = state;
        }
    }

    /** false calls off a retry of a failed track that is waiting. */
    public void setRestartPending(boolean pending) {
        restartPending = pending;
        if (!pending) {
            handler.removeCallbacks(restart);
        }
    }

    public State getState() { return state; }

    public boolean isStopped() { return state == State.Stopped; }

    public boolean isPaused() { return state == State.Paused; }

    public boolean isPlaying() { return state == State.Playing; }

    /** Whether the current track comes over the network rather than from the device. */
    public boolean isStreaming() { return state != State.Stopped && currentItem != null && currentItem.isUrlShareable(); }

    /** Whether a track is prepared, so that its position and duration are known. */
    public boolean isTrackLoaded() { return prepared; }

    /** The track last loaded, or null before any. */
    public AudioItem getCurrentItem() { return currentItem; }

    /** The current track's title, "" when stopped. */
    public String getNowPlayingText() {
        return (state == State.Stopped || currentItem == null || currentItem.title == null) ? "" : currentItem.title;
    }

    /** In milliseconds, -1 when no track is loaded. */
    public int getCurrentPosition() { return prepared ? player.getCurrentPosition() : -1; }

    /** In milliseconds, -1 when no track is loaded. */
    public int getDuration() { return prepared ? player.getDuration() : -1; }

    /** Jumps to position (ms) in the loaded track; POSITION_CHANGED follows. */
    public void seekTo(int position) {
        if (prepared) {
            // Without a prepared track the request is ignored, and no POSITION_CHANGED is sent.
            player.seekTo(position);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // With no playlist the mode is not stored, and getRepeatMode then reports OFF.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() { return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF; }

    public Playlist.ShuffleMode getShuffleMode() { return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL; }

    public String getPlayAction() { return ACTION_PLAY; }

    public String getPauseAction() { return ACTION_PAUSE; }

    public String getStopAction() { return ACTION_STOP; }

    public String getNextAction() { return ACTION_NEXT; }

    public String getPreviousAction() { return ACTION_PREVIOUS; }
}
