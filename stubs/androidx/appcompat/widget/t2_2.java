/*
 * Stand-in for appcompat's list popup under its obfuscated name. The served ListPopupWindow keeps
 * these members private; TouchDispatcher's popup kind reads the popup window, the handler it
 * posts to and the runnable it posts.
 */
package androidx.appcompat.widget;

import android.os.Handler;
import android.widget.PopupWindow;

public class t2_2 {
    public PopupWindow z;
    public Handler v;
    public Runnable r;
}
