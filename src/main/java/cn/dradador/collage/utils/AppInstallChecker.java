/*
 * Reports whether a package is installed on the device.
 */
package cn.dradador.collage.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public final class AppInstallChecker {
    private AppInstallChecker() {
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        if (context == null) {
            return false;
        }
        try {
            // getPackageInfo throws NameNotFoundException for an unknown package, which is
            // answered as false. A null context also gives false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
