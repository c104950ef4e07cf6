/*
 * Popup that shows the current engine's state image near the cursor, sized to the drawable's
 * intrinsic size, with content inflated from R.layout.stateimage. As with the candidate panel,
 * showing is posted to a Handler, while hiding dismisses immediately and cancels pending shows. A
 * resource id of 0 disables the popup until a new id is set.
 */
package com.zenlalio.android.coolpadime.keyime;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.zenlalio.android.coolpadime.R;
import com.zenlalio.android.coolpadime.common.CoolpadIMELog;

public class KeyIMEStateImage extends PopupWindow {
	View mViewParent = null;
	private InputMethodService mInputmethodService = null;
	
    private PopupTimer popTimer = new PopupTimer();
    
    private boolean bIMEStateImage = false;
    
    private int xPos = 0;
    private int yPos = 0;
    private int nWidth = 0;
    private int nHeight = 0;
    private int mResID = 0;

public KeyIMEStateImage(InputMethodService inputmethodService,View viewParent){
	super(inputmethodService);
	mViewParent = viewParent;
	mInputmethodService = inputmethodService;
}

public boolean setIMEStateImage(int resID){
    boolean bResult = false;
    	
	// Id 0 clears the stored id and disables showing, so any later non-zero id, even the previous
	// one, reloads.
	if(resID == 0)
	{
	    mResID = 0;
	    bIMEStateImage = false;
	    showWindow(false);
		bResult = true;
	}
	else if(mResID == resID)
	{
		bResult = true;
	}
	else
	{
		// A new id hides the window before swapping background, size and content; a null drawable
		// returns false and keeps the old state.
		showWindow(false);
		Drawable mDrawable = mInputmethodService.getResources().getDrawable(resID);
		if(mDrawable != null)
		{
			setBackgroundDrawable(mDrawable);
			nHeight = mDrawable.getIntrinsicHeight();
			nWidth  = mDrawable.getIntrinsicWidth();

			setWidth(nWidth);
			setHeight(nHeight);
			mResID = resID;
			CoolpadIMELog.d("KeyIMEStateImage setIMEStateImage.. nWidth="+nWidth+"nHeight="+nHeight+"resID="+resID);
			LayoutInflater inflater = (LayoutInflater)mInputmethodService
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.stateimage, null);
			
			setContentView(v);
			bIMEStateImage = true;
			bResult = true;
		}
		else
	    {
			bResult = false;
		}		
	}
	
	return bResult;
}

/**
 * Unlike the candidate panel, the position is stored exactly as given, with no clamping.
 */
public void setWindowPos(int x,int y){
	xPos=x;
	yPos=y;
}

public void showWindow(boolean isVisible){
	// Showing requires a loaded image, while hiding always proceeds.
	if(bIMEStateImage || !isVisible)
	{		
	    if(isVisible){
		   KeyIMEContext.preparePopupWindow();
		   popTimer.postShowPopWindow();
		}
		else{
		    if(isShowing()){
		        dismiss();
		    }
		
		    popTimer.cancelShowing();
		}
	}

}

public boolean isVisible(){
	return isShowing();
}

private void showWindowInner() {
    if (isShowing()) {
        update(xPos, yPos, nWidth, nHeight);
    } else {
        showAtLocation(mViewParent, Gravity.NO_GRAVITY, xPos, yPos);
    } 
}

/**
 * Posts the same Runnable on the constructing thread's looper, so cancelShowing drops every
 * pending show.
 */
private class PopupTimer extends Handler implements Runnable {

	void postShowPopWindow(){ 
	    post(this);
	}
	
	void cancelShowing() {
		removeCallbacks(this);
	}
	
	@Override
	public void run() {
		KeyIMEStateImage.this.showWindowInner();
	}
}
}
