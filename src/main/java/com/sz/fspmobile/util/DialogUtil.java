/*
 * Shows a two-button confirmation dialog.
 */
package com.sz.fspmobile.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class DialogUtil {

	/**
	 * An OK / Cancel dialog; OK calls onOk.
	 */
	public static void confirm(Activity activity, String message, DialogInterface.OnClickListener onOk) {
		// Cancel has no listener, so it only closes the dialog; like any show(), this must run on
		// the UI thread.
		new AlertDialog.Builder(activity)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onOk)
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}
}
