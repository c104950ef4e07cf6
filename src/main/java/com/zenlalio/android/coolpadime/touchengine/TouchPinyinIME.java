/*
 * Drives the native input engine for the touch pinyin keyboard. initEngine configures the engine
 * and seeds it with the text before the cursor. The three resource getters pick layouts and images
 * from the engine state and the orientation, and onKeyEvent routes key codes into the engine.
 * After each handled key the candidate view is redrawn and the composing view shows the engine's
 * spell buffer, which onCandidateSelect also refreshes. State 0 is the main keyboard, any other
 * state uses the "more" resources, and key -101 returns to state 0.
 */
package com.zenlalio.android.coolpadime.touchengine;

import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;

import com.zenlalio.android.coolpadime.R;
import com.zenlalio.android.coolpadime.common.CoolpadIMEInput;
import com.zenlalio.android.coolpadime.common.CoolpadIMELog;
import com.zenlalio.android.coolpadime.nativeengine.InputEngineNative;
import com.zenlalio.android.coolpadime.touchime.TouchIMEManager;

public class TouchPinyinIME extends TouchIMEAbstract {
    /**
     * Top padding returned by getTopPadding in state 0; mMoreTopPadding is returned in every other
     * state.
     */
    private int mTopPadding = -2;
    private int mMoreTopPadding = -1;
    @Override
    public boolean initEngine() {
    	CoolpadIMELog.d("TouchKeyPYIME initEngine");
    	InputEngineNative.setInputMode(1);
    	InputEngineNative.setInputType(6);
    	InputConnection inputconnect = CoolpadIMEInput.getInputConnection();
    	if(inputconnect != null) {
        	// Up to 10 characters before the cursor become the engine's context text, read with
        	// flags 0 so no styling spans are included; a null connection or a null result skips
        	// this step.
        	CharSequence cursorSequence = inputconnect.getTextBeforeCursor(10, 0);
        	if(cursorSequence != null) {
        		InputEngineNative.setContextText(cursorSequence.toString());
        		TouchIMEManager.getInstance().getTouchCandiView().invalidate();
        	}
    	}
    	return false;
    }
	@Override
	public int getKeyBoardXMLResID() {
		int nResID = R.xml.touchpy;
		if(getTouchEngineState() == 0) {
			if(isLanscapeMode()) 
				nResID = R.xml.touchpy_h;
			else 
				nResID = R.xml.touchpy;
		} else {
			if(isLanscapeMode()) 
	    		nResID = R.xml.touchzhcn_more_h;
	    	else
	    		nResID = R.xml.touchzhcn_more;
		}
		return nResID;
	}

	@Override
	public int getKeyBoardViewResID() {
		int nResID = R.drawable.touchpy;
		if(getTouchEngineState() == 0) {
	    	if(isLanscapeMode()) 
	    		nResID = R.drawable.touchpy_h;
	    	else
	    		nResID = R.drawable.touchpy;
		} else {
	    	if(isLanscapeMode()) 
	    		nResID = R.drawable.touchpy_more_h;
	    	else
	    		nResID = R.drawable.touchpy_more;
		} 
		return nResID;
	}
	@Override
    public int getCandiViewResID() {
		int nResID = R.drawable.touch_candi;
		if(getTouchEngineState() == 0) {
			if (isLanscapeMode()) 
				nResID = R.drawable.touch_candi_h;
			else 
				nResID = R.drawable.touch_candi;
		} else {
			if (isLanscapeMode()) 
	    		nResID = R.drawable.touchmore_h;
	    	else
	    		nResID = R.drawable.touchmore;
		}
		return nResID;
    }
	@Override
	public boolean onKeyEvent(int primaryCode) {
		boolean bHandleKey = false;
		// This code only leaves the more state. In state 0, a -101 falls through to the last
		// branch and goes through the qwerty check like any other code.
		if(primaryCode == -101 && getTouchEngineState() != 0) {
			setTouchEngineState(0);
			TouchIMEManager.getInstance().updateTouchIMEType();
			return true;
		} else if(primaryCode == 10) { // Enter
			if(TouchIMEManager.getInstance().mComposingView != null) {
				String sComposingString = TouchIMEManager.getInstance().mComposingView.getComposingText();
				if(sComposingString != null && sComposingString.length() >= 1) {
					TouchIMEManager.getInstance().mComposingView.setComposingText("");
					int nCount = sComposingString.length();
					// Makes six delete calls per composing character before the composing text is
					// committed unchanged; for example, a 3-character string gives 18 calls. A
					// null or empty composing text falls through and returns false.
					for(int i=0;i<nCount*6;i++) {
						handleEngineKeyDel();
					}
					TouchIMEManager.getInstance().setComposingViewText("");
					CoolpadIMEInput.commitText(sComposingString);
					return true;
				}
			}
		} else {
	    	if (isQwertyKeyCode(primaryCode)) {
	    		int keyCode = getQwertyKeyCode(primaryCode);
	    		bHandleKey = InputEngineNative.handleInputEvent(0, keyCode, 0);
				if(bHandleKey) {
					CoolpadIMELog.d("TouchPinyinIME onKeyEvent bHandleKey keyCode=" + keyCode);
				}
	    	} 
	    	// -203 feeds a space into the engine and -207 feeds a delete.
	    	if(primaryCode == -203) {
	    		bHandleKey = InputEngineNative.handleInputEvent(0, KeyEvent.KEYCODE_SPACE, 0);
	    	}
	    	if(primaryCode == -207) {
	    		bHandleKey = handleEngineKeyDel();
	    	}

			// The composing view is refreshed from the spell buffer only when the engine took the
			// key; an unhandled key is logged and returns false.
			if(bHandleKey) {
				TouchIMEManager.getInstance().getTouchCandiView().invalidate();
				TouchIMEManager.getInstance().setComposingViewText(InputEngineNative.getSpellBuffer());
				return true;
			} else {
				CoolpadIMELog.d("TouchPinyinIME onKeyEvent primaryCode=" + primaryCode);
			}
		}
		
		return false;
	}

	@Override
	public boolean onTextEvent(CharSequence text) {
		return false;
	}
	


	@Override
	public void onCandidateSelect(int nSelIndex) {
		TouchIMEManager.getInstance().setComposingViewText(InputEngineNative.getSpellBuffer());
	}

	@Override
	public int getTouchIMEType() {
		return 2;
	}
	@Override
	public int getTopPadding() {
		return (getTouchEngineState() == 0) ? mTopPadding : mMoreTopPadding;
	}
	
	
}
