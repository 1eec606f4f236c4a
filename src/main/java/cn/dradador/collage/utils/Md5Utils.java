package cn.dradador.collage.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {
	public static String md5Hex(String input)
		throws UnsupportedEncodingException, NoSuchAlgorithmException {
		MessageDigest md5 =MessageDigest.getInstance("MD5");
		md5.update(input.getBytes("UTF-8"));
		byte[] md5Array = md5.digest();
		StringBuffer md5Str = new StringBuffer("");
		for (int i = 0; i < md5Array.length; i++) {
			int tmpStr = md5Array[i];
			if (tmpStr < 0)
				tmpStr += 256;
			if (tmpStr < 16)
				md5Str.append("0");
			md5Str.append(Integer.toHexString(tmpStr));
		}
		return md5Str.toString();
	}
}
