/*
 * Touch password keyboard mode that only supplies a layout and key picture chosen by orientation,
 * plus a fixed top padding of 3.
 */
package com.zenlalio.android.coolpadime.touchengine;

import com.zenlalio.android.coolpadime.R;

public class TouchPasswordIME extends TouchIMEAbstract {

	private int mTopPadding = 3;

	@Override
	public int getTouchIMEType() {
		return 8;
	}

	@Override
	public int getKeyBoardXMLResID() {
		if (isLanscapeMode()) {
			return R.xml.touchpass_h;
		} else {
			return R.xml.touchpass;
		}
	}

	@Override
	public int getKeyBoardViewResID() {
		if (isLanscapeMode()) {
			return R.drawable.touchpass_h;
		} else {
			return R.drawable.touchpass;
		}
	}

	@Override
	public int getTopPadding() {
		return mTopPadding;
	}
}
