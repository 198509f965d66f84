// Stand-in for Play Games' SnapshotsClient: saved games kept in memory by player and name. A saved game
// that is open stays so until it is committed or discarded; opened again before that, it is reported as
// a conflict, with no data.
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SnapshotsClient {
    public static final int RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED = 3;

    /** Player id + "/" + name to the saved bytes. */
    private static final Map<String, byte[]> SAVED = new HashMap<>();
    /** The keys of the saved games that are open. */
    private static final Set<String> OPEN = new HashSet<>();

    private final GoogleSignInAccount account;

    SnapshotsClient(GoogleSignInAccount account) {
        this.account = account;
    }

    /**
     * Carries only the data, which is null on a conflict; the library's DataOrConflict also has
     * isConflict and getConflict, which this one lacks.
     */
    public static class DataOrConflict<T> {
        private final T data;

        DataOrConflict(T data) {
            this.data = data;
        }

        public T getData() {
            return data;
        }
    }

    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound) {
        String key = account.getId() + "/" + name;
        byte[] bytes;
        synchronized (SAVED) {
            if (!OPEN.add(key)) {
                return Tasks.forResult(new DataOrConflict<>(null));
            }
            bytes = SAVED.get(key);
            if (bytes == null && createIfNotFound) {
                bytes = new byte[0];
                SAVED.put(key, bytes);
            } else if (bytes == null) {
                OPEN.remove(key);
            }
        }
        if (bytes == null) {
            return Tasks.forException(new FileNotFoundException("No saved game " + name));
        }
        return Tasks.forResult(new DataOrConflict<>(new Snapshot(key, bytes)));
    }

    /**
     * The conflict policy is ignored here, whereas Play Games uses it to resolve a conflict before
     * the saved game is returned.
     */
    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy) {
        return open(name, createIfNotFound);
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        synchronized (SAVED) {
            SAVED.put(snapshot.getKey(), snapshot.getSnapshotContents().bytes());
            OPEN.remove(snapshot.getKey());
        }
        return Tasks.forResult(new SnapshotMetadata(change.getDescription()));
    }

    public Task<Void> discardAndClose(Snapshot snapshot) {
        synchronized (SAVED) {
            OPEN.remove(snapshot.getKey());
        }
        return Tasks.forResult(null);
    }
}
