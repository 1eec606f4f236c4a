package cn.dradador.collage.ad;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import c.a.d.a.b_2;
import c.a.d.a.i;
import c.a.d.a.j;

import com.tencent.mm.opensdk.utils.Log;

import io.flutter.plugin.platform.e_2;
import io.flutter.plugin.platform.f_2;

import java.util.Map;

public final class AdViewPlatform implements f_2, j.c_2 {
    private BannerAdView adView;
    private Context context;
    private j channel;

    public AdViewPlatform(Context context, b_2 messenger, int glid, Map<String, ? extends Object> params, Activity activity) {
        adView = new BannerAdView(context, activity);
        this.context = context;

        channel = new j(messenger, "dradador.cn/platform_ad_view_" + glid);
        ((j) channel).a(this);
    }

    // Forward to the platform view's default implementations
    @Override
    public void a() {
        e_2.b((f_2) this);
    }

    @Override
    public void a(View view) {
        e_2.a((f_2) this, view);
    }

    @Override
    public void b() {
        e_2.c((f_2) this);
    }

    @Override
    public void c() {
        e_2.a((f_2) this);
    }

    @Override
    public void a(i call, j.d_2 result) {
        if (call.a != null) {
            switch (call.a) {
                case "loadAdView" -> {
                    Log.d("sss", "TTAdView loadAdView");
                    BannerAdView banner = adView;
                    banner.loadAd(context);
                }
                case "removeAdView" -> {
                    Log.d("sss", "TTAdView removeAdView");
                    BannerAdView banner = adView;
                    if (banner != null) {
                        banner.destroy();
                    }
                }
            }
        }
    }

    @Override
    public View getView() {
        BannerAdView banner = adView;
        return banner;
    }

    @Override
    public void dispose() {
    }

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {

        }
    }
}
