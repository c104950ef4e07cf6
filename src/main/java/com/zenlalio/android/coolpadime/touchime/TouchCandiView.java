/*
 * Draws a touch-screen candidate bar as a grid of five-column cells and turns taps on those cells
 * into committed text. Each redraw reads the page number from the touch engine, lays out cell
 * origins in mSelIndexBaseX/Y, loads the candidate buffer from the native input engine, then
 * paints candidates, handwriting results and a next-page button. Touch down and move pick a cell
 * with getSelIndex and show a popup preview, and touch up commits that cell, turns the page or
 * takes a handwriting result. Cell layout is set only while drawing, so no touch can hit a cell
 * before the first draw. A downward fling closes the input through TouchIMEManager.
 */
package com.zenlalio.android.coolpadime.touchime;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputConnection;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenlalio.android.coolpadime.R;
import com.zenlalio.android.coolpadime.common.CoolpadIMEInput;
import com.zenlalio.android.coolpadime.common.CoolpadIMELog;
import com.zenlalio.android.coolpadime.common.Environment;
import com.zenlalio.android.coolpadime.keyime.KeyIMEUtils;
import com.zenlalio.android.coolpadime.nativeengine.HandWriteNative;
import com.zenlalio.android.coolpadime.nativeengine.InputEngineNative;

public class TouchCandiView extends View {
	/**
	 * Per-edge pixel offsets added to the next-page cell's bounds, chosen by orientation and
	 * handwriting mode; the MORE variants add only to top and bottom, and only on pages after the
	 * first.
	 */
	private static final Rect NEXTPAGE_RECT_LANSCAPE = new Rect(0, 0, 5, 4);
	private static final Rect NEXTPAGE_RECT_LANSCAPE_HW = new Rect(0, 1, 5, 4);
	private static final Rect NEXTPAGE_RECT_LANSCAPE_MORE = new Rect(0, 0, 0, 0);
	private static final Rect NEXTPAGE_RECT_LANSCAPE_MORE_HW = new Rect(0, -1, 0, 0);
	private static final Rect NEXTPAGE_RECT = new Rect(-1, -2, 7, 2);
	private static final Rect NEXTPAGE_RECT_HW = new Rect(-1, -3, 6, 4);
	private static final Rect NEXTPAGE_RECT_MORE = new Rect(0, 0, -1, 3);
	private static final Rect NEXTPAGE_RECT_MORE_HW = new Rect(0, 1, 0, 1);
	private GestureDetector mGestureDetector;
	/**
	 * Minimum fling speed in pixels per second, set in initGestureDetector to 500 times the
	 * display density.
	 */
	private int mSwipeThreshold;

	private Paint mPaint = null;
	/**
	 * Top margin in pixels above the first row of cells, set by onPreparePadding for the current
	 * page and orientation.
	 */
	private int mTouchViewBlankSizeY = 5;
	private boolean bInitView = false;
	/**
	 * Passed as the split argument to KeyIMEUtils.getSubStringEx and not assigned anywhere else
	 * here.
	 */
	private int nCharCandiSplit = 0;
	private int mCandiCount = 0;
	/**
	 * Cell under the finger since the last down, or -1 when none; while it is set, onDraw keeps
	 * the preview showing.
	 */
	private int nLastTouchIndex = -1;
	private int mTextSize = 0;
	private int mPreviewTextSize = 46;
	private int mViewWidth = 0;
	private int mViewHeight = 0;

	private int mWordWidth = 0;
	private int mWordHeight = 0;
	private int nLineNum = 0; // 每页显示的行数
	/**
	 * Number of cells laid out for this page (5, 10 or 20); bounds both drawing and hit testing.
	 */
	private int mDrawAreaCount = 0;
	/**
	 * Page number captured at the last draw; onDrawHWCandidate reads this copy rather than asking
	 * the engine again.
	 */
	private int mPageNum = 0;
	private int mBlankSizeX = 1;
	private int mHWCandiNum = 0;
	private boolean bNextPageSel = false;
	/**
	 * Sized 20 to hold the largest layout, four rows of five cells.
	 */
	private int[] mSelIndexBaseX = new int[20];
	private int[] mSelIndexBaseY = new int[20];
	private String[] mHWStrArray = new String[5];
	/**
	 * Holds at most 99 candidates, the cap applied in onPrepareDrawString.
	 */
	private String[] mCandiStrArray = new String[99];
	private TextView mPreviewText = null;
	private PopupWindow mPreviewPopup = null;
	boolean bTouchHWArea = false;
	private SwipeTracker mSwipeTracker = new SwipeTracker();
	/**
	 * True while the second row on page 0 shows handwriting result characters; false while it
	 * shows candidates 4 to 8.
	 */
	boolean mHWRecognize = false;
	public boolean isHWRecognize() {
		return mHWRecognize;
	}

	public void setHWRecognize(boolean bRecognize) {
		mHWRecognize = bRecognize;
	}

	public TouchCandiView(Context context) {
		super(context);
		
		initTouchCandiView();
	}

	public TouchCandiView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initTouchCandiView();
	}

	public TouchCandiView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initTouchCandiView();
	}

	/**
	 * Width is the screen width from Environment and height is the background's intrinsic height,
	 * whatever the measure specs say; with no background the view is 0 by 0 and
	 * onPrepareDrawString then skips all drawing.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		Drawable drawable = getBackground();

		if (drawable != null) {
			int nScreenWidth = Environment.getInstance().getScreenWidth();
			drawable.getIntrinsicWidth();
			int nBGHeight = drawable.getIntrinsicHeight();
			
			setMeasuredDimension(nScreenWidth, nBGHeight);
		} else {
			setMeasuredDimension(0, 0);
		}
		
	}

	/**
	 * Guarded by bInitView so the popup and gesture detector are built once, whichever constructor
	 * runs.
	 */
	private void initTouchCandiView() {
		if (bInitView) {
			return;
		}
		
		bInitView = true;
		mPaint = new Paint();
		
		LayoutInflater inflate = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		mPreviewPopup = new PopupWindow(getContext());
		mPreviewText = (TextView) inflate.inflate(R.layout.candidate_preview, null);
		mPreviewPopup.setWindowLayoutMode(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		mPreviewPopup.setContentView(mPreviewText);
		mPreviewPopup.setBackgroundDrawable(null);
		
		initGestureDetector();
	}

	protected boolean isLanscapeMode() {

		Configuration config = Environment.getInstance().getConfiguration();

		return config.orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
	
	protected boolean isTouchHWMode() {
		return TouchIMEManager.getInstance().isTouchHWMode();
	}

	/**
	 * The page number lives in the touch engine state, so it is shared with the engine rather than
	 * kept in this view.
	 */
	protected int getCurCandiPageNum() {
		return TouchIMEManager.getInstance().getTouchIMEEngine().getTouchEngineState();
	}

	/**
	 * Stores the page, lets the manager refresh its IME type, then redraws so the new page's
	 * layout is used.
	 */
	protected void setCurCandiPageNum(int nPageNum) {
		TouchIMEManager.getInstance().getTouchIMEEngine().setTouchEngineState(nPageNum);
		TouchIMEManager.getInstance().updateTouchIMEType();

		invalidate();
	}

	/**
	 * Page 0 shows candidates 0 to 3 in cells 0 to 3, because cell 4 is the next-page button; page
	 * p shows the 19 candidates from (p-1)*19+4 in cells 0 to 18. Before handwriting is
	 * recognized, page 0's second row holds five more candidates, so later pages shift by 5: page
	 * 2 shows 23 to 41 normally, but 28 to 46 in that case.
	 */
	private void onDrawCandidateArea(Canvas canvas) {
		int nStartIndex = 0;
		int nEndIndex = 0;
		int nPageNum = getCurCandiPageNum();
		
		if(nPageNum == 0){
		    nStartIndex = 0;
		    nEndIndex = 4;
		}else{
		    nStartIndex = (nPageNum - 1) * 19 + 4;
		    nEndIndex = nPageNum * 19 + 4;

		    if (isTouchHWMode() && !isHWRecognize()) {
		    	nStartIndex += 5;
		    	nEndIndex += 5;
		    }
		}
		
		// A page that starts past the last candidate draws nothing; otherwise the end is clamped
		// to the candidate count.
		if (nStartIndex > mCandiCount - 1) {
			CoolpadIMELog.w("TouchCandiView onDrawCandiArea nStartIndex > mCandiCount-1 nStartIndex="
					+ nStartIndex);
		} else {
			if (nEndIndex >= mCandiCount) {
				nEndIndex = mCandiCount;
			}

			int nDrawIndex = 0;
			for (int i = nStartIndex; i < nEndIndex; ++i) {
				drawStringAreaIndex(canvas, mCandiStrArray[i], nDrawIndex++);
			}
		}
	}
	
	/**
	 * On page 0, in handwriting mode before recognition, candidates 4 to 8 fill cells 5 to 9, the
	 * second row.
	 */
	private void onDrawCandidateHWArea(Canvas canvas) {
		int nStartIndex = 0;
		int nEndIndex = 0;
		int nPageNum = getCurCandiPageNum();
		
		if(isTouchHWMode() && !isHWRecognize() && nPageNum == 0){
		    nStartIndex = 4;
		    nEndIndex = nStartIndex + 5;

			if (nStartIndex <= mCandiCount - 1) {
				if (nEndIndex >= mCandiCount) {
					nEndIndex = mCandiCount;
				}

				int nDrawIndex = 5;
				for (int i = nStartIndex; i < nEndIndex; ++i) {
					drawStringAreaIndex(canvas, mCandiStrArray[i], nDrawIndex++);
				}
			}
		}
	}

	/**
	 * Works only on page 0 in handwriting mode, and must run before any code that reads
	 * mHWCandiNum. It splits the native handwriting string into up to five one-char entries, with
	 * each Java char taken as one entry. They are drawn in cells 5 to 9 only after recognition;
	 * otherwise onDrawCandidateHWArea fills that row.
	 */
	private void onDrawHWCandidate(Canvas canvas) {
		if (mPageNum != 0 || !isTouchHWMode()) {
			return;
		}
		
		String strHWCandidate = HandWriteNative.getHWCandidateWord();

		if (strHWCandidate != null) {
			mHWCandiNum = HandWriteNative.getHWCandidateNum();
			mHWCandiNum = mHWCandiNum < 5 ? mHWCandiNum : 5;

			for (int i = 0; i < mHWCandiNum; ++i) {
				mHWStrArray[i] = strHWCandidate.substring(i, i + 1);
			}

			if (isHWRecognize()) {
				for (int i = 0; i < mHWCandiNum; ++i) {
					drawStringAreaIndex(canvas, mHWStrArray[i], i + 5);
				}
			}
		} else {
			mHWCandiNum = 0;
		}
	}

	/**
	 * The button sits on cell 4 on page 0 and on cell 19 on later pages, with its box widened by
	 * the offset rects. For example, in portrait without handwriting, a cell at (x, y) gives (x-1,
	 * y-2, x+w+7, y+h+2), and later pages add 3 more to the bottom. Landscape uses the _h bitmaps,
	 * and the _sel variants show while bNextPageSel is set.
	 */
	private void onDrawNextPage(Canvas canvas) {
		if (isHasNextPage()) {
			int nSelIndex;
			int nPageNum = getCurCandiPageNum();
			
			if(nPageNum==0){
			    nSelIndex = 4;
			}else{
			    nSelIndex = 19;
			}

			Rect rect = new Rect();

			rect.left = mSelIndexBaseX[nSelIndex];
			rect.top = mSelIndexBaseY[nSelIndex];
			rect.right = mSelIndexBaseX[nSelIndex] + mWordWidth;
			rect.bottom = mSelIndexBaseY[nSelIndex] + mWordHeight;
			
			int nBitmapBGResID;
			Drawable drawableBG;
			Bitmap bitmapBG;

			if (isLanscapeMode()) {

				if (isTouchHWMode()) {
					rect.left += NEXTPAGE_RECT_LANSCAPE_HW.left;
					rect.top += NEXTPAGE_RECT_LANSCAPE_HW.top;
					rect.right += NEXTPAGE_RECT_LANSCAPE_HW.right;
					rect.bottom += NEXTPAGE_RECT_LANSCAPE_HW.bottom;
				} else {
					rect.left += NEXTPAGE_RECT_LANSCAPE.left;
					rect.top += NEXTPAGE_RECT_LANSCAPE.top;
					rect.right += NEXTPAGE_RECT_LANSCAPE.right;
					rect.bottom += NEXTPAGE_RECT_LANSCAPE.bottom;
				}

				if (nPageNum != 0) {

					if (isTouchHWMode()) {
						rect.top += NEXTPAGE_RECT_LANSCAPE_MORE_HW.top;
						rect.bottom += NEXTPAGE_RECT_LANSCAPE_MORE_HW.bottom;
					} else {
						rect.top += NEXTPAGE_RECT_LANSCAPE_MORE.top;
						rect.bottom += NEXTPAGE_RECT_LANSCAPE_MORE.bottom;
					}

				}

				if (bNextPageSel) {
					nBitmapBGResID = R.drawable.nextpage_sel_h;
				} else {
					nBitmapBGResID = R.drawable.nextpage_h;
				}

			} else {

				if (isTouchHWMode()) {
					rect.left += NEXTPAGE_RECT_HW.left;
					rect.top += NEXTPAGE_RECT_HW.top;
					rect.right += NEXTPAGE_RECT_HW.right;
					rect.bottom += NEXTPAGE_RECT_HW.bottom;
				} else {
					rect.left += NEXTPAGE_RECT.left;
					rect.top += NEXTPAGE_RECT.top;
					rect.right += NEXTPAGE_RECT.right;
					rect.bottom += NEXTPAGE_RECT.bottom;
				}

				if (nPageNum != 0) {

					if (isTouchHWMode()) {
						rect.top += NEXTPAGE_RECT_MORE_HW.top;
						rect.bottom += NEXTPAGE_RECT_MORE_HW.bottom;
					} else {
						rect.top += NEXTPAGE_RECT_MORE.top;
						rect.bottom += NEXTPAGE_RECT_MORE.bottom;
					}

				}

				if (mPaint != null) {
					
				}

				if (bNextPageSel) {
					nBitmapBGResID = R.drawable.nextpage_sel;
				} else {
					nBitmapBGResID = R.drawable.nextpage;
				}

			}

			drawableBG = getResources().getDrawable(nBitmapBGResID);
			// These drawables must be BitmapDrawable; any other kind throws ClassCastException
			// here.
			bitmapBG = ((BitmapDrawable) drawableBG).getBitmap();

			KeyIMEUtils.drawMatrixImage(canvas, bitmapBG, rect);
		}
	}

	/**
	 * Skips indices beyond the laid-out cells. The text is shrunk to fit and centred across the
	 * cell. The baseline is the cell top minus fm.top, plus half the spare height: with a cell
	 * height of 41, fm.top -30 and fm.bottom 8, the box is 38 high and the baseline sits 31 below
	 * the cell top. The paint's size is restored afterwards.
	 */
	private void drawStringAreaIndex(Canvas canvas, String strText, int nIndex) {
		if (nIndex >= mDrawAreaCount) {
			return;
		}

		int nOldTextSize = (int) mPaint.getTextSize();
		int nTextSize;
		int nStrWidth;
		int nStrHeight;
		int x;
		int y;
		Paint.FontMetrics fm = null;

		nTextSize = getDrawStringTextSize(strText);
		mPaint.setTextSize(nTextSize);
		fm = mPaint.getFontMetrics();
		nStrWidth = (int) mPaint.measureText(strText);
		nStrHeight = (int) fm.bottom - (int) fm.top;

		x = mSelIndexBaseX[nIndex] + (mWordWidth - nStrWidth) / 2;
		y = mSelIndexBaseY[nIndex] - (int) fm.top
				+ (mWordHeight - nStrHeight) / 2;

		canvas.drawText(strText, x, y, mPaint);

		mPaint.setTextSize(nOldTextSize);

	}

	/**
	 * Steps the size down by 1 from the paint's current size until the text width is under
	 * mWordWidth - 4 (under 91 for 95-pixel cells). It returns 0 if nothing fits, and leaves the
	 * paint's size unchanged.
	 */
	private int getDrawStringTextSize(String strText) {
		int nTextSize = (int) mPaint.getTextSize();
		int nStrWidth;
		int nOldTextSize = nTextSize;

		for (; nTextSize > 0; --nTextSize) {
			mPaint.setTextSize(nTextSize);
			nStrWidth = (int) mPaint.measureText(strText);
			if (nStrWidth < mWordWidth - 4) {
				break;
			}
		}

		mPaint.setTextSize(nOldTextSize);

		return nTextSize;
	}

	/**
	 * Returns the first cell whose half-open box holds the point, or -1 if none does, as always
	 * happens before any layout.
	 */
	private int getSelIndex(int x, int y) {
		int nSelIndex = -1;

		for (int i = 0; i < mDrawAreaCount; ++i) {
			if (x >= mSelIndexBaseX[i] && x < mSelIndexBaseX[i] + mWordWidth) {
				if (y >= mSelIndexBaseY[i]
						&& y < mSelIndexBaseY[i] + mWordHeight) {
					nSelIndex = i;
					break;
				}
			}
		}

		return nSelIndex;
	}

	/**
	 * Page 0 has one row of 5 cells, or two rows of 10 in handwriting mode; later pages have four
	 * rows of 20. Cell width is (width - 2)/5 in whole pixels, so a 480-pixel view gives 95; cell
	 * height is 31 in landscape and 41 in portrait.
	 */
	private void onPreparePadding() {

		if (mPageNum == 0) {
			nLineNum = isTouchHWMode() ? 2 : 1;

			if (isLanscapeMode()) {

				if (nLineNum == 1) {
				}

				mTouchViewBlankSizeY = 3;

			} else {
				mTouchViewBlankSizeY = (nLineNum == 1) ? 4 : 5;
			}

			mDrawAreaCount = isTouchHWMode() ? 10 : 5;
		} else {
			nLineNum = 4;
			mDrawAreaCount = 20;
			mTouchViewBlankSizeY = isLanscapeMode() ? 6 : 7;
		}

		mWordWidth = (mViewWidth - mBlankSizeX * 2) / 5;
		mWordHeight = isLanscapeMode() ? 31 : 41;
	}

	/**
	 * Returns false when the view has no size yet, and onDraw then draws nothing. Otherwise it
	 * sets the text size (26 in landscape, 34 in portrait), the layout, the cell origins and the
	 * candidate strings, in that order.
	 */
	private boolean onPrepareDrawString(Canvas canvas) {
		String strPageBuffer = null;

		mTextSize = isLanscapeMode() ? 28 - 2: 36 - 2;
		mPaint.setTextSize(mTextSize);

		mPageNum = getCurCandiPageNum();
		mViewWidth = getWidth();
		mViewHeight = getHeight();

		if (mViewHeight == 0 || mViewWidth == 0) {
			return false;
		}

		onPreparePadding();

		// Cells run row by row, five to a row: cell 7 is column 2, row 1, so with 95-pixel cells
		// and a portrait handwriting page 0 it starts at x = 191 and y = 41 + 5 = 46.
		for (int i = 0; i < mDrawAreaCount; ++i) {
			mSelIndexBaseX[i] = i % 5 * mWordWidth + mBlankSizeX;
			
			mSelIndexBaseY[i] = i / 5 * mWordHeight + mTouchViewBlankSizeY;
		}

		// Clears the handwriting strings so that entries from an earlier draw are not left behind
		// when fewer results come back.
		for (int i = 0; i < 5; ++i) {
			mHWStrArray[i] = null;
		}

		strPageBuffer = InputEngineNative.getPageBuffer();
		mCandiCount = InputEngineNative.getPageBufferCount();
		
		mCandiCount = mCandiCount < 99 ? mCandiCount : 99;

		KeyIMEUtils.getSubStringEx(strPageBuffer, mCandiStrArray, mCandiCount,
				nCharCandiSplit);

		return true;
	}

	/**
	 * Null text gets the default 46. For IME types 3 and 16, sizes run from 50 down to 30 as the
	 * text grows, so length 7 gives 40. Other types step down from 46 for one char to 20 for ten
	 * or more, so length 4 gives 35.
	 */
	private int getPreViewTextSize(String strText) {
		int nTextSize = mPreviewTextSize;
		int nStrLength;
		
		if (strText == null) {
			return nTextSize;
		}
		
		nStrLength = strText.length();
		
		int nIMEType = TouchIMEManager.getInstance().getCurTouchIMEType();

		if (nIMEType == 3 || nIMEType == 16) {
			nTextSize = 50;

			if (nStrLength >=3 && nStrLength <= 5) {
				nTextSize = 46;
			} else if (nStrLength > 5 && nStrLength <= 10) {
				nTextSize = 40;
			} else if (nStrLength > 10 && nStrLength <= 13) {
				nTextSize = 35;
			} else if (nStrLength > 13) {
				nTextSize = 30;
			}
		} else {

			if (nStrLength == 1) {
				nTextSize = 46;
			} else if (nStrLength == 2) {
				nTextSize = 40;
			} else if (nStrLength < 5) {
				nTextSize = 35;
			} else if (nStrLength < 7) {
				nTextSize = 30;
			} else if (nStrLength < 10) {
				nTextSize = 25;
			} else{
				nTextSize = 20;
			}

		}
		
		return nTextSize;
		
	}

	/**
	 * A press on the next-page cell with no next page returns without touching the popup. Cells in
	 * the handwriting row map to a result char (cell minus 5) once recognized, or else to a
	 * candidate (cell minus 1, so cell 5 shows candidate 4). Cells with nothing behind them hide
	 * the preview.
	 */
	protected void showPreView(int nSelIndex) {

		String strText;

		CoolpadIMELog.i("TouchCandiView showPreView" + nSelIndex);

		if (isInNextPageArea(nSelIndex) && !isHasNextPage()) {
			return;
		}

		if (isInNextPageArea(nSelIndex)) {
			strText = getContext().getResources().getString(
					R.string.touchview_nextarea);
		} else if (isInTouchHWArea(nSelIndex)) {

			int nIndex = 0;

			if (isHWRecognize()) {
				nIndex = onSelIndexMapToHWCandidateItem(nSelIndex);

				if (nIndex >= mHWCandiNum) {
					hidePreView();
					return;
				}

				strText = mHWStrArray[nIndex];
			} else {
				nIndex = onHWSelIndexMapToCandidateItem(nSelIndex);

				if (nIndex >= mCandiCount) {
					hidePreView();
					return;
				}

				strText = mCandiStrArray[nIndex];
			}

		} else {

			int nIndex = onSelIndexMapToCandidateItem(nSelIndex);

			if (nIndex >= mCandiCount) {
				hidePreView();
				return;
			}

			strText = mCandiStrArray[nIndex];
		}

		int[] offsetInWindow = new int[2];
		getLocationInWindow(offsetInWindow);

		int popupWidth;
		int popupHeight;

		// The text view is measured unconstrained so the popup takes exactly the size of the text
		// at the chosen size.
		mPreviewText.setTextSize(getPreViewTextSize(strText));
		mPreviewText.setText(strText);
		mPreviewText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		mPreviewText.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		popupWidth = mPreviewText.getMeasuredWidth();
		popupHeight = mPreviewText.getMeasuredHeight();

		mPreviewPopup.setWidth(popupWidth);
		mPreviewPopup.setHeight(popupHeight);

		// Centres the popup over the cell horizontally, using the cell's view-local left edge.
		// Vertically it adds the view's window offset so the popup's bottom edge meets the cell's
		// top.
		int x = mSelIndexBaseX[nSelIndex] - (popupWidth - mWordWidth) / 2;
		int y = mSelIndexBaseY[nSelIndex] + offsetInWindow[1] - popupHeight;

		// A popup already showing is moved and resized in place instead of being shown again.
		if (mPreviewPopup.isShowing()) {
			mPreviewPopup.update(x, y, popupWidth, popupHeight);
		} else {
			mPreviewPopup.showAtLocation(this, Gravity.NO_GRAVITY, x, y);
		}

		mPreviewText.setVisibility(View.VISIBLE);

	}

	public void hidePreView() {
		if (mPreviewPopup == null) {
			return;
		}

		if (mPreviewPopup.isShowing()) {
			mPreviewPopup.dismiss();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Every redraw dismisses the preview unless a cell is held. This is why a press on the
		// next-page cell, which forces a redraw, keeps its preview showing.
		if (!bNextPageSel && nLastTouchIndex == -1) {
			hidePreView();
		}

		// Prepare comes before any drawing, and the handwriting pass comes before the candidate
		// passes, because they fill the layout, candidate and handwriting state that the later
		// steps read.
		canvas.drawColor(Color.TRANSPARENT);

		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.BLACK);

		if (!onPrepareDrawString(canvas)) {
			return;
		}
		
		if (isTouchHWMode()) {
			onDrawHWCandidate(canvas);
		}

		onDrawCandidateArea(canvas);
		onDrawCandidateHWArea(canvas);
		onDrawNextPage(canvas);

	}

	/**
	 * Inverse of onDrawCandidateArea: on page 1, cell 0 gives candidate 4, or 9 in handwriting
	 * mode before recognition.
	 */
	private int onSelIndexMapToCandidateItem(int nSelIndex) {
		int nCandidateItem;
		int nPageNum = getCurCandiPageNum();
		
		if(nPageNum == 0){
			nCandidateItem = nSelIndex;
		}else{
			nCandidateItem = nSelIndex + 4 + (nPageNum - 1) * 19;

		    if (isTouchHWMode() && !isHWRecognize()) {
		    	nCandidateItem += 5;
		    }
		}

		return nCandidateItem;
	}

	/**
	 * Cells 5 to 9 map to handwriting results 0 to 4.
	 */
	private int onSelIndexMapToHWCandidateItem(int nSelIndex) {
		return nSelIndex - 5;
	}

	/**
	 * Cells 5 to 9 map to candidates 4 to 8, matching onDrawCandidateHWArea.
	 */
	private int onHWSelIndexMapToCandidateItem(int nSelIndex) {
		return nSelIndex - 1;
	}

	/**
	 * Points above the top margin, outside the view, or off every cell return false, so
	 * onTouchEvent passes them to View. A press on the next-page cell sets bNextPageSel and
	 * redraws so the selected bitmap appears.
	 */
	private boolean onTouchDownEvent(int x, int y) {

		if (x < mBlankSizeX 
			|| y < mTouchViewBlankSizeY
			|| y > getHeight()
			|| x > getWidth()) {
			return false;
		}

		int nSelIndex = getSelIndex(x, y);

		if (nSelIndex == -1) {
			return false;
		}

		if (isInNextPageArea(nSelIndex)) {
			bNextPageSel = true;
		} else {
			bNextPageSel = false;
		}
		
		showPreView(nSelIndex);

		if (isInNextPageArea(nSelIndex)) {
			invalidate();
		}

		nLastTouchIndex = nSelIndex;
		return true;
	}

	/**
	 * Out-of-bounds moves return false, but moves between cells return true and keep the last
	 * cell. Work is done only when the finger enters a new cell; the view redraws when it enters
	 * or leaves the next-page cell so the button bitmap swaps.
	 */
	private boolean onTouchMoveEvent(int x, int y) {

		if (x < mBlankSizeX 
			|| y < mTouchViewBlankSizeY
			|| y > getHeight()
			|| x > getWidth()) {
			return false;
		}

		int nSelIndex = getSelIndex(x, y);

		if (nSelIndex == -1) {
			return true;
		}

		if (nLastTouchIndex != nSelIndex) {

			if (isInNextPageArea(nSelIndex)) {
				bNextPageSel = true;
				if (!isHasNextPage()) {
					hidePreView();
				}
			} else {
				bNextPageSel = false;
			}

			showPreView(nSelIndex);

			if (isInNextPageArea(nSelIndex)
					|| isInNextPageArea(nLastTouchIndex)) {
				invalidate();
			}

			nLastTouchIndex = nSelIndex;
		}

		return true;
	}

	/**
	 * Always hides the preview first. It acts on nLastTouchIndex, the last cell entered, rather
	 * than the release position, and returns false if no cell was taken at touch down.
	 */
	private boolean onTouchUpEvent(int x, int y) {

		int nCandidateItem;

		hidePreView();

		if (nLastTouchIndex == -1) {
			return false;
		}

		bNextPageSel = false;

		if (isInNextPageArea(nLastTouchIndex)) {

			// The page turns only when more candidates exist; the redraw still runs so the button
			// drops its selected look.
			if (isHasNextPage()) {
			    int nPageNum = getCurCandiPageNum();
		        nPageNum++;
			    setCurCandiPageNum(nPageNum);
			}

			invalidate();

		} else if (isInTouchHWArea(nLastTouchIndex)) {

			// A recognized handwriting char replaces the char just before the cursor and is passed
			// to the engine as context. Recognition is then cleared even if the cell was empty, so
			// row two goes back to showing candidates.
			if (isHWRecognize()) {
				nCandidateItem = onSelIndexMapToHWCandidateItem(nLastTouchIndex);

				if (nCandidateItem < mHWCandiNum) {
					InputConnection connect = CoolpadIMEInput.getInputConnection();
					if (connect != null) {
						connect.deleteSurroundingText(1, 0);
						connect.commitText(mHWStrArray[nCandidateItem],
								mHWStrArray[nCandidateItem].length());

						InputEngineNative.setContextText(mHWStrArray[nCandidateItem]);
					}

					TouchIMEManager.getInstance().updateUserDBWord();
					invalidate();
				}

				if (isHWRecognize()) {
					setHWRecognize(false);
					invalidate();
				}
			} else {
				// Handwriting row before recognition: the engine selects the candidate, its text
				// buffer is committed if not empty, and the engine is told which item was chosen.
				nCandidateItem = onHWSelIndexMapToCandidateItem(nLastTouchIndex);
				if (nCandidateItem < mCandiCount) {
					InputEngineNative.clearTextBuffer();
					InputEngineNative.selectPageIndex(nCandidateItem);

					String strText = InputEngineNative.getTextBuffer();
					if (strText != null && strText.length() > 0) {
						CoolpadIMEInput.commitText(strText);
					}
					invalidate();

					TouchIMEManager.getInstance().getTouchIMEEngine()
									.onCandidateSelect(nCandidateItem);

					setHWRecognize(false);
				}
			}

		} else {
			// Same selection path as the handwriting row, but a choice made on a later page also
			// returns the bar to page 0.
			nCandidateItem = onSelIndexMapToCandidateItem(nLastTouchIndex);
			if (nCandidateItem < mCandiCount) {
				InputEngineNative.clearTextBuffer();
				InputEngineNative.selectPageIndex(nCandidateItem);

				String strText = InputEngineNative.getTextBuffer();
				if (strText != null && strText.length() > 0) {
					CoolpadIMEInput.commitText(strText);
				}

				if(getCurCandiPageNum()!=0){
				    setCurCandiPageNum(0);
				}
				invalidate();

				TouchIMEManager.getInstance().getTouchIMEEngine()
								.onCandidateSelect(nCandidateItem);

				setHWRecognize(false);
			}
		}

		// Clearing the touched cell lets the next redraw dismiss any preview.
		nLastTouchIndex = -1;
		return true;
	}

	/**
	 * True only for cells 5 to 9 on page 0 in handwriting mode, and only after a layout has given
	 * the view a size.
	 */
	private boolean isInTouchHWArea(int nSelIndex) {
		if(!isTouchHWMode()){
			return false;
		}
		
		if (mViewHeight == 0 || mViewWidth == 0) {
			return false;
		}
		
		if(getCurCandiPageNum() != 0){
			return false;
		}
		
		return nSelIndex >= 5 && nSelIndex < 10;
	}

	/**
	 * The next-page cell is the last cell of the first row on page 0 (cell 4) and the last of
	 * twenty cells on later pages (cell 19).
	 */
	private boolean isInNextPageArea(int nSelIndex) {
	    if(getCurCandiPageNum()==0){
	        return nSelIndex == 4;
	    }else{
	        return nSelIndex ==19;
	    }
	}

	/**
	 * True when a candidate exists past those on this page. On page 1, with no handwriting,
	 * candidates 4 to 22 are shown, so there must be more than 23, that is at least 24.
	 */
	private boolean isHasNextPage() {
		int nLastCandiCharIndex;

		int nCurCandiPageNum = getCurCandiPageNum();
		if(nCurCandiPageNum==0){
		    // Before recognition the handwriting row also shows candidates 4..8.
		    nLastCandiCharIndex = (isTouchHWMode() && !isHWRecognize()) ? 9 : 4;
		}else{
		    nLastCandiCharIndex = nCurCandiPageNum * 19 + 4;
		    if (isTouchHWMode() && !isHWRecognize()) {
		    	nLastCandiCharIndex += 5;
		    }
		}

		return mCandiCount > nLastCandiCharIndex;

	}

	/**
	 * The gesture detector sees each event first; a consumed fling, which only a downward swipe
	 * produces, hides the preview and skips cell handling.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		int x = (int) event.getX();
		int y = (int) event.getY();

		if (mGestureDetector.onTouchEvent(event)) {
			hidePreView();
			return true;
		}
		
		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			if (onTouchDownEvent(x, y)) {
				return true;
			}
			break;

		case MotionEvent.ACTION_MOVE:

			if (onTouchMoveEvent(x, y)) {
				return true;
			}

			break;

		case MotionEvent.ACTION_UP:

			if (onTouchUpEvent(x, y)) {
				return true;
			}
			break;

		}

		return super.onTouchEvent(event);
	}
	
	private void onCandidateSwipDown() {
		TouchIMEManager.getInstance().handleClose();
	}
	
	/**
	 * Long press is turned off so holding a cell does not start a long-press gesture. The
	 * threshold scales with density: at density 2 a fling must pass 1000 pixels per second.
	 */
	private void initGestureDetector() {
		float density = getResources().getDisplayMetrics().density;
		
		mSwipeThreshold = (int) (500 * density);

		// Returns true only for a downward fling that is faster than the threshold, whose
		// horizontal speed is under half its vertical speed, and that travelled more than half the
		// view height. Flings in other directions return false and are handled as normal touches.
		mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
				final float absX = Math.abs(velocityX);
				final float absY = Math.abs(velocityY);

				float deltaX = me2.getX() - me1.getX();
				float deltaY = me2.getY() - me1.getY();
				
				final int travelX = getWidth() / 2;
				final int travelY = getHeight() / 2;

				mSwipeTracker.computeCurrentVelocity(1000);

				boolean bSwipeDown = false;
				// swipe horizontal?
				if (velocityX > mSwipeThreshold && absY < absX && deltaX > travelX) {
					// right
					bSwipeDown = false;
				} else if (velocityX < -mSwipeThreshold && absY < absX && deltaX < -travelX) {
					// left
					bSwipeDown = false;
				} else if (velocityY < -mSwipeThreshold && absX < absY && deltaY < -travelY) {
					// up
					bSwipeDown = false;
				} else if (velocityY > mSwipeThreshold && absX < absY / 2 && deltaY > travelY) {
					// down
					/* 接受y方向滑动 */
					onCandidateSwipDown();
					bSwipeDown = true;
				}
				return bSwipeDown;
			}
		});
		mGestureDetector.setIsLongpressEnabled(false);
	}
	
	/**
	 * Estimates velocity from up to four stored samples, each measured against the oldest one.
	 * Each sample after the oldest gives a velocity of distance over time times units, so 5 pixels
	 * in 10 ms at units 1000 is 500 pixels per second. Each new value is averaged in by halves,
	 * which weights later samples more.
	 */
	private static class SwipeTracker {
		static final int NUM_PAST = 4;
		final float mPastX[] = new float[NUM_PAST];
		final float mPastY[] = new float[NUM_PAST];
		final long mPastTime[] = new long[NUM_PAST];

		public void computeCurrentVelocity(int units) {
			computeCurrentVelocity(units, Float.MAX_VALUE);
		}

		public void computeCurrentVelocity(int units, float maxVelocity) {
			final float[] pastX = mPastX;
			final float[] pastY = mPastY;
			final long[] pastTime = mPastTime;

			final float oldestX = pastX[0];
			final float oldestY = pastY[0];
			final long oldestTime = pastTime[0];
			float accumX = 0;
			float accumY = 0;
			int N = 0;
			// A zero timestamp marks the end of the recorded samples.
			while (N < NUM_PAST) {
				if (pastTime[N] == 0) {
					break;
				}
				N++;
			}
			for (int i = 1; i < N; i++) {
				final int dur = (int) (pastTime[i] - oldestTime);
				// Samples with the same time as the oldest are skipped to avoid dividing by zero.
				if (dur == 0)
					continue;

				float dist = pastX[i] - oldestX;
				float vel = (dist / dur) * units;
				// An accumulator still at zero is treated as empty, so the first velocity is taken
				// as it is.
				if (accumX == 0) {
					accumX = vel;
				} else {
					accumX = (accumX + vel) * .5f;
				}

				dist = pastY[i] - oldestY;
				vel = (dist / dur) * units;
				if (accumY == 0) {
					accumY = vel;
				} else {
					accumY = (accumY + vel) * .5f;
				}
			}
		}
	}
	
}
