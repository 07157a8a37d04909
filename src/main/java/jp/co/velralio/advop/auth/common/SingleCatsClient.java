/*
 * Sends state and input notifications to CATS through CatsClient, running every call on one
 * background worker so that no two requests overlap. Six state methods (normalAuthDisplay through
 * inputPinCancel) pair a Callable with a post task inside a SendStateTask: the Callable runs on
 * the worker, then its post task runs on the main thread and either schedules one delayed retry or
 * clears that request's field. The remaining methods submit one-off Runnables directly, with no
 * retry. The Handler binds to the constructing thread's Looper, so post tasks and retries run
 * there. After shutdown() every new submission is rejected and only logged.
 */
package jp.co.velralio.advop.auth.common;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import jp.co.velralio.advop.auth.common.debug.DebugLogger;
import jp.co.velralio.advop.cats.CatsClient;

// CATSへのアクセスはシングルスレッドで処理の同時実行を抑止する.
public class SingleCatsClient {

	// TAG
	private static final String TAG = "Auth:SCats";

	// Handler.
	private Handler mMainThreadHandler = new Handler();

	// スレッド.
	private ExecutorService mSingleThreadExecutor = null;

	// CATS送信タスク.
	private SendStateTask mNormalAuthDisplaySendTask = null;
	/**
	 * Each field holds the SendStateTask last started for its request kind; its post task compares
	 * its own send task with the field to tell whether it is still current, and sets the field to
	 * null once no retry is pending.
	 */
	private SendStateTask mLoginNotExeSendTask = null;
	private SendStateTask mLoginCancelSendTask = null;
	private SendStateTask mLogoutCancelSendTask = null;
	private SendStateTask mLogoutConfirmSendTask = null;
	private SendStateTask mInputPinCancelSendTask = null;

	// CATSクライアント.
	private CatsClient mCatsClient = new CatsClient();

    /**
     * Field initializers run before this body, so mMainThreadHandler is already bound; the
     * one-worker executor created here runs submitted sends strictly one after another, in
     * submission order.
     */
    public SingleCatsClient() {
        mSingleThreadExecutor = Executors.newSingleThreadExecutor();
    }

	/**
	 * 通常認証起動ボタン表示非表示状態設定の送信.
	 *
	 * @param disp 表示：0、非表示：1
	 */
	public void normalAuthDisplay(int disp) {
		// 前回実行時の後処理タスクが未実行あれば取り消し.
		if (mNormalAuthDisplaySendTask != null) {
			// Removing the old task drops a retry still waiting in postDelayed; a post task
			// already queued for the old send still runs, but it finds the field replaced and does
			// nothing.
			mMainThreadHandler.removeCallbacks(mNormalAuthDisplaySendTask);
		}
		PostStateSendTask postSendTask = new PostNormalAuthDiaplaySendTask();
		mNormalAuthDisplaySendTask = new SendStateTask(new NormalAuthDisplayTask(disp), postSendTask);
		// The back-reference lets the post task check that it still belongs to the current field;
		// it is set before run() so it is in place before the post task can be posted.
		postSendTask.setSendTask(mNormalAuthDisplaySendTask);
		// 送信.
		mNormalAuthDisplaySendTask.run();
	}

	/**
	 * ログイン未実行の送信.
	 */
	public void loginNotExe() {
		// 前回実行時の後処理タスクが未実行あれば取り消し.
		if (mLoginNotExeSendTask != null) {
			mMainThreadHandler.removeCallbacks(mLoginNotExeSendTask);
		}
		// Same cancel, build, link and run sequence as normalAuthDisplay, here for the
		// login-not-executed request.
		PostStateSendTask postSendTask = new PostLoginNotExeSendTask();
		mLoginNotExeSendTask = new SendStateTask(new LoginNotExeTask(), postSendTask);
		postSendTask.setSendTask(mLoginNotExeSendTask);
		// 送信.
		mLoginNotExeSendTask.run();
	}

	/**
	 * ログイン操作キャンセルの送信.
	 */
	public void loginCancel() {
		// 前回実行時の後処理タスクが未実行あれば取り消し.
		if (mLoginCancelSendTask != null) {
			mMainThreadHandler.removeCallbacks(mLoginCancelSendTask);
		}
		// Same sequence, for the login cancel request.
		PostStateSendTask postSendTask = new PostLoginCancelSendTask();
		mLoginCancelSendTask = new SendStateTask(new LoginCancelTask(), postSendTask);
		postSendTask.setSendTask(mLoginCancelSendTask);
		// 送信.
		mLoginCancelSendTask.run();
	}

	/**
	 * ログアウトキャンセルの送信.
	 */
	public void logoutCancel() {
		// 前回実行時の後処理タスクが未実行あれば取り消し.
		if (mLogoutCancelSendTask != null) {
			mMainThreadHandler.removeCallbacks(mLogoutCancelSendTask);
		}
		// Same sequence, for the logout cancel request.
		PostStateSendTask postSendTask = new PostLogoutCancelSendTask();
		mLogoutCancelSendTask = new SendStateTask(new LogoutCancelTask(), postSendTask);
		postSendTask.setSendTask(mLogoutCancelSendTask);
		// 送信.
		mLogoutCancelSendTask.run();
	}

	/**
	 * ログアウト確認の送信.
	 */
	public void logoutConfirm() {
		// 前回実行時の後処理タスクが未実行あれば取り消し.
		if (mLogoutConfirmSendTask != null) {
			mMainThreadHandler.removeCallbacks(mLogoutConfirmSendTask);
		}
		// Same sequence, for the logout confirm request.
		PostStateSendTask postSendTask = new PostLogoutConfirmSendTask();
		mLogoutConfirmSendTask = new SendStateTask(new LogoutConfirmTask(), postSendTask);
		postSendTask.setSendTask(mLogoutConfirmSendTask);
		// 送信.
		mLogoutConfirmSendTask.run();
	}

	/**
	 * PIN入力キャンセルの送信.
	 */
	public void inputPinCancel() {
		// 前回実行時の後処理タスクが未実行あれば取り消し.
		if (mInputPinCancelSendTask != null) {
			mMainThreadHandler.removeCallbacks(mInputPinCancelSendTask);
		}
		// Same sequence, for the PIN input cancel request.
		PostStateSendTask postSendTask = new PostInputPinCancelSendTask();
		mInputPinCancelSendTask = new SendStateTask(new InputPinCancelTask(), postSendTask);
		postSendTask.setSendTask(mInputPinCancelSendTask);
		// 送信.
		mInputPinCancelSendTask.run();
	}

	/**
	 * パスワード入力キャンセルの送信.
	 */
	public void inputPassCancel() {

		try {
	        // Uses a fresh CatsClient, with no retry and no main-thread follow-up; an IOException
	        // is only logged.
	        mSingleThreadExecutor.submit(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG,"send inputPassCancel");
				CatsClient catsClient = new CatsClient();
				try{
					catsClient.inputPassCancel();
	            } catch (IOException e) {
	            	Log.e(TAG,"inputPassCancel " + e.getClass().getSimpleName());
	            }
				DebugLogger.outputDebugLog(TAG, "send inputPassCancel end");
			}
	        });
    	} catch (RejectedExecutionException e) {
    		// Reached after shutdown(): the request is dropped with a warning.
    		Log.w(TAG,"inputPassCancel RejectedExecutionException");
        }
	}

	/**
	 * キーボード入力情報の送信.
	 */
	public void sendKeyboardInputInfo(final int result, final String inputInfo, final int cancelReason, final Runnable postExecuteTask) {

		try {
			// キーボード入力情報送信
	        mSingleThreadExecutor.submit(new Runnable() {
			@Override
			public void run() {
				// The input text is masked in both logs; only result and cancelReason are printed.
				Log.i(TAG,"send keyboardInputInfo result[" + result + "] inputInfo[****] cancelReason[" + cancelReason + "]");
				DebugLogger.outputDebugLog("inputInfo[****]");
				CatsClient catsClient = new CatsClient();
				try{
					catsClient.keyboardInputInfo(result, inputInfo, cancelReason);
	            } catch (IOException e) {
	            	Log.e(TAG,"keyboardInputInfo " + e.getClass().getSimpleName());
	            }
				// 実行完了後処理.
				mMainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG,"keyboardInputInfo end");
					// Posted after the send whether or not it threw IOException, so the caller's
					// task always runs on the main thread; null means no follow-up.
					if (postExecuteTask != null) {
						postExecuteTask.run();
					}
				}});
			}
	        });
    	} catch (RejectedExecutionException e) {
    		Log.w(TAG,"RejectedExecutionException");
        }
	}

	/**
	 * ログイン情報を送信.
	 */
	public void sendLoginUserInfo(final int kind, final int stat, final int inputMode, final String userId, final String password, final int authDevice) {
		try {
	        mSingleThreadExecutor.submit(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG,"send loginUserInfo kind[" + kind + "] stat[" + stat + "] inputMode[" + inputMode + "]");
				// userId goes only to the debug log; the password is masked.
				DebugLogger.outputDebugLog("userId[" + userId + "] password[****]] authDevice[" + authDevice + "]");
				CatsClient catsClient = new CatsClient();
				try{
					catsClient.loginUserInfo(kind, stat, inputMode, userId, password, authDevice);
	            } catch (IOException e) {
	            	Log.e(TAG,"sendLoginUserInfo " + e.getClass().getSimpleName());
	            }
			}
	        });
    	} catch (RejectedExecutionException e) {
    		Log.w(TAG,"sendLoginUserInfo RejectedExecutionException");
        }
	}

	/**
	 * ログイン情報とオプションSKBを送信.
	 * @param kind LOGIN KIND
	 * @param stat LOGIN STATE
	 * @param inputMode INPUT MODE
	 * @param userId ユーザID
	 * @param password パスワード
	 * @param extCredential オプションSKB
	 * @param authDevice AUTH DEVICE
	 */
	public void sendLoginUserInfoAndOptionSkb(final int kind, final int stat, final int inputMode, final String userId, final String password, final String extCredential, final int authDevice) {
		try {
			// オプションSKB送信後にログイン情報を送信
	        mSingleThreadExecutor.submit(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG,"send loginUserInfoAndOptionSkb kind[" + kind + "] stat[" + stat + "] inputMode[" + inputMode + "]");
				DebugLogger.outputDebugLog("userId[" + userId + "] password[****] extCredential[****]] authDevice[" + authDevice + "]");
				CatsClient catsClient = new CatsClient();
				try{
					catsClient.inputOptionSkb(extCredential);
	            } catch (IOException e) {
	            	Log.e(TAG,"inputOptionSkb " + e.getClass().getSimpleName());
	            	// Returning here skips loginUserInfo, so login info is sent only after
	            	// inputOptionSkb succeeds.
	            	return;
	            }
				try{
					catsClient.loginUserInfo(kind, stat, inputMode, userId, password, authDevice);
	            } catch (IOException e) {
	            	Log.e(TAG,"loginUserInfo " + e.getClass().getSimpleName());
	            }
			}
	        });
    	} catch (RejectedExecutionException e) {
    		Log.w(TAG,"sendLoginUserInfoAndOptionSkb RejectedExecutionException");
        }
	}

	/**
	 * ワンショット認証表示状態の送信.
	 *
	 * @param disp 表示状態
	 */
	public void oneshotAuthDisplay(int disp) {
		// ログ.
		DebugLogger.outputDebugLog(TAG, "oneshotAuthDisplay disp[" + disp + "]");
		try {
			final int disp2 = disp;
	        mSingleThreadExecutor.submit(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG,"send oneshotAuthDisplay disp[" + disp2 + "]");
				try{
					// Uses the shared mCatsClient, as the Callable tasks do; all of them run on
					// the single worker, so these calls never overlap.
					mCatsClient.oneshotAuthDisplay(disp2);
	            } catch (IOException e) {
	            	Log.e(TAG,"oneshotAuthDisplay " + e.getClass().getSimpleName());
	            }
			}
	        });
    	} catch (RejectedExecutionException e) {
    		Log.w(TAG,"oneshotAuthDisplay RejectedExecutionException");
        }
	}

	/**
	 * OP本体表示内容の送信.
	 *
	 * @param disp 表示内容
	 */
	public void inputDispCheetah(int disp) {
		// ログ.
		DebugLogger.outputDebugLog(TAG, "inputDispCheetah disp[" + disp + "]");
		try {
			final int disp2 = disp;
	        mSingleThreadExecutor.submit(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG,"inputDispCheetah disp[" + disp2 + "]");
				CatsClient catsClient = new CatsClient();
				try{
					catsClient.inputDispCheetah(disp2);
	            } catch (IOException e) {
	            	Log.e(TAG,"inputDispCheetah " + e.getClass().getSimpleName());
	            }
			}
	        });
    	} catch (RejectedExecutionException e) {
    		Log.w(TAG,"inputDispCheetah RejectedExecutionException");
        }
	}


	/**
	 * 終了処理.
	 */
	public void shutdown() {
		if (mSingleThreadExecutor != null) {
			// Sends already queued still finish, but later submissions are rejected, including a
			// delayed retry that fires afterwards; SendStateTask.run logs that case.
			mSingleThreadExecutor.shutdown();
		}
	}

	/**
	 * 送信タスク.
	 */
	private class SendStateTask implements Runnable {

		// リトライ最大数.
		private static final int MAX_NUM_OF_RETRY = 1;

		// リトライ間隔.
		private static final int RETRY_INTERVAL_MILLS = 1000;

		// リトライ回数.
		private int retryCount = 0;

		// 送信タスク.
		private Callable<Boolean> mSendTask = null;

		// 実行完了後処理タスク.
		private PostStateSendTask mPostExecuteTask = null;

		/**
		 * コンストラクタ(初期化).
		 *
		 * @param sendTask 送信タスク
		 * @param postExecuteTask 実行完了後処理タスク
		 */
		public SendStateTask(Callable<Boolean> sendTask, PostStateSendTask postExecuteTask) {
			mSendTask = sendTask;
			mPostExecuteTask = postExecuteTask;
		}

		@Override
		public void run() {
			try {
		        // run() returns at once: the Callable runs on the worker, its result is stored in
		        // the post task, and the post task goes to the main thread, so the field checks
		        // always happen there.
		        mSingleThreadExecutor.submit(new Runnable() {
				@Override
				public void run() {
					// タスクの実行.
					boolean retry = false;
					try {
						// Any exception from call() is swallowed and leaves retry false, so the
						// post task then clears the field.
						retry = mSendTask.call();
					} catch (Exception e) {
					}
					// 実行完了後処理タスクにリトライ要否を設定.
					mPostExecuteTask.setRetry(retry);
					// 実行完了後処理タスクをメインスレッドで実行.
					mMainThreadHandler.post(mPostExecuteTask);
				}
				});
	    	} catch (RejectedExecutionException e) {
	    		Log.w(TAG,"SendStateTask#run RejectedExecutionException");
	        }
		}

		/**
		 * リトライ処理.
		 *
		 * @return trueリトライする
		 */
		public boolean retry() {
			boolean retry = false;
			DebugLogger.outputDebugLog(this, "retry count[" + retryCount + "]");
			// MAX_NUM_OF_RETRY is 1. On the first call, 0 < 1, so retryCount becomes 1 and this
			// task is reposted after 1000 ms. On the second call, 1 < 1 is false and the method
			// returns false. So one task object sends at most twice.
			if (retryCount < MAX_NUM_OF_RETRY) {
				retryCount++;
				retry = true;
				// リトライタスクを登録.
				mMainThreadHandler.postDelayed(this, RETRY_INTERVAL_MILLS);
			} else {
				retry = false;
			}
			return retry;
		}
	}

	/**
	 * 実行完了後処理タスク.
	 */
	private abstract class PostStateSendTask implements Runnable {

		// 送信タスク.
		protected Runnable sendTask = null;

		// リトライ要否.
		protected boolean retry = false;

		/**
		 * リトライ要否の設定.
		 *
		 * @param retry true:リトライする
		 */
		public void setRetry(boolean retry) {
			// Set on the worker thread just before the post task is handed to the Handler, and
			// read when the post task runs on the main thread.
			this.retry = retry;
		}

		/**
		 * 送信タスクの設定.
		 *
		 * @param sendTask 送信タスク
		 */
		public void setSendTask(Runnable sendTask) {
			this.sendTask = sendTask;
		}
	}

	/**
	 * 通常認証起動ボタン表示非表示状態設定のタスク.
	 */
	private class NormalAuthDisplayTask implements Callable<Boolean> {

		private int mDisp = 0;

		/**
		 * コンストラクタ(初期化).
		 *
		 * @param disp 表示非表示
		 */
		public NormalAuthDisplayTask(int disp) {
			mDisp = disp;
		}

		/**
		 * 通常認証起動ボタン表示非表示状態設定の実行タスク.
		 *
		 * @return true:リトライする
		 */
		@Override
		public Boolean call() throws Exception {
			boolean retry = false;
			try {
				Log.i(TAG,"normalAuthDisplay disp[" + mDisp + "]");
				mCatsClient.normalAuthDisplay(mDisp);
			} catch (IOException e) {
				Log.w(TAG,"normalAuthDisplay " + e.getClass().getSimpleName());
			}
			// retry starts false and nothing here changes it, so call() returns false both after a
			// successful send and after an IOException.
			return retry;
		}
	}

	/**
	 * 通常認証起動ボタン表示非表示状態設定の後処理タスク.
	 */
	private class PostNormalAuthDiaplaySendTask extends PostStateSendTask {

		@Override
		public void run() {
			// Prints true when this post task belongs to a send that has since been replaced.
			Log.d(TAG,"task[" + (sendTask != mNormalAuthDisplaySendTask) + "] retry[" + retry + "]");
			// A newer normalAuthDisplay call replaces the field, and this stale result must
			// neither retry nor clear the newer task.
			if (sendTask == mNormalAuthDisplaySendTask) {
				if ( retry ) {
					// リトライ.
					if (mNormalAuthDisplaySendTask.retry() == false) {
						// retry() returned false because the limit was reached, so the field is
						// cleared and the next call has nothing to cancel.
						mNormalAuthDisplaySendTask = null;
					}
				} else {
					// リトライしない.
					mNormalAuthDisplaySendTask = null;
				}
			}
		}
	}

	/**
	 * ログイン未実行のタスク.
	 */
	private class LoginNotExeTask implements Callable<Boolean> {

		/**
		 * ログイン未実行の実行タスク.
		 *
		 * @return true:リトライする
		 */
		@Override
		public Boolean call() throws Exception {
			boolean retry = false;
			try {
				Log.i(TAG,"loginNotExe");
				mCatsClient.requestLoginNotExe();
			} catch (IOException e) {
				Log.w(TAG,"loginNotExe " + e.getClass().getSimpleName());
			}
			return retry;
		}
	}

	/**
	 * ログイン未実行の後処理タスク.
	 */
	private class PostLoginNotExeSendTask extends PostStateSendTask {

		@Override
		public void run() {
			Log.d(TAG,"task[" + (sendTask != mLoginNotExeSendTask) + "] retry[" + retry + "]");
			// Same identity check and retry handling as the normal-auth post task, for the
			// login-not-executed field.
			if (sendTask == mLoginNotExeSendTask) {
				if ( retry ) {
					// リトライ.
					if (mLoginNotExeSendTask.retry() == false) {
						mLoginNotExeSendTask = null;
					}
				} else {
					// リトライしない.
					mLoginNotExeSendTask = null;
				}
			}
		}
	}

	/**
	 * ログイン操作キャンセルのタスク.
	 */
	private class LoginCancelTask implements Callable<Boolean> {

		/**
		 * ログイン操作キャンセルの実行タスク.
		 *
		 * @return true:リトライする
		 */
		@Override
		public Boolean call() throws Exception {
			boolean retry = false;
			try {
				Log.i(TAG,"loginCancel");
				mCatsClient.requestLoginCancel();
			} catch (IOException e) {
				Log.w(TAG,"loginCancel " + e.getClass().getSimpleName());
			}
			return retry;
		}
	}

	/**
	 * ログイン操作キャンセルの後処理タスク.
	 */
	private class PostLoginCancelSendTask extends PostStateSendTask {

		@Override
		public void run() {
			Log.d(TAG,"task[" + (sendTask != mLoginCancelSendTask) + "] retry[" + retry + "]");
			// Same handling, for the login cancel field.
			if (sendTask == mLoginCancelSendTask) {
				if ( retry ) {
					// リトライ.
					if (mLoginCancelSendTask.retry() == false) {
						mLoginCancelSendTask = null;
					}
				} else {
					// リトライしない.
					mLoginCancelSendTask = null;
				}
			}
		}
	}

	/**
	 * ログアウトキャンセルのタスク.
	 */
	private class LogoutCancelTask implements Callable<Boolean> {

		/**
		 * ログアウトキャンセルの実行タスク.
		 *
		 * @return true:リトライする
		 */
		@Override
		public Boolean call() throws Exception {
			boolean retry = false;
			try {
				Log.i(TAG,"logoutCancel");
				mCatsClient.requestLogoutCancel();
			} catch (IOException e) {
				Log.w(TAG,"logoutCancel " + e.getClass().getSimpleName());
			}
			return retry;
		}
	}

	/**
	 * ログアウトキャンセルの後処理タスク.
	 */
	private class PostLogoutCancelSendTask extends PostStateSendTask {

		@Override
		public void run() {
			Log.d(TAG,"task[" + (sendTask != mLogoutCancelSendTask) + "] retry[" + retry + "]");
			// Same handling, for the logout cancel field.
			if (sendTask == mLogoutCancelSendTask) {
				if ( retry ) {
					// リトライ.
					if (mLogoutCancelSendTask.retry() == false) {
						mLogoutCancelSendTask = null;
					}
				} else {
					// リトライしない.
					mLogoutCancelSendTask = null;
				}
			}
		}
	}

	/**
	 * ログアウト確認のタスク.
	 */
	private class LogoutConfirmTask implements Callable<Boolean> {

		/**
		 * ログアウト確認の実行タスク.
		 *
		 * @return true:リトライする
		 */
		@Override
		public Boolean call() throws Exception {
			boolean retry = false;
			try {
				Log.i(TAG,"logoutConfirm");
				mCatsClient.requestLogoutConfirml();
			} catch (IOException e) {
				Log.w(TAG,"logoutConfirm " + e.getClass().getSimpleName());
			}
			return retry;
		}
	}

	/**
	 * ログアウト確認の後処理タスク.
	 */
	private class PostLogoutConfirmSendTask extends PostStateSendTask {

		@Override
		public void run() {
			Log.d(TAG,"task[" + (sendTask != mLogoutConfirmSendTask) + "] retry[" + retry + "]");
			// Same handling, for the logout confirm field.
			if (sendTask == mLogoutConfirmSendTask) {
				if ( retry ) {
					// リトライ.
					if (mLogoutConfirmSendTask.retry() == false) {
						mLogoutConfirmSendTask = null;
					}
				} else {
					// リトライしない.
					mLogoutConfirmSendTask = null;
				}
			}
		}
	}

	/**
	 * PIN入力キャンセルのタスク.
	 */
	private class InputPinCancelTask implements Callable<Boolean> {

		/**
		 * PIN入力キャンセルの実行タスク.
		 *
		 * @return true:リトライする
		 */
		@Override
		public Boolean call() throws Exception {
			boolean retry = false;
			try {
				// cats送信
				Log.i(TAG,"inputPinCancel");
				mCatsClient.requestInputPinCancel();
			} catch (IOException e) {
				Log.w(TAG,"inputPinCancel " + e.getClass().getSimpleName());
			}
			return retry;
		}
	}

	/**
	 * PIN入力キャンセルの後処理タスク.
	 */
	private class PostInputPinCancelSendTask extends PostStateSendTask {

		@Override
		public void run() {
			Log.d(TAG,"task[" + (sendTask != mInputPinCancelSendTask) + "] retry[" + retry + "]");
			// Same handling, for the PIN input cancel field.
			if (sendTask == mInputPinCancelSendTask) {
				if ( retry ) {
					// リトライ.
					if (mInputPinCancelSendTask.retry() == false) {
						mInputPinCancelSendTask = null;
					}
				} else {
					// リトライしない.
					mInputPinCancelSendTask = null;
				}
			}
		}
	}

}
