/*
 * Under a landscape configuration, checks that the starting keyboard, every directly switchable
 * type and the extra pages of the symbol, phone and web digit keyboards all show a landscape
 * picture. Each picture must be exactly as tall as the keyboard layout. Switch codes are sent
 * straight to the keyboard view's action listener, fetched by reflection, so they need not be keys
 * on the layout being shown.
 */
package com.zenlalio.android.coolpadime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.inputmethodservice.KeyboardView;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LandscapeTest extends ImeTestCase
{

	/** The background is a landscape picture, and the layout fills exactly its height. */
	private void assertLandscape(String strWhere)
	{
		Drawable background = h.keyboardView().getBackground();
		String strName = h.ime.getResources().getResourceEntryName(shadowOf(background).getCreatedFromResId());
		// The Robolectric shadow remembers which resource created the drawable, and a landscape
		// picture is recognised by the "_h" ending of that resource's entry name.
		assertTrue(strWhere + " " + strName, strName.endsWith("_h"));
		// The layout height must equal the picture's intrinsic height, so keys line up with the
		// artwork.
		assertEquals(strWhere + " " + strName, background.getIntrinsicHeight(), h.keyboardView().getKeyboard().getHeight());
	}

	@Test
	@Config(qualifiers = "+land")
	public void everyKeyboardUsesItsLandscapeLayout()
	{
		start(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_GO, null);
		assertLandscape("start");
		assertEquals(R.drawable.option_go_h, ActionIconTest.drawnIcon(h));
		h.tapKey('q');
		assertEquals("q", h.text());

		KeyboardView.OnKeyboardActionListener listener = ReflectionHelpers.callInstanceMethod(h.keyboardView(),
				"getOnKeyboardActionListener");
		// The sixteen codes from -115 to -100 each switch to a different type before the check.
		for (int code = -115; code <= -100; code++)
		{
			listener.onKey(code, new int[] {code});
			assertLandscape("type " + h.manager().getCurTouchIMEType());
		}
		// The further pages of the symbol, phone and web digit keyboards.
		int[][] pages = {{-105, -200, -200, -200}, {-110, -201}, {-111, -202}};
		// Each row starts with the switch code of a keyboard, followed by its page key pressed
		// once per further page: three pages for symbols, one each for phone and web digits.
		for (int[] keys : pages)
		{
			listener.onKey(keys[0], new int[] {keys[0]});
			for (int i = 1; i < keys.length; i++)
			{
				h.tapKey(keys[i]);
				assertLandscape("page " + i + " of type " + h.manager().getCurTouchIMEType());
			}
		}
	}
}
