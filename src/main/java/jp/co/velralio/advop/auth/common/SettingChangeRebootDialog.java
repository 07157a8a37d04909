/*
 * Shows a reboot-confirmation overlay as two full-screen windows added directly to the
 * WindowManager: a background layer anchored bottom-left and a message layer offset 40 px from the
 * top. show adds each view only when its field is null, so repeated calls do not stack windows.
 * delete removes whichever views exist and nulls the fields so show can add them again. Each
 * method looks up the WindowManager from its own context argument.
 */
package jp.co.velralio.advop.auth.common;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import jp.co.velralio.advop.auth.R;
import jp.co.velralio.advop.auth.common.debug.DebugLogger;

/**
 * <pre>
 * 【設定変更再起動ダイアログ】
 * 通常の操作画面の上にオーバーレイ表示する。
 * WindowManagerに直接Viewを追加して表示・削除を行う。
 * </pre>
 */
public class SettingChangeRebootDialog {

	private static final String TAG = "Auth:SCRDiag";

	/** 表示対象View */
	private View view = null;

	/** 表示対象Viewの背景View */
	private View backView = null;


	/**
	 * コンストラクタ
	 */
	public SettingChangeRebootDialog(){

	}


	/**
	 * 表示処理。
	 */
	public void show(Context context){

		DebugLogger.outputDebugLog(TAG, "show:view is null["+(view == null)+"]");

		// 背景Viewの表示
		if(backView == null){
			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			backView = LayoutInflater.from(context).inflate(R.layout.confirm_setting_change_reboot_back,  null);
			// A system-level window type, so the overlay is placed above ordinary activity
			// windows.
			WindowManager.LayoutParams params = new WindowManager.LayoutParams( WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			params.height = WindowManager.LayoutParams.MATCH_PARENT;
			// Neither the not-focusable nor the not-touchable flag is set, so these windows take
			// focus and touches.
			params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
			params.format = PixelFormat.TRANSLUCENT;
			params.gravity = Gravity.LEFT | Gravity.BOTTOM;

			windowManager.addView(backView, params);
		}

		// メッセージ文言表示のダイアログViewの表示
		if(view == null){
			Log.d(TAG, "show");
			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			view = LayoutInflater.from(context).inflate(R.layout.confirm_setting_change_reboot,  null);
			WindowManager.LayoutParams params = new WindowManager.LayoutParams( WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			params.height = WindowManager.LayoutParams.MATCH_PARENT;
			params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
			// With TOP gravity the y offset pushes the message window 40 px down from the top
			// edge.
			params.y = 40;
			params.format = PixelFormat.TRANSLUCENT;
			params.gravity = Gravity.LEFT | Gravity.TOP;

			windowManager.addView(view, params);
		}
	}

	/**
	 * 削除処理。
	 */
	public void delete(Context context){

		DebugLogger.outputDebugLog(TAG, "delete:view is not null["+(view != null)+"]");

		if (view != null) {

			Log.d(TAG, "delete");
			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			// Each removal is guarded by its own null check, so delete does nothing harmful when
			// show never ran or ran only partly.
			windowManager.removeView(view);
			view = null;
		}

		if (backView != null) {

			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			windowManager.removeView(backView);
			backView = null;
		}
	}

}
