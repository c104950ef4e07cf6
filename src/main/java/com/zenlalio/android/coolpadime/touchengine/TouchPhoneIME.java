/*
 * Touch phone keyboard mode with two pages and a fixed top padding of 3. Key -201 flips mCurPage
 * and calls updateTouchIMEType on the manager, and the resource getters return the current page's
 * layout and picture for the orientation. Every other key is reported unhandled without reaching
 * the base class.
 */
package com.zenlalio.android.coolpadime.touchengine;

import com.zenlalio.android.coolpadime.R;
import com.zenlalio.android.coolpadime.touchime.TouchIMEManager;

public class TouchPhoneIME extends TouchIMEAbstract {

	private int mTopPadding = 3;

	/**
	 * Stays 0 or 1, so the switches always override their initial defaults.
	 */
	private int mCurPage = 0;

	@Override
	public int getTouchIMEType() {
		return 11;
	}

	@Override
	public int getKeyBoardXMLResID() {
		int key_page_resid = R.xml.touchphone;
		if (isLanscapeMode()) {
			switch (mCurPage) {
			case 0:
				key_page_resid = R.xml.touchphone_h;
				break;
			case 1:
				key_page_resid = R.xml.touchphone2_h;
				break;
			}
		} else {
			switch (mCurPage) {
			case 0:
				key_page_resid = R.xml.touchphone;
				break;
			case 1:
				key_page_resid = R.xml.touchphone2;
				break;
			}
		}

		return key_page_resid;
	}

	@Override
	public int getKeyBoardViewResID() {
		int key_page_resid = R.drawable.touchphone;
		if (isLanscapeMode()) {
			switch (mCurPage) {
			case 0:
				key_page_resid = R.drawable.touchphone_h;
				break;
			case 1:
				key_page_resid = R.drawable.touchphone2_h;
				break;
			}
		} else {
			switch (mCurPage) {
			case 0:
				key_page_resid = R.drawable.touchphone;
				break;
			case 1:
				key_page_resid = R.drawable.touchphone2;
				break;
			}
		}

		return key_page_resid;
	}

	@Override
	public boolean onKeyEvent(int primaryCode) {
		// Key -201 toggles between the two phone pages
		if (primaryCode == -201) {
			// Pre-increment then modulo: 0 becomes 1, and 1 becomes 2, which wraps to 0.
			mCurPage = (++mCurPage) % 2;
			TouchIMEManager.getInstance().updateTouchIMEType();

			return true;
		}

		return false;
	}

	@Override
	public int getTopPadding() {
		return mTopPadding;
	}
}
