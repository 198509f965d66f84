// Stand-in for the app's ad service, which is not rebuilt here: it shows no ad.
package unnamed;

public class AdsManager {
    private static AdsManager instance;

    public static synchronized AdsManager getInstance() {
        if (instance == null) {
            instance = new AdsManager();
        }
        return instance;
    }

    /** Where the ad service would show its match-start ad. */
    public void onMatchStart() {
    }
}
