/*
 * Checks each way of hiding the keyboard: the hide button, a downward swipe over the keys, key -3
 * on the phone keyboard, the show-menu private command and the close-system-dialogs broadcast.
 * assertHides requires that the input view and the hide-button popup both show before the action
 * and are both gone after it and a looper idle. The popups are read from private fields by name.
 */
package com.zenlalio.android.coolpadime;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.InputType;
import android.widget.Button;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HidingTest extends ImeTestCase
{

	private void start(String privateImeOptions)
	{
		start(InputType.TYPE_CLASS_TEXT, 0, privateImeOptions);
	}

	private PopupWindow hideWidget()
	{
		return ReflectionHelpers.getField(h.manager().getTouchIMEContainer(), "popHideWindow");
	}

	private void assertHides(Runnable way)
	{
		assertTrue(h.ime.isInputViewShown());
		assertTrue(hideWidget().isShowing());
		way.run();
		h.idle();
		assertFalse(h.ime.isInputViewShown());
		assertFalse(hideWidget().isShowing());
	}

	@Test
	public void everyWayHidesTheKeyboard()
	{
		start(null);
		assertHides(() -> {
			Button btn = ReflectionHelpers.getField(h.manager().getTouchIMEContainer(), "btnHideWindow");
			h.touch(btn, btn.getWidth() / 2, btn.getHeight() / 2, 50);
		});
		start(null);
		// Five points 70 px apart, top to bottom at x 240, 20 ms apart.
		assertHides(() -> h.stroke(h.keyboardView(), new int[][] {{240, 20}, {240, 90}, {240, 160}, {240, 230}, {240, 290}}));
		start("IME_YLIME_PHONE");
		assertHides(() -> h.tapKey(-3));
		start(null);
		assertHides(() -> h.ime.onAppPrivateCommand("YULONG_IME_INPUTMETHOD_SHOWMENU", null));
		start(null);
		// Key -151 opens the list popup, which the broadcast must close along with the keyboard.
		h.tapKey(-151);
		PopupWindow list = ReflectionHelpers.getField(h.manager(), "popWindow");
		assertTrue(list.isShowing());
		assertHides(() -> h.activity.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)));
		assertFalse(list.isShowing());
	}
}
