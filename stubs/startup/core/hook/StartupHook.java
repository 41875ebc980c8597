/*
 * Stand-in for an outside start-up hook that MainActivity calls first in onCreate. Nothing in the
 * project says what the real hook does, so attach does nothing here.
 */
package startup.core.hook;

import android.app.Activity;

public final class StartupHook {
    private StartupHook() {}

    public static void attach(Activity activity) {}
}
