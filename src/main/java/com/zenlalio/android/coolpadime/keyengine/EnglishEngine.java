/*
 * Key engine that sets the native engine to input mode 0 and input type 3, inflates the keyenglish
 * layout once, and uses its own pop panel background. Keys reach the native engine through the
 * base class, and the symbol panel is shown after a consumed key.
 */
package com.zenlalio.android.coolpadime.keyengine;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.zenlalio.android.coolpadime.R;
import com.zenlalio.android.coolpadime.keyime.KeyIMEContext;
import com.zenlalio.android.coolpadime.nativeengine.InputEngineNative;

public class EnglishEngine extends KeyIMEAbstract {
    View contentView = null;

    @Override
    public boolean initEngine() {
        InputEngineNative.setInputMode(0);
        InputEngineNative.setInputType(3);
        return true;
    }

    @Override
    public int getKeyIMEType() {
        return 3;
    }

    @Override
    public int getKeyIMEStateImage() {
        return R.drawable.inputtype_english;
    }

    @Override
    public int getKeyPopPanelImage() {
        // Replaces the base class's sym_keyboard_bg background with sym_keyboard_bg1.
        return R.drawable.sym_keyboard_bg1;
    }

    @Override
    public View getKeyIMEView() {
        // Inflated on the first request and cached, so every later call returns the same view
        // instance.
        if (null == contentView) {
            LayoutInflater li = (LayoutInflater) KeyIMEContext.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            contentView = li.inflate(R.layout.keyenglish, null);
        }

        return contentView;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bResult = super.onKeyDown(keyCode, event);
        // The panel opens only when the native engine consumed the key and reports active mode 0.
        // In every case the native result is passed back unchanged.
        if (bResult == true && InputEngineNative.getActiveIMEMode() == 0) {
            InputEngineNative.showSymbolPanel();
        }
        return bResult;
    }

}
