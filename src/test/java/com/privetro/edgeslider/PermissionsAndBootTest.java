/*
 * Robolectric tests for the GetPermissions screen and for the app's boot broadcast handling. The
 * screen's three status icons are checked against the overlay, write-settings and notification
 * grants, both at start and after a resume. Its buttons are checked against the system settings
 * intents they start. Boot broadcasts are sent only to the app's own package, and the test reads
 * which service, if any, each one started.
 */
package com.privetro.edgeslider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

/** Jobs P1 and P2 of the permissions screen, and B1 of the boot receiver. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsAndBootTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Status icons are compared by the drawable resource they were created from.
     */
    private static int status(GetPermissions screen, int id) {
        return MainActivityTest.imageOf((ImageView) screen.findViewById(id));
    }

    @Test
    public void statusIcons_followThePermissions_recheckedOnResume() {
        ActivityController<GetPermissions> controller = Robolectric.buildActivity(GetPermissions.class).setup();
        GetPermissions screen = controller.get();
        // At start, overlay and notifications are not granted and write settings is allowed,
        // giving cross, check, cross. Row 3 follows the notification grant.
        assertEquals(R.drawable.icon_cross, status(screen, R.id.ivPermission_1_status));
        assertEquals(R.drawable.icon_check, status(screen, R.id.ivPermission_2_status));
        assertEquals(R.drawable.icon_cross, status(screen, R.id.ivPermission_3_status));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llPerm_3).getVisibility());

        // All three grants flip while the screen is paused, so the icons change only because
        // resume checks them again.
        controller.pause();
        ShadowSettings.setCanDrawOverlays(true);
        MainActivityTest.denyWriteSettings(app);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        controller.resume();
        assertEquals(R.drawable.icon_check, status(screen, R.id.ivPermission_1_status));
        assertEquals(R.drawable.icon_cross, status(screen, R.id.ivPermission_2_status));
        assertEquals(R.drawable.icon_check, status(screen, R.id.ivPermission_3_status));
    }

    @Test
    public void buttons_openTheSystemPages_backFinishes() {
        GetPermissions screen = Robolectric.buildActivity(GetPermissions.class).setup().get();
        screen.findViewById(R.id.bnPerm_candraw).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        // The package: URI opens this app's own page directly.
        assertEquals("package:com.privetro.edgeslider", intent.getDataString());
        screen.findViewById(R.id.bnPerm_modifysettings).performClick();
        intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, intent.getAction());
        assertEquals("package:com.privetro.edgeslider", intent.getDataString());
        screen.findViewById(R.id.bnPerm_notifications).performClick();
        intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        // The notification page takes the package as an extra instead of a URI.
        assertEquals("com.privetro.edgeslider", intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        screen.findViewById(R.id.bnBack).performClick();
        assertTrue(screen.isFinishing());
    }

    private Intent boot(String action) {
        // setPackage limits the broadcast to this app's receivers. The idle lets the receiver run,
        // and the return pops the next started service, or null if none.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void boot_startsTheServiceOnlyWhenEnabledAndPermitted() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("swMaster", true).commit();
        // swMaster alone is not enough: without the overlay permission nothing starts.
        assertNull(boot(Intent.ACTION_BOOT_COMPLETED));

        ShadowSettings.setCanDrawOverlays(true);
        // LOCKED_BOOT_COMPLETED starts nothing even when permitted, while BOOT_COMPLETED and the
        // quick-boot action both start the service.
        assertNull(boot(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        assertEquals(EdgeSliderService.class.getName(), boot(Intent.ACTION_BOOT_COMPLETED).getComponent().getClassName());
        assertEquals(EdgeSliderService.class.getName(), boot("android.intent.action.QUICKBOOT_POWERON").getComponent().getClassName());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("swMaster", false).commit();
        // With swMaster false, boot starts nothing.
        assertNull(boot(Intent.ACTION_BOOT_COMPLETED));
    }
}
