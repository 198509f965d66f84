package unnamed;

import android.content.Context;
import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * Helpers for creating a started request queue.
 */
public class Volley {


    /**
     * Creates a default instance of the worker pool and calls {@link RequestQueue#start()} on it.
     *
     * @param context A {@link Context} to use for creating the cache dir.
     * @return A started {@link RequestQueue} instance.
     */
    public static RequestQueue newRequestQueue(Context context) {
        // A null stack makes buildRequestQueue use the default HurlStack.
        return buildRequestQueue(context, null);
    }

    /**
     * Creates a default instance of the worker pool and calls {@link RequestQueue#start()} on it.
     *
     * @param context A {@link Context} to use for creating the cache dir.
     * @param network A {@link Network} for performing http requests.
     * @return A started {@link RequestQueue} instance.
     */
    public static RequestQueue createQueue(Context context, Network network) {
        // The cache lives in a "volley" subdirectory of the app cache dir. The queue is already
        // started when returned.
        File cacheDir = new File(context.getCacheDir(), "volley");


        RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir), network);
        queue.start();

        return queue;
    }

    /**
     * Cria o request queue a partir de um httpStack
     * @param context - context
     * @param stack - contrua o stack com a versao correta da sdk
     * @return o request queue
     */
    public static RequestQueue buildRequestQueue(Context context, HttpStack stack) {
        BasicNetwork network;
        if( stack == null ) {
            network = new BasicNetwork(new HurlStack());
        }
        else {
            // A supplied stack is used as given, whatever the SDK level.
            network = new BasicNetwork(stack);
        }

        return createQueue(context, network);
    }
}
