package jp.co.velralio.ssdk.sample.wrapper.rws.service.authex;

import java.util.Map;

import jp.co.velralio.ssdk.sample.wrapper.common.Element;
import jp.co.velralio.ssdk.sample.wrapper.common.ResponseBody;

/**
 * User session resource.
 * <xmp>
 * "userSession": {
 *     "userAuthResult": {
 *         "requestID": "00001",
 *         "authResult": {
 *             "loginPermission": true,
 *             "hasDetailInfo": false,
 *         },
 *         "userAccount": {
 *             "userID": "auth_admin",
 *             "password": "12345678",
 *             "passwordWrite": true,
 *             "userName": "auth_admin",
 *             "userNameWrite": true,
 *             "displayName": "auth_admin",
 *             "displayNameWrite": true,
 *             "serialID": "auth_admin",
 *             "serialIDWrite": true,
 *             "email": "admin@example.com",
 *             "emailWrite": true,
 *             "faxNumber": "1234",
 *             "faxNumberWrite": true,
 *             "billingCode": "9876",
 *             "billingCodeLabel": "name"
 *         },
 *         "restrictedFunc": {
 *             "copier": "all",
 *             "documentserver": "none",
 *             "fax": "none",
 *             "scanner": "none",
 *             "printer": "black",
 *             "browser": "all"
 *         },
 *         "userRole": {
 *             "roleType": [
 *                 "allUser",
 *                 "systemAdmin",
 *                 "machineAdmin"
 *             ]
 *         },
 *         "restrictedExtApplication": [
 *             {
 *                 "productId": "RICOH Always Current Technology",
 *                 "restriction": "none"
 *             },
 *             {
 *                 "productId": "Mobile Scan",
 *                 "restriction": "all"
 *             }
 *         ]
 *     }
 * }
 * </xmp><p>
 */
public class UserSessionResponceBody extends Element implements ResponseBody {

	/**
	 * Wraps the response map as given and adds no accessors of its own. The sample above shows the
	 * same fields that UserAuthResultRequestBody writes, nested under "userAuthResult". Reading
	 * them relies on what this class inherits.
	 */
	public UserSessionResponceBody(Map<String, Object> values) {
		super(values);
	}
}
