/*
 * Draws a fixed 80x50 colour swatch: a rounded rectangle filled with the colour given to
 * setSingleDrawColor, black until then.
 */
package com.zenlalio.android.coolpadime.setting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.View;

public class SingleColorDraw extends View {

    /**
     * One x and one y radius for each of the four corners, giving 6-pixel rounded corners.
     */
    private static final float[] SINGLE_COLOR_RECT = {
        6, 6, 6, 6, 6, 6, 6, 6
    };

    int mDrawColor = Color.BLACK;
    private ShapeDrawable mSelCurdrawable;
    private boolean bInitDrawable = false;

    public SingleColorDraw(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDrawable();
    }

    public SingleColorDraw(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDrawable();
    }

    public SingleColorDraw(Context context) {
        super(context);
        initDrawable();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(80, 50);
    }

    private void initDrawable() {
        // Guard so that the drawable is built only once per view.
        if (!bInitDrawable) {
            mSelCurdrawable = new ShapeDrawable(new RoundRectShape(SINGLE_COLOR_RECT, null, null));
            bInitDrawable = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Colour and bounds are applied on every draw, so a colour change or resize shows after
        // the next invalidate.
        mSelCurdrawable.getPaint().setColor(mDrawColor);
        mSelCurdrawable.setBounds(0, 0, getWidth(), getHeight());
        mSelCurdrawable.draw(canvas);
    }

    public void setSingleDrawColor(int nColor) {
        mDrawColor = nColor;
        invalidate();
    }

}
