/*
 * Launches other apps for named actions. A few fixed names (browser, dialer, sms, contact, camera)
 * build standard intents, and any other name is looked up among launcher activities by their
 * visible label. getSharedInstance creates the singleton and scans the installed launchers once,
 * on the first call that has both a context and a logger; dispose clears it so that the next such
 * call scans again. runExtApi takes an optional argument after "?", starts the intent as a new
 * task, and returns whether startActivity succeeded.
 */
package com.sz.fspmobile.api.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.sz.fspmobile.api.log.FSPLogMessage;
import com.sz.fspmobile.api.spec.FSPApiLogger;

import java.util.HashMap;
import java.util.List;

/**
 * 外部APIヘルパー<br>
 */
public class ExtApiHelper {


    /** ログタグ */
    private static final String LOG_TAG = "ExtApiHelper";

    /** 外部アクション定義（ブラウザ） */
    public static final String ACTION_BROWSER = "browser";

    /** 外部アクション定義（電話） */
    public static final String ACTION_DIALER = "dialer";

    /** 外部アクション定義（SMS） */
    public static final String ACTION_SMS = "sms";

    /** 外部アクション定義（メール） */
    public static final String ACTION_EMAIL = "email";

    /** 外部アクション定義（アドレス） */
    public static final String ACTION_CONTACTS = "contact";

    /** 外部アクション定義（カメラ） */
    public static final String ACTION_CAMERA = "camera";


    /**アクションコンテナ */
    private HashMap<String, ComponentName> apis = null;

    /** インスタンス */
    private static ExtApiHelper sharedInstance = null;

    /** ロガー */
    private FSPApiLogger logger = null;

    /**
     * <p>
     * 処理概要 : コンストラクタ
     * </p>
     * 処理詳細 : <br>
     */
    private ExtApiHelper() {
    }

    /**
     * <p>
     * 処理概要 : インスタンス取得
     * </p>
     * 処理詳細 : <br>
     * 
     * @param context コンテキスト（初回のみ設定）
     * @param logger Logger
     * @return 参照補助クラス
     */
    public static ExtApiHelper getSharedInstance(Context context, FSPApiLogger logger) {

        // A null context or logger returns the current instance, which may be null, without
        // scanning packages.
        if (context == null || logger == null) {
            return sharedInstance;
        }

        if (sharedInstance == null) {
            logger.write(LOG_TAG, Log.INFO, FSPLogMessage.I_LOADING_CLASS);
            sharedInstance = new ExtApiHelper();
            sharedInstance.logger = logger;
            sharedInstance.loadPackageInfo(context);
        }

        return sharedInstance;
    }

    /**
     * <p>
     * 処理概要 : パッケージ情報呼び出し
     * </p>
     * 処理詳細 : <br>
     * 
     * @param context コンテキスト
     */
    public void loadPackageInfo(Context context) {

        // A new map is built on each call, so calling this public method again replaces the label
        // table with a fresh scan.
        apis = new HashMap<String, ComponentName>();

        // パッケージ情報を取得するインスタンスを取得
        PackageManager pm = context.getPackageManager();

        // MAIN plus LAUNCHER matches the activities listed in the device's app launcher.
        Intent intent = new Intent(Intent.ACTION_MAIN,null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        // ランチャーに必要な情報を取得、ランチャーの中から選択
        List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, 0);

        ComponentName cn = null;

        for (int i = 0; i < resolveInfoList.size(); i++) {

            ResolveInfo resolveInfo = resolveInfoList.get(i);

            ActivityInfo activityInfo = resolveInfo.activityInfo;

            String className = activityInfo.name;
            String packageName = activityInfo.packageName;
            // The visible label is the key, so two apps with the same label collide and the later
            // one in the query result wins; labels also follow the device language.
            String name = resolveInfo.loadLabel(pm).toString();

            cn = new ComponentName(packageName, className);
            apis.put(name, cn);
            logger.write(LOG_TAG, Log.DEBUG, FSPLogMessage.D_ADD_FSPAPI,
                    new Object[] {name, className});
        }
    }

    /**
     * <p>
     * 処理概要 : 外部アクション実行
     * </p>
     * 処理詳細 : <br>
     * 
     * @param context コンテキスト
     * @param name アクション名
     * @param extras エクストラパラメータ
     * @return true:実行できた false:実行できなかった
     */
    public boolean runExtApi(Context context, String name, Bundle extras) {

        String param = null;

        // Splits at the first "?": "dialer?123" gives action "dialer" and param "123", and a name
        // without "?" leaves param null.
        if (name.indexOf("?") != -1) {

            param = name.substring(name.indexOf("?") + 1);
            name = name.substring(0, name.indexOf("?"));
        }

        Intent intent = new Intent();

        if (extras != null) {
            intent.putExtras(extras);
        }

        if (name.equals(ACTION_BROWSER)) { // ブラウザ表示

            intent.setAction(android.content.Intent.ACTION_VIEW);

            if (param == null || param.equals("")) {
                param = "http://www.google.com";
            } else {
                if (!param.toLowerCase().startsWith("http://")
                        && !param.toLowerCase().startsWith("https://")) {
                    param = "http://" + param;
                }
            }

            intent.setData(Uri.parse(param));

        } else if (name.equals(ACTION_DIALER)) { // ダイアラー

            intent.setAction(android.content.Intent.ACTION_DIAL);

            // With no number given, the dialer opens with an empty number.
            if (param == null || param.equals("")) {
            } else {
                intent.setData(Uri.parse("tel:" + param));
            }

        } else if (name.equals(ACTION_SMS)) { // S M S

            intent.setAction(Intent.ACTION_SENDTO);
            // smsto: with no recipient is the default, and it is replaced when a number is given.
            intent.setData(Uri.parse("smsto:"));

            if (param == null || param.equals("")) {

            } else {
                intent.setData(Uri.parse("smsto:" + param));
            }

        } else if (name.equals(ACTION_CONTACTS)) { // アドレス帳

            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("content://contacts/people"));

        } else if (name.equals(ACTION_CAMERA)) { // カメラ

            intent.setAction(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

        } else // その外
        {
            // Any other name must match a launcher label exactly, including case; an unknown label
            // returns false without starting anything.
            ComponentName cn = apis.get(name);
            if (cn == null) {
                logger.write(LOG_TAG, Log.WARN, FSPLogMessage.E_NOT_FOUND_FSPAPI, name);
                return false;
            }

            intent.setComponent(cn);
        }

        // NEW_TASK lets the intent start from a context that is not an Activity, which Android
        // otherwise rejects.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(intent);
            return true;
        } catch (Throwable e) {
            // Any Throwable, such as no app being able to handle the intent, is logged and
            // reported as false.
            logger.write(LOG_TAG, Log.ERROR, FSPLogMessage.E_FAILED_START_ACTIVITY, e);
        }

        return false;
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
        logger = null;
        sharedInstance = null;
    }
}
