/*
 * Builds a handler message that carries one string.
 */
package com.sz.fspmobile.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.sz.fspmobile.api.spec.FSPApi;

public class ActivityUtil {

	/**
	 * A message for the handler whose data holds the text under FSPApi.HANDLER_MSG_COL_NM.
	 */
	public static Message makeHandlerMessage(Handler handler, int what, String text) {
		// obtainMessage takes a pooled message already targeted at this handler, so the caller can
		// send it with sendToTarget.
		Message msg = handler.obtainMessage(what);
		Bundle data = new Bundle();
		data.putString(FSPApi.HANDLER_MSG_COL_NM, text);
		msg.setData(data);
		return msg;
	}
}
