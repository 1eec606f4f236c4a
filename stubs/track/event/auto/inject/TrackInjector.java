// Stand-in for the analytics SDK's injected click and page trackers (not served here): logs each
// event instead of sending it to the analytics server.
package track.event.auto.inject;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class TrackInjector {
    private TrackInjector() {
    }

    public static void trackClick(View view) {
        Log.d("TrackInjector", "click " + view);
    }

    public static void trackPageStarted(WebViewClient client, WebView view, String url, Bitmap favicon) {
        Log.d("TrackInjector", "page started " + url);
    }

    public static void trackPageFinished(WebViewClient client, WebView view, String url) {
        Log.d("TrackInjector", "page finished " + url);
    }
}
