/*
 * Async-response listener that writes the callback script of each finished API result to the
 * Android debug log under a fixed tag, rather than sending it to a WebView.
 */
package com.sz.fspmobile.api.base;

import android.util.Log;

import com.sz.fspmobile.api.spec.FSPApi;
import com.sz.fspmobile.api.spec.FSPApiAsyncResponse;
import com.sz.fspmobile.api.spec.FSPResult;

/**
 * <p>
 * 処理概要 : 非同期結果取得Logger
 * </p>
 * 処理詳細 : <br>
 */
class ResultLogger implements FSPApiAsyncResponse {

    /**ApiManager*/
    final ApiManager apiManager;

    /**
     * コンストラクタ
     */
    /* package */ResultLogger(ApiManager manager) {
        this.apiManager = manager;
    }

    @Override
    public void onFinish(FSPApi api, String callbackString, FSPResult result) {
        Log.d("###########RESULT", result.getCallbackString(callbackString));
    }

}
