/*
 * Holds one composing string and draws it in black on a pale yellow box sized to fit it. Setting
 * the text triggers a new measure and drawing. With null or empty text the view measures 0 × 0 and
 * draws nothing, so it takes no room in its window.
 */
package com.zenlalio.android.coolpadime.touchime;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the composing text in the floating window above the keyboard. It sizes itself from its
 * text, whatever the measure spec, and shows nothing for empty text.
 */
public class YLComposingView extends View
{
	private static final int TEXT_PADDING = 8;
	private static final int TEXT_SIZE = 26;

	private String mComposingText = null;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public YLComposingView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mPaint.setTextSize(TEXT_SIZE);
	}

	public void setComposingText(String strText)
	{
		mComposingText = strText;
		requestLayout();
		invalidate();
	}

	/**
	 * Exactly what was last set, null included.
	 */
	public String getComposingText()
	{
		return mComposingText;
	}

	private boolean isEmpty()
	{
		return mComposingText == null || mComposingText.length() == 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (isEmpty())
		{
			setMeasuredDimension(0, 0);
			return;
		}
		Paint.FontMetricsInt fm = mPaint.getFontMetricsInt();
		// The text width is rounded up and TEXT_PADDING is added on each side: 40.3 px of text
		// gives 41 + 16 = 57 px. The height is the font height plus 16.
		setMeasuredDimension((int) Math.ceil(mPaint.measureText(mComposingText)) + 2 * TEXT_PADDING,
				fm.descent - fm.ascent + 2 * TEXT_PADDING);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (isEmpty())
			return;
		mPaint.setColor(0xFFFFFFE0);
		canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
		mPaint.setColor(Color.BLACK);
		// The baseline sits TEXT_PADDING plus the (negative) ascent below the top, so the tops of
		// the glyphs start at the padding.
		canvas.drawText(mComposingText, TEXT_PADDING, TEXT_PADDING - mPaint.getFontMetricsInt().ascent, mPaint);
	}
}
