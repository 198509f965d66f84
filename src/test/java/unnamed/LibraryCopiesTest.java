/*
 * Robolectric checks on helper classes of the unnamed package and on a few library classes. Each
 * test builds one object, drives it through a short sequence and asserts a single observable
 * outcome, such as map views writing through, pool order, header conversion, solver row
 * bookkeeping, tinted drawing, transaction step order, cache eviction and notification listing.
 * Tests that draw pixels need native graphics.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.RuntimeEnvironment;

import com.android.volley.Header;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.DiskBasedCache;
import com.google.android.datatransport.runtime.scheduling.persistence.RethrowFunction;
import com.google.android.datatransport.runtime.synchronization.SynchronizationException;
import com.google.android.gms.internal.base.zak;
import com.google.firebase.components.ComponentRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class LibraryCopiesTest {

    @Test
    public void arrayMapViewsReadAndWriteTheMap() {
        ArrayMap<String, Integer> map = new ArrayMap<>();
        // A TreeMap feeds the keys in sorted order a, b, c.
        map.putAll(new TreeMap<>(Map.of("a", 1, "b", 2, "c", 3)));
        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            // setValue on an entry writes through to the map, so b becomes 20.
            entry.setValue(entry.getValue() * 10);
        }
        assertEquals(Integer.valueOf(20), map.get("b"));
        // Removing a key through the keySet view removes it from the map.
        map.keySet().remove("a");
        assertTrue(map.values().contains(30));
        assertFalse(map.containsKey("a"));
        // retainAll reports true because b was dropped, leaving only c at 30.
        assertTrue(map.retainAll(List.of("c")));
        assertEquals(Map.of("c", 30), new TreeMap<>(map));
    }

    @Test
    public void boundedPoolKeepsAtMostItsSizeLastInFirstOut() {
        // Capacity 3. a and b fit, and releaseAll adds only c before the pool is full, so d, e and
        // f are refused. acquire then returns the most recent first: c, b, a, then null.
        BoundedPool<String> pool = new BoundedPool<>(3);
        assertTrue(pool.release("a"));
        assertTrue(pool.release("b"));
        pool.releaseAll(new String[] {"c", "d", "e"}, 3);
        assertFalse(pool.release("f"));
        assertEquals("c", pool.acquire());
        assertEquals("b", pool.acquire());
        assertEquals("a", pool.acquire());
        assertNull(pool.acquire());
    }

    @Test
    public void componentRegistrarProviderGivesItsRegistrar() {
        ComponentRegistrar registrar = Collections::emptyList;
        assertSame(registrar, new ComponentRegistrarProvider(registrar).get());
    }

    @Test
    public void mutableLiveDataStoresTheValueSet() {
        MutableLiveData<String> data = new MutableLiveData<>();
        List<String> seen = new ArrayList<>();
        // setValue delivers to the forever observer right away, so seen holds "x" before the
        // checks.
        data.observeForever(seen::add);
        data.setValue("x");
        assertEquals("x", data.getValue());
        assertEquals(List.of("x"), seen);
    }

    @Test
    public void networkResponseTurnsHeadersIntoAListAndBack() {
        // TreeMap orders "Content-Type" before "ETag", which fixes the order of the expected
        // header list.
        Map<String, String> headers = new TreeMap<>(Map.of("Content-Type", "text/plain", "ETag", "1"));
        NetworkResponse response = new NetworkResponse("body".getBytes(), headers);
        assertEquals(List.of(new Header("Content-Type", "text/plain"), new Header("ETag", "1")), response.allHeaders);
        Map<String, String> back = NetworkResponse.convertToHeaderMap(response.allHeaders);
        // The header map built back from the list is looked up with a lowercase key, so its
        // lookups ignore case.
        assertEquals("1", back.get("etag"));
        assertNull(NetworkResponse.convertToHeaderList(null));

        // The arguments are status 404, the body, not-modified false, 120 ms of network time and
        // the same headers.
        NetworkResponse notFound = new NetworkResponse(404, "gone".getBytes(), false, 120, response.allHeaders);
        assertEquals(404, notFound.statusCode);
        assertEquals(120, notFound.networkTimeMs);
    }

    @Test
    public void packageManagerHelperDisablesAComponent() {
        Context context = RuntimeEnvironment.getApplication();
        // Disables the component named after this test class. Robolectric's package manager then
        // reports it as disabled.
        PackageManagerHelper.setComponentEnabled(context, LibraryCopiesTest.class, false);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, context.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(context, LibraryCopiesTest.class.getName())));
    }

    @Test
    public void rethrowFunctionWrapsTheCause() {
        RuntimeException cause = new RuntimeException("timeout");
        try {
            RethrowFunction.INSTANCE.apply(cause);
            // Reached only if apply returns normally. The expected path throws a
            // SynchronizationException that carries the original cause.
            fail();
        } catch (SynchronizationException e) {
            assertSame(cause, e.getCause());
        }
    }

    @Test
    public void variableRowAddsFindsAndRemovesVariables() {
        VariableCache cache = new VariableCache();
        SolverVariable x = variable(cache, 1);
        SolverVariable y = variable(cache, 2);
        ScoreDecrementAction row = new ScoreDecrementAction(cache);
        // Adding x twice sums its values, 3 + 1 = 4, and keeps the count at 2. x is reported at
        // position 0 even though y was added first.
        row.variables.addVariable(y, 2f, true);
        row.variables.addVariable(x, 3f, true);
        row.variables.addVariable(x, 1f, true);
        assertEquals(2, row.variables.count);
        assertSame(x, row.variables.getVariableAt(0));
        assertEquals(4f, row.variables.getVariableValue(x), 0f);
        assertTrue(x.rows.contains(row));
        row.removeVariable(x);
        assertFalse(row.variables.containsVariable(x));
        assertEquals(-1, x.usageCount);
        assertEquals(1, y.usageCount);
    }

    /**
     * Registers the variable in the cache array at the index of its own id.
     */
    private static SolverVariable variable(VariableCache cache, int id) {
        SolverVariable variable = new SolverVariable();
        variable.id = id;
        cache.variables[id] = variable;
        return variable;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tintDrawableStateDrawsTheWrappedDrawableTinted() {
        // Wraps a red ColorDrawable's state with a blue tint. The drawable built from it paints
        // the centre pixel pure blue, so the tint covers the red.
        TintDrawableState state = new TintDrawableState(null);
        state.wrappedState = new ColorDrawable(Color.RED).getConstantState();
        state.tintList = ColorStateList.valueOf(Color.BLUE);
        Drawable drawable = state.newDrawable();
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 4, 4);
        drawable.draw(new Canvas(bitmap));
        assertEquals(Color.BLUE, bitmap.getPixel(2, 2));
    }

    @Test
    public void transactionTemplateBindsCommitsAndEndsInOrder() {
        List<String> steps = new ArrayList<>();
        // The factory returns a transaction whose commit logs "commit". When the step throws, the
        // log shows the end step but no commit, and the exception reaches the caller.
        TransactionTemplate<String> template = new TransactionTemplate<String>(() -> () -> steps.add("commit")) {
            @Override
            public void executeInTransaction(Transaction tx, String input) {
                steps.add("bind " + input);
                if (input.equals("bad")) throw new IllegalStateException();
            }

            @Override
            public void endTransaction(Transaction tx) {
                steps.add("end");
            }
        };
        template.execute("row");
        try {
            template.execute("bad");
            fail();
        } catch (IllegalStateException expected) {
        }
        assertEquals(List.of("bind row", "commit", "end", "bind bad", "end"), steps);
    }

    @Test
    public void volleyStartsAQueueWithADiskCache() {
        RequestQueue queue = Volley.newRequestQueue(RuntimeEnvironment.getApplication());
        assertTrue(queue.getCache() instanceof DiskBasedCache);
        // Stopped before the test ends, so any threads the queue runs end with it.
        queue.stop();
    }

    @Test
    public void zakKeepsTenDrawables() {
        zak cache = new zak();
        // Eleven drawables under keys 0 to 10. Only ten are kept, and the first key, 0, is the one
        // dropped.
        for (int i = 0; i < 11; i++) cache.put(i, new ColorDrawable(i));
        assertEquals(10, cache.size());
        assertNull(cache.get(0));
    }

    @Test
    public void notificationUtilsListsTheShownNotifications() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The notification needs an existing channel and a small icon to be posted. It is then
        // listed as the one active notification.
        manager.createNotificationChannel(new NotificationChannel("c", "c", NotificationManager.IMPORTANCE_DEFAULT));
        manager.notify(7, new Notification.Builder(context, "c").setSmallIcon(android.R.drawable.ic_dialog_info).build());
        assertEquals(1, NotificationUtils.getActiveNotifications(manager).length);
    }
}
