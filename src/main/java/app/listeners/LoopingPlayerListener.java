package app.listeners;

import android.media.MediaPlayer;

import com.privetro.edgeslider.EdgeSliderService;

/**
 * Restarts the service's media player from the start whenever it completes.
 */
public final class LoopingPlayerListener implements MediaPlayer.OnCompletionListener {
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Uses the static player rather than mp, looping its playback from the start.
        EdgeSliderService.silencePlayer.seekTo(0);
        EdgeSliderService.silencePlayer.start();
    }
}
