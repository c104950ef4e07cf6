/*
 * Supplies the email symbol keyboard, choosing the layout by orientation and the background by
 * orientation plus the input view's shift flag. Code -206 switches back to the manager's last
 * recorded input type and redraws; every other code goes to the base class.
 */
package com.zenlalio.android.coolpadime.touchengine;

import com.zenlalio.android.coolpadime.R;
import com.zenlalio.android.coolpadime.touchime.TouchIMEManager;
import com.zenlalio.android.coolpadime.touchime.TouchInputView;

/**
 * Email 符号
 * 
 */
public class TouchEmailSymIME extends TouchIMEAbstract {

    @Override
    public int getTouchIMEType() {
        return 14;
    }

    @Override
    public int getKeyBoardXMLResID() {
        return (isLanscapeMode() ? R.xml.touchemailsym_h : R.xml.touchemailsym);
    }

    @Override
    public int getKeyBoardViewResID() {
        boolean bCapsLock = TouchIMEManager.getInstance().getTouchInputView().isShifted();

        return (isLanscapeMode() ? (bCapsLock ? R.drawable.touchemailsym_cap_h : R.drawable.touchemailsym_h)
                : (bCapsLock ? R.drawable.touchemailsym_cap : R.drawable.touchemailsym));
    }

    @Override
    public boolean onKeyEvent(int primaryCode) {
        boolean ret = false;

        if (primaryCode == -206) {
            // 转换到上次使用的输入方法
            int nIMEType = TouchIMEManager.getInstance().getLastTouchIMEType();

            // The shift flag is read before the type change and written back after it, so the flag
            // in force now is kept on the view whatever the switch does to it; the view update
            // comes last so it draws with that flag.
            TouchInputView inputView = TouchIMEManager.getInstance().getTouchInputView();

            boolean bShift = inputView.isShifted();

            TouchIMEManager.getInstance().setCurTouchIMEType(nIMEType);

            inputView.setShifted(bShift);

            TouchIMEManager.getInstance().updateTouchIMEView();

            ret = true;

        } else {
            ret = super.onKeyEvent(primaryCode);
        }

        return ret;
    }

    @Override
    public boolean onTextEvent(CharSequence text) {
        return super.onTextEvent(text);
    }

}
