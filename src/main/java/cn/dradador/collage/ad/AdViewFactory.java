/*
 * Builds the Flutter platform views that host banner ads, handing each one the shared messenger
 * and the most recently set Activity.
 */
package cn.dradador.collage.ad;

import android.app.Activity;
import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

public final class AdViewFactory extends PlatformViewFactory {
    private BinaryMessenger messenger;
    private Activity activity;

    public AdViewFactory(BinaryMessenger messenger, Activity activity) {
        super(StandardMessageCodec.INSTANCE);
        this.messenger = messenger;
        this.activity = activity;
    }

    /**
     * Affects only views created afterwards; existing views keep the Activity they were built
     * with.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public PlatformView create(Context context, int glId, Object obj) {
        // The creation arguments in obj are not decoded; params is passed as null.
        return new AdViewPlatform(context, messenger, glId, null, activity);
    }
}
