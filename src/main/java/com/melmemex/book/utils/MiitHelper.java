/*
 * Requests the device OAID from the mdid SDK and passes it to a callback. getDeviceIds initializes
 * the SDK with this object as listener, and OnSupport reads the id, shuts down the supplier and
 * forwards the id. A null supplier ends the flow without calling the callback.
 */
package com.melmemex.book.utils;

import android.content.Context;

import com.bun.miitmdid.core.IIdentifierListener;
import com.bun.miitmdid.core.MdidSdk;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.supplier.IdSupplier;

public class MiitHelper implements IIdentifierListener {
	private AppIdsUpdater _listener;

	public MiitHelper(AppIdsUpdater callbackclass) {
		this._listener = callbackclass;
	}

	// 获取oaid方法
	public void getDeviceIds(Context cxt) {
		int code = CallFromReflect(cxt);
	}

	private int CallFromReflect(Context cxt) {
		return MdidSdkHelper.InitSdk(cxt, true, this);
	}

	public interface AppIdsUpdater {
		void OnIdsAvalid(String oaid);
	}

	@SuppressWarnings("unused")
	private int DirectCall(Context cxt) {
		MdidSdk sdk = new MdidSdk();
		return sdk.InitSdk(cxt, this);
	}

	/**
	 * 接口返回值
	 */
	@Override
	public void OnSupport(boolean isSupport, IdSupplier _supplier) {
		if (_supplier == null) {
			return;
		}
		String oaid = _supplier.getOAID();

		_supplier.shutDown();

		if(this._listener != null){
			this._listener.OnIdsAvalid(oaid);
		}
	}

}
