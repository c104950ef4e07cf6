/*
 * Touch number keyboard mode that only supplies a layout and key picture chosen by orientation,
 * plus a fixed top padding of 4.
 */
package com.zenlalio.android.coolpadime.touchengine;

import com.zenlalio.android.coolpadime.R;

public class TouchNumIME extends TouchIMEAbstract {

	private int mTopPadding = 4;

	@Override
	public int getTouchIMEType() {
		return 7;
	}

	@Override
	public int getKeyBoardXMLResID() {
		if (isLanscapeMode()) {
			return R.xml.touchnum_h;
		} else {
			return R.xml.touchnum;
		}
	}

	@Override
	public int getKeyBoardViewResID() {
		if (isLanscapeMode()) {
			return R.drawable.touchnum_h;
		} else {
			return R.drawable.touchnum;
		}
	}

	@Override
	public int getTopPadding() {
		return mTopPadding;
	}
}
