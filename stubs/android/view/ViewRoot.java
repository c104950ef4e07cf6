/*
 * The window frame starts as an empty Rect, and no code here ever sets it.
 */
package android.view;

import android.graphics.Rect;

/**
 * Stand-in for a class of the phone maker's firmware (not in any SDK): the root of a window,
 * whose frame gives the window's place on the screen. Nothing on a stock platform is one, so
 * the IME's check for it is always false here.
 */
public class ViewRoot
{
	private Rect mWinFrame = new Rect();

	public Rect getYLWindowFrame()
	{
		return mWinFrame;
	}
}
