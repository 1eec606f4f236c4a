// Stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk, not served here): placeholder ads.
package com.bytedance.sdk.openadsdk;

public interface TTAdDislike {
    interface DislikeInteractionCallback {
        void onSelected(int position, String value);

        void onCancel();

        void onRefuse();

        default void onShow() {
        }
    }
}
