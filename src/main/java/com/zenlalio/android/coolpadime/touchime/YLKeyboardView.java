/*
 * Extends KeyboardView in three ways. A long press goes to the listener when it implements the
 * nested interface. Touches are moved down by the stored vertical correction before the framework
 * sees them, and the top padding shifts the key area. The key preview popup is reached through
 * reflection on a private field of KeyboardView so it can be closed at once.
 */
package com.zenlalio.android.coolpadime.touchime;

import java.lang.reflect.Field;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.PopupWindow;

/**
 * The framework keyboard view with a listener that also hears long presses, a vertical
 * correction and top padding that take effect, and a way to drop the key preview.
 */
public class YLKeyboardView extends KeyboardView
{
	/**
	 * Adds the long press: true means handled, and the key's release then sends nothing.
	 */
	public interface OnKeyboardActionListener extends KeyboardView.OnKeyboardActionListener
	{
		boolean onLongPress(Keyboard.Key key);
	}

	private int mVerticalCorrection = 0;

	public YLKeyboardView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public YLKeyboardView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * Called by the framework view while a key is held; it then aborts the key on true.
	 */
	@Override
	protected boolean onLongPress(Keyboard.Key key)
	{
		KeyboardView.OnKeyboardActionListener listener = getOnKeyboardActionListener();
		// A plain KeyboardView listener, or no listener, gives false: the press is not handled
		// here.
		return listener instanceof OnKeyboardActionListener
				&& ((OnKeyboardActionListener) listener).onLongPress(key);
	}

	/**
	 * The framework setter stores nothing, so the correction is applied here: a touch at or
	 * below -correction is moved down by it.
	 */
	@Override
	public void setVerticalCorrection(int verticalOffset)
	{
		mVerticalCorrection = verticalOffset;
	}

	@Override
	public boolean onTouchEvent(MotionEvent me)
	{
		// With a correction of 5 and top padding 0, any touch at y ≥ -5 passes, so a touch at y 40
		// reaches the framework at y 45. A correction of 0 leaves every touch as it was.
		if (me.getY() - getPaddingTop() >= -mVerticalCorrection)
		{
			me.offsetLocation(0, mVerticalCorrection);
		}
		// offsetLocation changes the event in place, so the caller's MotionEvent also carries the
		// shifted y afterwards.
		return super.onTouchEvent(me);
	}

	/**
	 * Shifts the key area by nTop pixels from the top of the view; negative values are allowed.
	 */
	void setTopPadding(int nTop)
	{
		// Only the top padding changes. Left, right and bottom keep their current values.
		setPadding(getPaddingLeft(), nTop, getPaddingRight(), getPaddingBottom());
	}

	/**
	 * Hides the held key: its preview goes and the pressed look is cleared.
	 */
	void hideKey()
	{
		dismissPreviewPopup();
		// The popup is closed first, then every key is redrawn so none keeps its pressed look.
		invalidateAllKeys();
	}

	/**
	 * Dismisses the key preview at once, not after the framework's delayed remove.
	 */
	void dismissPreviewPopup()
	{
		try
		{
			// Looked up on KeyboardView itself, because getDeclaredField searches neither
			// superclasses nor subclasses.
			Field field = KeyboardView.class.getDeclaredField("mPreviewPopup");
			field.setAccessible(true);
			PopupWindow popup = (PopupWindow) field.get(this);
			// Null before any preview has been created.
			if (popup != null && popup.isShowing())
			{
				popup.dismiss();
			}
		}
		catch (ReflectiveOperationException e)
		{
			// No preview popup on this platform: nothing to dismiss.
		}
	}
}
