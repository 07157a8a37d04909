/*
 * Read-only views over the response to the additional authentication dialog. The outer class only
 * wraps the map and offers no getters of its own. UserInput reads the dialog type, the dialog
 * command and an optional "inputParam" object, which it wraps as InputParam exposing the user ID,
 * password, PIN number, user code and extension input strings. Both nested classes are public
 * static with public map constructors, so code holding a matching map builds them directly.
 */
package jp.co.velralio.ssdk.sample.wrapper.rws.service.authex;

import java.util.Map;

import jp.co.velralio.ssdk.sample.wrapper.common.Element;
import jp.co.velralio.ssdk.sample.wrapper.common.ResponseBody;

public class ReqDispAdditionalAuthDialogResponseBody extends Element implements ResponseBody {
	
    public ReqDispAdditionalAuthDialogResponseBody( Map<String, Object> values) {
        super( values);
	}

    public static class UserInput extends Element {
    	private static final String KEY_DIALOG_TYPE = "dialogType";
    	private static final String KEY_DIALOG_COMMAND = "dialogCommand";
    	private static final String KEY_INPUT_PARAM = "inputParam";
    	
        public UserInput( Map<String, Object> values) {
            super( values);
		}

        public String getDialogType() {
        	return getStringValue( KEY_DIALOG_TYPE);
        }
        
        public String getDialogCommand() {
        	return getStringValue( KEY_DIALOG_COMMAND);
        }
        
        public InputParam getInputParam() {
        	Map<String, Object> value = getObjectValue( KEY_INPUT_PARAM);
        	// Null when the map has no "inputParam" object; otherwise a new InputParam over it on
        	// each call.
        	return ( value == null) ?
        			null :
        			new InputParam( value);
        }
    	
    }
    	
    public static class InputParam extends Element {
    	private static final String KEY_PASSWORD = "password";
    	/**
    	 * Property names are matched exactly as written, including the lowercase "pinnumber" and
    	 * "usercode" and the capital "ID" in "userID".
    	 */
    	private static final String KEY_PIN_NUMBER = "pinnumber";
    	private static final String KEY_USERCODE = "usercode";
    	private static final String KEY_USER_ID = "userID";
    	private static final String KEY_EXTENSION_INPUT = "extensionInput";
    	
        public InputParam( Map<String, Object> values) {
            super( values);
		}
        
        public String getUserID() {
        	return getStringValue( KEY_USER_ID);
        }
        
        public String getPassword() {
        	return getStringValue( KEY_PASSWORD);
        }
        
        public String getPinNumber() {
        	return getStringValue( KEY_PIN_NUMBER);
        }
        
        public String getUserCode() {
        	return getStringValue( KEY_USERCODE);
        }
        
        public String getExtensionInput() {
        	return getStringValue( KEY_EXTENSION_INPUT);
        }
        
    }
    

}
