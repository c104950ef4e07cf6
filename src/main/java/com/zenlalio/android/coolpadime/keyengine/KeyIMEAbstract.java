/*
 * Default engine base: no setup work, no state icon, the standard pop panel background, no view,
 * and every key forwarded to the native engine. Subclasses override only what differs.
 */
package com.zenlalio.android.coolpadime.keyengine;

import android.view.KeyEvent;
import android.view.View;

import com.zenlalio.android.coolpadime.R;
import com.zenlalio.android.coolpadime.nativeengine.InputEngineNative;

abstract class KeyIMEAbstract implements IKeyIMEEngine {

    public KeyIMEAbstract() {
    }

    @Override
    public boolean initEngine() {
        return true;
    }

    @Override
    public int getKeyIMEStateImage() {
        return 0;
    }

    @Override
    public int getKeyPopPanelImage() {
        return R.drawable.sym_keyboard_bg;
    }

    @Override
    public View getKeyIMEView() {
        return null;
    }

    @Override
    public boolean updateKeyIMEView() {
        // Redraw goes through whatever view the subclass supplies, and engines without one report
        // false.
        View view = getKeyIMEView();
        if (null != view) {
            view.invalidate();
            return true;
        }

        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Forwards the key code with the other two arguments set to 0. The native result decides
        // whether the key counts as consumed.
        return InputEngineNative.handleInputEvent(0, keyCode, 0);
    }

}
