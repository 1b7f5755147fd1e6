/*
 * Dispatches calls from page JavaScript to FSPApi objects and sends their results back to the
 * WebView as javascript: URLs. execute looks up an API in this manager's cache and, on a miss,
 * asks the shared ApiHelper for a new instance. It then runs the named method either on the
 * caller's thread or on a new background thread. APIs that report isCallOnStatusChanged are also
 * kept in a second map, which onStatusChanged walks. The returned string is always empty, so
 * results reach the page only through the callback script.
 */
package com.sz.fspmobile.api.base;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.sz.fspmobile.api.spec.FSPApi;
import com.sz.fspmobile.api.spec.FSPApiActivity;
import com.sz.fspmobile.api.spec.FSPApiLogger;
import com.sz.fspmobile.api.spec.FSPResult;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * {@link FSPApi}管理クラス
 */
public class ApiManager {


    /**
     * Handed to each new API and used to post background results onto the UI thread.
     */
    private final Activity context;

    /**
     * {@link FSPApi}参照補助クラス
     */
    private ApiHelper apiHelper = null;

    /**
     * {@link FSPApi}コレクション
     */
    private HashMap<String, FSPApi> apiObject = new HashMap<String, FSPApi>(8);

    /**
     * ライフサイクルイベント依存{@link FSPApi}コレクション<br>
     */
    private HashMap<String, FSPApi> statusChangedApiObject = new HashMap<String, FSPApi>(8);

    /**
     * ロガー
     */
    private FSPApiLogger logger = null;

    /**
     * WebView
     */
    private final WebView webView;



    /**
     * コンストラクタ
     *
     * @param wv WebView
     * @param activity コンテキスト
     * @param logger ロガー
     */
    public ApiManager(WebView wv, Activity activity, FSPApiLogger logger) {

        this.context = activity;
        this.webView = wv;
        // The first manager created with a non-null activity and logger builds the shared helper;
        // later managers reuse the table it has already loaded.
        this.apiHelper = ApiHelper.getSharedInstance(activity, logger);
        this.logger = logger;

    }

    /**
     * コンストラクタ（FSPApiActivity版）
     *
     * @param wv WebView
     * @param fspActivity FSPApiActivity
     * @param activity コンテキスト
     * @param logger ロガー
     */
    public ApiManager(WebView wv, FSPApiActivity fspActivity, Activity activity, FSPApiLogger logger) {

        this.context = activity;
        this.webView = wv;
        this.apiHelper = ApiHelper.getSharedInstance(activity, logger);
        this.logger = logger;

    }

    /**
     * <p>
     * 処理概要 : {@link FSPApi}実行
     * </p>
     * 処理詳細 : {@link FSPApi#execute(String, JSONArray, String)}を実行する。<br>
     *
     * @param apiName {@link FSPApi}名
     * @param methodName 実行メソッド名
     * @param argsJsonArray 実行パラメータ(JSON文字列)
     * @param callbackStr callback文字列
     * @param async 非同期実行フラグ(true:する false:しない)
     * @return 実行結果
     */
    public String execute(final String apiName, final String methodName,
                          String argsJsonArray, String callbackStr, final boolean async) {

        FSPResult result = null;
        final String callbackStr_ = callbackStr;

        try {

            FSPApi runApi;

            // Each API name maps to one instance per manager, so any state an API keeps is shared
            // by all of its method calls within this manager.
            runApi = apiObject.get(apiName);

            if (runApi == null) {
                runApi = apiHelper.getApi(apiName, context, webView);
                if (runApi != null) {
                    apiObject.put(apiName, runApi);
                    // Registration in the status map happens only when the API is first created,
                    // so isCallOnStatusChanged is read once per API per manager.
                    if (runApi.isCallOnStatusChanged()) {
                        statusChangedApiObject.put(apiName, runApi);
                    }
                }
            }

            // This covers a null from ApiHelper, meaning an unknown or blank name; the error
            // callback is sent at once and no method runs.
            if (runApi == null) {
                result = new FSPResult(FSPResult.ErrorCode.API_NOT_FOUND);

                if (webView != null) {
                    webView.loadUrl("javascript:" + result.getCallbackString(callbackStr));
                }
                return "";
            }

            // A malformed argument string throws JSONException, which is caught below and reported
            // to the page as JSON_ERROR.
            final JSONArray args = new JSONArray(argsJsonArray);

            // Background execution needs both the caller's flag and the API's consent for this
            // method; BaseFSPApi answers false for every method, so a subclass must override
            // isAsync to run off the caller's thread.
            final boolean asyncFlg = (async && runApi.isAsync(methodName));

            if (asyncFlg) {
                // Do other thread stuff.
                final FSPApi runApi_ = runApi;
                new Thread(new Runnable() {

                    @Override
                    public void run() {

                        String callbackJs = null;
                        try {
                            FSPResult result2 = runApi_.execute(methodName, args, callbackStr_);
                            // NO_RESULT together with keepCallback means the API will report
                            // later, for example through sendAsyncResult, so nothing is sent from
                            // this thread.
                            if (result2.getResultCode() == FSPResult.ErrorCode.NO_RESULT.ordinal()
                                    && result2.isKeepCallback()) {
                                // 次回更新時呼び出し
                                // このときは何もせずに戻る
                            } else {
                                callbackJs = "javascript:" + result2.getCallbackString(callbackStr_);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any exception in the worker becomes a generic ERROR callback, so the
                            // page still hears back.
                            callbackJs = "javascript:" + new FSPResult(FSPResult.ErrorCode.ERROR).getCallbackString(callbackStr_);
                        }
                        if (callbackJs != null) {
                            // WebViewはUIスレッドから操作する
                            final String callbackJs_ = callbackJs;
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    webView.loadUrl(callbackJs_);
                                }
                            });
                        }
                        return;
                    }
                }).start();

                // The page immediately gets NO_RESULT with keepCallback, which tells it that the
                // real answer will arrive later on the same callback.
                result = new FSPResult(FSPResult.ErrorCode.NO_RESULT);
                result.setKeepCallback(true);

                webView.loadUrl("javascript:" + result.getCallbackString(callbackStr));
                return "";
            } else {
                // On the synchronous path the result falls through to the shared callback code
                // below.
                result = runApi.execute(methodName, args, callbackStr);
            }

        } catch (ClassNotFoundException e) {
            // Each reflective or parsing failure maps to its own error code, so the page can tell
            // a missing class apart from bad access, failed construction or bad arguments.
            result = new FSPResult(FSPResult.ErrorCode.API_NOT_FOUND);
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            result = new FSPResult(FSPResult.ErrorCode.INVALID_ACCESS);
            e.printStackTrace();
        } catch (InstantiationException e) {
            result = new FSPResult(FSPResult.ErrorCode.INSTANTITAION_ERROR);
            e.printStackTrace();
        } catch (JSONException e) {
            result = new FSPResult(FSPResult.ErrorCode.JSON_ERROR);
            e.printStackTrace();
        }

        // 非同期ではない
        if (callbackStr == null || callbackStr.equals("")) {
            // コールバックの指定が無い
            // 値を返さない
        } else {
            if (result != null) {
                // A null result, such as one returned by an API's execute, falls back to the
                // default callback string in the else branch.
                webView.loadUrl("javascript:" + result.getCallbackString(callbackStr));
            } else {
                webView.loadUrl("javascript:" + FSPResult.getDefaultCallbackString(callbackStr));
            }
        }
        // 呼び出し元はメソッドの結果を見てはいけない
        return "";
    }

    /**
     * <p>
     * 処理概要 : クリア
     * </p>
     * 処理詳細 : APIマネージャーが保持しているAPIのオブジェクトをクリアする。<br>
     */
    public void clear() {
        // The maps are set to null, not emptied; onStatusChanged checks for null and then does
        // nothing.
        apiObject = null;
        statusChangedApiObject = null;
    }


    /**
     * <p>
     * 処理概要 : ステータス変更イベント処理
     * </p>
     * 処理詳細 : 登録済みのFSPApi型のコレクションから実行する。<br>
     *
     * @param status ステータス
     * @param data ステータス変更時のデータ
     */
    public void onStatusChanged(int status, Intent data) {
        // Only APIs that were registered when first created receive the event, in HashMap
        // iteration order, which is unspecified.
        if (statusChangedApiObject != null && statusChangedApiObject.size() > 0) {
            for (FSPApi api : statusChangedApiObject.values()) {
                api.onStatusChanged(status, data);
            }
        }
    }

}
