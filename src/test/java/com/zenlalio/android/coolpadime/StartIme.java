/*
 * Runs the IME from the command line through the test runner. It reads the field and actions
 * system properties, starts the harness on a matching field with the Done action, and replays each
 * action in order. It then prints the keyboard type, field text, composing text, candidates and
 * any spelling. When png is set, it also saves the whole IME window as an image.
 */
package com.zenlalio.android.coolpadime;

import java.io.FileOutputStream;
import java.io.IOException;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the IME in a text field, as Android would start it, then the user's actions.
 * mvn test -Dtest=StartIme -Dfield=IME_YLIME_PINYIN -Dactions="110 105 104 97 111 c0" [-Dpng=ime.png]
 * field: an IME_YLIME_* option, or text, number, phone, password, email, uri.
 * actions: <code> taps that key, L<code> long-presses it, c<n> taps candidate cell n, p<n> taps
 * spelling n, s<x,y;x,y;...> draws a stroke on the handwriting overlay, w<ms> lets time pass.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartIme
{
	@Test
	public void start() throws IOException
	{
		// Unknown field names, including every IME_YLIME_ option, keep the plain text class. An
		// IME_YLIME_ value is passed on separately as the private option.
		String strField = System.getProperty("field", "text");
		int nType = InputType.TYPE_CLASS_TEXT;
		switch (strField)
		{
			case "number":   nType = InputType.TYPE_CLASS_NUMBER; break;
			case "phone":    nType = InputType.TYPE_CLASS_PHONE; break;
			// Password, email and uri add their variation to TYPE_CLASS_TEXT, while number and
			// phone replace the class.
			case "password": nType |= InputType.TYPE_TEXT_VARIATION_PASSWORD; break;
			case "email":    nType |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS; break;
			case "uri":      nType |= InputType.TYPE_TEXT_VARIATION_URI; break;
		}
		ImeHarness h = ImeHarness.start(nType, EditorInfo.IME_ACTION_DONE,
				strField.startsWith("IME_YLIME_") ? strField : null);

		// Splitting an empty property gives a single empty string, which the next line skips.
		for (String strAction : System.getProperty("actions", "").trim().split("\\s+"))
		{
			if (strAction.isEmpty())
				continue;
			// For a plain key code this argument is not used, because the default branch parses
			// the whole action.
			String strArg = strAction.substring(1);
			// Any action not starting with L, c, p, w or s is read as a key code, so "-106" taps
			// key -106. Any other text makes parseInt throw NumberFormatException.
			switch (strAction.charAt(0))
			{
				case 'L': h.longPressKey(Integer.parseInt(strArg)); break;
				case 'c': h.tapCandidate(Integer.parseInt(strArg)); break;
				case 'p': h.tapSpelling(Integer.parseInt(strArg)); break;
				case 'w': h.waitMs(Long.parseLong(strArg)); break;
				case 's':
					// "s10,20;30,40" becomes the stroke {{10,20},{30,40}}, with spaces around each
					// number trimmed.
					String[] points = strArg.split(";");
					int[][] stroke = new int[points.length][];
					for (int i = 0; i < points.length; i++)
					{
						String[] xy = points[i].split(",");
						stroke[i] = new int[] {Integer.parseInt(xy[0].trim()), Integer.parseInt(xy[1].trim())};
					}
					h.stroke(h.overlay(), stroke);
					break;
				default: h.tapKey(Integer.parseInt(strAction));
			}
		}

		System.out.println("keyboard:   type " + h.manager().getCurTouchIMEType());
		System.out.println("field:      " + h.text());
		System.out.println("composing:  " + h.composing());
		System.out.println("candidates: " + String.join(" | ", h.candidates()));
		String strSpelling = h.manager().getYLCandidateView().getCandidateviewText();
		// The spelling line is printed only when the candidate view has text.
		if (strSpelling != null)
			System.out.println("spelling:   " + strSpelling);

		String strPng = System.getProperty("png");
		if (strPng != null)
		{
			// The root view of the IME container is drawn so the whole window appears. PNG is
			// lossless, so the quality argument of 100 has no effect.
			View root = h.manager().getTouchIMEContainer().getRootView();
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(strPng))
			{
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("png:        " + strPng);
		}
		// Called last, after all printing and drawing has read the running IME.
		h.finish();
	}
}
