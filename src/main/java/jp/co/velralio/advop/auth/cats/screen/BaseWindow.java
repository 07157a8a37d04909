/*
 * Manages the login overlay as two WindowManager views: a full-screen base view that hosts the
 * current Screen, and a non-focusable background view sized to the display. show() creates both
 * views on first use, broadcasting an overlay-register intent, then swaps the hosted Screen;
 * delete() removes them and broadcasts the matching unregister. A non-null baseWindowView marks
 * the overlay as open. mIsVisible separately decides whether the views are attached to the window
 * manager, so a hidden overlay still holds and updates its screen.
 */
package jp.co.velralio.advop.auth.cats.screen;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;

import jp.co.velralio.advop.auth.R;
import jp.co.velralio.advop.auth.common.debug.DebugLogger;

public class BaseWindow {
	private static final String TAG = "Auth:BWindow";

	private static final String LAYOUT_PARAMS_TITLE_SCREEN = BaseWindow.class.getSimpleName() + ":Screen";
	private static final String LAYOUT_PARAMS_TITLE_BACKGROUND = BaseWindow.class.getSimpleName() + ":BackGround";

	private static final String OVERLAY_LOGIN_ID = "jp.co.velralio.advop.auth.LOGIN";
	private static final String INTENT_ACTION_OVERLAY_SYSTEM_REGISTER = "jp.co.velralio.advop.monitorservice.OVERLAY_SYSTEM_REGISTER";
	private static final String INTENT_ACTION_OVERLAY_SYSTEM_UNREGISTER = "jp.co.velralio.advop.monitorservice.OVERLAY_SYSTEM_UNREGISTER";
	private static final String INTENT_EXTRA_KEY_OVERLAY_ID = "ID";

	// Overlay layer
	private static final int WINDOW_MANAGER_LAYER = 2007;

	private LayoutInflater layout_inflater;
	private WindowManager win_manager;

	private ViewGroup baseWindowView;
	private ViewGroup backgroundWindowView;

	/**
	 * Null before the first show and after delete; otherwise it is the Screen whose views sit
	 * inside baseWindowView.
	 */
	private Screen currentScreen = null;

	private WindowManager.LayoutParams params_login;
	private WindowManager.LayoutParams params_background;

	private Context mContext = null;
	/**
	 * When false, the views are inflated and screens are drawn into them, but nothing is attached
	 * to the window manager. setVisible attaches or detaches both views when this value flips.
	 */
	private boolean mIsVisible = true;

	public BaseWindow(Context useContext) {
		win_manager = (WindowManager) useContext.getSystemService(Context.WINDOW_SERVICE);
		layout_inflater = LayoutInflater.from(useContext);

		// Screen layout
		params_login = new WindowManager.LayoutParams(WINDOW_MANAGER_LAYER);
		params_login.width = WindowManager.LayoutParams.MATCH_PARENT;
		params_login.height = WindowManager.LayoutParams.MATCH_PARENT;
		// Unlike the background window, the base window omits FLAG_NOT_FOCUSABLE, so it can take
		// focus and key input.
		params_login.flags = WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
		params_login.format = PixelFormat.TRANSLUCENT;
		params_login.gravity = Gravity.LEFT | Gravity.TOP;
		params_login.setTitle(LAYOUT_PARAMS_TITLE_SCREEN);

		// Background layout
		params_background = new WindowManager.LayoutParams(WINDOW_MANAGER_LAYER);
		// The size is read from the display once, at construction, and is not updated later.
		params_background.width = win_manager.getDefaultDisplay().getWidth();
		params_background.height = win_manager.getDefaultDisplay().getHeight();
		params_background.flags = WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		params_background.format = PixelFormat.TRANSLUCENT;
		params_background.gravity = Gravity.LEFT | Gravity.TOP;
		params_background.setTitle(LAYOUT_PARAMS_TITLE_BACKGROUND);

		mContext = useContext;
	}

	//=====================================================================
	//
	// 未表示ならウィンドウを表示し、baseWindowViewに画面を追加する。
	//=====================================================================
	public void show(Screen screen) {
		// The first show after construction or after delete creates both views and sends the
		// register broadcast.
		if (!isDisplay()) {
			showWindow();
		}

		if (baseWindowView == null) {
			Log.e(TAG, "error baseWindowView is null.");

		} else {
			Log.i(TAG, "show current[" + currentScreen + "] next[" + screen + "] mIsVisible[" + mIsVisible + "]");

			// This is the first screen since the views were created, so it is drawn directly with
			// nothing to remove.
			if (currentScreen == null) {
				screen.show(baseWindowView);

			} else if (currentScreen != screen) {
				ViewGroup oldBaseWindowView = baseWindowView;

				// Replaces a base view shorter than the display height minus 150. With a display
				// 800 tall the limit is 650, so a 600-tall view is replaced and a 700-tall one is
				// reused. A view not yet laid out reports height 0, so while hidden a fresh view
				// is inflated on every switch.
				if (baseWindowView.getHeight() < win_manager.getDefaultDisplay().getHeight() - 150) {
					baseWindowView = (ViewGroup) layout_inflater.inflate(R.layout.window_base, null);
					if (mIsVisible) {
						// The new view is attached before the old one is removed, so one base
						// window stays attached throughout.
						win_manager.addView(baseWindowView, params_login);
						win_manager.removeView(oldBaseWindowView);
					}
				}

				InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(baseWindowView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

				// Removes the old screen from oldBaseWindowView, which is still the current view
				// when no replacement happened, then draws the new screen into the possibly new
				// view.
				currentScreen.delete(oldBaseWindowView);
				screen.show(baseWindowView);
			}
			currentScreen = screen;
			DebugLogger.outputDebugLog(TAG, "childNum[" + baseWindowView.getChildCount() + "] show");
		}
	}

	private boolean isDisplay() {
		return (baseWindowView != null);
	}

	private void showWindow() {
		Log.d(TAG, "showWindow");
		// Sent each time the views are created, and paired with the unregister broadcast in
		// delete.
		sendOverlaySystemRegister();
		baseWindowView = (ViewGroup) layout_inflater.inflate(R.layout.window_base, null);
		backgroundWindowView = (ViewGroup) layout_inflater.inflate(R.layout.window_background, null);
		if (mIsVisible) {
			win_manager.addView(backgroundWindowView, params_background);
			win_manager.addView(baseWindowView, params_login);
		}
	}

	//=====================================================================
	//
	// 表示中ならウィンドウを閉じ、baseWindowViewから画面を取り外す。
	//=====================================================================
	public void delete() {
		if (baseWindowView != null) {
			Log.i(TAG, "delete current[" + currentScreen + "]");

			// The keyboard is hidden only when this runs on the main thread; calls from other
			// threads skip that step.
			if (Thread.currentThread().equals(mContext.getMainLooper().getThread())) {
				// Is UI Thread
				InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(baseWindowView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}

			if (mIsVisible) {
				win_manager.removeView(baseWindowView);
				win_manager.removeView(backgroundWindowView);
			}
			// currentScreen is non-null here, because show sets it whenever it creates
			// baseWindowView.
			currentScreen.delete(baseWindowView);
			DebugLogger.outputDebugLog(TAG, "childNum[" + baseWindowView.getChildCount() + "] delete");
			currentScreen = null;
			// Clearing baseWindowView makes the next show recreate both views;
			// backgroundWindowView is re-inflated at that point.
			baseWindowView = null;

			sendOverlaySystemUnregister();
		}
	}

	//=====================================================================
	//
	// 表示中の画面を再描画する。
	// 必要ならbaseWindowViewを作り直し、childを移し替える。
	//=====================================================================
	public void redraw() {
		if (baseWindowView != null) {
			if (currentScreen != null) {
				Log.i(TAG, "redraw current[" + currentScreen + "]");

				// Recreation happens only while the views are attached. Unlike show, it moves the
				// existing children into the new view instead of having the screen draw them
				// again.
				if (mIsVisible) {
					if (baseWindowView.getHeight() < win_manager.getDefaultDisplay().getHeight() - 150) {
						Log.d(TAG, "redraw current[" + currentScreen + "] recreate");
						ViewGroup oldBaseWindowView = baseWindowView;
						recreateBaseWindow();
						win_manager.addView(baseWindowView, params_login);
						win_manager.removeView(oldBaseWindowView);
					}
				}

				currentScreen.redraw(baseWindowView);
				DebugLogger.outputDebugLog(TAG, "childNum[" + baseWindowView.getChildCount() + "] redraw");
			}
		}
	}

	private void sendOverlaySystemRegister() {
		Log.i(TAG, "sendOverlaySystemRegister: ID=" + OVERLAY_LOGIN_ID);
		Intent intent = new Intent(INTENT_ACTION_OVERLAY_SYSTEM_REGISTER);
		intent.putExtra(INTENT_EXTRA_KEY_OVERLAY_ID, OVERLAY_LOGIN_ID);
		mContext.sendBroadcast(intent);
	}

	private void sendOverlaySystemUnregister() {
		Log.i(TAG, "sendOverlaySystemUnregister: ID=" + OVERLAY_LOGIN_ID);
		Intent intent = new Intent(INTENT_ACTION_OVERLAY_SYSTEM_UNREGISTER);
		intent.putExtra(INTENT_EXTRA_KEY_OVERLAY_ID, OVERLAY_LOGIN_ID);
		mContext.sendBroadcast(intent);
	}

	//=====================================================================
	//
	// 表示中ならcurrentScreenを再作成する。
	//=====================================================================
	public void screenRedraw() {
		// Rebuilds the current screen in place by deleting it and showing it again in the same
		// view, without touching the windows; this also works while hidden.
		if (baseWindowView != null) {
			if (currentScreen != null) {
				Log.d(TAG, "screenRedraw current[" + currentScreen + "]");
				currentScreen.delete(baseWindowView);
				currentScreen.show(baseWindowView);
			}
		}
	}

	//--------------------
	// Private
	//--------------------
	private void recreateBaseWindow() {
		DebugLogger.outputDebugLog(TAG, "recreateBaseWindow");
		ViewGroup newBaseWindowView = (ViewGroup) layout_inflater.inflate(R.layout.window_base, null);
		// Children move to the new view before it becomes baseWindowView, so the caller still
		// holds the old view and can remove it from the window manager.
		replaceChildViews(baseWindowView, newBaseWindowView);
		baseWindowView = newBaseWindowView;
	}

	private void replaceChildViews(ViewGroup oldView, ViewGroup newView) {
		ArrayList<View> list = new ArrayList<View>();
		View child;
		int childNum = oldView.getChildCount();
		Log.d(TAG, "childNum[" + childNum + "]");
		for (int i = 0; i < childNum; i++) {
			child = oldView.getChildAt(i);
			if (child != null) {
				DebugLogger.outputDebugLog(TAG, "child[" + child.getClass().getSimpleName() + "]");
				list.add(child);
			}
		}
		// Children are gathered first and then detached together, because a view still attached to
		// a parent cannot be added to another one, and removing while indexing would shift
		// positions.
		oldView.removeAllViews();
		for (View view : list) {
			newView.addView(view);
		}
	}

	//--------------------
	// 外部から制御呼び出し用
	//--------------------
	public void setVisible(boolean isVisible) {
		DebugLogger.outputDebugLog(TAG, "setVisible current[" + mIsVisible + "] next[" + isVisible + "]");
		// Acts only on a change, so repeated calls never attach a view twice. When no views exist,
		// only the flag is stored, and showWindow reads it later.
		if (mIsVisible != isVisible) {
			mIsVisible = isVisible;
			Log.i(TAG, "setVisible mIsVisible[" + mIsVisible + "]　screen[" + currentScreen + "]");
			if (baseWindowView != null) {
				if (mIsVisible) {
					win_manager.addView(backgroundWindowView, params_background);
					win_manager.addView(baseWindowView, params_login);
				} else {
					win_manager.removeView(baseWindowView);
					win_manager.removeView(backgroundWindowView);
				}
			}
		}
	}
}
