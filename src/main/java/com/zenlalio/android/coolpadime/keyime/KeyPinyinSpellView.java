/*
 * Draws a strip of pinyin spellings and lets touches pick one. Each draw reads the spell and
 * prefix buffers and the active indices from the native engine. It splits them into segments and
 * lays out the run of segments that fits about 350 pixels and holds the selected one. It then
 * paints a highlight, the text, the navigation arrows and a page counter. Touch handlers map an x
 * coordinate back to a segment and write it to the engine as the active spell or prefix index, so
 * hit testing relies on the layout arrays from the last draw.
 */
package com.zenlalio.android.coolpadime.keyime;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zenlalio.android.coolpadime.R;
import com.zenlalio.android.coolpadime.common.CoolpadIMELog;
import com.zenlalio.android.coolpadime.keyengine.IKeyIMEEngine;
import com.zenlalio.android.coolpadime.nativeengine.InputEngineNative;

public class KeyPinyinSpellView extends View{
	
	private Paint mPaint = null;
	/**
	 * Fixed pixel rectangles for the arrow bitmaps, placed for a strip about 400 pixels wide; they
	 * do not scale with the view size.
	 */
	private static final Rect RECT_ARROW_LEFT = new Rect(1,12,10,26);
	private static final Rect RECT_ARROW_RIGHT = new Rect(389,12,398,26);
	private static final Rect RECT_ARROW_DOWN = new Rect(387,29,401,38);
	private Bitmap mBitSelFocusBG = null;
	private Bitmap mBitSelBG = null;
	
	private Bitmap mLeftArrowSel = null;
	private Bitmap mRightArrowSel = null;
	private Bitmap mDownArrowSel = null;
	
	private boolean bInitView = false;
	
	private int mPrefixBaseX = 20;
	private int mPrefixBaseY = 28;
	
	private int nSpellWidth = 0;
	private int nHeightAscent = 2;
	private int nWidthAscent = 4;
	
	private int nCharSpellSplit = 32;
	
	/**
	 * Spell segment count from the last layout pass: combined indices below it are spell segments,
	 * and those at or above it are prefix segments offset by it.
	 */
	private int  nSpellCount = 0;
	private int nStartSpellIndex = 0;
	private int nEndSpellIndex = 0;
	 
	/**
	 * Set to -1 when no touch is in progress; down and move set it, and up clears it.
	 */
	int nLastTouchItem = -1;
	
	/**
	 * Parallel arrays over the combined segment list (spell segments first, then prefix ones),
	 * capped at 40; mXSpellIndex is filled only for the visible range.
	 */
	private String[] mSpellStrArray = new String[40];
	private int[] mWidthArray = new int[40];
	private int[] mXSpellIndex =  new int[40];
	private int mSpellStrCount = 0;
	
	/**
	 * Combined index of the highlighted segment; in IME mode 3 it points past the spell segments
	 * into the prefix ones.
	 */
	private int mSelectIndex = 0;
	
	public KeyPinyinSpellView(Context context) {
		super(context);
		initKeySpellView();
	}
	
	public KeyPinyinSpellView(Context context,AttributeSet attrs) {
		super(context,attrs);
		initKeySpellView();
	}
	
	public KeyPinyinSpellView(Context context,AttributeSet attrs,int defStyle){
		super(context,attrs,defStyle);
		initKeySpellView();
	}
	
	/**
	 * All three constructors call this; the flag keeps the bitmaps from loading twice, and each
	 * cast requires the drawable to be a BitmapDrawable.
	 */
	private void initKeySpellView(){
		if(!bInitView){
			 bInitView = true;
		     mPaint = new Paint();
		     mBitSelFocusBG = ((BitmapDrawable) getResources().getDrawable(R.drawable.selfocusbg)).getBitmap();
		     mBitSelBG = ((BitmapDrawable) getResources().getDrawable(R.drawable.selbg)).getBitmap();
		     mLeftArrowSel = ((BitmapDrawable) getResources().getDrawable(R.drawable.leftsel)).getBitmap();
		     mRightArrowSel = ((BitmapDrawable) getResources().getDrawable(R.drawable.rightsel)).getBitmap();
		     mDownArrowSel = ((BitmapDrawable) getResources().getDrawable(R.drawable.downsel)).getBitmap();
		}
	}
	
	/**
	 * Buffers from the last layout pass, compared against fresh engine values to skip rebuilding
	 * the layout.
	 */
	private String mStrSpellPrefix = new String();
	private String mStrSpellBuffer = new String();
	private int mSpellIndex = 0;
	private int mPrefixIndex = 0;
	
	private void onDrawSelectFocusRect(Canvas canvas,Rect rc) {
		KeyIMEUtils.drawMatrixImage(canvas, mBitSelFocusBG, rc);
	}
	
	private void onDrawSelectRect(Canvas canvas,Rect rc) {
		KeyIMEUtils.drawMatrixImage(canvas, mBitSelBG, rc);
	}
	
	/**
	 * The left arrow shows when the spell index is not the first. In IME mode 1 the right arrow
	 * follows the spell index, otherwise the prefix index. The down arrow is drawn whenever either
	 * buffer is non-empty.
	 */
	private void onDrawArrow(Canvas canvas) {
		
		String strSpellPrefix = InputEngineNative.getPrefixBuffer();
		String strSpellBuffer = InputEngineNative.getSpellBuffer();
		if(strSpellPrefix.length() == 0 && strSpellBuffer.length() == 0)
			return;
		
		boolean bLeftArrow = false;
		boolean bRightArrow = false;
		
		int nIMEMode = InputEngineNative.getActiveIMEMode();
		int nSpellIndex = InputEngineNative.getActiveSpellIndex();
		int nPrefixIndex = InputEngineNative.getActivePrefixIndex();
		
		int nPrefixCount = InputEngineNative.getPrefixCount();
		int nSpellCount = InputEngineNative.getSpellCount();
		
		if(nSpellIndex != 0)
			bLeftArrow = true;
				
		if(nIMEMode == 1){
			if(nSpellIndex != (nSpellCount-1)){
				bRightArrow = true;
			}
		}else{
			if(nPrefixIndex != (nPrefixCount-1))
				bRightArrow = true;
		}
		
		if(bLeftArrow)
			KeyIMEUtils.drawImageRect(canvas,mLeftArrowSel,RECT_ARROW_LEFT);
		
		if(bRightArrow)
			KeyIMEUtils.drawImageRect(canvas,mRightArrowSel,RECT_ARROW_RIGHT);
		
		KeyIMEUtils.drawImageRect(canvas, mDownArrowSel, RECT_ARROW_DOWN);
	}
	
	
	/**
	 * Returns false only when a change leaves both buffers empty. Layout example: widths 100, 120,
	 * 140 with selection 2 give running widths 110, 240, 390; 390 passes 350, so the start moves
	 * to 2 and the end is 2, placed at x 20.
	 */
	private boolean onProcessStringView(){
		
		int nIMEMode = InputEngineNative.getActiveIMEMode();
		String strSpellPrefix = InputEngineNative.getPrefixBuffer();
		String strSpellBuffer = InputEngineNative.getSpellBuffer();
    	
		int nSpellIndex = InputEngineNative.getActiveSpellIndex();
		int nPrefixIndex = InputEngineNative.getActivePrefixIndex();
		nSpellCount = InputEngineNative.getSpellCount();
		
		int nSelectIndex = nSpellIndex;
		
		if(nIMEMode == 3){
			nSelectIndex = nPrefixIndex+nSpellCount;
		}
		
		// Layout is skipped when the indices are unchanged and both buffers are equal; returning
		// true reuses the arrays from the last pass.
		if(!(mSpellIndex == nSpellIndex && mPrefixIndex == nPrefixIndex && mSelectIndex == nSelectIndex)){
			mSpellIndex = nSpellIndex;
			mPrefixIndex = nPrefixIndex;
			mSelectIndex = nSelectIndex;
		}else{
			if(mStrSpellBuffer.equals(strSpellBuffer) && strSpellPrefix.equals(mStrSpellPrefix))
				return true;
		}
		
		mStrSpellPrefix = strSpellPrefix;
		mStrSpellBuffer = strSpellBuffer;
		
		if(mStrSpellPrefix.length() == 0 && mStrSpellBuffer.length() == 0)
			return false;
		
	
		int mSpellCount = InputEngineNative.getSpellCount();
		int mPrefixCount = InputEngineNative.getPrefixCount();
		
		// A zero-length prefix buffer forces the prefix count to 0, so no prefix segments are
		// added.
		if(InputEngineNative.getPrefixBufferLen() == 0){
			mPrefixCount = 0;
		}
		
		int i = 0,j = 0;
		
		i=0;
		for(;i<mSpellCount && j<40;++i){
			// Segment i is the i-th piece of the buffer split on nCharSpellSplit; widths come from
			// mPaint, so they depend on the text size set in onDraw.
			mSpellStrArray[j] = KeyIMEUtils.getSubString(mStrSpellBuffer,nCharSpellSplit,i);
			mWidthArray[j] = (int) mPaint.measureText(mSpellStrArray[j]);
			j++;
		}
		CoolpadIMELog.d("mSpellCount="+mSpellCount+" nIndex="+j);
		
		i=0;
		for(;i<mPrefixCount && j<40;++i){
			mSpellStrArray[j] = KeyIMEUtils.getSubString(mStrSpellPrefix,nCharSpellSplit,i);
			mWidthArray[j] = (int) mPaint.measureText(mSpellStrArray[j]);
			j++;
		}
		CoolpadIMELog.d("mPrefixCount="+mPrefixCount+"nIndex="+j);
		
		mSpellStrCount = j;
		
		CoolpadIMELog.d("mSpellStrCount="+mSpellStrCount);
		// Capped at the 40 slots of the arrays; the loops above stop there too.
		if(mSpellStrCount > 40)
			mSpellStrCount = 40;
		
		//get start index
		int nCurWidth = 0;
		
		nStartSpellIndex = 0;
		// Each segment costs its width plus a 10 pixel gap. When the running width passes 350, a
		// new page starts at that segment. The loop stops at the selected index so the page
		// holding it is chosen.
		for(i=0;i<mSpellStrCount;i++){
			nCurWidth = nCurWidth + mWidthArray[i]+10;
			if(nCurWidth > 350){
				nCurWidth =mWidthArray[i]+10;
				nStartSpellIndex = i;
			}
			if(i == mSelectIndex)
				break;
		}
		
		CoolpadIMELog.d("nStartSpellIndex="+nStartSpellIndex);
		
		nCurWidth = 0;
		// The end index advances while the running width from the start stays within 350.
		for(i=nStartSpellIndex;i<mSpellStrCount;i++){
			nCurWidth = nCurWidth + mWidthArray[i]+10;
			if(nCurWidth > 350){
				break;
			}
			nEndSpellIndex = i;
		}
		
		CoolpadIMELog.d("nEndSpellIndex="+nEndSpellIndex);
		
		// The first visible segment starts at x 20, which matches the left bound the touch
		// handlers accept.
		for(i=nStartSpellIndex;i<nEndSpellIndex+1;i++){
			if(i == nStartSpellIndex){
				mXSpellIndex[i] = 20;
			}else{
				mXSpellIndex[i] = mXSpellIndex[i-1]+10+mWidthArray[i-1];
			}
		}
		
		return true;
	}
	
/**
 * The highlight wraps the selected segment, padded by nWidthAscent sideways and nHeightAscent
 * around the font's top and bottom at baseline mPrefixBaseY. The focus bitmap is used in modes 1
 * and 3, the plain one otherwise. Nothing draws when only the prefix buffer has text.
 */
private void onDrawSpellArea(Canvas canvas) {
	
	String strSpellBuffer = InputEngineNative.getSpellBuffer();

	if(strSpellBuffer.length() == 0)
		return;
	
	int nIMEMode = InputEngineNative.getActiveIMEMode();
	
	Paint.FontMetrics fm = mPaint.getFontMetrics();
	
	Rect rc = new Rect();
	rc.left = mXSpellIndex[mSelectIndex]-nWidthAscent;
	rc.top = (int)fm.top + mPrefixBaseY-nHeightAscent;
	rc.right = mXSpellIndex[mSelectIndex] + mWidthArray[mSelectIndex]+nWidthAscent;
	rc.bottom = (int)fm.bottom + mPrefixBaseY + nHeightAscent;
	
	if(nIMEMode == 1 || nIMEMode == 3){
		onDrawSelectFocusRect(canvas,rc);
	}else{
		onDrawSelectRect(canvas,rc);
	}
	
	for(int i=nStartSpellIndex;i<nEndSpellIndex+1;i++){
		canvas.drawText(mSpellStrArray[i],mXSpellIndex[i],mPrefixBaseY,mPaint);
	}
}
	
	/**
	 * A page count of -1 skips the counter; the page is shown 1-based, so page 0 of 3 reads "1/3".
	 * The text size set here is reset at the next onDraw.
	 */
	private void onDrawPageInfo(Canvas canvas){
		
		int nPageCount = InputEngineNative.getPageCount();
		if(nPageCount == -1)
			return;
		int nPageIndex = InputEngineNative.getCurrentPage() + 1;
		String strPageInfo = nPageIndex+"/"+nPageCount;
		mPaint.setTextSize(15);
		canvas.drawText(strPageInfo, 362, 17, mPaint);
		
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		canvas.drawColor(Color.TRANSPARENT);
		mPaint.setAntiAlias(true);
		// The size must be set before onProcessStringView because segment widths are measured with
		// it.
		mPaint.setTextSize(KeyIMEContext.getSpellSize());
		
		if(onProcessStringView()){
			// Only the last setColor takes effect, so the text is drawn in the spell color.
			mPaint.setColor(KeyIMEContext.getSpellColor());
			mPaint.setColor(KeyIMEContext.getPrefixColor());
			mPaint.setColor(KeyIMEContext.getSpellColor());
			onDrawSpellArea(canvas);
		}
		
		// The arrows are hidden while the engine reports page selection focus.
		if(!InputEngineNative.isSelectPageFocus())
			onDrawArrow(canvas);
		
		onDrawPageInfo(canvas);
	}
	
	/**
	 * Scans from the rightmost visible segment leftward and returns the first whose left edge
	 * minus nWidthAscent lies left of x. With segments at 20 and 130, x 100 fails 126 and matches
	 * 16, giving the first index. Because callers reject x below 20, the first visible segment
	 * always matches.
	 */
	private int onSpellAreaMapToItem(int x,int y){
		int nItem = nEndSpellIndex;
		for(; nItem>=nStartSpellIndex; --nItem){
			if(x > (mXSpellIndex[nItem]-nWidthAscent))
				break;
		}
		
		return nItem;
	}
	
	 private boolean onTouchDownEvent(int x,int y){

	    	// Touches left of the text start or outside the view are not consumed.
	    	if(x < 20 || y < 0 || y > getHeight() || x > getWidth())
	    		return false;
	    	
	    	int nItem = onSpellAreaMapToItem(x,y);

	    	// Combined indices are turned back into engine indices by subtracting the spell count
	    	// for prefix segments.
	    	if(nItem < nSpellCount){
	    		InputEngineNative.setActiveSpellIndex(nItem);
	    	}else{
	    		InputEngineNative.setActivePrefixIndex(nItem-nSpellCount);
	    	}
	    	
	    	invalidateKeyIMEView();
	    	
	    	nLastTouchItem = nItem;
	    	return true;
	    }
		
		 private boolean onTouchMoveEvent(int x,int y){
			 
		    	if(x < 20 || y < 0 || y > getHeight() || x > getWidth())
		    		return false;
		    	
		    	int nItem = onSpellAreaMapToItem(x,y);
		    	// Moving within the same segment makes no engine write and no refresh.
		    	if(nLastTouchItem == nItem)
		    		return true;
		    	
		    	if(nItem < nSpellCount){
		    		InputEngineNative.setActiveSpellIndex(nItem);
		    	}else{
		    		InputEngineNative.setActivePrefixIndex(nItem-nSpellCount);
		    	}
		    	
		    	invalidateKeyIMEView();
		    				    	
		    	nLastTouchItem = nItem;
		    	return true;
		    }
		 
		 private boolean onTouchUpEvent(int x,int y){
			
		    // An up event without an accepted down or move is not consumed; otherwise the last
		    // item is applied again and the touch state is cleared.
		    if(nLastTouchItem == -1)
		    	return false;
		    
		    if(nLastTouchItem < nSpellCount){
				InputEngineNative.setActiveSpellIndex(nLastTouchItem);
			}else{
				InputEngineNative.setActivePrefixIndex(nLastTouchItem-nSpellCount);
			}
		    
		    invalidateKeyIMEView();
 
		    nLastTouchItem = -1;
		    return true;
		}
		 
		 
		/**
		 * The refresh is requested through the key engine from KeyIMEManager rather than by
		 * invalidating this view directly.
		 */
		private void invalidateKeyIMEView() {
			IKeyIMEEngine keyEngine = KeyIMEManager.getInstance().getKeyIMEEngine();
			keyEngine.updateKeyIMEView();
		}
		 
		@Override
		public boolean onTouchEvent(MotionEvent event) {

			int x = (int) event.getX();
			int y = (int) event.getY();

			// Events that the handlers do not consume fall through to the default View handling.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (onTouchDownEvent(x, y))
					return true;
				break;
			case MotionEvent.ACTION_MOVE:
				if (onTouchMoveEvent(x, y))
					return true;
				break;
			case MotionEvent.ACTION_UP:
				if (onTouchUpEvent(x, y))
					return true;
				break;

			}
			return super.onTouchEvent(event);
		}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		return super.dispatchTouchEvent(event);
	}
}
