// Stand-in for Flutter's FlutterRenderer (the Flutter embedding is not served): no pixels are
// drawn; the first frame counts as rendered once the host activity resumes, and the
// UI-displayed listeners hear of it then (or at once when added later).
package io.flutter.embedding.engine.renderer;

import java.util.ArrayList;
import java.util.List;

public class FlutterRenderer {
    private final List<FlutterUiDisplayListener> listeners = new ArrayList<>();
    private boolean displayingFlutterUi;

    public void addIsDisplayingFlutterUiListener(FlutterUiDisplayListener listener) {
        listeners.add(listener);
        if (displayingFlutterUi) {
            listener.onFlutterUiDisplayed();
        }
    }

    public boolean isDisplayingFlutterUi() {
        return displayingFlutterUi;
    }

    /**
     * Once set, the flag is never cleared here. Flutter's renderer clears it when its surface is
     * destroyed.
     */
    public void onFirstFrameRendered() {
        if (displayingFlutterUi) {
            return;
        }
        displayingFlutterUi = true;
        for (FlutterUiDisplayListener listener : new ArrayList<>(listeners)) {
            listener.onFlutterUiDisplayed();
        }
    }
}
