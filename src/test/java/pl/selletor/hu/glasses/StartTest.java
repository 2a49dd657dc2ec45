package pl.selletor.hu.glasses;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.selletor.hu.glasses.stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashStartsServiceAndOpensMainScreenWithItsFragments() {
        MainActivity activity = Host.start();

        assertTrue(activity.getFragmentManager().findFragmentById(R.id.main_fragment) instanceof WebFragment);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.slide_fragment) instanceof PlayStateFragment);
    }
}
