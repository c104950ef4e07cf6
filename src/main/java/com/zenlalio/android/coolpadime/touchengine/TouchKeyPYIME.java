/*
 * Drives a touch keyboard mode whose digit keys go to the native input engine, which initEngine
 * sets to mode 1 and type 1 and seeds with the text before the cursor. After each key the engine
 * handles, onProcessSpellString reads the engine's spelling and prefix buffers, lists them in the
 * YLCandidateView and attaches a listener. Picking an item there sets the engine's active spelling
 * or prefix, then redraws the candidates. The base-class engine state chooses between the main
 * page (0) and a secondary page, and every resource getter and the top padding follow that state
 * and the screen orientation.
 */
package com.zenlalio.android.coolpadime.touchengine;

import android.inputmethodservice.Keyboard;
import android.view.inputmethod.InputConnection;

import com.zenlalio.android.coolpadime.R;
import com.zenlalio.android.coolpadime.common.CoolpadIMEInput;
import com.zenlalio.android.coolpadime.common.CoolpadIMELog;
import com.zenlalio.android.coolpadime.keyime.KeyIMEUtils;
import com.zenlalio.android.coolpadime.nativeengine.InputEngineNative;
import com.zenlalio.android.coolpadime.touchime.TouchIMEManager;
import com.zenlalio.android.coolpadime.touchime.YLCandidateView;

import java.util.ArrayList;
import java.util.List;

public class TouchKeyPYIME extends TouchIMEAbstract {

	private int mTopPadding = -3;// 键盘的内部区域缩进
	/**
	 * Top padding used on any page other than the main one (state not 0), as getTopPadding shows.
	 */
	private int mMoreTopPadding = -1;

	/**
	 * One shared listener, attached to the spelling view whenever the list has items and detached
	 * when the list is empty.
	 */
	private KeyPYSpellItemSelListener listenerKeySpelll = new KeyPYSpellItemSelListener();

	// 候选集的主单元内容
	List<CharSequence> stringList = new ArrayList<CharSequence>();
	/**
	 * Counts and active index saved by the last onProcessSpellString call; the listener uses them
	 * to map a list position back to a spelling or a prefix.
	 */
	private int mSpellCount = 0;
	private int mSpellIndex = 0;
	private int mPrefixCount = 0;
	/**
	 * Separator passed to KeyIMEUtils.getSubString to split the engine's buffers; it holds the
	 * code of a space.
	 */
	private int nCharSpellSplit = '\u0020';

	@Override
	public int getTouchIMEType() {
		return 5;
	}

	@Override
	public boolean initEngine() {
		CoolpadIMELog.d("TouchKeyPYIME initEngine");
		InputEngineNative.setInputMode(1);
		InputEngineNative.setInputType(1);

		InputConnection inputconnect = CoolpadIMEInput.getInputConnection();
		if (inputconnect != null) {
			// Sends up to 10 characters before the cursor, without styling (flag 0), to the engine
			// as context; nothing is sent if the editor returns null.
			CharSequence cursorSequence = inputconnect.getTextBeforeCursor(10,
					0);
			if (cursorSequence != null) {
				InputEngineNative.setContextText(cursorSequence.toString());
				TouchIMEManager.getInstance().getTouchCandiView().invalidate();
			}
		}

		// Returns false on every path.
		return false;
	}

	@Override
	public int getKeyBoardXMLResID() {
		if (getTouchEngineState() == 0) {
			if (isLanscapeMode()) {
				return R.xml.touchkeypy_h;
			} else {
				return R.xml.touchkeypy;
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
				return R.drawable.touchkeypy_h;
			} else {
				return R.drawable.touchkeypy;
			}
		} else {
			if (isLanscapeMode()) {
				return R.drawable.touchkeypy_more_h;
			} else {
				return R.drawable.touchkeypy_more;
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

		// Code 10 never reaches the engine or super: it returns true only when the spelling text
		// ends in an ASCII letter, otherwise false.
		if (primaryCode == 10) {
			if (TouchIMEManager.getInstance().mComposingView != null) {
				String sComposingString = TouchIMEManager.getInstance()
						.getYLCandidateView().getCandidateviewText();
				if (sComposingString != null && sComposingString.length() >= 1) {
					char cLast = sComposingString
							.charAt(sComposingString.length() - 1);

					if (('a' <= cLast && cLast <= 'z')
							|| ('A' <= cLast && cLast <= 'Z')) {
						TouchIMEManager.getInstance().hideYLCandidateView();
						TouchIMEManager.getInstance().getYLCandidateView()
								.setItemSelListener(null);
						int nCount = sComposingString.length();

						// Calls handleEngineKeyDel six times per character of the spelling text,
						// e.g. 18 calls for a 3-character text, then commits that text as typed.
						for (int i = 0; i < nCount * 6; i++) {
							handleEngineKeyDel();
						}

						CoolpadIMEInput.commitText(sComposingString);
						return true;
					}
				}
			}
			return false;
		}

		// Digit keys are translated by getNumKeyCode and fed to the engine, and delete goes
		// through handleEngineKeyDel; the result decides whether the spelling list is rebuilt.
		if (isNumKeyCode(primaryCode)) {
			int keyCode = getNumKeyCode(primaryCode);
			bHandleKey = InputEngineNative.handleInputEvent(0,
					keyCode, 0);
		}

		if (primaryCode == Keyboard.KEYCODE_DELETE) {
			bHandleKey = handleEngineKeyDel();
		}

		if (bHandleKey) {
			onProcessSpellString();

			TouchIMEManager.getInstance().getTouchCandiView().invalidate();
			
			return true;
		}

		// Keys the engine did not take fall back to the base class.
		return super.onKeyEvent(primaryCode);
	}

	@Override
	public boolean onTextEvent(CharSequence text) {
		return super.onTextEvent(text);
	}

	/**
	 * Rebuilds stringList with spellings first, then prefixes, so positions 0..mSpellCount-1 are
	 * spellings and the rest are prefixes; e.g. 3 spellings and 2 prefixes give 5 items, and
	 * position 4 is prefix 1. Always returns true.
	 */
	private boolean onProcessSpellString() {
		String strSpellPrefix = InputEngineNative.getPrefixBuffer();
		String strSpellBuffer = InputEngineNative.getSpellBuffer();

		mSpellIndex = InputEngineNative.getActiveSpellIndex();
		mSpellCount = InputEngineNative.getSpellCount();
		mPrefixCount = InputEngineNative.getPrefixCount();

		stringList.clear();

		for (int i = 0; i < mSpellCount; i++) {
			String strSpell = KeyIMEUtils.getSubString(strSpellBuffer,
					nCharSpellSplit, i);
			stringList.add(strSpell);
		}

		for (int i = 0; i < mPrefixCount; i++) {
			String strPrefix = KeyIMEUtils.getSubString(strSpellPrefix,
					nCharSpellSplit, i);
			stringList.add(strPrefix);
		}

		// An empty list hides the view and detaches the listener.
		if (stringList.size() == 0) {
			TouchIMEManager.getInstance().hideYLCandidateView();
			TouchIMEManager.getInstance().getYLCandidateView()
					.setItemSelListener(null);
		} else {
			// Passes the engine's active spelling index along with the items.
			TouchIMEManager.getInstance().setYLCandidateViewText(stringList,
					mSpellIndex);
			TouchIMEManager.getInstance().getYLCandidateView()
					.setItemSelListener(listenerKeySpelll);
		}
		return true;
	}

	@Override
	public void onCandidateSelect(int nSelIndex) {
		// A candidate pick changes the engine's buffers, so the spelling list is rebuilt from
		// them.
		onProcessSpellString();
	}

	@Override
	public boolean onLongPress(Keyboard.Key key) {
		if (TouchIMEManager.getInstance().mComposingView != null) {
			String sComposingString = TouchIMEManager.getInstance()
					.getYLCandidateView().getCandidateviewText();
			// While spelling text is shown, long presses are left unhandled.
			if (sComposingString != null && sComposingString.length() > 0) {
				return false;
			}
		}
		
		boolean bHandled = false;

		// Only keys whose first code is '0'..'9' commit that digit directly; all others return
		// false.
		if (key.codes[0] >= 0x0030 && 0x0039 >= key.codes[0]) {
			CoolpadIMEInput
					.commitText(String.valueOf((char) key.codes[0]), 1);
			bHandled = true;
		}
		
		return bHandled;
	}
	
	@Override
	public int getTopPadding() {
		return getTouchEngineState() == 0 ? mTopPadding
				: mMoreTopPadding;
	}

	private class KeyPYSpellItemSelListener implements
			YLCandidateView.OnItemSelListener {

		@Override
		public void onCandidateItemSel(int nSelIndex, String strText) {
			CoolpadIMELog.d("KeyPYSpellItemSelListener onCandidateItemSel nSelIndex="
					+ nSelIndex + " " + strText);
			// Positions beyond both counts are ignored. With mSpellCount 3, position 1 sets
			// spelling 1 and position 3 sets prefix 0.
			if (nSelIndex < (mSpellCount + mPrefixCount)) {
				if (nSelIndex < mSpellCount) {
					InputEngineNative.setActiveSpellIndex(nSelIndex);
				} else {
					InputEngineNative.setActivePrefixIndex(nSelIndex
							- mSpellCount);
				}
				
				// On a secondary page the mode goes back to the main page and the manager is told
				// through updateTouchIMEType; on the main page only the candidate strip is
				// redrawn.
				if (getTouchEngineState() != 0) {
					setTouchEngineState(0);
					TouchIMEManager.getInstance().updateTouchIMEType();
				} else {
					TouchIMEManager.getInstance().getTouchCandiView()
							.invalidate();
				}
			}
		}

	}
}
