/*
 * PIN-entry screen for one-shot IC-card login. It inherits all behaviour from LoginIcCardPinScreen
 * and only overrides the action names for PIN input and back.
 */
package jp.co.velralio.advop.auth.cats.screen.oneshot;

import android.content.Context;
import android.view.LayoutInflater;

import jp.co.velralio.advop.auth.cats.screen.LoginIcCardPinScreen;

public class OneshotIcCardPinScreen extends LoginIcCardPinScreen {

    public OneshotIcCardPinScreen(Context useContext, LayoutInflater layout_inflater) {
        super(useContext,  layout_inflater);
    }

    @Override
    protected String getIccInputPin() {
        return "jp.co.velralio.advop.auth.ONESHOT_ICC_INPUT_PIN";
    }

    @Override
    protected String getIccPinBack() {
        return "jp.co.velralio.advop.auth.ONESHOT_ICC_PIN_BACK";
    }
}
