/*
 * Turns a SeekBar into a hue picker: progress spans 0 to 0xFFFFFF and maps onto six ramps through
 * red, yellow, green, cyan, blue, magenta and back, with progress 0 forced to white. Each change
 * computes the color and a cursor x in pixels, redraws, and reports the color to a single
 * listener. Drawing replaces the stock SeekBar look with rounded shapes, which are sized on the
 * first draw and on each size change.
 */
package com.zenlalio.android.coolpadime.setting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class ColorSeekbar extends SeekBar implements SeekBar.OnSeekBarChangeListener {
	
	private static final int[] SEEKBAR_COLOR_ARRAY = {
		0xFFFF0000,
		0xFFFFFF00,
		0xFF00FF00,
		0xFF00FFFF,
		0xFF0000FF,
		0xFFFF00FF,
		0xFFFF0000
	};

	private int mSeekWidth = 300;
	private int mSeekHeight = 45;
	private int mWidgetWidth = 0;
	private int mWidgetHeight = 0;
	 
	private ShapeDrawable mDrawables;
	private ShapeDrawable mSelCurdrawable;
	private int mSeekBarColor = 0;

	private int mSeekBaseX = 0;
	private int mSeekBaseY = 0;
	private int mSelCurosrBaseX = 0;
	private int mSelCurosrWidth = 13;
	
	private boolean	bInitcolor = false;
	
	float[] outerR = new float[] { 6, 6, 6, 6, 6, 6, 6, 6 };
	
	private OnColorSeekBarChangeListener mOnSeekBarChangeListener = null;
	public interface OnColorSeekBarChangeListener {
		void onProgressChanged(int nColor);
	}
	
	public ColorSeekbar(Context context) {
		super(context);
		initColorSeekbar();
	}

	public ColorSeekbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initColorSeekbar();
	}

	public ColorSeekbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initColorSeekbar();
	}
	
	private void initColorSeekbar() {
		if (!bInitcolor) {
			// Calls the superclass directly because the overriding setMax below ignores every
			// call.
			super.setMax(0x00FFFFFF);
			setOnSeekBarChangeListener(this);
			bInitcolor = true;
		}
	}

	// The range is fixed to the 24-bit color space; external changes are ignored.
	public synchronized void setMax(int max) {
	 
	}
	 
	private void setColorDrawable() {

		mDrawables = new ShapeDrawable();
		mDrawables.getPaint().setShader(new LinearGradient(0, 0, mSeekWidth, 0, SEEKBAR_COLOR_ARRAY, null, Shader.TileMode.MIRROR));

		mSelCurdrawable = new ShapeDrawable(new RoundRectShape(outerR, null, null));
		mSelCurdrawable.getPaint().setColor(0xFFFFFFFF);
	}
	
	public void setOnColorSeekBarChangeListener(OnColorSeekBarChangeListener l) {
		mOnSeekBarChangeListener = l;
	}
	
	public void onProgressChanged(SeekBar seekBar, int progress,boolean fromTouch) {
		int nIndex = progress;
		int r ,g, b ;
		// Example: progress 0x7FFFFF gives segment 2 and an offset of 8388607 - 5592405 = 2796202,
		// so blue is 2796202 * 255 / 0xFFFFFF = 42, times 6 = 252, giving (0, 255, 252). Dividing
		// before multiplying by 6 makes each ramp climb in steps of 6 up to 252. At maximum
		// progress the segment is 6, so the default case yields black.
		int  nSegment = (nIndex * 6) /0x00FFFFFF;
		// Each channel ramps over the progress within its segment, which keeps the products in range.
		nIndex = progress - nSegment * 0x00FFFFFF / 6;
		switch (nSegment) {
		case 0:
			r = 255;
			g = nIndex * 255 / 0x00FFFFFF * 6;
			b = 0;
			break;
		case 1:
			r = 255 - nIndex * 255 / 0x00FFFFFF * 6;
			g = 255;
			b = 0;
			break;
		case 2:
			r = 0;
			g = 255;
			b = nIndex * 255 / 0x00FFFFFF * 6;
			break;
		case 3:
			r = 0;
			g = 255 - nIndex * 255 / 0x00FFFFFF * 6;
			b = 255;
			break;
		case 4:
			r = nIndex * 255 / 0x00FFFFFF * 6;
			g = 0;
			b = 255;
			break;
		case 5:
			r = 255;
			g = 0;
			b = 255 - nIndex * 255 / 0x00FFFFFF * 6;
			break;
		default:
			r = 0;
			g = 0;
			b = 0;
			break;
		}

		// Overrides the segment result so the left end of the range reads as white.
		if (progress == 0) {
			r = 255;
			g = 255;
			b = 255;
		}

		mSeekBarColor = Color.argb(0xFF, r, g, b);

		// Computed in float because progress times the pixel width would overflow an int; for
		// example, a 500 px view with a 10 px thumb offset and progress 0x7FFFFF puts the cursor
		// about 240 px along.
		mSelCurosrBaseX = (int)((float)progress*(float)(mWidgetWidth-2*getThumbOffset()) / (float)(0x00FFFFFF));
		
		invalidate();
		if (mOnSeekBarChangeListener != null) {
			mOnSeekBarChangeListener.onProgressChanged(mSeekBarColor);
		}
	}
	
	public void onStartTrackingTouch(SeekBar seekBar) {}
	
	public void onStopTrackingTouch(SeekBar seekBar) {}
	
	/**
	 * Sets only the reported color; progress and the cursor are untouched and no listener is
	 * called.
	 */
	public void setSeekbarColor(int nColor) {
		mSeekBarColor = nColor;
		invalidate();
	}
	
	public int getSeekbarColor() { 
		return mSeekBarColor;
	}
	
	protected synchronized void onDraw(Canvas canvas) {

		int nWidth = getWidth();
		int nHeight = getHeight();
		int nThumbOffset = getThumbOffset();
		
		if (nWidth == 0 || nHeight ==0) return;
		
		if (nWidth != mWidgetWidth || nHeight != mWidgetHeight) {
			mWidgetWidth = nWidth;
			mWidgetHeight = nHeight;
			mSeekWidth = mWidgetWidth - (nThumbOffset*2);
			mSeekBaseX = nThumbOffset;
			mSeekBaseY = (mWidgetHeight - mSeekHeight)/2;
			setColorDrawable();
		}

		// One shape is reused for both end blocks and the cursor, so its color and bounds are
		// reset before each draw. The gradient drawn next covers the blocks except 6 px at each
		// end, and super.onDraw is never called, so only these shapes appear.
		mSelCurdrawable.getPaint().setColor(0xFFFFFFFF);
		mSelCurdrawable.setBounds(mSeekBaseX,mSeekBaseY,mSeekBaseX + 45,mSeekBaseY + mSeekHeight);
		mSelCurdrawable.draw(canvas);
		mSelCurdrawable.getPaint().setColor(0xFF000000);
		mSelCurdrawable.setBounds(mSeekBaseX + mSeekWidth-45,mSeekBaseY,mSeekBaseX + mSeekWidth,mSeekBaseY + mSeekHeight);
		mSelCurdrawable.draw(canvas);
		
		mDrawables.setBounds(mSeekBaseX+6,mSeekBaseY,mSeekBaseX + mSeekWidth-6,mSeekBaseY + mSeekHeight); 
		mDrawables.draw(canvas);

		mSelCurdrawable.getPaint().setColor(0xFFFFFFFF);
		int nXPos = mSeekBaseX + mSelCurosrBaseX;
		// Keeps the 13 px cursor inside the right inset; with width 500 and offset 10, any x above
		// 477 is clamped to 477.
		if ((nXPos+mSelCurosrWidth) > mWidgetWidth -nThumbOffset) {
			nXPos = mWidgetWidth - nThumbOffset - mSelCurosrWidth;
		}
		mSelCurdrawable.setBounds(nXPos,mSeekBaseY-5,nXPos + mSelCurosrWidth,mSeekBaseY + mSeekHeight+5);
		mSelCurdrawable.draw(canvas);

	}
	
	protected synchronized void onMeasure(int widthMeasureSpec,int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
 
	}
	
	/**
	 * The base x is a pixel offset from the track start, so a value saved at one width lands at a
	 * different hue at another width.
	 */
	public void setPreferenceBaseX(int basex) {
		mSelCurosrBaseX = basex;
		invalidate();
	}
	
	public int getPreferencesBaseX() {
		return mSelCurosrBaseX;
	}
}
