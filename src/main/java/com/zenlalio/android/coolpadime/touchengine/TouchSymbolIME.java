/*
 * Shows pages of symbol keyboards. initEngine picks a starting page from the IME type that was
 * active before, and key -200 cycles through four pages, calling updateTouchIMEType after each
 * step. Pages 1 and 3 share the same layout and image in both orientations.
 */
package com.zenlalio.android.coolpadime.touchengine;

import com.zenlalio.android.coolpadime.R;
import com.zenlalio.android.coolpadime.touchime.TouchIMEManager;

public class TouchSymbolIME extends TouchIMEAbstract {
	private int mTopPadding = 3;
	private int mCurPage = 0;
	
	private int mLastTouchIMEType = 0;
	@Override
	public boolean initEngine() {
		mLastTouchIMEType = TouchIMEManager.getInstance().getLastTouchIMEType();
		// Last types 3, 7, 15 and 16 start on page 2, and 3 is TouchSmartEnglishIME's type; any
		// other type starts on page 0.
		switch(mLastTouchIMEType) {
		case 3: 
		case 7:   
		case 15:  
		case 16:
			mCurPage = 2;
			break;
		default:
			mCurPage = 0;
			break;
		}
	
		return super.initEngine();
	}

	@Override
	public int getTopPadding() {
		return mTopPadding ;
	}
	@Override
	public int getKeyBoardXMLResID() {
		int nResID = R.xml.touchsym;
		if(isLanscapeMode()) {
			switch(mCurPage) {
			case 0:
				nResID = R.xml.touchsym_h;
				break;
			case 2:
				nResID = R.xml.touchsym2_h;
				break;
			case 1:
			case 3:
				nResID = R.xml.touchsym3_h;
				break;
			}
		} else {
			switch(mCurPage) {
			case 0:
				nResID = R.xml.touchsym;
				break;
			case 2:
				nResID = R.xml.touchsym2;
				break;
			case 1:
			case 3:
				nResID = R.xml.touchsym3;
				break;
			}
		}
		return nResID;
	}

	@Override
	public int getKeyBoardViewResID() {
		int nResID = R.xml.touchsym;
		if(isLanscapeMode()) {
			switch(mCurPage) {
			case 0:
				nResID = R.drawable.touchsym_h;
				break;
			case 2:
				nResID = R.drawable.touchsym2_h;
				break;
			case 1:
			case 3:
				nResID = R.drawable.touchsym3_h;
				break;
			}
		} else {
			switch(mCurPage) {
			case 0:
				nResID = R.drawable.touchsym;
				break;
			case 2:
				nResID = R.drawable.touchsym2;
				break;
			case 1:
			case 3:
				nResID = R.drawable.touchsym3;
				break;
			}
		} 
		return nResID;
	}

	@Override
	public boolean onKeyEvent(int primaryCode) {
		if(primaryCode == -200) { 
			// Wraps after page 3, so for example 3 becomes 0. Since mCurPage only takes values 0
			// to 3, one switch case in each getter always matches.
			mCurPage = (++mCurPage)%4;
			TouchIMEManager.getInstance().updateTouchIMEType();
			return true;
		}
		return false;
	}

	@Override
	public int getTouchIMEType() {
		return 6;
	}

	@Override
	public boolean onTextEvent(CharSequence text) {
		return false;
	}
}
