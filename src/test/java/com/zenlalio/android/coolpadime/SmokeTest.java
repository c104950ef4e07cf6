package com.zenlalio.android.coolpadime;

import static org.junit.Assert.assertEquals;

import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest
{
	@Test
	public void englishLetters()
	{
		ImeHarness h = ImeHarness.start(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_DONE, "IME_YLIME_LETTER");
		assertEquals(15, h.manager().getCurTouchIMEType());
		h.tapKey('h');
		h.tapKey('i');
		assertEquals("hi", h.text());
		h.finish();
	}
}
