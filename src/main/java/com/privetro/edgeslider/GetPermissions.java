/*
 * Shows which of the app's permissions are granted: overlay drawing, writing system settings and,
 * on API 33 and later, posting notifications. Each has a check or cross icon and a button that
 * opens the matching system settings page. Status is refreshed in onCreate and again in onResume,
 * so coming back from a settings page shows the new state.
 */
package com.privetro.edgeslider;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public class GetPermissions extends AppCompatActivity implements View.OnClickListener {

    /**
     * Below API 23 nothing is changed, and the icons keep the state set in the layout.
     */
    public final void updatePermissionStatus() {
        ImageView ivPerm_1_status = findViewById(R.id.ivPermission_1_status);
        ImageView ivPerm_2_status = findViewById(R.id.ivPermission_2_status);
        ImageView ivPerm_3_status = findViewById(R.id.ivPermission_3_status);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final boolean canDrawing = Settings.canDrawOverlays(this);
            ivPerm_1_status.setImageResource(canDrawing ? R.drawable.icon_check : R.drawable.icon_cross);

            final boolean canMod = Settings.System.canWrite(this);
            ivPerm_2_status.setImageResource(canMod ? R.drawable.icon_check : R.drawable.icon_cross);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                final boolean notifsGranted = (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED);
                ivPerm_3_status.setImageResource(notifsGranted ? R.drawable.icon_check : R.drawable.icon_cross);

            } else {
                // Before API 33 the notification permission row is hidden completely.
                LinearLayout ll_Perm_3 = findViewById(R.id.llPerm_3);
                ll_Perm_3.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_permissions);

        Button bnPerm_draw = findViewById(R.id.bnPerm_candraw);
        bnPerm_draw.setOnClickListener(this);
        Button bnPerm_notifs = findViewById(R.id.bnPerm_notifications);
        bnPerm_notifs.setOnClickListener(this);
        Button bnPerm_settings = findViewById(R.id.bnPerm_modifysettings);
        bnPerm_settings.setOnClickListener(this);

        ImageButton bnBack = findViewById(R.id.bnBack);
        bnBack.setOnClickListener(this);

        updatePermissionStatus();
    }


    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.bnPerm_candraw:
                intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                // No result handler is registered here. The new state is picked up when onResume
                // runs after the settings page closes.
                startActivityForResult(intent, 2995);
                break;

            case R.id.bnPerm_modifysettings:
                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 2996);
                break;

            case R.id.bnPerm_notifications:
                // Opens this app's notification settings page in a new task, passing the package
                // name as an extra.
                intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                startActivity(intent);
                break;

            case R.id.bnBack:
                // The back button only closes this screen.
                finish();
                break;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        updatePermissionStatus();
    }
}
