/*
 * Hosts the preference screen built from root_preferences in a fragment placed in the activity's
 * content area. The fragment gives four list items one click-listener class, told apart by a code,
 * and keeps a brightness-range listener on the shared preferences only between onResume and
 * onPause. updateBrightnessRange only raises a static flag on EdgeSliderService. The service reads
 * that flag later.
 */
package com.privetro.edgeslider;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import app.listeners.BriRangeListener;
import app.listeners.PreferenceClickListener;

/**
 * Settings list: brightness range and the touch options, plus the items that send the user back
 * to the main screen's dialogs.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment from saved state, so the
        // fragment is added only on a fresh start. Replacing it again would throw away the
        // restored instance.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        // Held here, as SharedPreferences keeps its listeners only weakly.
        public final BriRangeListener briRangeListener = new BriRangeListener(this);

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
            // Each item gets its own listener carrying a code: 0 permissions, 1 upgrade, 2 more
            // apps, 3 about. All four keys must exist in root_preferences, since findPreference
            // returns null for a missing key.
            findPreference("permissions").setOnPreferenceClickListener(new PreferenceClickListener(this, 0));
            findPreference("upgrade").setOnPreferenceClickListener(new PreferenceClickListener(this, 1));
            findPreference("more_apps").setOnPreferenceClickListener(new PreferenceClickListener(this, 2));
            findPreference("about").setOnPreferenceClickListener(new PreferenceClickListener(this, 3));
        }

        @Override
        public void onResume() {
            super.onResume();
            // The same instance is removed in onPause, so preference edits made while this screen
            // is not resumed reach no listener.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(briRangeListener);
        }

        @Override
        public void onPause() {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(briRangeListener);
            super.onPause();
        }

        /**
         * The service reloads its brightness maximum on the next brightness touch.
         */
        public void updateBrightnessRange() {
            // The flag is static, so it reaches the running service without any reference to it.
            EdgeSliderService.reloadBrightnessRange = true;
        }
    }
}
