// Stand-in for the AppLog analytics SDK's entry class (not served here): logs each event with the
// user's unique id instead of uploading it.
package com.bytedance.applog;

import android.util.Log;

import org.json.JSONObject;

public final class AppLog {
    private static String userUniqueId;

    private AppLog() {
    }

    public static void setUserUniqueID(String id) {
        userUniqueId = id;
    }

    public static void onEventV3(String event) {
        Log.d("AppLog", "event " + event + " user " + userUniqueId);
    }

    public static void onEventV3(String event, JSONObject params) {
        Log.d("AppLog", "event " + event + " " + params + " user " + userUniqueId);
    }
}
