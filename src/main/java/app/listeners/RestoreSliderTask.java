package app.listeners;

import android.content.Intent;

import com.privetro.edgeslider.EdgeSliderService;

import java.util.TimerTask;

/**
 * Broadcasts a "restore_slider" intent to the slider service,
 * carrying which side should be restored.
 */
public final class RestoreSliderTask extends TimerTask {
    public final EdgeSliderService service;
    public final int side;

    public RestoreSliderTask(EdgeSliderService service, int side) {
        this.service = service;
        this.side = side;
    }

    @Override
    public void run() {
        Intent intent = new Intent("restore_slider");
        // The key and action must match what the receiver reads. 0 means left, anything else
        // right.
        intent.putExtra("_side", side);
        service.sendBroadcast(intent);
    }
}
