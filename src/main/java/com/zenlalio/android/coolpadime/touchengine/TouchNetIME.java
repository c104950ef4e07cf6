/*
 * Supplies the layout and key picture for a touch mode with no key handling of its own; the
 * picture switches to the caps variant while the touch input view is shifted.
 */
package com.zenlalio.android.coolpadime.touchengine;

import com.zenlalio.android.coolpadime.R;
import com.zenlalio.android.coolpadime.touchime.TouchIMEManager;

public class TouchNetIME extends TouchIMEAbstract {

	@Override
	public int getTouchIMEType() {
		return 10;
	}

	@Override
	public int getKeyBoardXMLResID() {
		if (isLanscapeMode()) {
			return R.xml.touchnet_h;
		} else {
			return R.xml.touchnet;
		}
	}

	@Override
	public int getKeyBoardViewResID() {
		// The shift state is read on every call, so the returned picture follows the current shift
		// state.
		boolean bCapsLock = TouchIMEManager.getInstance().getTouchInputView()
				.isShifted();
		if (isLanscapeMode()) {
			return bCapsLock ? R.drawable.touchnet_h_cap : R.drawable.touchnet_h;
		} else {
			return bCapsLock ? R.drawable.touchnet_cap : R.drawable.touchnet;
		}
	}
}
