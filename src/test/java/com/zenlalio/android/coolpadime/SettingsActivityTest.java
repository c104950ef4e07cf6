/*
 * Drives SettingsActivity under Robolectric with native graphics, working through its real views:
 * preference rows, dialog radio buttons, dialog buttons and seek bars. It then reads the preview
 * row back as pixels. Each test may first seed the default SharedPreferences, then starts the
 * activity, opens a dialog with clickPreference and acts on it. Finally it checks the stored keys
 * and whether the preview bitmap changed. The main looper is idled after every action because
 * clicks, dismissals and redraws are posted to it rather than run at once. thickness counts
 * non-background pixels down one column, so it can compare pen widths and pen types.
 */
package com.zenlalio.android.coolpadime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.HashSet;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ActionMenuView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.zenlalio.android.coolpadime.setting.ColorSeekbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The pen settings screen as the launcher starts it, driven through its views. The preview is
 * read as pixels: the English sample's crossbar crosses (160,130) and (5,5) is background.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsActivityTest
{
	/**
	 * Preference keys as the app stores them. Tapping COLOR opens the colour dialog, whose results
	 * land in COLOR_TYPE, SINGLE, FIRST, SECOND and the base x keys.
	 */
	private static final String COLOR = "setting_preference_colorpicker_key";
	private static final String TYPE = "setting_hw_pentype_key";
	private static final String WIDTH = "setting_hw_penwidth_key";
	private static final String COLOR_TYPE = "setting_hw_color_type_key";
	private static final String SINGLE = "setting_hw_color_single_key";
	private static final String FIRST = "setting_hw_color_double_first_key";
	private static final String SECOND = "setting_hw_color_double_second_key";

	private SettingsActivity mActivity;

	private static void idle()
	{
		// Robolectric's paused main looper keeps posted tasks queued until idled, so this runs
		// everything pending before the next check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static SharedPreferences prefs()
	{
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private void start()
	{
		// setup runs the activity through create, start and resume to visible, so the list has
		// laid-out rows to click and draw.
		mActivity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		idle();
	}

	/**
	 * Depth-first search that returns the first view of the given type, the root included, or null
	 * when there is none. Where several views match, child order decides which one is returned.
	 */
	private static <T extends View> T find(View view, Class<T> type)
	{
		if (type.isInstance(view))
		{
			return type.cast(view);
		}
		// The loop condition also acts as the ViewGroup check, so a leaf view skips the loop and
		// gives null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	private static void clickRow(ListView list, int nIndex)
	{
		// getChildAt takes an index among the rows on screen, so the adapter position is shifted
		// by the first visible position. The row must therefore be on screen.
		list.performItemClick(list.getChildAt(nIndex - list.getFirstVisiblePosition()), nIndex, list.getItemIdAtPosition(nIndex));
		idle();
	}

	/** Taps the preference's row and returns the dialog it opens. */
	private AlertDialog clickPreference(String strKey)
	{
		ListView list = mActivity.getListView();
		int nIndex = 0;
		// Rows are matched by identity with the Preference object, so the key must belong to a
		// preference that is shown in the list.
		while (list.getItemAtPosition(nIndex) != mActivity.findPreference(strKey))
		{
			nIndex++;
		}
		clickRow(list, nIndex);
		// The latest dialog Robolectric recorded is taken to be the one this click opened.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** A finger put down and lifted nX px from the bar's left edge; the bar's width is its right end. */
	private static void tap(View bar, float nX)
	{
		// Down and up at the same x, halfway down the bar and 100 ms apart, make a tap rather than
		// a drag.
		long nTime = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(nTime, nTime, MotionEvent.ACTION_DOWN, nX, bar.getHeight() / 2f, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(nTime, nTime + 100, MotionEvent.ACTION_UP, nX, bar.getHeight() / 2f, 0));
		idle();
	}

	private static void button(AlertDialog dialog, int nWhich)
	{
		dialog.getButton(nWhich).performClick();
		idle();
	}

	private static Bitmap draw(View view)
	{
		// The view must already be laid out, because a zero width or height makes createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	private Bitmap preview()
	{
		// The first row on screen is drawn as the preview.
		return draw(mActivity.getListView().getChildAt(0));
	}

	/** Height of the crossbar where it crosses x=160. */
	private static int thickness(Bitmap bitmap)
	{
		int nCount = 0;
		// Counts pixels at x=160 between y=100 and y=159 that differ from the background sampled
		// at (5,5). A crossbar 12 px high there gives 12, so a wider pen or a heavier pen type
		// gives a larger count.
		for (int y = 100; y < 160; y++)
		{
			nCount += bitmap.getPixel(160, y) != bitmap.getPixel(5, 5) ? 1 : 0;
		}
		return nCount;
	}

	private static void assertDefaults()
	{
		SharedPreferences p = prefs();
		// Pen type is kept as a string, the others as ints. 0xFFFF0000 is opaque red and
		// 0xFFFFFF00 opaque yellow; the base x values are bar positions stored beside the colours.
		assertEquals(9, p.getInt(WIDTH, -1));
		assertEquals("0", p.getString(TYPE, null));
		assertEquals(1, p.getInt(COLOR_TYPE, -1));
		assertEquals(0xFFFF0000, p.getInt(SINGLE, 0));
		assertEquals(0xFFFFFF00, p.getInt(FIRST, 0));
		assertEquals(0xFFFF0000, p.getInt(SECOND, 0));
		assertEquals(255, p.getInt("setting_hw_color_single_basex_key", -1));
		assertEquals(41, p.getInt("setting_hw_color_double_first_basex_key", -1));
		assertEquals(255, p.getInt("setting_hw_color_double_second_basex_key", -1));
	}

	@Test
	public void singleColourOkSavesAndRedraws()
	{
		start();
		AlertDialog dialog = clickPreference(COLOR);
		RadioButton single = dialog.findViewById(R.id.singleradio);
		RadioButton twin = dialog.findViewById(R.id.doubleradio);
		single.performClick();
		assertTrue(single.isChecked());
		assertFalse(twin.isChecked());
		ColorSeekbar bar = dialog.findViewById(R.id.colorseekbar_single);
		// Tapping the bar's right end picks black, as the swatch check below shows.
		tap(bar, bar.getWidth());
		assertEquals(Color.BLACK, draw(dialog.findViewById(R.id.single_colordraw)).getPixel(40, 25));
		button(dialog, AlertDialog.BUTTON_POSITIVE);
		// Colour type 0 stands for single colour, matching the radio button that was checked.
		assertEquals(0, prefs().getInt(COLOR_TYPE, -1));
		assertEquals(Color.BLACK, prefs().getInt(SINGLE, 0));
		// The bar's base x is stored next to the colour, so it must match what the bar reports
		// after the tap.
		assertEquals(bar.getPreferencesBaseX(), prefs().getInt("setting_hw_color_single_basex_key", -1));
		Bitmap shown = preview();
		// With a black pen the preview background is white, as
		// previewBackgroundWhiteOnlyForBlackPen also checks.
		assertEquals(Color.WHITE, shown.getPixel(5, 5));
		assertEquals(Color.BLACK, shown.getPixel(160, 130));
	}

	/** Each sixth of the bar ramps one channel: the middles of the second and fifth are yellow-green and violet. */
	@Test
	public void colourBarRampsEachSixth()
	{
		start();
		ColorSeekbar bar = clickPreference(COLOR).findViewById(R.id.colorseekbar_single);
		// 0x00FFFFFF / 4 is 4194303 by integer division, 1.5 sixths along the bar, which is the
		// middle of the second sixth. Times 3 gives 12582909, 4.5 sixths along, the middle of the
		// fifth.
		bar.setProgress(0x00FFFFFF / 4);
		assertEquals(Color.rgb(129, 255, 0), bar.getSeekbarColor());
		bar.setProgress(0x00FFFFFF / 4 * 3);
		assertEquals(Color.rgb(126, 0, 255), bar.getSeekbarColor());
	}

	@Test
	public void doubleColourOkSavesAndRedraws()
	{
		// Seeding single colour first means that switching to double must change both the swatch
		// and the saved preview.
		prefs().edit().putInt(COLOR_TYPE, 0).commit();
		start();
		Bitmap before = preview();
		AlertDialog dialog = clickPreference(COLOR);
		RadioButton single = dialog.findViewById(R.id.singleradio);
		RadioButton twin = dialog.findViewById(R.id.doubleradio);
		twin.performClick();
		assertFalse(single.isChecked());
		View swatch = dialog.findViewById(R.id.double_colordraw);
		Bitmap swatchBefore = draw(swatch);
		ColorSeekbar bar1 = dialog.findViewById(R.id.colorseekbar_double1);
		ColorSeekbar bar2 = dialog.findViewById(R.id.colorseekbar_double2);
		// The first bar is tapped a tenth of the way along and the second at its right end, which
		// gives black.
		tap(bar1, bar1.getWidth() / 10f);
		tap(bar2, bar2.getWidth());
		assertFalse(swatchBefore.sameAs(draw(swatch)));
		button(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, prefs().getInt(COLOR_TYPE, -1));
		// The first colour is compared with whatever the bar reports, not with a fixed value.
		assertEquals(bar1.getSeekbarColor(), prefs().getInt(FIRST, 0));
		assertEquals(Color.BLACK, prefs().getInt(SECOND, 0));
		assertFalse(before.sameAs(preview()));
	}

	@Test
	public void cancelStoresNothing()
	{
		start();
		Bitmap before = preview();
		AlertDialog dialog = clickPreference(COLOR);
		((RadioButton) dialog.findViewById(R.id.singleradio)).performClick();
		ColorSeekbar bar = dialog.findViewById(R.id.colorseekbar_single);
		tap(bar, bar.getWidth());
		button(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		// After a cancel only the two keys written at first start exist, the same set
		// defaultsAgree finds, so no colour key was written.
		assertEquals(new HashSet<>(Arrays.asList(TYPE, WIDTH)), prefs().getAll().keySet());
		assertTrue(before.sameAs(preview()));
	}

	@Test
	public void penTypeListStoresAndRedraws()
	{
		start();
		Bitmap before = preview();
		AlertDialog dialog = clickPreference(TYPE);
		// Row 1 is the second pen type, stored as "1". Choosing a row closes the list dialog at
		// once, with no OK button.
		clickRow(dialog.getListView(), 1);
		assertFalse(dialog.isShowing());
		assertEquals("1", prefs().getString(TYPE, null));
		assertTrue(thickness(preview()) > thickness(before));
	}

	@Test
	public void penWidthBarStoresAndRedraws()
	{
		start();
		Bitmap before = preview();
		SeekBar bar = find(mActivity.getListView(), SeekBar.class);
		// Tapping the right end of the width bar sets the maximum width, which is 20.
		tap(bar, bar.getWidth());
		assertEquals(20, prefs().getInt(WIDTH, -1));
		assertTrue(thickness(preview()) > thickness(before));
	}

	@Test
	public void restoreDefaultsPutsEveryPenSettingBack()
	{
		// Every pen setting is seeded with a non-default value, so restoring the defaults must
		// change each one.
		prefs().edit().putInt(WIDTH, 20).putString(TYPE, "1").putInt(COLOR_TYPE, 0).putInt(SINGLE, Color.BLUE)
				.putInt(FIRST, Color.GREEN).putInt(SECOND, Color.BLUE).putInt("setting_hw_color_single_basex_key", 7)
				.putInt("setting_hw_color_double_first_basex_key", 7).putInt("setting_hw_color_double_second_basex_key", 7).commit();
		start();
		Bitmap before = preview();
		ActionMenuView menuBar = find(mActivity.getWindow().getDecorView(), ActionMenuView.class);
		// The last child of the action menu bar is clicked as the overflow button. Its popup menu
		// opens in a window of its own.
		menuBar.getChildAt(menuBar.getChildCount() - 1).performClick();
		idle();
		// The popup is taken to be the last root window registered with WindowManagerGlobal.
		String[] windows = WindowManagerGlobal.getInstance().getViewRootNames();
		ListView menu = find(WindowManagerGlobal.getInstance().getRootView(windows[windows.length - 1]), ListView.class);
		assertEquals(mActivity.getString(R.string.defaultset_title), menu.getAdapter().getItem(0).toString());
		clickRow(menu, 0);
		assertDefaults();
		assertFalse(before.sameAs(preview()));
	}

	/** First start stores the XML defaults; an untouched colour dialog then stores the rest. */
	@Test
	public void defaultsAgree()
	{
		start();
		// Only pen type and width are stored when the activity first starts; the colour keys are
		// still absent.
		assertEquals(new HashSet<>(Arrays.asList(TYPE, WIDTH)), prefs().getAll().keySet());
		// The default yellow-to-red gradient: full red, no blue.
		assertEquals(0xFFFF0000, preview().getPixel(160, 130) & 0xFFFF00FF);
		AlertDialog dialog = clickPreference(COLOR);
		// With no colour type stored, the dialog opens with double colour checked.
		assertTrue(((RadioButton) dialog.findViewById(R.id.doubleradio)).isChecked());
		button(dialog, AlertDialog.BUTTON_POSITIVE);
		assertDefaults();
	}

	/** Type 0 is single colour, any other stored value opens as double and is saved as 1. */
	@Test
	public void colourTypeZeroIsSingleOthersDouble()
	{
		// Type 2 is neither 0 nor 1, so it opens as double colour. The single colour and its base
		// x are still loaded and survive the save unchanged.
		prefs().edit().putInt(COLOR_TYPE, 2).putInt(SINGLE, 0xFF123456).putInt("setting_hw_color_single_basex_key", 123).commit();
		start();
		AlertDialog dialog = clickPreference(COLOR);
		assertTrue(((RadioButton) dialog.findViewById(R.id.doubleradio)).isChecked());
		assertFalse(((RadioButton) dialog.findViewById(R.id.singleradio)).isChecked());
		assertEquals(0xFF123456, draw(dialog.findViewById(R.id.single_colordraw)).getPixel(40, 25));
		button(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, prefs().getInt(COLOR_TYPE, -1));
		assertEquals(0xFF123456, prefs().getInt(SINGLE, 0));
		assertEquals(123, prefs().getInt("setting_hw_color_single_basex_key", -1));
		// Changed in the preferences without restarting the activity; reopening the dialog reads
		// the new type.
		prefs().edit().putInt(COLOR_TYPE, 0).commit();
		dialog = clickPreference(COLOR);
		assertTrue(((RadioButton) dialog.findViewById(R.id.singleradio)).isChecked());
		assertFalse(((RadioButton) dialog.findViewById(R.id.doubleradio)).isChecked());
	}

	/** The background turns white only when every colour in use is pure black. */
	@Test
	public void previewBackgroundWhiteOnlyForBlackPen()
	{
		// Colour type 1 uses FIRST and SECOND. A red second colour keeps the background black even
		// though the single colour is black.
		prefs().edit().putInt(COLOR_TYPE, 1).putInt(FIRST, Color.BLACK).putInt(SECOND, Color.RED).putInt(SINGLE, Color.BLACK).commit();
		start();
		assertEquals(Color.BLACK, preview().getPixel(5, 5));
		prefs().edit().putInt(SECOND, Color.BLACK).commit();
		// The activity is started again so the preview is rebuilt from the new second colour.
		start();
		assertEquals(Color.WHITE, preview().getPixel(5, 5));
	}
}
