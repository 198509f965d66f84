/*
 * Holds app-wide state for a card game and the countdown timers that drive its online multiplayer
 * flow. At startup it keeps the application context in a static field, refreshes stored
 * preferences when the installed version changes, and then runs the bootstrap and settings setup.
 * Each start method first cancels its own previous timer and then arms a CountDownTimer whose
 * finish callback calls into the registered MainActivity or the GoogleGameManager singleton. Four
 * timers pair with a boolean flag: start sets it, and stop or finish clears it. Callbacks that
 * check the flag ignore a tick or finish that arrives late. Most other timers wait a random one or
 * two seconds before one GoogleGameManager call, and stopAllCountDownTimers cancels most of them
 * in one step.
 */
package it.dt.scopa.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import java.util.Random;

import unnamed.ActivityBootstrap;
import unnamed.DebugLog;
import unnamed.GameStateManager;
import unnamed.GoogleGameManager;

/**
 * Application subclass whose instance methods lock on the instance and whose static timer methods
 * lock on the class, so the two groups do not exclude each other.
 */
public class CustomApplication extends MultiDexApplication {

    /**
     * One field per repeating instance timer, each replaced by its start method. cardToPlayTimer
     * is the exception: it is created once and then reused. A field stays null until its start
     * method first runs, which is why every stop method checks for null.
     */
    public CountDownTimer
            cardToPlayTimer,
            closeRoomForTimeoutTimer,
            abortSendMessagePlayerTimer,
            matchMakerRunTransactionTimer,
            addInfoPlayersTimer,
            deleteMMatchMakerTimer,
            deleteMeInInfoTimer,
            abortCloseRoomForTimeoutTimer,
            messageReceiverListenerTimer,
            deleteParticipantInInfoTimer,
            incativityGameMultiplayerTimer,
            scopaClassicaTavoloDisponibileTimer,
            scopaNRTavoloDisponibileTimer,
            scopaAssoTavoloDisponibileTimer,
            scopaAssoNRTavoloDisponibileTimer,
            sbarazzinoTavoloDisponibileTimer,
            sbarazzinoNRTavoloDisponibileTimer,
            smazzataForMasterTimer,
            nextSmazzataTimer,
            tempoGiocoPerGiocatoreTimer;


    /**
     * These three timers are static so the static start and stop methods can reach them without an
     * application instance. They are guarded by the class lock rather than the instance lock.
     */
    public static CountDownTimer abortReadTimeRoomTimer, abortReadyToPlayTimer, abortDeclineInvitePlayersTimer;

    /**
     * Set true just before the turn timer starts and cleared by stop or by onFinish; the tick and
     * finish callbacks return early while it is false.
     */
    public boolean tempoGiocoPerGiocatoreActive = false;
    /**
     * Set true when the 60-second room timeout starts; onFinish closes the room only while this is
     * still true, and onTick formats the remaining time only while it is true.
     */
    public boolean closeRoomForTimeoutActive = false;
    /**
     * True while the 60-second wait before the next hand runs. onTick sends -1 instead of a
     * seconds count to the activity while it is false.
     */
    public boolean nextSmazzataActive = false;
    /**
     * True while the 5-second master deal countdown runs. shouldShowWait reads it together with
     * nextSmazzataActive.
     */
    public boolean smazzataForMasterActive = false;

    /**
     * Reads the flag under the instance lock, the same lock the start and stop methods hold while
     * they change it.
     */
    public synchronized boolean isTempoGiocoPerGiocatoreActive() {
        return tempoGiocoPerGiocatoreActive;
    }

    public synchronized boolean isCloseRoomForTimeoutActive() {
        return closeRoomForTimeoutActive;
    }

    public synchronized boolean isNextSmazzataActive() {
        return nextSmazzataActive;
    }

    public synchronized boolean isSmazzataForMasterActive() {
        return smazzataForMasterActive;
    }

    /**
     * The online room shows the wait screen while the next hand is being counted down or the
     * master's deal is pending.
     */
    public synchronized boolean shouldShowWait() {
        // startSmazzataForMasterTimer cancels the next-hand timer before it starts, so the two
        // flags normally hand over from one to the other rather than overlap.
        return nextSmazzataActive || smazzataForMasterActive;
    }

    // region mainActivity
    public static MainActivity mainActivity;

    /**
     * Returns the activity last passed to setMainActivity, or null before any call. The timer
     * callbacks below check for null before using it.
     */
    public static MainActivity getMainActivity() {
        return mainActivity;
    }

    /**
     * An instance setter that writes a static field, so the value is shared by the whole process
     * rather than held per instance.
     */
    public void setMainActivity(MainActivity mainActivity) {
        CustomApplication.mainActivity = mainActivity;
    }
    // endregion

    // region appContext
    public static Context appContext;

    /**
     * Null until onCreate has assigned it; code that runs before the application is created sees
     * null here.
     */
    public static Context getAppContext() {
        return appContext;
    }
    // endregion

    // region getCurrentMainActivity
    public static MainActivity getCurrentMainActivity() {
        // Returns the same static field as getMainActivity; the two accessors are interchangeable.
        return mainActivity;
    }
    // endregion

    // region onCreate
    @Override
    public void onCreate() {
        // Loads and initializes the AsyncTask class on the thread running onCreate, which is the
        // main thread, so its static setup happens here. Any Throwable is swallowed so a missing
        // class cannot stop startup.
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            // ignored
        }

        // The superclass onCreate runs after the class preload and before any of this
        // application's own setup.
        super.onCreate();

        try {
            // Assigned first in the guarded block so every later step of this method that uses
            // getAppContext gets a non-null context.
            appContext = this;
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

            try {
                // Reads the installed package's version code with flags 0, which asks for no extra
                // package data.
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                int versionCode = packageInfo.versionCode;
                // The default of 0 makes a first launch, when nothing is stored yet, look like a
                // version change.
                int versionCodeApp = sharedPreferences.getInt("version_code_app", 0);
                // Runs only when the installed version differs from the stored one. For example,
                // stored 0 and installed 57 writes 57 and sets Music to true. The next launch then
                // finds 57 equal to 57 and skips the write. Music is forced on once per new
                // version, not on every launch.
                if (versionCodeApp != versionCode) {
                    // commit writes synchronously, so SettingsActivity.initSettings below already
                    // sees the new values through the same preferences object.
                    sharedPreferences.edit().putInt("version_code_app", versionCode).putBoolean("Music", true).commit();
                }
            } catch (Exception e) {
                // A failure in the version check is only logged; the inner try lets bootstrap and
                // settings setup still run.
                Log.d("Scopa", "Exception CustomApplication check versionCode");
            }

            // Runs after the preference update and before settings setup. An exception here skips
            // initSettings, because both share the outer try.
            ActivityBootstrap.getInstance().init();

            // Receives the same SharedPreferences instance that the version check may just have
            // updated.
            SettingsActivity.initSettings(sharedPreferences);
        } catch (Exception e) {
            // Any exception in setup is logged and onCreate returns normally, leaving the
            // remaining steps undone rather than stopping the process.
            Log.e("Scopa", "Exception CustomApplication onCreate()");
            e.printStackTrace();
        }
    }
    // endregion

    // region KILL TIMER

    synchronized public void startCardToPlayTimer() {
        // Schedules playCard about one second from now. A second call cancels the pending one and
        // restarts the full second, so only the last call in a burst plays a card.
        try {
            // Cancel first so a timer already counting is restarted from its full duration instead
            // of being started twice.
            stopCardToPlayTimer();

            // The timer is built only once and reused on every later call. Because it captures no
            // arguments, reuse is possible here, unlike the other timers.
            if (cardToPlayTimer == null) {
                // The tick interval equals the total time, so the timer acts as a single
                // one-second delay and onTick has nothing to do.
                cardToPlayTimer = new CountDownTimer(1000, 1000) {
                    public void onTick(long millisUntilFinished) {
                    }
                    public void onFinish() {
                        // The activity may not be registered yet or may have been cleared, so a
                        // null reference just skips the play.
                        if (getMainActivity() != null) {
                            getMainActivity().playCard();
                        }
                    }
                };
            }
            if (cardToPlayTimer != null)
                cardToPlayTimer.start();

        } catch (Exception e) {
            Log.e("Scopa", "Exception CustomApplication startCardToPlayCountDownTimer()");
            e.printStackTrace();
        }
    }

    /**
     * Counts down one player's turn in an online game and, on expiry, tells the activity the turn
     * ended by timeout. numberTurn sets the length and is passed back unchanged on finish.
     */
    synchronized public void startTempoDiGiocoPerGiocatoreTimer(final int numberTurn) {
        try {
            DebugLog.log("Google CustomApplication startTempoDiGiocoPerGiocatoreMultiplayerCountDownTimer");

            // Stopping first clears tempoGiocoPerGiocatoreActive, so a finish from the previous
            // turn's timer that is already queued returns without acting.
            stopTempoDiGiocoPerGiocatoreTimer("start");

            boolean inizioPartitaMultiplayer = GameStateManager.getInstance().getStateStore().getBoolean("inizio_partita_multiplayer");

            // Outside an online game nothing is armed, but the previous turn timer has still been
            // cancelled by the line above.
            if (!inizioPartitaMultiplayer) {
                return;
            }

            // The first turn gets 10000 ms and every other turn 22000 ms. For example, numberTurn
            // 1 gives 10 seconds, while numberTurn 2 or 0 gives 22 seconds.
            int tempoDiGioco = 10000;
            if (numberTurn != 1) {
                tempoDiGioco = 22000;
            }

            // Ticks every 100 ms. onTick only checks the flag and does no other work, so the ticks
            // have no visible effect.
            tempoGiocoPerGiocatoreTimer = new CountDownTimer(tempoDiGioco, 100) {
                @Override
                public void onTick(long millisUntilFinished) {
                    try {
                        if (!tempoGiocoPerGiocatoreActive) {
                            return;
                        }

                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }
                @Override
                public void onFinish() {
                    try {
                        // A finish delivered after stop has cleared the flag is ignored, so a
                        // cancelled turn never ends by timeout.
                        if (!tempoGiocoPerGiocatoreActive) {
                            return;
                        }

                        DebugLog.log("Google CustomApplication startTempoDiGiocoPerGiocatoreMultiplayerCountDownTimer onFinish");
                        // Cleared before the activity call, so isTempoGiocoPerGiocatoreActive
                        // already reports false while endTurnTimerCode runs.
                        tempoGiocoPerGiocatoreActive = false;

                        // Re-read at expiry because the online game may have ended during the
                        // countdown; in that case the turn is not ended.
                        boolean inizioPartitaMultiplayer = GameStateManager.getInstance().getStateStore().getBoolean("inizio_partita_multiplayer");

                        if (!inizioPartitaMultiplayer) {
                            return;
                        }

                        if (getMainActivity() != null) {
                            // Passes the turn number captured at start, true, and a label naming
                            // this callback as the caller.
                            getMainActivity().endTurnTimerCode(numberTurn, true, "startTempoDiGiocoPerGiocatoreMultiplayerCountDownTimer onFinish");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            // The flag is set before start so the first tick and the finish both see an active
            // timer.
            tempoGiocoPerGiocatoreActive = true;
            tempoGiocoPerGiocatoreTimer.start();

        } catch (Exception e) {
            Log.e("Scopa", "Exception CustomApplication startTempoDiGiocoPerGiocatoreMultiplayerCountDownTimer()");
            e.printStackTrace();
        }
    }

    /**
     * Cancels the turn timer and clears its flag. source appears only in the debug log. Nothing
     * changes if the timer has never been created.
     */
    synchronized public void stopTempoDiGiocoPerGiocatoreTimer(String source) {
        try {
            DebugLog.log("Google CustomApplication stopTempoDiGiocoPerGiocatoreMultiplayerCountDownTimer sorgente: " + source);

            if (tempoGiocoPerGiocatoreTimer != null) {
                tempoGiocoPerGiocatoreActive = false;
                tempoGiocoPerGiocatoreTimer.cancel();
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception CustomApplication stopTempoDiGiocoPerGiocatoreMultiplayerCountDownTimer()");
            e.printStackTrace();
        }
    }

    /**
     * Starts a 60-second countdown that closes the room through GoogleGameManager unless it is
     * stopped first. source appears only in the debug log.
     */
    synchronized public void startCloseRoomForTimeoutTimer(String source) {
        try {
            DebugLog.log("Google CustomApplication startCloseRoomForTimeoutMultiplayerCountDownTimer sorgente: " + source);
            // Cancelling the previous timer also clears closeRoomForTimeoutActive, which the new
            // start sets back to true.
            stopCloseRoomForTimeoutTimer("startCloseRoomForTimeoutMultiplayerCountDownTimer");

            closeRoomForTimeoutTimer = new CountDownTimer(60000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    try {
                        DebugLog.log("Google CustomApplication startCloseRoomForTimeoutMultiplayerCountDownTimer onTick: " + millisUntilFinished);

                        // Stays empty while the flag is false. Both the formatted text and the
                        // empty string go only to the debug log.
                        String time = "";
                        if (closeRoomForTimeoutActive) {
                            // Whole seconds left, split into minutes and seconds. For example,
                            // 59400 ms gives 59 seconds, 0 minutes and "00:59". The full 60000 ms
                            // would give 1 minute, 0 seconds and "01:00".
                            int seconds = (int) ((millisUntilFinished / 1000));
                            int minutes = seconds / 60;
                            seconds = seconds - (minutes * 60);
                            // formatted as mm:ss
                            time += (minutes < 10 ? "0": "") + minutes + ":" + (seconds < 10 ? "0": "") + seconds;
                        }
                        DebugLog.log("Google CustomApplication startCloseRoomForTimeoutMultiplayerCountDownTimer time: " + time);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFinish() {
                    try {
                        DebugLog.log("Google CustomApplication startCloseRoomForTimeoutMultiplayerCountDownTimer onFinish closeRoomForTimeoutMultiplayerCountDownTimerRunBoolean: " + closeRoomForTimeoutActive);

                        // Guards against a finish arriving after stop has cleared the flag.
                        if (!closeRoomForTimeoutActive) {
                            return;
                        }

                        // GoogleGameManager.closeRoomForTimeout is also the call made by the short
                        // abort-close-room timer further down.
                        GoogleGameManager.getInstance().closeRoomForTimeout();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            if (closeRoomForTimeoutTimer != null) {
                // The flag is raised just before start so that onTick formats the time from the
                // first tick.
                closeRoomForTimeoutActive = true;
                closeRoomForTimeoutTimer.start();
            }

        } catch (Exception e) {
            Log.e("Scopa", "Exception CustomApplication startCloseRoomForTimeoutMultiplayerCountDownTimer()");
            e.printStackTrace();
        }
    }

    /**
     * Cancels first and then lowers the flag; any callback already queued sees false and skips its
     * work.
     */
    synchronized public void stopCloseRoomForTimeoutTimer(String source) {
        try {
            DebugLog.log("Google CustomApplication stopCloseRoomForTimeoutMultiplayerCountDownTimer sorgente: " + source);

            if (closeRoomForTimeoutTimer != null) {
                closeRoomForTimeoutTimer.cancel();
                closeRoomForTimeoutActive = false;
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception CustomApplication stopCloseRoomForTimeoutMultiplayerCountDownTimer()");
            e.printStackTrace();
        }
    }

    /**
     * Starts a 60-second wait before the next hand, with 500 ms ticks that push the remaining
     * seconds to the activity. At the end it calls onBackPressedSummary(true).
     */
    synchronized public void startNextSmazzataTimer() {
        try {
            DebugLog.log("Google CustomApplication startNextSmazzataMultiplayerCountDownTimer");
            // Cancelling clears nextSmazzataActive, so ticks from an older timer start sending -1
            // instead of a count.
            stopNextSmazzataTimer();

            nextSmazzataTimer = new CountDownTimer(60000, 500) {
                @Override
                public void onTick(long millisUntilFinished) {
                    try {
                        DebugLog.log("Google CustomApplication startNextSmazzataMultiplayerCountDownTimer onTick: " + (millisUntilFinished / 1000));

                        if (getMainActivity() != null) {
                            // Each of the three activity calls gets the rounded seconds left while
                            // an online game is on and the flag is set, otherwise -1. For example,
                            // 59500 ms rounds 59.5 up to 60, and 1400 ms rounds to 1. The state
                            // store is read again for each call.
                            getMainActivity().setOpponentProfileVisibility(GameStateManager.getInstance().getStateStore().getBoolean("inizio_partita_multiplayer") && nextSmazzataActive ? Math.round((float)millisUntilFinished / 1000) : -1);
                            getMainActivity().updateScoreMultiplayer(GameStateManager.getInstance().getStateStore().getBoolean("inizio_partita_multiplayer") && nextSmazzataActive ? Math.round((float)millisUntilFinished / 1000) : -1);
                            getMainActivity().updateWaitSyncMultiplayer(GameStateManager.getInstance().getStateStore().getBoolean("inizio_partita_multiplayer") && nextSmazzataActive ? Math.round((float)millisUntilFinished / 1000) : -1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFinish() {
                    try {
                        // Cleared before the activity call, so shouldShowWait already returns
                        // false while the summary screen is handled.
                        nextSmazzataActive = false;
                        DebugLog.log("Google CustomApplication startNextSmazzataMultiplayerCountDownTimer onFinish");

                        if (getMainActivity() != null) {
                            // This runs with no check of nextSmazzataActive. Only cancel, through
                            // stopNextSmazzataTimer, keeps it from firing.
                            getMainActivity().onBackPressedSummary(true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            if (nextSmazzataTimer != null) {
                // The flag is raised before start so the first tick sends a real count rather than
                // -1.
                nextSmazzataActive = true;
                nextSmazzataTimer.start();
            }

        } catch (Exception e) {
            Log.e("Scopa", "Exception CustomApplication startNextSmazzataMultiplayerCountDownTimer()");
            e.printStackTrace();
        }
    }

    /**
     * Cancels the next-hand wait and lowers its flag; with no timer created yet it does nothing.
     */
    synchronized public void stopNextSmazzataTimer() {
        try {
            DebugLog.log("Google CustomApplication stopNextSmazzataMultiplayerCountDownTimer");

            if (nextSmazzataTimer != null) {
                nextSmazzataTimer.cancel();
                nextSmazzataActive = false;
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception CustomApplication stopNextSmazzataMultiplayerCountDownTimer()");
            e.printStackTrace();
        }
    }

    /**
     * Starts a 5-second countdown that ends by calling giocaMultiplayer on the activity, and it
     * replaces any running next-hand wait.
     */
    synchronized public void startSmazzataForMasterTimer() {
        try {
            DebugLog.log("Google CustomApplication startSmazzataForMasterMultiplayerCountDownTimer");
            stopSmazzataForMasterTimer();
            // The 60-second next-hand wait is cancelled here, so at most one of the two waits
            // counts down and its flag is cleared.
            stopNextSmazzataTimer();

            // Five seconds with 500 ms ticks, so the activity sees the count go from 5 down to 1.
            // For example, 4500 ms rounds 4.5 to 5.
            smazzataForMasterTimer = new CountDownTimer(5000, 500) {
                @Override
                public void onTick(long millisUntilFinished) {
                    try {
                        if (getMainActivity() != null) {
                            // Both calls send -1 when no online game is on and the rounded seconds
                            // otherwise. The two expressions state the same condition in opposite
                            // order. Unlike the next-hand timer, these calls do not check
                            // smazzataForMasterActive.
                            getMainActivity().updateScoreMultiplayer(!GameStateManager.getInstance().getStateStore().getBoolean("inizio_partita_multiplayer") ? -1 : Math.round((float)millisUntilFinished / 1000));
                            getMainActivity().updateWaitSyncMultiplayer(GameStateManager.getInstance().getStateStore().getBoolean("inizio_partita_multiplayer") ? Math.round((float)millisUntilFinished / 1000) : -1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFinish() {
                    try {
                        // Cleared before dealing, so shouldShowWait is false once giocaMultiplayer
                        // runs.
                        smazzataForMasterActive = false;
                        DebugLog.log("Google CustomApplication startSmazzataForMasterMultiplayerCountDownTimer onFinish");

                        if (getMainActivity() != null) {
                            getMainActivity().giocaMultiplayer();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            if (smazzataForMasterTimer != null) {
                // Raised before start so shouldShowWait turns true as soon as the countdown
                // begins.
                smazzataForMasterActive = true;
                smazzataForMasterTimer.start();
            }

        } catch (Exception e) {
            Log.e("Scopa", "Exception CustomApplication startSmazzataForMasterMultiplayerCountDownTimer()");
            e.printStackTrace();
        }
    }

    /**
     * Cancels the master deal countdown and lowers its flag; with no timer created yet it does
     * nothing.
     */
    synchronized public void stopSmazzataForMasterTimer() {
        try {
            DebugLog.log("Google CustomApplication stopSmazzataForMasterMultiplayerCountDownTimer");

            if (smazzataForMasterTimer != null) {
                smazzataForMasterTimer.cancel();
                smazzataForMasterActive = false;
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception CustomApplication stopSmazzataForMasterMultiplayerCountDownTimer()");
            e.printStackTrace();
        }
    }

    /**
     * Starts a 120-second inactivity countdown that stops the online game when it runs out.
     * Calling it again restarts the full two minutes.
     */
    synchronized public void startInactivityGameTimer() {
        try {
            DebugLog.log("Google CustomApplication startIncativityGameMultiplayerCountDownTimer");
            stopInactivityGameTimer();

            // There is no flag for this timer, so only stopInactivityGameTimer, or a restart,
            // prevents the game from being stopped.
            incativityGameMultiplayerTimer = new CountDownTimer(120000, 500) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Logs the whole seconds left every 500 ms and has no other effect.
                    DebugLog.log("CustomApplication startIncativityGameMultiplayerCountDownTimer onTick: " + (millisUntilFinished / 1000));
                }

                @Override
                public void onFinish() {
                    DebugLog.log("Google CustomApplication startIncativityGameMultiplayerCountDownTimer onFinish");

                    // GoogleGameManager stops the online game with no further check at this point.
                    GoogleGameManager.getInstance().stopGameInMultiplayer();
                }
            };

            if (incativityGameMultiplayerTimer != null) {
                incativityGameMultiplayerTimer.start();
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception CustomApplication startIncativityGameMultiplayerCountDownTimer()");
            e.printStackTrace();
        }
    }

    /**
     * Cancels the inactivity countdown. A finish already being delivered is not guarded by any
     * flag.
     */
    synchronized public void stopInactivityGameTimer() {
        try {
            DebugLog.log("Google CustomApplication stopIncativityGameMultiplayerCountDownTimer");

            if (incativityGameMultiplayerTimer != null) {
                incativityGameMultiplayerTimer.cancel();
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception CustomApplication stopIncativityGameMultiplayerCountDownTimer()");
            e.printStackTrace();
        }
    }

    /**
     * Waits one or two seconds and then asks GoogleGameManager to close the room for timeout. A
     * repeat call replaces the pending wait.
     */
    synchronized public void startAbortCloseRoomForTimeoutTimer() {
        try {
            DebugLog.log("Google CustomApplication startAbortCloseRoomForTimeoutMultiplayerCountDownTimer");
            stopAbortCloseRoomForTimeoutTimer();

            // A fresh Random is created on each call.
            Random random = new Random();
            // nextInt(3) yields 0, 1 or 2, and 0 is raised to 1. The delay is therefore 1 second
            // in two of three outcomes and 2 seconds otherwise. The value counts seconds and is
            // multiplied by 1000 below.
            int delayMillis = random.nextInt(3);

            if (delayMillis == 0) {
                delayMillis = 1;
            }

            // The tick interval equals the total, so the timer serves as a single delay of 1000 or
            // 2000 ms.
            abortCloseRoomForTimeoutTimer = new CountDownTimer(delayMillis * 1000, delayMillis * 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    DebugLog.log("Google CustomApplication startAbortCloseRoomForTimeoutMultiplayerCountDownTimer onFinish");
                    // Runs with no flag check, so only the matching stop method prevents the room
                    // from closing.
                    GoogleGameManager.getInstance().closeRoomForTimeout();
                }
            };

            if (abortCloseRoomForTimeoutTimer != null) {
                abortCloseRoomForTimeoutTimer.start();
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception CustomApplication startAbortCloseRoomForTimeoutMultiplayerCountDownTimer()");
            e.printStackTrace();
        }
    }

    /**
     * Cancels the pending delayed close. Unlike stopCloseRoomForTimeoutTimer, it has no flag to
     * clear.
     */
    synchronized public void stopAbortCloseRoomForTimeoutTimer() {
        try {
            DebugLog.log("Google CustomApplication stopAbortCloseRoomForTimeoutMultiplayerCountDownTimer");

            if (abortCloseRoomForTimeoutTimer != null) {
                abortCloseRoomForTimeoutTimer.cancel();
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception CustomApplication stopAbortCloseRoomForTimeoutMultiplayerCountDownTimer()");
            e.printStackTrace();
        }
    }

    /**
     * Waits one or two seconds and then sends message through GoogleGameManager. The message is
     * captured at call time, so a later call with different text replaces both the wait and the
     * text.
     */
    synchronized public void startAbortSendMessagePlayerTimer(final String message) {
        try {
            DebugLog.log("Google CustomApplication startAbortSendMessagePlayerMultiplayerCountDownTimer");
            stopAbortSendMessagePlayerTimer();

            Random random = new Random();
            // Same draw as the other delays: 0 becomes 1, giving 1 or 2 seconds.
            int delayMillis = random.nextInt(3);

            if (delayMillis == 0) {
                delayMillis = 1;
            }

            abortSendMessagePlayerTimer = new CountDownTimer(delayMillis * 1000, delayMillis * 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    DebugLog.log("Google CustomApplication startAbortSendMessagePlayerMultiplayerCountDownTimer onFinish");
                    // message is the value passed to this start call, held by the anonymous class.
                    GoogleGameManager.getInstance().sendMessagePlayer(message);
                }
            };

            if (abortSendMessagePlayerTimer != null) {
                abortSendMessagePlayerTimer.start();
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception CustomApplication startAbortSendMessagePlayerMultiplayerCountDownTimer()");
            e.printStackTrace();
        }
    }

    /**
     * Cancels a pending delayed send, so its message is never passed to GoogleGameManager.
     */
    synchronized public void stopAbortSendMessagePlayerTimer() {
        try {
            DebugLog.log("Google CustomApplication stopAbortSendMessagePlayerMultiplayerCountDownTimer");

            if (abortSendMessagePlayerTimer != null) {
                abortSendMessagePlayerTimer.cancel();
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception CustomApplication stopAbortSendMessagePlayerMultiplayerCountDownTimer()");
            e.printStackTrace();
        }
    }

    /**
     * Waits one or two seconds and then calls findMatchOnline on GoogleGameManager. Calling it
     * again restarts the random wait.
     */
    synchronized public void startMatchMakerRunTransactionTimer() {
        try {
            DebugLog.log("Google CustomApplication startMatchMakerRunTransactionMultiplayerCountDownTimer");
            stopMatchMakerRunTransactionTimer();

            Random random = new Random();
            // The random draw of 1 or 2 seconds also covers match searches started in quick
            // succession, since each call cancels the previous wait.
            int delayMillis = random.nextInt(3);

            if (delayMillis == 0) {
                delayMillis = 1;
            }

            matchMakerRunTransactionTimer = new CountDownTimer(delayMillis * 1000, delayMillis * 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    DebugLog.log("Google CustomApplication startMatchMakerRunTransactionMultiplayerCountDownTimer onFinish");
                    // Runs unconditionally after the delay unless
                    // stopMatchMakerRunTransactionTimer cancelled it first.
                    GoogleGameManager.getInstance().findMatchOnline();
                }
            };

            if (matchMakerRunTransactionTimer != null) {
                matchMakerRunTransactionTimer.start();
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception CustomApplication startMatchMakerRunTransactionMultiplayerCountDownTimer()");
            e.printStackTrace();
        }
    }

    /**
     * Cancels a pending delayed match search; stopAllCountDownTimers calls this too.
     */
    synchronized public void stopMatchMakerRunTransactionTimer() {
        try {
            DebugLog.log("Google CustomApplication stopMatchMakerRunTransactionMultiplayerCountDownTimer");

            if (matchMakerRunTransactionTimer != null) {
                matchMakerRunTransactionTimer.cancel();
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception CustomApplication stopMatchMakerRunTransactionMultiplayerCountDownTimer()");
            e.printStackTrace();
        }
    }

    /**
     * Waits one or two seconds and then calls addInfoPlayers with the captured first value.
     */
    synchronized public void startAddInfoPlayersTimer(final boolean first) {
        try {
            DebugLog.log("Google CustomApplication startAddInfoPlayersMultiplayerCountDownTimer");
            stopAddInfoPlayersTimer();

            Random random = new Random();
            int delayMillis = random.nextInt(3);

            if (delayMillis == 0) {
                delayMillis = 1;
            }

            // The interval equals the total, as in the other delay timers, so only onFinish does
            // any work.
            addInfoPlayersTimer = new CountDownTimer(delayMillis * 1000, delayMillis * 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    DebugLog.log("Google CustomApplication startAddInfoPlayersMultiplayerCountDownTimer onFinish");
                    // first keeps the value given to this call, even if another call with a
                    // different value comes later and replaces the timer.
                    GoogleGameManager.getInstance().addInfoPlayers(first);
                }
            };

            if (addInfoPlayersTimer != null) {
                addInfoPlayersTimer.start();
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception CustomApplication startAddInfoPlayersMultiplayerCountDownTimer()");
            e.printStackTrace();
        }
    }

    /**
     * Cancels a pending delayed addInfoPlayers call.
     */
    synchronized public void stopAddInfoPlayersTimer() {
        try {
            DebugLog.log("Google CustomApplication stopAddInfoPlayersMultiplayerCountDownTimer");

            if (addInfoPlayersTimer != null) {
                addInfoPlayersTimer.cancel();
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception CustomApplication stopAddInfoPlayersMultiplayerCountDownTimer()");
            e.printStackTrace();
        }
    }

    /**
     * Waits one or two seconds and then calls deleteMMatchMaker on GoogleGameManager.
     */
    synchronized public void startDeleteMMatchMakerTimer() {
        try {
            DebugLog.log("Google CustomApplication startDeleteMMatchMakerMultiplayerCountDownTimer");
            stopDeleteMMatchMakerTimer();

            Random random = new Random();
            int delayMillis = random.nextInt(3);

            if (delayMillis == 0) {
                delayMillis = 1;
            }

            deleteMMatchMakerTimer = new CountDownTimer(delayMillis * 1000, delayMillis * 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    DebugLog.log("Google CustomApplication startDeleteMMatchMakerMultiplayerCountDownTimer onFinish");
                    // Runs with no state check after the random delay; only cancelling the timer
                    // stops it.
                    GoogleGameManager.getInstance().deleteMMatchMaker();
                }
            };

            if (deleteMMatchMakerTimer != null) {
                deleteMMatchMakerTimer.start();
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception CustomApplication startDeleteMMatchMakerMultiplayerCountDownTimer()");
            e.printStackTrace();
        }
    }

    /**
     * Cancels a pending delayed deleteMMatchMaker call.
     */
    synchronized public void stopDeleteMMatchMakerTimer() {
        try {
            DebugLog.log("Google CustomApplication stopDeleteMMatchMakerMultiplayerCountDownTimer");

            if (deleteMMatchMakerTimer != null) {
                deleteMMatchMakerTimer.cancel();
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception CustomApplication stopDeleteMMatchMakerMultiplayerCountDownTimer()");
            e.printStackTrace();
        }
    }

    /**
     * Waits one or two seconds and then calls deleteMeInInfo with the captured fromRoomLeft value.
     */
    synchronized public void startDeleteMeInInfoTimer(final boolean fromRoomLeft) {
        try {
            DebugLog.log("Google CustomApplication startDeleteMeInInfoMultiplayerCountDownTimer");
            stopDeleteMeInInfoTimer();

            Random random = new Random();
            int delayMillis = random.nextInt(3);

            if (delayMillis == 0) {
                delayMillis = 1;
            }

            deleteMeInInfoTimer = new CountDownTimer(delayMillis * 1000, delayMillis * 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    DebugLog.log("Google CustomApplication startDeleteMeInInfoMultiplayerCountDownTimer onFinish");
                    // fromRoomLeft is the value passed to the start call that created this timer.
                    GoogleGameManager.getInstance().deleteMeInInfo(fromRoomLeft);
                }
            };

            if (deleteMeInInfoTimer != null) {
                deleteMeInInfoTimer.start();
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception CustomApplication startDeleteMeInInfoMultiplayerCountDownTimer()");
            e.printStackTrace();
        }
    }

    /**
     * Cancels a pending delayed deleteMeInInfo. stopAllCountDownTimers does not call this method.
     */
    synchronized public void stopDeleteMeInInfoTimer() {
        try {
            DebugLog.log("Google CustomApplication stopDeleteMeInInfoMultiplayerCountDownTimer");

            if (deleteMeInInfoTimer != null) {
                deleteMeInInfoTimer.cancel();
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception CustomApplication stopDeleteMeInInfoMultiplayerCountDownTimer()");
            e.printStackTrace();
        }
    }

    /**
     * Waits one or two seconds and then asks GoogleGameManager to delete the participant at the
     * captured index. A second call before expiry replaces the first, so only the last index is
     * acted on.
     */
    synchronized public void startDeleteParticipantInInfoTimer(final int index) {
        try {
            DebugLog.log("Google CustomApplication startDeleteParticipantInInfoMultiplayerCountDownTimer");
            stopDeleteParticipantInInfoTimer();

            Random random = new Random();
            int delayMillis = random.nextInt(3);

            if (delayMillis == 0) {
                delayMillis = 1;
            }

            deleteParticipantInInfoTimer = new CountDownTimer(delayMillis * 1000, delayMillis * 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    DebugLog.log("Google CustomApplication startDeleteParticipantInInfoMultiplayerCountDownTimer onFinish");
                    // index is passed on as given; this class does no range check.
                    GoogleGameManager.getInstance().deleteParticipantInInfo(index);
                }
            };

            if (deleteParticipantInInfoTimer != null) {
                deleteParticipantInInfoTimer.start();
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception CustomApplication startDeleteParticipantInInfoMultiplayerCountDownTimer()");
            e.printStackTrace();
        }
    }

    /**
     * Cancels a pending delayed participant removal.
     */
    synchronized public void stopDeleteParticipantInInfoTimer() {
        try {
            DebugLog.log("Google CustomApplication stopDeleteParticipantInInfoMultiplayerCountDownTimer");

            if (deleteParticipantInInfoTimer != null) {
                deleteParticipantInInfoTimer.cancel();
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception CustomApplication stopDeleteParticipantInInfoMultiplayerCountDownTimer()");
            e.printStackTrace();
        }
    }

    /**
     * Static, so it locks on the class and can run alongside the instance-synchronized timers.
     * After one or two seconds it calls initRandomFromGameTime.
     */
    public static synchronized void startAbortReadTimeRoomTimer() {
        try {
            DebugLog.log("Google CustomApplication startAbortReadTimeRoomMultiplayerCountDownTimer");
            stopAbortReadTimeRoomTimer();

            Random random = new Random();
            int delayMillis = random.nextInt(3);

            if (delayMillis == 0) {
                delayMillis = 1;
            }

            // The static field holds the latest timer; a new call first cancels the one it
            // replaces.
            abortReadTimeRoomTimer = new CountDownTimer(delayMillis * 1000, delayMillis * 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    DebugLog.log("Google CustomApplication startAbortReadTimeRoomMultiplayerCountDownTimer onFinish");
                    // No flag is checked; only stopAbortReadTimeRoomTimer, which
                    // stopAllCountDownTimers also calls, prevents this call.
                    GoogleGameManager.getInstance().initRandomFromGameTime();
                }
            };

            if (abortReadTimeRoomTimer != null) {
                abortReadTimeRoomTimer.start();
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception CustomApplication startAbortReadTimeRoomMultiplayerCountDownTimer()");
            e.printStackTrace();
        }
    }

    /**
     * Static counterpart that cancels the pending initRandomFromGameTime call under the class
     * lock.
     */
    public static synchronized void stopAbortReadTimeRoomTimer() {
        try {
            DebugLog.log("Google CustomApplication stopAbortReadTimeRoomMultiplayerCountDownTimer");

            if (abortReadTimeRoomTimer != null) {
                abortReadTimeRoomTimer.cancel();
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception CustomApplication stopAbortReadTimeRoomMultiplayerCountDownTimer()");
            e.printStackTrace();
        }
    }

    /**
     * Static, class-locked, one or two second delay before addReadyToPlay on GoogleGameManager.
     */
    public static synchronized void startAbortReadyToPlayTimer() {
        try {
            DebugLog.log("Google CustomApplication startAbortReadyToPlayMultiplayerCountDownTimer");
            stopAbortReadyToPlayTimer();

            Random random = new Random();
            int delayMillis = random.nextInt(3);

            if (delayMillis == 0) {
                delayMillis = 1;
            }

            abortReadyToPlayTimer = new CountDownTimer(delayMillis * 1000, delayMillis * 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    DebugLog.log("Google CustomApplication startAbortReadyToPlayMultiplayerCountDownTimer onFinish");
                    // Fires with no state check once the delay ends, unless cancelled first.
                    GoogleGameManager.getInstance().addReadyToPlay();
                }
            };

            if (abortReadyToPlayTimer != null) {
                abortReadyToPlayTimer.start();
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception CustomApplication startAbortReadyToPlayMultiplayerCountDownTimer()");
            e.printStackTrace();
        }
    }

    /**
     * Cancels a pending addReadyToPlay; stopAllCountDownTimers reaches it through the static
     * method.
     */
    public static synchronized void stopAbortReadyToPlayTimer() {
        try {
            DebugLog.log("Google CustomApplication stopAbortReadyToPlayMultiplayerCountDownTimer");

            if (abortReadyToPlayTimer != null) {
                abortReadyToPlayTimer.cancel();
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception CustomApplication stopAbortReadyToPlayMultiplayerCountDownTimer()");
            e.printStackTrace();
        }
    }

    /**
     * Static, class-locked, one or two second delay before declineInvitePlayer on
     * GoogleGameManager.
     */
    public static synchronized void startAbortDeclineInvitePlayersTimer() {
        try {
            DebugLog.log("Google CustomApplication startAbortDeclineInvitePlayersMultiplayerCountDownTimer");
            stopAbortDeclineInvitePlayersTimer();

            Random random = new Random();
            int delayMillis = random.nextInt(3);

            if (delayMillis == 0) {
                delayMillis = 1;
            }

            abortDeclineInvitePlayersTimer = new CountDownTimer(delayMillis * 1000, delayMillis * 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    DebugLog.log("Google CustomApplication startAbortDeclineInvitePlayersMultiplayerCountDownTimer onFinish");
                    // No state check at expiry; only the matching stop method prevents the
                    // decline.
                    GoogleGameManager.getInstance().declineInvitePlayer();
                }
            };

            if (abortDeclineInvitePlayersTimer != null) {
                abortDeclineInvitePlayersTimer.start();
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception CustomApplication startAbortDeclineInvitePlayersMultiplayerCountDownTimer()");
            e.printStackTrace();
        }
    }

    /**
     * Cancels a pending declineInvitePlayer. stopAllCountDownTimers does not call this method.
     */
    public static synchronized void stopAbortDeclineInvitePlayersTimer() {
        try {
            DebugLog.log("Google CustomApplication stopAbortDeclineInvitePlayersMultiplayerCountDownTimer");

            if (abortDeclineInvitePlayersTimer != null) {
                abortDeclineInvitePlayersTimer.cancel();
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception CustomApplication stopAbortDeclineInvitePlayersMultiplayerCountDownTimer()");
            e.printStackTrace();
        }
    }

    /**
     * After one or two seconds calls loadLobby. The timer is kept in messageReceiverListenerTimer,
     * and that field is the one its stop method cancels.
     */
    public synchronized void startAbortMessageReceiverListenerTimer() {
        try {
            DebugLog.log("Google CustomApplication startAbortMessageReceiverListenerMultiplayerCountDownTimer");
            stopAbortMessageReceiverListenerTimer();

            Random random = new Random();
            int delayMillis = random.nextInt(3);

            if (delayMillis == 0) {
                delayMillis = 1;
            }

            messageReceiverListenerTimer = new CountDownTimer(delayMillis * 1000, delayMillis * 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    DebugLog.log("Google CustomApplication startAbortMessageReceiverListenerMultiplayerCountDownTimer onFinish");
                    // Runs with no state check after the delay unless stopped first.
                    GoogleGameManager.getInstance().loadLobby();
                }
            };

            if (messageReceiverListenerTimer != null) {
                messageReceiverListenerTimer.start();
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception CustomApplication startAbortMessageReceiverListenerMultiplayerCountDownTimer()");
            e.printStackTrace();
        }
    }

    /**
     * Cancels a pending delayed loadLobby; stopAllCountDownTimers calls this too.
     */
    synchronized public void stopAbortMessageReceiverListenerTimer() {
        try {
            DebugLog.log("Google CustomApplication stopAbortMessageReceiverListenerMultiplayerCountDownTimer");

            if (messageReceiverListenerTimer != null) {
                messageReceiverListenerTimer.cancel();
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception CustomApplication stopAbortMessageReceiverListenerMultiplayerCountDownTimer()");
            e.printStackTrace();
        }
    }

    /**
     * After a one or two second delay calls loadTable(1). The six table methods that follow differ
     * only in their timer field and in the argument, 1 to 6.
     */
    synchronized public void startAbortScopaClassicaTavoloDisponibileTimer() {
        try {
            DebugLog.log("Google CustomApplication startAbortScopaClassicaTavoloDisponibileListenerMultiplayerCountDownTimer");
            stopAbortScopaClassicaTavoloDisponibileTimer();

            Random random = new Random();
            int delayMillis = random.nextInt(3);

            if (delayMillis == 0) {
                delayMillis = 1;
            }

            scopaClassicaTavoloDisponibileTimer = new CountDownTimer(delayMillis * 1000, delayMillis * 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    DebugLog.log("Google CustomApplication startAbortScopaClassicaTavoloDisponibileListenerMultiplayerCountDownTimer onFinish");
                    // Argument 1 is tied to this timer; each sibling method passes its own number.
                    GoogleGameManager.getInstance().loadTable(1);
                }
            };

            if (scopaClassicaTavoloDisponibileTimer != null) {
                scopaClassicaTavoloDisponibileTimer.start();
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception CustomApplication startAbortScopaClassicaTavoloDisponibileListenerMultiplayerCountDownTimer()");
            e.printStackTrace();
        }
    }

    /**
     * Cancels the pending loadTable(1). None of the six table timers is stopped by
     * stopAllCountDownTimers.
     */
    synchronized public void stopAbortScopaClassicaTavoloDisponibileTimer() {
        try {
            DebugLog.log("Google CustomApplication stopAbortScopaClassicaTavoloDisponibileListenerMultiplayerCountDownTimer");

            if (scopaClassicaTavoloDisponibileTimer != null) {
                scopaClassicaTavoloDisponibileTimer.cancel();
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception CustomApplication stopAbortScopaClassicaTavoloDisponibileListenerMultiplayerCountDownTimer()");
            e.printStackTrace();
        }
    }

    /**
     * Same one or two second delay, ending in loadTable(2).
     */
    synchronized public void startAbortScopaNRTavoloDisponibileTimer() {
        try {
            DebugLog.log("Google CustomApplication startAbortScopaNRTavoloDisponibileListenerMultiplayerCountDownTimer");
            stopAbortScopaNRTavoloDisponibileTimer();

            Random random = new Random();
            int delayMillis = random.nextInt(3);

            if (delayMillis == 0) {
                delayMillis = 1;
            }

            scopaNRTavoloDisponibileTimer = new CountDownTimer(delayMillis * 1000, delayMillis * 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    DebugLog.log("Google CustomApplication startAbortScopaNRTavoloDisponibileListenerMultiplayerCountDownTimer onFinish");
                    // Argument 2 belongs to this timer field.
                    GoogleGameManager.getInstance().loadTable(2);
                }
            };

            if (scopaNRTavoloDisponibileTimer != null) {
                scopaNRTavoloDisponibileTimer.start();
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception CustomApplication startAbortScopaNRTavoloDisponibileListenerMultiplayerCountDownTimer()");
            e.printStackTrace();
        }
    }

    /**
     * Cancels the pending loadTable(2) call.
     */
    synchronized public void stopAbortScopaNRTavoloDisponibileTimer() {
        try {
            DebugLog.log("Google CustomApplication stopAbortScopaNRTavoloDisponibileListenerMultiplayerCountDownTimer");

            if (scopaNRTavoloDisponibileTimer != null) {
                scopaNRTavoloDisponibileTimer.cancel();
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception CustomApplication stopAbortScopaNRTavoloDisponibileListenerMultiplayerCountDownTimer()");
            e.printStackTrace();
        }
    }

    /**
     * Same one or two second delay, ending in loadTable(3).
     */
    synchronized public void startAbortScopaAssoTavoloDisponibileTimer() {
        try {
            DebugLog.log("Google CustomApplication startAbortScopaAssoTavoloDisponibileListenerMultiplayerCountDownTimer");
            stopAbortScopaAssoTavoloDisponibileTimer();

            Random random = new Random();
            int delayMillis = random.nextInt(3);

            if (delayMillis == 0) {
                delayMillis = 1;
            }

            scopaAssoTavoloDisponibileTimer = new CountDownTimer(delayMillis * 1000, delayMillis * 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    DebugLog.log("Google CustomApplication startAbortScopaAssoTavoloDisponibileListenerMultiplayerCountDownTimer onFinish");
                    // Argument 3 belongs to this timer field.
                    GoogleGameManager.getInstance().loadTable(3);
                }
            };

            if (scopaAssoTavoloDisponibileTimer != null) {
                scopaAssoTavoloDisponibileTimer.start();
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception CustomApplication startAbortScopaAssoTavoloDisponibileListenerMultiplayerCountDownTimer()");
            e.printStackTrace();
        }
    }

    /**
     * Cancels the pending loadTable(3) call.
     */
    synchronized public void stopAbortScopaAssoTavoloDisponibileTimer() {
        try {
            DebugLog.log("Google CustomApplication stopAbortScopaAssoTavoloDisponibileListenerMultiplayerCountDownTimer");

            if (scopaAssoTavoloDisponibileTimer != null) {
                scopaAssoTavoloDisponibileTimer.cancel();
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception CustomApplication stopAbortScopaAssoTavoloDisponibileListenerMultiplayerCountDownTimer()");
            e.printStackTrace();
        }
    }

    /**
     * Same one or two second delay, ending in loadTable(4).
     */
    synchronized public void startAbortScopaAssoNRTavoloDisponibileTimer() {
        try {
            DebugLog.log("Google CustomApplication startAbortScopaAssoNRTavoloDisponibileListenerMultiplayerCountDownTimer");
            stopAbortScopaAssoNRTavoloDisponibileTimer();

            Random random = new Random();
            int delayMillis = random.nextInt(3);

            if (delayMillis == 0) {
                delayMillis = 1;
            }

            scopaAssoNRTavoloDisponibileTimer = new CountDownTimer(delayMillis * 1000, delayMillis * 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    DebugLog.log("Google CustomApplication startAbortScopaAssoNRTavoloDisponibileListenerMultiplayerCountDownTimer onFinish");
                    // Argument 4 belongs to this timer field.
                    GoogleGameManager.getInstance().loadTable(4);
                }
            };

            if (scopaAssoNRTavoloDisponibileTimer != null) {
                scopaAssoNRTavoloDisponibileTimer.start();
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception CustomApplication startAbortScopaAssoNRTavoloDisponibileListenerMultiplayerCountDownTimer()");
            e.printStackTrace();
        }
    }

    /**
     * Cancels the pending loadTable(4) call.
     */
    synchronized public void stopAbortScopaAssoNRTavoloDisponibileTimer() {
        try {
            DebugLog.log("Google CustomApplication stopAbortScopaAssoNRTavoloDisponibileListenerMultiplayerCountDownTimer");

            if (scopaAssoNRTavoloDisponibileTimer != null) {
                scopaAssoNRTavoloDisponibileTimer.cancel();
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception CustomApplication stopAbortScopaAssoNRTavoloDisponibileListenerMultiplayerCountDownTimer()");
            e.printStackTrace();
        }
    }

    /**
     * Same one or two second delay, ending in loadTable(5).
     */
    synchronized public void startAbortSbarazzinoTavoloDisponibileTimer() {
        try {
            DebugLog.log("Google CustomApplication startAbortSbarazzinoTavoloDisponibileListenerMultiplayerCountDownTimer");
            stopAbortSbarazzinoTavoloDisponibileTimer();

            Random random = new Random();
            int delayMillis = random.nextInt(3);

            if (delayMillis == 0) {
                delayMillis = 1;
            }

            sbarazzinoTavoloDisponibileTimer = new CountDownTimer(delayMillis * 1000, delayMillis * 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    DebugLog.log("Google CustomApplication startAbortSbarazzinoTavoloDisponibileListenerMultiplayerCountDownTimer onFinish");
                    // Argument 5 belongs to this timer field.
                    GoogleGameManager.getInstance().loadTable(5);
                }
            };

            if (sbarazzinoTavoloDisponibileTimer != null) {
                sbarazzinoTavoloDisponibileTimer.start();
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception CustomApplication startAbortSbarazzinoTavoloDisponibileListenerMultiplayerCountDownTimer()");
            e.printStackTrace();
        }
    }

    /**
     * Cancels the pending loadTable(5) call.
     */
    synchronized public void stopAbortSbarazzinoTavoloDisponibileTimer() {
        try {
            DebugLog.log("Google CustomApplication stopAbortSbarazzinoTavoloDisponibileListenerMultiplayerCountDownTimer");

            if (sbarazzinoTavoloDisponibileTimer != null) {
                sbarazzinoTavoloDisponibileTimer.cancel();
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception CustomApplication stopAbortSbarazzinoTavoloDisponibileListenerMultiplayerCountDownTimer()");
            e.printStackTrace();
        }
    }

    /**
     * Same one or two second delay, ending in loadTable(6).
     */
    synchronized public void startAbortSbarazzinoNRTavoloDisponibileTimer() {
        try {
            DebugLog.log("Google CustomApplication startAbortSbarazzinoNRTavoloDisponibileListenerMultiplayerCountDownTimer");
            stopAbortSbarazzinoNRTavoloDisponibileTimer();

            Random random = new Random();
            int delayMillis = random.nextInt(3);

            if (delayMillis == 0) {
                delayMillis = 1;
            }

            sbarazzinoNRTavoloDisponibileTimer = new CountDownTimer(delayMillis * 1000, delayMillis * 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    DebugLog.log("Google CustomApplication startAbortSbarazzinoNRTavoloDisponibileListenerMultiplayerCountDownTimer onFinish");
                    // Argument 6 belongs to this timer field.
                    GoogleGameManager.getInstance().loadTable(6);
                }
            };

            if (sbarazzinoNRTavoloDisponibileTimer != null) {
                sbarazzinoNRTavoloDisponibileTimer.start();
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception CustomApplication startAbortSbarazzinoNRTavoloDisponibileListenerMultiplayerCountDownTimer()");
            e.printStackTrace();
        }
    }

    /**
     * Cancels the pending loadTable(6) call.
     */
    synchronized public void stopAbortSbarazzinoNRTavoloDisponibileTimer() {
        try {
            DebugLog.log("Google CustomApplication stopAbortSbarazzinoNRTavoloDisponibileListenerMultiplayerCountDownTimer");

            if (sbarazzinoNRTavoloDisponibileTimer != null) {
                sbarazzinoNRTavoloDisponibileTimer.cancel();
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception CustomApplication stopAbortSbarazzinoNRTavoloDisponibileListenerMultiplayerCountDownTimer()");
            e.printStackTrace();
        }
    }

    /**
     * Cancels a fixed set of timers in one locked call. The delete-me, decline-invite and six
     * table timers are not in the set and keep running. Each stop method catches its own errors,
     * so one failure does not skip the rest.
     */
    synchronized public void stopAllCountDownTimers(boolean nextSmazzata) {
        try {
            stopCardToPlayTimer();
            stopSmazzataForMasterTimer();
            // With false, the turn timer and the 60-second next-hand wait keep counting and keep
            // their flags. This lets a caller clear everything else while the next-hand wait
            // continues.
            if (nextSmazzata) {
                stopTempoDiGiocoPerGiocatoreTimer("stopAllCountDownTimer");
                stopNextSmazzataTimer();
            }
            stopMatchMakerRunTransactionTimer();
            stopAddInfoPlayersTimer();
            stopDeleteMMatchMakerTimer();
            stopDeleteParticipantInInfoTimer();
            stopAbortMessageReceiverListenerTimer();
            stopAbortSendMessagePlayerTimer();
            stopAbortCloseRoomForTimeoutTimer();
            // Also lowers closeRoomForTimeoutActive, so a finish already queued will not close the
            // room.
            stopCloseRoomForTimeoutTimer("stopAllCountDownTimer");
            stopInactivityGameTimer();
            // These two stops are static and take the class lock while the instance lock is
            // already held.
            stopAbortReadyToPlayTimer();
            stopAbortReadTimeRoomTimer();
        } catch (Exception e) {
            Log.e("Scopa", "Exception CustomApplication stopAllCountDownTimer()");
            e.printStackTrace();
        }
    }

    /**
     * Cancels but keeps the timer object, which startCardToPlayTimer reuses on its next call.
     */
    synchronized public void stopCardToPlayTimer() {
        try {
            if (cardToPlayTimer != null) {
                cardToPlayTimer.cancel();
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception CustomApplication stopCardToPlayCountDownTimer()");
            e.printStackTrace();
        }
    }
    // endregion
}
