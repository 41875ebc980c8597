package app.listeners;

import android.content.Intent;
import android.net.Uri;

import androidx.preference.Preference;

import com.privetro.edgeslider.MainActivity;
import com.privetro.edgeslider.SettingsActivity;

/**
 * Generic click dispatcher for Preferences in SettingsFragment. Each kind
 * triggers a different action when the user taps the preference.
 *  - kind 0: flags MainActivity to open the permissions screen and closes the settings
 *  - kind 1: flags MainActivity to show the pro upgrade and closes the settings
 *  - kind 2: opens the Telegram channel URL (or Play Store fallback)
 *  - any other kind: flags MainActivity to show the about dialog and closes the settings
 */
public final class PreferenceClickListener implements Preference.OnPreferenceClickListener {
    public final int kind;
    public final SettingsActivity.SettingsFragment fragment;

    public PreferenceClickListener(SettingsActivity.SettingsFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        switch (kind) {
            case 0:
                // openPermissions
                MainActivity.openPermissionsOnResume = true;
                // When getActivity() returns null, only the flag is set.
                if (fragment.getActivity() != null)
                    fragment.getActivity().finish();
                break;
            case 1:
                // upgrade
                MainActivity.showProUpsellOnResume = true;
                if (fragment.getActivity() != null)
                    fragment.getActivity().finish();
                break;
            case 2:
                // moreApps
                try {
                    // If this Intent throws, the Play publisher search is tried before the
                    // exception is logged.
                    fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/ExampleChannel/")));
                } catch (Exception e) {
                    fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=pub:\"ExampleDeveloper\"")));
                    e.printStackTrace();
                }
                break;
            default:
                // about
                MainActivity.showAboutOnResume = true;
                if (fragment.getActivity() != null)
                    fragment.getActivity().finish();
                break;
        }
        return true;
    }
}
