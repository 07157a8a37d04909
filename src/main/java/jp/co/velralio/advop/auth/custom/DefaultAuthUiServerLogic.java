/*
 * Holds one pending custom authentication dialog request and answers it by sending a return event
 * to the client on behalf of the server. The server is fixed at construction, and set stores the
 * client and the display event that needs an answer. Each of the three input methods builds an
 * EventReturnAuthInputDataFromCustomDialog with the stored event's request ID and mapped dialog
 * type, passes it to the client, then clears the stored event. set must come first; until then
 * every input method returns false and sends nothing.
 */
package jp.co.velralio.advop.auth.custom;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import jp.co.velralio.advop.auth.common.AbstractAuthCustomUIClient;
import jp.co.velralio.advop.auth.common.AbstractAuthCustomUIServer;
import jp.co.velralio.advop.auth.common.event.EventDisplayCustomAuthDialog;
import jp.co.velralio.advop.auth.common.event.EventReturnAuthInputDataFromCustomDialog;

/**
 * Auth custom sample code. Authentication Information processing part
 *
 *
 */
public class DefaultAuthUiServerLogic {

    /** TAG */
    private static final String TAG = DefaultAuthUiServerLogic.class.getSimpleName();

    /**
     * EventDisplayCustomAuthDialog EventReturnAuthInputDataFromCustomDialog
     * dialog type mapping write
     */
    private static final Map<EventDisplayCustomAuthDialog.DialogType, EventReturnAuthInputDataFromCustomDialog.DialogType> mExtraValueReturnAuthInputDataFromCustomDialogDialogType = new HashMap<EventDisplayCustomAuthDialog.DialogType, EventReturnAuthInputDataFromCustomDialog.DialogType>() {

        /** Generated serial number */
        private static final long serialVersionUID = 1;

        {
            // Each display dialog type maps to the return dialog type of the same name, so a PIN
            // display request is answered with a PIN return event; a display type not put here
            // gives null from get, and the return event then carries a null dialog type.
            put(EventDisplayCustomAuthDialog.DialogType.USERPASS,
                    EventReturnAuthInputDataFromCustomDialog.DialogType.USERPASS);
            put(EventDisplayCustomAuthDialog.DialogType.PASSWORD,
                    EventReturnAuthInputDataFromCustomDialog.DialogType.PASSWORD);
            put(EventDisplayCustomAuthDialog.DialogType.USERCODE,
                    EventReturnAuthInputDataFromCustomDialog.DialogType.USERCODE);
            put(EventDisplayCustomAuthDialog.DialogType.PIN,
                    EventReturnAuthInputDataFromCustomDialog.DialogType.PIN);
            put(EventDisplayCustomAuthDialog.DialogType.EXTENSION,
                    EventReturnAuthInputDataFromCustomDialog.DialogType.EXTENSION);
            put(EventDisplayCustomAuthDialog.DialogType.PIN_ERROR,
                    EventReturnAuthInputDataFromCustomDialog.DialogType.PIN_ERROR);
        }
    };

    /** AbstractAuthCustomUIClient */
    private AbstractAuthCustomUIClient mAuthCustomUiClient = null;

    /** EventDisplayCustomAuthDialog */
    private EventDisplayCustomAuthDialog mEventDisplayDialog = null;

    /**
     * AbstractAuthCustomUIServer
     */
    private AbstractAuthCustomUIServer mAuthCustomUiServer = null;

    /**
     * コンストラクタ
     */
    public DefaultAuthUiServerLogic(AbstractAuthCustomUIServer authCustomUiServer) {
        // The server is kept for the object's lifetime and is passed as the sender in every
        // callback to the client.
        mAuthCustomUiServer = authCustomUiServer;
    }

    /**
     * CallBack set
     *
     * @param authCustomUIClient
     *            CallBack client
     * @param eventDisplayCustomAuthDialog
     *            EventDisplayCustomAuthDialog
     */
    public void set(AbstractAuthCustomUIClient authCustomUIClient,
            EventDisplayCustomAuthDialog eventDisplayCustomAuthDialog) {
        // Calling set again replaces any earlier unanswered request, which then gets no reply from
        // this object.
        mAuthCustomUiClient = authCustomUIClient;
        mEventDisplayDialog = eventDisplayCustomAuthDialog;
    }

    /**
     * CallBack EventReturnAuthInputDataFromCustomDialog Cancel send
     *
     * @return boolean true:Send callback,false:not send callback
     */
    public boolean inputDialogCancelFromWebAPI() {
        Log.d(TAG, "inputDialogCancelFromWebAPI");

        boolean ret = false;
        // Both references are needed: the display event supplies the request ID and dialog type,
        // and the client is the receiver of the reply.
        if ((mEventDisplayDialog != null) && (mAuthCustomUiClient != null)) {
            mAuthCustomUiClient.receiveReturnAuthInputDataFromCustomDialog(
                    mAuthCustomUiServer, createCancelEvent(mEventDisplayDialog));
            // Clearing the event makes a second call, such as a cancel after a PIN, return false,
            // so one request gets at most one reply until set is called again.
            mEventDisplayDialog = null;
            ret = true;
        }
        return ret;
    }

    /**
     * CallBack EventReturnAuthInputDataFromCustomDialog Pin input send
     *
     * @param pin
     *            PIN code
     * @return boolean true:Send callback,false:not send callback
     */
    public boolean inputPinFromWebAPI(String pin) {
        Log.d(TAG, "inputPinFromWebAPI");

        boolean ret = false;
        if ((mEventDisplayDialog != null) && (mAuthCustomUiClient != null)) {
            // The PIN goes in and the password is left empty; inputPasswordFromWebAPI does the
            // reverse, so one builder serves both kinds of input.
            mAuthCustomUiClient.receiveReturnAuthInputDataFromCustomDialog(
                    mAuthCustomUiServer,
                    createInputEvent(pin, "", mEventDisplayDialog));
            mEventDisplayDialog = null;
            ret = true;
        }
        return ret;
    }

    /**
     * CallBack EventReturnAuthInputDataFromCustomDialog Password input send
     *
     * @param password
     * @return boolean true:Send callback,false:not send callback
     */
    public boolean inputPasswordFromWebAPI(String password) {
        Log.d(TAG, "inputPasswordFromWebAPI");

        boolean ret = false;
        if ((mEventDisplayDialog != null) && (mAuthCustomUiClient != null)) {
            mAuthCustomUiClient.receiveReturnAuthInputDataFromCustomDialog(
                    mAuthCustomUiServer,
                    createInputEvent("", password, mEventDisplayDialog));
            mEventDisplayDialog = null;
            ret = true;
        }
        return ret;
    }

    /**
     * Cancel EventReturnAuthInputDataFromCustomDialog
     *
     * @param eventDisplayDialog
     * @return EventReturnAuthInputDataFromCustomDialog
     */
    private EventReturnAuthInputDataFromCustomDialog createCancelEvent(
            EventDisplayCustomAuthDialog eventDisplayDialog) {
        // A cancel carries no typed data: every input field is set to an empty string and only the
        // request ID and dialog type come from the display event.
        EventReturnAuthInputDataFromCustomDialog event = new EventReturnAuthInputDataFromCustomDialog();
        event.setRequestID(eventDisplayDialog.getRequestID());
        event.setInputPIN("");
        event.setInputPassword("");
        event.setInputUserID("");
        event.setInputExtension("");
        event.setDialogType(mExtraValueReturnAuthInputDataFromCustomDialogDialogType
                .get(eventDisplayDialog.getDialogType()));
        // CANCEL tells the client the dialog was dismissed, as opposed to EXECUTE in
        // createInputEvent.
        event.setmDialogCammand(EventReturnAuthInputDataFromCustomDialog.DialogCommand.CANCEL);
        return event;
    }

    /**
     * Input EventReturnAuthInputDataFromCustomDialog
     *
     * @param pin
     * @param password
     * @param eventDisplayDialog
     * @return EventReturnAuthInputDataFromCustomDialog
     */
    private EventReturnAuthInputDataFromCustomDialog createInputEvent(
            String pin, String password,
            EventDisplayCustomAuthDialog eventDisplayDialog) {
        EventReturnAuthInputDataFromCustomDialog event = new EventReturnAuthInputDataFromCustomDialog();
        // Copying the request ID lets the client match this reply to the dialog request it
        // answers.
        event.setRequestID(eventDisplayDialog.getRequestID());
        event.setInputPIN(pin);
        event.setInputPassword(password);
        // User ID and extension are always empty here, so even a USERPASS or EXTENSION request
        // gets only PIN or password data from this class.
        event.setInputUserID("");
        event.setInputExtension("");
        event.setDialogType(mExtraValueReturnAuthInputDataFromCustomDialogDialogType
                .get(eventDisplayDialog.getDialogType()));
        event.setmDialogCammand(EventReturnAuthInputDataFromCustomDialog.DialogCommand.EXECUTE);
        return event;
    }
}
