/*
 * Hosts the Flutter UI and turns launch intents into EventBus events. onCreate first opens
 * SplashActivity over itself. handleIntent then reads either a "notification" extra or a deep-link
 * URI, and both paths feed the main-thread handler, which posts one IndexedValue per target. When
 * the Flutter renderer shows its first frame, the listener posts the pending notification target
 * or link type again after short delays, and then clears the type. A link carrying backurl also
 * shows a floating button that reopens that URL.
 */
package cn.dradador.collage;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import cn.dradador.collage.data.tagged.IndexedValue;
import cn.dradador.collage.floatmenu.FloatMenuButton;
import cn.dradador.collage.plugin.PluginRegistry;

import com.umeng.commonsdk.stateless.UMSLEnvelopeBuild;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.embedding.engine.renderer.FlutterUiDisplayListener;

import org.greenrobot.eventbus.EventBus;

public final class MainActivity extends FlutterActivity {
    private WindowManager windowManager;
    private FloatMenuButton floatMenu;
    private int screenWidth;
    private int screenHeight;
    /**
     * Holds the value of the "notification" extra. 1 to 5 each pick a target in the handler and 0
     * means none; after a cold start it stays set so the first-frame listener can dispatch it
     * again.
     */
    private int notificationId;
    /**
     * Holds the "type" query parameter of the launch link until message 3 clears it. An empty
     * string means no link event is pending.
     */
    private String type = "";
    /**
     * True only when the latest intent came through onNewIntent. The handler then resets
     * notificationId after dispatching, so a later first-frame callback does not repeat it.
     */
    private boolean fromNewIntent;
    /**
     * Lets the first-frame listener schedule the notification dispatch at most once per activity
     * instance.
     */
    private boolean uiReady = true;
    /**
     * Message 1 dispatches notificationId, 2 posts type, and 3 clears type. It runs on the main
     * looper, so a message sent during onCreate or onNewIntent is handled only after that method
     * returns.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message message) {
            super.handleMessage(message);
            int what = message.what;
            if (what != 1) {
                if (what != 2) {
                    if (what == 3) {
                        MainActivity.this.type = "";
                    }
                } else {
                    MainActivity.this.postEventId(MainActivity.this.type);
                }
            } else {
                // Ids outside 1 to 5 post nothing.
                switch (MainActivity.this.notificationId) {
                    case 1:
                        MainActivity.this.goToCamera();
                        break;
                    case 2:
                        MainActivity.this.goToBackground();
                        break;
                    case 3:
                        MainActivity.this.goToWallpaper();
                        break;
                    case 4:
                        MainActivity.this.goToCertificatePhoto();
                        break;
                    case 5:
                        MainActivity.this.goToPhotoRepair();
                        break;
                }
                // Example: a cold start with notification=2. handleIntent queues message 1, and
                // onCreate then sets this flag to false, so when the message runs the id stays 2
                // and is dispatched again after the first frame. After onNewIntent the flag is
                // already true, so the id drops to 0.
                if (MainActivity.this.fromNewIntent) {
                    MainActivity.this.notificationId = 0;
                }
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The splash screen is started on every creation and appears above the Flutter view with
        // no transition; it finishes itself later.
        this.startActivity(new Intent(this, SplashActivity.class));
        this.overridePendingTransition(0, 0);
        // This static field is the context that showFloatMenu later passes to FloatMenuButton, so
        // it must be set before any link with backurl is handled.
        UMSLEnvelopeBuild.mContext = this;
        Intent intent = this.getIntent();
        this.handleIntent(intent);
        // Must come after handleIntent: the message 1 queued there reads false when it runs, so
        // notificationId is kept for the first-frame listener.
        this.fromNewIntent = false;
        FlutterEngine flutterEngine = this.getFlutterEngine();
        if (flutterEngine != null) {
            FlutterRenderer renderer = flutterEngine.getRenderer();
            if (renderer != null) {
                renderer.addIsDisplayingFlutterUiListener(new FlutterUiDisplayListener() {
                    public void onFlutterUiDisplayed() {
                        Log.d("sss", "onCreate onFlutterUiDisplayed notificationId " + MainActivity.this.notificationId + " type " + MainActivity.this.type);
                        // Needs both a nonzero id and uiReady. The target is posted again 1000 ms
                        // after the first frame, and only once per instance.
                        if (MainActivity.this.notificationId != 0 && MainActivity.this.uiReady) {
                            MainActivity.this.uiReady = false;
                            MainActivity.this.handler.sendEmptyMessageDelayed(1, 1000L);
                        }

                        // The type event is posted again at 1200 ms, and type is cleared 100 ms
                        // later. A later display callback then finds it empty and posts nothing.
                        if (MainActivity.this.type.length() > 0) {
                            MainActivity.this.handler.sendEmptyMessageDelayed(2, 1200L);
                            MainActivity.this.handler.sendEmptyMessageDelayed(3, 1300L);
                        }

                    }

                    public void onFlutterUiNoLongerDisplayed() {
                    }
                });
            }
        }

    }

    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // floatMenu exists only after a link with a non-empty backurl was handled.
        if (this.floatMenu != null) {
            this.floatMenu.detachFromWindow(this.windowManager);
        }

    }

    protected void onDestroy() {
        super.onDestroy();
        Log.d("sss", "onDestroy mainActivity");
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("sss", "MainActivity onNewIntent " + intent.getAction() + " id " + this.notificationId + " ");
        this.handleIntent(intent);
        // Set after handleIntent for the same reason as in onCreate: the queued message 1 reads
        // true and resets the id.
        this.fromNewIntent = true;
    }

    private final void postEventId(String event) {
        try {
            // Example: type "3" posts IndexedValue(10005, 3).
            EventBus.getDefault().post(new IndexedValue(10005, Integer.parseInt(event)));
        } catch (NumberFormatException ignored) {
            // a link whose type is not a number names no guide
        }
    }

    private final void goToCamera() {
        Log.d("sss", "goToCamera");
        EventBus.getDefault().post(new IndexedValue(10002, true));
    }

    private final void goToBackground() {
        Log.d("sss", "goToBackGround");
        EventBus.getDefault().post(new IndexedValue(10003, true));
    }

    private final void goToWallpaper() {
        Log.d("sss", "goToWallpaper");
        EventBus.getDefault().post(new IndexedValue(10004, true));
    }

    private final void goToCertificatePhoto() {
        Log.d("sss", "goToCeriticatePhoto");
        EventBus.getDefault().post(new IndexedValue(10006, true));
    }

    private final void goToPhotoRepair() {
        Log.d("sss", "goToPhotoRepair");
        EventBus.getDefault().post(new IndexedValue(10007, true));
    }

    public final void handleIntent(Intent intent) {
        // A missing extra yields 0, and each intent overwrites the previous id. A nonzero id takes
        // priority, so the URI is then not read at all.
        this.notificationId = intent.getIntExtra("notification", 0);
        Log.d("sss", "MainActivity handleIntent action " + intent.getAction() + " id " + this.notificationId + " ");
        if (this.notificationId != 0) {
            this.handler.sendEmptyMessage(1);
        } else if (intent.getData() != null) {
            Uri data = intent.getData();
            Log.d("sss", "handleIntent uriData " + data);
            String queryType = data.getQueryParameter("type");
            String backUrl = data.getQueryParameter("backurl");
            // The label is chosen by which substring backurl contains, and the first match wins.
            // An unrecognised backurl still shows the button, with an empty label.
            if (!TextUtils.isEmpty(backUrl)) {
                String appName;
                if (backUrl.contains("snssdk141")) {
                    appName = "今日头条";
                } else if (backUrl.contains("snssdk35")) {
                    appName = "今日头条Lite";
                } else if (backUrl.contains("snssdk32")) {
                    appName = "西瓜视频";
                } else if (backUrl.contains("snssdk1128")) {
                    appName = "抖音";
                } else if (backUrl.contains("snssdk1112")) {
                    appName = "火山小视频";
                } else {
                    appName = "";
                    if (backUrl.contains("abcdefg")) {
                        appName = "测试demo";
                    }
                }

                this.showFloatMenu(appName, backUrl);
            }

            // A link may carry both type and backurl, and both are acted on.
            if (!TextUtils.isEmpty(queryType)) {
                this.type = queryType;
                this.handler.sendEmptyMessage(2);
            }
        }

    }

    private final void showFloatMenu(String text, String url) {
        // Only one floating button is kept, so the previous one is removed before a new one is
        // built.
        if (this.floatMenu != null) {
            this.floatMenu.detachFromWindow(this.windowManager);
            this.floatMenu = null;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics gives the full display size including system bars, and the button
        // receives those pixel sizes.
        this.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        this.screenWidth = metrics.widthPixels;
        this.screenHeight = metrics.heightPixels;
        this.windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        this.floatMenu = new FloatMenuButton(UMSLEnvelopeBuild.mContext, this.screenWidth, this.screenHeight, text);
        this.floatMenu.setFloatMenuButtonListener(new FloatMenuButton.OnClickListener() {
            public final void onClick() {
                // The button removes itself before the URL is opened.
                MainActivity.this.floatMenu.detachFromWindow(MainActivity.this.windowManager);
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    MainActivity.this.startActivity(viewIntent);
                } catch (ActivityNotFoundException ignored) {
                    // the calling app is gone
                }
            }
        });
        if (this.floatMenu != null) {
            this.floatMenu.attachToWindow(this.windowManager);
        }

    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // After the default setup, adds this app's plugins to the engine this activity uses.
        PluginRegistry.instance.registerPlugins(flutterEngine);
    }
}
