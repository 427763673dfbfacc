/*
 * Launches InitActivity as the launcher would. It checks that both raw catalogs get registered,
 * that the cache directory is stored in preferences, and that MainActivity opens next. StartApp
 * also uses launch().
 */
package br.com.beltavel.msx2cas;

import android.content.Intent;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import app.billing.ConverterRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InitActivityTest {

    /**
     * Starts the app as the launcher does and returns the intent InitActivity opens next.
     */
    public static Intent launch() throws InterruptedException {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        InitActivity init = Robolectric.buildActivity(InitActivity.class, launcher).setup().get();
        Intent next = null;
        // Polls up to 600 times at 50 ms (about 30 seconds), idling the main looper each time, so
        // work finishing on other threads can post back and start the next screen.
        for (int i = 0; i < 600 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(init).getNextStartedActivity();
        }
        assertNotNull("InitActivity opened no screen", next);
        return next;
    }

    @Test
    public void startRegistersCatalogsStoresCacheDirAndOpensMain() throws Exception {
        // This class does not extend AppTest, so it clears the registry itself; otherwise catalogs
        // left by an earlier test could satisfy the checks below.
        ConverterRegistry.catalogs.clear();
        Intent next = launch();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The registry is keyed by the raw resource id, written as a decimal string.
        assertTrue(ConverterRegistry.contains(String.valueOf(R.raw.msxromdb)));
        assertTrue(ConverterRegistry.contains(String.valueOf(R.raw.msxcaswavdb)));
        String cacheDir = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("cache_dir", null);
        assertEquals(RuntimeEnvironment.getApplication().getCacheDir().getAbsolutePath(), cacheDir);
    }
}
