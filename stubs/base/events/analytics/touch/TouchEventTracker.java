// Stand-in for the analytics SDK's touch tracker (not served here): logs each touch that a screen
// hands it instead of sending it to the analytics server.
package base.events.analytics.touch;

import android.util.Log;
import android.view.MotionEvent;

public final class TouchEventTracker {
    private TouchEventTracker() {
    }

    public static void track(MotionEvent event) {
        Log.d("TouchEventTracker", "touch " + MotionEvent.actionToString(event.getActionMasked()) + " at "
                + event.getRawX() + "," + event.getRawY());
    }
}
