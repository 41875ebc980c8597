/*
 * Dialog button handler that starts a view intent for the Play Store details page of the
 * activity's own package name, using the held activity to start it.
 */
package util;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.privetro.edgeslider.MainActivity;

/**
 * Opens the Play Store page of this app's package from the Pro dialog.
 */
public final class PlayStoreListener implements DialogInterface.OnClickListener {
    public final int kind;  // discriminator
    public final MainActivity activity;

    public PlayStoreListener(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The button index i is not consulted, so every click opens the same page.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
    }
}
