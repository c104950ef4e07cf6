/*
 * Measures itself at 80 by 50 px and paints a rounded rectangle filled with a horizontal gradient
 * from the first color to the second. The shader captures the colors when it is built, so
 * setDoubleDrawColor raises a flag and the next onDraw rebuilds the drawable, as it also does when
 * the size changes.
 */
package com.zenlalio.android.coolpadime.setting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.View;

public class DoubleColorDraw extends View {
	private int mWidgetWidth = 0;
	private int mWidgetHeight = 0;
	private boolean bForceInvalidate = false;
	private static final float[] DOUBLE_COLOR_RECT = {6,6,6,6,6,6,6,6};

	private ShapeDrawable mDrawables;
	int     mColorFirst = 0xFFFFFFFF;
	int     mColorSecond = 0xFF000000;
	
	public DoubleColorDraw(Context context) {
		super(context);
	}
	
	public DoubleColorDraw(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public DoubleColorDraw(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the measure specs, so the measured size is always 80 by 50 px whatever the
		// parent offers.
		setMeasuredDimension(80, 50);
	}
	
	private void setColorDrawable() {
		mDrawables = new ShapeDrawable(new RoundRectShape(DOUBLE_COLOR_RECT, null, null));
		// The gradient spans the cached width, so it must be rebuilt after any resize.
		mDrawables.getPaint().setShader(new LinearGradient(0, 0, mWidgetWidth, 0, new int[] { mColorFirst,mColorSecond }, null, Shader.TileMode.MIRROR));
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int nWidth = getWidth();
		int nHeight = getHeight();
		if (nWidth == 0 || nHeight == 0) return;
		
		// The flag is cleared only after a rebuild, so several color changes before one draw cost
		// a single rebuild.
		if (bForceInvalidate || nWidth != mWidgetWidth || nHeight != mWidgetHeight) {
			mWidgetWidth = nWidth;
			mWidgetHeight = nHeight;
			bForceInvalidate = false;
			
			setColorDrawable();
		}
		mDrawables.setBounds(0, 0, mWidgetWidth, mWidgetHeight);
		mDrawables.draw(canvas);		
	}
	
	public void setDoubleDrawColor(int nColorFirst,int nSecondColor) {
		mColorFirst = nColorFirst;
		mColorSecond = nSecondColor;
		bForceInvalidate = true;
		invalidate();
	}
}
