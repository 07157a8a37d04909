/*
 * Carries a non-200 REST response together with its decoded error body, so callers can read the
 * status, log the details and pick out the first error's message and id. The exception message is
 * the response's status line. The body may be null, but the response must not be.
 */
package jp.co.velralio.ssdk.sample.wrapper.common;

import android.util.Log;

import jp.co.velralio.ssdk.sample.wrapper.client.RestResponse;

/**
 * OpenAPIのステータスコードが"200 - OK"以外の場合に返される例外クラスです。<br>
 *
 */
public class InvalidResponseException extends Exception {
    private static final String TAG = "Auth:IRExc";
    
    private final RestResponse response;
    private final ErrorResponseBody body;
    
	/**
     * コンストラクタです。<br>
	 * @param response HTTPレスポンス
	 * @param body HTTPレスポンスボディ(JSON→マップ変換後)
	 */
    public InvalidResponseException(RestResponse response, ErrorResponseBody body) {
        // The status line is read here at construction, so a null response throws
        // NullPointerException in this line.
        super(response.getStatusLine());
        this.response = response;
        this.body = body;
    }

    /**
     * HTTPレスポンスを取得します。<br>
     * @return HTTPレスポンス
     */
	public RestResponse getResponse() {
		return response;
	}

	/**
	 * HTTPレスポンスのステータスコードを取得します。<br>
	 * @return ステータスコード
	 */
	public int getStatusCode() {
		return response.getStatusCode();
	}

	/**
	 * HTTPレスポンスのボディを持っているかを返します。<br>
	 * @return true:持っている false:持っていない
	 */
	public boolean hasBody() {
		// Reports whether a body was supplied. When it was not, getErrorMessage and
		// getErrorMessageId return null.
		return body != null;
	}

	/**
	 * HTTPレスポンスのボディを取得します。<br>
	 * @return HTTPレスポンスボディ
	 */
	public ErrorResponseBody getBody() {
		return body;
	}
	
	/**
	 * レスポンス情報をログ出力します。<br>
	 * @param request 実行したリクエスト
	 */
    public void printResponseInfo(String request){
		Log.d(TAG, "printResponseInfo request[" + request + "]");
		//レスポンスが不正な場合の処理
		if(getResponse() == null){
			Log.w(TAG, "response is null");
			return;
		}
		
		//レスポンス内容を取得
        final RestResponse response = getResponse();
        Log.i(TAG, request + " " + "responseCode[" + response.getStatusCode() + "] " + 
                                        "responseLine[" + response.getStatusLine() + "] " + 
                                        "responsePhrase[" + response.getReasonPhrase() + "]");
        
		//bodyがnullの場合の処理
        if(getBody() == null){
        	Log.w(TAG, "body is null");
        }else{
			//エラーリストがnullの場合の処理
	        if(getBody().getErrors() == null){
	        	Log.w(TAG, "errors is null");
	        }else{
	        	//エラーコードとエラーメッセージのログ出力
		        for(int i=0;i < getBody().getErrors().size();i++){
					Log.i(TAG, "messageId[" + getBody().getErrors().get(i).getMessageId() + "] " + 
								"message[" + getBody().getErrors().get(i).getMessage() + "]");
		        }
	        }
        }
    }
    
    /**
     * 先頭のエラーのエラーメッセージを取得します。<br>
     * @return エラーメッセージ
     */
    public String getErrorMessage() {
    	// All three checks are needed, because a null body, a missing error list or an empty list
    	// each return null instead of throwing. Only the first entry is used, so later errors
    	// reach callers only through printResponseInfo.
    	if (body != null && body.getErrors() != null && body.getErrors().size() > 0) {
    		return body.getErrors().get(0).getMessage();
    	}
    	
		return null;
    }

    /**
     * エラーコードを取得します。<br>
     * @return エラーコード
     */
    public String getErrorMessageId() {
    	// Uses the same guards as getErrorMessage and returns the id of the first error only.
    	if (body != null && body.getErrors() != null && body.getErrors().size() > 0) {
			return body.getErrors().get(0).getMessageId();
        }
    	
		return null;
    }
}
