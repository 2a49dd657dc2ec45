package pl.selletor.hu.glasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import pl.selletor.hu.glasses.stubs.Host;

public class StartTest extends AppTest {

    @Test
    public void splashStartsServiceAndOpensMainScreenWithItsFragments() {
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.main_fragment) instanceof WebFragment);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.slide_fragment) instanceof PlayStateFragment);
        assertEquals("bt_icon", connectionIcon());
    }

    @Test
    public void aSplashStoppedBeforeItsTaskRunsOpensTheMainScreenWhenStartedAgain() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.clearNextStartedActivities();
        ActivityController<LogoActivity> logo = Robolectric.buildActivity(LogoActivity.class).setup();
        logo.pause().stop();
        Host.idle(Duration.ofMillis(300));
        assertNull(app.getNextStartedActivity());
        logo.start().resume();
        Host.idle(Duration.ofMillis(300));
        assertEquals(MainActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
    }
}
