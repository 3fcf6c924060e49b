package com.mimelio.kumpulansuaraadzanmp3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** SKELETON: to be filled (issue 3). */
public class AudioService extends Service {
    public enum State { Stopped, Preparing, Playing, Paused }
    public int errorCount;
    private Playlist playlist;
    static void onPlaylistLoaded(Playlist playlist) {}
    static void onPlaylistExpanded(Playlist playlist) {}
    public Playlist getPlaylist() { return playlist; }
    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }
    public void setRestartPending(boolean pending) {}
    public State getState() { return State.Stopped; }
    public boolean isStopped() { return true; }
    public boolean isPaused() { return false; }
    public boolean isPlaying() { return false; }
    public boolean isStreaming() { return false; }
    public boolean isTrackLoaded() { return false; }
    public AudioItem getCurrentItem() { return null; }
    public String getNowPlayingText() { return ""; }
    public int getCurrentPosition() { return -1; }
    public int getDuration() { return -1; }
    public void seekTo(int position) {}
    public void setRepeatMode(Playlist.RepeatMode mode) {}
    public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
    public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
    public String getPlayAction() { return "com.mimelio.kumpulansuaraadzanmp3.audio.action.PLAY"; }
    public String getPauseAction() { return "com.mimelio.kumpulansuaraadzanmp3.audio.action.PAUSE"; }
    public String getStopAction() { return "com.mimelio.kumpulansuaraadzanmp3.audio.action.STOP"; }
    public String getNextAction() { return "com.mimelio.kumpulansuaraadzanmp3.audio.action.NEXT"; }
    public String getPreviousAction() { return "com.mimelio.kumpulansuaraadzanmp3.audio.action.PREVIOUS"; }
    @Override public IBinder onBind(Intent intent) { return new ServiceBinder<AudioService>(this); }
}
