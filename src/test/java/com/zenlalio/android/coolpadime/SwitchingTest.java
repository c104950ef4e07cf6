/*
 * Tests the keys that change keyboards: the sixteen direct codes, -150 and -152 for the remembered
 * English and Chinese types, and -151 and -153 for the English and Chinese lists. Lists are popups
 * held in the manager's private popWindow and listView fields, which are read by reflection. A
 * choice from a list becomes the remembered type, is saved, and applies at the next start.
 */
package com.zenlalio.android.coolpadime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.inputmethodservice.KeyboardView;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SwitchingTest extends ImeTestCase
{
	private static final int TEXT = InputType.TYPE_CLASS_TEXT;
	private static final int PASSWORD = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;


	/**
	 * Starts with the action argument fixed at 0.
	 */
	private void start(int inputType, String privateImeOptions)
	{
		start(inputType, 0, privateImeOptions);
	}

	private PopupWindow list()
	{
		// The field may still be null if no list has been opened yet, as
		// rememberedTypesAndPasswordField allows.
		return ReflectionHelpers.getField(h.manager(), "popWindow");
	}

	/** Taps row nRow of the open IME list, then lets its closing animation end. */
	private void chooseRow(int nRow)
	{
		ListView listView = ReflectionHelpers.getField(h.manager(), "listView");
		View row = listView.getChildAt(nRow);
		// Touches the centre of the row in the list's own coordinates.
		h.touch(listView, row.getWidth() / 2, row.getTop() + row.getHeight() / 2, 50);
		h.waitMs(500);
	}

	@Test
	public void switchKeysAndListsChangeTheKeyboard()
	{
		start(TEXT, null);
		// With no remembered types stored, plain text opens type 15.
		assertEquals(15, h.manager().getCurTouchIMEType());
		h.tapKey(-106);
		assertEquals(7, h.manager().getCurTouchIMEType());
		h.tapKey(-105);
		assertEquals(6, h.manager().getCurTouchIMEType());
		// From the symbol keyboard -152 gives 1, the Chinese type before any choice. After row 1
		// of the Chinese list is chosen, it gives 2.
		h.tapKey(-152);
		assertEquals(1, h.manager().getCurTouchIMEType());
		h.tapKey(-153);
		assertTrue(list().isShowing());
		chooseRow(1);
		assertFalse(list().isShowing());
		assertEquals(2, h.manager().getCurTouchIMEType());
		h.tapKey(-150);
		assertEquals(15, h.manager().getCurTouchIMEType());
		// -151 opens the English list, and its row 2 is type 16.
		h.tapKey(-151);
		chooseRow(2);
		assertEquals(16, h.manager().getCurTouchIMEType());
		h.tapKey(-152);
		assertEquals(2, h.manager().getCurTouchIMEType());

		// Both choices are saved and come back at the next start.
		start(TEXT, null);
		assertEquals(16, h.manager().getCurTouchIMEType());
		start(TEXT, "IME_YLIME_CHINESE");
		assertEquals(2, h.manager().getCurTouchIMEType());
	}

	/** Each direct switch code gives its type whatever keyboard it comes from; other codes switch nothing. */
	@Test
	public void directSwitchCodesMapToTheirTypes()
	{
		// Pairs of switch code and type. The codes are not in type order: -114 gives 3 and -102
		// gives 15.
		int[][] table = {{-100, 1}, {-101, 2}, {-114, 3}, {-103, 4}, {-104, 5}, {-105, 6}, {-106, 7}, {-107, 8},
				{-108, 9}, {-109, 10}, {-110, 11}, {-111, 12}, {-112, 13}, {-113, 14}, {-102, 15}, {-115, 16}};
		start(TEXT, null);
		KeyboardView.OnKeyboardActionListener listener = ReflectionHelpers.callInstanceMethod(h.keyboardView(),
				"getOnKeyboardActionListener");
		// All 256 ordered pairs show that the result does not depend on the keyboard the switch
		// comes from.
		for (int[] from : table)
		{
			for (int[] to : table)
			{
				listener.onKey(from[0], new int[] {from[0]});
				listener.onKey(to[0], new int[] {to[0]});
				// The handwriting keyboard keeps -100 for itself.
				assertEquals(from[1] + " " + to[0], to[0] == -100 ? 1 : to[1], h.manager().getCurTouchIMEType());
			}
		}
		// -116 and -99 lie just outside the switch range. Afterwards the type is still 16 from the
		// last pair, -115 to -115, and no text has been typed.
		listener.onKey(-116, new int[] {-116});
		listener.onKey(-99, new int[] {-99});
		assertEquals(16, h.manager().getCurTouchIMEType());
		assertEquals("", h.text());
	}

	/**
	 * The list codes use the remembered types: a list closed without a choice applies the remembered
	 * type. A password field gets no English list, and its last-English key gives 15 and remembers it.
	 */
	@Test
	public void rememberedTypesAndPasswordField()
	{
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("setting_chinese_ime_key", 4).putInt("setting_english_ime_key", 3).commit();
		start(TEXT, "IME_YLIME_LETTER");
		// Two taps open the English list and close it without a choice. After the closing wait,
		// the remembered English type 3 applies.
		h.tapKey(-151);
		h.tapKey(-151);
		h.waitMs(500);
		assertEquals(3, h.manager().getCurTouchIMEType());
		h.tapKey(-152);
		assertEquals(4, h.manager().getCurTouchIMEType());
		// The same happens with the Chinese list and the remembered Chinese type 4.
		h.tapKey(-153);
		h.tapKey(-153);
		h.waitMs(500);
		assertEquals(4, h.manager().getCurTouchIMEType());

		start(PASSWORD, null);
		// A password field opens keyboard 8. -105 moves to the symbol keyboard, and -150 from
		// there gives 15.
		assertEquals(8, h.manager().getCurTouchIMEType());
		h.tapKey(-105);
		h.tapKey(-150);
		assertEquals(15, h.manager().getCurTouchIMEType());
		h.tapKey(-151);
		// No English list may ever have been made, so null also counts as not showing.
		assertTrue(list() == null || !list().isShowing());
		h.waitMs(500);
		assertEquals(15, h.manager().getCurTouchIMEType());
		assertEquals("", h.text());
		start(TEXT, null);
		// The 15 from the password field replaced the remembered English type 3.
		assertEquals(15, h.manager().getCurTouchIMEType());
	}
}
