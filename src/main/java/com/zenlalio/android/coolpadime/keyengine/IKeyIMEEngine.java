/*
 * Contract for each key engine: setup, type and icon queries, key handling that returns whether
 * the key was consumed, and access to and redraw of the engine's view.
 */
package com.zenlalio.android.coolpadime.keyengine;

import android.view.KeyEvent;
import android.view.View;

public interface IKeyIMEEngine {
    public boolean initEngine();

    public int getKeyIMEType();

    public int getKeyIMEStateImage();

    public int getKeyPopPanelImage();

    public boolean onKeyDown(int keyCode, KeyEvent event);

    public boolean updateKeyIMEView();

    public View getKeyIMEView();
}
