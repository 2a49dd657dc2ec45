package pl.selletor.hu.glasses.stubs;

import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import pl.selletor.hu.glasses.MainActivity;
import pl.selletor.hu.glasses.R;

/**
 * Starts the app under Robolectric, its host, and prints what the main screen shows. Run by the
 * README's start command; surefire's default run does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity activity = Host.start();
        ListView list = (ListView) activity.findViewById(R.id.listViewPlay);
        Host.await("the glasses' playlist", () -> list.getAdapter().getCount() == 5
                && !((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textViewMainTitle)).getText().toString().isEmpty());
        MenuItem connect = ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_connect);
        Host.await("the connected icon", () -> iconName(activity, connect).equals("bt_icon"));

        System.out.println("Toolbar: " + activity.getSupportActionBar().getTitle());
        System.out.println("Connection icon: " + iconName(activity, connect));
        WebView webView = (WebView) activity.getFragmentManager().findFragmentById(R.id.main_fragment).getView();
        System.out.println("Web portal: " + Shadows.shadowOf(webView).getLastLoadedUrl());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("Playlist " + (i + 1) + ": " + text(row, R.id.textViewMainTitle) + " | "
                    + text(row, R.id.textViewSubtitle) + " | " + text(row, R.id.textViewSubtitle2)
                    + (list.getAdapter().isEnabled(i) ? "" : " (empty)"));
        }
        System.out.println("Selected: " + text(activity.getWindow().getDecorView(), R.id.play_title2));
    }

    public static String iconName(MainActivity activity, MenuItem item) {
        int id = Shadows.shadowOf(item.getIcon()).getCreatedFromResId();
        return id == -1 ? "none" : activity.getResources().getResourceEntryName(id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
