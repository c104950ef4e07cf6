/*
 * Checks which action picture the keyboard view draws for a field's imeOptions and private
 * options. drawnIcon draws the view onto a Canvas that records only the resource id of the last
 * bitmap drawn, read through Robolectric's bitmap shadow. iconFor starts a fresh text field and
 * returns that id, so 0 means no bitmap was drawn at all.
 */
package com.zenlalio.android.coolpadime;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActionIconTest extends ImeTestCase
{

	/** The resource of the picture the keyboard view draws over its background, 0 for none. */
	static int drawnIcon(ImeHarness h)
	{
		// A one-element holder, because the anonymous Canvas can only write to effectively final
		// locals this way. Later bitmaps overwrite earlier ones.
		int[] drawn = {0};
		Canvas canvas = new Canvas()
		{
			@Override
			public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint)
			{
				drawn[0] = shadowOf(bitmap).getCreatedFromResId();
			}

			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint)
			{
				drawn[0] = shadowOf(bitmap).getCreatedFromResId();
			}
		};
		h.keyboardView().onDraw(canvas);
		return drawn[0];
	}

	private int iconFor(int imeOptions, String privateImeOptions)
	{
		start(InputType.TYPE_CLASS_TEXT, imeOptions, privateImeOptions);
		return drawnIcon(h);
	}

	@Test
	public void fieldActionPicksTheIcon()
	{
		// Each row pairs an action with its expected drawable. IME_ACTION_NONE expects 0, and
		// every row uses the IME_YLIME_NUMBER keyboard.
		int[][] table = {{EditorInfo.IME_ACTION_GO, R.drawable.option_go},
				{EditorInfo.IME_ACTION_SEARCH, R.drawable.option_search},
				{EditorInfo.IME_ACTION_SEND, R.drawable.option_send},
				{EditorInfo.IME_ACTION_NEXT, R.drawable.option_next},
				{EditorInfo.IME_ACTION_DONE, R.drawable.option_done}, {144, R.drawable.option_save},
				{EditorInfo.IME_ACTION_NONE, 0}};
		for (int[] row : table)
			assertEquals("action " + row[0], row[1], iconFor(row[0], "IME_YLIME_NUMBER"));
	}

	/** Other flags are ignored, but no-enter-action hides the icon, as do the password, phone and email symbol keyboards. */
	@Test
	public void iconHiddenByFlagAndKeyboard()
	{
		int nDone = EditorInfo.IME_ACTION_DONE;
		// IME_FLAG_NO_EXTRACT_UI beside SEND still gives the send picture.
		assertEquals(R.drawable.option_send, iconFor(EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_EXTRACT_UI, null));
		assertEquals(0, iconFor(nDone | EditorInfo.IME_FLAG_NO_ENTER_ACTION, null));
		// Password and phone keyboards draw nothing for DONE; the email keyboard still draws done.
		assertEquals(0, iconFor(nDone, "IME_YLIME_PASSWORD"));
		assertEquals(0, iconFor(nDone, "IME_YLIME_PHONE"));
		assertEquals(R.drawable.option_done, iconFor(nDone, "IME_YLIME_EMAIL"));
		// Still on the email keyboard, a long press on key -205 leads to a keyboard that draws no
		// action picture.
		h.longPressKey(-205);
		assertEquals(0, drawnIcon(h));
	}
}
