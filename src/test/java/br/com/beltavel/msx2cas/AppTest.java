/*
 * Base class for the Robolectric screen tests. Before each test it points the cache_dir preference
 * at the app's cache directory, drops the static billing manager, sets no owned purchases and
 * empties the catalog registry, so no test sees another's state. Its helpers write files, pump the
 * main looper until a condition holds, catch the next screen started, and tap or read list rows.
 * Subclasses depend on app and cacheDir being set by resetApp before the test body runs.
 */
package br.com.beltavel.msx2cas;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import app.billing.BillingManager;
import app.billing.ConverterRegistry;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: a fresh app state for each test, and ways to drive and read the screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    public Application app;
    public File cacheDir;

    @Before
    public void resetApp() {
        app = RuntimeEnvironment.getApplication();
        cacheDir = app.getCacheDir();
        // commit() writes at once, so code that reads the preference later in the same test
        // already sees the path.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("cache_dir", cacheDir.getAbsolutePath()).commit();
        BillingManager.instance = null;
        BillingClient.setOwnedPurchasesForTesting(Collections.emptyList());
        ConverterRegistry.catalogs.clear();
    }

    public static File write(File file, byte[] content) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    /** Runs the main looper until the condition holds, letting background tasks finish. */
    public static void waitFor(String what, Supplier<Boolean> condition) throws InterruptedException {
        boolean done = condition.get();
        // At most 400 rounds of 25 ms. The real sleep gives other threads time to run, and idleFor
        // advances the paused main looper's clock, so a condition that never holds fails after
        // about 10 seconds. A condition that already holds costs no wait.
        for (int i = 0; i < 400 && !done; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            done = condition.get();
        }
        assertTrue(what, done);
    }

    /** The next screen that the activity, or a task with its base context, starts. */
    public Intent nextStarted(Activity from) throws InterruptedException {
        // A one-element array, because the lambda cannot assign a local variable.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns. The activity is checked first,
        // then the application, which records starts made from the application context.
        waitFor("a screen starts", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null
                || (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Taps a row of a list once it is laid out. */
    public static void tap(ListView listView, int position) {
        // Runs pending looper work first, so the adapter rows exist before the click.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(listView).performItemClick(position);
    }

    public static List<String> rows(ListView listView) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            // String.valueOf turns each adapter item into its display text; a null item becomes
            // "null".
            rows.add(String.valueOf(listView.getAdapter().getItem(i)));
        }
        return rows;
    }
}
