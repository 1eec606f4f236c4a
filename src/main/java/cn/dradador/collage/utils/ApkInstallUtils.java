package cn.dradador.collage.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

public class ApkInstallUtils {

	//安装应用
	private static void installApk(Context context, String saveLoc) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			installApkWithProvider(context, saveLoc);
		} else {
			installApkLegacy(context, saveLoc);
		}
	}

	public static boolean installApkIfExists(Context context, String saveLoc) {
		Intent installIntent = new Intent(Intent.ACTION_VIEW);
		File f = new File(saveLoc);
		if (f.exists() && f.isFile() && f.length() >= 0L) {
			Log.i("CommonUtils", "last loc=" + saveLoc);
			try {
				ApkInstallUtils.installApk(context, saveLoc);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}

		return false;
	}

	private static void installApkLegacy(Context context, String saveLoc) {
		File apkFile = new File(saveLoc);

		try {
			Process exec = Runtime.getRuntime().exec("chmod 755 " + apkFile);
			exec.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.fromFile(apkFile);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	private static void installApkWithProvider(Context context, String saveLoc) {
		File apkFile = new File(saveLoc);
		Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", apkFile);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
		context.startActivity(intent);
	}
}
