// Stand-in for the Umeng share and sign-in SDK (com.umeng.*, not served here; sign-in services are
// not rebuilt): sign-in and share need the platform's app (WeChat or QQ) and end in an error
// without it; with it they start that app's activity for a result, and onActivityResult reports
// what it hands back: sign-in completes with the result's extras, a share with RESULT_OK
// succeeds, anything else is a cancel.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

public final class UMShareAPI {
    static final int REQUEST_CODE_AUTH = 11101;
    static final int REQUEST_CODE_SHARE = 10103;
    static final int ACTION_GET_PROFILE = 2;
    private static UMShareAPI instance;
    private SHARE_MEDIA authPlatform;
    private UMAuthListener authListener;
    private SHARE_MEDIA sharePlatform;
    private UMShareListener shareListener;

    private UMShareAPI() {
    }

    /**
     * The context is ignored in this stub.
     */
    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    static String appPackage(SHARE_MEDIA platform) {
        switch (platform) {
            case WEIXIN:
            case WEIXIN_CIRCLE:
            case WEIXIN_FAVORITE:
                return "com.tencent.mm";
            case QQ:
            case QZONE:
                return "com.tencent.mobileqq";
            default:
                return null;
        }
    }

    static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            return false;
        }
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        listener.onStart(platform);
        String appPackage = appPackage(platform);
        if (appPackage == null || !isInstalled(activity, appPackage)) {
            listener.onError(platform, ACTION_GET_PROFILE, new Throwable(platform + " app is not installed"));
            return;
        }
        // No app key from PlatformConfig reaches the other app. Umeng's sign-in passes the
        // configured keys to the platform's own login.
        authPlatform = platform;
        authListener = listener;
        activity.startActivityForResult(new Intent(Intent.ACTION_MAIN).setPackage(appPackage), REQUEST_CODE_AUTH);
    }

    void awaitShareResult(SHARE_MEDIA platform, UMShareListener listener) {
        sharePlatform = platform;
        shareListener = listener;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_AUTH && authListener != null) {
            UMAuthListener listener = authListener;
            authListener = null;
            Bundle extras = data == null ? null : data.getExtras();
            if (resultCode == Activity.RESULT_OK && extras != null) {
                Map<String, String> profile = new HashMap<>();
                // The profile map's keys are whatever extras the returned intent holds, each value
                // turned into a string with String.valueOf. Umeng fills fixed keys such as uid and
                // name instead.
                for (String key : extras.keySet()) {
                    profile.put(key, String.valueOf(extras.get(key)));
                }
                listener.onComplete(authPlatform, ACTION_GET_PROFILE, profile);
            } else {
                listener.onCancel(authPlatform, ACTION_GET_PROFILE);
            }
        } else if (requestCode == REQUEST_CODE_SHARE && shareListener != null) {
            UMShareListener listener = shareListener;
            shareListener = null;
            if (resultCode == Activity.RESULT_OK) {
                listener.onResult(sharePlatform);
            } else {
                listener.onCancel(sharePlatform);
            }
        }
    }
}
