// Stand-in for Firebase Realtime Database's Transaction: the handler a transaction runs and its result.
package com.google.firebase.database;

public class Transaction {

    public interface Handler {
        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    public static class Result {
        private final boolean success;

        private Result(boolean success) {
            this.success = success;
        }

        public boolean isSuccess() {
            return success;
        }
    }

    public static Result success(MutableData resultData) {
        // This ignores resultData and stores the data that doTransaction was handed, whereas
        // Firebase stores resultData.
        return new Result(true);
    }

    public static Result abort() {
        return new Result(false);
    }
}
