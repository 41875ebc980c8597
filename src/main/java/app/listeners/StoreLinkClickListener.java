/*
 * On a dialog click, picks one of two static helpers by kind. Each helper tries a Telegram URL
 * through ACTION_VIEW and starts a Play Store URL only if that first start throws.
 */
package app.listeners;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.privetro.edgeslider.MainActivity;

/**
 * Opens a store listing.
 * - kind 0: Telegram link for this app's package, Play Store app page as fallback
 * - any other kind: Telegram channel, Play Store publisher search as fallback
 */
public final class StoreLinkClickListener implements DialogInterface.OnClickListener {
    public final int kind;  // discriminator
    public final MainActivity activity;

    public StoreLinkClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        switch (kind) {
            case 0:
                openProGetLink(activity);
                break;
            default:
                openMoreApps(activity);
                break;
        }
    }

    private static void openProGetLink(Context context) {
        try {
            // The package name is appended, so the link differs per installed package. Only
            // ActivityNotFoundException leads to the fallback, and other exceptions propagate.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/ExampleChannel/" + context.getPackageName())));
        } catch (ActivityNotFoundException e) {
            // The fallback passes the same package name as the Play Store details id.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }

    private static void openMoreApps(Context context) {
        try {
            // Any Exception here, not just a missing handler, switches to the publisher search
            // below.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/ExampleChannel/")));
        } catch (Exception e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=pub:\"ExampleDeveloper\"")));
        }
    }
}
