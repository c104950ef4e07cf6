/*
 * Supplies resources only for the English keyboard: the layout by orientation, and one of four
 * backgrounds chosen by orientation and the input view's shift flag. Keys and text keep the base
 * class behaviour unchanged.
 */
package com.zenlalio.android.coolpadime.touchengine;

import com.zenlalio.android.coolpadime.R;
import com.zenlalio.android.coolpadime.touchime.TouchIMEManager;

/**
 * 英文
 * 
 */
public class TouchEnglishIME extends TouchIMEAbstract {

    @Override
    public int getTouchIMEType() {
        return 15;
    }

    @Override
    public int getKeyBoardXMLResID() {
        return (isLanscapeMode() ? R.xml.touchen_h : R.xml.touchen);
    }

    @Override
    public int getKeyBoardViewResID() {
        boolean bShifted = TouchIMEManager.getInstance().getTouchInputView().isShifted();

        return (isLanscapeMode() ? (bShifted ? R.drawable.touchen_h_cap : R.drawable.touchen_h)
                : (bShifted ? R.drawable.touchen_cap : R.drawable.touchen));
    }

    @Override
    public boolean onTextEvent(CharSequence text) {
        return super.onTextEvent(text);
    }

}
