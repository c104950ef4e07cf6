package com.zenlalio.android.coolpadime;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.inputmethod.ImeTracker;
import android.view.inputmethod.InputMethod;
import android.widget.Button;
import android.widget.PopupWindow;

import com.android.internal.infra.AndroidFuture;
import com.android.internal.inputmethod.IInputMethodPrivilegedOperations;
import com.android.internal.inputmethod.InputMethodPrivilegedOperations;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HidingTest
{
	private ImeHarness h;

	@After
	public void tearDown()
	{
		if (h != null)
			h.finish();
	}

	/** Starts a field whose host hides the input method when it asks, as the system does. */
	private void start(String privateImeOptions)
	{
		if (h != null)
			h.finish();
		h = ImeHarness.start(InputType.TYPE_CLASS_TEXT, 0, privateImeOptions);
		InputMethodPrivilegedOperations ops = ReflectionHelpers.getField(h.ime, "mPrivOps");
		ops.set(new IInputMethodPrivilegedOperations.Default()
		{
			@Override
			public void hideMySoftInput(ImeTracker.Token token, int flags, int reason, AndroidFuture future)
			{
				future.complete(null);
				InputMethod im = (InputMethod) h.ime.onCreateInputMethodInterface();
				new Handler(Looper.getMainLooper()).post(() -> im.hideSoftInputWithToken(flags, null, new Binder(), null));
			}
		});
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
		assertHides(() -> h.stroke(h.keyboardView(), new int[][] {{240, 20}, {240, 90}, {240, 160}, {240, 230}, {240, 290}}));
		start("IME_YLIME_PHONE");
		assertHides(() -> h.tapKey(-3));
		start(null);
		assertHides(() -> h.ime.onAppPrivateCommand("YULONG_IME_INPUTMETHOD_SHOWMENU", null));
		start(null);
		h.tapKey(-151);
		PopupWindow list = ReflectionHelpers.getField(h.manager(), "popWindow");
		assertTrue(list.isShowing());
		assertHides(() -> h.activity.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)));
		assertFalse(list.isShowing());
	}
}
