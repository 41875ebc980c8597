package app.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.privetro.edgeslider.EdgeSliderService;

/**
 * Receives two intents on the service: "restore_slider" (re-attaches the side
 * view that was hidden, vibrates, clears the edgeDisabled flag and refreshes
 * the notification) and "touch_timer" (clears the left edge view's touch
 * listener, removes the value view, then sets the supplied touch listener again).
 */
public final class SliderRestoreReceiver extends BroadcastReceiver {
    public final EdgeSliderService service;
    public final View.OnTouchListener touchListener;

    public SliderRestoreReceiver(EdgeSliderService service, TouchDispatcher touchListener) {
        this.service = service;
        this.touchListener = touchListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Actions other than the two below are ignored.
        switch (intent.getAction()) {
            case "restore_slider": {
                // Without the overlay permission nothing is re-added and edgeDisabled stays set.
                if (Settings.canDrawOverlays(context)) {
                    // A missing extra means side 0 (left). Any other value restores the right
                    // side.
                    int side = intent.getIntExtra("_side", 0);
                    if (side == 0) {
                        if (service.leftEdgeView.getWindowToken() == null) {
                            // View is not attached (windowToken == null), safe to add
                            service.windowManager.addView(service.leftEdgeView, service.leftEdgeParams);
                        }
                    } else {
                        // Same attached-window check as the left side, so the view is never added
                        // twice.
                        if (service.rightEdgeView.getWindowToken() == null) {
                            service.windowManager.addView(service.rightEdgeView, service.rightEdgeParams);
                        }
                    }

                    EdgeSliderService.vibrator.vibrate(20);

                    // side is used as an index here, so it must be a valid index of edgeDisabled.
                    service.edgeDisabled[side] = false;

                    service.updateNotification();
                }
                break;
            }

            case "touch_timer": {
                // The left edge view has no touch listener while the value view is being removed.
                service.leftEdgeView.setOnTouchListener(null);
                try {
                    // This may throw if the value view is not attached. The exception is logged so
                    // the listener below is still set again.
                    service.windowManager.removeView(service.valueView);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                service.leftEdgeView.setOnTouchListener(touchListener);

                break;
            }
        }
    }
}
