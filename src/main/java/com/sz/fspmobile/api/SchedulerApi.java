/*
 * Exposes the calendar accessor through the BaseFSPApi execute entry point, dispatching "query"
 * and "save" by method name and answering any other name with INVALID_METHOD. The
 * SchedulerAccessor is created lazily on the first call with the activity and this API's logger,
 * then reused for later calls. query wraps the rows in an object carrying a "code" and "data",
 * save returns the accessor's id or count as text, and an exception from either is logged and
 * returned as an ERROR result carrying its message.
 */
package com.sz.fspmobile.api;

import com.sz.fspmobile.api.base.BaseFSPApi;
import com.sz.fspmobile.api.spec.FSPResult;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchedulerApi extends BaseFSPApi {

	private SchedulerAccessor accessor = null;

	private static final String JSON_CODE_NM = "code";
	private static final String JSON_DATA_NM = "data";

	public static final int OK = 0;
	public static final int NO_RESULT = 1;
	public static final int NOT_SUPPORTED_ERROR = 2;

	@Override
	public FSPResult execute(String methodName, JSONArray args, String callbackId) {

		if (accessor == null) {
			accessor = new SchedulerAccessor(getActivity(), logger);
		}

		FSPResult result = null;
		try {
			if (methodName.equals("query")) {
				// query expects the column array at index 0 and the options object at index 1;
				// save expects the event and its option object in the same positions.
				result = query(args.getJSONArray(0), args.getJSONObject(1));

			} else if (methodName.equals("save")) {
				result = save(args.getJSONObject(0), args.getJSONObject(1));

			} else {
				result = new FSPResult(FSPResult.ErrorCode.INVALID_METHOD);
			}
		} catch (Exception e) {
			logger.writeException("SchedulerApi#execute", e);
			result = new FSPResult(FSPResult.ErrorCode.ERROR, e.getMessage());
		}

		return result;
	}

	public FSPResult query(JSONArray columns, JSONObject options) throws Exception {
		JSONArray array = accessor.query(columns, options);
		JSONObject resultObj = new JSONObject();

		FSPResult result = null;
		// An empty match still takes the OK branch with an empty data array, since the accessor
		// returns an empty JSONArray rather than null.
		if (array == null) {
			resultObj.put(JSON_CODE_NM, NO_RESULT);
			result = new FSPResult(FSPResult.ErrorCode.OK, resultObj);

		} else {
			resultObj.put(JSON_CODE_NM, OK);
			resultObj.put(JSON_DATA_NM, array);
			result = new FSPResult(FSPResult.ErrorCode.OK, resultObj);
		}

		return result;
	}

	public FSPResult save(JSONObject event, JSONObject option) throws Exception {
		long id = accessor.save(event, option);
		FSPResult result = null;
		// -1 is what insert and update return on an exception; an update that matched no row
		// returns 0 and is reported as OK with "0".
		if (id == -1) {
			result = new FSPResult(FSPResult.ErrorCode.ERROR);
		} else {
			result = new FSPResult(FSPResult.ErrorCode.OK, String.valueOf(id));
		}
		return result;
	}

}
