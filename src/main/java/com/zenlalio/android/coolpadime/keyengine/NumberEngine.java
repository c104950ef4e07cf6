/*
 * Engine with the number icon that returns false for every key. Digits and other keys are not
 * consumed and do not reach the native engine as they would through the base class.
 */
package com.zenlalio.android.coolpadime.keyengine;

import android.view.KeyEvent;

import com.zenlalio.android.coolpadime.R;

public class NumberEngine extends KeyIMEAbstract {
    @Override
    public int getKeyIMEType() {
        return 1;
    }

    @Override
    public int getKeyIMEStateImage() {
        return R.drawable.inputtype_num;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
}
