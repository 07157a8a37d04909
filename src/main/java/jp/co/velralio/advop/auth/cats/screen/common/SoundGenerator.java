package jp.co.velralio.advop.auth.cats.screen.common;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.Log;

/**
 * SoundGenerator generates a sound of each types.
 */
public class SoundGenerator {

    /** string for debug message */
    private final static String TAG = "Auth:Sound";

    /** instance of ToneGenerator class */
    static ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);

    /**
     * tone type for INPUT_CONFIRM
     */
    public static final int INPUT_CONFIRM = 107;

    /**
     * tone type for INVALIDITY
     */
    public static final int INVALIDITY = 108;

    /**
     * tone type for ORIGINATION
     */
    public static final int ORIGINATION = 109;

    /**
     * tone type for NORMAL_FINISH
     */
    public static final int NORMAL_FINISH = 110;

    /**
     * tone type for PREPARE_FINISH
     */
    public static final int PREPARE_FINISH = 111;

    /**
     * tone type for SICKLY_WARNING1
     */
    public static final int SICKLY_WARNING1 = 112;

    /**
     * tone type for SICKLY_WARNING2
     */
    public static final int SICKLY_WARNING2 = 113;

    /**
     * tone type for SICKLY_WARNING3
     */
    public static final int SICKLY_WARNING3 = 114;

    /**
     * tone type for HARD_WARNING
     */
    public static final int HARD_WARNING = 115;

    /**
     * tone type for LOGIN
     */
    public static final int LOGIN = 117;

    /**
     * tone type for LOGOUT
     */
    public static final int LOGOUT = 118;

    /**
     * This method generates a INPUT_CONFIRM sound.
     */
    public static void soundInput() {
        // Taps that are accepted, such as the OK and cancel buttons, play this tone.
        soundTone(INPUT_CONFIRM);
    }

    /**
     * This method generates a INVALIDITY sound.
     */
    public static void soundInvalidity() {
        // This plays when the logout failure screen appears and when the cancel button is tapped
        // again.
        soundTone(INVALIDITY);
    }

    /**
     * This method generates a ORIGINATION sound.
     */
    public static void soundOrigination() {
        soundTone(ORIGINATION);
    }

    /**
     * This method generates a NORMAL_FINISH sound.
     */
    public static void soundNormalFinish() {
        soundTone(NORMAL_FINISH);
    }

    /**
     * This method generates a PREPARE_FINISH sound.
     */
    public static void soundPrepareFinish() {
        soundTone(PREPARE_FINISH);
    }

    /**
     * This method generates a SICKLY_WARNING1 sound.
     */
    public static void soundSicklyWarning1() {
        soundTone(SICKLY_WARNING1);
    }

    /**
     * This method generates a SICKLY_WARNING2 sound.
     */
    public static void soundSicklyWarning2() {
        soundTone(SICKLY_WARNING2);
    }

    /**
     * This method generates a SICKLY_WARNING3 sound.
     */
    public static void soundSicklyWarning3() {
        soundTone(SICKLY_WARNING3);
    }

    /**
     * This method generates a HARD_WARNING sound.
     */
    public static void soundHardWarning3() {
        soundTone(HARD_WARNING);
    }

    /**
     * This method generates a LOGIN sound.
     */
    public static void soundLogin() {
        soundTone(LOGIN);
    }

    /**
     * This method generates a LOGOUT sound.
     */
    public static void soundLogout() {
        soundTone(LOGOUT);
    }

    /**
     * This method generates tone passed to the argument.
     */
    private static void soundTone(int toneType) {
        // A single ToneGenerator on STREAM_SYSTEM at volume 100 is shared by all callers. The tone
        // value goes to startTone unchanged. Its false return, when the tone cannot start, is only
        // logged and never reaches the caller.
        boolean startToneRet = toneGenerator.startTone(toneType);
        Log.i(TAG, "Tone Type " + toneType + "  = " + startToneRet);
    }

}
