/*
 * Hosts the keyboard layout and manages two popups: a full-screen handwriting overlay (screenView
 * inside popWindow) and a small floating hide button (btnHideWindow inside popHideWindow). While
 * the overlay is showing it gets touches first, and onTouch routes each gesture by where its
 * ACTION_DOWN lands. Touches below the container's top edge are shifted into container
 * coordinates, touches that start on the hide button are shifted into button coordinates, and the
 * rest are left to the overlay. A handwriting request made before the view is attached is held in
 * bNeedShowPopWin until onAttachedToWindow. Each layout pass moves the hide button to stay above
 * the container, adjusted by mHeightOffset.
 */
package com.zenlalio.android.coolpadime.touchime;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewRoot;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.zenlalio.android.coolpadime.R;
import com.zenlalio.android.coolpadime.common.Environment;

public class TouchIMEContainer extends RelativeLayout implements View.OnTouchListener
{
	/**
	 * Created together with popWindow in showHWScreenView, which also registers this class as
	 * screenView's touch listener.
	 */
	TouchScreenView screenView = null;
	PopupWindow popWindow = null;
	
	/**
	 * Routing decisions made at ACTION_DOWN and kept for the rest of the gesture, so move and up
	 * events follow the same target as their down.
	 */
	boolean bTouchContainer = false;
	boolean bTouchHideWidget = false;
	/**
	 * Screen Y of the container and of the overlay, captured at each ACTION_DOWN and reused for
	 * every later event of that gesture.
	 */
	int mContainerPosY = 0;
	int mPopWindowPosY = 0;
	/**
	 * Tracks attachment so that showing the overlay can be deferred until a window is available.
	 */
	private boolean bWindowAttached = false;
	private boolean bNeedShowPopWin = false;
	
	PopupWindow popHideWindow = null;
	Button btnHideWindow = null;
	
	//Screen position of the hide widget at the last ACTION_DOWN
	int mHideWidgetX = 0;
	int mHideWidgetY = 0;
	
	/**
	 * Extra vertical shift added to the hide button's Y position; set through
	 * setPopupWidgetOffset.
	 */
	int mHeightOffset = 0;
	
	public TouchIMEContainer(Context context)
	{
		super(context);
	}

	public TouchIMEContainer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public TouchIMEContainer(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		if(screenView != null && screenView.isHandWriteState())
		{
			return false;
		}
		
		// Reset on each new gesture so the previous gesture's routing does not carry over.
		if(event.getAction() == MotionEvent.ACTION_DOWN)
		{
			bTouchContainer = false;
		}
		
		//On down, decide whether the touch falls inside this container
		if(event.getAction() == MotionEvent.ACTION_DOWN)
		{
			int nLocation[] = new int[2];
			getLocationOnScreen(nLocation);
			mContainerPosY = nLocation[1];
			screenView.getLocationOnScreen(nLocation);
			mPopWindowPosY = nLocation[1];
			
			// Example: overlay at screen Y 0 and container at Y 800; a touch at overlay Y 850
			// gives 850 - 800 = 50 > 0, so it counts as inside the container.
			if((int)event.getY() - (mContainerPosY - mPopWindowPosY) > 0)
			{
				bTouchContainer = true;
			}
		}
		
		if(bTouchContainer)
		{
			//Translate the overlay coordinate into container coordinates
			int nEventPosY = (int)event.getY() - (mContainerPosY - mPopWindowPosY);
			
			// A copy with the same times, action and X, and only Y shifted; the original event
			// stays with the overlay.
			MotionEvent newEv = MotionEvent.obtain(event.getDownTime(), event.getEventTime(),
									    event.getAction(), event.getX(), nEventPosY,
									    event.getPressure(), event.getSize(), event.getMetaState(),
									    event.getXPrecision(), event.getYPrecision(), event.getDeviceId(),
									    event.getEdgeFlags());
			dispatchTouchEvent(newEv);
			return true;
		}
		else
		{
			// Hit test done in screen coordinates: the button's screen rectangle against the touch
			// point mapped out of the overlay.
			if(event.getAction() == MotionEvent.ACTION_DOWN && btnHideWindow != null)
			{
				bTouchHideWidget = false;
				int nLocation[] = new int[2];
				getWidgetLocationOnScreen(btnHideWindow, nLocation);
				int nHideWidgetX = nLocation[0];
				int nHideWidgetY = nLocation[1];
				mHideWidgetX = nHideWidgetX;
				mHideWidgetY = nHideWidgetY;
				
				//Screen position of the touch
				screenView.getLocationOnScreen(nLocation);
				int nTouchPosX = nLocation[0] + (int)event.getX();
				int nTouchPosY = nLocation[1] + (int)event.getY();
				
				// Example: button at (300, 700), 80x40, gives rect (300, 700, 380, 740); with the
				// overlay at (0, 0), a touch at (310, 720) falls inside.
				Rect rect = new Rect(nHideWidgetX, nHideWidgetY, nHideWidgetX + btnHideWindow.getWidth(),nHideWidgetY + btnHideWindow.getHeight());
				if(rect.contains(nTouchPosX, nTouchPosY))
				{
					bTouchHideWidget = true;
				}
			}
			
			//Forward the touch to the hide widget button
			if(bTouchHideWidget && btnHideWindow != null)
			{
				int nLocation[] = new int[2];
				screenView.getLocationOnScreen(nLocation);
				int nScreenTouchX = (int)event.getX() + nLocation[0];
				int nScreenTouchY = (int)event.getY() + nLocation[1];
				
				// Uses the button origin saved at ACTION_DOWN, so every event of the gesture is
				// mapped against the same point.
				int nEventPosX = nScreenTouchX - mHideWidgetX;
				int nEventPosY = nScreenTouchY - mHideWidgetY;
				
				MotionEvent newEv = MotionEvent.obtain(event.getDownTime(), event.getEventTime(),
										    event.getAction(), nEventPosX, nEventPosY,
										    event.getPressure(), event.getSize(), event.getMetaState(),
										    event.getXPrecision(), event.getYPrecision(), event.getDeviceId(),
										    event.getEdgeFlags());
				btnHideWindow.dispatchTouchEvent(newEv);
				return true;
			}
			// Returning false leaves the event to the overlay itself, for handwriting.
			return false;
		}
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return super.onTouchEvent(event);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	/**
	 * Lazily builds the overlay at full screen size with no background. If the overlay is already
	 * showing and no hide button is up, it only resizes the overlay. Otherwise it refreshes the
	 * handwriting settings, shows the overlay anchored to this view's window, registers the touch
	 * router and calls showWindow(false) on the input method service.
	 */
	private void showHWScreenView()
	{
		int nScreenWidth = Environment.getInstance().getScreenWidth();
		int nScreenHeight = Environment.getInstance().getScreenHeight();
		if(popWindow == null)
		{
			Context context = Environment.getInstance().getContext();
			screenView = new TouchScreenView(context, null);
			popWindow = new PopupWindow(context);
			popWindow.setBackgroundDrawable(null);
			popWindow.setContentView(screenView);
			popWindow.setWidth(nScreenWidth);
			popWindow.setHeight(nScreenHeight);
		}
		
		if(popWindow.isShowing())
		{
			if(popHideWindow != null && popHideWindow.isShowing())
			{
				//Re-show so the handwriting window is stacked above the hide widget
				popWindow.dismiss();
			}
			else
			{
				popWindow.update(0, 0, nScreenWidth, nScreenHeight);  
				return;
			}
		}
		
		screenView.updateHandWriteSettings();
		popWindow.setWidth(nScreenWidth);
		popWindow.setHeight(nScreenHeight);
		popWindow.showAtLocation(this, Gravity.LEFT | Gravity.BOTTOM, 0, 0);
		screenView.setOnTouchListener(this);
		Environment.getInstance().getInputMethodService().showWindow(false);
	}
	
	/**
	 * Does nothing until showHWScreenView has created the overlay.
	 */
	public void hideHWScreenView()
	{
		if(popWindow != null)
		{
			if(popWindow.isShowing())
			{
				popWindow.dismiss();
				
			}
			popWindow.dismiss();
		}
	}
	
	/**
	 * Entering handwriting shows the overlay now if attached, otherwise on attach; leaving it
	 * hides the overlay and cancels any pending show.
	 */
	public void setHandleWriteMode(boolean bHandleWrite)
	{
		if(bHandleWrite)
		{
			if(bWindowAttached)
			{
				showHWScreenView();
			}
			else
			{
				//Show later, once attached to a window
				bNeedShowPopWin = true;
			}
		}
		else
		{
			hideHWScreenView();
			bNeedShowPopWin = false;
		}
	}

	@Override
	protected void onAttachedToWindow()
	{
		// Set before the deferred show below, since showAtLocation needs this view's window token,
		// which exists only once the view is attached.
		bWindowAttached = true;	
		if(Environment.isSupportHideWidgetWindow())
		{
		    prepareTouchHideWidget();
		}
		if(bNeedShowPopWin)
		{
			showHWScreenView();
			bNeedShowPopWin = false;
		}
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// Both popups are dismissed so neither outlives the view they are anchored to; popWindow
		// exists whenever screenView does.
		bWindowAttached = false;
		if(screenView != null)
		{
			if(popWindow.isShowing())
			{
				popWindow.dismiss();
			}
		}
		
		if(popHideWindow != null)
		{
			if(popHideWindow.isShowing())
			{
				popHideWindow.dismiss();
			}
		}
		super.onDetachedFromWindow();
	}
	
	/**
	 * Builds the hide button popup only once; later calls do nothing while popHideWindow is set.
	 * The popup is sized to the touch_hide drawable. A click calls handleClose on the manager, and
	 * the popup is first shown only when the screen is not in landscape.
	 */
	public void prepareTouchHideWidget()
	{
		int nWidth = 0;
		int nHeight = 0;
		
		LinearLayout floatingContainer = null;
		if(popHideWindow == null)
		{
			Context context = Environment.getInstance().getContext();
			
			LayoutInflater inflater = Environment.getInstance().getInputMethodService().getLayoutInflater();
			if(popHideWindow == null)
			{
				popHideWindow = new PopupWindow(context);
		        popHideWindow.setBackgroundDrawable(null);
				floatingContainer = (LinearLayout)inflater.inflate(R.layout.pophidewindow, null);
				btnHideWindow = (Button) floatingContainer.findViewById(R.id.btnHideWidget);
			}
			
			//The popup is sized to the background drawable
			Drawable drawable = context.getResources().getDrawable(R.drawable.touch_hide);
			nWidth = drawable.getIntrinsicWidth();
			nHeight = drawable.getIntrinsicHeight();
			
			// Lets the popup work independently of the input method window.
			popHideWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
			
	    	btnHideWindow.setBackgroundDrawable(drawable);
			popHideWindow.setContentView(floatingContainer);
			popHideWindow.setWidth(nWidth);
			popHideWindow.setHeight(nHeight);

			btnHideWindow.setOnTouchListener(new OnTouchListener() 
			{
				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{
					// Only swaps the pressed and normal backgrounds; returning false lets the
					// button's own click handling still run.
					if(event.getAction() == MotionEvent.ACTION_DOWN)
					{	
						btnHideWindow.setBackgroundResource(R.drawable.touch_hide_press);
					}
					else if(event.getAction() == MotionEvent.ACTION_UP)
					{
						btnHideWindow.setBackgroundResource(R.drawable.touch_hide);
					}
					return false;
				}	
			});
			
			btnHideWindow.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					TouchIMEManager.getInstance().handleClose();
				}
			});
			
			//Centered horizontally
			int nWidgetPosX = (Environment.getInstance().getScreenWidth() - nWidth) / 2;

			if(!Environment.getInstance().isLanscapeMode())
			{
			    popHideWindow.showAtLocation(this, Gravity.LEFT | Gravity.TOP, nWidgetPosX, -46);
			}
		}
	}
	
	/**
	 * Does nothing before prepareTouchHideWidget has created the popup. Example: container at
	 * window Y 500 with offset 0 gives Y = 500 - 46 + 0 = 454.
	 */
	public void showTouchHideWidget(boolean bShowWidget)
	{
		if(popHideWindow != null && btnHideWindow != null)
		{
			int nWidth = popHideWindow.getWidth();
			int nHeight = popHideWindow.getHeight();
			
			int nWidgetPosX = (Environment.getInstance().getScreenWidth() - nWidth) / 2;
			
		    int nWidgetPosY = 0;
		    
			int nLocation[] = new int[2];
			getLocationInWindow(nLocation);
			//Place the widget 46 pixels above this container
			nWidgetPosY = nLocation[1] - 46 + mHeightOffset;
			
			if(bShowWidget)
			{
				// Resets the background in case the pressed image was left from an earlier touch.
				btnHideWindow.setBackgroundResource(R.drawable.touch_hide); 
				if(popHideWindow.isShowing())
				{
					popHideWindow.update(nWidgetPosX, nWidgetPosY, nWidth, nHeight); 
				}
				else
				{
					popHideWindow.showAtLocation(this, Gravity.LEFT | Gravity.TOP, nWidgetPosX, nWidgetPosY);
				}
			}
			else
			{
				if(popHideWindow.isShowing())
				{
					popHideWindow.dismiss();
				}
			}
		}
	}
	
	public void setPopupWidgetOffset(int nHeightOffset)
	{
		mHeightOffset = nHeightOffset;
	}
	
	/**
	 * Uses the same position formula as showTouchHideWidget, but only moves a popup that is
	 * already showing; onLayout calls it so the button follows the container.
	 */
	public void updatePopupWidgetWindow()
	{
	    if(popHideWindow != null && popHideWindow.isShowing())
	    {
			int nWidth = popHideWindow.getWidth();
			int nHeight = popHideWindow.getHeight();
			
			int nWidgetPosX = (Environment.getInstance().getScreenWidth() - nWidth) / 2;
		    int nWidgetPosY = 0;
		    
			int nLocation[] = new int[2];
			getLocationInWindow(nLocation);
			nWidgetPosY = nLocation[1] - 46 + mHeightOffset;
			popHideWindow.update(nWidgetPosX, nWidgetPosY, nWidth, nHeight); 
	    }
	}
	
    /**
     * Adds the window frame's left and top from getYLWindowFrame to the in-window location. If the
     * root's parent is not a ViewRoot, location is left unchanged. Platforms without
     * getYLWindowFrame throw NoSuchMethodError and fall back to getLocationOnScreen.
     */
    private void getWidgetLocationOnScreen(View viewWidget, int[] location)
	{
		try{
			ViewRoot viewRoot = null;
			View rootView = viewWidget.getRootView();
			ViewParent  parent = rootView.getParent();
			if(parent instanceof ViewRoot)
			{
				viewRoot = (ViewRoot)parent;
			}
			if(viewRoot != null)
			{
			   Rect winFrame = viewRoot.getYLWindowFrame();
			   viewWidget.getLocationInWindow(location);
			   location[0] += winFrame.left;
			   location[1] += winFrame.top;
			}
		}catch(NoSuchMethodError e)
		{
			//Platform without getYLWindowFrame
			viewWidget.getLocationOnScreen(location);
		}
	}
    
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// Repositions the hide button on every layout pass, before the children are laid out.
		updatePopupWidgetWindow();
		super.onLayout(changed, l, t, r, b);
	}
	
	/**
	 * Passes the release to the overlay view if it has been created.
	 */
	public void releaseBitmap()
	{
		if(screenView != null)
		{
			screenView.recycleBitmap();
		}
	}
}
