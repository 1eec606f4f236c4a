/*
 * Gives static access to the ad SDK's TTAdManager, fetched from TTAdSdk on every call.
 */
package cn.dradador.collage.manager;

import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;

/**
 * The ad SDK's manager, from which the screens create their ad loaders.
 */
public final class AdManager {
    private AdManager() {
    }

    public static TTAdManager get() {
        return TTAdSdk.getAdManager();
    }
}
