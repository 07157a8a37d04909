/*
 * Immutable holder for a billing-code-support query result: the constructor sets all three fields
 * once, and only getters follow.
 */
package jp.co.velralio.advop.auth.common.event;

/**
 * ビリングコードサポート のGET結果を格納するクラス
 */
public class BillingCodeSupport {
    private String mPackageName;
    private boolean mResult;
    private boolean mSupport;

    /**
     * Argument order is result, support, packageName.
     */
    public BillingCodeSupport(boolean result, boolean support, String packageName) {
        mResult =result;
        mPackageName = packageName;
        mSupport = support;
    }
    public boolean getResult(){
        return mResult;
    }
    public String getPackageName(){
        return mPackageName;
    }
    public boolean getSupport(){
        return mSupport;
    }
}
