/*
 * Sets up a REST client context whose only change from its base class, shown here, is the https
 * scheme.
 */
package jp.co.velralio.ssdk.sample.wrapper.rws.service.authex;

import jp.co.velralio.ssdk.sample.wrapper.client.BasicRestContext;

public class LocalSystemRestContext extends BasicRestContext {

    /**
     * コンストラクタ
     */
    public LocalSystemRestContext() {

        // スキーマ設定
        setScheme("https");

    }
}
