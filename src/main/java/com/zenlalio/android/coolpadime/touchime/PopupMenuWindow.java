/*
 * A PopupWindow that can animate its content in and out from one of four edges, chosen by
 * setAnimationType. The animation plays on the content view only when that view is a ViewGroup.
 * showAtLocation starts the show animation and then shows the window, while dismiss starts the
 * hide animation and closes the window when it ends. bDismissFinished tracks a running hide
 * animation, so a second dismiss call during it closes the window at once.
 */
package com.zenlalio.android.coolpadime.touchime;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;

import com.zenlalio.android.coolpadime.R;
import com.zenlalio.android.coolpadime.common.CoolpadIMELog;

public class PopupMenuWindow extends PopupWindow implements
        Animation.AnimationListener {
    private ViewGroup mMainView;
    /**
     * False only while a hide animation started by dismiss is running.
     */
    private boolean bDismissFinished = true;
    /**
     * 0 means no animation; 1 to 4 select top, bottom, left and right, and any other value also
     * gives no animation.
     */
    private int mAnimationType = 0;
    private Animation mAnimShowTop;
    private Animation mAnimHideTop;
    private Animation mAnimShowBottom;
    private Animation mAnimHideBottom;
    private Animation mAnimShowLeft;
    private Animation mAnimHideLeft;
    private Animation mAnimShowRight;
    private Animation mAnimHideRight;

    public PopupMenuWindow(Context context) {
        super(context);
        mAnimShowTop = AnimationUtils.loadAnimation(context,
                R.anim.popup_show_top);
        mAnimHideTop = AnimationUtils.loadAnimation(context,
                R.anim.popup_hide_top);

        mAnimShowBottom = AnimationUtils.loadAnimation(context,
                R.anim.popup_show_bottom);
        mAnimHideBottom = AnimationUtils.loadAnimation(context,
                R.anim.popup_hide_bottom);

        mAnimShowLeft = AnimationUtils.loadAnimation(context,
                R.anim.popup_show_left);
        mAnimHideLeft = AnimationUtils.loadAnimation(context,
                R.anim.popup_hide_left);

        mAnimShowRight = AnimationUtils.loadAnimation(context,
                R.anim.popup_show_right);
        mAnimHideRight = AnimationUtils.loadAnimation(context,
                R.anim.popup_hide_right);

        // Sets a transparent background, and makes the popup focusable and touchable so it takes
        // touches and key focus; INPUT_METHOD_NOT_NEEDED keeps it from interacting with the input
        // method.
        setBackgroundDrawable(new ColorDrawable(0));
        setFocusable(true);
        setTouchable(true);
        setInputMethodMode(INPUT_METHOD_NOT_NEEDED);
    }

    private Animation getAnimationByType(boolean bShowMenu, int nType) {
        Animation animation = null;
        switch (nType) {
        case 0:
            break;
        case 1:
            animation = (bShowMenu ? mAnimShowTop : mAnimHideTop);
            break;
        case 2:
            animation = (bShowMenu ? mAnimShowBottom : mAnimHideBottom);
            break;
        case 3:
            animation = (bShowMenu ? mAnimShowLeft : mAnimHideLeft);
            break;
        case 4:
            animation = (bShowMenu ? mAnimShowRight : mAnimHideRight);
            break;
        }
        return animation;
    }

    @Override
    public void dismiss() {
        Animation animation = getAnimationByType(false, mAnimationType);
        // With no ViewGroup content or no animation (for example, type 0), the window closes
        // immediately.
        if (mMainView == null || animation == null) {
            super.dismiss();
        }
        else if (!bDismissFinished) {
            CoolpadIMELog.d("PopupMenuWindow dismiss !bDismissFinished");
            bDismissFinished = true;
            super.dismiss();
        }
        else {
            bDismissFinished = false;
            mMainView.startAnimation(animation);
            // The listener closes the window through super.dismiss, so this override does not
            // start another animation.
            animation.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    bDismissFinished = true;
                    if (isShowing())
                        PopupMenuWindow.super.dismiss();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationStart(Animation animation) {

                }

            });
        }
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        Animation animation = getAnimationByType(true, mAnimationType);
        if (mMainView != null && animation != null) {
            mMainView.startAnimation(animation);
            // Marks that no hide animation is pending, so the next dismiss animates.
            bDismissFinished = true;
        }
        super.showAtLocation(parent, gravity, x, y);
    }

    @Override
    public void setContentView(View contentView) {
        if (contentView instanceof ViewGroup) {
            // Content that is not a ViewGroup is still shown but leaves mMainView unchanged, so
            // animations use the previous group or none.
            mMainView = (ViewGroup) contentView;
        }
        super.setContentView(contentView);
    }

    public void setAnimationType(int nType) {
        mAnimationType = nType;
    }

    /**
     * These interface callbacks are empty; dismiss uses its own anonymous listener instead.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
