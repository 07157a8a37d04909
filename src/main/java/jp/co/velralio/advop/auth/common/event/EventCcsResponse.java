package jp.co.velralio.advop.auth.common.event;

/**
 * Mutable response holder: a success flag that defaults to false and a failure reason that stays
 * null until set, with setters that return this for chaining.
 */
public class EventCcsResponse {
    private boolean mResult;

    /**
     * エラーメッセージ([ERR]以降の文字列)の定義。
     * 予め定義されている場合や、応答がエラーの場合は、
     * こちらの値を使用する。
     */
    public static final String VALUE_FAIL_REASON_OTHER = "other";
    private String mFailReason;

    public boolean getResult() {
        return mResult;
    }
    public EventCcsResponse setResult(boolean result){
        mResult = result;
        return this;
    }
    public String getFailReason() {
        return mFailReason;
    }
    /**
     * VALUE_FAIL_REASON_OTHER is the predefined value to pass here.
     */
    public EventCcsResponse setFailReason(String failReason) {
        this.mFailReason = failReason;
        return this;
    }
}
