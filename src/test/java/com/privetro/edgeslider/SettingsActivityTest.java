/*
 * Reaches the settings screen as a user does. Each test builds MainActivity, clicks its menu icon
 * and builds SettingsActivity from the intent that click started, then works on the fragment it
 * shows. The tests check the default values and the write to the shared file, the brightness-range
 * hand-off to a running EdgeSliderService through a static flag, and what each menu item does.
 * Those flags are static and outlive an activity, so clearFlags resets them after every test.
 */
package com.privetro.edgeslider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;

import androidx.preference.ListPreference;
import androidx.preference.TwoStatePreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import util.PrefsNameHelper;

/** Jobs S1 to S3 of the settings screen, as the main screen's menu icon starts it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Holds the activity built by the latest openSettings call, so tests can check isFinishing and
     * started intents after a click; each call replaces it.
     */
    private SettingsActivity settings;

    /**
     * Casts whatever fragment sits in android.R.id.content, so it relies on SettingsActivity
     * placing SettingsFragment there.
     */
    private SettingsActivity.SettingsFragment openSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ivMenu).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        return (SettingsActivity.SettingsFragment) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Without this reset, a flag raised by one test would still be true in the next test on the
     * same JVM.
     */
    @After
    public void clearFlags() {
        MainActivity.openPermissionsOnResume = MainActivity.showAboutOnResume = MainActivity.showProUpsellOnResume = false;
        EdgeSliderService.reloadBrightnessRange = false;
    }

    @Test
    public void showsItsOptions_savesToTheSharedFile() {
        SettingsActivity.SettingsFragment fragment = openSettings();
        // Nothing is saved yet, so these asserts pin the values the fragment shows by default.
        assertEquals("0", ((ListPreference) fragment.findPreference("s_briRange")).getValue());
        assertTrue(((TwoStatePreference) fragment.findPreference("s_Bri_exponential")).isChecked());
        assertFalse(((TwoStatePreference) fragment.findPreference("s_volumeWorkaround")).isChecked());
        TwoStatePreference gesture = fragment.findPreference("s_GestureDisable");
        assertFalse(gesture.isChecked());
        for (String key : new String[] {"permissions", "upgrade", "more_apps", "about"})
            assertNotNull(fragment.findPreference(key));

        // The click turns the switch from off to on. The read falls back to false, so true can
        // only come from the write to the file that PrefsNameHelper names.
        gesture.performClick();
        assertTrue(app.getSharedPreferences(PrefsNameHelper.getDefaultPrefsName(app), 0).getBoolean("s_GestureDisable", false));
    }

    @Test
    public void newBrightnessRange_reachesTheServiceOnItsNextBrightnessTouch() {
        // Committed before the service is created below, so the values are already on file when it
        // starts.
        app.getSharedPreferences(PrefsNameHelper.getDefaultPrefsName(app), 0).edit()
                .putBoolean("b_edge_L", true).putInt("option_set_L", 1).commit();
        // Robolectric's shadow makes Settings.canDrawOverlays return true for the service built
        // next.
        ShadowSettings.setCanDrawOverlays(true);
        EdgeSliderService service = Robolectric.buildService(EdgeSliderService.class).create().get();
        assertEquals(255, service.maxBrightness);

        SettingsActivity.SettingsFragment fragment = openSettings();
        ((TwoStatePreference) fragment.findPreference("s_volumeWorkaround")).performClick();
        // Changing an unrelated preference leaves the flag down, so only a change to s_briRange
        // raises it.
        assertFalse(EdgeSliderService.reloadBrightnessRange);
        ((ListPreference) fragment.findPreference("s_briRange")).setValue("1023");
        // The service is not told directly; it sees only this static flag.
        assertTrue(EdgeSliderService.reloadBrightnessRange);

        // A down and up pair at y 100 on the left edge is enough for the service to reload. The
        // range becomes 1023, from the saved "1023", and the flag is lowered again.
        service.leftEdgeView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 100, 0));
        service.leftEdgeView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 100, 0));
        assertEquals(1023, service.maxBrightness);
        assertFalse(EdgeSliderService.reloadBrightnessRange);
    }

    @Test
    public void items_setMainFlagsAndClose_moreAppsOpensTheChannel() {
        // Each item finishes the screen, so every check opens a new one.
        openSettings().findPreference("permissions").performClick();
        assertTrue(MainActivity.openPermissionsOnResume);
        assertTrue(settings.isFinishing());
        openSettings().findPreference("upgrade").performClick();
        assertTrue(MainActivity.showProUpsellOnResume);
        assertTrue(settings.isFinishing());
        openSettings().findPreference("about").performClick();
        assertTrue(MainActivity.showAboutOnResume);
        assertTrue(settings.isFinishing());

        // With no handler for the store search, the item falls back to the channel link and the
        // screen stays open.
        openSettings().findPreference("more_apps").performClick();
        assertFalse(settings.isFinishing());
        assertEquals("https://t.me/ExampleChannel/", shadowOf(settings).getNextStartedActivity().getDataString());

        // Once the search URI resolves and checkActivities(true) makes Robolectric check that
        // started intents resolve, the same item opens the store search instead.
        String search = "https://play.google.com/store/search?q=pub:\"ExampleDeveloper\"";
        MainActivityTest.resolvable(app, search);
        shadowOf(app).checkActivities(true);
        openSettings().findPreference("more_apps").performClick();
        assertEquals(search, shadowOf(settings).getNextStartedActivity().getDataString());
    }
}
