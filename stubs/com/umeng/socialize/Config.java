// Stand-in for the Umeng share and sign-in SDK (com.umeng.*, not served here).
package com.umeng.socialize;

public class Config {
    public static boolean isJumptoAppStore;
}
