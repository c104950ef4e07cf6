/*
 * Draws a horizontal row of text items, each cell as wide as its text plus ITEM_PADDING on either
 * side, and fills the marked cell with blue behind white text. setCandidateviewText replaces the
 * items and the mark, then asks for a new layout and drawing. A finger lifted over a cell moves
 * the mark there and reports index and text to the listener. onDraw and onTouchEvent both walk the
 * cells from x 0 through getItemWidth, so the cells drawn and the cells hit always line up.
 */
package com.zenlalio.android.coolpadime.touchime;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The spelling bar of the 9-key pinyin keyboard: its items in a row, one of them marked. A tap
 * marks the item and reports it.
 */
public class YLCandidateView extends View
{
	public interface OnItemSelListener
	{
		void onCandidateItemSel(int nSelIndex, String strText);
	}

	private static final int ITEM_PADDING = 12;
	private static final int TEXT_SIZE = 26;

	private List<String> mItems = new ArrayList<String>();
	/**
	 * Never checked against the list. When it is out of range, no cell is highlighted and
	 * getCandidateviewText returns null.
	 */
	private int mSelIndex = 0;
	private OnItemSelListener mItemSelListener = null;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public YLCandidateView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mPaint.setTextSize(TEXT_SIZE);
		setBackgroundColor(0xFFEEEEEE);
	}

	/**
	 * Shows the items with item nIndex marked. The list is copied, since the caller reuses it;
	 * null items show as empty.
	 */
	void setCandidateviewText(List<CharSequence> list, int nIndex)
	{
		mItems.clear();
		for (CharSequence text : list)
		{
			mItems.add(text == null ? "" : text.toString());
		}
		mSelIndex = nIndex;
		requestLayout();
		invalidate();
	}

	/**
	 * The marked item, or null when nothing is shown.
	 */
	public String getCandidateviewText()
	{
		if (!isShown() || mSelIndex < 0 || mSelIndex >= mItems.size())
			return null;
		return mItems.get(mSelIndex);
	}

	public void setItemSelListener(OnItemSelListener listener)
	{
		mItemSelListener = listener;
	}

	/**
	 * Cell width from the text width: text measuring 30 px gives 30 + 2 × 12 = 54 px.
	 */
	private float getItemWidth(int nIndex)
	{
		return mPaint.measureText(mItems.get(nIndex)) + 2 * ITEM_PADDING;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		Paint.FontMetricsInt fm = mPaint.getFontMetricsInt();
		// Takes the width offered and is as high as one line of text plus ITEM_PADDING above and
		// below.
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
				fm.descent - fm.ascent + 2 * ITEM_PADDING);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		float x = 0;
		// The ascent is negative, hence the minus: the baseline sits ITEM_PADDING plus the ascent
		// below the top, matching the height from onMeasure.
		int nBaseline = ITEM_PADDING - mPaint.getFontMetricsInt().ascent;
		for (int i = 0; i < mItems.size(); i++)
		{
			float fWidth = getItemWidth(i);
			if (i == mSelIndex)
			{
				mPaint.setColor(0xFF3366CC);
				canvas.drawRect(x, 0, x + fWidth, getHeight(), mPaint);
			}
			mPaint.setColor(i == mSelIndex ? Color.WHITE : Color.BLACK);
			canvas.drawText(mItems.get(i), x + ITEM_PADDING, nBaseline, mPaint);
			x += fWidth;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			float x = 0;
			for (int i = 0; i < mItems.size(); i++)
			{
				x += getItemWidth(i);
				// Cells are tested left to right against their right edges. A lift past the last
				// cell marks nothing, yet the event is still consumed.
				if (event.getX() < x)
				{
					mSelIndex = i;
					invalidate();
					if (mItemSelListener != null)
					{
						mItemSelListener.onCandidateItemSel(i, mItems.get(i));
					}
					break;
				}
			}
		}
		// True for every action, so the down is taken and the matching up comes back to this view.
		return true;
	}
}
