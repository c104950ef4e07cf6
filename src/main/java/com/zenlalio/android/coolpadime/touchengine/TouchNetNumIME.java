/*
 * Touch mode with two number pages: key -202 flips mCurPage and calls updateTouchIMEType on the
 * manager. The resource getters then return that page's layout and picture for the current
 * orientation. Every other key is reported unhandled without reaching the base class.
 */
package com.zenlalio.android.coolpadime.touchengine;

import com.zenlalio.android.coolpadime.R;
import com.zenlalio.android.coolpadime.touchime.TouchIMEManager;

public class TouchNetNumIME extends TouchIMEAbstract {

	/**
	 * Stays 0 or 1, so each switch below always replaces its initial default.
	 */
	private int mCurPage = 0;

	@Override
	public int getTouchIMEType() {
		return 12;
	}

	@Override
	public int getKeyBoardXMLResID() {
		int key_page_resid = R.xml.touchphone;
		if (isLanscapeMode()) {
			switch (mCurPage) {
			case 0:
				key_page_resid = R.xml.touchnetnum_h;
				break;
			case 1:
				key_page_resid = R.xml.touchnetnum2_h;
				break;
			}
		} else {
			switch (mCurPage) {
			case 0:
				key_page_resid = R.xml.touchnetnum;
				break;
			case 1:
				key_page_resid = R.xml.touchnetnum2;
				break;
			}
		}

		return key_page_resid;
	}

	@Override
	public int getKeyBoardViewResID() {
		int key_page_resid = R.drawable.touchnet_num;
		if (isLanscapeMode()) {
			switch (mCurPage) {
			case 0:
				key_page_resid = R.drawable.touchnet_num_h;
				break;
			case 1:
				key_page_resid = R.drawable.touchnet_num2_h;
				break;
			}
		} else {
			switch (mCurPage) {
			case 0:
				key_page_resid = R.drawable.touchnet_num;
				break;
			case 1:
				key_page_resid = R.drawable.touchnet_num2;
				break;
			}
		}

		return key_page_resid;
	}

	@Override
	public boolean onKeyEvent(int primaryCode) {
		// Key -202 toggles between the two number pages
		if (primaryCode == -202) {
			// Pre-increment then modulo: 0 becomes 1, and 1 becomes 2, which wraps to 0.
			mCurPage = (++mCurPage) % 2;
			TouchIMEManager.getInstance().updateTouchIMEType();

			return true;
		}

		return false;
	}
}
