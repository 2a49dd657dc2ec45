package pl.selletor.hu.glasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void splashStartsServiceAndOpensMainScreenWithItsFragments() {
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.main_fragment) instanceof WebFragment);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.slide_fragment) instanceof PlayStateFragment);
        assertEquals("bt_icon", connectionIcon());
    }
}
