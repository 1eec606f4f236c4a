// Stand-in for the AppLog analytics SDK's entry class (obfuscated in the app; not served here):
// logs each event with the user's unique id instead of uploading it.
package b.e.a;

import android.util.Log;

import org.json.JSONObject;

public final class a_2 {
    private static String userUniqueId;

    private a_2() {
    }

    /** setUserUniqueID */
    public static void b(String id) {
        userUniqueId = id;
    }

    /** onEventV3 */
    public static void a(String event) {
        Log.d("AppLog", "event " + event + " user " + userUniqueId);
    }

    /** onEventV3 with parameters */
    public static void a(String event, JSONObject params) {
        Log.d("AppLog", "event " + event + " " + params + " user " + userUniqueId);
    }
}
