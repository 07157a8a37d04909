/*
 * Wraps the decoded JSON map of the active user reply as nested typed views. Each getter looks up
 * one key through Element. When the lookup yields a value, the getter wraps that nested map or
 * list in a small Element subclass. When the lookup yields null, the getter returns null, so
 * callers must check the result before drilling down.
 */
package jp.co.velralio.ssdk.sample.wrapper.rws.service.auth;

import java.util.List;
import java.util.Map;

import jp.co.velralio.ssdk.sample.wrapper.common.ArrayElement;
import jp.co.velralio.ssdk.sample.wrapper.common.Element;
import jp.co.velralio.ssdk.sample.wrapper.common.ResponseBody;

/**
 * 現在ログインしているユーザの情報をJava Beansでラップするクラスです。
 *
 */
public class ActiveUserResponseBody extends Element implements ResponseBody {
	/** userAccount タグ */
	private static final String KEY_USER_ACCOUNT = "userAccount";
	/** restrictedFunc タグ */
	private static final String KEY_RESTRICTED_FUNC = "restrictedFunc";
	/** userRole タグ */
	private static final String KEY_USER_ROLE = "userRole";
	/** restrictedExtApplication タグ */
	private static final String KEY_RESTRICTED_EXT_APPLICATION = "restrictedExtApplication";
	
	public ActiveUserResponseBody(Map<String, Object> values) {
		super(values);
	}

	/**
	 * ユーザアカウント情報を返します。
	 * @return ユーザアカウント情報
	 */
	public UserAccount getUserAccount() {
		// A new UserAccount is built on every call, so two calls return distinct objects over the
		// same data.
		Map<String, Object> value = getObjectValue(KEY_USER_ACCOUNT);
		return (value == null ? null : new UserAccount(value));
	}

	/**
	 * 操作／機能制限情報を返します。
	 * @return 操作／機能制限情報
	 */
	public RestrictedFunc getRestrictedFunc() {
		Map<String, Object> value = getObjectValue(KEY_RESTRICTED_FUNC);
		return (value == null ? null : new RestrictedFunc(value));
	}

	/**
	 * 管理者ロール情報を返します。
	 * @return 管理者ロール情報
	 */	
	public UserRole getUserRole() {
		Map<String, Object> value = getObjectValue(KEY_USER_ROLE);
		return (value == null ? null : new UserRole(value));
	}

	/**
	 * 外部アプリケーション制限情報リストを返します。
	 * @return 外部アプリケーション制限情報リスト
	 */
	public RestrictedExtApplicationList getRestrictedExtApplication() {
		// The list holds one map per restricted application, and RestrictedExtApplicationList
		// turns each map into a RestrictedExtApplication.
		List<Map<String, Object>> value = getArrayValue(KEY_RESTRICTED_EXT_APPLICATION);
		return (value == null ? null : new RestrictedExtApplicationList(value));
	}
	
	/** ユーザアカウント情報 */
	public static class UserAccount extends Element {
		// userAccount タグ
		private static final String KEY_USER_ID = "userID";
		private static final String KEY_USER_NAME = "userName";
		
		public UserAccount(Map<String, Object> values) {
			super(values);
		}
		
		public String getUserID() {
			return getStringValue(KEY_USER_ID);
		}
		
		public String getUserName() {
			return getStringValue(KEY_USER_NAME);
		}
	}
	
	/** 操作／機能制限情報 */
	public static class RestrictedFunc extends Element {
		private static final String KEY_COPIER = "copier";
		private static final String KEY_DOCUMENTSERVER = "documentserver";
		private static final String KEY_FAX = "fax";
		private static final String KEY_SCANNER = "scanner";
		private static final String KEY_PRINTER = "printer";
		private static final String KEY_BROWSER = "browser";
		
		public RestrictedFunc(Map<String, Object> values) {
			super(values);
		}
		
		public String getCopier() {
			return getStringValue(KEY_COPIER);
		}
		
		public String getDocumentserver() {
			return getStringValue(KEY_DOCUMENTSERVER);
		}
		
		public String getFax() {
			return getStringValue(KEY_FAX);
		}
		
		public String getScanner() {
			return getStringValue(KEY_SCANNER);
		}

		public String getPrinter() {
			return getStringValue(KEY_PRINTER);
		}
		
		public String getBrowser() {
			return getStringValue(KEY_BROWSER);
		}
	}
	
	/** 管理者ロール情報 */
	public static class UserRole extends Element {
		/** roleType タグ */
		private static final String KEY_ROLE_TYPE = "roleType";
		
		public UserRole(Map<String, Object> values) {
			super(values);
		}
		
		public List<String> getRoleType() {
			// getArrayValue is generic, so the declared return type fixes the element type as
			// String, and the entries are returned without being checked.
			return getArrayValue(KEY_ROLE_TYPE);
		}
	}
	
	/** 外部アプリケーション制限情報リスト */
	public static class RestrictedExtApplicationList extends ArrayElement<RestrictedExtApplication> {
		public RestrictedExtApplicationList(List<Map<String, Object>> list) {
			super(list);
		}
		
		@Override
		protected RestrictedExtApplication createElement(Map<String, Object> value) {
			return new RestrictedExtApplication(value);
		}
	}

	/** 外部アプリケーション制限情報 */
	public static class RestrictedExtApplication extends Element {
		// RestrictedExtApplication タグ
		private static final String KEY_PRODUCT_ID = "productId";
		private static final String KEY_RESTRICTION = "restriction";
		
		public RestrictedExtApplication(Map<String, Object> values) {
			super(values);
		}

		public String getProductId() {
			return getStringValue(KEY_PRODUCT_ID);
		}
		
		public String getRestriction() {
			return getStringValue(KEY_RESTRICTION);
		}
	}

}
