/*
 * Bridges JavaScript dialogs in the page to the app. A prompt() whose default value starts with
 * "fsp:" is treated as an API call and passed to ApiManager.execute, while ordinary alert, confirm
 * and prompt calls become native AlertDialogs. Console messages go to the logger's JavaScript
 * debug output. Subclasses supply the dialog icon and titles through the three protected hooks.
 * Every dialog handler returns true, which tells the WebView that this class shows the dialog and
 * completes the JsResult itself.
 */
package com.sz.fspmobile.api.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import com.sz.fspmobile.api.spec.FSPApiLogger;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * FSPApi実行用WebChromeClient
 */
public abstract class FSPApiWebChromeClient extends WebChromeClient {

    /**ロガー*/
    protected FSPApiLogger logger = null;

    /** APIマネージャ */
    protected ApiManager apiManager = null;

    /** アプリケーションコンテキスト */
    protected Activity context = null;

    /**
     * コンストラクタ
     *
     * @param apiManager API管理クラス
     * @param logger ロガー
     * @param context コンテキスト
     */
    public FSPApiWebChromeClient(ApiManager apiManager, FSPApiLogger logger, Activity context) {

        this.apiManager = apiManager;
        this.logger = logger;
        this.context = context;
    }

    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {

        if (logger != null) {
            logger.debugJsMessage(message, lineNumber, sourceID);
        }
    }

    /**
     * The page's script stays paused until the JsResult is completed; OK confirms it, and any
     * failure while building the dialog cancels it.
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(view.getContext());

        try {

            Drawable draw = getTitleIcon();
            if (draw != null) {
                dialog.setIcon(draw);
            }

            dialog.setTitle(getAlertTitle());
            dialog.setCancelable(true);
            dialog.setMessage(message);
            dialog.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    });

            dialog.create();
            dialog.show();

        } catch (Exception e) {
            if (logger != null) {
                logger.writeException(this.getClass().getName() + "#onJsAlert", e);
            }
            result.cancel();
        }

        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message,
                               final JsResult result) {

        // Same pattern as onJsAlert, with OK mapping to confirm (true in JavaScript) and Cancel
        // mapping to cancel (false).
        AlertDialog.Builder dialog = new AlertDialog.Builder(view.getContext());

        try {

            Drawable draw = getTitleIcon();
            if (draw != null) {
                dialog.setIcon(draw);
            }
            dialog.setMessage(message);

            dialog.setTitle(getConfirmTitle());
            dialog.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    });
            dialog.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    });
            dialog.create();
            dialog.show();

        } catch (Exception e) {
            if (logger != null) {
                logger.writeException(this.getClass().getName() + "#onJsConfirm", e);
            }
            result.cancel();
        }

        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message,
                              String defaultValue, final JsPromptResult result) {

        // Android APIに対する実行の場合
        if (defaultValue != null && defaultValue.startsWith("fsp:")) {

            try {

                // Strips the "fsp:" prefix and parses the rest as [apiName, methodName, argsJson,
                // callback, async]. For example, fsp:["Cam","take","[1]","cb",true] runs method
                // take of API Cam with args [1], in the background if Cam allows it.
                JSONArray paramArray = new JSONArray(defaultValue.substring(4));

                String apiName = paramArray.getString(0);
                String methodName = paramArray.getString(1);
                String jsonString = paramArray.getString(2);
                String callbackString = paramArray.getString(3);
                boolean async = false;
                try {
                    // The fifth element is optional; when it is absent or not a boolean, async
                    // stays false and the call runs synchronously.
                    async = paramArray.getBoolean(4);
                } catch (JSONException e) {
                }

                String ret = apiManager.execute(apiName, methodName, jsonString,
                        callbackString, async);

                // prompt() returns the text from execute, which is always empty; the real result
                // reaches the page later through the callback script.
                result.confirm(ret);

            } catch (JSONException e) {
                if (logger != null) {
                    logger.writeException(this.getClass().getName() + "#onJsPrompt", e);
                }
            }

        } else {

            final JsPromptResult rtn = result;

            AlertDialog.Builder dialog = new AlertDialog.Builder(view.getContext());

            Drawable draw = getTitleIcon();
            if (draw != null) {
                dialog.setIcon(draw);
            }

            dialog.setMessage(message);
            // The EditText is pre-filled with the default value, and OK returns whatever text it
            // holds at that moment.
            final EditText edt = new EditText(view.getContext());
            if (defaultValue != null) {
                edt.setText(defaultValue);
            }
            dialog.setView(edt);

            // The dialog cannot be dismissed, so the user must press OK or Cancel and the prompt
            // result is always completed.
            dialog.setCancelable(false);
            dialog.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String value = edt.getText().toString();
                            rtn.confirm(value);
                        }
                    });
            dialog.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            rtn.cancel();
                        }
                    });

            dialog.create();
            dialog.show();
        }

        return true;
    }

    /**
     * Alertダイアログアイコン取得<br>
     *
     * @return アイコンドロアブル（nullの場合デフォルトアイコン）
     */
    protected Drawable getTitleIcon() {
        // Returning null keeps the builder's default icon; a subclass overrides this to supply its
        // own icon.
        return null;
    }

    /**
     * アラートタイトル取得<br>
     *
     * @return アラートタイトル
     */
    protected String  getAlertTitle() {
        return "alert";
    }

    /**
     * 確認ダイアログ取得<br>
     *
     * @return 確認ダイアログタイトル
     */
    protected String getConfirmTitle() {
        return "confirm";
    }
}
