package com.zenlalio.android.coolpadime.touchengine;

import android.inputmethodservice.Keyboard;

/**
 * QWERTY 键盘处理的接口
 */
public interface ITouchIMEEngine {

    // 初始化
    public boolean initEngine();

    public int getTouchIMEType();

    /**
     * State 0 is the normal keyboard; the engines here switch to their "more" layouts for any
     * other value.
     */
    public int getTouchEngineState();

    public void setTouchEngineState(int nState);

    // ====== 键盘处理 =======
    public int getKeyBoardXMLResID(); // QWERTy key bord xml

    public int getKeyBoardViewResID(); // QWERTY keyboard view drawable

    public int getTopPadding(); // 设置上下padding

    public int getCandiViewResID(); // 输入候选背景

    /**
     * Only stores the flag; the keyboards here pick their shifted drawables from the input view's
     * shift state instead.
     */
    public void setShiftState(boolean bShift);

    public boolean isShifted();

    // return:true,has handled
    public boolean onKeyEvent(int primaryCode);

    // return:true,has handled
    public boolean onTextEvent(CharSequence text);

    // return:true,has handled
    public boolean onLongPress(Keyboard.Key key); // 长按键处理

    // ====== 候选处理 =====
    public void onCandidateSelect(int nSelIndex);
}
