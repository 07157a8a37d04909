package jp.co.velralio.advop.auth.common.state.cheetahdisplay;

import jp.co.velralio.advop.auth.common.CheetahAppDisplayStateListener;

/**
 * アプリの表示状態通知イベントを受け取るためのリスナークラス<br>
 *
 */
public interface HomeKeyAppDisplayStateListener extends CheetahAppDisplayStateListener {
    // イベント無し
}
