/*
 * Sends physical key presses through the input method session, as the system would, and checks
 * whether the IME takes them. A key the IME takes is typed by it into the field. In fields where
 * it passes the key on, the test delivers it nowhere else, so the field stays empty.
 */
package com.zenlalio.android.coolpadime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HardwareKeyTest extends ImeTestCase
{
	private static final int TEXT = InputType.TYPE_CLASS_TEXT;


	private void start(int inputType)
	{
		start(inputType, 0, null);
	}

	/** Hands a key press to the input method as the system does; true if it took the key down. */
	private boolean press(int nKeyCode, int nMeta)
	{
		// A new session for each press. Only the down event's callback records whether the IME
		// handled the key.
		InputMethodSession session = (InputMethodSession) h.ime.onCreateInputMethodSessionInterface();
		boolean[] handled = {false};
		long t = SystemClock.uptimeMillis();
		session.dispatchKeyEvent(0, new KeyEvent(t, t, KeyEvent.ACTION_DOWN, nKeyCode, 0, nMeta),
				(seq, bHandled) -> handled[0] = bHandled);
		// The up goes with no callback, and its result is not checked.
		session.dispatchKeyEvent(1, new KeyEvent(t, t, KeyEvent.ACTION_UP, nKeyCode, 0, nMeta), null);
		// Runs the posted work so the commit reaches the field before it is read.
		h.idle();
		return handled[0];
	}

	@Test
	public void hardKeysTypeInPlainText()
	{
		start(TEXT);
		assertTrue(press(KeyEvent.KEYCODE_Q, 0));
		// Alt with space types the word android after the q.
		assertTrue(press(KeyEvent.KEYCODE_SPACE, KeyEvent.META_ALT_ON));
		assertEquals("qandroid", h.text());
	}

	/** Without prediction the input method leaves a key to the field. */
	@Test
	public void noPredictionInSpecialTextFields()
	{
		int[] types = {TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
				TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, TEXT | InputType.TYPE_TEXT_VARIATION_URI,
				TEXT | InputType.TYPE_TEXT_VARIATION_FILTER, TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE,
				InputType.TYPE_CLASS_NUMBER};
		for (int nType : types)
		{
			start(nType);
			assertFalse(press(KeyEvent.KEYCODE_Q, 0));
			// Each type gets a fresh harness through start, so no text carries over between cases.
			assertEquals("", h.text());
		}
	}
}
