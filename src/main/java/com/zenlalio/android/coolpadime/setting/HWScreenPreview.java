/*
 * Shows a settings preference whose content is a fixed 320x200 preview of handwriting strokes
 * drawn with the current pen settings from CoolpadIMESetting. onCreateView builds an inner
 * HWPreView, which renders sample strokes into an offscreen bitmap that its onDraw copies to the
 * screen. After a setting changes, invalidateShaderView re-renders; it needs onCreateView to have
 * run first. Each bitmap the views allocate is added to a shared list, and recycleBitmap releases
 * them together.
 */
package com.zenlalio.android.coolpadime.setting;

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
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.zenlalio.android.coolpadime.common.CoolpadIMELog;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class HWScreenPreview extends Preference implements Preference.OnPreferenceClickListener {

    /**
     * Holds every bitmap allocated by this preference's preview views until recycleBitmap drains
     * it. onCreateView makes a new view, and so a new bitmap, on each call, so the list can hold
     * several.
     */
    private final List<Bitmap> mBitmapList = Collections.synchronizedList(new LinkedList<Bitmap>());

    static final private float[] MASK_FILTER_ARRAY = {
        0, 0, 0
    };

    HWPreView screenpreView = null;

    public HWScreenPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnPreferenceClickListener(this);
    }

    public HWScreenPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnPreferenceClickListener(this);
    }

    public HWScreenPreview(Context context) {
        super(context);
        setOnPreferenceClickListener(this);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {

        setOnPreferenceClickListener(this);

        // A new view is built per call, and the settings are read at once so its first frame
        // already shows the current pen.
        screenpreView = new HWPreView(getContext());
        screenpreView.updateHandWriteSettings();

        setSelectable(false);
        return screenpreView;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        //Consume clicks on the preview
        return true;
    }

    //Invalidate shader
    public void invalidateShaderView() {
        // Re-reading the settings also clears the bitmap and redraws the sample strokes.
        screenpreView.updateHandWriteSettings();
        screenpreView.invalidate();
    }

    public void recycleBitmap() {
        // Drains from the front, recycling each bitmap that is not already recycled.
        while (!this.mBitmapList.isEmpty()) {
            try {
                final Bitmap nBitmap = mBitmapList.remove(0);
                if ((null != nBitmap) && !nBitmap.isRecycled()) {
                    nBitmap.recycle();
                    CoolpadIMELog.i("HWScreenPreview recycle bitmap");
                }
            } catch (IndexOutOfBoundsException ex) {
                CoolpadIMELog.e("remove IndexOutOfBoundsException " + ex);
                return;
            }
        }
        this.mBitmapList.clear();
    }

    public class HWPreView extends View {

        /**
         * Pixels each fountain-pen step advances along a horizontal or vertical stroke.
         */
        private static final int PRE_MOVE_STEP = 10;

        private Bitmap mBitmap;
        private Canvas mCanvas;
        private Path mSystemPath;
        private Path mFountainPath;
        private Paint mBitmapPaint;
        private Paint mSystemPaint;
        private Paint mFountainPaint;

        private int mPenWidth;
        private int mPenType;
        private int mPenColorSingle;
        private int mPenColorFirst;
        private int mPenColorSecond;
        private int mPenColorType;
        private int mFountainPenWidth;

        private float mX;
        private float mY;
        private RectF mRectF = new RectF();
        private Rect mDirtyRect = new Rect();
        /**
         * Gradient palette: entries 0-19 run from the first colour toward the second, and entries
         * 20-39 mirror them back.
         */
        private int[] mFoutainColorArray = new int[40];
        /**
         * Running palette position. It is not reset when the bitmap is cleared, so the colour
         * phase carries over between redraws.
         */
        private int nIndexColor = 0;

        public HWPreView(Context context) {
            super(context);
            initHWScreenPreView();
        }

        private void initHWScreenPreView() {
            mSystemPath = new Path();
            mBitmapPaint = new Paint(Paint.DITHER_FLAG);
            mSystemPaint = new Paint();
            mFountainPaint = new Paint();
            mFountainPath = new Path();

            mSystemPaint.setAntiAlias(true);
            mSystemPaint.setDither(true);
            mSystemPaint.setColor(0xFFFF0000);
            mSystemPaint.setStyle(Paint.Style.STROKE);
            mSystemPaint.setStrokeJoin(Paint.Join.ROUND);
            mSystemPaint.setStrokeCap(Paint.Cap.ROUND);

            mBitmap = Bitmap
                    .createBitmap(320, 200,
                            Bitmap.Config.ARGB_8888);
            mBitmapList.add(mBitmap);

            mCanvas = new Canvas(mBitmap);
        }

        public void updateHandWriteSettings() {
            CoolpadIMESetting setting = CoolpadIMESetting.getInstance();

            int nScreenWidth = 320;
            int nScreenHeight = 200;
            if ((mBitmap.getWidth() != nScreenWidth) || (mBitmap.getHeight() != nScreenHeight)) {
                mBitmap = null;
                mCanvas = null;
                mBitmap = Bitmap
                        .createBitmap(nScreenWidth, nScreenHeight, Bitmap.Config.ARGB_8888);
                mBitmapList.add(mBitmap);

                mCanvas = new Canvas(mBitmap);
            }

            mPenWidth = setting.getPenWidth();
            mPenType = setting.getPenType();
            mPenColorSingle = setting.getPenColorSingle();
            mPenColorFirst = setting.getPenColorFirst();
            mPenColorSecond = setting.getPenColorSecond();
            mPenColorType = setting.getPenColorType();

            mSystemPaint.setStrokeWidth(mPenWidth);
            mFountainPenWidth = getFountainPenWidth(mPenWidth);
            // Black by default; switched to white below when the pen itself is black.
            setBackgroundColor(Color.BLACK);

            if (mPenColorType == 1) {
                // The gradient runs from (0,0) to (2,200) and mirrors beyond that, so colour
                // changes almost entirely from top to bottom.
                Shader nShader = new LinearGradient(0, 0, 2.0f, 200.0f,
                        new int[]{
                        mPenColorFirst, mPenColorSecond
                }, null, Shader.TileMode.MIRROR);

                mSystemPaint.setShader(nShader);
                if ((mPenColorFirst == Color.BLACK) && (mPenColorSecond == Color.BLACK)) {
                    setBackgroundColor(Color.WHITE);
                }
                initTouchFoutainColor(mPenColorFirst, mPenColorSecond);
            } else {
                mSystemPaint.setShader(null);
                mSystemPaint.setColor(mPenColorSingle);
                if (mPenColorSingle == Color.BLACK) {
                    setBackgroundColor(Color.WHITE);
                }
                mFountainPaint.setColor(mPenColorSingle);
            }

            clearDrawingTouch();

            // Non-English locales get four strokes. English gets two diagonals meeting at (160,20)
            // with a crossbar at y=130.
            if (!isLanguageEnglish()) {
                drawLine(80, 70, 240, 70);
                drawLine(170, 20, 170, 200);
                drawLine(170, 200, 155, 180);
                drawLine(170, 70, 100, 175);
            } else {
                drawLine(160, 20, 100, 200);
                drawLine(160, 20, 220, 200);
                drawLine(123, 130, 196, 130);
            }
        }

        public boolean isLanguageEnglish() {
            Locale l = Locale.getDefault();
            return l.getLanguage().equalsIgnoreCase("en");
        }

        private void initTouchFoutainColor(int colorValue1, int colorValue2) {
            int r1 = Color.red(colorValue1);
            int g1 = Color.green(colorValue1);
            int b1 = Color.blue(colorValue1);

            int r2 = Color.red(colorValue2);
            int g2 = Color.green(colorValue2);
            int b2 = Color.blue(colorValue2);

            // Integer interpolation in 1/20 steps. For example, red 0 to 200 gives 100 at i=10,
            // stored at indices 10 and 29. i stops at 19 (red 190), so the second colour itself is
            // never stored.
            for (int i = 0; i < 20; i++) {
                int r = r1 + ((r2 - r1) * i) / 20;
                int b = b1 + ((b2 - b1) * i) / 20;
                int g = g1 + ((g2 - g1) * i) / 20;

                int dwColor = Color.rgb(r, g, b);
                mFoutainColorArray[i] = dwColor;
                mFoutainColorArray[40 - i - 1] = dwColor;
            }
        }

        /**
         * Integer division, so width 10 gives 4 and width 3 gives 0.
         */
        private int getFountainPenWidth(int nPenWidth) {
            return (nPenWidth / 2) - 1;
        }

        /**
         * Replays a synthetic touch: a start, one move to the end point, then an end.
         */
        private void drawLine(int xFrom, int yFrom, int xTo, int yTo) {
            startDrawingTouch(xFrom, yFrom);
            moveDrawingTouch(xTo, yTo, true);
            endDrawingTouch(xTo, yTo, true);
        }

        private void startDrawingTouch(float x, float y) {
            mSystemPath.moveTo(x, y);
            mX = x;
            mY = y;
        }

        private void moveDrawingTouch(float x, float y, boolean bInvalidate) {
            //keep smooth handwrite
            if (mPenType == 0) {
                // A stroke is vertical when x is unchanged and mixed when both coordinates change.
                // Mixed strokes leave the loop at once and get a single strip.
                boolean bVertical = false;
                if (x == mX) {
                    bVertical = true;
                }

                boolean bIsXYMixed = false;
                if ((x != mX) && (y != mY)) {
                    bIsXYMixed = true;
                }

                float nMoveX = mX;
                float nMoveY = mY;
                int nCurColorIndex;
                // Moves the start 10 pixels forward at most 100 times, drawing a strip from the
                // current start to the target each time. It continues only while the step stays at
                // or before the target on both axes, so only strokes toward larger x or y are
                // stepped. Example: (80,70) to (240,70) draws strips starting at 80, 90, ..., 230.
                // Each later strip overpaints the previous one, so gradient colour changes every
                // 10 pixels.
                for (int i = 0; i < 100; i++) {
                    if (bVertical) {
                        nMoveY = mY + PRE_MOVE_STEP;
                    } else {
                        nMoveX = mX + PRE_MOVE_STEP;
                    }

                    if (bIsXYMixed) {
                        break;
                    }

                    if ((nMoveX <= x) && (nMoveY <= y)) {
                        if (mPenColorType == 1) {
                            nCurColorIndex = nIndexColor++;
                            nCurColorIndex = nCurColorIndex % 40;
                            mFountainPaint.setColor(mFoutainColorArray[nCurColorIndex]);

                        }

                        mFountainPath.moveTo(mX + mFountainPenWidth, mY + mFountainPenWidth);
                        mFountainPath.lineTo(x + mFountainPenWidth, y + mFountainPenWidth);
                        mFountainPath.lineTo(x - mFountainPenWidth, y - mFountainPenWidth);
                        mFountainPath.lineTo(mX - mFountainPenWidth, mY - mFountainPenWidth);
                        mFountainPath.close();

                        mCanvas.drawPath(mFountainPath, mFountainPaint);
                        mFountainPath.rewind();

                        mX = nMoveX;
                        mY = nMoveY;
                    } else {
                        break;
                    }
                }

                // Final strip from where the loop stopped to the target; for mixed or backward
                // strokes this is the only strip.
                if (mPenColorType == 1) {
                    nCurColorIndex = nIndexColor++;
                    nCurColorIndex = nCurColorIndex % 40;
                    mFountainPaint.setColor(mFoutainColorArray[nCurColorIndex]);
                }
                mFountainPath.moveTo(mX + mFountainPenWidth, mY + mFountainPenWidth);
                mFountainPath.lineTo(x + mFountainPenWidth, y + mFountainPenWidth);
                mFountainPath.lineTo(x - mFountainPenWidth, y - mFountainPenWidth);
                mFountainPath.lineTo(mX - mFountainPenWidth, mY - mFountainPenWidth);
                mFountainPath.close();

                mX = x;
                mY = y;
                mCanvas.drawPath(mFountainPath, mFountainPaint);
                mFountainPath.rewind();

                invalidate();
                return;
            }
            // Other pen types smooth with quadratic curves. Once the pointer moves at least 4
            // pixels on either axis, the curve uses the last point as control and ends at the
            // midpoint, and the path restarts there so no segment is drawn twice.
            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);
            if ((dx >= 4) || (dy >= 4)) {
                mSystemPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
                mSystemPath.computeBounds(mRectF, false);
                mRectF.inset(-mPenWidth, -mPenWidth);
                mCanvas.drawPath(mSystemPath, mSystemPaint);
                mRectF.round(mDirtyRect);
                mSystemPath.rewind();
                mSystemPath.moveTo((x + mX) / 2, (y + mY) / 2);
                mX = x;
                mY = y;
                invalidate();
            }
        }

        public void endDrawingTouch(float x, float y, boolean bInvalidate) {
            // Pen type 1 completes the curve from the last midpoint to the end point. For example,
            // for (80,70) to (240,70) the move draws up to (160,70), and this call draws the rest.
            if (mPenType == 1) {
                mSystemPath.quadTo(mX, mY, x, y);
                mSystemPath.computeBounds(mRectF, false);
                mRectF.inset(-mPenWidth, -mPenWidth);
                mCanvas.drawPath(mSystemPath, mSystemPaint);
                mRectF.round(mDirtyRect);

                mX = x;
                mY = y;
                invalidate();
            }
            // Reset for every pen type so the next start begins a fresh path.
            mSystemPath.reset();
        }

        public void clearDrawingTouch() {
            // Transparent pixels let the view's background colour show through the bitmap copy.
            mBitmap.eraseColor(Color.TRANSPARENT);
            invalidate();

            mSystemPath.reset();
            mFountainPath.reset();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Fixed to the bitmap size; the parent's measure specs are ignored.
            setMeasuredDimension(320, 200);
        }

    }

}
