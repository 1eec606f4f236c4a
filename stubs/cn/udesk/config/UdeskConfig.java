// Stand-in for the Udesk customer-service SDK (cn.udesk, not served here): the chat's settings.
package cn.udesk.config;

import java.util.Map;

public class UdeskConfig {
    public Map<String, String> defaultUserInfo;
    public int udeskTitlebarBgResId;
    public boolean usePhoto;
    public boolean useCamera;
    public boolean useFile;
    public boolean useEmotion;
    public boolean useUserForm;

    public static class Builder {
        private final UdeskConfig config = new UdeskConfig();

        public Builder setDefaultUserInfo(Map<String, String> userInfo) {
            config.defaultUserInfo = userInfo;
            return this;
        }

        public Builder setUdeskTitlebarBgResId(int resId) {
            config.udeskTitlebarBgResId = resId;
            return this;
        }

        public Builder setUsephoto(boolean use) {
            config.usePhoto = use;
            return this;
        }

        public Builder setUsecamera(boolean use) {
            config.useCamera = use;
            return this;
        }

        public Builder setUsefile(boolean use) {
            config.useFile = use;
            return this;
        }

        public Builder setUseEmotion(boolean use) {
            config.useEmotion = use;
            return this;
        }

        public Builder setUserForm(boolean use) {
            config.useUserForm = use;
            return this;
        }

        public UdeskConfig build() {
            return config;
        }
    }
}
