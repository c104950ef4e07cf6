/*
 * Runs English input on a QWERTY keyboard through the native input engine. initEngine sets mode 1,
 * type 3 and opens the symbol panel. Digits, delete and shift are passed to the engine as Android
 * key codes, the candidate view is redrawn when the engine consumes one, and anything it does not
 * consume falls to the base class's Enter handling. A non-zero engine state selects the alternate
 * layout, backgrounds and padding, and -101 leaves that state.
 */
package com.zenlalio.android.coolpadime.touchengine;

import android.inputmethodservice.Keyboard;
import android.view.KeyEvent;

import com.zenlalio.android.coolpadime.R;
import com.zenlalio.android.coolpadime.common.CoolpadIMELog;
import com.zenlalio.android.coolpadime.nativeengine.InputEngineNative;
import com.zenlalio.android.coolpadime.touchime.TouchIMEManager;

/**
 * QWERTY 键盘英文输入
 * 
 */
public class TouchKeyEnglishIME extends TouchIMEAbstract {

    private int mTopPadding = -3;
    private int mMoreTopPadding = -1;

    @Override
    public int getTouchIMEType() {
        return 16;
    }

    @Override
    public boolean initEngine() {
        CoolpadIMELog.d("TouchKeyPYIME initEngine");
        InputEngineNative.setInputMode(1);
        InputEngineNative.setInputType(3);
        InputEngineNative.showSymbolPanel();
        TouchIMEManager.getInstance().getTouchCandiView().invalidate();
        return false;
    }

    @Override
    public int getKeyBoardXMLResID() {
        int nResID = 0;
        if (getTouchEngineState() == 0) {
            nResID = (isLanscapeMode() ? R.xml.touchkeyen_h : R.xml.touchkeyen);
        } else
            nResID = (isLanscapeMode() ? R.xml.touchen_more_h : R.xml.touchen_more);

        return nResID;
    }

    @Override
    public int getKeyBoardViewResID() {
        int nResID = 0;
        if (getTouchEngineState() == 0) {
            nResID = (isLanscapeMode() ? R.drawable.touchkeyen_h : R.drawable.touchkeyen);
        } else
            nResID = (isLanscapeMode() ? R.drawable.touchkeyen_more_h : R.drawable.touchkeyen_more);
        return nResID;
    }

    @Override
    public int getCandiViewResID() {
        int nResID = 0;
        if (getTouchEngineState() == 0) {
            nResID = (isLanscapeMode() ? R.drawable.touch_candi_h : R.drawable.touch_candi);
        } else
            nResID = (isLanscapeMode() ? R.drawable.touchmore_h : R.drawable.touchmore);
        return nResID;
    }

    @Override
    public boolean onKeyEvent(int primaryCode) {
        boolean ret = false;
        // In state 0, -101 is not treated as a state switch: it falls into the branch below and,
        // being none of the forwarded keys, ends up unhandled.
        if (primaryCode == -101 && getTouchEngineState() != 0) {
            setTouchEngineState(0);
            TouchIMEManager.getInstance().updateTouchIMEType();
            ret = true;
        } else {

            boolean bHandleKey = false;

            // Example: primaryCode 55 ('7') becomes KeyEvent.KEYCODE_7 before it reaches the
            // engine; letter codes are not forwarded here.
            if (isNumKeyCode(primaryCode)) {
                int keyCode = getNumKeyCode(primaryCode);
                bHandleKey = InputEngineNative.handleInputEvent(0, keyCode, 0);
            }

            if (primaryCode == Keyboard.KEYCODE_DELETE) {
                bHandleKey = handleEngineKeyDel();
            }

            if (primaryCode == Keyboard.KEYCODE_SHIFT) {
                bHandleKey = InputEngineNative.handleInputEvent(0, KeyEvent.KEYCODE_SHIFT_LEFT, 0);
            }

            // Only a consumed key redraws the candidates; an unconsumed one still gets the Enter
            // check.
            if (bHandleKey) {
                TouchIMEManager.getInstance().getTouchCandiView().invalidate();
                ret = true;
            } else {
                ret = super.onKeyEvent(primaryCode);
            }

        }

        return ret;
    }

    @Override
    public boolean onTextEvent(CharSequence text) {
        return super.onTextEvent(text);
    }

    @Override
    public void onCandidateSelect(int nSelIndex) {
        // After a candidate is picked, the symbol panel is reopened only when the engine reports
        // active mode 0; other modes leave it as it is.
        if (InputEngineNative.getActiveIMEMode() == 0) {
            InputEngineNative.showSymbolPanel();
        }
    }

    @Override
    public int getTopPadding() {
        if (getTouchEngineState() == 0) {
            return mTopPadding;
        }
        return mMoreTopPadding;
    }

}
