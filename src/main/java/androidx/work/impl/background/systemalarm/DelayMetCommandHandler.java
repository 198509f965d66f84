/*
 * Finds scheduled work whose next run time has arrived and whose constraints, if any, are
 * satisfied, then posts a delay-met command intent for each such spec back to the dispatcher.
 * handleWorkSpecs loads the scheduled WorkSpecs from the database and passes them to
 * ConstraintProxy and to this handler's WorkConstraintsTracker. It filters them against one
 * wall-clock reading, queues one AddRunnable per eligible spec on the main thread tagged with
 * startId, and finally resets the tracker.
 */
package androidx.work.impl.background.systemalarm;

import android.content.Context;
import android.content.Intent;

import androidx.work.Logger;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.constraints.WorkConstraintsTracker;
import androidx.work.impl.model.WorkSpec;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles case where delays are met for workSpecs.
 *
 */
public class DelayMetCommandHandler {
    public static final String TAG = Logger.tagWithPrefix("ConstraintsCmdHandler");

    public final Context context;
    public final int startId;
    public final SystemAlarmDispatcher dispatcher;
    public final WorkConstraintsTracker constraintsTracker;

    public DelayMetCommandHandler(Context context, int startId, SystemAlarmDispatcher dispatcher) {
        this.context = context;
        this.startId = startId;
        this.dispatcher = dispatcher;
        // No callback is passed to the tracker
        this.constraintsTracker = new WorkConstraintsTracker(context,
                dispatcher.getTaskExecutor(),
                null);
    }


    /**
     * The specs are filtered in a first pass and the commands posted in a second, so every spec is
     * judged against the same tracker state before any command is queued.
     */
    public void handleWorkSpecs() {
        WorkDatabase workDatabase = dispatcher.getWorkManager().getWorkDatabase();

        List<WorkSpec> eligibleWorkSpecs;
        List<WorkSpec> workSpecs = workDatabase.workSpecDao().getScheduledWork();

        ConstraintProxy.updateAll(context, workSpecs);

        // Add all the WorkSpecs to the constraints tracker.
        constraintsTracker.replace(workSpecs);
        eligibleWorkSpecs = new ArrayList<>(workSpecs.size());

        // This is read once so all specs are compared to a single instant. For example, with now
        // at 1200, a spec due at 1000 qualifies on time and one due at 1500 does not.
        final long now = System.currentTimeMillis();
        for (WorkSpec workSpec : workSpecs) {
            String workSpecId = workSpec.id;
            // A spec without constraints skips the tracker lookup, so it qualifies on time alone.
            boolean hasDelayMet = now >= workSpec.calculateNextRunTime()
                    && (!workSpec.hasConstraints() || constraintsTracker.areAllConstraintsMet(workSpecId));
            if (hasDelayMet) {
                eligibleWorkSpecs.add(workSpec);
            }
        }

        for (WorkSpec workSpec : eligibleWorkSpecs) {
            String workSpecId = workSpec.id;
            Intent intent = CommandHandler.createDelayMetIntent(context, workSpecId);
            Logger.get().debug(TAG, String.format("Creating a delay_met command for workSpec with id (%s)", workSpecId));
            dispatcher.postOnMainThread(new SystemAlarmDispatcher.AddRunnable(dispatcher, intent, startId));
        }

        // Cleanup.
        constraintsTracker.reset();
    }
}
