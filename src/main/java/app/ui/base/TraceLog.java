package app.ui.base;

/**
 * アクティビティ・フラグメントのライフサイクル追跡用の呼び出し先。何も出力しない。
 */
public final class TraceLog {

    /**
     * ログ呼び出しを受け取る。
     *
     * @param cls 呼び出し元の [Class] クラス。
     * @param message 文字列。
     */
    public static void log(Class<?> cls, String message) {
    }
}
