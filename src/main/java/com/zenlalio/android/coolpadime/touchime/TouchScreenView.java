/*
 * Captures finger strokes on a screen-sized bitmap and decides, per touch sequence, whether it is
 * a tap or long press to forward as touch events, or handwriting to send to the native recognizer.
 * onTouchEvent first offers each event to onTouchWidgetEvent. While not in handwriting state, that
 * method records points, draws the trace and uses a long-press timer and a delayed-replay timer to
 * forward the saved events. A move beyond 20 px enters handwriting state, after which
 * onTouchEvent's own switch appends strokes and restarts a 400 ms recognition timer. The point
 * arrays, their counter and the bitmap are shared by both paths; pen width and colours are set
 * only in updateHandWriteSettings.
 */
package com.zenlalio.android.coolpadime.touchime;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputConnection;

import com.zenlalio.android.coolpadime.common.CoolpadIMEInput;
import com.zenlalio.android.coolpadime.common.CoolpadIMELog;
import com.zenlalio.android.coolpadime.common.CoolpadIMETimer;
import com.zenlalio.android.coolpadime.common.Environment;
import com.zenlalio.android.coolpadime.nativeengine.HandWriteNative;
import com.zenlalio.android.coolpadime.nativeengine.InputEngineNative;
import com.zenlalio.android.coolpadime.setting.CoolpadIMESetting;

/**
 * 用于支持手写的触摸屏view
 */
public class TouchScreenView extends View {
	//手写识别笔画数组的个数
	private int mHWPointCounts = 0;

	//支持手写的点个数
	private static final int MAX_HWRECOGNIZE_POINTS = 2048;
	
	//钢笔渐变颜色个数
	private static final int MAX_FOUNTAIN_COUNTS = 40;
	
	//系统笔迹的最小移动距离
	private static final float TOUCH_TOLERANCE = 4.0F;
	
	//长按、延时触摸事件、手写识别的超时时间(毫秒)
	private static final long YULONG_LONGPRESS_TIMEOUT = 400L;
	/**
	 * Delay before a short, non-handwriting stroke is replayed as touch events; a new ACTION_DOWN
	 * in onTouchWidgetEvent removes the pending replay.
	 */
	private static final long YULONG_HWTOUCHEVENT_TIMEOUT = 200L;
	/**
	 * Recognition starts this long after the last lift, and each new ACTION_DOWN in handwriting
	 * state cancels it, so several strokes collect into one character.
	 */
	private static final long YULONG_HWRECOGNIZE_TIMEOUT = 400L;
	
	//手写识别笔画数组
	private int[] mHWStrokesX = new int[MAX_HWRECOGNIZE_POINTS];
	/**
	 * Parallel coordinate buffers shared by both touch paths, with mHWPointCounts as the next free
	 * slot. Touch handlers stop appending at 2040 (capacity minus 8), which leaves room for the
	 * terminator handleHWRecognize adds. An X of -1 marks the end of a stroke.
	 */
	private int[] mHWStrokesY = new int[MAX_HWRECOGNIZE_POINTS];	

	//是否为手写状态
	private boolean bHandWirteState = false;
	/**
	 * Scratch bounds reused for every segment instead of allocating one per move.
	 */
	private RectF mRectF = new RectF();
	/**
	 * Last drawn point; each new segment starts here.
	 */
	private float mX, mY;
	/**
	 * Area to redraw for the current move event.
	 */
	private Rect mDirtyRect = new Rect();
	/**
	 * Area drawn but not yet invalidated; handleHWRecognize empties it.
	 */
	private Rect mDirtyBuffer = new Rect();
	//定义Bitmap
	private Bitmap mBitmap;
	//定义画布
	private Canvas mCanvas;
	/**
	 * Pen type 0 draws slanted "fountain" quadrilaterals with mFountainPaint; any other value
	 * draws smoothed quadratic curves with mSystemPaint.
	 */
	private int mPenType = 0;
	//按下点的坐标
	private int mPenDownX = 0;
	/**
	 * Pen-down point in view coordinates, used for the tap (under 2 px) and handwriting (over 20
	 * px) thresholds.
	 */
	private int mPenDownY = 0;
	/**
	 * Set by the long-press timer; from then on moves and the lift are forwarded live instead of
	 * being drawn.
	 */
	private boolean bLongPressEnable = false;
	/**
	 * True when the latest move stayed within 1 px of the pen-down point.
	 */
	private boolean bTouchClickMode = false;
	
	//定义手写效果画笔
	private Paint mSystemPaint;
	private Paint mFountainPaint;
	
	private Path mFountainPath;
	
	//笔迹设置
	private int mPenWidth;
	private int mFountainPenWidth;
	private int mPenColorType;
	private int mPenColorSingle;
	private int mPenColorFirst;
	private int mPenColorSecond;
	
	/**
	 * Copies taken with MotionEvent.obtain and shifted to screen coordinates, kept so the timers
	 * can replay them later.
	 */
	private MotionEvent downEvent;
	private MotionEvent moveEvent;
	private MotionEvent upEvent;
	private CoolpadIMETimer timerHWRecognize;
	private CoolpadIMETimer timerHWTouchEvent;
	private CoolpadIMETimer timerTouchLongPress;

	/**
	 * 40-entry colour ramp for the gradient fountain pen. The first half runs from the first
	 * colour toward the second and the second half mirrors it, so cycling through it swings back
	 * and forth.
	 */
	private int [] mFoutainColorArray = new int[MAX_FOUNTAIN_COUNTS];
	//颜色变换
	private int nIndexColor = 0;
	private Rect tmpFountainRect = new Rect();
	
	private Path mSystemPath =  new Path();
	private Paint mBitmapPaint = new Paint(Paint.DITHER_FLAG);
	
	/**
	 * The bitmap is sized to the screen reported by Environment, not to the view, and both paints
	 * start red until updateHandWriteSettings runs.
	 */
	public TouchScreenView(Context context,AttributeSet attrs) {
		super(context, attrs);
		
		//创建画笔系统默认画笔
		mSystemPaint = new Paint();
		//设置抗锯齿
		mSystemPaint.setAntiAlias(true);
		//设置防抖动
		mSystemPaint.setDither(true);
		//笔出入和连接处设置为圆角
		mSystemPaint.setColor(0xFFFF0000);
		mSystemPaint.setStyle(Paint.Style.STROKE);
		mSystemPaint.setStrokeJoin(Paint.Join.ROUND);
		mSystemPaint.setStrokeCap(Paint.Cap.ROUND);
		
		//创建钢笔画笔
		mFountainPaint = new Paint();		
		mFountainPaint.setColor(0xFFFF0000);		
		mFountainPath = new Path();
		
		mBitmap = Bitmap.createBitmap(Environment.getInstance().getScreenWidth(), 
				Environment.getInstance().getScreenHeight(), Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);             

		// Recognition timer body: recognize the collected strokes, erase the trace, mark the timer
		// idle, then tell the native side touch-screen mode is over.
		Runnable timerRun = new Runnable() {
		    public void run() {					
		    	handleHWRecognize();
		    	clearDrawingTouch();
				timerHWRecognize.setTimerpend(false);		
				finishTouchScreenMode();
		    }
			
		};
		timerHWRecognize = new CoolpadIMETimer(timerRun);
		// Replay timer body. If the long press already forwarded the down event, it is not sent
		// again. The move is sent only if one occurred, and the lift always follows after 100 ms.
		// The points are then discarded so this stroke never reaches the recognizer.
		Runnable timerHWtouchEvent = new Runnable() {
		    public void run() {					
				timerHWTouchEvent.setTimerpend(false);		
				if (!bLongPressEnable) {
					Environment.getInstance().sendYLIMETouchEvent(downEvent);
					if (null != moveEvent) {
						Environment.getInstance().sendYLIMETouchEvent(moveEvent);
					}
				}
				Environment.getInstance().sendYLIMETouchEventDelay(upEvent,100);
				clearDrawingTouch();
				mHWPointCounts = 0;
		    }			
		};
		timerHWTouchEvent = new CoolpadIMETimer(timerHWtouchEvent);
		
		// Long-press timer body: after 400 ms without a lift or handwriting, forward the saved
		// down event and switch to live forwarding.
		Runnable timerLongPress = new Runnable() {
		    public void run() {					
				bLongPressEnable = true;
				Environment.getInstance().sendYLIMETouchEvent(downEvent);
				timerTouchLongPress.setTimerpend(false);		
				
		    }			
		};
		timerTouchLongPress = new CoolpadIMETimer(timerLongPress);
		
	}

	/**
	 * Reloads pen settings and discards any half-written character. The bitmap is recreated only
	 * when the screen size differs from it, and a pending recognition is cancelled.
	 */
	public void updateHandWriteSettings() {		
		CoolpadIMESetting setting = CoolpadIMESetting.getInstance();
		Environment environment = Environment.getInstance();
		int nScreenWidth = environment.getScreenWidth();
		int nScreenHeight = environment.getScreenHeight();
		
        if (mBitmap.getWidth() != nScreenWidth || mBitmap.getHeight() != nScreenHeight) {
        	if (null != mBitmap && !mBitmap.isRecycled()) {
        		mBitmap.recycle();
        		CoolpadIMELog.i("==TouchScreenView updateHandWriteSettings() recycle bitmap==");
        	}
        	mBitmap = Bitmap.createBitmap(nScreenWidth, nScreenHeight,Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);   
            CoolpadIMELog.d("TouchScreenView updateHandWriteBitmap");
        } 
        
		mPenWidth = setting.getPenWidth();
		mPenType = setting.getPenType();
		mPenColorSingle = setting.getPenColorSingle();
		mPenColorFirst = setting.getPenColorFirst();
		mPenColorSecond = setting.getPenColorSecond();
		mPenColorType = setting.getPenColorType();
		
		// Fountain strokes are filled shapes, so their thickness comes from mFountainPenWidth, not
		// from this stroke width.
		mSystemPaint.setStrokeWidth(mPenWidth);//设置笔头粗细		
		
		//计算钢笔笔迹的宽度
		mFountainPenWidth = getFountainPenWidth(mPenWidth);
		//设置笔迹色彩
		if (mPenColorType == 1) {
			// Gradient colour mode. The system pen gets a mirrored gradient that repeats every 300
			// px, mostly vertically. The fountain pen instead changes colour per segment from the
			// ramp built below.
			Shader shader = new LinearGradient(0, 0, 2, 300,new int[] {  
					mPenColorFirst,mPenColorSecond},null, Shader.TileMode.MIRROR);	
			mSystemPaint.setShader(shader);	
			//初始化钢笔笔迹的色彩
			initTouchFoutainColor(mPenColorFirst,mPenColorSecond);
		} else {
			// The shader must be cleared, or it would override the single colour set next.
			mSystemPaint.setShader(null);
			mSystemPaint.setColor(mPenColorSingle);
			mFountainPaint.setColor(mPenColorSingle);
		}
		if (1 == mPenType) {
			//清除笔迹遮罩效果
			mSystemPaint.setMaskFilter(null);			
		}
		// Erases any trace and resets the point buffer and handwriting state so new settings start
		// from a clean character.
		clearDrawingTouch();
        mHWPointCounts = 0;
        bHandWirteState = false;
        if (timerHWRecognize.isPending()) {
        	timerHWRecognize.removeTimer();
        }
	}
	
	
	/**
	 * 手写手势处理
	 */
	private void handleHWGesture() {
		final int nGesture = HandWriteNative.getHWGestureType();
		
		// Gesture codes match the ASCII values of the characters they produce (space, carriage
		// return, backspace, tab); any other code is ignored.
		switch (nGesture) {
			case 32://空格
				CoolpadIMEInput.sendKeyChar(' ');
				break;
			case 13://手写回车
				CoolpadIMEInput.sendKeyEvent(10);
				break;
			case 8://手写删除
				CoolpadIMEInput.keyDownUp(KeyEvent.KEYCODE_DEL);
				break;
			case 9://手写tab
				CoolpadIMEInput.sendKeyChar('\t');
				break;	
			default:
				break;	
		}
	}
	
	/**
	 * 执行手写识别
	 */
	private void handleHWRecognize() {
		//绘图结束，编码最后一点
		TouchIMEManager.getInstance().finishUserDBWord();
        // Appends a -1,-1 pair after the last point if there is room; touch handlers cap the count
        // at 2040, so there normally is.
        if (mHWPointCounts < MAX_HWRECOGNIZE_POINTS) {
        	mHWStrokesX[mHWPointCounts] = -1;
        	mHWStrokesY[mHWPointCounts++] = -1;
        }        
        
        // The arrays are passed whole, without the count; the -1 pair just written follows the
        // last recorded point.
        HandWriteNative.recognizeHWWrod(mHWStrokesX,mHWStrokesY);						
        
        // The native result is read back either as a gesture or as a candidate string.
        if (HandWriteNative.isHWGestureType()) {
        	handleHWGesture();
        } else {
        	final String strHWCandidate = HandWriteNative.getHWCandidateWord();
        	// The string holds one character per candidate; the first, the best, is committed.
        	if (null != strHWCandidate && strHWCandidate.length() > 0) {
            	String strCandidate = strHWCandidate.substring(0,1);
            	CoolpadIMEInput.commitText(strCandidate, strCandidate.length());
        	}
        }
               
        //获取光标前文本内容
        final InputConnection inputconnect = CoolpadIMEInput.getInputConnection();        
        if (null != inputconnect) {
            // Up to 10 characters before the cursor, read after the commit so they include the new
            // character, are given to the input engine as context.
            final CharSequence cursorSequence = inputconnect.getTextBeforeCursor(10, 0);
            if (null != cursorSequence) {
                InputEngineNative.setContextText(cursorSequence.toString());
            }        	
        }        
        
        TouchIMEManager mTouchIMEManager = TouchIMEManager.getInstance();
        // If the engine state is not 0, it is reset to 0 and the IME type is updated; otherwise
        // the candidate view is just redrawn.
        mTouchIMEManager.getTouchCandiView().setHWRecognize(true);
        //引擎状态不为0时切换回状态0并更新输入法类型
        if (mTouchIMEManager.getTouchIMEEngine().getTouchEngineState() != 0) {
            mTouchIMEManager.getTouchIMEEngine().setTouchEngineState(0);
            mTouchIMEManager.updateTouchIMEType();            
        } else {
        	mTouchIMEManager.getTouchCandiView().invalidate();        	
        }
        
        // Resets the buffer and state so the next touch starts a new character.
        mHWPointCounts = 0;
        bHandWirteState = false;
        mDirtyBuffer.setEmpty();
        TouchIMEManager.getInstance().updateUserDBWord();	

   	}
	
	/**
	 * 开始手写
	 */		
	private void startDrawingTouch(float x,float y) {   
		// Both paths are reset and the system path starts at the touch point, so no segment joins
		// the previous stroke.
		mSystemPath.reset();		
		mFountainPath.reset();
		
		mSystemPath.moveTo(x, y);					
    	mX = x;
        mY = y; 
   	}
	
	/**
	 * Half the pen width minus one, using integer division: width 10 gives 4 and width 7 gives 2.
	 */
	private int getFountainPenWidth(int nPenWidth) {
        //钢笔笔迹宽度取笔宽的一半减一
		return nPenWidth/2 - 1;
	}
	
	/**
	 * Linear interpolation over 20 steps. For example, red going from 0 to 200 gives 100 at i =
	 * 10. Entry 19 reaches only 95% of the second colour, and entry 39 - i repeats entry i.
	 */
	private void initTouchFoutainColor(int colorValue1,int colorValue2 ) {
		int r1 = Color.red(colorValue1);
		int g1 = Color.green(colorValue1);
		int b1 = Color.blue(colorValue1);

		int r2 = Color.red(colorValue2);
		int g2 = Color.green(colorValue2);
		int b2 = Color.blue(colorValue2);
		int MAX_COUNTS = (MAX_FOUNTAIN_COUNTS/2);
		for (int i = 0; i < MAX_COUNTS; i++) {
			//计算过度颜色
			int r = r1 + (r2-r1)*i/MAX_COUNTS;
			int b = b1 + (b2-b1)*i/MAX_COUNTS;
			int g = g1 + (g2-g1)*i/MAX_COUNTS;
			int nColor = Color.rgb(r, g, b);			
			mFoutainColorArray[i] = nColor;
			mFoutainColorArray[MAX_FOUNTAIN_COUNTS-i-1] = nColor;
		}
	}

	/**
	 * Pen type 0 first draws the samples batched in the event's history, so fast strokes follow
	 * the finger instead of one straight jump. Each segment from the last point to a sample is a
	 * parallelogram offset by the fountain width along the (1,1) diagonal. This gives a slanted
	 * nib: thin when moving along that diagonal, thick across it.
	 */
	private void moveDrawingTouch(float x,float y,MotionEvent event,boolean invalidate) {		
		boolean bInvalidate = true;
        if (mPenType == 0) {        	
        	//计算历史笔迹点个数
        	int nHistorySize = event.getHistorySize();
        	mDirtyRect.setEmpty();
            for (int i = 0; i < nHistorySize; i++) {       
            	float nHistroyX = event.getHistoricalX(i);
            	float nHistroyY = event.getHistoricalY(i);
            	if (mPenColorType == 1) {
            		// nIndexColor advances once per segment, and the modulo keeps it inside the
            		// 40-entry ramp.
            		mFountainPaint.setColor(mFoutainColorArray[nIndexColor++%MAX_FOUNTAIN_COUNTS]);
            	}

				mFountainPath.moveTo(mX + mFountainPenWidth, mY + mFountainPenWidth);
				mFountainPath.lineTo(mFountainPenWidth + nHistroyX,mFountainPenWidth + nHistroyY);
				mFountainPath.lineTo(nHistroyX - mFountainPenWidth,nHistroyY - mFountainPenWidth);
				mFountainPath.lineTo(mX - mFountainPenWidth, mY - mFountainPenWidth);
				mFountainPath.close();
				mFountainPath.computeBounds(mRectF, false);				
				// Bounds are widened by the full pen width, rounded, and unioned, so only the
				// touched area is redrawn.
				mRectF.inset(-mPenWidth, -mPenWidth);
				mRectF.round(tmpFountainRect);
				mDirtyRect.union(tmpFountainRect);
								
				mCanvas.drawPath(mFountainPath, mFountainPaint);				
				// The segment is already on the bitmap, so the path is emptied and holds one
				// segment at a time.
				mFountainPath.rewind();	
				mX = nHistroyX;
				mY = nHistroyY;					
            }
            
            if (mPenColorType == 1) {
        		mFountainPaint.setColor(mFoutainColorArray[nIndexColor++%MAX_FOUNTAIN_COUNTS]);
        	}
			mFountainPath.moveTo(mX + mFountainPenWidth, mY + mFountainPenWidth);
			mFountainPath.lineTo(mFountainPenWidth + x,mFountainPenWidth + y);
			mFountainPath.lineTo(x - mFountainPenWidth,y - mFountainPenWidth);
			mFountainPath.lineTo(mX - mFountainPenWidth, mY - mFountainPenWidth);
			mFountainPath.close();
			mFountainPath.computeBounds(mRectF, false);
			mRectF.inset(-mPenWidth, -mPenWidth);
			mRectF.round(tmpFountainRect);
			mDirtyRect.union(tmpFountainRect);		
			
			mX = x;
	        mY = y;
	        
			mCanvas.drawPath(mFountainPath, mFountainPaint);					
			mFountainPath.rewind();				
			// One invalidate covers every segment drawn for this event.
			postInvalidate(mDirtyRect.left, mDirtyRect.top, mDirtyRect.right, mDirtyRect.bottom);				
		} else {
			// Moves under 4 px on both axes are skipped, and the last point is kept until the
			// finger travels far enough.
			float dx = Math.abs(x - mX);
	        float dy = Math.abs(y - mY);
	        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
	        	// Draws a curve to the midpoint, with the previous point as control. For example,
	        	// last point (0,0) and new point (10,0) end the curve at (5,0), and the next curve
	        	// starts there.
	        	mSystemPath.quadTo(mX, mY, (x+mX)/2, (y+mY)/2);	  	            		        
	            mSystemPath.computeBounds(mRectF, false);
	            mRectF.inset(-mPenWidth, -mPenWidth);
				mCanvas.drawPath(mSystemPath, mSystemPaint);
	            mRectF.round(mDirtyRect);
		        // Rewinding and restarting at the midpoint keeps the path to one curve, so its
		        // bounds cover only the new ink.
		        mSystemPath.rewind();
		        mSystemPath.moveTo((x+mX)/2, (y+mY)/2);
  	            mX = x;
		        mY = y;
		      //获取屏幕刷新的区域		        
		        if (bInvalidate) {
		        	// If an earlier area is still pending, the whole view is invalidated;
		        	// otherwise only the new curve's rectangle is.
		        	if (!mDirtyBuffer.isEmpty()) { 	
		        		mDirtyRect.union(mDirtyBuffer);
		        		mDirtyBuffer.setEmpty();
						postInvalidate();
		        	} else {
		        		postInvalidate(mDirtyRect.left, mDirtyRect.top, mDirtyRect.right, mDirtyRect.bottom);	
		        	}	        
				} else {
					mDirtyBuffer.union(mDirtyRect);
				}
	        }
	             	       
		}
       
	}

	/**
	 * 手写结束
	 */	
    public void endDrawingTouch(float x,float y,boolean bInvalidate) {   	
    	// Only the paths are reset; the ink stays on the bitmap until clearDrawingTouch erases it.
    	mSystemPath.reset();
    	mFountainPath.reset();
    }
    
    /**
     * Erases the whole bitmap to transparent, drops both paths and requests a redraw.
     */
    public void clearDrawingTouch() {
    	//清空画布
    	mBitmap.eraseColor(Color.TRANSPARENT);
    	mSystemPath.reset();
    	mFountainPath.reset();
    	invalidate();
    }
        
	/**
	 * 利用画布来显示笔迹情况
	 */		
	@Override
	protected void onDraw(Canvas canvas) {
		// The screen-sized bitmap is drawn at the view origin.
		canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
	}
	
	/**
	 * 根据点的aciton来处理
	 */		
	public boolean onTouchWidgetEvent(MotionEvent event) {
		// Returns false once handwriting state is set, so onTouchEvent handles the event itself.
		// Down, move and up return true; other actions return false.
		if (bHandWirteState) {
			return false;
		}	
		float x = event.getX();
        float y = event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				//UPDOWN消息清MOVE数据
				this.moveEvent = null;	
				bTouchClickMode = false;
				// Each action appends its point only below 2040 entries, keeping the terminator
				// slots free.
				if (mHWPointCounts < (MAX_HWRECOGNIZE_POINTS - 8)) {
	            	mHWStrokesX[mHWPointCounts] = (int)x;
	            	mHWStrokesY[mHWPointCounts++] = (int)y;                             	
	            }
				if (timerHWTouchEvent.isPending()) {
					timerHWTouchEvent.removeTimer();
				}
				// Every press arms the long-press timer; a lift or entering handwriting mode
				// cancels it.
				timerTouchLongPress.startTimer(YULONG_LONGPRESS_TIMEOUT);												
				mPenDownX = (int)x;
				mPenDownY = (int)y;
				bLongPressEnable = false;
				// A copy is kept because the framework may reuse the original event after
				// dispatch, and the copy is shifted to screen coordinates.
				downEvent = MotionEvent.obtain(event);
				translateYLIMEEvent(downEvent);
				// The trace is drawn at once even for taps; the tap and long-press branches erase
				// it.
				startDrawingTouch(x, y);
   	        	return true;
	        case MotionEvent.ACTION_MOVE:	        	
	        	// Only the latest move is kept for replay.
	        	moveEvent = MotionEvent.obtain(event);
	        	translateYLIMEEvent(moveEvent);
	        	
	        	if (mHWPointCounts < (MAX_HWRECOGNIZE_POINTS - 8)) {
	            	mHWStrokesX[mHWPointCounts] = (int)x;
	            	mHWStrokesY[mHWPointCounts++] = (int)y;	  
	            }
	            if (bLongPressEnable) {
					Environment.getInstance().sendYLIMETouchEvent(moveEvent);
	            } else {
	            	// Example: down at (100,100), then a move to (101,99), is a tap; a move to
	            	// (103,100) is not, but it is still under 20 px, so it is just drawn.
	            	if (Math.abs((int)x - mPenDownX) < 2 && Math.abs((int)y - mPenDownY) < 2) {
	            		bTouchClickMode = true;
	            	} else {
	            		bTouchClickMode = false;
	            	}
	            	//移动超出范围则进入触屏手写模式
					if (Math.abs((int)x - mPenDownX) > 20 || Math.abs((int)y - mPenDownY) > 20 ) {
						enterTouchScreenMode();
	            		bTouchClickMode = false;
	           			moveDrawingTouch(x,y,event,true);
	           		} else {
	           			moveDrawingTouch(x,y,event,false);
	           		}
	            }	            	           	            
	            return true;
	        case MotionEvent.ACTION_UP:
	        	// The lift adds the final point, then a stroke terminator with X = -1.
	        	if (mHWPointCounts < (MAX_HWRECOGNIZE_POINTS - 8)) {
	            	mHWStrokesX[mHWPointCounts] = (int)x;	
	            	mHWStrokesY[mHWPointCounts++] = (int)y;  
	            }
				if (mHWPointCounts < (MAX_HWRECOGNIZE_POINTS - 8)) {
	            	mHWStrokesX[mHWPointCounts] = -1;	
	            	mHWStrokesY[mHWPointCounts++] = 0;  
	            } 
				if (timerTouchLongPress.isPending()) {
					timerTouchLongPress.removeTimer();
				}
				upEvent = MotionEvent.obtain(event);
				translateYLIMEEvent(upEvent);
	            // The last segment is drawn up to the lift point before the paths are reset.
	            moveDrawingTouch(x,y,event,false);
           		endDrawingTouch(x,y,false);
           		//删除延时上屏
				if (timerHWTouchEvent.isPending()) {
					timerHWTouchEvent.removeTimer();
				}
	            
	            // After a long press the lift is forwarded at once, and the trace and points are
	            // discarded.
	            if (bLongPressEnable) {
	    			Environment.getInstance().sendYLIMETouchEvent(upEvent);		
					clearDrawingTouch();     			
	    	        mHWPointCounts = 0;
	    	        return true;
		        }
	            // A tap replays down, the last move and, after 100 ms, the lift immediately, then
	            // discards the trace and points.
	            if (bTouchClickMode && !bLongPressEnable) {
	    			Environment.getInstance().sendYLIMETouchEvent(downEvent);
	    			Environment.getInstance().sendYLIMETouchEvent(moveEvent);
	    			Environment.getInstance().sendYLIMETouchEventDelay(upEvent,100);
			        mHWPointCounts = 0;
	    			clearDrawingTouch();						
					return true;
	            }
	            //延时启动
	            timerHWTouchEvent.startTimer(YULONG_HWTOUCHEVENT_TIMEOUT);

	            return true;
        }
		return false;
		
	}
	
	/**
	 * 根据点的aciton来处理
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
        float y = event.getY();				
        
        if (onTouchWidgetEvent(event)) {
        	return true;
        }

        if (timerHWTouchEvent.isPending()) {
			timerHWTouchEvent.removeTimer();
		}
		switch (event.getAction()) {
	        case MotionEvent.ACTION_DOWN:
	        	bHandWirteState = true;
	        	startDrawingTouch(x, y);     	        	
	            if (mHWPointCounts < (MAX_HWRECOGNIZE_POINTS - 8)) {
	            	mHWStrokesX[mHWPointCounts] = (int)x;
	            	mHWStrokesY[mHWPointCounts++] = (int)y;                             	
	            }
	            if (timerHWRecognize.isPending()) {
	            	timerHWRecognize.removeTimer();
	            }
	            break;
	        case MotionEvent.ACTION_MOVE:	   	        	
	            moveDrawingTouch(x,y,event,true);
	            
	        	if (mHWPointCounts < (MAX_HWRECOGNIZE_POINTS - 8)) {
	            	mHWStrokesX[mHWPointCounts] = (int)x;	
	            	mHWStrokesY[mHWPointCounts++] = (int)y;  
	            }
	            break;
	        case MotionEvent.ACTION_UP:
	        	if (mHWPointCounts < (MAX_HWRECOGNIZE_POINTS - 8)) {
	            	mHWStrokesX[mHWPointCounts] = (int)x;	
	            	mHWStrokesY[mHWPointCounts++] = (int)y;  
	            }
				if (mHWPointCounts < (MAX_HWRECOGNIZE_POINTS - 8)) {	
					mHWStrokesX[mHWPointCounts] = -1;	
	            	mHWStrokesY[mHWPointCounts++] = 0;  
				}
	            moveDrawingTouch(x,y,event,true);
           		endDrawingTouch(x,y,true);
           		if (timerHWRecognize.isPending()) {
	            	timerHWRecognize.removeTimer();
	            }   
           		timerHWRecognize.startTimer(YULONG_HWRECOGNIZE_TIMEOUT);
	            break;
	    } 
		return true;
	}
	
	/**
	 * True from entering handwriting until the recognition run clears it.
	 */
	public boolean isHandWriteState(){
		return bHandWirteState;
	}
	
	/**
	 * Shifts the event in place from view to screen coordinates. For example, with the view at
	 * (0,800), a touch at (50,20) becomes (50,820). Callers pass their own copies.
	 */
	public void translateYLIMEEvent(MotionEvent event) {
		//屏幕位置
		final int [] location = new int[2];
		//获取View所在屏幕位置
		this.getLocationOnScreen(location);
		event.setLocation(event.getX() + location[0], event.getY() + location[1]);
		
	}
	
	/**
	 * Cancels the long press so it cannot forward a down event mid-stroke, sets handwriting state,
	 * and switches the native side into touch-screen mode.
	 */
	private void enterTouchScreenMode(){
		if (timerTouchLongPress.isPending()) {
			timerTouchLongPress.removeTimer();
		}
		bLongPressEnable = false;
		bHandWirteState = true;
		HandWriteNative.setTouchScreenMode(1);
		
	}
	
	/**
	 * Called by the recognition timer after recognition to restore native mode 0.
	 */
	private void finishTouchScreenMode() {
		HandWriteNative.setTouchScreenMode(0);
	}
	
	/**
	 * Releases the bitmap pixels; the guard makes repeated calls harmless.
	 */
	public void recycleBitmap() {
		if (null != mBitmap && !mBitmap.isRecycled()) {
    		mBitmap.recycle();
    		CoolpadIMELog.i("== TouchScreenView recycleBitmap() recycle bitmap ==");
    	}
	}
}
