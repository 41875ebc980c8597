/*
 * Preference change listener that asks the settings fragment to recompute its brightness range
 * whenever the "s_briRange" key changes. Changes to any other key are ignored.
 */
package app.listeners;

import android.content.SharedPreferences;

import com.privetro.edgeslider.SettingsActivity;

public final class BriRangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final SettingsActivity.SettingsFragment settingsFragment;

    public BriRangeListener(SettingsActivity.SettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("s_briRange")) {
            settingsFragment.updateBrightnessRange();
        }
    }
}
