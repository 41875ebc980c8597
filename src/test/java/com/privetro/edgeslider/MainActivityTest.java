/*
 * Robolectric tests for MainActivity. Each test opens a fresh activity, presses the views it
 * binds, then reads the default shared preferences, started or stopped activities and services,
 * shown dialogs and the drawables set on image views. Helpers fake the permission state (overlay,
 * notifications, and write settings through AppOps), whether EdgeSliderService is listed as
 * running, and which URLs resolve to an activity. Some tests set MainActivity's static on-resume
 * flags and rely on one resume consuming them. press, imageOf and denyWriteSettings are
 * package-visible so the other test classes reuse them.
 */
package com.privetro.edgeslider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.preference.PreferenceManager;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

/** Jobs M1 to M10 of the main screen, pressed through the views that MainActivity binds. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private static MainActivity open() {
        // setup runs create, start, post-create, resume and visible, so the activity's resume
        // logic has already run when a test reads its views.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void grantAll() {
        // These are the two grants the tests treat as enough to start the service. Write settings
        // stays allowed unless denyWriteSettings is called.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private void serviceRuns(boolean running) {
        // Only the component name is filled in. An empty list reports no running service.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, EdgeSliderService.class);
        shadowOf(app.getSystemService(ActivityManager.class))
                .setServices(running ? Collections.singletonList(info) : Collections.emptyList());
    }

    static void press(View view) {
        // The click happens while the view is in the pressed state, as after a finger tap;
        // compound buttons toggle inside performClick.
        view.setPressed(true);
        view.performClick();
        view.setPressed(false);
    }

    static int imageOf(ImageView view) {
        // Returns the resource id the drawable was created from, so images can be compared with
        // R.drawable values.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private String nextActivity() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Pops the next started activity. An explicit intent yields its class name, a view intent
        // yields its data URL, and an empty queue yields null. Each call consumes one entry.
        return intent == null ? null : intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getDataString();
    }

    private boolean restarted() {
        // Both calls pop their queues, so this is true only if both a stop and a start were
        // recorded since the last read.
        return shadowOf(app).getNextStoppedService() != null && shadowOf(app).getNextStartedService() != null;
    }

    @Test
    public void opens_savesDetectedRange_switchFollowsTheService() {
        MainActivity main = open();
        // Opening saves the detected brightness maximum, 255 here. The xdpi check pins the display
        // density the tests run with.
        assertEquals(255, prefs.getInt("briRange_detected", -1));
        assertFalse(main.masterSwitch.isChecked());
        assertEquals("Disabled", main.masterSwitch.getText().toString());
        assertEquals(420f, main.getResources().getDisplayMetrics().xdpi, 0f);

        grantAll();
        serviceRuns(true);
        // The switch shows on only with the permissions granted and the service listed as running.
        main = open();
        assertTrue(main.masterSwitch.isChecked());
        assertEquals("Enabled", main.masterSwitch.getText().toString());
    }

    @Test
    public void masterSwitch_startsOnlyWithPermissions_stops_saves() {
        MainActivity main = open();
        // Without permissions the press still saves swMaster true, but it opens GetPermissions
        // instead of starting the service.
        press(main.masterSwitch);
        assertEquals(GetPermissions.class.getName(), nextActivity());
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(prefs.getBoolean("swMaster", false));

        press(main.masterSwitch);
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertFalse(prefs.getBoolean("swMaster", true));

        grantAll();
        // With permissions the press starts EdgeSliderService directly, with no activity and no
        // dialog.
        press(main.masterSwitch);
        assertEquals(EdgeSliderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(nextActivity());
        assertTrue(prefs.getBoolean("swMaster", false));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void edgeBoxes_saveSides_keepOneOn_restartARunningService() {
        MainActivity main = open();
        // The defaults are left edge on and right edge off, with the right side masked and its
        // slider symbol hidden.
        assertTrue(main.edgeCheckLeft.isChecked());
        assertFalse(main.edgeCheckRight.isChecked());
        assertEquals(View.VISIBLE, main.maskRight.getVisibility());
        assertEquals(View.INVISIBLE, main.sliderSymbols[1].getVisibility());
        grantAll();
        serviceRuns(true);

        press(main.edgeCheckRight);
        assertTrue(prefs.getBoolean("b_edge_R", false));
        assertEquals(View.INVISIBLE, main.maskRight.getVisibility());
        assertEquals(View.VISIBLE, main.sliderSymbols[1].getVisibility());
        // A change while the service is listed as running stops it and starts it again.
        assertTrue(restarted());

        press(main.edgeCheckLeft);
        assertFalse(prefs.getBoolean("b_edge_L", true));
        assertEquals(View.VISIBLE, main.maskLeft.getVisibility());

        // Turning the right side off while the left is off re-checks the left side and saves it,
        // so one side always stays on.
        press(main.edgeCheckRight);
        assertTrue(main.edgeCheckLeft.isChecked());
        assertTrue(prefs.getBoolean("b_edge_L", false));
        assertFalse(prefs.getBoolean("b_edge_R", true));
    }

    @Test
    public void modeButtons_save_brightnessNeedsWriteSettings() {
        MainActivity main = open();
        grantAll();
        serviceRuns(true);
        // Mode buttons get a plain performClick. Value 1 for option_set_L is brightness mode.
        main.briButtons[0].performClick();
        assertEquals(1, prefs.getInt("option_set_L", 0));
        assertEquals(R.drawable.bn_bri_1, imageOf(main.briButtons[0]));
        assertEquals(R.drawable.ic_bri, imageOf(main.icons[0]));
        assertTrue(restarted());
        main.volButtons[1].performClick();
        main.briButtons[1].performClick();
        assertEquals(0, prefs.getInt("option_set_R", 0));

        denyWriteSettings(app);
        main = open();
        // Without write settings, a stored brightness mode (1) is shown as volume mode (0), while
        // the preference keeps 1.
        assertEquals(0, main.sideModes[0]);
        // Choosing the split mode then shows a dialog pointing to 'Modify system settings' and
        // changes neither the mode nor the preference.
        main.volBriButtons[0].performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("'Modify system settings'"));
        assertEquals(0, main.sideModes[0]);
        assertEquals(1, prefs.getInt("option_set_L", 0));
    }

    @Test
    public void edgePositionButtons_onlyInSingleModes() {
        MainActivity main = open();
        main.edgeHiButtons[0].performClick();
        // The high position is saved as 2 and swaps the normal icon for the high one.
        assertEquals(2, prefs.getInt("option_edge_L", 0));
        assertEquals(R.drawable.bn_edge_hi_1, imageOf(main.edgeHiButtons[0]));
        assertEquals(View.VISIBLE, main.iconsHigh[0].getVisibility());
        assertEquals(View.INVISIBLE, main.icons[0].getVisibility());

        main.briVolButtons[0].performClick();
        // Split mode hides the position row. A click on the low button then leaves both the saved
        // and the in-memory position at 2.
        assertEquals(View.INVISIBLE, main.edgeLayoutsA[0].getVisibility());
        main.edgeLoButtons[0].performClick();
        assertEquals(2, prefs.getInt("option_edge_L", 0));
        assertEquals(2, main.edgeModes[0]);
    }

    @Test
    public void optionBoxes_saveTheirKeys() {
        MainActivity main = open();
        grantAll();
        serviceRuns(true);
        CheckBox[] boxes = {main.doubleWidthCheck, main.volIndicatorCheck, main.briIndicatorCheck,
                main.sysVolUiCheck, main.vibrationCheck};
        String[] keys = {"b_DoubleWidth", "s_Vol_indicator", "s_Bri_indicator", "s_SysVolUI", "b_vibration"};
        for (int i = 0; i < boxes.length; i++) {
            // Each box must invert its saved value. The key is passed as the failure message, so a
            // miss names the key.
            boolean was = boxes[i].isChecked();
            press(boxes[i]);
            assertEquals(keys[i], !was, prefs.getBoolean(keys[i], was));
        }
        assertEquals(R.drawable.edge, imageOf(main.sliderSymbols[0]));
        assertTrue(restarted());
    }

    @Test
    public void ok_finishes_menu_opensSettings() {
        MainActivity main = open();
        main.findViewById(R.id.ivMenu).performClick();
        assertEquals(SettingsActivity.class.getName(), nextActivity());
        main.findViewById(R.id.bnOk).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void resume_withoutPermissions_switchesOff_andStopsTheService() {
        serviceRuns(true);
        prefs.edit().putBoolean("swMaster", true).commit();
        // Opening with swMaster stored as true but no permissions turns the switch off, saves
        // false and stops the listed service.
        MainActivity main = open();
        assertFalse(main.masterSwitch.isChecked());
        assertFalse(prefs.getBoolean("swMaster", true));
        assertNotNull(shadowOf(app).getNextStoppedService());

        prefs.edit().putInt("option_set_L", 1).putInt("option_set_R", 2).putBoolean("b_edge_R", true).commit();
        denyWriteSettings(app);
        // Without write settings both sides fall back to volume mode, including mode 2 on the
        // right, and the right side's position row stays visible.
        main = open();
        assertEquals(0, main.sideModes[0]);
        assertEquals(0, main.sideModes[1]);
        assertEquals(R.drawable.bn_vol_1, imageOf(main.volButtons[1]));
        assertEquals(View.VISIBLE, main.edgeLayoutsA[1].getVisibility());

        grantAll();
        serviceRuns(false);
        // With permissions and no listed service the switch is turned on. Clearing the start list
        // then shows that the resume alone starts the service again.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        press(controller.get().masterSwitch);
        shadowOf(app).clearStartedServices();
        controller.pause().resume();
        assertEquals(EdgeSliderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void resume_actsOnceOnTheSettingsFlags() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The flags are static, so they stay set across activity instances until a resume consumes
        // them.
        MainActivity.openPermissionsOnResume = true;
        MainActivity.showAboutOnResume = true;
        MainActivity.showProUpsellOnResume = true;
        controller.pause().resume();
        assertEquals(GetPermissions.class.getName(), nextActivity());
        // About is shown first and the Pro hint last; both are among the shown dialogs.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        AlertDialog about = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertTrue(shadowOf(about).getMessage().toString().startsWith("Version 1.0\n\n" + app.getString(R.string.strAboutInfo)));
        assertEquals(app.getString(R.string.str_hint_PRO_installation), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // A second resume adds no activity and no dialog, so each flag is cleared once it has been
        // acted on.
        controller.pause().resume();
        assertNull(nextActivity());
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    private void click(AlertDialog dialog, int button) {
        // getButton returns a button only after the dialog is shown. The idle runs anything the
        // click posts.
        dialog.show();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void denyWriteSettings(Application app) {
        // Sets the WRITE_SETTINGS app op to MODE_ERRORED for this uid and package, the state in
        // which writing system settings is refused.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
    }

    static void resolvable(Application app, String url) {
        // Makes a view intent for exactly this URL resolve to an activity, so its start succeeds
        // once checkActivities is on.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "viewer";
        info.activityInfo.name = "Viewer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
    }

    @Test
    public void dialogButtons_openTheirLinks_withFallbacks() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity.showAboutOnResume = true;
        MainActivity.showProUpsellOnResume = true;
        controller.pause().resume();
        AlertDialog about = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        AlertDialog pro = ShadowAlertDialog.getLatestAlertDialog();
        String app_page = "http://play.google.com/store/apps/details?id=com.privetro.edgeslider";
        String channel = "https://t.me/ExampleChannel/";
        String search = "https://play.google.com/store/search?q=pub:\"ExampleDeveloper\"";

        // Without activity checking, about's negative button opens the channel URL with the
        // package appended. Its neutral button opens the bare channel URL, and Pro's positive
        // button opens the app's store page.
        click(about, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(channel + "com.privetro.edgeslider", nextActivity());
        click(about, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(channel, nextActivity());
        click(pro, AlertDialog.BUTTON_POSITIVE);
        assertEquals(app_page, nextActivity());

        // From here, starts of unresolvable intents fail. The channel URLs no longer open, and the
        // buttons fall back: negative to the app page, neutral to the publisher search.
        shadowOf(app).checkActivities(true);
        resolvable(app, app_page);
        resolvable(app, search);
        click(about, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(app_page, nextActivity());
        click(about, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(search, nextActivity());
    }

    @Test
    public void start_warnsWhenTheOtherEditionIsInstalled() {
        PackageInfo other = new PackageInfo();
        // Having the other edition's package installed makes starting the service show a WARNING
        // dialog.
        other.packageName = "com.privetro.edgeslider.lite";
        shadowOf(app.getPackageManager()).installPackage(other);
        grantAll();
        press(open().masterSwitch);
        assertEquals("WARNING", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
