package unnamed;

import android.util.DisplayMetrics;
import android.util.Log;

import it.dt.scopa.ui.CustomApplication;

/**
 * Utility class for display-related calculations.
 */
public class DisplayUtils {

    /**
     * Calculates the diagonal length of the screen in inches.
     * 
     * @return the screen diagonal in inches, or 0.0 if unable to compute
     */
    public static double getScreenDiagonal() {
        double diagonal = 0.0;

        try {
            DisplayMetrics dm = CustomApplication.getAppContext().getResources().getDisplayMetrics();
            int width_pixels = dm.widthPixels;
            int height_pixels = dm.heightPixels;
            float density = dm.density;

            // A density of 0 returns 0.0, the same value as the failure path.
            if (density == 0f) {
                return 0.0;
            }

            float w = width_pixels;
            float h = height_pixels;
            float xdpi = dm.xdpi; // Physical density of the display.
            float ydpi = dm.ydpi;

            // A zero dpi on either axis leaves the diagonal at 0.0. Example: 1080x1920 px at 400
            // dpi is 2.7 x 4.8 in, giving a diagonal of about 5.51 in.
            if (xdpi != 0 && ydpi != 0) {
                float width_inches = w / xdpi;
                float height_inches = h / ydpi;
                diagonal = Math.sqrt(width_inches * width_inches + height_inches * height_inches);
            }

        } catch (Throwable ex) {
            Log.e("Scopa", "Failed getDiagonal() to compute screen size", ex);
            ex.printStackTrace();
        }

        return diagonal;
    }

}
