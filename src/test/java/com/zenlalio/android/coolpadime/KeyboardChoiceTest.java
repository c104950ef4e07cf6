/*
 * Checks which keyboard type the IME opens for a field. The input class or variation, or a
 * recognised private IME option, picks a fixed type; plain text falls back to the remembered
 * Chinese or English type, chosen by the default locale. Before each test, setUp stores the
 * remembered types 5 and 16, and restoreLocale puts the default locale back afterwards because
 * Locale.setDefault changes it for the whole process. typeFor starts a fresh field through the
 * base class helper and reads back the manager's current type.
 */
package com.zenlalio.android.coolpadime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Locale;

import android.preference.PreferenceManager;
import android.text.InputType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyboardChoiceTest extends ImeTestCase
{
	private static final int TEXT = InputType.TYPE_CLASS_TEXT;
	private static final int NUMBER = InputType.TYPE_CLASS_NUMBER;

	/**
	 * Captured when the test instance is built, before any test changes the default locale, so the
	 * After method has the original to restore.
	 */
	private final Locale mLocale = Locale.getDefault();
	/** Remembered Chinese type 5 and English type 16, as a previous run saved them. */
	@Before
	public void setUp()
	{
		// commit writes synchronously, so both remembered types are in place before the IME is
		// first started.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("setting_chinese_ime_key", 5).putInt("setting_english_ime_key", 16).commit();
	}

	@After
	public void restoreLocale()
	{
		Locale.setDefault(mLocale);
	}

	private int typeFor(int inputType, String privateImeOptions)
	{
		start(inputType, 0, privateImeOptions);
		return h.manager().getCurTouchIMEType();
	}

	@Test
	public void fieldPicksTheKeyboard()
	{
		assertEquals(11, typeFor(TEXT, "IME_YLIME_PHONE"));
		assertEquals(7, typeFor(NUMBER, null));
		assertEquals(7, typeFor(InputType.TYPE_CLASS_DATETIME, null));
		assertEquals(11, typeFor(InputType.TYPE_CLASS_PHONE, null));
		assertEquals(8, typeFor(TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, null));
		assertEquals(8, typeFor(TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, null));
		assertEquals(10, typeFor(TEXT | InputType.TYPE_TEXT_VARIATION_URI, null));
		assertEquals(9, typeFor(TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, null));
		// Under the starting locale plain text gets the remembered English type 16. Simplified
		// Chinese gets the remembered Chinese type 5, but Traditional Chinese gets 2 instead.
		assertEquals(16, typeFor(TEXT, null));
		Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
		assertEquals(5, typeFor(TEXT, null));
		Locale.setDefault(Locale.TRADITIONAL_CHINESE);
		assertEquals(2, typeFor(TEXT, null));
	}

	/** Each type saves as a private option; reading it back gives the type, but 12 reads as 10 and 13, 14 as 9. */
	@Test
	public void savedPrivateOptionReadsBackManyToOne()
	{
		// back[t] is the type expected when saved type t is read back. Index 0 is a filler because
		// type 0 has no option, as the null check shows. Entries 12, 13 and 14 are 10, 9 and 9.
		int[] back = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 10, 9, 9, 15, 16};
		typeFor(NUMBER, null);
		assertNull(h.manager().getEditorInfoTypeFromTouchIMEType(0));
		// Every option is fed to a number field, which alone would give 7. A matching read-back
		// therefore shows that the option, not the field class, chose the keyboard.
		for (int t = 1; t <= 16; t++)
			assertEquals("type " + t, back[t], typeFor(NUMBER, h.manager().getEditorInfoTypeFromTouchIMEType(t)));
		// The language options override the number field with the types remembered in setUp.
		// IME_YLIME_OTHER leaves the field's number keyboard.
		assertEquals(5, typeFor(NUMBER, "IME_YLIME_CHINESE"));
		assertEquals(16, typeFor(NUMBER, "IME_YLIME_ENGLISH"));
		assertEquals(7, typeFor(NUMBER, "IME_YLIME_OTHER"));
	}
}
