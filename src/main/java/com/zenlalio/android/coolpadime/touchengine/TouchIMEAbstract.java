/*
 * Gives every touch keyboard engine shared defaults: a per-instance engine state that starts at 0,
 * a shift flag, zero padding, no candidate background, and unhandled text, long-press and
 * candidate events. The only key handled here is Enter (code 10), which resets a non-zero state to
 * 0. Helpers test orientation through the shared Environment configuration, turn digit and
 * lowercase letter codes into Android KeyEvent codes, and pass delete to the native engine.
 */
package com.zenlalio.android.coolpadime.touchengine;

import android.content.res.Configuration;
import android.inputmethodservice.Keyboard;
import android.view.KeyEvent;

import com.zenlalio.android.coolpadime.common.CoolpadIMELog;
import com.zenlalio.android.coolpadime.common.Environment;
import com.zenlalio.android.coolpadime.nativeengine.InputEngineNative;

/**
 * QWERTY 输入法的抽象类
 * 
 */
abstract class TouchIMEAbstract implements ITouchIMEEngine {

    private int mTouchEngineState = 0;
    /**
     * Package-private, so subclasses in this package can read it directly; the subclasses shown
     * read the input view's shift flag instead.
     */
    boolean bShiftState = false;

    public TouchIMEAbstract() {
    }

    @Override
    public boolean initEngine() {
        return true;
    }

    @Override
    public int getCandiViewResID() {
        return 0;
    }

    @Override
    public boolean onKeyEvent(int primaryCode) {

        boolean ret = false;

        // 回车键退出非普通状态
        if (primaryCode == 10) {
            // Enter in state 0 is reported unhandled; in any other state it only resets the state
            // and is reported handled.
            if (getTouchEngineState() != 0) {
                setTouchEngineState(0);
                ret = true;
            }
        }

        return ret;
    }

    @Override
    public boolean onTextEvent(CharSequence text) {
        return false;
    }

    protected boolean isLanscapeMode() {
        Configuration config = Environment.getInstance().getConfiguration();
        return (config.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * The range 48 to 57 covers the characters '0' to '9'.
     */
    protected boolean isNumKeyCode(int primaryCode) {
        return (primaryCode >= 48 && primaryCode <= 57);
    }

    public int getNumKeyCode(int primaryCode) {
        if (!isNumKeyCode(primaryCode)) {
            CoolpadIMELog.d("getNumKeyCode is not an NumKeyCode" + primaryCode);
            return 0;
        }
        // Maps to Android KeyEvent codes: '0' (48) -> KEYCODE_0, '9' (57) -> KEYCODE_9. Non-digits
        // return 0.
        return primaryCode - 48 + KeyEvent.KEYCODE_0;
    }

    /**
     * The range 97 to 122 covers lowercase 'a' to 'z' only, so uppercase codes are rejected.
     */
    protected boolean isQwertyKeyCode(int primaryCode) {
        return (primaryCode >= 97 && primaryCode <= 122);
    }

    public int getQwertyKeyCode(int primaryCode) {
        if (!isQwertyKeyCode(primaryCode)) {
            CoolpadIMELog.d("getQwertyKeyCode is not an QwertyKeyCode" + primaryCode);
            return 0;
        }
        // 'a' (97) -> KeyEvent.KEYCODE_A, 'z' (122) -> KeyEvent.KEYCODE_Z.
        return primaryCode - 97 + KeyEvent.KEYCODE_A;
    }

    protected boolean handleEngineKeyDel() {
        // The result tells whether the engine consumed the delete.
        return InputEngineNative.handleInputEvent(0, KeyEvent.KEYCODE_DEL, 0);
    }

    @Override
    public void setTouchEngineState(int nState) {
        mTouchEngineState = nState;

    }

    @Override
    public int getTouchEngineState() {
        return mTouchEngineState;
    }

    @Override
    public void onCandidateSelect(int nSelIndex) {
        return;
    }

    @Override
    public void setShiftState(boolean bShift) {
        bShiftState = bShift;
    }

    @Override
    public boolean isShifted() {
        return bShiftState;
    }

    @Override
    public int getTopPadding() {
        return 0;
    }

    @Override
    public boolean onLongPress(Keyboard.Key key) {
        return false;
    }

}
