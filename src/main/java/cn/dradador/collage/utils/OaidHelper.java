package cn.dradador.collage.utils;

import android.content.Context;
import android.util.Log;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.supplier.IIdentifierListener;
import com.bun.supplier.IdSupplier;

public class OaidHelper implements IIdentifierListener {
	public OaidHelper(OaidHelper.OaidCallback callback) {
		this.callback = callback;
	}

	private OaidCallback callback;
	private int initOaidSdk(Context context) {
		int ret =   MdidSdkHelper.InitSdk(context, true, this);
		return ret;
	}

	public interface OaidCallback {
		void onOaidReceived(String oaid);
	}

	@Override
	public void OnSupport(boolean isSupport, IdSupplier _supplier) {
		if (_supplier == null) {
			return;
		}
		String oaid = _supplier.getOAID();
		if (callback != null) {
			callback.onOaidReceived(oaid);
		}
	}

	public void requestOaid(Context context) {
		long start = System.currentTimeMillis();
		int ret = initOaidSdk(context);
		long end = System.currentTimeMillis();
		Log.d(OaidHelper.class.getSimpleName(), "return value: " + String.valueOf(ret));
	}
}
