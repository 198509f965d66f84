// Stand-in for Play Games' Snapshot: an opened saved game.
package com.google.android.gms.games.snapshot;

public class Snapshot {
    private final String key;
    private final SnapshotContents contents;

    public Snapshot(String key, byte[] bytes) {
        this.key = key;
        this.contents = new SnapshotContents(bytes);
    }

    /**
     * The library's Snapshot has no getKey.
     */
    public String getKey() {
        return key;
    }

    public SnapshotContents getSnapshotContents() {
        return contents;
    }
}
