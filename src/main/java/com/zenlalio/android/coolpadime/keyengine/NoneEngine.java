/*
 * Engine with type 0 and no icon that returns false for every key, skipping the native engine call
 * the base class would make.
 */
package com.zenlalio.android.coolpadime.keyengine;

import android.view.KeyEvent;

public class NoneEngine extends KeyIMEAbstract {
    @Override
    public int getKeyIMEType() {
        return 0;
    }

    @Override
    public int getKeyIMEStateImage() {
        return 0;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
}
