/*
 * Robolectric tests for EdgeSliderService. Each test builds a fresh service with create(), reads
 * the views it added through the shadow window manager, and drives it by dispatching MotionEvents
 * straight to its edge strip views. Settings come from the default shared preferences. Brightness,
 * volume, vibration, toasts and the foreground notification are read back through Robolectric
 * shadows. The @Before step enables the left edge and grants the overlay permission, so every test
 * starts with one working strip unless it changes those.
 */
package com.privetro.edgeslider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import app.listeners.RestoreSliderTask;
import app.listeners.TouchTimerTask;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Jobs E1 to E8 of the service, with touches dispatched to the strips it added to the window. */
@RunWith(RobolectricTestRunner.class)
public class EdgeSliderServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final AudioManager audio = app.getSystemService(AudioManager.class);

    @Before
    public void leftEdgeWithOverlay() {
        prefs.edit().putBoolean("b_edge_L", true).commit();
        ShadowSettings.setCanDrawOverlays(true);
    }

    private static EdgeSliderService create() {
        // Only onCreate runs here; the service gets no onStartCommand call.
        return Robolectric.buildService(EdgeSliderService.class).create().get();
    }

    private static List<View> windowViews(EdgeSliderService service) {
        // Lists the views the service currently has added to its window manager, so a removed view
        // shows up as a missing entry.
        return ((ShadowWindowManagerImpl) Shadow.extract(service.windowManager)).getViews();
    }

    private boolean receiverRegistered(EdgeSliderService service) {
        // Compares by identity with the receiver instance the service holds.
        return shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver == service.touchTimerReceiver);
    }

    private static void touch(View strip, int action, float x, float y) {
        // Down time and event time are 0 and there is no meta state; only the action and
        // coordinates vary.
        strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void drag(EdgeSliderService service, float fromY, float toY) {
        // A full gesture on the left strip at x=0. All three events go to the same view, in order.
        touch(service.leftEdgeView, MotionEvent.ACTION_DOWN, 0, fromY);
        touch(service.leftEdgeView, MotionEvent.ACTION_MOVE, 0, toY);
        touch(service.leftEdgeView, MotionEvent.ACTION_UP, 0, toY);
    }

    private int brightness() {
        return Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
    }

    @Test
    public void create_postsTheNotificationOnItsChannel_addsTheEnabledStrips() {
        // Without the overlay permission no strip is added at all.
        ShadowSettings.setCanDrawOverlays(false);
        assertTrue(windowViews(create()).isEmpty());

        ShadowSettings.setCanDrawOverlays(true);
        prefs.edit().putBoolean("b_edge_R", true).commit();
        EdgeSliderService service = create();
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("ch_nrm"));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Notification id, channel, icon, title and tap target (MainActivity) are checked as fixed
        // values.
        assertEquals(80, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("ch_nrm", notification.getChannelId());
        assertEquals(R.drawable.notif_icon_b, notification.icon);
        assertEquals("EdgeSlider", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(windowViews(service).contains(service.leftEdgeView));
        assertTrue(windowViews(service).contains(service.rightEdgeView));
        // The service's touchTimerReceiver is already registered with the application by the time
        // create returns.
        assertTrue(receiverRegistered(service));
    }

    @Test
    public void volumeDrag_showsTheIndicator_setsMusicVolumeClamped_vibrates() {
        prefs.edit().putBoolean("b_vibration", true).commit();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        EdgeSliderService service = create();
        View strip = service.leftEdgeView;
        // Starting at mid-height leaves room to move both up and down. The volume starts at 5, on
        // a stream that clamps at 15 here.
        float y = service.screenHeight / 2f;
        touch(strip, MotionEvent.ACTION_DOWN, 0, y);
        assertTrue(windowViews(service).contains(service.valueView));
        TextView number = service.valueView.findViewById(R.id.tvUi);
        assertEquals("5", number.getText().toString());

        // Moving up by a fifth of the screen height takes the volume from 5 to 13. The bar shows
        // 13 * 100 / 15, which integer division makes 86.
        touch(strip, MotionEvent.ACTION_MOVE, 0, y - service.screenHeight / 5f);
        assertEquals(13, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("13", number.getText().toString());
        assertEquals(13 * 100 / 15, ((ProgressBar) service.valueView.findViewById(R.id.pbUi)).getProgress());
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        // A full screen height up or down overshoots, and the volume is clamped to 15 and to 0.
        touch(strip, MotionEvent.ACTION_MOVE, 0, y - service.screenHeight);
        assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        touch(strip, MotionEvent.ACTION_MOVE, 0, y + service.screenHeight);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        touch(strip, MotionEvent.ACTION_UP, 0, y);
        assertFalse(windowViews(service).contains(service.valueView));

        // The same service stops adding the indicator once s_Vol_indicator is false. This shows
        // the option is read per touch, not only in onCreate.
        prefs.edit().putBoolean("s_Vol_indicator", false).commit();
        touch(strip, MotionEvent.ACTION_DOWN, 0, y);
        assertFalse(windowViews(service).contains(service.valueView));
        touch(strip, MotionEvent.ACTION_UP, 0, y);
    }

    @Test
    public void brightnessDrag_linearOrExponential_clamped_needsWriteSettings() {
        // option_set_L 1 puts the left strip in brightness mode. This first case has only
        // briRange_detected (1000) and the exponential curve.
        prefs.edit().putInt("option_set_L", 1).putInt("briRange_detected", 1000).putBoolean("s_Bri_exponential", true).commit();
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 10);
        EdgeSliderService service = create();
        float y = service.screenHeight / 2f;
        drag(service, y, y - service.screenHeight / 5f);
        assertEquals(630, brightness());

        // Linear case with s_briRange 1023 given as a string. A fifth of the height up from 100
        // gives 100 + (int)(0.2 * 1023 * 2.8) = 100 + 572 = 672.
        prefs.edit().putString("s_briRange", "1023").putBoolean("s_Bri_exponential", false).commit();
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        service = create();
        drag(service, y, y - service.screenHeight / 5f);
        assertEquals(100 + (int) (0.2f * 1023 * 2.8f), brightness());
        drag(service, y, y - service.screenHeight);
        assertEquals(1023, brightness());
        drag(service, y, y + service.screenHeight);
        // The bottom clamp is 1, not 0.
        assertEquals(1, brightness());

        // Once WRITE_SETTINGS is denied, even a full upward drag leaves the brightness at 1.
        MainActivityTest.denyWriteSettings(app);
        service = create();
        drag(service, y, y - service.screenHeight);
        assertEquals(1, brightness());
    }

    @Test
    public void splitModes_pickVolumeOrBrightnessByWhereTheTouchStarts() {
        // Each row is {option_set_L, volume expected 10 px above edgeThresholdY, volume expected
        // 10 px below}. Mode 2 gives volume on the upper part and brightness on the lower; mode 3
        // is the reverse.
        int[][] cases = {{2, 1, 0}, {3, 0, 1}};
        for (int[] c : cases) {
            prefs.edit().putInt("option_set_L", c[0]).commit();
            EdgeSliderService service = create();
            // Start and end share the same y, so only where the touch starts decides the mode.
            drag(service, service.edgeThresholdY - 10, service.edgeThresholdY - 10);
            assertEquals(c[1] == 1, service.volumeMode);
            drag(service, service.edgeThresholdY + 10, service.edgeThresholdY + 10);
            assertEquals(c[2] == 1, service.volumeMode);
        }
    }

    @Test
    public void volumeWorkaround_loopsASilentSoundDuringTheDrag() {
        // Every media source reports a 500 ms length. The 700 ms idle therefore runs past the end,
        // and a player still playing shows that it loops.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        prefs.edit().putBoolean("s_volumeWorkaround", true).commit();
        EdgeSliderService service = create();
        touch(service.leftEdgeView, MotionEvent.ACTION_DOWN, 0, 100);
        assertTrue(EdgeSliderService.silencePlayer.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertTrue(EdgeSliderService.silencePlayer.isPlaying());
        touch(service.leftEdgeView, MotionEvent.ACTION_UP, 0, 100);
        // The static player field is set to null when the finger lifts.
        assertNull(EdgeSliderService.silencePlayer);
    }

    @Test
    public void horizontalSwipe_disablesTheStrip_restoreTaskPutsItBack() {
        prefs.edit().putBoolean("s_GestureDisable", true).commit();
        EdgeSliderService service = create();
        touch(service.leftEdgeView, MotionEvent.ACTION_DOWN, 0, 100);
        // A sideways move beyond swipeThreshold is the disable gesture, which is enabled by
        // s_GestureDisable.
        touch(service.leftEdgeView, MotionEvent.ACTION_MOVE, service.swipeThreshold + 10, 100);
        touch(service.leftEdgeView, MotionEvent.ACTION_UP, service.swipeThreshold + 10, 100);
        assertFalse(windowViews(service).contains(service.leftEdgeView));
        assertEquals("EdgeSlider -L- DISABLED for 10s ", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.notif_icon_l_dis, shadowOf(service).getLastForegroundNotification().icon);

        // Index 0 is the left strip, matching edgeDisabled[0]. The task runs on the test thread,
        // and the idle lets whatever it posted to the main looper finish before the checks.
        new RestoreSliderTask(service, 0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(windowViews(service).contains(service.leftEdgeView));
        assertFalse(service.edgeDisabled[0]);
        // Putting the strip back also vibrates and switches the notification icon back from the
        // disabled one.
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertEquals(R.drawable.notif_icon_l, shadowOf(service).getLastForegroundNotification().icon);
    }

    @Test
    public void touchTimer_removesTheIndicator_keepsTheStripWorking() {
        EdgeSliderService service = create();
        touch(service.leftEdgeView, MotionEvent.ACTION_DOWN, 0, 100);
        // The task runs directly on the test thread; the idle then runs anything it posted before
        // the indicator is checked.
        new TouchTimerTask(service).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(windowViews(service).contains(service.valueView));
        touch(service.leftEdgeView, MotionEvent.ACTION_UP, 0, 100);
        // A later touch shows the indicator again, so the timer removed it only for the current
        // gesture.
        touch(service.leftEdgeView, MotionEvent.ACTION_DOWN, 0, 100);
        assertTrue(windowViews(service).contains(service.valueView));
        touch(service.leftEdgeView, MotionEvent.ACTION_UP, 0, 100);
    }

    @Test
    public void rotation_updatesTheStrips_destroyRemovesEverything() {
        ServiceController<EdgeSliderService> controller = Robolectric.buildService(EdgeSliderService.class).create();
        EdgeSliderService service = controller.get();
        int portraitHeight = service.leftEdgeParams.height;
        RuntimeEnvironment.setQualifiers("+land");
        // The landscape configuration is handed to the service directly.
        service.onConfigurationChanged(app.getResources().getConfiguration());
        assertTrue(service.leftEdgeParams.height < portraitHeight);
        // The view's own layout params must match the stored ones, so the window itself was
        // updated, not just the field.
        assertEquals(service.leftEdgeParams.height, service.leftEdgeView.getLayoutParams().height);

        // Destroying the service removes every added view, unregisters the receiver and stops the
        // foreground state.
        controller.destroy();
        assertTrue(windowViews(service).isEmpty());
        assertFalse(receiverRegistered(service));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
