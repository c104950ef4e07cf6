/*
 * Drives the native input engine for the touch smart English keyboard, which resets shift and
 * opens the symbol panel on init and again after each candidate selection. The resource getters
 * choose by engine state and orientation, and in state 0 the keyboard image also follows the shift
 * state of the touch input view. Key -114 returns from the more state to state 0. Other keys go to
 * the engine as qwerty codes or a delete, and a handled key only redraws the candidate view.
 */
package com.zenlalio.android.coolpadime.touchengine;

import android.inputmethodservice.Keyboard;

import com.zenlalio.android.coolpadime.R;
import com.zenlalio.android.coolpadime.common.CoolpadIMELog;
import com.zenlalio.android.coolpadime.nativeengine.InputEngineNative;
import com.zenlalio.android.coolpadime.touchime.TouchIMEManager;

public class TouchSmartEnglishIME extends TouchIMEAbstract {

	private int mTopPadding = -3;
	private int mMoreTopPadding = -1;
	@Override
	public boolean initEngine() {
		CoolpadIMELog.d("TouchSmartEnglishIME initEngine");
    	InputEngineNative.setInputMode(1);
    	InputEngineNative.setInputType(7);
    	InputEngineNative.setShiftState(false);
    	InputEngineNative.showSymbolPanel();
		return false;
	}

	
	@Override
	public int getKeyBoardViewResID() {
		 // Caps images are used only in state 0; the more layouts have a single image per
		 // orientation, whatever the shift state.
		 boolean bCapsLock = TouchIMEManager.getInstance().getTouchInputView().isShifted();
		 int nResID = R.drawable.touchsmarten;
	   	if(getTouchEngineState() == 0) {
		 	if(isLanscapeMode()) { 
		 		if(bCapsLock) nResID = R.drawable.touchsmarten_cap_h;
		 		else 
		 			nResID = R.drawable.touchsmarten_h;
		 	} else {
		 		if(bCapsLock) nResID = R.drawable.touchsmarten_cap;
		 		else 
		 			nResID = R.drawable.touchsmarten;
		 	}
	    } else {
	    	if(isLanscapeMode()) 
	    		nResID = R.drawable.touchsmarten_more_h;
	    	else 
	    		nResID = R.drawable.touchsmarten_more;
	    }
	   	
		return nResID;
	}

	@Override
	public int getKeyBoardXMLResID() {
		int nResID = R.xml.touchsmarten;
	   	if(getTouchEngineState() == 0) {
		 	if(isLanscapeMode()) 
		 		nResID = R.xml.touchsmarten_h;
		 	else
		 		nResID = R.xml.touchsmarten;
	    } else {
	    	if(isLanscapeMode()) 
	    		nResID = R.xml.touchen_more_h;
	    	else
	    		nResID = R.xml.touchen_more;
	    }
		return nResID;
	}

	@Override
	public int getCandiViewResID() {
		int nResID = R.xml.touchsmarten;
		if(getTouchEngineState() == 0) {
	    	if(isLanscapeMode()) 
	    		nResID = R.drawable.touch_candi_h;
	    	else
	    		nResID = R.drawable.touch_candi;
		} else {
	    	if(isLanscapeMode()) 
	    		nResID = R.drawable.touchmore_h;
	    	else
	    		nResID = R.drawable.touchmore;
		} 
		return nResID;
	}

	@Override
	public boolean onKeyEvent(int primaryCode) {
		boolean bHandleKey = false;
		
		// When the engine is already in state 0, -114 is not special and goes through the qwerty
		// check below.
		if(primaryCode == -114 && getTouchEngineState() != 0) {
			setTouchEngineState(0);
			TouchIMEManager.getInstance().updateTouchIMEType();
			return true;
		} else {
			if (isQwertyKeyCode(primaryCode)) {
		    	int keyCode = getQwertyKeyCode(primaryCode);
				bHandleKey = InputEngineNative.handleInputEvent(0, keyCode, 0);
				if(bHandleKey) {
					CoolpadIMELog.d("TouchPinyinIME onKeyEvent bHandleKey keyCode=" + keyCode);
				}
		    } 
			// Delete is Keyboard.KEYCODE_DELETE here, where the pinyin keyboard uses -207.
			if(primaryCode == Keyboard.KEYCODE_DELETE) {
		    	bHandleKey = handleEngineKeyDel();
			}
			
			// Unlike the pinyin engine, no spell buffer is copied to a composing view here.
			if(bHandleKey) {
				TouchIMEManager.getInstance().getTouchCandiView().invalidate();
				return true;
			} else {
				CoolpadIMELog.d("TouchPinyinIME onKeyEvent primaryCode=" + primaryCode);
			}
		}
		return false;
	}


	@Override
	public void onCandidateSelect(int nSelIndex) {
		InputEngineNative.showSymbolPanel();
	}

	@Override
	public int getTouchIMEType() {
		// Type 3 is one of the last-IME types for which TouchSymbolIME opens on symbol page 2.
		return 3;
	}
	
	 @Override
	public boolean onTextEvent(CharSequence text) {
		return super.onTextEvent(text);
	}
	@Override
	public int getTopPadding() {
		return (getTouchEngineState() == 0) ? mTopPadding : mMoreTopPadding;
	}
}
