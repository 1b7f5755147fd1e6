/*
 * Loads, once per process, a table of API names to class names from the XML resource "apis", and
 * turns an API name into a new, wired FSPApi instance. getSharedInstance builds the singleton and
 * runs loadApis on the first call that passes both a context and a logger. getApi resolves a name
 * through the cached Class map first and the string table second, checks the class type, and
 * instantiates it fresh on every call. dispose drops both maps and the singleton, so the next full
 * getSharedInstance call rereads the XML.
 */
package com.sz.fspmobile.api.base;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;
import android.webkit.WebView;

import com.sz.fspmobile.api.spec.FSPApi;
import com.sz.fspmobile.api.log.FSPLogMessage;
import com.sz.fspmobile.api.spec.FSPApiLogger;
import com.sz.fspmobile.util.ResourceHelper;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

/**
 * {@link FSPApi}参照補助クラス
 */
public class ApiHelper {

    /**ログタグ */
    private static final String LOG_TAG = "ApiHelper";

    /**{@link FSPApi}名定義情報 */
    private HashMap<String, String> apis = null;

    /** APIクラスコレクション */
    private HashMap<String, Class> apiClasses = null;

    /** インスタンス */
    private static ApiHelper sharedInstance = null;

    /** ロガー */
    private FSPApiLogger logger = null;

    /**
     * コンストラクタ
     */
    private ApiHelper() {

    }

    /**
     * インスタンス取得
     *
     * @param context コンテキスト（初回のみ設定）
     * @param logger Logger
     * @return 参照補助クラス
     */
    public static ApiHelper getSharedInstance(Context context, FSPApiLogger logger) {

        // A null context or logger never creates the instance, so a caller passing nulls before
        // any full call gets null back.
        if (context == null || logger == null) {
            return sharedInstance;
        }

        // The fields are set before loadApis runs because addApi writes into apis and through
        // logger.
        if (sharedInstance == null) {
            logger.write(LOG_TAG, Log.INFO, FSPLogMessage.I_LOADING_CLASS);
            sharedInstance = new ApiHelper();
            sharedInstance.logger = logger;
            sharedInstance.apiClasses = new HashMap<String, Class>();
            sharedInstance.apis = new HashMap<String, String>();
            sharedInstance.loadApis(context);
        }

        return sharedInstance;
    }

    /**
     * <p>
     * 処理概要 : {@link FSPApi}情報登録
     * </p>
     * 処理詳細 : FSPApi名とFSPApiクラス名の紐づけ情報をコレクションに登録する。<br>
     *
     * @param name {@link FSPApi}名
     * @param className {@link FSPApi}クラス名
     */
    private void addApi(String name, String className) {

        // A later <api> entry with the same name replaces the earlier class name, so the last one
        // in the XML wins.
        apis.put(name, className);
        logger.write(LOG_TAG, Log.DEBUG, FSPLogMessage.D_ADD_FSPAPI,
                new Object[] {name, className});
    }

    /**
     * <p>
     * 処理概要 : {@link FSPApi}情報ロード
     * </p>
     * 処理詳細 : <br>
     *
     * @param context コンテキスト
     */
    private void loadApis(Context context) {

        ResourceHelper rh = new ResourceHelper("fsp", context);
        int id = rh.getXmlId("apis");
        rh.dispose();

        // A negative id is treated as a missing apis file: the table stays empty, and every later
        // getApi call returns null with a warning.
        if (id < 0) {
            logger.write(LOG_TAG, Log.ERROR, FSPLogMessage.E_FAILED_READ_FSPAPI_FILE);
            return;
        }

        XmlResourceParser parser = context.getResources().getXml(id);

        // read apis file.
        int eventType = -1;

        // eventType starts at -1, which matches no parser event, so the first pass only calls
        // next() to reach the first real event.
        while (eventType != XmlResourceParser.END_DOCUMENT) {

            if (eventType == XmlResourceParser.START_TAG) {

                String strNode = parser.getName();

                // Only <api> elements are read; a missing name or class attribute is stored as
                // null, and a null class name later makes getApi report the API as not found.
                if (strNode.equals("api")) {
                    String name = parser.getAttributeValue(null, "name");
                    String className = parser.getAttributeValue(null, "class");
                    addApi(name, className);
                }
            }
            try {
                eventType = parser.next();
            } catch (XmlPullParserException e) {
                logger.writeException(LOG_TAG, e);
            } catch (IOException e) {
                logger.writeException(LOG_TAG, e);
            }
        }
        parser.close();
    }

    /**
     * <p>
     * 処理概要 : FSPApi妥当性チェック
     * </p>
     * 処理詳細 : <br>
     *
     * @param clazz チェック対象FSPApi
     * @return true:妥当 false:不当
     */
    private boolean isFSPApi(Class clazz) {

        if (clazz == null) {
            return false;
        }

        // Accepts any class assignable to FSPApi or BaseFSPApi; getApi casts the new instance to
        // FSPApi.
        return (FSPApi.class.isAssignableFrom(clazz) || BaseFSPApi.class.isAssignableFrom(clazz));
    }

    /**
     * <p>
     * 処理概要 : {@link FSPApi}取得
     * </p>
     * 処理詳細 : <br>
     *
     * @param name FSPApi名
     * @param activity アクティビティ
     * @param webView WebView
     * @return {@link FSPApi}
     * @throws ClassNotFoundException クラスなし例外
     * @throws IllegalAccessException アクセス例外
     * @throws InstantiationException インスタンス例外
     */
    public FSPApi getApi(String name, Activity activity, WebView webView)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException {

        Class clazz = null;
        String className = null;

        // A cached Class skips both the table lookup and the reflective load; only classes that
        // passed isFSPApi are ever cached.
        if (apiClasses.containsKey(name)) {
            clazz = apiClasses.get(name);
        } else {

            className = apis.get(name);

            // An unknown name or an empty class name returns null instead of throwing, which
            // ApiManager turns into an API_NOT_FOUND callback.
            if (className == null || className.equals("")) {
                logger.write(LOG_TAG, Log.WARN, FSPLogMessage.E_NOT_FOUND_FSPAPI, name);
                return null;
            }

            try {
                clazz = Class.forName(className);
            } catch (ClassNotFoundException e) {
                logger.write(LOG_TAG, Log.ERROR, FSPLogMessage.E_NOT_FOUND_FSPAPI_CLASS,
                        className);
                throw e;
            }

            if (!isFSPApi(clazz)) {
                logger.write(LOG_TAG, Log.ERROR,
                        FSPLogMessage.E_INVALID_ACCESS_FSPAPI_CLASS,
                        className);
                throw new IllegalAccessException(
                        "It failed to access from com.sz.fspmobile.api.FSPApi");
            }

            // Caching happens only after the type check, so a rejected class is loaded and
            // rejected again on each request.
            apiClasses.put(name, clazz);
        }

        try {
            // Creates a new instance on every call; this needs an accessible no-argument
            // constructor, and the activity, WebView and logger are injected before the instance
            // is returned.
            FSPApi api = (FSPApi) clazz.newInstance();
            api.setContext(activity);
            api.setWebView(webView);
            api.setLogger(logger);
            return api;

        } catch (IllegalAccessException e) {
            logger.write(LOG_TAG, Log.ERROR,
                    FSPLogMessage.E_INVALID_ACCESS_FSPAPI_CLASS,
                    className, e);
            throw e;
        } catch (InstantiationException e) {
            logger.write(LOG_TAG, Log.ERROR, FSPLogMessage.E_NOT_FOUND_FSPAPI_CLASS, className, e);
            throw e;
        }
    }

    /**
     * <p>
     * 処理概要 : 開放処理
     * </p>
     * 処理詳細 : <br>
     */
    public void dispose() {

        if (logger != null) {
            logger.write(LOG_TAG, Log.INFO, FSPLogMessage.I_DESTORY_CLASS);
        }
        apis = null;
        apiClasses = null;
        logger = null;
        // Clearing the static reference lets the next getSharedInstance call that has a context
        // and logger build a new helper and reload the table.
        sharedInstance = null;
    }
}
