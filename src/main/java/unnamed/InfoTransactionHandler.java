/*
 * Runs as a Firebase transaction on the info node, so doTransaction may be called more than once,
 * each time with the node's latest value. It writes the new text only into mutableData. onComplete
 * then reports to the shared GoogleGameManager: on commit it sets infoPlayerAdded and clears
 * abortCounter, and otherwise it passes randomMatch to abortAddInfoPlayer.
 */
package unnamed;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;

/**
 * Adds the local player's token to a game's info node: "none" becomes the token, other players'
 * tokens get it appended after "_scopa_", and a token already there is left as it is. A commit
 * marks the player added; anything else goes to GoogleGameManager's retry.
 */
public class InfoTransactionHandler implements Transaction.Handler {
    private final GoogleGameManager manager;
    private final boolean randomMatch;

    public InfoTransactionHandler(GoogleGameManager manager, boolean randomMatch) {
        this.manager = manager;
        this.randomMatch = randomMatch;
    }

    @Override
    public Transaction.Result doTransaction(MutableData mutableData) {
        String info = mutableData.getValue(String.class);
        // A missing value aborts instead of creating the node, so onComplete sees committed false
        // and the manager's retry runs.
        if (info == null) {
            return Transaction.abort();
        }
        String token = manager.buildParticipantToken();
        String displayName = manager.getDisplayNameUserPlayer();
        if (info.equals("none")) {
            mutableData.setValue(token);
        } else if (!("_scopa_" + info + "_scopa_").contains("_" + displayName + "_")) {
            mutableData.setValue(info + "_scopa_" + token);
        }
        // A name already present still returns success, so the unchanged value commits and the
        // player counts as added.
        return Transaction.success(mutableData);
    }

    @Override
    public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
        if (committed) {
            manager.infoPlayerAdded = true;
            manager.abortCounter = 0;
        } else {
            manager.abortAddInfoPlayer(randomMatch);
        }
    }
}
