package br.com.beltavel.msx2cas;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: launches the app under Robolectric from InitActivity, as the launcher
 * does, and prints what the main screen lists. Surefire runs it only when named with -Dtest.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The intent InitActivity opened is reused to build MainActivity. Nothing is asserted
        // here; the output is only printed.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, InitActivityTest.launch()).setup().get();
        System.out.println("Main screen: " + ((TextView) main.findViewById(R.id.currentPath)).getText());
        ListView list = main.findViewById(R.id.itemListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + list.getAdapter().getItem(i));
        }
    }
}
