// Stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk, not served here): every load
// answers on the main thread with a plain placeholder ad, or with an error when the device has no
// connected network. A splash ad counts down from when it shows and ends with onAdTimeOver, or
// earlier with onAdSkip from its skip button; an express ad renders at its accepted size (a size
// that is not positive fails) and offers a dislike dialog from its close button.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final class PlaceholderAdNative implements TTAdNative {
    static final int INTERACTION_TYPE_BROWSER = 2;
    static final int ERROR_NETWORK = -2;
    static final int ERROR_RENDER = 107;
    static final long SPLASH_COUNTDOWN_MILLIS = 5000;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Context context;

    PlaceholderAdNative(Context context) {
        this.context = context;
    }

    private boolean networkConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @Override
    public void loadSplashAd(AdSlot adSlot, SplashAdListener listener, int timeout) {
        // The timeout is never read, so onTimeout is never called, unlike Pangle, which calls
        // onTimeout when a splash load runs past it.
        MAIN.post(() -> {
            if (networkConnected()) {
                listener.onSplashAdLoad(new Splash(context));
            } else {
                listener.onError(ERROR_NETWORK, "network unavailable");
            }
        });
    }

    @Override
    public void loadNativeExpressAd(AdSlot adSlot, NativeExpressAdListener listener) {
        MAIN.post(() -> {
            if (!networkConnected()) {
                listener.onError(ERROR_NETWORK, "network unavailable");
                return;
            }
            List<TTNativeExpressAd> ads = new ArrayList<>();
            for (int i = 0; i < Math.max(1, adSlot.adCount); i++) {
                ads.add(new Express(context, adSlot));
            }
            listener.onNativeExpressAdLoad(ads);
        });
    }

    @Override
    public void loadBannerExpressAd(AdSlot adSlot, NativeExpressAdListener listener) {
        loadNativeExpressAd(adSlot, listener);
    }

    private static FrameLayout placeholder(Context context, int color, String buttonText, View.OnClickListener onButton,
            int buttonGravity) {
        FrameLayout view = new FrameLayout(context);
        view.setBackgroundColor(color);
        TextView label = new TextView(context);
        label.setText("广告");
        label.setTextColor(Color.WHITE);
        view.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        Button button = new Button(context);
        button.setText(buttonText);
        button.setOnClickListener(onButton);
        view.addView(button, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, buttonGravity));
        return view;
    }

    private static void onShown(View view, Runnable shown, Runnable hidden) {
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                MAIN.post(shown);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                hidden.run();
            }
        });
    }

    static final class Splash implements TTSplashAd {
        private final View view;
        private AdInteractionListener listener;
        private final Runnable timeOver = () -> {
            if (listener != null) {
                listener.onAdTimeOver();
            }
        };

        Splash(Context context) {
            view = placeholder(context, 0xFF3F51B5, "跳过", v -> {
                MAIN.removeCallbacks(timeOver);
                if (listener != null) {
                    listener.onAdSkip();
                }
            }, Gravity.TOP | Gravity.END);
            onShown(view, () -> {
                if (listener != null) {
                    listener.onAdShow(view, INTERACTION_TYPE_BROWSER);
                }
                MAIN.postDelayed(timeOver, SPLASH_COUNTDOWN_MILLIS);
            }, () -> MAIN.removeCallbacks(timeOver));
        }

        @Override
        public View getSplashView() {
            return view;
        }

        @Override
        public int getInteractionType() {
            // This is always the browser type here, while Pangle reports the loaded creative's own
            // type, such as download or dial.
            return INTERACTION_TYPE_BROWSER;
        }

        @Override
        public void setSplashInteractionListener(AdInteractionListener listener) {
            this.listener = listener;
        }

        @Override
        public void setDownloadListener(TTAppDownloadListener listener) {
            // a browser-type ad downloads nothing, so it never reports to this listener
        }
    }

    static final class Express implements TTNativeExpressAd {
        private static final String[] DISLIKE_REASONS = {"不感兴趣", "内容重复", "屏蔽此广告"};
        private final View view;
        private final AdSlot slot;
        private ExpressAdInteractionListener listener;
        private Activity dislikeActivity;
        private TTAdDislike.DislikeInteractionCallback dislikeCallback;
        private boolean destroyed;

        Express(Context context, AdSlot slot) {
            this.slot = slot;
            view = placeholder(context, 0xFFFF9800, "×", v -> showDislike(), Gravity.TOP | Gravity.END);
            view.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onAdClicked(v, INTERACTION_TYPE_BROWSER);
                }
            });
            onShown(view, () -> {
                if (listener != null && !destroyed) {
                    listener.onAdShow(view, INTERACTION_TYPE_BROWSER);
                }
            }, () -> { });
        }

        private void showDislike() {
            if (dislikeCallback == null || dislikeActivity == null) {
                return;
            }
            TTAdDislike.DislikeInteractionCallback callback = dislikeCallback;
            new AlertDialog.Builder(dislikeActivity)
                    .setItems(DISLIKE_REASONS, (dialog, which) -> callback.onSelected(which, DISLIKE_REASONS[which]))
                    .setOnCancelListener(dialog -> callback.onCancel())
                    .show();
            callback.onShow();
        }

        @Override
        public int getInteractionType() {
            // This is always the browser type here, while Pangle reports the loaded creative's own
            // type.
            return INTERACTION_TYPE_BROWSER;
        }

        @Override
        public void render() {
            MAIN.post(() -> {
                if (listener == null || destroyed) {
                    return;
                }
                if (slot.expressWidthDp <= 0 || slot.expressHeightDp <= 0) {
                    listener.onRenderFail(view, "express view size must be positive", ERROR_RENDER);
                    return;
                }
                float density = view.getResources().getDisplayMetrics().density;
                view.setLayoutParams(new ViewGroup.LayoutParams((int) (slot.expressWidthDp * density),
                        (int) (slot.expressHeightDp * density)));
                listener.onRenderSuccess(view, slot.expressWidthDp, slot.expressHeightDp);
            });
        }

        @Override
        public void destroy() {
            destroyed = true;
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }

        @Override
        public void setSlideIntervalTime(int intervalMillis) {
            // one placeholder creative: there is nothing to slide between
        }

        @Override
        public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
            this.listener = listener;
        }

        @Override
        public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback) {
            dislikeActivity = activity;
            dislikeCallback = callback;
        }

        @Override
        public void setDownloadListener(TTAppDownloadListener listener) {
            // a browser-type ad downloads nothing, so it never reports to this listener
        }
    }
}
