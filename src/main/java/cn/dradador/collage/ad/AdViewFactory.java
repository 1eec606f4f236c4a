package cn.dradador.collage.ad;

import android.app.Activity;
import android.content.Context;

import c.a.d.a.b_2;
import c.a.d.a.m;

import io.flutter.plugin.platform.f_2;
import io.flutter.plugin.platform.g;

public final class AdViewFactory extends g {
    private b_2 messenger;
    private Activity activity;

    public AdViewFactory(b_2 messenger, Activity activity) {
        super(m.a);
        this.messenger = messenger;
        this.activity = activity;
    }

    @Override
    public f_2 a(Context context, int glId, Object obj) {
        return new AdViewPlatform(context, messenger, glId, null, activity);
    }
}
