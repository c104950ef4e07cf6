/*
 * Holds static, process-wide state for the key input method: the input method service and its
 * context, candidate, spell and prefix colours and sizes read from resources, the last cursor
 * selection, and a first-show flag. setInputmethodService must be called first, because it stores
 * the service as the context and loads the resource values. Until then the getters return 0, and
 * getContext logs an error and returns null. KeyCandiView reads the colour and size here on every
 * frame.
 */
package com.zenlalio.android.coolpadime.keyime;

import android.content.Context;
import android.inputmethodservice.InputMethodService;

import com.zenlalio.android.coolpadime.R;
import com.zenlalio.android.coolpadime.common.CoolpadIMEInput;
import com.zenlalio.android.coolpadime.common.CoolpadIMELog;

public class KeyIMEContext {
	
	//===============================================
	//				  Variable
	//===============================================
	private static InputMethodService mInputmethodService = null;
    private static Context context = null;

	private static int nCandiColor = 0;
	private static int nStrokeColor = 0;
	private static int nStrokeBSColor = 0;
	private static int nSpellColor = 0;
	private static int nPrefixColor = 0;
	
	private static int nCandiSize = 0;
	private static int nSpellSize = 0;
	private static int nPrefixSize = 0;
	
	private static int nCusorSelStart = 0;
    private static int nCusorSelEnd = 0;
    
    private static boolean bIsFirstShow = true;

    //===============================================
    //                  Protected Function
    //===============================================   
    public static Context getContext(){
        if(context == null){
            CoolpadIMELog.e("KeyIMEContext context is null, you must setContext first!!!");
        }
        return context;
    }
    
    /**
     * Only stores the context; colours and sizes are reloaded by setInputmethodService alone.
     */
    public static void setContext(Context context) {
        KeyIMEContext.context = context;
    }

    public static void setInputmethodService(InputMethodService inputMethodService) {
        setContext(inputMethodService);
        KeyIMEContext.mInputmethodService = inputMethodService;
        initKeyIMEContext();
    }
	
	//===============================================
	//				  Public Function
	//===============================================
	public static int getCandiColor(){
		return nCandiColor;
	}
	public static int getSpellColor(){
		return nSpellColor;
	}
	public static int getPrefixColor(){
		return nPrefixColor;
	}
	
	public static int getCandiSize(){
		return nCandiSize;
	}
	public static int getSpellSize(){
		return nSpellSize;
	}
	
	private static void initKeyIMEContext(){
		nCandiColor = context.getResources().getColor(R.color.keyime_candi);
		nStrokeColor = context.getResources().getColor(R.color.keyime_stroke);
		nStrokeBSColor = context.getResources().getColor(R.color.keyime_strokebs);
		nSpellColor = context.getResources().getColor(R.color.keyime_spell);
		nPrefixColor = context.getResources().getColor(R.color.keyime_prefix);

		nCandiSize = context.getResources().getInteger(R.integer.keyime_candisize);
		nSpellSize = context.getResources().getInteger(R.integer.keyime_spellsize);
		nPrefixSize = context.getResources().getInteger(R.integer.keyime_prefixsize);
	}
	
	/**
	 * Stores whatever selection the caller passes in; nothing here reads it from the editor.
	 */
	public static void setCursorPosition(int newSelStart, int newSelEnd){
	    nCusorSelStart  = newSelStart;
	    nCusorSelEnd    = newSelEnd;
	}
	
	public static int getCursorSelStart(){
	    return nCusorSelStart;
	}
	
	public static int getCursorSelEnd(){
	    return nCusorSelEnd;
    }

	/**
	 * Goes through CoolpadIMEInput's current input connection and returns its result.
	 */
	public static boolean setSelection(int start, int end){
	    return CoolpadIMEInput.getInputConnection().setSelection(start, end);
    }
	
	/**
	 * Shows the window on every call, but hides the candidates view only on the first call after
	 * startup or after destroyKeyIMEManager resets the flag.
	 */
	public static void preparePopupWindow(){
	    CoolpadIMELog.d("preparePopupWindow bIsFirstShow="+bIsFirstShow);
	    mInputmethodService.showWindow(false);
	    if(bIsFirstShow){
	        mInputmethodService.setCandidatesViewShown(false);
	        bIsFirstShow = false;
	    }
	}
	
	/**
	 * Only resets the flag, so the next preparePopupWindow hides the candidates view again.
	 */
	public static void destroyKeyIMEManager() {
	    bIsFirstShow = true;
	}
}
