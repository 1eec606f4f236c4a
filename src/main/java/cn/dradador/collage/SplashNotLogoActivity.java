/*
 * Splash screen variant that always tries to show an ad, with no server check and no stored ad
 * flag. onCreate starts a 4-second guard message, reads the ad code and template extras, and then
 * loads the ad. An ad arriving cancels the guard. Errors, the SDK timeout, skip, end of the ad or
 * returning after being stopped all call goToMainActivity. Leaving records the current time in
 * MMKV and finishes the activity without posting any event.
 */
package cn.dradador.collage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import base.events.analytics.touch.TouchEventTracker;

import cn.dradador.collage.ad.ToastUtils;
import cn.dradador.collage.manager.AdManager;
import cn.dradador.collage.utils.ScreenUtils;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.tencent.mmkv.MMKV;

import net.sydeto.zmxj.R;

public class SplashNotLogoActivity extends Activity {

    private FrameLayout splashContainer;
    // 是否强制跳转到主页面
    private boolean stoppedOnce;

    //开屏广告加载发生超时但是SDK没有及时回调结果的时候，做的一层保护。
    private Handler handler;

    // ID广告平台ID
    private String adCodeId = "SPLASH_CODE_ID";
    private TTAdNative adNative;
    private boolean isExpress = false; //是否请求模板广告
    private Boolean toastEnabled = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_logo_splash);
        Log.d("sss", " splash onCreate");


        // The handler is created here, before any message is sent. The message code is not
        // checked, so any message leaves.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                goToMainActivity();
            }
        };

        // The 4000 ms guard matches the load timeout passed to the SDK below, and whichever fires
        // first leaves the screen.
        handler.sendEmptyMessageDelayed(1, 4000);

        splashContainer = (FrameLayout) findViewById(R.id.splash_container);
        adNative = AdManager.get().createAdNative(this);
        // The extras must be read before loadSplashAd builds the ad request from them.
        readIntentExtras();
        loadSplashAd();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending guard so it cannot fire after the activity is destroyed.
        handler.removeMessages(1);
    }

    @Override
    protected void onResume() {
        //判断是否该跳转到主页面
        if (stoppedOnce) {
            // Returning after any stop, including one caused by opening an ad, leaves instead of
            // showing the ad again.
            goToMainActivity();
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Set on the first stop and never reset.
        stoppedOnce = true;
    }

    //读取intent的参数
    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        // A non-empty "splash_rit" extra replaces the default ad code id; a missing "is_express"
        // extra means a non-template ad.
        String splash_rit = intent.getStringExtra("splash_rit");
        if (!TextUtils.isEmpty(splash_rit)) {
            adCodeId = splash_rit;
        }
        isExpress = intent.getBooleanExtra("is_express", false);


    }

    private void goToMainActivity() {
        Log.d("sss", "goToMainActivity");
        // Each exit overwrites dialog_last_pop_time with the current time in milliseconds.
        MMKV.defaultMMKV().encode("dialog_last_pop_time", System.currentTimeMillis());

        finish();
        overridePendingTransition(0, 0);
    }


    public void loadSplashAd() {
        Log.d("sss", "loadSplashAd width = " + splashContainer.getWidth() + " mSplashContainer.getHeight() " + splashContainer.getHeight());

        // The full display size in pixels is always used; the container's own size is only logged.
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;

        Log.d("sss", "loadSplashAd height = " + height);


        AdSlot adSlot = null;
        // A template ad gets the screen size in dp plus a fixed 1080x1920 image size.
        if (isExpress) {
            //个性化模板广告需要传入期望广告view的宽、高，单位dp
            float expressViewWidth = ScreenUtils.getScreenWidthDp(this);
            float expressViewHeight = ScreenUtils.getScreenHeightDp(this);
            Log.d("sss", " expressViewHeight = " + expressViewHeight);
            adSlot = new AdSlot.Builder()
                    .setCodeId(adCodeId)
                    .setSupportDeepLink(true)
                    .setImageAcceptedSize(1080, 1920)
                    .setExpressViewAcceptedSize(expressViewWidth, expressViewHeight)
                    .build();
        } else {
            adSlot = new AdSlot.Builder()
                    .setCodeId(adCodeId)
                    .setSupportDeepLink(true)
                    .setImageAcceptedSize(width, height)
                    .build();
        }

        // 4000 is the SDK's load timeout in milliseconds, the same length as the guard above.
        adNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {

            @Override
            public void onError(int i, String message) {
                Log.d("SplashActivity", String.valueOf(message));
                showErrorToast(message);
                goToMainActivity();
            }

            @Override
            public void onTimeout() {
                Log.d("SplashActivity", "loadSplashAd onTimeout");
                goToMainActivity();
            }

            @Override
            public void onSplashAdLoad(TTSplashAd ad) {
                Log.d("SplashActivity", "loadSplashAd success");
                if (ad == null) {
                    goToMainActivity();
                    return;
                }

                // Once an ad is delivered the guard is removed so the ad is not cut off after 4 s.
                // From then on only the ad callbacks, an SDK error or onResume end the screen.
                handler.removeMessages(1);

                View view = ad.getSplashView();
                // The ad view is attached only while the activity is not finishing; otherwise the
                // screen leaves at once.
                if (view != null && splashContainer != null && !SplashNotLogoActivity.this.isFinishing()) {
                    splashContainer.removeAllViews();
                    // 把Splash 添加到容器
                    splashContainer.setBackgroundColor(getResources().getColor(R.color.white));
                    splashContainer.addView(view);
                } else {
                    goToMainActivity();
                }
                //设置SplashView的交互监听器
                ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {

                    @Override
                    public void onAdClicked(View view, int i) {
                        Log.d("SplashActivity", "onAdClicked");
                    }

                    @Override
                    public void onAdShow(View view, int i) {
                        Log.d("SplashActivity", "onAdShow");
                    }

                    @Override
                    public void onAdSkip() {
                        Log.d("SplashActivity", "onAdSkip");
                        // Skipping the ad or reaching the end of its countdown leaves.
                        goToMainActivity();
                    }

                    @Override
                    public void onAdTimeOver() {
                        Log.d("SplashActivity", "onAdTimeOver");
                        goToMainActivity();
                    }
                });


                // A download listener is attached only for ads whose interaction type is 4. It
                // records only whether an active download was reported.
                if (ad.getInteractionType() == 4) {
                    ad.setDownloadListener(new TTAppDownloadListener() {
                        boolean hasShow = false;

                        @Override
                        public void onIdle() {
                        }

                        @Override
                        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                            if (!hasShow) {
                                hasShow = true;
                            }
                        }

                        @Override
                        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {

                        }

                        @Override
                        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {


                        }

                        @Override
                        public void onDownloadFinished(long totalBytes, String fileName, String appName) {

                        }

                        @Override
                        public void onInstalled(String fileName, String appName) {

                        }
                    });
                }
            }
        }, 4000);
    }


    private void showErrorToast(String msg) {
        // toastEnabled starts true and is not changed here, so every load error shows a toast.
        if (toastEnabled)
            ToastUtils.showToast(this, msg);
    }


    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch goes to TouchEventTracker first, and the result of super is returned
        // unchanged.
        TouchEventTracker.track(ev);
        return super.dispatchTouchEvent(ev);
    }


}
