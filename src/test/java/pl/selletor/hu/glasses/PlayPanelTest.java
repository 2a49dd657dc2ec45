package pl.selletor.hu.glasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import pl.selletor.hu.glasses.stubs.Host;

public class PlayPanelTest extends AppTest {

    private int image(View button) {
        return shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId();
    }

    private void drag(int barId, int progress) {
        SeekBar bar = (SeekBar) activity.findViewById(barId);
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
        Host.settle();
    }

    @Test
    public void showsTheGlassesRowsAndSendsPlaySlotAndBars() {
        assertEquals("1. Tavaszi fények", text(row(0), R.id.textViewMainTitle));
        assertEquals("anna", text(row(0), R.id.textViewSubtitle));
        assertEquals("3:05", text(row(0), R.id.textViewSubtitle2));
        assertFalse(((ListView) activity.findViewById(R.id.listViewPlay)).getAdapter().isEnabled(4));
        assertEquals("1. Tavaszi fények", text(activity.getWindow().getDecorView(), R.id.play_title2));
        assertEquals(500, ((SeekBar) activity.findViewById(R.id.seekBarVolume)).getProgress());

        activity.findViewById(R.id.button_play).performClick();
        Host.await("stop image", () -> image(activity.findViewById(R.id.button_play)) == R.drawable.button_stop);
        assertEquals(1, glasses.isPlaying);

        row(2).findViewById(R.id.playListImageButton).performClick();
        Host.settle();
        assertEquals(2, glasses.slot);
        assertEquals("3. Őszi köd", text(activity.getWindow().getDecorView(), R.id.play_title2));

        activity.findViewById(R.id.button_play).performClick();
        Host.await("play image", () -> image(activity.findViewById(R.id.button_play)) == R.drawable.button_play);
        assertEquals(0, glasses.isPlaying);

        drag(R.id.seekBarVolume, 250);
        assertEquals(250, glasses.volume);
        drag(R.id.seekBarBass, 3);
        assertEquals(3, glasses.bass);
        assertEquals(9, glasses.bassFreq);
        drag(R.id.seekBarTreble, 2);
        assertEquals(-6, glasses.treble);
        drag(R.id.seekBarBrightness, 800);
        assertEquals(0.8f, glasses.brightness, 0.001f);
    }

    @Test
    public void reloadsMetadataWhenTheGlassesFlagNewMovies() {
        glasses.setRecord(4, 105, 14, 1690400000L, 75, "Új fény", "dora");
        glasses.updated = 1;
        activity.showPlayFragment();
        ((PlayStateFragment) activity.getFragmentManager().findFragmentById(R.id.slide_fragment)).refreshPlayState();
        Host.await("new row", () -> text(row(4), R.id.textViewMainTitle).equals("5. Új fény"));
        assertTrue(((ListView) activity.findViewById(R.id.listViewPlay)).getAdapter().isEnabled(4));
    }

    @Test
    public void moreSettingsButtonShowsAndHidesItsPanel() {
        View panel = activity.findViewById(R.id.moreSettingsPanel);
        activity.findViewById(R.id.moreSettingsButton).performClick();
        Host.idle(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, panel.getVisibility());
        activity.findViewById(R.id.moreSettingsButton).performClick();
        Host.idle(Duration.ofMillis(500));
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void slidingThePanelResizesTheSliderAndMovesTheDragView() {
        SlidingUpPanelLayout layout = (SlidingUpPanelLayout) activity.findViewById(R.id.sliding_up_layout);
        SlidingUpPanelLayout.PanelSlideListener listener = ReflectionHelpers.getField(layout, "mPanelSlideListener");
        View slider = activity.findViewById(R.id.slider_panel);
        int height = slider.getHeight();
        assertTrue(height > 0);

        listener.onPanelSlide(layout, 0.5f);
        assertEquals(height / 2, slider.getLayoutParams().height);
        listener.onPanelExpanded(layout);
        assertSame(activity.findViewById(R.id.collapse_layout), ReflectionHelpers.getField(layout, "mDragView"));
        listener.onPanelCollapsed(layout);
        assertSame(slider, ReflectionHelpers.getField(layout, "mDragView"));
    }
}
