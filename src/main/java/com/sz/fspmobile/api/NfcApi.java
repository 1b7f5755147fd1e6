/*
 * Bridge API for NFC scanning that hands its work to the shared NfcListener and also receives page
 * status changes. start registers the callback with NfcListener and, when that succeeds, keeps the
 * callback open so onScanData can push each scan as JSON. stop and a STOP status halt the listener
 * if one exists, and a NEWINTENT status passes the incoming intent to it. isUse reports only
 * whether an enabled default adapter exists.
 */
package com.sz.fspmobile.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;

import com.sz.fspmobile.api.base.BaseFSPApi;
import com.sz.fspmobile.api.nfc.NfcListener;
import com.sz.fspmobile.api.spec.FSPResult;
import com.sz.fspmobile.api.spec.UIStatusChangedListener;

import org.json.JSONArray;

public class NfcApi extends BaseFSPApi implements UIStatusChangedListener {
	@Override
	public FSPResult execute(String method, JSONArray args, String callbackName) {

		FSPResult result = null;

		try {
			if (method.equals("start")) {
				// callbackName is kept so that later scans can be delivered to it.
				result = this.start(callbackName);

			} else if (method.equals("stop")) {
				result = this.stop();

			} else if (method.equals("isUse")) {
				result = this.isUse();
			} else {
				result = new FSPResult(FSPResult.ErrorCode.INVALID_METHOD);
			}
		} catch (Exception e) {
			logger.writeException("NfcApi", e);
			result = new FSPResult(FSPResult.ErrorCode.ERROR, e.getMessage());
		}
		return result;

	}

	protected FSPResult start(String callback) throws Exception {

		Activity activity = this.getActivity();

		// The single-argument form binds the listener to this api; the no-argument form used
		// elsewhere returns the existing listener or null.
		boolean useNfc = NfcListener.getSharedInstance(this).start(activity, callback);

		FSPResult result = null;
		if (useNfc) {
			// NO_RESULT with keepCallback means no value now, but the callback stays open for scan
			// results.
			result = new FSPResult(FSPResult.ErrorCode.NO_RESULT);
			result.setKeepCallback(true);
		} else {
			result = new FSPResult(FSPResult.ErrorCode.ERROR);
		}
		return result;
	}

	protected FSPResult stop() throws Exception {

		// OK "true" is returned even when no listener had been created.
		FSPResult result = new FSPResult(FSPResult.ErrorCode.OK, String.valueOf(true));

		// 리스너가 생성된 경우에만 중지
		NfcListener nfcListener = NfcListener.getSharedInstance();
		if (nfcListener != null) {
			nfcListener.stop();
		}
		return result;
	}

	protected FSPResult isUse() throws Exception {
		NfcManager manager = (NfcManager) this.getActivity().getSystemService(
				Context.NFC_SERVICE);
		NfcAdapter adapter = manager.getDefaultAdapter();
		// A null adapter, as on devices without NFC, and a disabled adapter both give false.
		boolean use = (adapter != null && adapter.isEnabled());

		return new FSPResult(FSPResult.ErrorCode.OK, String.valueOf(use));
	}



	@Override
	public boolean isCallOnStatusChanged() {
		return true;
	}

	
	public void onScanData(JSONArray data, String callbackName) {
		// Null data is ignored; each result is sent as JSON with keepCallback so further scans
		// reuse the same callback.
		if (data != null) {
			FSPResult result = new FSPResult(FSPResult.ErrorCode.OK, data);
			result.setJsonObject(true);
			result.setKeepCallback(true);
			this.sendAsyncResult(callbackName, result);
		}
	}

	@Override
	public void onStatusChanged(int status, Intent intent) {
		// 4: 페이지 로드, 10: 새 인텐트 수신
		if (status == STOP) {
			// A stop cancels any running scan so it does not outlive the page.
			if (NfcListener.getSharedInstance() != null) {
				// 취소
				NfcListener.getSharedInstance().stop();
			}

		} else if (status == NEWINTENT) {
			if (NfcListener.getSharedInstance() != null) {
				// The new intent is handed to the existing listener's canUseData; with no listener
				// it is ignored.
				NfcListener.getSharedInstance().canUseData(intent);
			}
		}
	}
}
