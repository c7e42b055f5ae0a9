package com.obvavik.sayyedmetwali;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player. CONTRACT SKELETON: bodies to be written.
 */
public class AudioService extends Service {
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    public int nextTrackState;

    public static void onPlaylistLoaded(Playlist playlist) { }

    public static void onPlaylistExpanded(Playlist playlist) { }

    @Override
    public IBinder onBind(Intent intent) { return new LocalBinder<>(this); }

    public void setAutoResume(boolean autoResume) { }

    public boolean hasCurrentTrack() { return false; }

    public boolean isStopped() { return true; }

    public String getNowPlayingText() { return ""; }

    public int getCurrentPosition() { return -1; }

    public Playlist.PlaylistShuffleMode getShuffleMode() { return null; }

    public String getPreviousAction() { return null; }

    public PlayerState getState() { return PlayerState.Stopped; }

    public Playlist getPlaylist() { return null; }

    public void setPlaylist(Playlist playlist) { }

    public AudioItem getCurrentItem() { return null; }

    public String getPlayAction() { return null; }

    public String getPauseAction() { return null; }

    public String getStopAction() { return null; }

    public String getNextAction() { return null; }

    public void seekTo(int position) { }

    public Playlist.PlaylistRepeatMode getRepeatMode() { return null; }

    public void setRepeatMode(Playlist.PlaylistRepeatMode mode) { }

    public int getDuration() { return -1; }

    public boolean isPlaying() { return false; }

    public boolean isPaused() { return false; }

    public boolean isStreaming() { return false; }
}
