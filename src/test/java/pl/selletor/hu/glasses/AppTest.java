/*
 * Base class for the Robolectric UI tests. Before each test it starts the app through the Host
 * stub and keeps the main activity and the simulated glasses. It also offers helpers that tap
 * toolbar menu items, read list rows and texts, and record broadcasts, and the subclasses build
 * their checks on these helpers.
 */
package pl.selletor.hu.glasses;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.selletor.hu.glasses.stubs.GlassesDevice;
import pl.selletor.hu.glasses.stubs.Host;
import pl.selletor.hu.glasses.stubs.StartApp;

/** Starts the app from its splash screen before each test, and taps what a user would tap. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected MainActivity activity;
    protected GlassesDevice glasses;

    @Before
    public void startApp() {
        // Runs before every test, so each test begins with a newly started activity.
        activity = Host.start();
        glasses = Host.glasses;
    }

    protected void tapMenu(int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        Host.idle(java.time.Duration.ZERO);
    }

    protected String connectionIcon() {
        return StartApp.iconName(activity, ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_connect));
    }

    protected View row(int position) {
        ListView list = (ListView) activity.findViewById(R.id.listViewPlay);
        // Builds the row afresh through the adapter with no recycled view, so it reflects the
        // adapter's current data even if the ListView has not redrawn.
        return list.getAdapter().getView(position, null, list);
    }

    /** Collects the "param" of each broadcast of the action that the app sends. */
    protected java.util.List<Integer> broadcasts(String action) {
        java.util.List<Integer> values = new java.util.ArrayList<>();
        // The receiver fills the returned list as broadcasts arrive. Callers must therefore
        // register before triggering the action, because broadcasts sent earlier are not recorded.
        activity.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, android.content.Intent intent) {
                values.add((Integer) intent.getSerializableExtra("param"));
            }
        }, new android.content.IntentFilter(action));
        return values;
    }

    /** The web portal's view on the main screen. */
    protected static android.webkit.WebView portal(MainActivity activity) {
        // This works because the portal fragment's view is the WebView itself.
        return (android.webkit.WebView) activity.getFragmentManager().findFragmentById(R.id.main_fragment).getView();
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
