/*
 * Key engine that sets the native engine to input mode 0 and input type 5 on init. Its content
 * view comes from the keypinyin layout, which the pinyin and Bpmf engines also use.
 */
package com.zenlalio.android.coolpadime.keyengine;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.zenlalio.android.coolpadime.R;
import com.zenlalio.android.coolpadime.keyime.KeyIMEContext;
import com.zenlalio.android.coolpadime.nativeengine.InputEngineNative;

public class CangjieEngine extends KeyIMEAbstract {
    View contentView = null;

    @Override
    public boolean initEngine() {
        InputEngineNative.setInputMode(0);
        InputEngineNative.setInputType(5);
        return true;
    }

    @Override
    public int getKeyIMEType() {
        return 7;
    }

    @Override
    public int getKeyIMEStateImage() {
        return R.drawable.inputtype_cangjie;
    }

    @Override
    public View getKeyIMEView() {
        // Inflated on the first request and cached, so every later call returns the same view
        // instance.
        if (null == contentView) {
            LayoutInflater li = (LayoutInflater) KeyIMEContext.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            contentView = li.inflate(R.layout.keypinyin, null);
        }

        return contentView;
    }
}
