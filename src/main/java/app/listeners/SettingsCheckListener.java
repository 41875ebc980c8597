/*
 * Handles checked-state changes for the main screen's controls and picks the action by kind. Most
 * kinds save one boolean preference through MainActivity's shared editor and apply it, and some
 * also start, stop or refresh the service through controlService. compoundButton.isPressed() tells
 * user taps apart from setChecked calls made in code. The left and right edge checkboxes re-enable
 * each other when both would be off. The last kind only forwards the event to a chip's own
 * internal listener.
 */
package app.listeners;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;

import com.privetro.edgeslider.GetPermissions;
import com.privetro.edgeslider.MainActivity;
import com.google.android.material.chip.Chip;

import androidx.core.content.ContextCompat;

public final class SettingsCheckListener implements CompoundButton.OnCheckedChangeListener {
    // cases: 0 = swMaster, 1 = swDoubleWidth, 2 = sVolume, 3 = sBrightness,
    // 4 = sSysVolUi, 5 = swVibration, 6 = checkLeft, 7 = checkRight, any other = Chip delegate
    public final int kind;

    // MainActivity, or the Chip for the delegate kind
    public final KeyEvent.Callback target;

    /**
     * target is cast by kind in onCheckedChanged, so kinds 0 to 7 need a MainActivity and any
     * other kind needs a Chip, or the cast throws ClassCastException.
     */
    public SettingsCheckListener(KeyEvent.Callback target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        boolean hasPermissions = true;
        switch (kind) {
            case 0:
                // swMaster
                MainActivity mainActivity = (MainActivity) target;
                // Changes made in code return here before the label, service or preference is
                // touched, so only a user tap changes anything.
                if (!compoundButton.isPressed()) return;

                mainActivity.masterSwitch.setText(isChecked ? "Enabled" : "Disabled");
                if (isChecked) {
                    // No runtime checks apply below API 23. From 23 the overlay permission is
                    // needed, and from 33 the notification permission too.
                    hasPermissions = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (Settings.canDrawOverlays(mainActivity.activity) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(mainActivity, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED));
                    // Missing permissions open the permission screen instead of starting the
                    // service, yet the true state is still saved below.
                    if (!hasPermissions)
                        mainActivity.startActivity(new Intent(mainActivity.activity, GetPermissions.class));

                    if (hasPermissions)
                        mainActivity.controlService(mainActivity.activity, 1);
                } else
                    mainActivity.controlService(mainActivity.activity, 0);

                mainActivity.prefsEditor.putBoolean("swMaster", isChecked);
                mainActivity.prefsEditor.apply();
                break;
            case 1:
                // swDoubleWidth
                MainActivity widthActivity = (MainActivity) target;
                // After the first run, a change that was not a tap only refreshes both side icons
                // and leaves the preference and service untouched. On the first run it is saved
                // too.
                if (!MainActivity.firstRun && !compoundButton.isPressed()) {
                    widthActivity.updateSideIcons(0);
                    widthActivity.updateSideIcons(1);
                    return;
                }
                widthActivity.prefsEditor.putBoolean("b_DoubleWidth", isChecked);
                widthActivity.prefsEditor.apply();
                // Code 2 is sent only while the service runs, so toggling the width never starts a
                // stopped service.
                if (MainActivity.isServiceRunning(widthActivity.activity))
                    widthActivity.controlService(widthActivity.activity, 2);

                widthActivity.updateSideIcons(0);
                widthActivity.updateSideIcons(1);
                break;
            case 2:
                // sVolume
                MainActivity volumeActivity = (MainActivity) target;
                // Only taps are saved, so setting this switch in code writes nothing.
                if (compoundButton.isPressed()) {
                    volumeActivity.prefsEditor.putBoolean("s_Vol_indicator", isChecked);
                    volumeActivity.prefsEditor.apply();
                }
                break;
            case 3:
                // sBrightness
                MainActivity mainTarget = (MainActivity) target;
                if (compoundButton.isPressed()) {
                    mainTarget.prefsEditor.putBoolean("s_Bri_indicator", isChecked);
                    mainTarget.prefsEditor.apply();
                }
                break;
            case 4:
                // sSysVolUi
                MainActivity sysVolActivity = (MainActivity) target;
                if (compoundButton.isPressed()) {
                    sysVolActivity.prefsEditor.putBoolean("s_SysVolUI", isChecked);
                    sysVolActivity.prefsEditor.apply();
                }
                break;
            case 5:
                // swVibration
                MainActivity activity = (MainActivity) target;
                // Unlike cases 2 to 4, this saves on every change, pressed or not.
                activity.prefsEditor.putBoolean("b_vibration", isChecked);
                activity.prefsEditor.apply();
                break;
            case 6:
                // checkLeft
                MainActivity main = (MainActivity) target;
                main.edgeEnabledLeft = isChecked;
                // The mask hides when the edge is enabled.
                main.maskLeft.setVisibility(isChecked ? View.INVISIBLE : View.VISIBLE);
                main.updateSideIcons(0);
                main.prefsEditor.putBoolean("b_edge_L", main.edgeEnabledLeft);
                main.prefsEditor.apply();
                // Both edges off is not allowed. For example, unchecking left while right is
                // already unchecked makes both flags false, so right is checked in code instead.
                if (!main.edgeEnabledLeft && !main.edgeEnabledRight) main.edgeCheckRight.setChecked(true);
                // Only a tapped side sends code 2 to a running service. When the other checkbox
                // also uses this class, the edge it checks in code is not pressed, so one tap
                // refreshes the service once.
                if (compoundButton.isPressed() && MainActivity.isServiceRunning(main.activity))
                    main.controlService(main.activity, 2);
                break;
            case 7:
                // checkRight
                MainActivity main2 = (MainActivity) target;
                main2.edgeEnabledRight = isChecked;
                main2.maskRight.setVisibility(isChecked ? View.INVISIBLE : View.VISIBLE);
                main2.updateSideIcons(1);
                main2.prefsEditor.putBoolean("b_edge_R", main2.edgeEnabledRight);
                main2.prefsEditor.apply();
                if (!main2.edgeEnabledLeft && !main2.edgeEnabledRight) main2.edgeCheckLeft.setChecked(true);
                if (compoundButton.isPressed() && MainActivity.isServiceRunning(main2.activity))
                    main2.controlService(main2.activity, 2);
                break;
            default:
                // The Chip's own internal listener is called with the same arguments, so its
                // handling still runs through this delegate. When that listener is null, nothing
                // happens.
                Chip chip = (Chip) target;
                CompoundButton.OnCheckedChangeListener inner = chip.onCheckedChangeListenerInternal;
                if (inner != null) {
                    inner.onCheckedChanged(compoundButton, isChecked);
                }
                break;
        }
    }
}
