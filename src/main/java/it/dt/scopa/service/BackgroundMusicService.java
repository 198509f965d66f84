/*
 * Plays one looping background track at low volume from a bound service. Clients bind, take the
 * service from LocalBinder and call pauseMusic and resumeMusic, which share pausedPosition. The
 * player is built in onCreate and dropped in onDestroy or on a playback error. After that,
 * mediaPlayer stays null and the pause and resume calls do nothing.
 */
package it.dt.scopa.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import it.dt.scopa.ui.R;

import unnamed.DebugLog;

public class BackgroundMusicService extends Service implements MediaPlayer.OnErrorListener {

    public final IBinder binder = new LocalBinder();
    public MediaPlayer mediaPlayer;
    public int pausedPosition = 0;

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // MediaPlayer.create returns null when the resource cannot be prepared, so every later
            // use checks for null.
            mediaPlayer = MediaPlayer.create(this, R.raw.inside_game);
            if (mediaPlayer != null) {
                mediaPlayer.setLooping(true);
                mediaPlayer.setVolume(0.05f, 0.05f);
                mediaPlayer.setOnErrorListener(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            try {
                releaseMediaPlayer();
            } finally {
                mediaPlayer = null;
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        DebugLog.log("BackgroundMusicService onError failed");
        if (this.mediaPlayer != null) {
            try {
                this.mediaPlayer.stop();
                this.mediaPlayer.release();
            } finally {
                this.mediaPlayer = null;
            }
        }
        // Returning false tells MediaPlayer the error was not handled, so any completion listener
        // is still called.
        return false;
    }

    public class LocalBinder extends Binder {
        public BackgroundMusicService getService() {
            return BackgroundMusicService.this;
        }
    }

    public void pauseMusic() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            // The position is read after pausing, so resumeMusic seeks back to exactly where
            // playback stopped.
            pausedPosition = mediaPlayer.getCurrentPosition();
        }
    }

    public void resumeMusic() {
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.seekTo(pausedPosition);
            mediaPlayer.start();
        }
    }

    /**
     * Expects mediaPlayer to be non-null; onDestroy checks this before calling, and its finally
     * block nulls the field even if stop throws.
     */
    public void releaseMediaPlayer() {
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_NOT_STICKY;
    }
}
