/*
 * Turns web-layer actions into names that the shared ExtApiHelper launches: "browser?" plus a URL,
 * "dialer" with an optional number, "contact", or any name passed to "run". The helper is obtained
 * once, on the first call, and reused.
 */
package com.sz.fspmobile.api;

import android.app.Activity;

import com.sz.fspmobile.api.base.BaseFSPApi;
import com.sz.fspmobile.api.base.ExtApiHelper;
import com.sz.fspmobile.api.spec.FSPResult;

import org.json.JSONArray;

public class ExtRunApi extends BaseFSPApi {
	private ExtApiHelper extApi = null;
	@Override
	public FSPResult execute(final String action, final JSONArray args, final String callbackId) {
		Activity act = getActivity();
		if (extApi == null) {
			extApi = ExtApiHelper.getSharedInstance(act, logger);
		}
		FSPResult result = null;
		try {
			if (action.equals("browser")) {
				// Browser and dialer always report "true"; only contact and run pass back
				// runExtApi's own boolean.
				extApi.runExtApi(act, "browser?"+args.getString(0), null);
				result = new FSPResult(FSPResult.ErrorCode.OK, String.valueOf(true));
			} else if (action.equals("dialer")) {
				String extApiName = "dialer";
				String number = null;
				if (args.length() > 0) {
					number = args.getString(0);
					// An empty value, a null value and the literal text "null" all open the dialer
					// without a number.
					if (number != null && !number.equals("") && !number.equals("null")) {
						// Set a default number.
						extApiName += "?"+number;
					}
				}
				extApi.runExtApi(act, extApiName, null);
				result = new FSPResult(FSPResult.ErrorCode.OK, String.valueOf(true));
			} else if (action.equals("contact")){
				boolean isOk = extApi.runExtApi(act, "contact", null);
				result = new FSPResult(FSPResult.ErrorCode.OK, String.valueOf(isOk));
			} else if (action.equals("run")){
				boolean isOk = extApi.runExtApi(act, args.getString(0), null);
				result = new FSPResult(FSPResult.ErrorCode.OK, String.valueOf(isOk));
			}
		} catch (Exception e) {
			logger.writeException(ExtRunApi.class.getSimpleName(), e);
			result = new FSPResult(FSPResult.ErrorCode.ERROR, e.getMessage());
		}
		// An action outside the four handled ones leaves result null, and null is returned.
		return result;
	}
}
