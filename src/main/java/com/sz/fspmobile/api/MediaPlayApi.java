/*
 * Bridge API with a single method, play, that opens a media URL in an external app. For web URLs
 * it checks the connection first: on mobile data a confirmation dialog comes before playback, on
 * Wi-Fi playback starts at once, and with neither an error is returned. rtsp URLs go straight to a
 * view intent, and anything else is played directly. Playback first tries linkYoutube and
 * otherwise falls back to a view intent typed video/ plus the file extension.
 */
package com.sz.fspmobile.api;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Browser;

import com.sz.fspmobile.api.base.BaseFSPApi;
import com.sz.fspmobile.api.spec.FSPApiLogger;
import com.sz.fspmobile.api.spec.FSPResult;
import com.sz.fspmobile.util.DialogUtil;

import java.util.List;

import org.json.JSONArray;

public class MediaPlayApi extends BaseFSPApi {

	@Override
	public FSPResult execute(String methodName, JSONArray args, String callbackName) {
		FSPResult result = null;
		try {
			if (methodName.equals("play")) {
				// A missing first argument throws, which the catch below turns into an ERROR
				// result.
				String url = args.getString(0);
				result = mediaPlayer(url);
			} else {
				result = new FSPResult(FSPResult.ErrorCode.INVALID_METHOD);
			}
		} catch (Exception e) {
			logger.writeException("Media#execute", e);
			result = new FSPResult(FSPResult.ErrorCode.ERROR, e.getMessage());
		}
		return result;
	}

	public FSPResult mediaPlayer(String url) throws Exception {
		final Activity activity = this.getActivity();
		// An empty or null url returns null rather than an FSPResult.
		if (url == null || url.equals("")) {
			return null;
		}

		if (url.startsWith("http://") || url.startsWith("https://")) {
			ConnectivityManager manager = (ConnectivityManager) activity
					.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
			boolean useMobile = false;
			NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (mobile != null) {
				useMobile = mobile.isConnectedOrConnecting();
			}

			boolean useWifi = false;
			NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (wifi != null) {
				useWifi = wifi.isConnectedOrConnecting();
			}

			// Mobile is checked first, so when both networks report connected or connecting, the
			// dialog is shown.
			if (useMobile) {
				alertShow(activity, url);
			} else if (useWifi) {
				moveMediaPlay(activity, url);
			} else {
				return new FSPResult(FSPResult.ErrorCode.ERROR, "false");
			}
		}else if (url.startsWith("rtsp://")) { // rtsp 스트리밍 실행을 위한 조건
			moveMediaRtspPlay(activity, url);
		} else {
			moveMediaPlay(activity, url);
		}
		// OK "true" is returned even when only the dialog was shown; playback then waits for the
		// user to confirm.
		return new FSPResult(FSPResult.ErrorCode.OK, "true");
	}

	/*
	 * 설명: rtsp 스트리밍 재생
	 */
	public void moveMediaRtspPlay(Activity ac, String url) {
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW,uri);
		ac.startActivity(intent);
	}

	protected String mediaPlayType(String url) {
		String type = null;

		String fileUrl = url.toLowerCase();
		if (fileUrl.endsWith(".mp4")) {
			type = "mp4";
		} else if (fileUrl.endsWith(".3gp")) {
			type = "3gp";
		} else if (fileUrl.endsWith(".mkv")) {
			type = "mkv";
		} else if (fileUrl.endsWith(".webv")) {
			type = "webv";
		} else if (fileUrl.endsWith(".ts")) {
			type = "ts";
		} else {
			type = "*";
		}
		return type;
	}

	public void moveMediaPlay(Activity ac, String url) {
		// The generic video intent is used only when linkYoutube could not start an activity.
		if (linkYoutube(ac, url) == false) {

			String type = mediaPlayType(url);

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(url), "video/" + type);
			ac.startActivity(intent);
		}
	}

	private void alertShow(final Activity activity, final String url) {
		DialogUtil.confirm(activity, logger.getMessageForApi(FSPApiLogger.MESSAGE_TYPE_WIFI_USE),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						moveMediaPlay(activity, url);
					}
				});
	}

	/**
	 * Returns true only after an activity was started for a video id taken from url; otherwise the
	 * caller falls back.
	 */
	public static boolean linkYoutube(Activity ac, String url) {

		if (url == null || url.equals("") || ac == null) {
			return false;
		}

		try {

			String videoId = null;
			if (url.indexOf("watch?v=") != -1) {
				// https://www.youtube.com/watch?v=XJERGbc9uv8
				Uri uri = Uri.parse(url);
				// Query form: the id is the v parameter.
				videoId = uri.getQueryParameter("v");
			} else if (url.startsWith("http://youtu.be")
					|| url.startsWith("https://youtu.be")
					|| url.startsWith("http://www.youtube.com/embed")
					|| url.startsWith("https://www.youtube.com/embed")) {
				// https://youtu.be/XJERGbc9uv8
				// http://www.youtube.com/embed/XJERGbc9uv8
				// https://www.youtube.com/embed/XJERGbc9uv8
				videoId = url.substring(url.lastIndexOf("/") + 1);
			} else if (url.startsWith("http://") || url.startsWith("https://")) {
				// 유튜브가 아닌 웹 주소는 videoId 없음
			} else {
				// Any string without an http or https scheme is used as the video id as it stands.
				videoId = url;
			}
			if (videoId == null || videoId.equals("")) {
				return false;
			}

			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("vnd.youtube:" + videoId));
			// Checks whether any app handles the vnd.youtube scheme; if none does, the embed web
			// address is opened in a browser instead.
			List<ResolveInfo> list = ac.getPackageManager()
					.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			if (list == null || list.size() == 0) {
				// playing video via http URL
				intent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://www.youtube.com/embed/" + videoId));
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				// Tags the browser intent with this app's package name as the application id.
				intent.putExtra(Browser.EXTRA_APPLICATION_ID,
						ac.getPackageName());
			}
			ac.startActivity(intent);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, such as no activity for the intent, returns false so the generic player
			// is tried.
			return false;
		}
	}

	/**
	 * Runs the path-based id extraction on a sample link and prints the extracted segment.
	 */
	public static void main(String[] args) {
		String url = "https://youtu.be/jBMMyaN_6x0";

		// https://www.youtube.com/watch?v=XJERGbc9uv8
		if (url.startsWith("http://youtu.be")
				|| url.startsWith("https://youtu.be")
				|| url.startsWith("http://www.youtube.com/embed")
				|| url.startsWith("https://www.youtube.com/embed")) {
			// https://youtu.be/XJERGbc9uv8
			// http://www.youtube.com/embed/XJERGbc9uv8
			// https://www.youtube.com/embed/XJERGbc9uv8
			String videoId = url.substring(url.lastIndexOf("/") + 1);
			System.out.println(videoId);
		}
	}
}
