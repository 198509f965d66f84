package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Build;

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
        // A null stack makes buildRequestQueue choose a default stack by SDK level.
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
            // SDK 9 and later use HurlStack. Older levels fall back to AndroidHttpClient.
            if( Build.VERSION.SDK_INT >= 9 ) {
                network = new BasicNetwork(new HurlStack());
            }
            else {
                // Pre-gingerbread uses AndroidHttpClient.
                String userAgent = "volley/0";
                // The user agent becomes "<package>/<versionCode>", e.g. "com.example.app/12". If
                // the package lookup fails, it stays "volley/0".
                try {
                    String packageName = context.getPackageName();
                    PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
                    userAgent = packageName + "/" + info.versionCode;
                }
                catch( PackageManager.NameNotFoundException e ) {
                }

                network = new BasicNetwork(new HttpClientStack(AndroidHttpClient.newInstance(userAgent)));
            }
        }
        else {
            // A supplied stack is used as given, whatever the SDK level.
            network = new BasicNetwork(stack);
        }

        return createQueue(context, network);
    }
}
