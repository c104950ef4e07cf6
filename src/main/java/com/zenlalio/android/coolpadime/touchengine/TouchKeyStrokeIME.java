/*
 * Drives a touch keyboard mode that, like TouchKeyPYIME, sends digit and delete keys to the native
 * engine, but sets engine input type 2. Instead of a selectable list, it shows the engine's
 * spelling buffer as composing text. Each handled key redraws the candidate strip and copies the
 * spelling buffer into the composing view, and onCandidateSelect clears that view. The engine
 * state picks main (0) or secondary page resources, and orientation picks the landscape variants.
 */
package com.zenlalio.android.coolpadime.touchengine;

import android.inputmethodservice.Keyboard;
import android.view.inputmethod.InputConnection;

import com.zenlalio.android.coolpadime.R;
import com.zenlalio.android.coolpadime.common.CoolpadIMEInput;
import com.zenlalio.android.coolpadime.common.CoolpadIMELog;
import com.zenlalio.android.coolpadime.nativeengine.InputEngineNative;
import com.zenlalio.android.coolpadime.touchime.TouchIMEManager;

public class TouchKeyStrokeIME extends TouchIMEAbstract {

	private int mTopPadding = -3;// 键盘的内部区域缩进
	/**
	 * Top padding for any page whose state is not 0.
	 */
	private int mMoreTopPadding = -1;

	@Override
	public int getTouchIMEType() {
		return 4;
	}

	@Override
	public boolean initEngine() {
		CoolpadIMELog.d("TouchKeyStrokeIME initEngine");
		InputEngineNative.setInputMode(1);
		InputEngineNative.setInputType(2);

		// Seeds the engine with up to 10 characters before the cursor, skipped when there is no
		// connection or no text; returns false on every path.
		InputConnection inputconnect = CoolpadIMEInput.getInputConnection();
		if (inputconnect != null) {
			CharSequence cursorSequence = inputconnect.getTextBeforeCursor(10,
					0);
			if (cursorSequence != null) {
				InputEngineNative.setContextText(cursorSequence.toString());
				TouchIMEManager.getInstance().getTouchCandiView().invalidate();
			}
		}

		return false;
	}

	@Override
	public int getKeyBoardXMLResID() {
		if (getTouchEngineState() == 0) {
			if (isLanscapeMode()) {
				return R.xml.touchkeybh_h;
			} else {
				return R.xml.touchkeybh;
			}
		} else {
			if (isLanscapeMode()) {
				return R.xml.touchzhcn_more_h;
			} else {
				return R.xml.touchzhcn_more;
			}
		}
	}

	@Override
	public int getKeyBoardViewResID() {
		if (getTouchEngineState() == 0) {
			if (isLanscapeMode()) {
				return R.drawable.touchkeybh_h;
			} else {
				return R.drawable.touchkeybh;
			}
		} else {
			if (isLanscapeMode()) {
				return R.drawable.touchstroke_more_h;
			} else {
				return R.drawable.touchstroke_more;
			}
		}
	}

	@Override
	public int getCandiViewResID() {
		if (getTouchEngineState() == 0) {
			if (isLanscapeMode()) {
				return R.drawable.touch_candi_h;
			} else {
				return R.drawable.touch_candi;
			}
		} else {
			if (isLanscapeMode()) {
				return R.drawable.touchmore_h;
			} else {
				return R.drawable.touchmore;
			}
		}
	}

	@Override
	public boolean onKeyEvent(int primaryCode) {
		// Key -101 switches back from the secondary page to the main keyboard
		if ((primaryCode == -101)
				&& (getTouchEngineState() != 0)) {
			setTouchEngineState(0);
			TouchIMEManager.getInstance().updateTouchIMEType();
			return true;
		}

		boolean bHandleKey = false;

		if (isNumKeyCode(primaryCode)) {
			int keyCode = getNumKeyCode(primaryCode);
			bHandleKey = InputEngineNative.handleInputEvent(0,
					keyCode, 0);
		}

		if (primaryCode == Keyboard.KEYCODE_DELETE) {
			bHandleKey = handleEngineKeyDel();
		}

		// After the engine takes a key, the composing view is refreshed from the spelling buffer;
		// keys it did not take go to the base class.
		if (bHandleKey) {			
			TouchIMEManager.getInstance().getTouchCandiView().invalidate();
						
			TouchIMEManager.getInstance().setComposingViewText(InputEngineNative.getSpellBuffer());
			
			return true;
		}

		return super.onKeyEvent(primaryCode);
	}

	@Override
	public void onCandidateSelect(int nSelIndex) {
		// Selecting a candidate empties the composing text.
		TouchIMEManager.getInstance().setComposingViewText("");
	}

	@Override
	public boolean onLongPress(Keyboard.Key key) {
		boolean bHandled = false;

		// Long presses do nothing while composing text is present.
		String sComposingString = TouchIMEManager.getInstance().mComposingView
				.getComposingText();
		if (sComposingString != null && sComposingString.length() > 0) {
			return bHandled;
		}
		
		// Codes '0'..'6' commit themselves; each later range test matches one exact code and
		// commits '7', '8' or '9' for it.
		if (key.codes[0] >= 0x0030 && 0x0036 >= key.codes[0]) {
			CoolpadIMEInput
					.commitText(String.valueOf((char) key.codes[0]), 1);
			bHandled = true;
		} else if (key.codes[0] >= 0xFF1A && 0xFF1A >= key.codes[0]) {
			CoolpadIMEInput
					.commitText(String.valueOf('7'), 1);
			bHandled = true;
		} else if (key.codes[0] >= 0xFF1B && 0xFF1B >= key.codes[0]) {
			CoolpadIMEInput
					.commitText(String.valueOf('8'), 1);
			bHandled = true;
		} else if (key.codes[0] >= 0xFF01 && 0xFF01 >= key.codes[0]) {
			CoolpadIMEInput
					.commitText(String.valueOf('9'), 1);
			bHandled = true;
		}
		
		return bHandled;
	}
	
	@Override
	public int getTopPadding() {
		return getTouchEngineState() == 0 ? mTopPadding
				: mMoreTopPadding;
	}
}
