/*
 * Checks that DelayMetCommandHandler posts exactly one delay-met intent for a spec that is marked
 * scheduled and whose time has passed. The test sits in WorkManager's package so it can override
 * the package-private postOnMainThread and call handleWorkSpecs. The spec is stored, and the
 * handler runs, on WorkManager's background executor. A dispatcher subclass records intents
 * instead of sending them and runs main-thread posts inline, so all work ends before the
 * assertions.
 */
package androidx.work.impl.background.systemalarm;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DelayMetCommandHandlerTest {

    @Test
    public void aScheduledSpecWhoseTimeHasComeGetsADelayMetCommand() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // An executor of Runnable::run makes WorkManager run its workers' tasks on the thread that
        // submits them.
        WorkManager.initialize(context, new Configuration.Builder().setExecutor(Runnable::run).build());
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(context);
        // WorkManager's own start-up work runs first on its background executor, then this.
        onWorkManagerThread(workManager, () -> {
            WorkSpec spec = new WorkSpec("spec-1", "none.Worker");
            // Enqueued a second ago: with no start time its run time is the clock at the check,
            // which can be a millisecond past the handler's "now".
            spec.periodStartTime = System.currentTimeMillis() - 1000;
            workManager.getWorkDatabase().workSpecDao().insertWorkSpec(spec);
            workManager.getWorkDatabase().workSpecDao().markWorkSpecScheduled("spec-1", System.currentTimeMillis());
        });

        List<Intent> added = new ArrayList<>();
        SystemAlarmDispatcher dispatcher = new SystemAlarmDispatcher(context) {
            @Override
            void postOnMainThread(Runnable runnable) {
                runnable.run();
            }

            @Override
            public boolean add(Intent intent, int startId) {
                added.add(intent);
                return true;
            }
        };
        // WorkManager runs command handlers off the main thread, where its database may be read.
        onWorkManagerThread(workManager, () -> new DelayMetCommandHandler(context, 3, dispatcher).handleWorkSpecs());

        // Exactly one intent: the single scheduled spec yields one command.
        assertEquals(1, added.size());
        // Intents are compared through their URI form, because Intent does not define value
        // equality.
        assertEquals(CommandHandler.createDelayMetIntent(context, "spec-1").toUri(0), added.get(0).toUri(0));
    }

    /**
     * Runs work on WorkManager's background thread and blocks the test thread until it ends.
     */
    private static void onWorkManagerThread(WorkManagerImpl workManager, Runnable work) throws InterruptedException {
        // Counted down after work returns, so the writes made by work are visible to the test
        // thread once await returns.
        CountDownLatch done = new CountDownLatch(1);
        workManager.getWorkTaskExecutor().executeOnBackgroundThread(() -> {
            work.run();
            done.countDown();
        });
        done.await(30, TimeUnit.SECONDS);
    }
}
