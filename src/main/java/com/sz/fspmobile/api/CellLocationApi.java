/*
 * Answers "getLocation" with the serving cell's id and location area code as a JSON object. Both
 * values are -1 when the phone reports no GSM cell location, and any other method name gives
 * INVALID_METHOD.
 */
package com.sz.fspmobile.api;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.sz.fspmobile.api.base.BaseFSPApi;
import com.sz.fspmobile.api.spec.FSPResult;
import com.sz.fspmobile.api.spec.FSPResult.ErrorCode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CellLocationApi extends BaseFSPApi {

	@Override
	public FSPResult execute(String methodName, JSONArray args, String callbackName) {

	    FSPResult result = null;

		try {

			if (methodName.equals("getLocation")) {

				result = this.getLocation();

			} else {

				result = new FSPResult(ErrorCode.INVALID_METHOD);
			}

		} catch (Exception e) {

			this.logger.writeException("CellLocationApi", e);

			result = new FSPResult(ErrorCode.ERROR, e.getMessage());
		}

		return result;
	}

	protected FSPResult getLocation() throws Exception {

		 TelephonyManager tm = (TelephonyManager) this.getActivity().getSystemService(Context.TELEPHONY_SERVICE);

		 // A non-GSM (e.g. CDMA) cell has no cell id or area code and answers -1 for both.
		 CellLocation location = tm.getCellLocation();
		 GsmCellLocation cellLocation = location instanceof GsmCellLocation ? (GsmCellLocation) location : null;

		 int cellId = -1, lac = -1;

		 JSONObject json = new JSONObject();

		 if(cellLocation != null){
			 cellId = cellLocation.getCid();
			 lac = cellLocation.getLac();
		 }

		 try {
			 // Both keys are always present in the answer, holding either real values or the -1
			 // defaults.
			 json.put("cellId", cellId);
			 json.put("lac", lac);
		 } catch (JSONException e) {

		 }

		 FSPResult result = new FSPResult(ErrorCode.OK, json);
		 // Marks the payload as a JSON object rather than a plain string value.
		 result.setJsonObject(true);

		 return result;
	}
}
