/*
 * Types on the English letter keyboard and checks the text and the shift state, with the
 * background drawable as the visible sign of shift. It also checks that enter always sends the
 * field's action. Each test starts its own field, and ImeTestCase finishes it afterwards.
 */
package com.zenlalio.android.coolpadime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EnglishKeyboardTest extends ImeTestCase
{

	private int background()
	{
		return shadowOf(h.keyboardView().getBackground()).getCreatedFromResId();
	}

	@Test
	public void typesLettersCapitalsDeleteNewlineAndSpace()
	{
		start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 0, "IME_YLIME_LETTER");
		assertEquals(R.drawable.touchen, background());
		h.tapKey('h');
		h.tapKey('i');
		// -1 toggles shift, and the background swaps to the capital picture and back with it.
		h.tapKey(-1);
		assertTrue(h.keyboardView().isShifted());
		assertEquals(R.drawable.touchen_cap, background());
		h.tapKey('o');
		h.tapKey('k');
		h.tapKey(-1);
		assertFalse(h.keyboardView().isShifted());
		assertEquals(R.drawable.touchen, background());
		// Delete drops the last letter typed, so after hi only the capital O stays.
		h.tapKey(-5);
		h.tapKey(10);
		h.tapKey(32);
		h.tapKey('a');
		assertEquals("hiO\n a", h.text());
	}

	/** Enter is never held back by the caret: a caret at 0 in an empty field still sends the action. */
	@Test
	public void enterIsNotGatedByTheCaret()
	{
		for (int nAction : new int[] {EditorInfo.IME_ACTION_GO, EditorInfo.IME_ACTION_SEARCH, 144})
		{
			int[] sent = {-1};
			// Built directly to attach a listener that records the action id. It is finished and
			// cleared inside the loop, so the @After step finds null.
			h = new ImeHarness(f -> {
				f.setInputType(InputType.TYPE_CLASS_TEXT);
				f.setImeOptions(nAction);
				f.setOnEditorActionListener((v, actionId, event) -> {
					sent[0] = actionId;
					return true;
				});
			});
			h.tapKey(10);
			assertEquals(nAction, sent[0]);
			h.finish();
			h = null;
		}
	}
}
