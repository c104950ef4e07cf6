/*
 * Supplies the numeric email keyboard: a layout and background chosen by orientation with no shift
 * variant, and a fixed top padding of 4. Code -205 commits the domain suffix in upper case when
 * the input view is shifted and in lower case otherwise; other codes go to the base class.
 */
package com.zenlalio.android.coolpadime.touchengine;

import com.zenlalio.android.coolpadime.R;
import com.zenlalio.android.coolpadime.common.CoolpadIMEInput;
import com.zenlalio.android.coolpadime.touchime.TouchIMEManager;

/**
 * Email 数字
 * 
 */
public class TouchEmailNumIME extends TouchIMEAbstract {
    /**
     * Returned unchanged by getTopPadding in every engine state; the base class would give 0.
     */
    private int mTopPadding = 4;

    @Override
    public int getTouchIMEType() {
        return 13;
    }

    @Override
    public int getKeyBoardXMLResID() {
        return (isLanscapeMode() ? R.xml.touchemailnum_h : R.xml.touchemailnum);
    }

    @Override
    public int getKeyBoardViewResID() {
        return (isLanscapeMode() ? R.drawable.touchemailnum_h : R.drawable.touchemailnum);
    }

    @Override
    public int getTopPadding() {
        return mTopPadding;
    }

    @Override
    public boolean onKeyEvent(int primaryCode) {
        boolean ret = false;

        // ".com" 键
        if (primaryCode == -205) {
            boolean bCapsLock = TouchIMEManager.getInstance().getTouchInputView().isShifted();
            if (bCapsLock) {
                CoolpadIMEInput.commitText(".COM");

            } else {
                CoolpadIMEInput.commitText(".com");

            }
            ret = true;
        } else {
            ret = super.onKeyEvent(primaryCode);
        }

        return ret;
    }

}
