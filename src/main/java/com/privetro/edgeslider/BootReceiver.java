/*
 * Restarts the edge slider service after the device boots, but only if the app may draw overlays
 * and the "swMaster" preference is on. Below API 23 the overlay check is skipped and the
 * permission counts as granted.
 */
package com.privetro.edgeslider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import util.PrefsNameHelper;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Both the standard boot action and the quick-boot action lead to the same start. Any
        // other action does nothing.
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")
                || intent.getAction().equals("android.intent.action.QUICKBOOT_POWERON")) {
            boolean canDrawOverlays = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                canDrawOverlays = Settings.canDrawOverlays(context.getApplicationContext());
            }
            if (canDrawOverlays) {
                SharedPreferences prefs = context.getSharedPreferences(PrefsNameHelper.getDefaultPrefsName(context), Context.MODE_PRIVATE);
                // The master switch defaults to off, so if the preference was never stored the
                // service stays stopped.
                if (prefs.getBoolean("swMaster", false)) {
                    Intent serviceIntent = new Intent(context, EdgeSliderService.class);
                    // From API 26 the start goes through startForegroundService rather than startService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ContextCompat.startForegroundService(context, serviceIntent);
                    } else {
                        context.startService(serviceIntent);
                    }
                }
            }
        }
    }
}
