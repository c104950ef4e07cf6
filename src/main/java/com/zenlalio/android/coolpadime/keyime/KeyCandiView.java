/*
 * Draws one page of input-method candidates taken from the native engine, and lets the user pick
 * one by touch or change page with a horizontal swipe. onDraw sets the paint's colour and size
 * from KeyIMEContext. onProcessStringView then splits the engine's page buffer into at most ten
 * strings and computes their x positions in shared arrays. onDrawCandiArea, onDrawCandiSubScript
 * and onCandidateMapToItem all read those arrays. On touch, the gesture tracker runs first; down
 * and move then set the engine's selection index, and up either turns the page or commits the last
 * touched candidate, after which invalidateKeyIMEView asks the key engine to redraw.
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
import com.zenlalio.android.coolpadime.common.CoolpadIMEInput;
import com.zenlalio.android.coolpadime.keyengine.IKeyIMEEngine;
import com.zenlalio.android.coolpadime.nativeengine.InputEngineNative;

public class KeyCandiView extends View{

    //===============================================
    //                  Variable
    //===============================================
    private Paint mPaint = null;
    /**
     * Selection backgrounds: the focus bitmap is used when the engine's active mode is 2, the
     * default one otherwise.
     */
    private Bitmap mBitDefaultSelBG = null;
    private Bitmap mBitFocusSelBG = null;
    /**
     * Arrow bitmaps, drawn at the fixed RECT_ARROW_* positions while the select page has focus.
     */
    private Bitmap mLeftArrowSel = null;
    private Bitmap mRightArrowSel = null;
    private Bitmap mUpArrowSel = null;
    private Bitmap mDownArrowSel = null;
    /**
     * Makes initKeyCandiView load resources once per instance even if it is called again.
     */
    private boolean bInitView = false;

    /**
     * Split argument passed to KeyIMEUtils.getSubString when cutting the page buffer into
     * candidate strings.
     */
    private int nCharCandiSplit = 0;
    /**
     * Per-candidate arrays, valid for indexes 0..mCandiCount-1: text, drawn width (at least 32
     * after layout), left edge of the cell, and the x where its text starts.
     */
    String mCandiStrArray[] = new String[MAX_CANDI_COUNT_A_PAGE];
    int mWidthArray[] = new int[MAX_CANDI_COUNT_A_PAGE];
    int mXCandiIndex[] = new int[MAX_CANDI_COUNT_A_PAGE];
    int mXCandiTxtIndex[] = new int[MAX_CANDI_COUNT_A_PAGE];
    int mCandiStrCount = 0;
    /**
     * Number of candidates on the current page, capped at MAX_CANDI_COUNT_A_PAGE; it also bounds
     * hit testing.
     */
    int mCandiCount = 0;
    /**
     * Page buffer last laid out; comparing the engine's buffer against it lets onProcessStringView
     * skip layout when the page has not changed.
     */
    String mStrPageBuffer = new String();
    
    /**
     * Sizes the arrays above; engine pages with more entries are cut to this count.
     */
    private static final int MAX_CANDI_COUNT_A_PAGE = 10;
    /**
     * Text baseline y for candidates and subscripts; the selection rectangle is placed around it
     * using font metrics.
     */
    private static final int DEFAULT_Y_POSITION = 30;

    /**
     * Fixed pixel rectangles (left, top, right, bottom) for the four page arrows.
     */
    private static final Rect RECT_ARROW_LEFT   = new Rect(1,   12,  10, 26);
    private static final Rect RECT_ARROW_RIGHT  = new Rect(389, 12, 398, 26);
    private static final Rect RECT_ARROW_UP     = new Rect(387,  1, 401, 10);
    private static final Rect RECT_ARROW_DOWN   = new Rect(387, 29, 401, 38);
	
	//===========================================
	//                      Touch Var
	//===========================================
	int nLastTouchItem = -1;
	
	//===========================================
    //                       Gesture Var
    //===========================================
	private int nTouchDownX    = 0;
	/**
	 * Gesture state: x at down and at up, the previous move x, and the largest step between
	 * consecutive samples; all are reset on each down.
	 */
	private int nTouchUpX      = 0;
	private int nTouchMoveX    = 0;
	private int nMaxMoveX      = 0;

    //===============================================
    //                  Constructor Function
    //===============================================
    public KeyCandiView(Context context) {
        super(context);
        initKeyCandiView();
    }

    public KeyCandiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initKeyCandiView();
    }

    public KeyCandiView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initKeyCandiView();
    }

    //===============================================
    //                  Private Function
    //===============================================
    private void initKeyCandiView(){
        // Every constructor calls this, so the flag turns any repeated call into a no-op.
        if(!bInitView){

            bInitView = true;
            mPaint = new Paint();

            // Each drawable is cast to BitmapDrawable, so these resources must be bitmaps or the
            // cast throws ClassCastException.
            mBitFocusSelBG  = ((BitmapDrawable) getResources().getDrawable(R.drawable.selfocusbg)).getBitmap();
            mBitDefaultSelBG = ((BitmapDrawable) getResources().getDrawable(R.drawable.defaultselbg)).getBitmap();
            mLeftArrowSel     = ((BitmapDrawable) getResources().getDrawable(R.drawable.leftsel)).getBitmap();
            mRightArrowSel    = ((BitmapDrawable) getResources().getDrawable(R.drawable.rightsel)).getBitmap();
            mUpArrowSel     = ((BitmapDrawable) getResources().getDrawable(R.drawable.upsel)).getBitmap();
            mDownArrowSel    = ((BitmapDrawable) getResources().getDrawable(R.drawable.downsel)).getBitmap();
        }
    }

    /**
     * Both selection painters stretch a bitmap into rect through KeyIMEUtils.drawMatrixImage and
     * differ only in which background they use.
     */
    private void onDrawSelectFocusRect(Canvas canvas,Rect rect){
        KeyIMEUtils.drawMatrixImage(canvas, mBitFocusSelBG, rect);
    }
    private void onDrawSelectRect(Canvas canvas,Rect rect){
        KeyIMEUtils.drawMatrixImage(canvas, mBitDefaultSelBG, rect);
    }
    private void onDrawArrow(Canvas canvas){
        Rect rectArrow = new Rect();

        // Current Page Index
        int nPageIndex = InputEngineNative.getCurrentPage();
        // Current Select Item Index
        int nSelectIndex = InputEngineNative.getPageSelectIndex();
        // has next page
        boolean bHasNext = InputEngineNative.hasNextPage();
        
        // The left arrow shows unless the first item of the first page is selected, meaning there
        // is somewhere to move back to.
        if(nSelectIndex != 0 || nPageIndex != 0){
            KeyIMEUtils.drawImageRect(canvas, mLeftArrowSel, RECT_ARROW_LEFT);
        }

        // The right arrow shows when another page follows or the selection is not the last
        // candidate; with 5 candidates, index 4 and no next page, it is hidden.
        if(bHasNext || nSelectIndex != mCandiCount-1){
            KeyIMEUtils.drawImageRect(canvas, mRightArrowSel, RECT_ARROW_RIGHT);
        }

        // Up and down arrows track pages only: up when not on page 0, down when the engine reports
        // a next page.
        if(nPageIndex != 0){
            KeyIMEUtils.drawImageRect(canvas, mUpArrowSel, RECT_ARROW_UP);
        }

        if(bHasNext){
            KeyIMEUtils.drawImageRect(canvas, mDownArrowSel, RECT_ARROW_DOWN);
        }

    }

    /**
     * Returns true at once when the buffer equals the one last laid out, so the arrays are reused.
     * Otherwise it stores the new buffer, returns false if that buffer is empty, and recomputes
     * the arrays. An unchanged empty buffer still returns true, and the draw methods then stop at
     * their own empty-length check.
     */
    private boolean onProcessStringView(){
        String strPageBuffer = InputEngineNative.getPageBuffer();

        if(mStrPageBuffer.equals(strPageBuffer)){
            return true;
        }else{
            mStrPageBuffer = strPageBuffer;
        }

        if(mStrPageBuffer.length() == 0){
            return false;
        }

        // Show at most MAX_CANDI_COUNT_A_PAGE candidates
        mCandiCount = InputEngineNative.getPageBufferCount();
        mCandiCount = mCandiCount < MAX_CANDI_COUNT_A_PAGE ? mCandiCount
                                                           : MAX_CANDI_COUNT_A_PAGE;

        for(int i=0; i<mCandiCount; i++){
            // Widths come from the paint's current text size, so onDraw must set the size before
            // this runs.
            mCandiStrArray[i] = KeyIMEUtils.getSubString(mStrPageBuffer, nCharCandiSplit, i);
            mWidthArray[i] = (int)mPaint.measureText(mCandiStrArray[i]);
        }

        // Lay out candidates: minimum width 32, gap 20, narrow text centered
        for(int i=0; i<mCandiCount; i++){
            // Example with widths 20 and 50: cell 0 starts at 24, its text at (32-20)/2+24=30, and
            // its width becomes 32; cell 1 starts at 24+32+20=76, with its text also at 76.
            if(i==0){
                if(mWidthArray[i]<32){
                    mXCandiTxtIndex[i] = (32-mWidthArray[i])/2+24 ;
                    mWidthArray[i] = 32;
                }else{
                    mXCandiTxtIndex[i] = 24;
                }
                mXCandiIndex[i] = 24;
            }else{
                if(mWidthArray[i]<32){
                    // Reads the previous width after it was raised to 32, so padding carries into
                    // the next cell's position.
                    mXCandiTxtIndex[i] = mXCandiIndex[i-1] + mWidthArray[i-1] + 20 + (32-mWidthArray[i])/2;
                    mWidthArray[i] = 32;
                }else{
                    mXCandiTxtIndex[i] = mXCandiIndex[i-1] + mWidthArray[i-1] + 20;
                }

                mXCandiIndex[i] = mXCandiIndex[i-1] + mWidthArray[i-1] + 20;
            }
        }

        return true;
    }

    private void onDrawCandiArea(Canvas canvas){
        if(mStrPageBuffer.length() == 0){
            return;
        }

        // Current Select Item Index
        int nSelectIndex = InputEngineNative.getPageSelectIndex();

        Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();
        
        Rect rect = new Rect();
        // The engine's select index indexes the layout arrays directly, so it must lie within
        // 0..mCandiCount-1 of the current layout.
        rect.left   = mXCandiIndex[nSelectIndex]-10;
        // fontMetrics.top is negative (above the baseline), so with top=-28 the rectangle's top is
        // 30-28-5=-3.
        rect.top    = DEFAULT_Y_POSITION + (int)fontMetrics.top  - 5;
        rect.right  = mXCandiIndex[nSelectIndex] + mWidthArray[nSelectIndex] + 10;
        rect.bottom = DEFAULT_Y_POSITION + (int)fontMetrics.bottom + 5;
        
        // Set Select Background
        if(InputEngineNative.getActiveIMEMode() == 2){
            onDrawSelectFocusRect(canvas, rect);
        }else{
            onDrawSelectRect(canvas, rect);
        }
        
        // Text is drawn after the background so it sits on top.
        for(int i=0; i<mCandiCount; i++){
            canvas.drawText(mCandiStrArray[i], mXCandiTxtIndex[i], DEFAULT_Y_POSITION, mPaint);
        }
    }
    
    // Sub script numbers for the candidates
    private void onDrawCandiSubScript(Canvas canvas){
        if(mStrPageBuffer.length() == 0){
            return;
        }

        if(InputEngineNative.getActiveIMEMode() != 2){
            return;
        }

        // Numbers 1 to mCandiCount are drawn at size 10, 7 px left of each candidate's text; the
        // old size is then put back on the shared paint.
        float oldSize = mPaint.getTextSize();
        mPaint.setTextSize(10);
        for(int i=0; i<mCandiCount; i++){
            String strSubScript =  Integer.toString(i+1);
            canvas.drawText(strSubScript, mXCandiTxtIndex[i]-7, DEFAULT_Y_POSITION, mPaint);
        }
        mPaint.setTextSize(oldSize);
    }

    //If current panel is slide_keyboard, then Compute and show the page information.
    private void onDrawPageInfo(Canvas canvas) {
        // Draws the current page, counted from 1, as "n/m" at the fixed point (362, 15). Size 15
        // is left on the paint; onDraw resets the size at the start of the next frame.
        int nPageCount=InputEngineNative.getPageCount();
        
        //only deal with slide_keyboard, and getPageCount() must not be -1, then display.
        if(nPageCount==-1)
            return;
        IKeyIMEEngine keyEngine = KeyIMEManager.getInstance().getKeyIMEEngine();
        if (keyEngine.getKeyIMEType() != 3)  
            return;
        
        int nPageIndex=InputEngineNative.getCurrentPage()+1;
        String strPageInfo=nPageIndex+"/"+nPageCount;
        
        mPaint.setTextSize(15);
        canvas.drawText(strPageInfo, 362, 15, mPaint);
    }
    
    //===============================================
    //                  Protect Function
    //===============================================
    @Override
    public void onDraw(Canvas canvas) {

        // Colour and size are set on every frame because the subscript and page-info steps change
        // the text size. They must come before step 4, since the layout measures text with this
        // paint.
        super.onDraw(canvas);

        // Clear LastFrame View
        canvas.drawColor(Color.TRANSPARENT);

        // 1. Set Anti-Aliase
        mPaint.setAntiAlias(true);
        // 2. Set Text Color
        mPaint.setColor(KeyIMEContext.getCandiColor());
        // 3. Set TextSize
        mPaint.setTextSize(KeyIMEContext.getCandiSize());

        // 4. Prepare String Layout
        if(onProcessStringView()){

            // 5. Show String View
            onDrawCandiArea(canvas);
            // show sub script candi
            onDrawCandiSubScript(canvas);
        }

        // If select page focus, then show arrow
        if(InputEngineNative.isSelectPageFocus()){
            // Arrows are drawn whether or not a candidate layout exists.
            onDrawArrow(canvas);
        }

        // 6. ShowPageInfo
        onDrawPageInfo(canvas);

    }

    //===============================================
    //                  Touch Function
    //===============================================
    private int onCandidateMapToItem(int x, int y){
        // Scans from the last cell backwards and returns the first one whose start minus 10 lies
        // left of x, matching the selection rectangle's margin. With cells at 24 and 76, x=70
        // gives item 1 (70>66) and x=50 gives item 0. If no cell matches, the result is -1. Only x
        // is used.
        int nItem = mCandiCount-1;
        while(nItem>=0){
            if(x>mXCandiIndex[nItem]-10){
                break;
            }
            nItem--;
        }
        return nItem;
    }
    
    //when the x of touch event >= 24, the engine will select which word depend on TouchDown
    //NOTE:the effect of PAD should be re-writed
    private boolean onTouchDownEvent(int x, int y){
        // Accepts touches inside the view with x at least 24, the first cell's start.
        if(x>=24&&y>=0&&y<=this.getHeight()&&x<=this.getWidth()){
            int nItem = onCandidateMapToItem(x,y);
            InputEngineNative.setPageSelectIndex(nItem);
            // Invalidate 
            invalidateKeyIMEView();
            
            nLastTouchItem = nItem;
            return true;
        }
        return false;
    }

    private boolean onTouchMoveEvent(int x, int y){
        if(x>=24&&y>=0&&y<=this.getHeight()&&x<=this.getWidth()){
            int nItem = onCandidateMapToItem(x,y);
            // A move that stays on the same cell returns without updating the engine or redrawing.
            if(nLastTouchItem == nItem){
                return true;
            }
            InputEngineNative.setPageSelectIndex(nItem);
            // Invalidate 
            invalidateKeyIMEView();
            
            nLastTouchItem = nItem;
            return true;
        }
        return false;
    }

    private boolean onTouchUpEvent(int x, int y) {
        int nCurrentPage = 0;
        
        //if gesture the screen to next page or last page
        //the gesture event will happen
        if(isTouchGesturePage()){
            // The swipe check comes first, so a swipe never commits. Down x greater than up x (a
            // swipe left) goes to the next page; a swipe right goes back, but never below page 0.
            nCurrentPage = InputEngineNative.getCurrentPage();
            if(nTouchDownX > nTouchUpX){
                if(InputEngineNative.hasNextPage()){
                    InputEngineNative.setCurrentPage(nCurrentPage+1);
                    invalidateKeyIMEView();
                }
            }else{
                if(nCurrentPage != 0){
                    InputEngineNative.setCurrentPage(nCurrentPage-1);
                    // Invalidate 
                    invalidateKeyIMEView();
                }
            }
            
            return true;
        }
        
        //when user click UP, the candidate should be input in the text
        if(nLastTouchItem == -1){
            return false;
        }
        
        // The engine's text buffer is cleared first and the selection made next; the buffer read
        // after that is what gets committed.
        InputEngineNative.clearTextBuffer();
        InputEngineNative.selectPageIndex(nLastTouchItem);
        String strTextBuffer = InputEngineNative.getTextBuffer();
        
        if(strTextBuffer != null && strTextBuffer.length() > 0){
            CoolpadIMEInput.commitText(strTextBuffer);
        }
        IKeyIMEEngine keyEngine = KeyIMEManager.getInstance().getKeyIMEEngine();
        // For key IME type 3 in active mode 0, the symbol panel is shown after the commit.
        if (keyEngine.getKeyIMEType() == 3) {
            if (InputEngineNative.getActiveIMEMode() == 0) {
                InputEngineNative.showSymbolPanel();
            }
        }

        // Invalidate 
        invalidateKeyIMEView();
        
        // Reset so that a later up with no down in the candidate area commits nothing.
        nLastTouchItem = -1;

        return true;
    }

    private void invalidateKeyIMEView(){
        // Invalidate 
        IKeyIMEEngine inputEngine = KeyIMEManager.getInstance().getKeyIMEEngine();
        inputEngine.updateKeyIMEView();
    }
        
    //===============================================
    //                  Gesture Function
    //===============================================
    private boolean isTouchGesturePage(){
        // A swipe needs net horizontal travel over 60 px and at least one step over 20 px. Down
        // 200, up 120 with one 25 px step qualifies; a slow 80 px drag in 5 px steps does not.
        if(Math.abs(nTouchDownX-nTouchUpX) > 60 && nMaxMoveX > 20){
            return true;
        }else{
            return false;
        }
    }
    
    /**
     * Runs before the per-action handlers, so the gesture fields are current when onTouchUpEvent
     * reads them.
     */
    private void onDestureDetect(MotionEvent event){
    	int x = (int)event.getX();
        switch (event.getAction()) {
        	case MotionEvent.ACTION_DOWN:
        	    nTouchDownX = x;
        	    nTouchMoveX = x;
        	    nMaxMoveX   = 0;
        	    break;
            case MotionEvent.ACTION_MOVE:
                // Keeps the largest distance between consecutive samples, not the total travel.
                if(Math.abs(nTouchMoveX-x)>nMaxMoveX){
                    nMaxMoveX = Math.abs(nTouchMoveX-x);
                }
                nTouchMoveX = x;
                break;
            case MotionEvent.ACTION_UP:
                nTouchUpX = x;
                break;
            default:
        }
    }

    //===============================================
    //                  Public Function
    //===============================================
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int)event.getX();
        int y = (int)event.getY();

        // gesture detect
        onDestureDetect(event);
        
        // If a handler returns false, the event falls through to View's default handling.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (onTouchDownEvent(x, y)){
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if(onTouchMoveEvent(x, y)){
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (onTouchUpEvent(x, y)){
                    return true;
                }
                break;
            default:
                break;
        }
        
        return super.onTouchEvent(event);
    }

}
