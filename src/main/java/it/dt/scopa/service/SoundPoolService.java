/*
 * Loads five short game sound effects into a SoundPool when the bound service is created and plays
 * them on request. Clients bind, get the service from LocalBinder and drive it with resumeSounds,
 * pauseSounds and playSound. A sound plays only after a sample has finished loading and after
 * resumeSounds has set resumed, so a newly created service stays silent until it is resumed.
 * releaseSoundPool, also reached from onDestroy, frees the pool and keeps the service silent.
 */
package it.dt.scopa.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import it.dt.scopa.ui.R;

import java.util.HashMap;

import unnamed.DebugLog;

@SuppressWarnings("deprecation")
public class SoundPoolService extends Service {
    public final IBinder binder = new LocalBinder();
    public SoundPool soundPool = null;
    /**
     * Maps each raw resource id to the sample id that SoundPool.load returned for it; playSound
     * looks up the sample by resource id.
     */
    public HashMap soundIds;
    /**
     * Set by the load listener the first time any sample reports completion, whatever its status,
     * and never cleared.
     */
    public boolean soundPoolLoaded = false;

    /**
     * Gates playSound: true only between a resumeSounds call and the next pauseSounds or
     * releaseSoundPool call.
     */
    public boolean resumed = false;



    @SuppressLint("NewApi")
    @Override
    public void onCreate() {
        super.onCreate();
        try
        {
            AudioAttributes audioAttributes;

            // SoundPool.Builder and AudioAttributes exist only from API 21, which the SuppressLint
            // annotation above relies on this check for.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                // At most ten sounds can play at once; starting another stops one of lower
                // priority.
                soundPool = new SoundPool.Builder()
                        .setMaxStreams(10)
                        .setAudioAttributes(audioAttributes)
                        .build();
            } else {
                // The legacy constructor allows 10 streams, as the Builder above does.
                soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
            }
            if(soundPool!=null) {
                soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                        soundPoolLoaded = true;
                        DebugLog.log("SoundPoolService onCreate onLoadComplete");
                    }
                });
                // Map to store our sound IDs
                soundIds = new HashMap(5);
                // Each sample is loaded with priority 1. Loading is asynchronous: load returns the
                // sample id at once, and the listener above fires when decoding ends.
                soundIds.put(R.raw.flipcard, soundPool.load(this, R.raw.flipcard, 1));
                soundIds.put(R.raw.card_flip, soundPool.load(this, R.raw.card_flip, 1));
                soundIds.put(R.raw.bonus_scopa_sound_effect, soundPool.load(this, R.raw.bonus_scopa_sound_effect, 1));
                soundIds.put(R.raw.countdown, soundPool.load(this, R.raw.countdown, 1));
                soundIds.put(R.raw.countdown_fine, soundPool.load(this, R.raw.countdown_fine, 1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (soundPool != null) {
            try {
                releaseSoundPool();
            } finally {
                soundPool = null;
            }
        }
    }

    public class LocalBinder extends Binder {
        public SoundPoolService getService() {
            return SoundPoolService.this;
        }
    }

    public void pauseSounds() {
        resumed = false;
        if (soundPoolLoaded && soundPool!=null)
            soundPool.autoPause();
    }
    public void playSound(int idSound){
        DebugLog.log("SoundPoolService play soundPoolLoadedBool: " + soundPoolLoaded);
        DebugLog.log("SoundPoolService play soundPool != null: " + (soundPool!=null));
        DebugLog.log("SoundPoolService play idSound: " + idSound);
        if(soundPoolLoaded && resumed) {
            if (soundPool != null) {
                if(soundIds!=null) {
                    // Plays at volume 0.4 on both channels with priority 1, no loop and normal
                    // speed.
                    soundPool.play((Integer) soundIds.get(idSound), 0.4f, 0.4f, 1, 0, 1f);
                }
            }
        }
    }

    public void resumeSounds() {
        resumed = true;
        if (soundPoolLoaded && soundPool!=null)
            soundPool.autoResume();
    }

    /**
     * autoPause stops active streams before release, and resetting resumed keeps playSound silent
     * until resumeSounds is called again; on a released pool it would otherwise reach a null
     * soundPool only through the checks above.
     */
    public void releaseSoundPool() {
        resumed = false;
        if (soundPool != null) {
            soundPool.autoPause();
            soundPool.release();
            soundPool = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_NOT_STICKY;
    }
}
