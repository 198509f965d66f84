// Stand-in for Play Games' SnapshotContents: the bytes of an opened saved game.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class SnapshotContents {
    private byte[] bytes;

    SnapshotContents(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public byte[] readFully() throws IOException {
        return bytes();
    }

    /** The bytes, for the client's commit, which cannot fail here. */
    public byte[] bytes() {
        return bytes.clone();
    }

    /**
     * This always succeeds here, whereas the library's writeBytes returns false when the write
     * fails.
     */
    public boolean writeBytes(byte[] content) {
        bytes = content.clone();
        return true;
    }
}
