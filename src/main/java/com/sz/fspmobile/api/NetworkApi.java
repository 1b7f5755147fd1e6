/*
 * Bridge API that reports and toggles mobile-data and Wi-Fi state. execute maps getNetworkStatus,
 * setNetworkStatus and isNetworkStatus to helpers that query ConnectivityManager, where type 0
 * means mobile and 1 means Wi-Fi. Results are OK with "true", "false" or "ok", and any exception
 * becomes an ERROR result carrying its message.
 */
package com.sz.fspmobile.api;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.sz.fspmobile.api.base.BaseFSPApi;
import com.sz.fspmobile.api.spec.FSPResult;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONArray;

public class NetworkApi extends BaseFSPApi {
	@Override
	public FSPResult execute(String methodName, JSONArray args, String callbackName) {
		FSPResult result = null;
		try {
			if (methodName.equals("getNetworkStatus")) {
				// args[0] is the network type; setNetworkStatus also reads args[1] as the wanted
				// on/off state.
				int type = args.getInt(0);
				result = getNetworkStatus(type);
			} else if (methodName.equals("setNetworkStatus")) {
				int type = args.getInt(0);
				boolean state = args.getBoolean(1);
				result = setNetworkStatus(type, state);
			} else if (methodName.equals("isNetworkStatus")) {
				result = this.isNetworkStatus();
			} else {
				result = new FSPResult(FSPResult.ErrorCode.INVALID_METHOD);
			}
		} catch (Exception e) {
			logger.writeException("CellLocationApi", e);
			result = new FSPResult(FSPResult.ErrorCode.ERROR, e.getMessage());
		}
		return result;
	}

	protected FSPResult getNetworkStatus(int type) {
		boolean useFlag = false;
		// Any type other than 0 or 1 reports false without an error.
		if (type == 0) {
			useFlag = this.isMobileStatus();
		} else if (type == 1) {
			useFlag = this.isWifiStatus();
		}

		return new FSPResult(FSPResult.ErrorCode.OK, String.valueOf(useFlag));

	}

	protected FSPResult setNetworkStatus(int type, boolean state) {

		// Unknown types do nothing but still return "ok".
		if (type == 0) {
			this.setMobileStatus(state);
		} else if (type == 1) {
			this.setWifiStatus(state);
		}
		// "ok" does not confirm the change, because setter failures are only printed.
		return new FSPResult(FSPResult.ErrorCode.OK, "ok");
	}

	protected FSPResult isNetworkStatus() {
		boolean connected = this.isConnected();
		return new FSPResult(FSPResult.ErrorCode.OK, String.valueOf(connected));

	}

	/**
	 * Requires a fully connected state; connecting alone counts as false here, unlike the
	 * isConnectedOrConnecting check in MediaPlayApi.
	 */
	private boolean isMobileStatus() {
		ConnectivityManager connectManager = (ConnectivityManager) this.getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = connectManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		if (mobile != null && mobile.isConnected()) {
			return true;
		}
		return false;
	}

	private boolean isWifiStatus() {
		ConnectivityManager connectManager = (ConnectivityManager) this.getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connectManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifi != null && wifi.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * True when either mobile or Wi-Fi is connected.
	 */
	private boolean isConnected() {
		if (this.isMobileStatus() || this.isWifiStatus()) {
			return true;
		}
		return false;
	}

	private void setMobileStatus(boolean state) {
		ConnectivityManager conManager = (ConnectivityManager) this.getActivity()
				.getSystemService(Activity.CONNECTIVITY_SERVICE);
		Method dataMtd;
		try {
			// 숨겨진 API 를 리플렉션으로 호출
			dataMtd = ConnectivityManager.class.getDeclaredMethod(
			"setMobileDataEnabled", boolean.class);
			dataMtd.setAccessible(true);
			dataMtd.invoke(conManager, state);

		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	private void setWifiStatus(boolean state) {
		WifiManager wifiManager = (WifiManager) this.getActivity()
				.getSystemService(Activity.WIFI_SERVICE);
		// The boolean returned by setWifiEnabled is ignored.
		wifiManager.setWifiEnabled(state);

	}

}
