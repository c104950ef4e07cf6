/*
 * Builds an activity with a focused EditText, then creates CoolpadIME with Robolectric. In the
 * order the system would, it attaches the IME with a binder token, binds and starts input on the
 * field's connection, and shows the window. Helpers then send touch events to the IME's views at
 * computed positions, run the main looper and read results from the field, the manager singleton
 * and the native engine. Every touch helper ends with idle, so posted work and the window position
 * are settled before a test reads state.
 */
package com.zenlalio.android.coolpadime;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.Keyboard;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ImeTracker;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import com.android.internal.infra.AndroidFuture;
import com.android.internal.inputmethod.IInputMethodPrivilegedOperations;
import com.android.internal.inputmethod.InputMethodPrivilegedOperations;
import com.zenlalio.android.coolpadime.nativeengine.InputEngineNative;
import com.zenlalio.android.coolpadime.touchime.TouchCandiView;
import com.zenlalio.android.coolpadime.touchime.TouchIMEManager;
import com.zenlalio.android.coolpadime.touchime.TouchInputView;
import com.zenlalio.android.coolpadime.touchime.YLCandidateView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the host: starts CoolpadIME as the system does on a real EditText, and taps its views.
 */
public class ImeHarness
{
	public interface FieldSetup
	{
		void apply(EditText field);
	}

	public final Activity activity;
	public final EditText field;
	/**
	 * Kept so finish can destroy the service, which ImeTestCase relies on to start each IME
	 * afresh.
	 */
	public final ServiceController<CoolpadIME> controller;
	public final CoolpadIME ime;
	/**
	 * The IME's framework interface. The hide request below posts back through it.
	 */
	private final InputMethod inputMethod;

	public ImeHarness(FieldSetup setup)
	{
		ActivityController<Activity> activityController = Robolectric.buildActivity(Activity.class).setup();
		activity = activityController.get();
		field = new EditText(activity);
		// The setup runs before the field is shown and focused, so its input type and options are
		// in place when the connection is created.
		setup.apply(field);
		activity.setContentView(field);
		field.requestFocus();

		controller = Robolectric.buildService(CoolpadIME.class).create();
		ime = controller.get();
		// Marks the IME's controller as attached to a display area, set by field name.
		ReflectionHelpers.setField(ReflectionHelpers.getField(ime, "mController"), "mAttachedToDisplayArea", 1);
		inputMethod = (InputMethod) ime.onCreateInputMethodInterface();
		Binder binder = new Binder();
		// The same binder is both the window token here and the binding token in startInput.
		inputMethod.attachToken(binder);
		// As the system does, a request of the IME to hide itself hides its window.
		InputMethodPrivilegedOperations ops = ReflectionHelpers.getField(ime, "mPrivOps");
		ops.set(new IInputMethodPrivilegedOperations.Default()
		{
			@Override
			public void hideMySoftInput(ImeTracker.Token token, int flags, int reason, AndroidFuture future)
			{
				// Completes the request's future, then posts the hide so it runs on a later looper
				// turn instead of inside the IME's own call.
				future.complete(null);
				new Handler(Looper.getMainLooper()).post(() -> inputMethod.hideSoftInputWithToken(flags, null, binder, null));
			}
		});
		startInput(binder);
		ime.showWindow(true);
		// The field's window keeps the focus while the IME window shows, so key events reach it.
		activityController.windowFocusChanged(true);
		// Runs what startup posted before the test begins.
		idle();
	}

	private void startInput(Binder binder)
	{
		EditorInfo editorInfo = new EditorInfo();
		// The field fills editorInfo with its input type, imeOptions and private options while it
		// creates the connection. startInput then hands that same object to the IME.
		InputConnection ic = field.onCreateInputConnection(editorInfo);
		inputMethod.bindInput(new InputBinding(ic, binder, 0, 0));
		inputMethod.startInput(ic, editorInfo);
	}

	/** A field of the given kind: inputType, imeOptions and privateImeOptions. */
	public static ImeHarness start(int inputType, int imeOptions, String privateImeOptions)
	{
		return new ImeHarness(f -> {
			f.setInputType(inputType);
			f.setImeOptions(imeOptions);
			f.setPrivateImeOptions(privateImeOptions);
		});
	}

	public void finish()
	{
		controller.destroy();
	}

	public void idle()
	{
		// Runs everything due now on the main looper without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
		// As the window manager would, the IME window sits at the bottom of the screen.
		View root = manager().getTouchIMEContainer().getRootView();
		Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
		if (attachInfo != null)
		{
			// The top is the screen height minus the root's height: an 800 px screen and a 300 px
			// window put the top at 500. Before the root is attached there is no attach info, and
			// nothing is set.
			ReflectionHelpers.setField(attachInfo, "mWindowTop",
					root.getResources().getDisplayMetrics().heightPixels - root.getHeight());
		}
	}

	public void waitMs(long ms)
	{
		// Moves the looper clock on by ms and runs the delayed work that falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	public TouchIMEManager manager()
	{
		// A process-wide singleton, which is why ImeTestCase finishes one IME before it starts the
		// next.
		return TouchIMEManager.getInstance();
	}

	public TouchInputView keyboardView()
	{
		return manager().getTouchInputView();
	}

	public Keyboard.Key key(int code)
	{
		for (Keyboard.Key key : keyboardView().getKeyboard().getKeys())
		{
			if (key.codes[0] == code)
				return key;
		}
		// Fails the test when the current keyboard lacks the code, and names the keyboard type.
		throw new AssertionError("no key " + code + " on type " + manager().getCurTouchIMEType());
	}

	/** Taps the key whose first code is code, at its centre. */
	public void tapKey(int code)
	{
		// 50 ms between down and up, where longPressKey holds for 1000 ms.
		pressKey(code, 50);
	}

	public void longPressKey(int code)
	{
		pressKey(code, 1000);
	}

	/** Taps the key that types strText. */
	public void tapText(String strText)
	{
		for (Keyboard.Key key : keyboardView().getKeyboard().getKeys())
		{
			// contentEquals compares characters whatever the CharSequence's class. The first
			// matching key is used.
			if (key.text != null && strText.contentEquals(key.text))
			{
				touchKey(key, 50);
				return;
			}
		}
		throw new AssertionError("no key " + strText);
	}

	private void pressKey(int code, long ms)
	{
		touchKey(key(code), ms);
	}

	private void touchKey(Keyboard.Key key, long ms)
	{
		TouchInputView view = keyboardView();
		// Undoes the view's vertical correction of 5 px, so the touch lands on the key's centre.
		touch(view, key.x + key.width / 2, key.y + key.height / 2 + view.getPaddingTop() - 5, ms);
	}

	/** A tap (down, ms later up) at x, y of the view. */
	public void touch(View view, float x, float y, long ms)
	{
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		waitMs(ms);
		// The up keeps the down time, so the two events form one gesture.
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** One stroke through the points, a move every 20 ms. */
	public void stroke(View view, int[][] points)
	{
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i < points.length; i++)
		{
			// The first point is the down, the last the up, and those between are moves. A single
			// point sends only a down.
			int action = i == 0 ? MotionEvent.ACTION_DOWN
					: i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
					points[i][0], points[i][1], 0));
			// Waits 20 ms after every point, the last one included.
			waitMs(20);
		}
	}

	/**
	 * Draws the candidate bar as the window would, so its cells are laid out, and taps cell n
	 * (on page 0, cell 4 is the next-page cell).
	 */
	public void tapCandidate(int n)
	{
		TouchCandiView view = manager().getTouchCandiView();
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		int[] baseX = ReflectionHelpers.getField(view, "mSelIndexBaseX");
		int[] baseY = ReflectionHelpers.getField(view, "mSelIndexBaseY");
		int nWidth = ReflectionHelpers.getField(view, "mWordWidth");
		int nHeight = ReflectionHelpers.getField(view, "mWordHeight");
		// Touches the centre of cell n: its base x and y plus half the shared word width and
		// height.
		touch(view, baseX[n] + nWidth / 2, baseY[n] + nHeight / 2, 50);
	}

	/** Taps item n of the 9-key spelling bar. */
	public void tapSpelling(int n)
	{
		YLCandidateView view = manager().getYLCandidateView();
		float x = 0;
		for (int i = 0; i < n; i++)
		{
			// Adds up the widths of the items before n through the private getItemWidth, the same
			// walk the view uses to find the cell hit.
			x += (Float) ReflectionHelpers.callInstanceMethod(view, "getItemWidth",
					ReflectionHelpers.ClassParameter.from(int.class, i));
		}
		// 2 px into cell n and at half its height. Every cell is at least 2 × ITEM_PADDING wide,
		// so the touch lands inside it.
		touch(view, x + 2, view.getHeight() / 2, 50);
	}

	/** The handwriting overlay, shown over the screen while the handwriting keyboard is up. */
	public View overlay()
	{
		return ReflectionHelpers.getField(manager().getTouchIMEContainer(), "screenView");
	}

	public String text()
	{
		return field.getText().toString();
	}

	public String composing()
	{
		return manager().mComposingView.getComposingText();
	}

	/** The candidates the candidate bar shows, from the engine's page buffer. */
	public String[] candidates()
	{
		String strPage = InputEngineNative.getPageBuffer();
		int nCount = InputEngineNative.getPageBufferCount();
		if (strPage == null || nCount == 0)
			return new String[0];
		// Candidates are separated by NUL characters. Only the first nCount are kept, or fewer if
		// the split finds fewer, and split drops trailing empty strings.
		String[] all = strPage.split("\0");
		return java.util.Arrays.copyOf(all, Math.min(nCount, all.length));
	}
}
