/*
 * Stand-in for appcompat's list popup under its obfuscated name. The served ListPopupWindow keeps
 * these members package-private; TouchDispatcher's popup kind reads the popup window, the handler
 * it posts to and the runnable it posts, here under the served class's member names.
 */
package androidx.appcompat.widget;

import android.os.Handler;
import android.widget.PopupWindow;

public class t2_2 {
    public PopupWindow mPopup;
    public Handler mHandler;
    public Runnable mResizePopupRunnable;
}
