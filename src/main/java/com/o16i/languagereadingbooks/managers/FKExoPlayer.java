/*
 * Wraps one ExoPlayer instance that plays one audio URI at a time and remembers where the listener
 * stopped. preparePlayer swaps the media item, then loadState seeks to the position stored in
 * SharedPreferences under saveStateKey. The position is written back on pause, and every five
 * seconds by a self-restarting CountDownTimer while audio plays. Playback speed is read from the
 * same preferences file at construction and rewritten by selectNewPlaybackSpeed. Without a
 * non-empty key, saving and loading do nothing.
 */
package com.o16i.languagereadingbooks.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.CountDownTimer;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.device.DeviceListener;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.o16i.languagereadingbooks.LRBApp;
import com.o16i.languagereadingbooks.R;

import java.io.IOException;

public class FKExoPlayer implements Player.EventListener, DeviceListener {
    public SimpleExoPlayer exoPlayer;

    MediaItem currentMediaItem;
    public String currentUri;

    /**
     * Preferences key under which the position in milliseconds is stored; null or empty turns both
     * save and load off.
     */
    String saveStateKey;
    private CountDownTimer timer;

    /**
     * Speed is applied before any media is set, so every item prepared later inherits it; the
     * timer starts here and keeps cycling for the object's lifetime.
     */
    public FKExoPlayer() {
        exoPlayer = new SimpleExoPlayer.Builder(LRBApp.getInstance()).build();
        setPlaybackParameters(getPlaybackSpeed());
        exoPlayer.addListener(this);
        startTimer();
    }

    public void preparePlayer(String uriToAudioLocation) {
        // The comparison ignores case, so a URI differing only in letter case counts as already
        // loaded and nothing is reset, including the position.
        if (currentUri != null && currentUri.equalsIgnoreCase(uriToAudioLocation)) {
            // Already have it
            return;
        }
        // Stops and clears only when an item was set before; on the first call the player is still
        // empty.
        if (currentMediaItem != null) {
            exoPlayer.stop();
            exoPlayer.clearMediaItems();
        }
        currentUri = uriToAudioLocation;
        currentMediaItem = MediaItem.fromUri(currentUri);
        exoPlayer.setMediaItem(currentMediaItem);
        // Preparing with playWhenReady false buffers the item without starting sound; play() is
        // what starts it.
        exoPlayer.setPlayWhenReady(false);
        exoPlayer.prepare();
        // Restoring after prepare uses a key set earlier; e.g. a stored 42000 seeks to 42 seconds.
        loadState();
    }

    /**
     * Seeking before setting playWhenReady makes playback start at the given position rather than
     * where it was paused.
     */
    public void play(long position) {
        if (exoPlayer.isPlaying()) {
            exoPlayer.pause();
        }
        exoPlayer.seekTo(position);
        exoPlayer.setPlayWhenReady(true);
    }

    public void seekTo(long position) {
        exoPlayer.seekTo(position);
    }

    /**
     * Saves only when audio is actually playing, so a repeated pause writes nothing.
     */
    public void pause() {
        if (!exoPlayer.isPlaying()) {
            return;
        }
        exoPlayer.pause();
        saveState();
    }

    public boolean isPlaying() {
        return exoPlayer.isPlaying();
    }

    public long getCurrentPosition() {
        return exoPlayer.getCurrentPosition();
    }

    public long getDuration() {
        return exoPlayer.getDuration();
    }

    /**
     * Setting the key seeks the current item to the stored position at once, so calling this after
     * preparePlayer also restores progress.
     */
    public void setAutoSaveStateKey(String key) {
        saveStateKey = key;
        loadState();
    }

    /**
     * Writes 0 synchronously with commit, so a later loadState seeks back to the start.
     */
    public void saveStateToZero() {
        SharedPreferences sharedPref =
                LRBApp.getInstance().getSharedPreferences("FamousFiveSharedPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(saveStateKey, 0);
        editor.commit();
    }

    // Timer that fires to save state of player
    private void startTimer() {
        // Only onFinish matters: each 5000 ms run ends in timerDidReachInterval, and the 20 ms
        // ticks do nothing.
        timer = new CountDownTimer(5000, 20) {
            @Override
            public void onTick(long l) { }

            @Override
            public void onFinish() {
                timerDidReachInterval();
            }
        }.start();
    }

    /**
     * Restarting the timer in both branches keeps the five-second cycle alive whether or not audio
     * plays; a save happens only while playing.
     */
    private void timerDidReachInterval() {
        if (!exoPlayer.isPlaying()) {
            timer.start();
            return;
        }
        saveState();
        timer.start();
    }

    private void saveState() {
        if (saveStateKey == null) return;
        if (saveStateKey.length() < 1) return;
        // The position is cast to int milliseconds; positions below 1 are skipped so being at the
        // start never overwrites saved progress.
        int state = (int)exoPlayer.getCurrentPosition();
        if (state < 1) return;
        SharedPreferences sharedPref =
                LRBApp.getInstance().getSharedPreferences("FamousFiveSharedPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(saveStateKey, state);
        editor.commit();
    }

    private void loadState() {
        if (saveStateKey == null) return;
        if (saveStateKey.length() < 1) return;
        SharedPreferences sharedPref =
                LRBApp.getInstance().getSharedPreferences("FamousFiveSharedPref", Context.MODE_PRIVATE);
        // A missing key defaults to 0, which seeks to the start.
        int state = sharedPref.getInt(saveStateKey, 0);
        exoPlayer.seekTo(state);
    }

    //*********************************
    // Player.EventListener overrides
    // (ExoPlayer callbacks)
    //*********************************

    // change in currently playing audio
    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        System.out.println("hello");
    }

    @Override
    public void onEvents(Player player, Player.Events events) {
        System.out.println("hello");
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // getSourceException is valid only for TYPE_SOURCE errors, so it is read only inside this
        // branch.
        if (error.type == ExoPlaybackException.TYPE_SOURCE) {
            IOException cause = error.getSourceException();
            // note that cause for network errors might be an instance of HttpDataSourceException
            if (cause instanceof HttpDataSource.HttpDataSourceException) {
                // An error occurred reading data from a HTTP data source.
                HttpDataSource.HttpDataSourceException httpError = (HttpDataSource.HttpDataSourceException)cause;
                DataSpec spec = httpError.dataSpec;
                boolean fail_response = httpError instanceof HttpDataSource.InvalidResponseCodeException;
            }
        }
    }

    //*************************
    // Playback speed
    //*************************

    // Set playback speed
    private void setPlaybackParameters(float speed) {
        PlaybackParameters parameters = new PlaybackParameters(speed);
        exoPlayer.setPlaybackParameters(parameters);
    }

    /**
     * Defaults to 1.0, normal speed, when no speed was ever chosen.
     */
    public float getPlaybackSpeed() {
        SharedPreferences prefs = LRBApp.getInstance().getSharedPreferences("FamousFiveSharedPref", Context.MODE_PRIVATE);
        return prefs.getFloat("PlaybackSpeed", 1.0f);
    }

    /**
     * Exactly 1.0 maps to Medium, anything above to Fast, and anything below, e.g. 0.75, to Slow.
     */
    public String playbackSpeedText(float speed) {
        if (speed == 1.0f) {
            return LRBGlobals.getText(R.string.Medium);
        } else if (speed > 1.0f) {
            return LRBGlobals.getText(R.string.Fast);
        } else {
            return LRBGlobals.getText(R.string.Slow);
        }
    }

    /**
     * Applies the speed to the live player first, then persists it so the next player constructed
     * reads it back.
     */
    public void selectNewPlaybackSpeed(float speed) {
        setPlaybackParameters(speed);
        SharedPreferences sharedPref =
                LRBApp.getInstance().getSharedPreferences("FamousFiveSharedPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putFloat("PlaybackSpeed", speed);
        editor.commit();
    }
}
