/*
 * Shows one native express ad in a dialog-style activity, and the activity closes itself whenever
 * the ad cannot be shown. onCreate wires the container and close button, then calls loadAd to
 * request a single ad. When the ad loads, bindAdListeners attaches the render and dislike
 * listeners, plus a download listener for one interaction type, before render() is called.
 * onRenderSuccess then puts the rendered view into the container and reveals the close button.
 * Each finish is paired with overridePendingTransition(0, 0); onDestroy stores the close time in
 * MMKV and destroys the ad, and a system-dialog receiver lives between onResume and onPause.
 */
package cn.dradador.collage;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import cn.dradador.collage.utils.ScreenUtils;
import cn.dradador.collage.ad.ToastUtils;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.tencent.mmkv.MMKV;
import com.umeng.commonsdk.stateless.UMSLEnvelopeBuild;

import java.util.List;

import net.sydeto.zmxj.R;

public final class DialogAdActivity extends Activity {
    private static final String dialogTypeKey = "dialog_type";
    private static final String taskType = "dialog_type_task";
    /**
     * Set from the first loaded ad. It stays null when loading fails or returns nothing, so
     * onDestroy destroys it only if present.
     */
    private TTNativeExpressAd ad;
    private FrameLayout adContainer;
    private ImageButton closeButton;
    /**
     * A new receiver is created on every onResume and unregistered in onPause, so each
     * resume/pause pair owns one registration.
     */
    private SystemDialogReceiver closeReceiver;

    /**
     * Turns true on the first download progress callback and is never reset.
     */
    private boolean downloadStarted;
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        public final String getDialogTypeKey() {
            return dialogTypeKey;
        }

        public final String getTaskType() {
            return taskType;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_ad);
        this.adContainer = (FrameLayout) findViewById(R.id.feed_ad);
        this.closeButton = (ImageButton) findViewById(R.id.ib_close);
        ImageButton imageButton = this.closeButton;
        // The null check covers a layout without this id; the same guard recurs for adContainer
        // throughout.
        if (imageButton != null) {
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    DialogAdActivity.this.finish();
                    // Zero animation resources suppress the exit transition, which matters for a
                    // dialog-like screen; every close path repeats this.
                    DialogAdActivity.this.overridePendingTransition(0, 0);
                }
            });
        }
        loadAd();
    }

    private final void loadAd() {
        TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(this);
        // The ad is 40 dp narrower than the screen, e.g. a 400 dp wide screen gives a 360 dp by
        // 105 dp accepted size.
        float width = ScreenUtils.getScreenWidthDp(this) - 40;
        // setAdCount(1) asks for a single ad, which is why only ads.get(0) is used.
        AdSlot adSlot = new AdSlot.Builder().setCodeId("YOUR_AD_CODE_ID").setSupportDeepLink(true).setAdCount(1).setExpressViewAcceptedSize(width, 105.0f).build();
        mTTAdNative.loadNativeExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.d("sss", "loadNativeExpressAd onError " + message);
                FrameLayout frameLayout = DialogAdActivity.this.adContainer;
                if (frameLayout != null) {
                    frameLayout.removeAllViews();
                }
                // A load error closes the dialog immediately, so the user never sees an empty
                // frame.
                DialogAdActivity.this.finish();
                DialogAdActivity.this.overridePendingTransition(0, 0);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                // A null or empty result closes the dialog without rendering.
                if (ads == null || ads.size() == 0) {
                    DialogAdActivity.this.finish();
                    DialogAdActivity.this.overridePendingTransition(0, 0);
                    return;
                }
                // The ad is stored in the field before binding, so onDestroy can release it even
                // if rendering later fails.
                DialogAdActivity.this.ad = ads.get(0);
                // Listeners are attached before render() so the render success or failure callback
                // reaches them.
                DialogAdActivity.this.bindAdListeners(DialogAdActivity.this.ad);
                TTNativeExpressAd renderAd = DialogAdActivity.this.ad;
                if (renderAd != null) {
                    renderAd.render();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MMKV mmkv = MMKV.defaultMMKV();
        // Written on every destroy, including error and render-failure closes, not only after a
        // successful display.
        mmkv.encode("dialog_last_pop_time", System.currentTimeMillis());
        overridePendingTransition(0, 0);
        TTNativeExpressAd expressAd = this.ad;
        if (expressAd != null) {
            // Releases the ad's resources; skipped when no ad was loaded.
            expressAd.destroy();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.closeReceiver = new SystemDialogReceiver();
        // Listens for ACTION_CLOSE_SYSTEM_DIALOGS only while the activity is in the foreground.
        registerReceiver(this.closeReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws if the receiver is not registered, and that exception is
        // swallowed so onPause completes.
        try {
            if (this.closeReceiver != null) {
                unregisterReceiver(this.closeReceiver);
            }
        } catch (Exception ignored) {
        }
    }

    private final void bindAdListeners(TTNativeExpressAd expressAd) {
        expressAd.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                // A failed render closes the dialog the same way a load error does.
                DialogAdActivity.this.finish();
                DialogAdActivity.this.overridePendingTransition(0, 0);
            }

            @Override
            public void onAdShow(View view, int type) {
                Log.d("sss", "onAdShow");
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                FrameLayout frameLayout = DialogAdActivity.this.adContainer;
                if (frameLayout != null) {
                    // 0 is View.VISIBLE. The container and close button become visible only here,
                    // so the close button appears together with the ad.
                    frameLayout.setVisibility(0);
                }
                FrameLayout frameLayout2 = DialogAdActivity.this.adContainer;
                if (frameLayout2 != null) {
                    // Clearing first means a repeated success leaves exactly one ad view in the
                    // container.
                    frameLayout2.removeAllViews();
                }
                FrameLayout frameLayout3 = DialogAdActivity.this.adContainer;
                if (frameLayout3 != null) {
                    frameLayout3.addView(view);
                }
                ImageButton imageButton = DialogAdActivity.this.closeButton;
                if (imageButton != null) {
                    imageButton.setVisibility(0);
                }
                Log.d("sss", "onRenderSuccess height " + height + " width " + width);
            }
        });
        // Dislike is bound for every ad, before the interaction-type check below that may return
        // early.
        bindDislike(expressAd, false);
        // Only download-type ads get a download listener
        if (expressAd.getInteractionType() != 4) {
            return;
        }
        expressAd.setDownloadListener(new TTAppDownloadListener() {
            @Override
            public void onIdle() {
            }

            @Override
            public void onDownloadActive(long totalBytes, long currentBytes, String fileName, String appName) {
                // Only the first active callback changes the flag; later progress updates leave it
                // true.
                if (!DialogAdActivity.this.downloadStarted) {
                    DialogAdActivity.this.downloadStarted = true;
                }
            }

            @Override
            public void onDownloadPaused(long totalBytes, long currentBytes, String fileName, String appName) {
            }

            @Override
            public void onDownloadFailed(long totalBytes, long currentBytes, String fileName, String appName) {
            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
            }

            @Override
            public void onInstalled(String fileName, String appName) {
            }
        });
    }

    private final void bindDislike(TTNativeExpressAd expressAd, boolean customDislike) {
        Activity activity = this;
        // The dislike dialog is attached to this activity.
        expressAd.setDislikeCallback(activity, new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onRefuse() {
            }

            @Override
            public void onSelected(int position, String value) {
                // Shows the selected dislike reason in a toast.
                ToastUtils.showToast(UMSLEnvelopeBuild.mContext, "点击 " + value);
                FrameLayout frameLayout = DialogAdActivity.this.adContainer;
                if (frameLayout != null) {
                    frameLayout.removeAllViews();
                }
                // Choosing a reason removes the ad and closes the dialog, while onCancel below
                // only shows a toast and keeps the dialog open.
                DialogAdActivity.this.finish();
                DialogAdActivity.this.overridePendingTransition(0, 0);
            }

            @Override
            public void onCancel() {
                ToastUtils.showToast(UMSLEnvelopeBuild.mContext, "点击取消 ");
            }
        });
    }

    /**
     * Receives the system-dialog-close broadcast registered in onResume.
     */
    public static final class SystemDialogReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getAction();
        }
    }
}
