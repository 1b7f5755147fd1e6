/*
 * Base class for FSPApi implementations. It stores the activity, WebView and logger that ApiHelper
 * injects, and gives no-op or false defaults for the optional hooks, so a subclass only has to
 * implement execute. sendAsyncResult routes a late result to an FSPApiAsyncResponse listener when
 * one is set, and otherwise straight to the WebView as a javascript: call. Static helpers build a
 * spinner dialog, choose a cache or image directory on external or internal storage, and read a
 * file path from a media URI.
 */
package com.sz.fspmobile.api.base;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.WebView;

import com.sz.fspmobile.api.spec.FSPApi;
import com.sz.fspmobile.api.spec.FSPApiActivity;
import com.sz.fspmobile.api.spec.FSPApiAsyncResponse;
import com.sz.fspmobile.api.spec.FSPApiLogger;
import com.sz.fspmobile.api.spec.FSPResult;

import java.io.File;

/**
 * <p>
 * 処理概要 : APIの基本クラス
 * </p>
 * 処理詳細 : <br>
 */
public abstract class BaseFSPApi implements FSPApi {


    /** アプリケーションコンテキスト */
    protected Activity activity = null;

    /** WebView */
    protected WebView webView = null;

    /** ロガー */
    protected FSPApiLogger logger = null;

    /** 非同期処理結果受取リスナー */
    protected FSPApiAsyncResponse asyncRes = null;

    /**
     * コンストラクタ
     */
    public BaseFSPApi() {
    }

    @Override
    public void setContext(Activity activity) {
        this.activity = activity;

    }

    @Override
    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean isAsync(String methodName) {
        // Returning false for every method makes ApiManager run this API synchronously unless a
        // subclass overrides this method.
        return false;
    }

    @Override
    public boolean isCallOnStatusChanged() {
        // Returning false keeps this API out of ApiManager's status map, so onStatusChanged is
        // never invoked unless a subclass overrides this method.
        return false;
    }


    @Override
    public void onStatusChanged(int status, Intent data) {
    }

    @Override
    public void setLogger(FSPApiLogger logger) {
        this.logger = logger;
    }

    public FSPApiLogger getLogger() {
        return logger;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * <p>
     * 処理概要 : ContextからActivityを取得
     * </p>
     * 処理詳細 : <br>
     *
     * @return {@link Activity}
     */
    public Activity getActivity() {
        if (this.activity == null) {
            return null;
        }
        if (this.activity instanceof Activity) {
            return this.activity;
        } else {
            return null;
        }
    }

    @Override
    public void setAsyncResponse(FSPApiAsyncResponse asyncRes) {
        this.asyncRes = asyncRes;
    }

    /**
     * <p>
     * 処理概要 : 非同期処理結果送信
     * </p>
     * 処理詳細 : <br>
     *
     * @param callbackStr 実行時のコールバック文字列
     * @param result 非同期処理結果
     */
    protected void sendAsyncResult(String callbackStr, FSPResult result) {
        
        // A listener takes priority over the WebView, and with neither set the result is only
        // written to the logger.
        if (asyncRes != null) {
            asyncRes.onFinish(this, callbackStr, result);

        } else if (this.webView != null) {
            webView.loadUrl("javascript:" + result.getCallbackString(callbackStr));
        } else {
            logger.write("FSPApi", Log.ERROR,
                "send async result error! AsyncResponse or WebView is null.");
        }
    }

    /**
     * <p>
     * 処理概要 : 処理中ダイアログ取得
     * </p>
     * 処理詳細 : <br>
     *
     * @param context コンテキスト
     * @param cancelable キャンセル可能フラグ
     * @param msg 表示メッセージ
     * @return ダイアログ
     */
    public static Dialog getWaitingDialog(Context context, boolean cancelable, String msg) {

        // The dialog is returned without being shown; the caller shows and dismisses it.
        ProgressDialog mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(msg);
        mProgressDialog.setCancelable(cancelable);

        return mProgressDialog;

    }

    /**
     * <p>
     * 処理概要 : 一時ファイル用ディレクトリ取得
     * </p>
     * 処理詳細 : <br>
     *
     * @param context コンテキスト
     * @return 一時ファイル用ディレクトリ
     */
    public static String getTempFilePath(Context context) {
        File f = null;

        // When external storage is mounted, the folder is <external>/Android/data/<package>/cache;
        // otherwise the app's internal cache directory is used.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            f = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/Android/data/" + context.getPackageName() + "/cache/");

        } else {

            f = context.getCacheDir();
        }

        if (!f.exists()) {
            f.mkdirs();
        }

        return f.getAbsolutePath();
    }

    /**
     * <p>
     * 処理概要 : 画像ファイル用ディレクトリ取得
     * </p>
     * 処理詳細 : <br>
     *
     * @param context コンテキスト
     * @return 画像ファイル用ディレクトリ
     */
    public static String getImageFilePath(Context context) {

        File f = null;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            f = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/Android/data/" + context.getPackageName() + "/.nomedia/");

        } else {

            // The internal fallback is a .nomedia folder inside the cache directory, so both
            // branches end in a folder named .nomedia.
            f = new File(context.getCacheDir(), "/.nomedia/");
        }

        if (!f.exists()) {
            f.mkdirs();
        }

        return f.getAbsolutePath();
    }

    /**
     * <p>
     * 処理概要 : URIからパス取得
     * </p>
     * 処理詳細 : <br>
     *
     * @param uri コンテントURI
     * @param activity Activity
     * @return パス
     */
    public static String getPathFromURI(Uri uri, Activity activity) {

        String[] proj = {MediaStore.Images.Media.DATA};
        // managedQuery ties the cursor to the activity's lifecycle; only the DATA column of the
        // first row is read, so the URI should name a single media item.
        Cursor cursor = activity.managedQuery(uri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * アクティビティ遷移<br>
     *
     * @param api FSPApi
     * @param intent インテント
     * @param requestCode リクエストコード
     */
    protected void startActivityForResult(FSPApi api, Intent intent, int requestCode) {

        // An FSPApiActivity is given the API along with the intent; a plain Activity gets only the
        // intent and the request code.
        if (activity instanceof FSPApiActivity) {
            ((FSPApiActivity) activity).startActivityForResult(api, intent, requestCode);

        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * 通信タイムアウト時間を取得
     *
     * @return 通信タイムアウト時間
     */
    protected int getHttpTimeout() {
        if (activity instanceof FSPApiActivity) {
            return ((FSPApiActivity) activity).getHttpTimeOut();
        } else {
            // Any activity that is not an FSPApiActivity gets the fixed fallback value 60000.
            return 60000;
        }
    }
}
