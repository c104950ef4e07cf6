/*
 * Drives each engine-backed keyboard from keys to committed text: qwerty and nine-key pinyin,
 * stroke keys, smart and nine-key English, handwriting, the user dictionary broadcast and
 * candidate paging. Keys are tapped by their codes. Candidates are read from the native engine's
 * page buffer and chosen by tapping the candidate bar, and the engine state is read through the
 * manager. The start helper gives a plain text field with the chosen keyboard in
 * privateImeOptions.
 */
package com.zenlalio.android.coolpadime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.text.InputType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each keyboard that runs through the input engine types through its candidates.
 */
@RunWith(RobolectricTestRunner.class)
public class InputEngineTest extends ImeTestCase
{

	private void start(String privateImeOptions)
	{
		start(InputType.TYPE_CLASS_TEXT, 0, privateImeOptions);
	}

	private void type(String strKeys)
	{
		for (char c : strKeys.toCharArray())
			h.tapKey(c);
	}

	private boolean shows(String strCandidate)
	{
		return Arrays.asList(h.candidates()).contains(strCandidate);
	}

	@Test
	public void qwertyPinyinComposesAndCommits()
	{
		start("IME_YLIME_PINYIN");
		type("nihao");
		assertEquals("nihao", h.composing());
		assertEquals("你好", h.candidates()[0]);
		h.tapCandidate(0);
		assertEquals("你好", h.text());
		assertEquals("", h.composing());

		// Delete shortens the spelling, Enter commits the letters, then delete works on the field.
		type("ni");
		h.tapKey(-207);
		assertEquals("n", h.composing());
		h.tapKey(10);
		assertEquals("你好n", h.text());
		h.tapKey(-207);
		assertEquals("你好", h.text());
	}

	@Test
	public void nineKeyPinyinSpellingsChooseTheCandidates()
	{
		start("IME_YLIME_KEYPINYIN");
		// Keys 6 and 4 give a row of spellings with ni marked; the second spelling, mi, is tapped
		// below.
		type("64");
		assertEquals("ni", h.manager().getYLCandidateView().getCandidateviewText());
		assertTrue(shows("你"));
		h.tapSpelling(1);
		assertEquals("mi", h.manager().getYLCandidateView().getCandidateviewText());
		assertTrue(shows("米"));
		assertFalse(shows("你"));
		h.tapCandidate(0);
		assertEquals("米", h.text());
		// After the commit the bar is hidden or has no marked item, so getCandidateviewText gives
		// null.
		assertNull(h.manager().getYLCandidateView().getCandidateviewText());
	}

	@Test
	public void strokeKeysGiveCandidates()
	{
		start("IME_YLIME_KEYSTROKE");
		type("12");
		assertEquals("十", h.candidates()[0]);
		h.tapCandidate(0);
		assertEquals("十", h.text());
	}

	@Test
	public void englishWordsFromLettersAndDigits()
	{
		start("IME_YLIME_SMARTENGLISH");
		type("hell");
		assertTrue(shows("hello"));
		// Taps whichever cell holds hello instead of assuming its place; shows has already made
		// sure it is there.
		h.tapCandidate(Arrays.asList(h.candidates()).indexOf("hello"));
		assertEquals("hello", h.text());

		start("IME_YLIME_KEYENGLISH");
		// Nine-key digits, one press for each letter of hello.
		type("43556");
		assertEquals("hello", h.candidates()[0]);
		h.tapCandidate(0);
		assertEquals("hello", h.text());
	}

	@Test
	public void handwritingRecognisesReplacesAndDeletes()
	{
		start("IME_YLIME_HANDWRITE");
		// A left-to-right horizontal stroke across the overlay.
		h.stroke(h.overlay(), new int[][] {{100, 200}, {150, 200}, {200, 200}, {250, 200}, {300, 200}});
		// Lets 600 ms of looper time pass, so delayed recognition work runs before the text is
		// read.
		h.waitMs(600);
		assertEquals("一", h.text());
		// The second row shows the recognised characters from cell 5 on: the second one replaces.
		h.tapCandidate(6);
		assertEquals("十", h.text());
		// Right to left is the delete gesture.
		h.stroke(h.overlay(), new int[][] {{300, 200}, {250, 200}, {200, 200}, {150, 200}});
		h.waitMs(600);
		assertEquals("", h.text());
	}

	@Test
	public void handwritingAssociationsFitTheFirstPage()
	{
		start("IME_YLIME_HANDWRITE");
		// 不, stroke by stroke: across, down-left, down, dot.
		h.stroke(h.overlay(), new int[][] {{100, 200}, {150, 200}, {200, 200}, {250, 200}, {300, 200}});
		h.stroke(h.overlay(), new int[][] {{220, 220}, {190, 250}, {160, 280}, {130, 310}});
		h.stroke(h.overlay(), new int[][] {{200, 240}, {200, 290}, {200, 340}, {200, 390}});
		h.stroke(h.overlay(), new int[][] {{240, 260}, {250, 270}, {260, 280}});
		h.waitMs(600);
		// Cell 5 is the first recognised character on the second row.
		h.tapCandidate(5);
		assertEquals("不", h.text());
		// Its five associations fill both rows of page 0, so the next-page cell opens no page.
		assertEquals(5, h.candidates().length);
		h.tapCandidate(4);
		// Stays at state 0, the state that candidatePagesOpenTheMoreKeyboard returns to after
		// paging.
		assertEquals(0, h.manager().getTouchIMEEngine().getTouchEngineState());
	}

	@Test
	public void userDictionaryWordsComeAndGo() throws Exception
	{
		// Deleted first, so the file read at the end is the one this run's shutdown writes.
		File udb = new File(RuntimeEnvironment.getApplication().getFilesDir(), "yulong_udb.dat");
		udb.delete();
		start("IME_YLIME_PINYIN");
		Intent intent = new Intent("yulong.intent.action.COOLPADIME_USER_DICTIONARY");
		// Type 0 adds the word; further down, type 1 removes it again.
		intent.putExtra("COOLPAD_DICTIONARY_TYPE", 0).putExtra("COOLPAD_DICTIONARY_WORD", "你我");
		// Another app, without the dictionary permission, changes nothing.
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.sender";
		other.applicationInfo = new ApplicationInfo();
		other.applicationInfo.packageName = other.packageName;
		// Installed so createPackageContext finds the package and the broadcast is sent from it.
		shadowOf(h.ime.getPackageManager()).installPackage(other);
		h.ime.createPackageContext(other.packageName, 0).sendBroadcast(intent);
		h.idle();
		type("niwo");
		assertFalse(shows("你我"));
		// Enter commits the spelling as letters, clearing it before the next try.
		h.tapKey(10);

		h.ime.sendBroadcast(intent);
		h.idle();
		type("niwo");
		assertTrue(shows("你我"));
		h.tapKey(10);

		// putExtra overwrites the type in the same intent, so only the action changes.
		h.ime.sendBroadcast(intent.putExtra("COOLPAD_DICTIONARY_TYPE", 1));
		h.idle();
		type("niwo");
		assertFalse(shows("你我"));

		// Shutdown writes the user words, the first start's dictionary among them.
		h.ime.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		h.idle();
		String strSaved = new String(Files.readAllBytes(udb.toPath()), StandardCharsets.UTF_8);
		assertTrue(strSaved.contains("谢谢"));
		assertFalse(strSaved.contains("你我"));
	}

	@Test
	public void candidatePagesOpenTheMoreKeyboard()
	{
		start("IME_YLIME_PINYIN");
		type("shi");
		// Cell 4 is the next-page cell. Here it moves the engine to state 1 and puts up the more
		// keyboard.
		h.tapCandidate(4);
		assertEquals(1, h.manager().getTouchIMEEngine().getTouchEngineState());
		assertEquals(R.drawable.touchpy_more, shadowOf(h.keyboardView().getBackground()).getCreatedFromResId());
		// -204 goes back to state 0 and the pinyin keyboard.
		h.tapKey(-204);
		assertEquals(0, h.manager().getTouchIMEEngine().getTouchEngineState());
		assertEquals(R.drawable.touchpy, shadowOf(h.keyboardView().getBackground()).getCreatedFromResId());

		h.tapCandidate(4);
		// Space also leaves state 1.
		h.tapKey(32);
		assertEquals(0, h.manager().getTouchIMEEngine().getTouchEngineState());
	}
}
