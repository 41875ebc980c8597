/*
 * Builds the default shared preferences file name by appending "_preferences" to the package name.
 */
package util;

import android.content.Context;

/**
 * Name of the default shared preferences file, the one the settings screen writes, so that every
 * part of the app reads the same file.
 */
public final class PrefsNameHelper {
    private PrefsNameHelper() {}

    public static String getDefaultPrefsName(Context context) {
        return context.getPackageName() + "_preferences";
    }
}
