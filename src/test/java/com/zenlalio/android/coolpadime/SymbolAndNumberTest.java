/*
 * Types through the symbol, email, number, phone, password and web keyboards. After each step it
 * checks the current type and the background drawable, and the drawable tells the pages of one
 * type apart. Each start opens a fresh text field with a private option and an action of 0.
 */
package com.zenlalio.android.coolpadime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.InputType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SymbolAndNumberTest extends ImeTestCase
{

	private void start(String privateImeOptions)
	{
		start(InputType.TYPE_CLASS_TEXT, 0, privateImeOptions);
	}

	private void assertKeyboard(int nType, int nBackground)
	{
		assertEquals(nType, h.manager().getCurTouchIMEType());
		// The background's resource id comes from the Robolectric shadow, which remembers the
		// resource that created the drawable.
		assertEquals(nBackground, shadowOf(h.keyboardView().getBackground()).getCreatedFromResId());
	}


	@Test
	public void symbolPagesCycleAndEmailSymbolsAreOneShot()
	{
		// Opened after the English keyboard, the symbols start on the ASCII page.
		start("IME_YLIME_SYMBOL");
		assertKeyboard(6, R.drawable.touchsym2);
		h.tapKey('@');
		// From touchsym2, the page key steps through 3, 1, 3, 2, 3, 1: it goes back and forth
		// rather than round in a fixed loop.
		int[] pages = {R.drawable.touchsym3, R.drawable.touchsym, R.drawable.touchsym3, R.drawable.touchsym2,
				R.drawable.touchsym3, R.drawable.touchsym};
		for (int nPage : pages)
		{
			h.tapKey(-200);
			assertKeyboard(6, nPage);
		}
		// 65292 is U+FF0C, the full-width comma, as the expected text shows.
		h.tapKey(65292);
		assertEquals("@，", h.text());

		start("IME_YLIME_EMAIL");
		h.tapKey('a');
		// Shift (-1), then a long press on -205, opens the capital email symbol keyboard, type 14.
		// Typing ".net" from there returns to type 9 with shift still on, so the text reads
		// "a.NET".
		h.tapKey(-1);
		h.longPressKey(-205);
		assertKeyboard(14, R.drawable.touchemailsym_cap);
		h.tapText(".net");
		assertKeyboard(9, R.drawable.touchemail_cap);
		assertTrue(h.keyboardView().isShifted());
		h.longPressKey(-205);
		h.tapKey(-206);
		assertKeyboard(9, R.drawable.touchemail_cap);
		assertEquals("a.NET", h.text());
	}

	@Test
	public void numberPadsType()
	{
		start("IME_YLIME_NUMBER");
		assertKeyboard(7, R.drawable.touchnum);
		// 32 is the space character.
		for (int code : new int[] {'1', '+', '2', '.', '0', ':', '/', '-', 32})
			h.tapKey(code);
		assertEquals("1+2.0:/- ", h.text());

		start("IME_YLIME_PHONE");
		h.tapKey('5');
		h.tapKey(-201);
		assertKeyboard(11, R.drawable.touchphone2);
		h.tapKey('(');
		h.tapKey(-201);
		assertKeyboard(11, R.drawable.touchphone);
		// A long press on -208 types "+" and a tap types "0", giving "5(+0#".
		h.longPressKey(-208);
		h.tapKey(-208);
		h.tapKey('#');
		assertEquals("5(+0#", h.text());

		start("IME_YLIME_PASSWORD");
		assertKeyboard(8, R.drawable.touchpass);
		for (int code : new int[] {'p', '7', '_', '.'})
			h.tapKey(code);
		assertEquals("p7_.", h.text());

		start("IME_YLIME_EMAIL");
		assertKeyboard(9, R.drawable.touchemail);
		h.tapKey('b');
		h.tapKey('@');
		// A tap on -205 types ".com" on both the email keyboard and the email digit keyboard 13.
		// -112 and -108 switch between those two keyboards.
		h.tapKey(-205);
		h.tapKey(-112);
		assertKeyboard(13, R.drawable.touchemailnum);
		h.tapKey('2');
		h.tapKey(-205);
		h.tapKey(-108);
		assertKeyboard(9, R.drawable.touchemail);
		assertEquals("b@.com2.com", h.text());

		start("IME_YLIME_WEB");
		assertKeyboard(10, R.drawable.touchnet);
		h.tapText("www.");
		h.tapKey('z');
		h.tapText(".com");
		h.tapKey('/');
		// -111 opens the web digit keyboard 12. -202 flips between its two pages, and -109 goes
		// back to type 10.
		h.tapKey(-111);
		assertKeyboard(12, R.drawable.touchnet_num);
		h.tapKey('3');
		h.tapKey(-202);
		assertKeyboard(12, R.drawable.touchnet_num2);
		h.tapKey('?');
		h.tapKey(-202);
		assertKeyboard(12, R.drawable.touchnet_num);
		h.tapKey(-109);
		assertKeyboard(10, R.drawable.touchnet);
		assertEquals("www.z.com/3?", h.text());
	}
}
