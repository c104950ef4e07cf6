/*
 * Starts SettingsActivity as the launcher would and prints every top-level preference as key,
 * title, class name and stored value. When a png property is given, it also draws the activity's
 * decor view into a bitmap and writes it to that path as a PNG.
 */
package com.zenlalio.android.coolpadime;

import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Start command for the settings screen, outside the normal test run:
 * mvn -q test -Dtest=StartSettings [-Dpng=/path/settings.png]
 * Launches SettingsActivity as the launcher does, prints each preference with its stored value
 * and, given -Dpng, saves the screen as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartSettings
{
	@Test
	public void start() throws IOException
	{
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Runs pending main-thread work before the stored values are read.
		shadowOf(Looper.getMainLooper()).idle();

		// All stored values are read once. A key missing from the map prints "(not stored)", which
		// keeps an absent value apart from a stored null.
		Map<String, ?> stored = PreferenceManager.getDefaultSharedPreferences(activity).getAll();
		PreferenceScreen screen = activity.getPreferenceScreen();
		// Only the screen's direct children are listed; preferences nested inside a category or
		// sub-screen are not walked.
		for (int i = 0; i < screen.getPreferenceCount(); i++)
		{
			Preference pref = screen.getPreference(i);
			System.out.println(pref.getKey() + "  \"" + pref.getTitle() + "\"  " + pref.getClass().getSimpleName()
					+ "  = " + (stored.containsKey(pref.getKey()) ? stored.get(pref.getKey()) : "(not stored)"));
		}

		String strPath = System.getProperty("png");
		if (strPath != null)
		{
			// The decor view includes the window's action bar as well as the preference list.
			View decor = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			try (OutputStream out = new FileOutputStream(strPath))
			{
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screen " + bitmap.getWidth() + "x" + bitmap.getHeight() + " saved to " + strPath);
		}
	}
}
