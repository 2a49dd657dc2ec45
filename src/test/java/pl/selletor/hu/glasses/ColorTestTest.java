/*
 * Checks that the menu opens the colour-test list, where row 1 reads "Zöld", and that tapping row
 * 1 sets the glasses' test colour to 0xFF00FF00. It also checks that the firmware-update menu item
 * is hidden while the screen is open and shown again after going back.
 */
package pl.selletor.hu.glasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import org.junit.Test;

import pl.selletor.hu.glasses.stubs.Host;

public class ColorTestTest extends AppTest {

    @Test
    public void menuOpensColourTestAndTheChosenColourReachesTheGlasses() {
        tapMenu(R.id.action_color_test);
        ListView list = (ListView) activity.findViewById(R.id.listView);
        assertEquals("Zöld", text(list.getAdapter().getView(1, null, list), android.R.id.text1));
        assertFalse(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_fw_update).isVisible());

        list.performItemClick(null, 1, 1);
        Host.await("test colour on the glasses", () -> glasses.testColor == 0xFF00FF00);

        activity.onBackPressed();
        Host.idle(java.time.Duration.ZERO);
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_fw_update).isVisible());
    }
}
