// Stand-in for the Udesk customer-service SDK (cn.udesk, not served here; the chat itself is
// Udesk's server and screens): keeps the account that init gives and, on entryChat, opens the
// chat screen by an intent that carries that account, the user's token and info.
package cn.udesk;

import android.content.Context;
import android.content.Intent;

import cn.udesk.config.UdeskConfig;

import java.util.HashMap;

public final class UdeskSDKManager {
    public static final String ACTION_CHAT = "cn.udesk.action.CHAT";
    private static final UdeskSDKManager INSTANCE = new UdeskSDKManager();
    private String domain;
    private String appKey;
    private String appId;

    public static UdeskSDKManager getInstance() {
        return INSTANCE;
    }

    public void initApiKey(Context context, String domain, String appKey, String appId) {
        this.domain = domain;
        this.appKey = appKey;
        this.appId = appId;
    }

    public void entryChat(Context context, UdeskConfig config, String sdkToken) {
        if (domain == null) {
            throw new IllegalStateException("initApiKey first");
        }
        Intent chat = new Intent(ACTION_CHAT);
        chat.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        chat.putExtra("domain", domain);
        chat.putExtra("app_id", appId);
        chat.putExtra("app_key", appKey);
        chat.putExtra("sdk_token", sdkToken);
        chat.putExtra("user_info", new HashMap<>(config.defaultUserInfo));
        context.startActivity(chat);
    }
}
