/*
 * Shows a single template banner ad inside a FrameLayout for the Flutter platform view. loadAd
 * builds an ad slot as wide as the screen and 50 dp high, and the load callback keeps the first
 * returned ad. It then attaches click, render and dislike listeners, plus download listeners for
 * one interaction type, and starts rendering. The rendered view replaces whatever the inner
 * container holds. The destroyed flag, reset on each successful load, lets destroy release the
 * current ad only once.
 */
package cn.dradador.collage.ad;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

import java.util.List;

import net.sydeto.zmxj.R;

import cn.dradador.collage.manager.AdManager;

public class BannerAdView extends FrameLayout {
    private Context context;
    private FrameLayout container;
    private TTAdNative adNative;
    private TTNativeExpressAd expressAd;
    private Activity activity;

    /**
     * Set just before render so the render callbacks can log how many milliseconds rendering took.
     */
    private long lastLoadTime = 0;

    /**
     * Never reset, so the download hint toast shows at most once per banner instance.
     */
    private boolean downloadHinted = false;
    private boolean destroyed = false;

    public BannerAdView(Context context, Activity activity) {
        super(context);
        this.activity = activity;
        initViews(context);
    }

    private void initViews(Context context) {
        this.context = context;
        //创建TTAdNative对象
        adNative = AdManager.get().createAdNative(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, inflate returns this view itself, so the lookup finds the
        // container among the newly inflated children.
        View inflate = inflater.inflate(R.layout.ttad_banner_layout, this, true);
        container = inflate.findViewById(R.id.express_container);
        destroyed = false;
    }


    /**
     * The context parameter is not used; the width comes from the context captured at
     * construction.
     */
    public void loadAd(Context context) {
        String codeId = "";
        // Screen width in dp, truncated; at 1080 px and density 3 this is 360.
        int expressViewWdp = (int) DisplayUtils.widthDp(this.context);
        int expressViewHdp = 50;//期望模板广告view的高度，单位dp
        loadBannerAd(codeId, expressViewWdp, expressViewHdp);
    }

    private void loadBannerAd(String codeId, int expressViewWdp, int expressViewHdp) {
        // Clearing first means a failed or empty load leaves the banner blank rather than showing
        // the previous ad.
        container.removeAllViews();
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                //是否支持DeepLink
                .setSupportDeepLink(true)
                //广告数量
                .setAdCount(1)
                //期望模板广告的大小,单位dp
                .setExpressViewAcceptedSize(expressViewWdp, expressViewHdp)
                .build();
        //请求广告，对请求回调的广告作渲染处理
        adNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.e("TTBannerView", "load error : " + code + ", " + message);
                container.removeAllViews();
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                if (ads == null || ads.size() == 0) {
                    return;
                }
                // Only one ad is requested, so only the first element is used.
                expressAd = ads.get(0);
                // Clearing the flag lets a later destroy release this new ad even if an earlier
                // one was already destroyed.
                destroyed = false;
                //设置广告轮播时间
                expressAd.setSlideIntervalTime(10 * 1000);
                // Listeners are attached before render is called, so the render callbacks find
                // them in place.
                bindAd(expressAd);
                lastLoadTime = System.currentTimeMillis();
                expressAd.render();
            }
        });
    }

    private void bindAd(TTNativeExpressAd ad) {
        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View views, int type) {
                Log.e("TTBannerView", "");
            }

            @Override
            public void onAdShow(View views, int type) {
                Log.e("TTBannerView", "");
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                Log.e("ExpressView", "render fail:" + (System.currentTimeMillis() - lastLoadTime));
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                Log.e("ExpressView", "render suc:" + (System.currentTimeMillis() - lastLoadTime));
                Log.e("TTBannerView", "");

                // Replacing rather than appending keeps at most one ad view in the container
                // across reloads.
                container.removeAllViews();
                container.addView(view);
            }
        });
        //dislike设置
        bindDislike(ad, false);
        // only download-type ads get a download listener
        if (ad.getInteractionType() != 4) {
            return;
        }
        ad.setDownloadListener(new TTAppDownloadListener() {
            @Override
            public void onIdle() {
                Log.e("TTBannerView", "点击开始下载");
            }

            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {

                if (!downloadHinted) {
                    downloadHinted = true;
                    ToastUtils.showToast(context, "下载中，点击暂停", Toast.LENGTH_LONG);
                }
            }

            @Override
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {

                ToastUtils.showToast(context, "", Toast.LENGTH_LONG);
            }

            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {

                ToastUtils.showToast(context, "下载失败，点击重新下载", Toast.LENGTH_LONG);
            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                Log.e("TTBannerView", "");
            }

            @Override
            public void onInstalled(String fileName, String appName) {

                ToastUtils.showToast(context, "安装完成，点击图片打开", Toast.LENGTH_LONG);
            }
        });
    }

    private void bindDislike(TTNativeExpressAd ad, boolean customStyle) {
        // The dislike dialog is tied to the Activity passed in at construction, not to the view's
        // context.
        ad.setDislikeCallback(this.activity, new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onSelected(int position, String value) {
                ToastUtils.showToast(context, "" + value);
                //用户选择不喜欢原因后，移除广告展示
                container.removeAllViews();
            }

            @Override
            public void onCancel() {
                ToastUtils.showToast(context, "");
            }

            @Override
            public void onRefuse() {

            }

            @Override
            public void onShow() {

            }
        });
    }

    public void destroy() {
        Log.d("sss", "isDestroyed " + destroyed);
        // Repeat calls do nothing until a new ad load clears the flag; expressAd itself is not set
        // to null.
        if (expressAd != null && !destroyed) {
            expressAd.destroy();
            // Removes the rendered view so no released ad stays on screen.
            container.removeAllViews();
            destroyed = true;
        }
    }
}
