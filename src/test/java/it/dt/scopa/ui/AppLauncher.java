/*
 * Prepares a fresh Robolectric app in a fixed order, then builds MainActivity through its launch
 * and runs the main looper for 30 seconds. Tests call start first, then use run to let later
 * timers fire. The services are created and registered for binding before the activity is built,
 * so binds made during its setup find them. The sounds are marked loaded on the same
 * SoundPoolService instance whose binder is returned.
 */
package it.dt.scopa.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.auth.FirebaseAuth;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowView;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;

import fcm.FcmSendServer;

import it.dt.scopa.service.BackgroundMusicService;
import it.dt.scopa.service.SoundPoolService;
import unnamed.GoogleGameManager;

/**
 * Starts MainActivity as Android does, with the app's bound services answering their binds and its
 * sounds loading and decoding as a device's would, and runs the main looper on.
 */
public final class AppLauncher {
    private AppLauncher() {
    }

    public static ActivityController<MainActivity> start() {
        Application app = RuntimeEnvironment.getApplication();
        // The messaging endpoint that invitations are posted to starts with the app, as its host's does.
        try {
            // A start failure is rethrown unchecked, since start declares no exceptions.
            FcmSendServer.start(app.getString(R.string.fcm_send_url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Each start is a fresh device's: no Google account signed in yet, no online game joined.
        GoogleSignIn.getClient(null, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).signOut();
        FirebaseAuth.getInstance().signOut();
        // Drops any GoogleGameManager an earlier start left in the static field.
        GoogleGameManager.instance = null;
        // Every sound decodes as an hour long, as a device would decode the app's raw files; the
        // looping music then never wraps within a test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        // View animations run with the drawing, as on a device (the summary's blinking header
        // restarts its animations, which the default stand-in would end at once, forever).
        ShadowView.setUseRealViewAnimations(true);
        // The music service only needs registering; its instance is not used here.
        bindable(app, BackgroundMusicService.class);
        // The instance is kept so its soundPool can be told that each raw sound has loaded.
        SoundPoolService sounds = (SoundPoolService) bindable(app, SoundPoolService.class);
        for (int sound : new int[]{R.raw.flipcard, R.raw.card_flip, R.raw.bonus_scopa_sound_effect, R.raw.countdown, R.raw.countdown_fine}) {
            // true reports each load as a success.
            shadowOf(sounds.soundPool).notifyResourceLoaded(sound, true);
        }
        // setup drives create, start, post-create, resume and visible, as a real launch does.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Thirty seconds of looper time let the opening deal and the device's first move finish.
        run(30);
        return controller;
    }

    private static Service bindable(Application app, Class<? extends Service> serviceClass) {
        Service service = Robolectric.setupService(serviceClass);
        // Any bindService with an intent for serviceClass receives this component and the binder
        // from onBind(null).
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, serviceClass),
                new ComponentName(app, serviceClass), service.onBind(null));
        return service;
    }

    /** Lets the game's timers and animations run for the given seconds. */
    public static void run(int seconds) {
        // idleFor moves the paused main looper's clock ahead and runs everything due in that time,
        // in order and with no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
