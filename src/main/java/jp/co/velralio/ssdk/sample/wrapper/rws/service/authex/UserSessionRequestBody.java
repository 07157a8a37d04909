package jp.co.velralio.ssdk.sample.wrapper.rws.service.authex;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import jp.co.velralio.advop.auth.common.debug.DebugLogger;
import jp.co.velralio.ssdk.sample.wrapper.common.RequestBody;
import jp.co.velralio.ssdk.sample.wrapper.common.Utils;
import jp.co.velralio.ssdk.sample.wrapper.common.WritableElement;
import jp.co.velralio.ssdk.sample.wrapper.json.EncodedException;
import jp.co.velralio.ssdk.sample.wrapper.json.JsonUtils;

/**
 * User session resource.
 * <xmp>
 * "userSession": {
 *     "credential": {
 *         "userID": "auth_admin",
 *         "password": "12345678"
 *     },
 *     "extCredential": "01020000000326",
 *     "device": "Authenticationdevice01",
 * };
 * </xmp><p>
 */
public class UserSessionRequestBody extends WritableElement implements RequestBody {
	/**
	 * Tag for the warning logged when encoding fails.
	 */
	private static final String TAG = "Auth:UsrS_RB";
	private static final String CONTENT_TYPE_JSON = "application/json; charset=utf-8";

	/**
	 * Starts with no keys. credential, extCredential and device appear only once set; credential
	 * also appears when its getter is first called.
	 */
	public UserSessionRequestBody() {
		super(new HashMap<String, Object>());
	}

	@Override
	public String getContentType() {
		return CONTENT_TYPE_JSON;
	}

	@Override
	public String toEntityString() {
		String userSession;
		try {
			userSession = JsonUtils.getEncoder().encode(values);
			// The body carries credentials, so only its size is logged.
			DebugLogger.outputDebugLog("userSession[" + userSession.length() + " chars]");
		} catch (EncodedException e) {
			Log.w(TAG, "toEntityString " + e.getClass().getSimpleName());
			// On failure this returns "{}" instead of throwing, so a failed encode looks like an
			// empty request body to the caller.
			userSession = "{}";
		}
		return userSession;
	}

	/**
	 * Credential start.
	 *
	 */
	private static final String KEY_CREDENTIAL = "credential";

	/**
	 * Create and get Credential object.
	 * @return Instance of Credential object
	 */
	public Credential getCredential() {
		// Creates and stores an empty credential map when missing, so calling this getter alone
		// adds "credential" to the body. The wrapper is built on the stored map.
		Map<String, Object> value = getObjectValue(KEY_CREDENTIAL);
		if (value == null) {
			value = Utils.createElementMap();
			setObjectValue(KEY_CREDENTIAL, value);
		}
		Credential obj = new Credential(value);
		return obj;
	}

	/**
	 * Remove and get Credential object.
	 * @return Instance of Credential object
	 */
	public Credential removeCredential() {
		// Returns null when no credential was set.
		Map<String, Object> v = removeObjectValue(KEY_CREDENTIAL);
		Credential obj = null;
		if (v != null) {
			obj = new Credential(v);
		}
		return obj;
	}
	// end

	private static final String KEY_EXT_CREDENTIAL = "extCredential";
	/**
	 * Get extCredential value.
	 * @return
	 */
	public String getExtCredential() {
		return getStringValue(KEY_EXT_CREDENTIAL);
	}
	/**
	 * Set extCredential value.
	 * @param value
	 */
	public void setExtCredential(String value) {
		setStringValue(KEY_EXT_CREDENTIAL, value);
	}
	/**
	 * Remove extCredential value.
	 * @return
	 */
	public String removeExtCredential() {
		return removeStringValue(KEY_EXT_CREDENTIAL);
	}

	/**
	 * The accessors below are named AuthDevice but read and write the "device" key.
	 */
	private static final String KEY_DEVICE = "device";

	/**
	 * Get device value.
	 * @return
	 */
	public String getAuthDevice() {
		return getStringValue(KEY_DEVICE);
	}

	/**
	 * Set device value.
	 * @param value
	 */
	public void setAuthDevice(String value) {
		setStringValue(KEY_DEVICE, value);
	}

	/**
	 * Remove device value.
	 * @return
	 */
	public String removeAuthDevice() {
		return removeStringValue(KEY_DEVICE);
	}

	// ------------------------------------------------------------
	// Credential class start.
	// ------------------------------------------------------------
	public static class Credential extends WritableElement {
		/**
		 * Only userID and password have accessors. Both are plain strings kept in the body map and
		 * included as-is in the encoded request.
		 */
		private static final String KEY_USER_ID = "userID";
		private static final String KEY_PASSWORD = "password";
		public Credential(Map<String, Object> values) {
			super(values);
		}

		/**
		 * Get userID value.
		 * @return
		 */
		public String getUserID() {
			return getStringValue(KEY_USER_ID);
		}
		/**
		 * Set userID value.
		 * @param value
		 */
		public void setUserID(String value) {
			setStringValue(KEY_USER_ID, value);
		}
		/**
		 * Remove userID value.
		 * @return
		 */
		public String removeUserID() {
			return removeStringValue(KEY_USER_ID);
		}

		/**
		 * Get password value.
		 * @return
		 */
		public String getPassword() {
			return getStringValue(KEY_PASSWORD);
		}
		/**
		 * Set password value.
		 * @param value
		 */
		public void setPassword(String value) {
			setStringValue(KEY_PASSWORD, value);
		}
		/**
		 * Remove password value.
		 * @return
		 */
		public String removePassword() {
			return removeStringValue(KEY_PASSWORD);
		}
	}
	// ------------------------------------------------------------
	// Credential class end.
	// ------------------------------------------------------------
}
