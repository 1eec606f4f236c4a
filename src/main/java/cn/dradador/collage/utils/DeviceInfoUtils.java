package cn.dradador.collage.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import cn.dradador.collage.AppApplication;

import com.bytedance.hume.readapk.HumeSDK;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.UUID;

public class DeviceInfoUtils {


	private static String cachedSubscriberId = "";
	private static String cachedDeviceId = "";

	@SuppressLint("HardwareIds")
	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getBluetoothAddress(Context context) {
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		if (bluetooth == null) {
			return "";
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Object bluetoothManagerService;
				String addressStr;
				try {
					if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
						return "";
					}
					Field field = bluetooth.getClass().getDeclaredField("mService");
					field.setAccessible(true);
					bluetoothManagerService = field.get(bluetooth);
					if (bluetoothManagerService == null) {
						return "";
					}
					Method address = bluetoothManagerService.getClass().getMethod("getAddress");
					addressStr = (String) address.invoke(bluetoothManagerService);
				} catch (Exception e) {
					return "";
				}
				try {
					Method name = bluetoothManagerService.getClass().getMethod("getName");
					String bluetoothName = (String) name.invoke(bluetoothManagerService);
				} catch (Exception e) {
					// the address is returned even when the name lookup fails
				}
				return addressStr;
			} else {
				return bluetooth.getAddress();
			}
		}
	}

	/**
	 * 获取具体IP地址
	 */
	private static InetAddress getLocalInetAddress() {
		InetAddress ip = null;
		try {
			//列举
			Enumeration<NetworkInterface> en_netInterface = NetworkInterface.getNetworkInterfaces();
			//是否还有元素
			while (en_netInterface.hasMoreElements()) {
				//得到下一个元素
				NetworkInterface ni = en_netInterface.nextElement();
				//得到所有
				Enumeration<InetAddress> en_ip = ni.getInetAddresses();
				//是否还有元素
				while (en_ip.hasMoreElements()) {
					ip = en_ip.nextElement();
					if (!ip.isLoopbackAddress() && !ip.getHostAddress().contains(":")) {
						break;
					} else {
						ip = null;
					}
				}
				if (ip != null) {
					break;
				}
			}
		} catch (SocketException e) {
		}
		return ip;
	}

	/**
	 * 获取IP
	 */
	@SuppressLint("DefaultLocale")
	public static String getWifiIpAddress(Context context) {
		//判断是否是WIFI网络环境
		if (getNetworkType(context) == 1) {
			//获取WIFI服务
			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			//获取wifi连接信息
			WifiInfo wifiInfo = wifiManager != null ? wifiManager.getConnectionInfo() : null;
			int ipAddress = wifiInfo != null ? wifiInfo.getIpAddress() : 0;
			/**
			 * 由于已经确定是WIFI的情况，所以直接取值
			 */
			//格式化IP
			return String.format("%d.%d.%d.%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));

		} else if (getNetworkType(context) == 0) {
			try {
				//列举
				Enumeration<NetworkInterface> en_netInterface = NetworkInterface.getNetworkInterfaces();
				//是否还有元素
				while (en_netInterface.hasMoreElements()) {
					//得到下一个元素
					NetworkInterface ni = en_netInterface.nextElement();
					//得到所有
					Enumeration<InetAddress> en_ip = ni.getInetAddresses();
					//是否还有元素
					while (en_ip.hasMoreElements()) {
						InetAddress ip = en_ip.nextElement();

						if (!ip.isLoopbackAddress() && (ip instanceof Inet4Address)) {
							return ip.getHostAddress();
						}
					}
				}
			} catch (Exception ignored) {
			}
		} else {
			return "";
		}
		return "";
	}

	/**
	 * imei
	 *
	 * @param context context
	 * @return imei
	 */
	@SuppressLint({"MissingPermission", "HardwareIds"})
	public static String getImeiSlot0(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei;
		try {
			imei = invokeTelephonyMethod(context, "getImei", 0);
		} catch (ReflectException e) {
			try {
				imei = invokeTelephonyMethod(context, "getDeviceId", 0);
			} catch (ReflectException e1) {
				imei = "";
			}
		}
		return imei;
	}

	/**
	 * imei
	 *
	 * @param context context
	 * @return imei
	 */
	@SuppressLint({"MissingPermission", "HardwareIds"})
	public static String getImeiSlot1(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei;
		try {
			imei = invokeTelephonyMethod(context, "getImei", 1);
		} catch (ReflectException e) {
			try {
				imei = invokeTelephonyMethod(context, "getDeviceId", 1);
			} catch (ReflectException e1) {
				imei = "";
			}
		}
		return imei;
	}

	public static String getImsi(Context context) {
		if (isSimReady(context)) {
			if (cachedSubscriberId != null && !cachedSubscriberId.equals("")) {
				return cachedSubscriberId;
			} else {
				return loadSubscriberId(context);
			}
		} else {
			return "";
		}
	}

	public static String getMacAddress(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			return getMacFromShell();
		} else {
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? getMacFromInterface() : "";
		}
	}

	/**
	 * 获取网络类型
	 *
	 * @return -1网络异常, 0 移动网络 1 wifi网络
	 */
	public static int getNetworkType(Context context) {
		if (context != null) {
			try {
				ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = (manager != null) ? manager.getActiveNetworkInfo() : null;
				if (null != networkInfo) {
					return networkInfo.getType();
				}
			} catch (Exception e) {
			}
		}
		return -1;
	}

	public static String getScreenResolution(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (windowManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Point point = new Point();
			windowManager.getDefaultDisplay().getRealSize(point);
			return point.x + "*" + point.y;
		} else {
			DisplayMetrics metrics = new DisplayMetrics();
			DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
			return displayMetrics.widthPixels + "*" + displayMetrics.heightPixels;
		}
	}

	public static boolean isSimReady(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		int simState = telephonyManager != null ? telephonyManager.getSimState() : 0;
		return TelephonyManager.SIM_STATE_ABSENT != simState;
	}

	@SuppressLint({"MissingPermission", "HardwareIds"})
	private static String loadSubscriberId(Context context) {
		cachedSubscriberId = "";
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			try {
				cachedSubscriberId = telephonyManager.getSubscriberId();
			} catch (Exception ignored) {
			}
		}
		return cachedSubscriberId;
	}

	public static void initIdentity(Context context) {
		PreferenceStore.accessor.getInstance().init(context);
		String fingerPrintId = (String) PreferenceStore.accessor.getInstance().get("finger_print_id", "");
		cachedDeviceId = (String) PreferenceStore.accessor.getInstance().get("device_id", "");
		String imeiId = (String) PreferenceStore.accessor.getInstance().get("imei_id", "");
	}

	public static String getMetaData(Context ctx, String key) {
		try {
			PackageManager packageManager = ctx.getPackageManager();
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(ctx.getPackageName(),
					PackageManager.GET_META_DATA);
			Object object = applicationInfo.metaData.get(key);
			if (object != null) {
				if (object.toString().equals("mainc")) {
					String humeChannel = HumeSDK.getChannel(ctx);
					Log.d("sss", "getMeta humeChannel = " + humeChannel);
					if (TextUtils.isEmpty(humeChannel)) {
						return object.toString();
					} else {
						return humeChannel;
					}
				} else {
					return object.toString();
				}
			}
		} catch (Exception ignored) {

		}
		return "";
	}

	public static String getLatitude() {
		return PreferenceStore.accessor.getInstance().get(PreferenceStore.accessor.getLatitudeKey(), Float.valueOf(-1.0F)).toString();
	}

	private static String getMacFromInterface() {
		try {
			NetworkInterface iface = NetworkInterface.getByInetAddress(getLocalInetAddress());
			byte[] mac = iface.getHardwareAddress();
			StringBuffer buf = new StringBuffer();

			for (int i = 0; i < mac.length; ++i) {
				if (i != 0) {
					buf.append(':');
				}

				String s = Integer.toHexString(mac[i] & 255);
				buf.append(s.length() == 1 ? 0 + s : s);
			}

			String strMac = buf.toString();
			return strMac.toUpperCase();
		} catch (Exception e) {
			return null;
		}
	}

	public static String getDeviceId() {
		if (TextUtils.isEmpty(cachedDeviceId)) {
			cachedDeviceId = generateDeviceId();
		}
		return cachedDeviceId;
	}


	private static String getMacFromShell() {
		String str = "02:00:00:00:00:00";
		Process pp = null;
		try {
			pp = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address");
			InputStreamReader ir = new InputStreamReader(pp.getInputStream());
			LineNumberReader input = new LineNumberReader(ir);

			String line;
			for (line = ""; line != null; line = input.readLine()) {
				line = input.readLine();
				if (line != null) {
					str = line.trim();
					break;
				}
			}
		} catch (Exception e) {
			Log.e("----->NetInfoManager", "getMacAddress:" + e.toString());
		} finally {
			if (pp != null) {
				pp.destroy(); // closes its streams too
			}
		}
		if ("".equals(str)) {
			try {
				str = readFileToString("/sys/class/net/eth0/address").toUpperCase().substring(0, 17);
			} catch (Exception e) {
				Log.e("----->NetInfoManager", "getMacAddress:" + e.toString());
			}
		}

		return str;
	}

	public static String getUniqueId(Context context) {
		String channel = AppApplication.Companion.getInstance().getChannel();
		if (!TextUtils.isEmpty(channel) && !channel.startsWith("000000")) {
			return md5(channel);
		} else {
			String androidId = getAndroidId(context);
			return TextUtils.isEmpty(androidId) ? md5(getDeviceId()) : md5(androidId);
		}
	}

	public static String getLongitude() {
		return PreferenceStore.accessor.getInstance().get(PreferenceStore.accessor.getLongitudeKey(), Float.valueOf(-1.0F)).toString();
	}

	private static String invokeTelephonyMethod(Context context, String methodName, int slotIndex) throws ReflectException {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			Class<?> telephonyClass = Class.forName(manager.getClass().getName());
			Method getSimID = telephonyClass.getMethod(methodName, Integer.TYPE);
			Object ob_phone = getSimID.invoke(manager, slotIndex);
			if (ob_phone != null) {
				return ob_phone.toString();
			}
		} catch (Exception e) {
			throw new ReflectException(methodName);
		}
		return null;
	}

	public static String bytesToHex(byte[] data) {
		StringBuilder stringBuilder = new StringBuilder();
		byte[] bytes = data;
		int length = data.length;

		for (int index = 0; index < length; ++index) {
			byte datum = bytes[index];
			int value = datum & 255;
			String strValue = Integer.toHexString(value);
			if (strValue.length() == 1) {
				stringBuilder.append("0").append(strValue);
			} else {
				stringBuilder.append(strValue);
			}
		}

		return stringBuilder.toString();
	}

	public static String md5(String text) {
		byte[] digest = null;

		try {
			MessageDigest instance = MessageDigest.getInstance("md5");
			digest = instance.digest(text.getBytes());
			String hex = bytesToHex(digest);
			return hex;
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	public static String getLanguage() {
		Locale locale = Locale.getDefault();
		String str = locale.getLanguage();
		return str;
	}

	private static String readFileToString(String fileName) throws IOException {
		FileReader in = new FileReader(fileName);
		String content = readStream(in);
		in.close();
		return content;
	}

	private static String readStream(Reader in) throws IOException {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[4096];

		int len;
		for (len = in.read(buf); len >= 0; len = in.read(buf)) {
			sb.append(buf, 0, len);
		}

		return sb.toString();
	}

	private static String generateDeviceId() {
		String deviceId = UUID.randomUUID().toString();
		PreferenceStore.accessor.getInstance().put("device_id", deviceId);
		return deviceId;
	}

	private static class ReflectException extends Exception {
		public ReflectException(String msg) {
			super(msg);
		}
	}
}
