/*
 * A lazily created singleton holds one invitation at a time. registerInvitation overwrites all
 * four fields together, and reset returns them to the state of a fresh instance.
 */
package unnamed;

/**
 * The one pending invitation to an online game: who sent it, its game id and the id of the system
 * notification that shows it (-1 when it was shown inside the app).
 */
public class InvitationManager {
    private static InvitationManager instance;

    /**
     * -1 means no system notification, and isNotifica relies on it.
     */
    private int notificationId = -1;
    private String displayNamePlayer;
    private String idGame;
    private boolean inApp;

    /**
     * synchronized, so two threads asking first still share one instance.
     */
    public static synchronized InvitationManager getInstance() {
        if (instance == null) {
            instance = new InvitationManager();
        }
        return instance;
    }

    /** Keeps this invitation in place of any earlier one. */
    public void registerInvitation(int notificationId, String displayNamePlayer, String idGame, boolean inApp) {
        this.notificationId = notificationId;
        this.displayNamePlayer = displayNamePlayer;
        this.idGame = idGame;
        this.inApp = inApp;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public String getDisplayNamePlayer() {
        return displayNamePlayer;
    }

    public String getIdGame() {
        return idGame;
    }

    /** True when the invitation was shown as a system notification. */
    public boolean isNotifica() {
        // An in-app invitation never counts as a notification, even when it carries an id.
        return !inApp && notificationId != -1;
    }

    public void reset() {
        notificationId = -1;
        displayNamePlayer = null;
        idGame = null;
        inApp = false;
    }
}
