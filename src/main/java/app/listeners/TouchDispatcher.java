package app.listeners;

import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.t2_2;

import com.privetro.edgeslider.EdgeSliderService;

/**
 * Touch dispatcher with multiple modes:
 * - kind 0: forwards the touch events of the left edge view to EdgeSliderService.onEdgeTouch
 * - kind 1: same but for the right edge view
 * - any other kind: popup touch handling. On DOWN inside the popup bounds,
 *   posts the popup's runnable with a 250ms delay; on UP, removes it.
 */
public final class TouchDispatcher implements View.OnTouchListener{
    public final int kind;      // discriminator
    public final Object target; // EdgeSliderService (kinds 0/1) or t2_2 (other kinds)

    public TouchDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public boolean onTouch(View view, MotionEvent e) {
        switch (kind) {
            case 0:
                EdgeSliderService.onEdgeTouch((EdgeSliderService) target, 0, e);
                return false; // event is not consumed
            case 1:
                EdgeSliderService.onEdgeTouch((EdgeSliderService) target, 1, e);
                return false; // event is not consumed
            default: {
                int action = e.getAction();
                int x = (int) e.getX(), y = (int) e.getY();
                t2_2 pop = (t2_2) target;
                // The press must start inside the popup's width and height in view coordinates,
                // and the popup must be showing. The runnable then fires only if the touch is held
                // for 250 ms.
                if (action == MotionEvent.ACTION_DOWN && pop.mPopup != null && pop.mPopup.isShowing() && x >= 0 && x < pop.mPopup.getWidth() && y >= 0 && y < pop.mPopup.getHeight())
                    pop.mHandler.postDelayed(pop.mResizePopupRunnable, 250);
                // Lifting before 250 ms cancels the pending runnable. Lifting after it has run
                // does nothing.
                if (action == MotionEvent.ACTION_UP)
                    pop.mHandler.removeCallbacks(pop.mResizePopupRunnable);
            }
        }
        // Touches are never consumed, so the view's own touch handling still runs.
        return false;
    }
}
