/*
 * A keyboard view that, outside Coolpad IME debug mode, skips the normal keyboard drawing and
 * draws only an icon for the editor's IME action in the bottom-right corner.
 * getTouchIMEOptionResID picks the icon and also sets the size and padding that onDraw uses to
 * place it, so onDraw calls it before building the rectangle. onMeasure scales the view to the
 * screen width, keeping the background's aspect ratio. In touch-point debug mode the last down and
 * up points are recorded and drawn as green and red dots.
 */
package com.zenlalio.android.coolpadime.touchime;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;

import com.zenlalio.android.coolpadime.R;
import com.zenlalio.android.coolpadime.common.Environment;

public class TouchInputView extends YLKeyboardView
{
	/**
	 * Rewritten on every getTouchIMEOptionResID call: landscape uses 98x30 with right padding -1,
	 * portrait uses 65x34 with no padding.
	 */
	int nBottomPadding = 0;
	int nRightPadding = 0;
	int mDrawWidth = 0;
	int mDrawHeight = 0;
	
	private int nTouchPointDownX = 0;
	private int nTouchPointDownY = 0;
	private int nTouchPointUpX = 0;
	private int nTouchPointUpY = 0;
   private Paint mPaint = new Paint();
	
   public TouchInputView(Context context, AttributeSet attrs)
   {
      super(context, attrs);
   }

   public TouchInputView(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);
   }
   
	@Override
	public void onDraw(Canvas canvas)
	{
		if(Environment.isCoolpadIMEDebug())
		{
		   super.onDraw(canvas);
		}
		else
		{
			//Draw the IME option icon in the bottom-right corner
			int nResID = getTouchIMEOptionResID();
			if(nResID != 0)
			{
				Drawable drawable = getContext().getResources().getDrawable(nResID);
				Rect rect = new Rect();
				// Example, portrait, view 480x200: rect = (480 - 65, 200 - 34, 480, 200) = (415,
				// 166, 480, 200).
				rect.left = getWidth() - mDrawWidth - nRightPadding;
				rect.top = getHeight() - mDrawHeight - nBottomPadding;
				rect.right = getWidth() - nRightPadding;
				rect.bottom = getHeight() - nBottomPadding;
				drawable.setBounds(rect);
				drawable.draw(canvas);
			}
			
			if(Environment.isTouchPointDebug())
			{
			    mPaint.setAntiAlias(true);
			    mPaint.setDither(true);
			    mPaint.setStyle(Paint.Style.STROKE);
			    mPaint.setStrokeJoin(Paint.Join.ROUND);
			    mPaint.setStrokeCap(Paint.Cap.ROUND);
			    // A wide round stroke makes each single point show up as a visible dot.
			    mPaint.setStrokeWidth(20);
			    mPaint.setColor(Color.GREEN); //down point
			    canvas.drawPoint(nTouchPointDownX, nTouchPointDownY, mPaint);
			    mPaint.setColor(Color.RED); //up point
			    canvas.drawPoint(nTouchPointUpX, nTouchPointUpY, mPaint);
			}
		}
	}
	
   @Override
   public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
   {
      // With a background, the measure specs are ignored. Example: screen width 480 and background
      // 240x100 give scale 2.0, so the view measures 480x200.
      Drawable drawable = getBackground();
      if(drawable == null)
      {
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
      else
      {
         int nScreenWidth = Environment.getInstance().getScreenWidth();
         int nBGWidth = drawable.getIntrinsicWidth();
         int nBGHeight = drawable.getIntrinsicHeight();
         
         //Scale the background to the screen width, keeping its aspect ratio
         float fScale = (float)nScreenWidth / nBGWidth;
         nBGHeight = (int)(nBGHeight * fScale);
         setMeasuredDimension(nScreenWidth, nBGHeight);
      }
   }
   
   @Override
   public boolean onTouchEvent(MotionEvent event)
   {
	   boolean bResult = false;
	   
	   if(Environment.isTouchPointDebug())
	   {
		   // The base class handles the event first; the stored points are then updated and
		   // invalidate() redraws the debug dots.
		   bResult = super.onTouchEvent(event);
		   if(event.getAction() == MotionEvent.ACTION_DOWN)
		   {
			   nTouchPointDownX = (int)(event.getX());
			   nTouchPointDownY = (int)(event.getY());
			   invalidate();
		   }
		   else if(event.getAction() == MotionEvent.ACTION_UP)
		   {
			   nTouchPointUpX = (int)(event.getX());
			   nTouchPointUpY = (int)(event.getY());
			   invalidate();
		   }
	   }
	   else
	   {
	       bResult = super.onTouchEvent(event);
	   }
	   
      return bResult;
   }
	
	/**
	 * Returns the drawable for the current IME option, or 0 if none should be drawn.
	 * */
	public int getTouchIMEOptionResID()
	{
	    // Each call also sets the padding and draw size for the current orientation.
	    boolean bLanScape = Environment.getInstance().isLanscapeMode();
	    
		nRightPadding = bLanScape ? -1 : 0;
		nBottomPadding = 0;
		mDrawWidth = bLanScape ? 98 : 65;
		mDrawHeight = bLanScape ? 30 : 34;
		
		TouchIMEManager mTouchIMEManager = TouchIMEManager.getInstance();
		int nIMEOptionsType = mTouchIMEManager.getIMEOptionsType();
		
		int nEngineState = mTouchIMEManager.getTouchIMEEngine().getTouchEngineState();
		int nTouchIMEType = mTouchIMEManager.getTouchIMEEngine().getTouchIMEType();
		
		int nResID = 0;
		
		// Any nonzero engine state, or IME type 8, 11 or 14, suppresses the icon.
		if(nEngineState != 0)
		{
		    nResID = 0;	
		}
		else if(nTouchIMEType == 8  
				|| nTouchIMEType == 11 
				|| nTouchIMEType == 14)
		{
			nResID = 0;
		}
		else
		{
			// Landscape picks the _h variant of each icon; any action not listed here leaves 0, so
			// nothing is drawn.
			switch(nIMEOptionsType)
			{
				case EditorInfo.IME_ACTION_GO:        
					nResID = bLanScape ? R.drawable.option_go_h : R.drawable.option_go;
					break;
					
				case EditorInfo.IME_ACTION_SEARCH:   
					nResID = bLanScape ? R.drawable.option_search_h : R.drawable.option_search;
					break;
					
				case EditorInfo.IME_ACTION_SEND:  
					nResID = bLanScape ? R.drawable.option_send_h : R.drawable.option_send;
					break;
					
				case EditorInfo.IME_ACTION_NEXT:  
					//No option icon when the only input flag is multi-line
					EditorInfo editorInfo = mTouchIMEManager.getIMEEditorInfo();
					// Only the flag bits of inputType are compared, so this matches when
					// multi-line is set and no other flag is.
					if((editorInfo.inputType & EditorInfo.TYPE_MASK_FLAGS) == EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE)
					{
						nResID = 0;
					}
					else
					{
						nResID = bLanScape ? R.drawable.option_next_h : R.drawable.option_next;   
					}
					break;
				
				case EditorInfo.IME_ACTION_DONE:  
					nResID = bLanScape ? R.drawable.option_done_h : R.drawable.option_done;    
					break;
					
				//Save action
				case 144:  
					nResID = bLanScape ? R.drawable.option_save_h : R.drawable.option_save ; 
					break;
			}
		}	
		
		return nResID;
	}

	/**
	 * Exposes the base class's preview popup dismissal to callers.
	 */
	public void dismissTextPreView()
	{
		dismissPreviewPopup();
	}

	@Override
	public void setVerticalCorrection(int verticalOffset)
	{
		super.setVerticalCorrection(verticalOffset);
	}
}
