/*
 * Timer task that sends a "touch_timer" broadcast through the service on each run, so the work is
 * done by a receiver for that action and not by the timer.
 */
package app.listeners;

import android.content.Intent;

import com.privetro.edgeslider.EdgeSliderService;

import java.util.TimerTask;

/**
 * Broadcasts a "touch_timer" intent to the slider service.
 */
public final class TouchTimerTask extends TimerTask {
    public final EdgeSliderService service;

    public TouchTimerTask(EdgeSliderService service) {
        this.service = service;
    }

    @Override
    public void run() {
        Intent intent = new Intent("touch_timer");
        service.sendBroadcast(intent);
    }
}
