/*
 * Routes hardware key events for an input method service to one typing engine at a time, and
 * drives two popups: a small state image near the cursor and a candidate panel that holds the
 * engine's view. getInstance builds one shared instance, and initKeyIMEManager must run before any
 * event method because every later call uses the windows it creates. getKeyIMEEngineByType maps
 * engine type numbers to engine classes. onStartInput picks a type from the editor's input type
 * and the locale, and key code 99 cycles through types. Consumed key-downs are recorded so that
 * their matching key-ups are consumed too.
 */
package com.zenlalio.android.coolpadime.keyime;

import android.graphics.Rect;
import android.inputmethodservice.InputMethodService;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.zenlalio.android.coolpadime.common.CoolpadIMEInput;
import com.zenlalio.android.coolpadime.common.CoolpadIMELog;
import com.zenlalio.android.coolpadime.keyengine.ABCEngine;
import com.zenlalio.android.coolpadime.keyengine.BpmfEngine;
import com.zenlalio.android.coolpadime.keyengine.CangjieEngine;
import com.zenlalio.android.coolpadime.keyengine.EnglishEngine;
import com.zenlalio.android.coolpadime.keyengine.IKeyIMEEngine;
import com.zenlalio.android.coolpadime.keyengine.NoneEngine;
import com.zenlalio.android.coolpadime.keyengine.NumberEngine;
import com.zenlalio.android.coolpadime.keyengine.PinyinEngine;
import com.zenlalio.android.coolpadime.keyengine.StrokeEngine;
import com.zenlalio.android.coolpadime.nativeengine.InputEngineNative;

import java.util.Locale;

public class KeyIMEManager {
    /**
     * Engine for the current type; every setCurIMEType call replaces it with a freshly built
     * instance.
     */
    private IKeyIMEEngine mKeyIMEEngine = null;  
    private static KeyIMEManager mKeyIMEManager = null;

    private KeyIMEPopPanel  mPopPanel = null;
    private KeyIMEStateImage mKeyIMEImage = null;
    private InputMethodService mInputmethodService = null; 
    private View mInputView = null;

    private int mIMEType = 0;
    /**
     * Type saved by onStartInputView and restored by requestHideSelf.
     */
    private int mIMETypeSave = 0;
    
    /**
     * Key code of the last key-down this class consumed, or KEYCODE_UNKNOWN when none is pending,
     * so onKeyUp can consume the matching release.
     */
    private int nKeyCodeProcessed = KeyEvent.KEYCODE_UNKNOWN;
    /**
     * Display height cached at init for the window offset math in onUpdateCursor.
     */
    private int mDispHeight = 0;
    
    private KeyIMEManager(){
    }
    
    /**
     * Builds the shared instance on first use; after destroyKeyIMEManager, the next call makes a
     * new one whose windows stay null until initKeyIMEManager runs again.
     */
    public static KeyIMEManager getInstance(){
    	if(mKeyIMEManager == null)
    	{
    		mKeyIMEManager = new KeyIMEManager();
    	}
    	
    	return mKeyIMEManager;
    }
    
    public boolean initKeyIMEManager(InputMethodService inputmethodService){
        CoolpadIMELog.d("initKeyIMEManager ");
        
        mInputmethodService = inputmethodService;
        KeyIMEContext.setInputmethodService(inputmethodService);
        
        // Both popups are anchored on the decor view of the service's own window.
        mInputView = inputmethodService.getWindow().getWindow().getDecorView();
        mPopPanel = new KeyIMEPopPanel(mInputmethodService, mInputView);           
        mKeyIMEImage = new KeyIMEStateImage(mInputmethodService, mInputView);
        mDispHeight = inputmethodService.getWindow().getWindow().getWindowManager().getDefaultDisplay().getHeight();
        // The windows must exist before this call, because setCurIMEType pushes the new engine's
        // images into them; type 0 builds NoneEngine.
        setCurIMEType(0);
        	
        if(mKeyIMEEngine == null)
        {
        	CoolpadIMELog.d("initKeyIMEManager null ");     	
        }else{
        	CoolpadIMELog.d("initKeyIMEManager not null");
        }
        return (mKeyIMEEngine!=null)?true:false;
    }
    
    public IKeyIMEEngine getKeyIMEEngine(){
    	return mKeyIMEEngine;
    }  
    
    public static boolean destroyKeyIMEManager(){
    	KeyIMEContext.destroyKeyIMEManager();
    	mKeyIMEManager = null;
    	
        return true;
    }
    
    public int getDefaultUsedIME(){
        Locale l = Locale.getDefault();
        String   strLanguage   =   String.format("%s",l.getLanguage());
    	String   strLanCountry =   String.format("%s-%s",l.getLanguage(),l.getCountry());
    	CoolpadIMELog.d("strLanguage:"+strLanguage + " strLanCountry:"+strLanCountry);	
    	// Any locale not matched below falls back to type 3 (EnglishEngine). Only the language is
    	// checked for English, so "en-GB" also gives 3. Chinese needs the exact country: "zh-CN"
    	// gives 4 (PinyinEngine), "zh-TW" gives 6 (BpmfEngine), and "zh-HK" falls back to 3.
    	int nIMEtype = 3;
    	
    	if(strLanguage.equalsIgnoreCase("en"))
    	{    		
    		nIMEtype =  3;
    	}
    	else if(strLanCountry.equalsIgnoreCase("zh-cn"))
    	{
    		nIMEtype =  4;
		}
		else if(strLanCountry.equalsIgnoreCase("zh-tw"))
		{
			nIMEtype =  6;
		}
		
		return nIMEtype;
    }
    	
    public int getNextIMEType(int nCurIMEType){   	
    	int nIMEType = 3;
    	// order in which the input types are cycled through
    	int [] arrayIMEType  = {4, 5, 3, 1, 2};   	
    	// Finds the current type's position in the cycle. For example, current 3 sits at index 2,
    	// so the next type is arrayIMEType[3] = 1; current 2 sits at index 4 and wraps to
    	// arrayIMEType[0] = 4.
    	int i=0;
    	for(;i<arrayIMEType.length;i++)
    	{
    		if(arrayIMEType[i] == nCurIMEType)
    		{
    			break;
    		}
    	}
    	// Types outside the cycle (0, 6, 7 or any unknown number) restart from the locale default.
    	if(i==arrayIMEType.length)
    	{
    		nIMEType = getDefaultUsedIME();
    	}
    	else
    	{
    		nIMEType = arrayIMEType[(i+1)%arrayIMEType.length];
    	}  
        return nIMEType;
    }
    
    private IKeyIMEEngine getKeyIMEEngineByType(int nKeyIMEType){
        IKeyIMEEngine keyIMEEngine = null;
    	// An unknown type number leaves the result null.
    	switch(nKeyIMEType)
    	{
    		case 0:
    			keyIMEEngine = new NoneEngine();
    		    break;    			
    		case 1:
    			keyIMEEngine = new NumberEngine();
    			break;
    		case 2: 
    			keyIMEEngine = new ABCEngine();
    			break;    			
    		case 3:
    			keyIMEEngine = new EnglishEngine();
    			break;
    		case 4:
    			keyIMEEngine = new PinyinEngine();
    			break;
    		case 5:
    			keyIMEEngine = new StrokeEngine();
    			break;
    		case 6:
    			keyIMEEngine = new BpmfEngine();
    			break;
    		case 7:
    			keyIMEEngine = new CangjieEngine();
    			break;    			
    		default:
    			break;	
    	}
    	
    	return keyIMEEngine;
    }
    
    private boolean setCurIMEType(int nIMEType){
    	CoolpadIMELog.d("setCurIMEType nIMEType="+nIMEType);   	
    	mKeyIMEEngine = getKeyIMEEngineByType(nIMEType);
    	// The engine is initialised before its image ids are read, so both windows pick up the new
    	// type's resources.
    	mKeyIMEEngine.initEngine();
    	mKeyIMEImage.setIMEStateImage(mKeyIMEEngine.getKeyIMEStateImage());
    	mPopPanel.setKeyPopPanelImage(mKeyIMEEngine.getKeyPopPanelImage());
    	
    	mIMEType = nIMEType;
        // Type 0 hides both windows outright, whatever image ids the engine returned.
        if(nIMEType == 0)
        {
    		if(mPopPanel.isVisible())
    			mPopPanel.showWindow(false);
    		if(mKeyIMEImage.isVisible())
    			mKeyIMEImage.showWindow(false);
        }
        
    	return (mKeyIMEEngine != null)?true:false;
    }
    
    private boolean switchIME(){
    	CoolpadIMELog.d("switchIME");
    	// While the candidate panel is open, the switch key only closes it and brings back the
    	// state image; the type changes on the next press.
    	if(mPopPanel.isVisible())
    	{
    		mPopPanel.showWindow(false);
    		mKeyIMEImage.showWindow(true);
    	}else{
    		int nIMEType = mKeyIMEEngine.getKeyIMEType();
        	nIMEType = getNextIMEType(nIMEType);
        	setCurIMEType(nIMEType);  
        	mKeyIMEImage.showWindow(true);
    	}  
    	return true;
    }
    
 
    private boolean isInputEngineType(IKeyIMEEngine keyIMEEngine){
    	boolean isInputEngine = false;
    	// Types 3 to 7 count as composing engines, whose key results go through the native text
    	// buffer and the candidate panel; types 0, 1 and 2 do not.
    	switch(keyIMEEngine.getKeyIMEType())
    	{
        case 3: 
        case 4:
		case 5:
		case 6:
		case 7:     	
        	isInputEngine = true;
        	break;
        default:
    		break;		         		    		
    	}
    	
    	return isInputEngine;
    }
   
    public boolean processInputKeyDown(int keyCode, KeyEvent event){
    	CoolpadIMELog.d("processInputKeyDown onKeyDown keyCode="+keyCode);
        boolean isProcessed = false;
    	switch(keyCode)
    	{
            // Navigation and enter keys reach the engine only while the candidate panel is
            // showing; otherwise they are left unprocessed for the editor. When the panel is
            // visible, these cases fall through to default.
            case KeyEvent.KEYCODE_DPAD_UP:
		    case KeyEvent.KEYCODE_DPAD_DOWN:		
		    case KeyEvent.KEYCODE_DPAD_LEFT:	
		    case KeyEvent.KEYCODE_DPAD_RIGHT: 
		    case KeyEvent.KEYCODE_DPAD_CENTER:      
		    case KeyEvent.KEYCODE_ENTER: 
	             if(!mPopPanel.isVisible())
	             {
	             	isProcessed = false;
	             	break;
	             }
	        default:     	
            	// The engine sees the key first, so even types 0 to 2 receive it. Because of the
            	// && short-circuit, though, only types 3 to 7 make this method report the key as
            	// processed.
            	if(mKeyIMEEngine.onKeyDown(keyCode,event) && isInputEngineType(mKeyIMEEngine))
        	    {
        		   CoolpadIMELog.d("processInputKeyDown onKeyDown T9 Processed!! ...");
        		   mKeyIMEImage.showWindow(false);
        		   // Text the native engine has finished is committed at once; a null or empty
        		   // buffer commits nothing.
        		   String strTextBuffer = InputEngineNative.getTextBuffer();
        		   if(strTextBuffer!=null && strTextBuffer.length()>0)
        		   {
        			   CoolpadIMEInput.commitText(strTextBuffer,strTextBuffer.length());
        		   }
            	   // The panel is refreshed and shown only when the engine supplies a view.
            	   View keyimeView = mKeyIMEEngine.getKeyIMEView();	
        	       if(keyimeView!=null){
        		       mPopPanel.setKeyIMEView(mKeyIMEEngine.getKeyIMEView());        		     
        		       mKeyIMEEngine.updateKeyIMEView();
        		       mPopPanel.showWindow(true);	
        	       }   
                   isProcessed = true;
        	    }
            	break;
    	}
    	return isProcessed;
    }
    
    private void setKeycodeProcessed(int keyCode){
    	nKeyCodeProcessed = keyCode;
    }
    
    private boolean isKeycodeProcessed(int keyCode){
    	return (nKeyCodeProcessed==keyCode);
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event){
        boolean isProcessed = false;
        
    	switch(keyCode)
        {		
		  // Back first closes the candidate panel and is consumed. If only the state image is
		  // showing, it is hidden but the key is still passed on, since isProcessed stays false.
		  case KeyEvent.KEYCODE_BACK:
			  if(mPopPanel.isVisible()){
				  mPopPanel.showWindow(false);
				  mKeyIMEImage.showWindow(true);
				  mKeyIMEEngine.onKeyDown(keyCode, event);
			      setKeycodeProcessed(keyCode);
				  isProcessed = true;
		      }else if(mKeyIMEImage.isVisible())
		      {
		    	  mKeyIMEImage.showWindow(false);
		      }
		      break;
		    // The switch key is always consumed, even in type 0 where it changes nothing.
		    case 99:
    	        if(mIMEType != 0){
    	           switchIME();
    	       }
    	       setKeycodeProcessed(keyCode);
    	    isProcessed = true;
    	       break;  
    	       // Keys 97 and 98 commit fixed text without touching the engine. They are not
    	       // recorded, so their key-up is not consumed here.
    	       case 97:
    	    	   CoolpadIMEInput.commitText("www.");
    	    	   isProcessed = true;
    	    	   break;
    	       case 98:
    	    	   CoolpadIMEInput.commitText(".com");
    	    	   isProcessed = true;
    	    	   break;
   		  default:
    			 // Only key-downs consumed here are recorded for onKeyUp.
    			 isProcessed = processInputKeyDown(keyCode,event);
    			 if(isProcessed)
    			     setKeycodeProcessed(keyCode);
    			 break;
        }
    	
    	return isProcessed;
    }
    
    public boolean onKeyUp(int keyCode, KeyEvent event){
    	boolean isProcessed = false;
    	
    	// Consumes only the release of the last consumed key-down, then clears the record so a
    	// second release of the same code passes through.
    	if(isKeycodeProcessed(keyCode)){
    		setKeycodeProcessed(KeyEvent.KEYCODE_UNKNOWN);
    		isProcessed = true;
    	}  
    	
    	return isProcessed;
    }
    
    public boolean onTrackballEvent(MotionEvent me){
    	return false;
    }
    
    public void onUpdateCursor(Rect newCursor){	
    	CoolpadIMELog.d("onUpdateCursor... left="+newCursor.left+" top="+newCursor.top+" right="+newCursor.right+" bottom="+newCursor.bottom);
        // Places both windows right of the cursor at y = bottom − (display height − 50) + 1. For
        // example, a display height of 800 and a cursor bottom of 300 give y = 300 − 750 + 1 =
        // −449. The panel then applies its own clamp in setWindowPos.
        int nHeight = mDispHeight - 50;
        mKeyIMEImage.setWindowPos(newCursor.right+1, newCursor.bottom - nHeight + 1);
        mPopPanel.setWindowPos(newCursor.right + 1, newCursor.bottom- nHeight + 1);     
        
        // The state image shows only while no candidate panel is up; a visible panel is shown
        // again so its posted show applies the new position through update.
        if(!mPopPanel.isVisible())
        {
        	mKeyIMEImage.showWindow(true);
        }
        
        if(mPopPanel.isVisible())
        {
        	mPopPanel.showWindow(true);
        }
        
    }
    
    public void onStartInput(EditorInfo editorInfo, boolean restarting){
        int nIMEType = 0;
   	    // Email, password, visible-password and URI text fields get type 3, and other text fields
   	    // get the locale default. Number and datetime fields get type 1, and phone or any other
   	    // class gets type 0.
   	    switch (editorInfo.inputType & InputType.TYPE_MASK_CLASS) {
   	        case InputType.TYPE_CLASS_TEXT:
   	            int variation = editorInfo.inputType & InputType.TYPE_MASK_VARIATION;
   	            if (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS ||
   	                    variation == InputType.TYPE_TEXT_VARIATION_PASSWORD   ||
   	                    variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
   	                    variation == InputType.TYPE_TEXT_VARIATION_URI)
   	            {
 	                   nIMEType = 3;
   	            }else{
   	            	nIMEType = getDefaultUsedIME();
   	            }
   	            break;
   	        case InputType.TYPE_CLASS_NUMBER:
   	        case InputType.TYPE_CLASS_DATETIME:
   	            nIMEType = 1;
   	            break;       
   	        case InputType.TYPE_CLASS_PHONE:
   	        default:
   	            nIMEType = 0;
        }
    	
        setCurIMEType(nIMEType);
        // The starting selection is recorded only when an engine other than type 0 is active.
        if(nIMEType != 0){
        	KeyIMEContext.setCursorPosition(editorInfo.initialSelStart, editorInfo.initialSelEnd);
        }
   	    
    }
    
    public void onFinishInput(){
    	CoolpadIMELog.d("onStartInput");      
        mPopPanel.showWindow(false);
        mKeyIMEImage.showWindow(false);
        setCurIMEType(0);
    }
    
    public void onUpdateSelection(int oldSelStart, int oldSelEnd,
            int newSelStart, int newSelEnd,
            int candidatesStart, int candidatesEnd){
        KeyIMEContext.setCursorPosition(newSelStart, newSelEnd);
    }
    public void requestHideSelf(int flags){
    	CoolpadIMELog.d("requestHideSelf");      
        setCurIMEType(mIMETypeSave);
    }
    public void onStartInputView(EditorInfo attribute, boolean restarting){
    	CoolpadIMELog.d("onStartInputView");  
    	// Saves the current type and drops to type 0 while the on-screen input view is up;
    	// requestHideSelf restores the saved type.
    	mIMETypeSave = mIMEType;
    	setCurIMEType(0);
    }
    
    public void initKeyIMEEngine(){
    	mKeyIMEEngine.initEngine();
    }

}
