/*
 * Robolectric tests for two listener kinds. A TouchDispatcher of kind 2 should run the runnable
 * set on t2_2 when a press is held inside a showing popup. A SettingsCheckListener of kind 8
 * should pass checked changes on to the chip's onCheckedChangeListenerInternal. The runs counter
 * records each firing, and time is advanced by idling the main looper instead of waiting.
 */
package app.listeners;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import androidx.appcompat.widget.t2_2;

import com.google.android.material.chip.Chip;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs L1 and L2: the listener kinds that serve library views. */
@RunWith(RobolectricTestRunner.class)
public class LibraryViewListenersTest {
    /**
     * One-element array, so lambdas can change it. Each test gets a new instance, starting at 0.
     */
    private final int[] runs = {0};

    private void touchAndWait(TouchDispatcher dispatcher, View view, float x, boolean liftEarly) {
        dispatcher.onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        // A held press waits 250 ms before lifting and an early lift waits 100 ms. The 300 ms idle
        // after the lift lets any posted runnable run before the count is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(liftEarly ? 100 : 250));
        dispatcher.onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void popupKind_postsItsRunnableOnAHeldPressInsideAShowingPopup() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View anchor = activity.getWindow().getDecorView();
        t2_2 popup = new t2_2();
        popup.mPopup = new PopupWindow(new View(activity), 100, 50);
        popup.mHandler = new Handler(Looper.getMainLooper());
        popup.mResizePopupRunnable = () -> runs[0]++;
        TouchDispatcher dispatcher = new TouchDispatcher(2, popup);

        touchAndWait(dispatcher, anchor, 10, false);
        // The popup is not showing yet, so a held press posts nothing.
        assertEquals(0, runs[0]);

        popup.mPopup.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, 0);
        touchAndWait(dispatcher, anchor, 10, false);
        assertEquals(1, runs[0]);
        // Lifting after 100 ms is too short to count as a held press.
        touchAndWait(dispatcher, anchor, 10, true);
        assertEquals(1, runs[0]);
        // x=150 lies past the 100-pixel width of the popup content shown at 0,0, so this held
        // press posts nothing.
        touchAndWait(dispatcher, anchor, 150, false);
        assertEquals(1, runs[0]);
    }

    @Test
    public void chipKind_passesTheChangeToTheChipsOwnListener() {
        Chip chip = new Chip(RuntimeEnvironment.getApplication());
        chip.setOnCheckedChangeListener(new SettingsCheckListener(chip, 8));
        chip.setChecked(true);
        // The internal listener is set only after the first check. The count therefore covers just
        // the two later changes: unchecked adds 10 and checked adds 1, giving 11.
        chip.onCheckedChangeListenerInternal = (button, checked) -> runs[0] += checked ? 1 : 10;
        chip.setChecked(false);
        chip.setChecked(true);
        assertEquals(11, runs[0]);
    }
}
