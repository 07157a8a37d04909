/*
 * Builds the JSON request body that carries a user authentication result, as a tree of nested maps
 * under one root HashMap created in the constructor. Each nested section is reached through its
 * own get method, which stores an empty map or list under the section key on first use and then
 * wraps that same object in a small typed accessor class. The remove methods take a section out of
 * the root and hand back a wrapper, or null if the key was absent. toEntityString encodes the
 * whole root map through JsonUtils and falls back to an empty JSON object when encoding fails.
 */
package jp.co.velralio.ssdk.sample.wrapper.rws.service.authex;

import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.velralio.advop.auth.common.debug.DebugLogger;
import jp.co.velralio.ssdk.sample.wrapper.common.ArrayElement;
import jp.co.velralio.ssdk.sample.wrapper.common.RequestBody;
import jp.co.velralio.ssdk.sample.wrapper.common.Utils;
import jp.co.velralio.ssdk.sample.wrapper.common.WritableElement;
import jp.co.velralio.ssdk.sample.wrapper.json.EncodedException;
import jp.co.velralio.ssdk.sample.wrapper.json.JsonUtils;

/**
 * User authentication result resource.
 * <xmp>
 * "userAuthResult": {
 *     "requestID": "00001",
 *     "authResult": {
 *        "loginPermission": true,
 *        "hasDetailInfo": false,
 *     },
 *     "userAccount": {
 *        "userID": "auth_admin",
 *        "password": "12345678",
 *        "passwordWrite": true,
 *        "userName": "auth_admin",
 *        "userNameWrite": true,
 *        "displayName": "auth_admin",
 *        "displayNameWrite": true,
 *        "serialID": "auth_admin",
 *        "serialIDWrite": true,
 *        "email": "admin@example.com",
 *        "emailWrite": true,
 *        "faxNumber": "1234",
 *        "faxNumberWrite": true,
 *        "billingCode": "9876",
 *        "billingCodeLabel": "name"
 *     },
 *     "restrictedFunc": {
 *         "copier": "all",
 *         "documentserver": "none",
 *         "fax": "none",
 *         "scanner": "none",
 *         "printer": "black",
 *         "browser": "all"
 *     },
 *     "userRole": {
 *         "roleType": [
 *             "allUser",
 *             "systemAdmin",
 *             "machineAdmin"
 *         ]
 *     },
 *     "restrictedExtApplication": [
 *         {
 *             "productId": "RICOH Always Current Technology",
 *             "restriction": "none"
 *         },
 *         {
 *             "productId": "Mobile Scan",
 *             "restriction": "all"
 *         }
 *     ]
 * };
 * </xmp><p>
 */
public class UserAuthResultRequestBody extends WritableElement implements RequestBody {
	/**
	 * Log tag used only by the warning in toEntityString.
	 */
	private static final String TAG = "Auth:UAR_RB";
	/**
	 * Returned by getContentType, so every body of this class declares JSON in UTF-8 no matter
	 * what it holds.
	 */
	private static final String CONTENT_TYPE_JSON = "application/json; charset=utf-8";

	/**
	 * The root map starts empty; a key appears in it only once a setter or a lazy section getter
	 * has run.
	 */
	public UserAuthResultRequestBody() {
		super(new HashMap<String, Object>());
	}

	@Override
	public String getContentType() {
		return CONTENT_TYPE_JSON;
	}

	/**
	 * Encodes the current root map at call time, so any section changed through a wrapper before
	 * this call is part of the result.
	 */
	@Override
	public String toEntityString() {
		String userAuthResult;
		try {
			userAuthResult = JsonUtils.getEncoder().encode(values);
			// The body carries passwords, so only its size is logged.
			DebugLogger.outputDebugLog("userAuthResult[" + userAuthResult.length() + " chars]");
		} catch (EncodedException e) {
			// Only the exception's class name is logged, not its message.
			Log.w(TAG, "toEntityString userAuthResult" + e.getClass().getSimpleName());
			// On an encoding failure the caller still gets a string, the empty object "{}", so the
			// request is sent with no fields rather than failing here.
			userAuthResult = "{}";
		}
		return userAuthResult;
	}

	/**
	 * Top-level key, a sibling of the section keys below rather than part of any nested map.
	 */
	private static final String KEY_REQUEST_ID = "requestID";

	public String getRequestID() {

		return getStringValue(KEY_REQUEST_ID);
	}

	public void setRequestID(String value) {
		setStringValue(KEY_REQUEST_ID, value);
	}

	/**
	 * Returns whatever removeStringValue hands back for the key, so the caller can see the value
	 * that was dropped.
	 */
	public String removeRequestID() {
		return removeStringValue(KEY_REQUEST_ID);
	}

	/**
	 * AuthResult start.
	 *
	 */
	private static final String KEY_AUTH_RESULT = "authResult";

	/**
	 * Create and get AuthResult object.
	 * @return Instance of AuthResult object
	 */
	public AuthResult getAuthResult() {
		// Even a read creates the section: on a body with no "authResult" key, this call stores an
		// empty element map under it, so the key is present in the root map from then on.
		Map<String, Object> value = getObjectValue(KEY_AUTH_RESULT);
		if (value == null) {
			value = Utils.createElementMap();
			setObjectValue(KEY_AUTH_RESULT, value);
		}
		// A new wrapper is made on every call, but it is built on the very map object that was
		// looked up or just stored, not on a copy made here.
		AuthResult obj = new AuthResult(value);
		return obj;
	}

	/**
	 * Remove and get AuthResult object.
	 * @return Instance of AuthResult object
	 */
	public AuthResult removeAuthResult() {
		// Returns null when the key was never set; otherwise the wrapper holds the map that was
		// taken out, so writing through it no longer touches this body.
		Map<String, Object> v = removeObjectValue(KEY_AUTH_RESULT);
		AuthResult obj = null;
		if (v != null) {
			obj = new AuthResult(v);
		}
		return obj;
	}
	// end

	/**
	 * UserAccount start.
	 *
	 */
	private static final String KEY_USER_ACCOUNT = "userAccount";

	/**
	 * Create and get UserAccount object.
	 * @return Instance of UserAccount object
	 */
	public UserAccount getUserAccount() {
		// Same lazy pattern as getAuthResult, under the "userAccount" key.
		Map<String, Object> value = getObjectValue(KEY_USER_ACCOUNT);
		if (value == null) {
			value = Utils.createElementMap();
			setObjectValue(KEY_USER_ACCOUNT, value);
		}
		UserAccount obj = new UserAccount(value);
		return obj;
	}

	/**
	 * Remove and get UserAccount object.
	 * @return Instance of UserAccount object
	 */
	public UserAccount removeUserAccount() {
		// Returns null if "userAccount" was absent, else a wrapper around the detached map.
		Map<String, Object> v = removeObjectValue(KEY_USER_ACCOUNT);
		UserAccount obj = null;
		if (v != null) {
			obj = new UserAccount(v);
		}
		return obj;
	}
	// end

	/**
	 * RestrictedFunc start.
	 *
	 */
	private static final String KEY_RESTRICTED_FUNC = "restrictedFunc";

	/**
	 * Create and get RestrictedFunc object.
	 * @return Instance of RestrictedFunc object
	 */
	public RestrictedFunc getRestrictedFunc() {
		// Same lazy pattern, under "restrictedFunc"; calling this alone adds that key with an
		// empty map.
		Map<String, Object> value = getObjectValue(KEY_RESTRICTED_FUNC);
		if (value == null) {
			value = Utils.createElementMap();
			setObjectValue(KEY_RESTRICTED_FUNC, value);
		}
		RestrictedFunc obj = new RestrictedFunc(value);
		return obj;
	}

	/**
	 * Remove and get RestrictedFunc object.
	 * @return Instance of RestrictedFunc object
	 */
	public RestrictedFunc removeRestrictedFunc() {
		// Returns null if "restrictedFunc" was absent.
		Map<String, Object> v = removeObjectValue(KEY_RESTRICTED_FUNC);
		RestrictedFunc obj = null;
		if (v != null) {
			obj = new RestrictedFunc(v);
		}
		return obj;
	}
	// end

	/**
	 * UserRole start.
	 *
	 */
	private static final String KEY_USER_ROLE = "userRole";

	/**
	 * Create and get UserRole object.
	 * @return Instance of UserRole object
	 */
	public UserRole getUserRole() {
		// Same lazy pattern, under "userRole"; the role list inside it is created separately by
		// getRoleTypeArray.
		Map<String, Object> value = getObjectValue(KEY_USER_ROLE);
		if (value == null) {
			value = Utils.createElementMap();
			setObjectValue(KEY_USER_ROLE, value);
		}
		UserRole obj = new UserRole(value);
		return obj;
	}

	/**
	 * Remove and get UserRole object.
	 * @return Instance of UserRole object
	 */
	public UserRole removeUserRole() {
		// Returns null if "userRole" was absent.
		Map<String, Object> v = removeObjectValue(KEY_USER_ROLE);
		UserRole obj = null;
		if (v != null) {
			obj = new UserRole(v);
		}
		return obj;
	}
	// end

	/**
	 * RestrictedExtApplicationList start.
	 *
	 */
	private static final String KEY_RESTRICTED_EXT_APPLICATION = "restrictedExtApplication";

	/**
	 * Create and get RestrictedExtApplicationList object.
	 * @return Instance of RestrictedExtApplicationList object
	 */
	public RestrictedExtApplicationList getRestrictedExtApplication() {
		// List variant of the lazy pattern: an empty element list is stored under
		// "restrictedExtApplication" on first use, and the returned wrapper appends to that same
		// list object. Unlike the map sections there is no matching remove method here.
		List<Map<String, Object>> value = getArrayValue(KEY_RESTRICTED_EXT_APPLICATION);
		if (value == null) {
			value = Utils.createElementList();
			setArrayValue(KEY_RESTRICTED_EXT_APPLICATION, value);
		}
		return new RestrictedExtApplicationList(value);
	}
	// end
	// ------------------------------------------------------------
	// AuthResult class start.
	// ------------------------------------------------------------
	public static class AuthResult extends WritableElement {
		/**
		 * Key names of the "authResult" map; "userID" here lives in a different map from the one
		 * in UserAccount, so the two never clash.
		 */
		private static final String KEY_LOGIN_PERMISSION = "loginPermission";
		private static final String KEY_ERROR = "error";
		private static final String KEY_USERID = "userID";

		/**
		 * All accessors of this class read and write the map passed in here, which the outer
		 * getAuthResult has already stored in the body.
		 */
		public AuthResult(Map<String, Object> values) {
			super(values);
		}

		/**
		 * Get loginPermission value.
		 * @return
		 */
		public Boolean getLoginPermission() {
			return getBooleanValue(KEY_LOGIN_PERMISSION);
		}

		/**
		 * Set loginPermission value.
		 * @param value
		 */
		public void setLoginPermission(Boolean value) {
			// The parameter is a boxed Boolean, so a null can be passed straight to
			// setBooleanValue.
			setBooleanValue(KEY_LOGIN_PERMISSION, value);
		}

		/**
		 * Remove loginPermission value.
		 * @return
		 */
		public Boolean removeLoginPermission() {
			return removeBooleanValue(KEY_LOGIN_PERMISSION);
		}

		public String getError() {
			return getStringValue(KEY_ERROR);
		}
		/**
		 * Set error value.
		 * @param value
		 */
		public void setError(String value) {
			setStringValue(KEY_ERROR, value);
		}
		/**
		 * Remove error value.
		 * @return
		 */
		public String removeError() {
			return removeStringValue(KEY_ERROR);
		}

		public String getUserID() {
			return getStringValue(KEY_USERID);
		}
		/**
		 * Set userID value.
		 * @param value
		 */
		public void setUserID(String value) {
			setStringValue(KEY_USERID, value);
		}
		/**
		 * Remove userID value.
		 * @return
		 */
		public String removeUserID() {
			return removeStringValue(KEY_USERID);
		}
	}
	// ------------------------------------------------------------
	// AuthResult class end.
	// ------------------------------------------------------------

	// ------------------------------------------------------------
	// UserAccount class start.
	// ------------------------------------------------------------
	public static class UserAccount extends WritableElement {
		/**
		 * Most account fields come in pairs: a value key and a matching "Write" key.
		 */
		private static final String KEY_USER_ID = "userID";
		private static final String KEY_PASSWORD = "password";
		private static final String KEY_PASSWORD_WRITE = "passwordWrite";
		private static final String KEY_USER_NAME = "userName";
		private static final String KEY_USER_NAME_WRITE = "userNameWrite";
		private static final String KEY_DISPLAY_NAME = "displayName";
		private static final String KEY_DISPLAY_NAME_WRITE = "displayNameWrite";
		private static final String KEY_SERIAL_ID = "serialID";
		private static final String KEY_SERIAL_ID_WRITE = "serialIDWrite";
		private static final String KEY_EMAIL = "email";
		private static final String KEY_EMAIL_WRITE = "emailWrite";
		private static final String KEY_FAX_NUMBER = "faxNumber";
		private static final String KEY_FAX_NUMBER_WRITE = "faxNumberWrite";
		private static final String KEY_BILLING_CODE = "billingCode";
		private static final String KEY_BILLING_CODE_LABEL = "billingCodeLabel";
		/**
		 * The folderPath keys have only setters in this class, so their values can be put into the
		 * body but not read back through it.
		 */
		private static final String KEY_FOLDER_PATH = "folderPath";
		private static final String KEY_FOLDER_PATH_WRITE = "folderPathWrite";
		private static final String KEY_FOLDER_PATH_ID = "folderPathId";
		private static final String KEY_FOLDER_PATH_ID_WRITE = "folderPathIdWrite";
		private static final String KEY_FOLDER_PATH_PASSWORD = "folderPathPassword";
		private static final String KEY_FOLDER_PATH_PASSWORD_WRITE = "folderPathPasswordWrite";

		/**
		 * Wraps the map that getUserAccount or removeUserAccount supplies.
		 */
		public UserAccount(Map<String, Object> values) {
			super(values);
		}

		public String getUserID() {
			return getStringValue(KEY_USER_ID);
		}

		public void setUserID(String value) {
			setStringValue(KEY_USER_ID, value);
		}
		public String removeUserID() {
			return removeStringValue(KEY_USER_ID);
		}

		public String getPassword() {
			return getStringValue(KEY_PASSWORD);
		}

		public void setPassword(String value) {
			setStringValue(KEY_PASSWORD, value);
		}
		public String removePassword() {
			return removeStringValue(KEY_PASSWORD);
		}

		/**
		 * Takes a primitive boolean, so unlike the AuthResult setter a null cannot reach the
		 * stored flag; the "Write" flags have no getters here.
		 */
		public void setPasswordWrite(boolean value) {
			setBooleanValue(KEY_PASSWORD_WRITE, value);
		}

		public String getUserName() {
			return getStringValue(KEY_USER_NAME);
		}

		public void setUserName(String value) {
			setStringValue(KEY_USER_NAME, value);
		}
		public String removeUserName() {
			return removeStringValue(KEY_USER_NAME);
		}

		/**
		 * Pairs with the userName value, as the same setter shape does for displayName, serialID,
		 * email, faxNumber and each folderPath key.
		 */
		public void setUserNameWrite(boolean value) {
			setBooleanValue(KEY_USER_NAME_WRITE, value);
		}


		public String getDisplayName() {
			return getStringValue(KEY_DISPLAY_NAME);
		}

		public void setDisplayName(String value) {
			setStringValue(KEY_DISPLAY_NAME, value);
		}
		public String removeDisplayName() {
			return removeStringValue(KEY_DISPLAY_NAME);
		}

		public void setDisplayNameWrite(boolean value) {
			setBooleanValue(KEY_DISPLAY_NAME_WRITE, value);
		}

		public String getSerialID() {
			return getStringValue(KEY_SERIAL_ID);
		}

		public void setSerialID(String value) {
			setStringValue(KEY_SERIAL_ID, value);
		}
		public String removeSerialID() {
			return removeStringValue(KEY_SERIAL_ID);
		}

		public void setSerialIDWrite(boolean value) {
			setBooleanValue(KEY_SERIAL_ID_WRITE, value);
		}

		public String getEmail() {
			return getStringValue(KEY_EMAIL);
		}

		public void setEmail(String value) {
			setStringValue(KEY_EMAIL, value);
		}
		public String removeEmail() {
			return removeStringValue(KEY_EMAIL);
		}

		public void setEmailWrite(boolean value) {
			setBooleanValue(KEY_EMAIL_WRITE, value);
		}

		public String getFaxNumber() {
			return getStringValue(KEY_FAX_NUMBER);
		}

		public void setFaxNumber(String value) {
			setStringValue(KEY_FAX_NUMBER, value);
		}
		public String removeFaxNumber() {
			return removeStringValue(KEY_FAX_NUMBER);
		}

		public void setFaxNumberWrite(boolean value) {
			setBooleanValue(KEY_FAX_NUMBER_WRITE, value);
		}

		public String getBillingCode() {
			return getStringValue(KEY_BILLING_CODE);
		}

		public void setBillingCode(String value) {
			setStringValue(KEY_BILLING_CODE, value);
		}
		public String removeBillingCode() {
			return removeStringValue(KEY_BILLING_CODE);
		}

		/**
		 * billingCodeLabel has no "Write" key, unlike most other account fields.
		 */
		public String getBillingCodeLabel() {
			return getStringValue(KEY_BILLING_CODE_LABEL);
		}

		public void setBillingCodeLabel(String value) {
			setStringValue(KEY_BILLING_CODE_LABEL, value);
		}
		public String removeBillingCodeLabel() {
			return removeStringValue(KEY_BILLING_CODE_LABEL);
		}

		/**
		 * Stores the string as given; no check ties it to folderPathId or folderPathPassword.
		 */
		public void setFolderPath(String value) {
			setStringValue(KEY_FOLDER_PATH, value);
		}

		public void setFolderPathWrite(boolean value) {
			setBooleanValue(KEY_FOLDER_PATH_WRITE, value);
		}

		public void setFolderPathId(String value) {
			setStringValue(KEY_FOLDER_PATH_ID, value);
		}

		public void setFolderPathIdWrite(boolean value) {
			setBooleanValue(KEY_FOLDER_PATH_ID_WRITE, value);
		}

		public void setFolderPathPassword(String value) {
			setStringValue(KEY_FOLDER_PATH_PASSWORD, value);
		}

		public void setFolderPathPasswordWrite(boolean value) {
			setBooleanValue(KEY_FOLDER_PATH_PASSWORD_WRITE, value);
		}

	}
	// ------------------------------------------------------------
	// UserAccount class end.
	// ------------------------------------------------------------

	// ------------------------------------------------------------
	// RestrictedFunc class start.
	// ------------------------------------------------------------
	public static class RestrictedFunc extends WritableElement {
		/**
		 * Field names of the "restrictedFunc" map, one per machine function; each holds a string
		 * value.
		 */
		private static final String KEY_COPIER = "copier";
		private static final String KEY_DOCUMENTSERVER = "documentserver";
		private static final String KEY_FAX = "fax";
		private static final String KEY_SCANNER = "scanner";
		private static final String KEY_PRINTER = "printer";
		private static final String KEY_BROWSER = "browser";

		/**
		 * Shared value strings; the setters below take any String, so these constants are offered
		 * to callers but not enforced here.
		 */
		public static final String VALUE_NONE = "none";
		public static final String VALUE_ALL = "all";
		public static final String VALUE_TWO_COLOR = "twocolor";
		public static final String VALUE_COLOR = "color";

		/**
		 * Copier values: VALUE_COPIER_NONE, VALUE_COPIER_ALL and VALUE_COPIER_TWOCOLOR are the
		 * same strings as VALUE_NONE, VALUE_ALL and VALUE_TWO_COLOR, so comparing against either
		 * name gives the same result.
		 */
		public static final String VALUE_COPIER_NONE = VALUE_NONE;
		public static final String VALUE_COPIER_ALL = VALUE_ALL;
		public static final String VALUE_COPIER_AUTOCOLOR = "autocolor";
		public static final String VALUE_COPIER_FULLCOLOR = "fullcolor";
		public static final String VALUE_COPIER_TWOCOLOR = VALUE_TWO_COLOR;
		public static final String VALUE_COPIER_SINGLECOLOR = "singlecolor";

		/**
		 * Wraps the map supplied by getRestrictedFunc or removeRestrictedFunc.
		 */
		public RestrictedFunc(Map<String, Object> values) {
			super(values);
		}

		/**
		 * Get copier value.
		 * @return
		 */
		public String getCopier() {
			return getStringValue(KEY_COPIER);
		}
		/**
		 * Set copier value.
		 * @param value
		 */
		public void setCopier(String value) {
			// Overwrites any earlier copier value under the same key; no constant check is made.
			setStringValue(KEY_COPIER, value);
		}
		/**
		 * Remove copier value.
		 * @return
		 */
		public String removeCopier() {
			return removeStringValue(KEY_COPIER);
		}

		/**
		 * Get documentserver value.
		 * @return
		 */
		public String getDocumentserver() {
			return getStringValue(KEY_DOCUMENTSERVER);
		}
		/**
		 * Set documentserver value.
		 * @param value
		 */
		public void setDocumentserver(String value) {
			setStringValue(KEY_DOCUMENTSERVER, value);
		}
		/**
		 * Remove documentserver value.
		 * @return
		 */
		public String removeDocumentserver() {
			return removeStringValue(KEY_DOCUMENTSERVER);
		}

		/**
		 * Get fax value.
		 * @return
		 */
		public String getFax() {
			return getStringValue(KEY_FAX);
		}
		/**
		 * Set fax value.
		 * @param value
		 */
		public void setFax(String value) {
			setStringValue(KEY_FAX, value);
		}
		/**
		 * Remove fax value.
		 * @return
		 */
		public String removeFax() {

			return removeStringValue(KEY_FAX);
		}

		/**
		 * Get scanner value.
		 * @return
		 */
		public String getScanner() {
			return getStringValue(KEY_SCANNER);
		}
		/**
		 * Set scanner value.
		 * @param value
		 */
		public void setScanner(String value) {
			setStringValue(KEY_SCANNER, value);
		}
		/**
		 * Remove scanner value.
		 *
		 * @return
		 */
		public String removeScanner() {
			return removeStringValue(KEY_SCANNER);
		}

		/**
		 * Get printer value.
		 *
		 * @return
		 */
		public String getPrinter() {

			return getStringValue(KEY_PRINTER);
		}
		/**
		 * Set printer value.
		 * @param value
		 */
		public void setPrinter(String value) {
			setStringValue(KEY_PRINTER, value);
		}
		/**
		 * Remove printer value.
		 * @return
		 */
		public String removePrinter() {
			return removeStringValue(KEY_PRINTER);
		}

		/**
		 * Get browser value.
		 * @return
		 */
		public String getBrowser() {
			return getStringValue(KEY_BROWSER);
		}
		/**
		 * Set browser value.
		 * @param value
		 */
		public void setBrowser(String value) {
			setStringValue(KEY_BROWSER, value);
		}
		/**
		 * Remove browser value.
		 * @return
		 */
		public String removeBrowser() {

			return removeStringValue(KEY_BROWSER);
		}
	}
	// ------------------------------------------------------------
	// RestrictedFunc class end.
	// ------------------------------------------------------------

	// ------------------------------------------------------------
	// UserRole class start.
	// ------------------------------------------------------------
	public static class UserRole extends WritableElement {
		/**
		 * Holds a plain list of strings, not a list of element maps like restrictedExtApplication.
		 */
		private static final String KEY_ROLE_TYPE = "roleType";
		public UserRole(Map<String, Object> values) {
			super(values);
		}

		/**
		 * Lazily stores an empty list under "roleType" on first use, then returns a fresh
		 * RoleTypeArray built on that same list each time.
		 */
		public RoleTypeArray getRoleTypeArray() {
			List<String> value = getArrayValue(KEY_ROLE_TYPE);
			if (value == null) {
				value = Utils.createElementList();
				setArrayValue(KEY_ROLE_TYPE, value);
			}
			return new RoleTypeArray(value);
		}

		/**
		 * Thin holder over the role list; its constructor and methods are protected, so only this
		 * package or a subclass can build one or add to it.
		 */
		public static class RoleTypeArray {
			/**
			 * Package-private reference to the list held inside the UserRole map, not a separate
			 * copy made here.
			 */
			List<String> mValue;
			protected RoleTypeArray(List<String> value) {
				mValue = value;
			}
			/**
			 * Identity mapping: a role string is stored exactly as passed.
			 */
			protected String createElement(String value) {
				return value;
			}
			/**
			 * Appends to the shared list with no duplicate check, so adding "allUser" twice leaves
			 * two entries.
			 */
			protected void addElement(String el) {
				mValue.add(el);
			}
		}
	}
	// ------------------------------------------------------------
	// UserRole class end.
	// ------------------------------------------------------------

	// ------------------------------------------------------------
	// RestrictedExtApplication class start.
	// ------------------------------------------------------------
	public static class RestrictedExtApplication extends WritableElement {
		/**
		 * Public key names; they must stay equal to the copies in RestrictedExtApplicationList,
		 * since add() there writes the maps these getters read.
		 */
		public static final String KEY_PRODUCT_ID = "productId";
		public static final String KEY_RESTRICTION = "restriction";
		/**
		 * Wraps one map of the restrictedExtApplication list.
		 */
		public RestrictedExtApplication(Map<String, Object> values) {
			super(values);
		}
		/**
		 * set productId value.
		 *
		 * @param value
		 */
		public void setProductId(String value) {
			setStringValue(KEY_PRODUCT_ID, value);
		}
		/**
		 * get productId value.
		 * @return value
		 */
		public String getProductId() {
			return getStringValue(KEY_PRODUCT_ID);
		}
		/**
		 * set restriction value.
		 * @param value
		 */
		public void setRestriction(String value) {
			setStringValue(KEY_RESTRICTION, value);
		}
		/**
		 * get restriction value.
		 * @return value
		 */
		public String getRestriction() {
			return getStringValue(KEY_RESTRICTION);
		}
	}
	// ------------------------------------------------------------
	// RestrictedExtApplication class end.
	// ------------------------------------------------------------

	// ------------------------------------------------------------
	// RestrictedExtApplicationList class start.
	// ------------------------------------------------------------
	public static class RestrictedExtApplicationList extends ArrayElement<RestrictedExtApplication> {
		/**
		 * Copies of the element key names, used by add() when it builds an entry map by hand.
		 */
		public static final String KEY_PRODUCT_ID = "productId";
		public static final String KEY_RESTRICTION = "restriction";
		/**
		 * Package-private, so outside this package a list wrapper is only obtained through
		 * getRestrictedExtApplication.
		 */
		RestrictedExtApplicationList(List<Map<String, Object>> list) {
			super(list);
		}

		/**
		 * add new RestrictedExtApplication object.
		 * @param productId productId value.
		 * @param restriction restriction value.
		 * @return true success/false failure.
		 */
		public boolean add(String productId, String restriction) {
			// Builds the entry map directly instead of through RestrictedExtApplication; a null
			// productId or restriction is put in as-is. For example add("Mobile Scan", "all")
			// appends a map holding productId "Mobile Scan" and restriction "all".
			Map<String, Object> value = Utils.createElementMap();
			value.put(KEY_PRODUCT_ID, productId);
			value.put(KEY_RESTRICTION, restriction);
			// Appends to the inherited list, the one stored in the body, and returns what List.add
			// reports.
			return list.add(value);
		}

		@Override
		protected RestrictedExtApplication createElement(Map<String, Object> value) {
			return new RestrictedExtApplication(value);
		}
	}
	// ------------------------------------------------------------
	// RestrictedExtApplicationList class end.
	// ------------------------------------------------------------
}
