/*
 * Supplies the email keyboard's layout and background, choosing landscape or portrait resources
 * and, for the background, a capital variant when the shared input view is shifted. Key handling
 * intercepts code -205 to commit a domain suffix whose case follows that same shift flag; every
 * other code goes to the base class, which handles only Enter.
 */
package com.zenlalio.android.coolpadime.touchengine;

import com.zenlalio.android.coolpadime.R;
import com.zenlalio.android.coolpadime.common.CoolpadIMEInput;
import com.zenlalio.android.coolpadime.touchime.TouchIMEManager;

/**
 * Email 中英文
 *
 */
public class TouchEmailIME extends TouchIMEAbstract {

    @Override
    public int getTouchIMEType() {
        return 9;
    }

    @Override
    public int getKeyBoardXMLResID() {
        return (isLanscapeMode() ? R.xml.touchemail_h : R.xml.touchemail);
    }

    @Override
    public int getKeyBoardViewResID() {
        boolean bCapsLock = TouchIMEManager.getInstance().getTouchInputView().isShifted();

        return (isLanscapeMode() ? (bCapsLock ? R.drawable.touchemail_h_cap : R.drawable.touchemail_h)
                : (bCapsLock ? R.drawable.touchemail_cap : R.drawable.touchemail));
    }

    @Override
    public boolean onKeyEvent(int primaryCode) {
        boolean ret = false;

        // ".com" 键
        if (primaryCode == -205) {
            // Case comes from the input view's shift flag rather than this engine's bShiftState,
            // so the committed text matches the background that is drawn.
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
