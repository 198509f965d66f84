// Stand-in for Play Games' SnapshotMetadata: what a committed saved game says of itself.
package com.google.android.gms.games.snapshot;

public class SnapshotMetadata {
    private final String description;

    public SnapshotMetadata(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
