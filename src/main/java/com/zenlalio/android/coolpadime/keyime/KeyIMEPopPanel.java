/*
 * Floating candidate panel whose size comes from a background drawable and whose content is the
 * engine's view. Showing is posted to a Handler, so it runs on a later message-loop pass; hiding
 * dismisses at once and cancels any pending show. KeyIMEManager positions it with setWindowPos and
 * toggles it with showWindow.
 */
package com.zenlalio.android.coolpadime.keyime;

import android.graphics.drawable.Drawable;
import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.zenlalio.android.coolpadime.common.CoolpadIMELog;

/**
 * Candidate popup. It can only be shown after a non-null content view has been set, which is what
 * bHasContentView tracks.
 */
public class KeyIMEPopPanel extends PopupWindow {
	
	View mViewParent = null;
	private InputMethodService mInputmethodService = null;
	
    private PopupTimer popTimer = new PopupTimer();
    
    private boolean bHasContentView = false;
    
    private int xPos = 0;
    private int yPos = 0;
    private int nWidth = 0;
    private int nHeight = 0;
    private int mResID = 0;

public KeyIMEPopPanel(InputMethodService inputmethodService,View viewParent){
	super(inputmethodService);
	mViewParent = viewParent;
	mInputmethodService = inputmethodService;
}

public void setKeyIMEView(View contentView){
	CoolpadIMELog.d("setKeyIMEView!! ...");
	if(contentView!=null)
	{
	    setContentView(contentView);
	    bHasContentView = true;
	}
	else
	{
		bHasContentView = false;
		showWindow(false);
	}

}

public boolean setKeyPopPanelImage(int resID){
    boolean bResult = false;
	// The same id, or 0, keeps the current background and size and reports success; only a new
	// non-zero id hides the panel and reloads. A null drawable returns false and leaves mResID
	// unchanged.
	if(mResID == resID)
	{
		bResult = true;
	}
	else if(resID == 0)
	{	
		bResult = true;
	}
	else
	{
		bResult = false;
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
			CoolpadIMELog.d("KeyIMEPopPanel KeyPopPanelImage.. nWidth="+nWidth+" nHeight="+nHeight);
			bResult = true;
		}
		else
	    {
			bResult = false;
		}		
	}
	
	return bResult;
}

public void setWindowPos(int x,int y){
	xPos=x;
	yPos=y;
	// Forces y to −(height + 20) unless it is already at or below −(height + 25). For example,
	// with height 100, a y of −449 is kept while −49 becomes −120.
	if(yPos >-(nHeight+25))
		yPos = -(nHeight+20);
}   

public void showWindow(boolean isVisible){
	CoolpadIMELog.d("KeyIMEPopPanel showWindow..");
	// Hiding always proceeds, while showing is ignored until a content view has been set.
	if(bHasContentView || !isVisible)
	{		
	    if(isVisible){
		   // KeyIMEContext is prepared before the show is posted; the posted run then calls
		   // showWindowInner.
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
	CoolpadIMELog.d("KeyIMEPopPanel showWindowInner.. xPos="+xPos+"yPos="+yPos);
    CoolpadIMELog.d("KeyIMEPopPanel showWindowInner.. nWidth="+nWidth+"nHeight="+nHeight);
    // A panel that is already showing is moved and resized in place rather than shown again.
    if (isShowing()) {
        update(xPos, yPos, nWidth, nHeight);
    } else {
        showAtLocation(mViewParent, Gravity.NO_GRAVITY, xPos, yPos);
    }
    
}

/**
 * The Handler is created with the panel, so it posts to the looper of the constructing thread. The
 * same Runnable is posted every time, so removeCallbacks cancels every pending show.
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
		KeyIMEPopPanel.this.showWindowInner();
	}
}
}
