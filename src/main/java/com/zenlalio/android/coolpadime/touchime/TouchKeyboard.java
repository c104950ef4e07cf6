/*
 * Loads a keyboard layout from XML and remembers its enter key, the key whose first code is 10, so
 * the editor's action can later be shown on it. The base constructor parses the layout and calls
 * createKeyFromXml for every key, which fills mEnterKey before setImeOptions can run. If a layout
 * has several such keys, the last one parsed wins.
 */
package com.zenlalio.android.coolpadime.touchime;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;
import android.view.inputmethod.EditorInfo;

import com.zenlalio.android.coolpadime.R;

/**
 * A keyboard layout whose enter key shows the editor's action.
 */
public class TouchKeyboard extends Keyboard
{
	/**
	 * Set during the base constructor's parse. It has no initializer because one would run after
	 * super() and wipe the key found there. It stays null for layouts without a code-10 key.
	 */
	private Key mEnterKey;

	public TouchKeyboard(Context context, int xmlLayoutResId)
	{
		super(context, xmlLayoutResId);
	}

	@Override
	protected Key createKeyFromXml(Resources res, Row parent, int x, int y, XmlResourceParser parser)
	{
		Key key = super.createKeyFromXml(res, parent, x, y, parser);
		if (key.codes[0] == 10)
		{
			mEnterKey = key;
		}
		return key;
	}

	/**
	 * Shows the action of options (action byte and no-enter-action flag) on the enter key. The
	 * key keeps code 10; layouts without an enter key are left alone.
	 */
	void setImeOptions(Resources res, int options)
	{
		if (mEnterKey == null)
			return;

		// 0 means no picture was picked. An options value that matches no case leaves the key's
		// current icon and label as they were.
		int nResID = 0;
		switch (options)
		{
			case EditorInfo.IME_ACTION_GO:     nResID = R.drawable.option_go;     break;
			case EditorInfo.IME_ACTION_SEARCH: nResID = R.drawable.option_search; break;
			case EditorInfo.IME_ACTION_SEND:   nResID = R.drawable.option_send;   break;
			case EditorInfo.IME_ACTION_NEXT:   nResID = R.drawable.option_next;   break;
			case EditorInfo.IME_ACTION_DONE:   nResID = R.drawable.option_done;   break;
			//Save action
			case 144:                          nResID = R.drawable.option_save;   break;
		}

		if (nResID != 0)
		{
			// KeyboardView draws the label when there is one, so the label is cleared for the icon
			// to show.
			mEnterKey.icon = res.getDrawable(nResID);
			mEnterKey.label = null;
		}
		// Cleared whatever the options, so a held enter key shows no enlarged copy.
		mEnterKey.iconPreview = null;
	}
}
