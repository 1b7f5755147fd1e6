/*
 * Serves the contact actions from the web layer by dispatching "query", "getContactById" and
 * "save" to a ContactAccessor. Any other action gets INVALID_METHOD. The accessor is created on
 * the first call and reused afterwards. On devices older than ECLAIR none is created, so every
 * call returns an ERROR carrying NOT_SUPPORTED_ERROR. Lookup results are wrapped as {code, data},
 * where code is one of the constants below. Exceptions from argument parsing or the accessor
 * become an ERROR result holding the exception message.
 */
package com.sz.fspmobile.api;

import android.os.Build;

import com.sz.fspmobile.api.base.BaseFSPApi;
import com.sz.fspmobile.api.spec.FSPResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactApi extends BaseFSPApi {
	/**
	 * Stays null on pre-ECLAIR devices, so the version check repeats on every call there.
	 */
	private ContactAccessor contact = null;
	private static final String JSON_CODE_NM = "code";
    private static final String JSON_DATA_NM = "data";
	/**
	 * Values for the "code" field inside the payload; they are separate from FSPResult's own
	 * ErrorCode, which stays OK even when code is NO_RESULT.
	 */
	public static final int OK = 0;
	public static final int NO_RESULT = 1;
	public static final int NOT_SUPPORTED_ERROR = 2;

	@Override
	public FSPResult execute(final String action, final JSONArray args, final String callbackId) {
		if (contact == null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
				JSONObject errObj = new JSONObject();
				try {
					errObj.put(JSON_CODE_NM, NOT_SUPPORTED_ERROR);
					errObj.put(JSON_DATA_NM, "not supported in Android 1.X devices.");
				} catch (JSONException e) {
					// no op
				}
				return new FSPResult(FSPResult.ErrorCode.ERROR, errObj);
			} else {
				contact = new ContactAccessorSdk5(getActivity(), webView, logger);
			}
		}
		FSPResult result = null;
		try {
			if (action.equals("query")) {
				// Expects args as [fetchColumns array, find object]; a missing or wrongly typed
				// entry throws JSONException, which is caught below.
				result = query(args.getJSONArray(0), args.getJSONObject(1));
			} else if (action.equals("getContactById")) {
				result = getContactById(args.getString(0));
			} else if (action.equals("save")) {
				result = save(args.getJSONObject(0));
			} else {
				result = new FSPResult(FSPResult.ErrorCode.INVALID_METHOD);
			}
		} catch (Exception e) {
			logger.writeException(ContactApi.class.getSimpleName(), e);
			result = new FSPResult(FSPResult.ErrorCode.ERROR, e.getMessage());
		}
		return result;
	}

	// 電話帳から連絡先を取得する
	public FSPResult query(final JSONArray fetchColumns, final JSONObject find) throws Exception {
		FSPResult qResult = null;
		// A null result still yields transport status OK, with {"code":1} and no "data" key.
		JSONArray results = contact.query(fetchColumns, find);
		JSONObject rMessage = new JSONObject();
		if (results == null) {
			rMessage.put(JSON_CODE_NM, NO_RESULT);
			qResult = new FSPResult(FSPResult.ErrorCode.OK, rMessage);
		} else {
			rMessage.put(JSON_CODE_NM, OK);
			rMessage.put(JSON_DATA_NM, results);
			qResult = new FSPResult(FSPResult.ErrorCode.OK, rMessage);
		}
		return qResult;
	}
	/**
	 * ID指定で電話帳から連絡先を取得する
	 * @param id
	 */
	public FSPResult getContactById(final String id) throws Exception {
		FSPResult qResult = null;
		// The id is passed straight through; not-found is signalled by a null return, not by an
		// exception.
		JSONObject result = contact.getContractById(id);
		JSONObject rMessage = new JSONObject();
		if (result == null) {
			rMessage.put("code", NO_RESULT);
			qResult = new FSPResult(FSPResult.ErrorCode.OK, rMessage);
		} else {
			rMessage.put("code", OK);
			rMessage.put("data", result);
			qResult = new FSPResult(FSPResult.ErrorCode.OK, rMessage);
		}
		return qResult;
	}
	/**
	 * 電話帳に連絡先を追加する
	 * @param contactObj 連絡先（Json形式）
	 */
	public FSPResult save(final JSONObject contactObj) throws Exception {
		// Unlike the lookups, the saved id is returned as the raw result string without a {code,
		// data} wrapper.
		String saveId = contact.save(contactObj);
		FSPResult qResult = null;
		if(saveId == null) {
			qResult = new FSPResult(FSPResult.ErrorCode.ERROR);
		} else {
			qResult = new FSPResult(FSPResult.ErrorCode.OK, saveId);
		}
		return qResult;
	}
}
