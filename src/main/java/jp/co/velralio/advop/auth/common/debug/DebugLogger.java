/*
 * Debug logging helpers whose overloads each funnel into outputDebugLog(String, String), so the
 * only difference between them is how the tag is chosen.
 */
package jp.co.velralio.advop.auth.common.debug;

import android.content.Intent;

/**
 * デバッグ用ロガー Log.d()等の呼び出しをこのクラスの同名メソッドを呼び出すことで。<br>
 * 呼び出し元にログ出力処理を残したまま、予め定義された開発フラグを設定することによって、出力の有無の切り替えを行う。<br>
 * 引数にオブジェクトを取るメソッドを使用すると、デバッグ中で本来不必要なインスタンス化を行うことになるので注意。（例：Intentなど）<br>
 *
 */
public class DebugLogger {
    private static final boolean DEBUG = false;
    private static final String TAG = "Auth";

    /**
     * タグを指定するロギングメソッド。
     */
    public static void outputDebugLog(String tag, String logWord) {
    }

    /**
     * 固定タグを使用するロギングメソッド。
     */
    public static void outputDebugLog(String string) {
        // TAG is a String, so this call resolves to the (String, String) overload.
        outputDebugLog(TAG, string);
    }

    /**
     * 出力元クラス判定、クラス名をタグに使用する。
     */
    public static void outputDebugLog(Object tagClass, String logWord) {
        // getSimpleName yields a String, so this call reaches the (String, String) overload rather
        // than recursing; a null tagClass throws NullPointerException here.
        outputDebugLog(tagClass.getClass().getSimpleName(), logWord);
    }

    /**
     * インテントの内部状況をすべてログに出力する。
     * @param activeName Activity等の名前
     */
    public static void dumpIntent(String activeName, Intent intent) {
    }
}
