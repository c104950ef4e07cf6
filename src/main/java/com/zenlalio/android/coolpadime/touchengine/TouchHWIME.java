/*
 * Runs handwriting input on two native engines. initEngine puts the input engine in mode 1, type
 * 1, seeds it with up to 10 characters before the cursor and ends any open recognition. A non-zero
 * engine state switches the layout, the background, the candidate background and the top padding
 * to alternate resources, and code -100 returns to state 0. Any other key and each candidate
 * selection end recognition and settle the pending user word.
 */
package com.zenlalio.android.coolpadime.touchengine;

import android.inputmethodservice.Keyboard;
import android.view.inputmethod.InputConnection;

import com.zenlalio.android.coolpadime.R;
import com.zenlalio.android.coolpadime.common.CoolpadIMEInput;
import com.zenlalio.android.coolpadime.common.CoolpadIMELog;
import com.zenlalio.android.coolpadime.nativeengine.HandWriteNative;
import com.zenlalio.android.coolpadime.nativeengine.InputEngineNative;
import com.zenlalio.android.coolpadime.touchime.TouchIMEManager;

/**
 * 手写输入
 * 
 */
public class TouchHWIME extends TouchIMEAbstract {

    /**
     * Top padding used in state 0; mMoreTopPadding applies in every other state.
     */
    private int mTopPadding = -3;
    private int mMoreTopPadding = -1;

    @Override
    public int getTouchIMEType() {
        return 1;
    }

    @Override
    public boolean initEngine() {
        CoolpadIMELog.d("TouchKeyPYIME initEngine");
        InputEngineNative.setInputMode(1);
        InputEngineNative.setInputType(1);
        // 把光标前的文字交给引擎作为上下文
        InputConnection inputConn = CoolpadIMEInput.getInputConnection();
        if (inputConn != null) {
            // The context is capped at 10 characters; with no connection or no text,
            // setContextText is not called and the candidate view is not redrawn.
            CharSequence beforseqText = inputConn.getTextBeforeCursor(10, 0);
            if (beforseqText != null) {
                InputEngineNative.setContextText(beforseqText.toString());
                TouchIMEManager.getInstance().getTouchCandiView().invalidate();
            }
        }
        HandWriteNative.finishHWRecognize();

        return false;
    }

    @Override
    public int getKeyBoardXMLResID() {
        int nResID = 0;
        if (getTouchEngineState() == 0) {
            nResID = (isLanscapeMode() ? R.xml.touchhw_h : R.xml.touchhw);
        } else {
            nResID = (isLanscapeMode() ? R.xml.touchzhcn_more_h : R.xml.touchzhcn_more);
        }
        return nResID;
    }

    @Override
    public int getKeyBoardViewResID() {
        int nResID = 0;
        if (getTouchEngineState() == 0) {
            nResID = (isLanscapeMode() ? R.drawable.touchhw_h : R.drawable.touchhw);
        } else {
            nResID = (isLanscapeMode() ? R.drawable.touchhw_more_h : R.drawable.touchhw_more);
        }
        return nResID;
    }

    @Override
    public int getCandiViewResID() {
        int nResID = 0;
        if (getTouchEngineState() == 0) {
            nResID = (isLanscapeMode() ? R.drawable.touchhw_candi_h : R.drawable.touchhw_candi);
        } else {
            nResID = (isLanscapeMode() ? R.drawable.touchmore_h : R.drawable.touchmore);
        }

        return nResID;
    }

    @Override
    public boolean onKeyEvent(int primaryCode) {
        boolean ret = false;

        if (primaryCode == -100) {
            // Only an actual change of state calls updateTouchIMEType; pressing -100 while already
            // in state 0 is still reported as handled but does nothing else.
            if (getTouchEngineState() != 0) {
                setTouchEngineState(0);
                TouchIMEManager.getInstance().updateTouchIMEType();
            }
            ret = true;

        } else {
            // Delete discards the pending user word; every other key commits it. Either way
            // recognition ends and the candidate view leaves recognize mode.
            if (primaryCode == Keyboard.KEYCODE_DELETE) {
                TouchIMEManager.getInstance().clearUserDBWord();
            } else {
                TouchIMEManager.getInstance().finishUserDBWord();
            }
            HandWriteNative.finishHWRecognize();
            TouchIMEManager.getInstance().getTouchCandiView().setHWRecognize(false);
        }
        // Keys other than -100 return false and so are reported unhandled, even though recognition
        // has already been closed above.
        return ret;
    }

    /**
     * Text events are always reported unhandled, and no engine call is made.
     */
    @Override
    public boolean onTextEvent(CharSequence text) {
        return false;
    }

    /**
     * Unlike a key press, a candidate selection always commits the user word rather than clearing
     * it, and leaves the candidate view's recognize flag as it is.
     */
    @Override
    public void onCandidateSelect(int nSelIndex) {
        HandWriteNative.finishHWRecognize();
        TouchIMEManager.getInstance().finishUserDBWord();
    }

    @Override
    public int getTopPadding() {
        if (getTouchEngineState() == 0) {
            return mTopPadding;
        }
        return mMoreTopPadding;
    }
}
