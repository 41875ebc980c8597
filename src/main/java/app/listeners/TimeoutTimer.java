package app.listeners;

import android.content.ContextWrapper;
import android.os.CountDownTimer;

import com.privetro.edgeslider.MainActivity;
import com.privetro.edgeslider.R;

/**
 * Demo mode countdown timer, ticking once per second. It shows the seconds left of the
 * one-minute demo. When the demo is over it refreshes the views and side icons once, then
 * shows a 30 second timeout countdown. After that it restores the demo button and cancels itself.
 * It never finishes on its own; if it does, it starts again.
 */
public final class TimeoutTimer extends CountDownTimer {
    public final ContextWrapper activity;

    public TimeoutTimer(ContextWrapper activity) {
        // Long.MAX_VALUE means the countdown never ends by itself; the tick interval is 1000 ms.
        super(Long.MAX_VALUE, 1000);
        this.activity = activity;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        long now = System.currentTimeMillis();
        MainActivity act = (MainActivity) activity;
        // Uses the wall clock, not millisUntilFinished. With 59.4 s left, floor gives 59 and the
        // button shows "60s". At 0.4 s past the end, floor gives -1.
        int remainingSecs = (int) Math.floor((act.demoStartTime + 60000L - now) / 1000.0f);
        if (remainingSecs < 0) {
            // First second after the demo ended: refresh the views and both side icons
            if (remainingSecs == -1) {
                act.bindViews();
                act.updateSideIcons(0);
                act.updateSideIcons(1);
            } else act.demoButton.setText(String.format("Timeout %ds", remainingSecs + 30 + 1));

            // At -31 this overwrites the "Timeout 0s" text set just above, re-enables the button
            // and stops ticking.
            if (remainingSecs <= -31) {
                MainActivity.demoTimedOut=false;
                act.demoButton.setText(R.string.str_demo_btn);
                act.demoButton.setEnabled(true);
                cancel();
            }
        } else {
            act.demoButton.setText(String.format("%ds", remainingSecs + 1));
        }
    }

    @Override
    public void onFinish() {
        // Restarts the countdown if it ever reaches its end.
        start();
    }
}
