/*
 * A lazily created singleton around one RequestQueue; addToRequestQueue hands each request
 * straight to it.
 */
package unnamed;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

/**
 * The app's one Volley request queue.
 */
public class VolleyRequestQueue {
    private static VolleyRequestQueue instance;

    private final RequestQueue requestQueue;

    private VolleyRequestQueue(Context context) {
        // Only the application context is kept, so the queue does not hold the first caller's
        // activity.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Once the instance exists, the context passed here is ignored.
     */
    public static synchronized VolleyRequestQueue getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyRequestQueue(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
