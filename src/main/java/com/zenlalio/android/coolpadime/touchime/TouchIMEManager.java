/*
 * Runs the touch-screen keyboard of an input method service as one shared instance. It inflates
 * the keyboard, candidate and composing views once, picks an input engine by an integer type and
 * rebuilds the keyboard and backgrounds whenever that type changes. Key events from the keyboard
 * view go first to the current engine, then to type-switch keys, then to the popup lists of
 * Chinese and English types, and only then are committed as text. The current engine, the last
 * Chinese and English types, the editor's options and the enter-key flag are shared by all
 * handlers. getInstance and initTouchIMEManager must run before any other call, and after
 * releaseTouchIMEManager the view fields are null again.
 */
package com.zenlalio.android.coolpadime.touchime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.zenlalio.android.coolpadime.R;
import com.zenlalio.android.coolpadime.common.CoolpadIMEInput;
import com.zenlalio.android.coolpadime.common.CoolpadIMELog;
import com.zenlalio.android.coolpadime.common.Environment;
import com.zenlalio.android.coolpadime.nativeengine.InputEngineNative;
import com.zenlalio.android.coolpadime.setting.CoolpadIMESetting;
import com.zenlalio.android.coolpadime.touchengine.ITouchIMEEngine;
import com.zenlalio.android.coolpadime.touchengine.TouchEmailIME;
import com.zenlalio.android.coolpadime.touchengine.TouchEmailNumIME;
import com.zenlalio.android.coolpadime.touchengine.TouchEmailSymIME;
import com.zenlalio.android.coolpadime.touchengine.TouchEnglishIME;
import com.zenlalio.android.coolpadime.touchengine.TouchHWIME;
import com.zenlalio.android.coolpadime.touchengine.TouchKeyEnglishIME;
import com.zenlalio.android.coolpadime.touchengine.TouchKeyPYIME;
import com.zenlalio.android.coolpadime.touchengine.TouchKeyStrokeIME;
import com.zenlalio.android.coolpadime.touchengine.TouchNetIME;
import com.zenlalio.android.coolpadime.touchengine.TouchNetNumIME;
import com.zenlalio.android.coolpadime.touchengine.TouchNumIME;
import com.zenlalio.android.coolpadime.touchengine.TouchPasswordIME;
import com.zenlalio.android.coolpadime.touchengine.TouchPhoneIME;
import com.zenlalio.android.coolpadime.touchengine.TouchPinyinIME;
import com.zenlalio.android.coolpadime.touchengine.TouchSmartEnglishIME;
import com.zenlalio.android.coolpadime.touchengine.TouchSymbolIME;

import java.util.List;
import java.util.Locale;

/**
 * Only getInstance creates the object, so all callers share the same engine, views and last-used
 * types until destroyTouchIMEManager clears the instance.
 */
public class TouchIMEManager
{
	
  	// 单实例
    private static TouchIMEManager mTouchIMEManager = null;
    /**
     * Holds the engine for the current type and is replaced only by setCurTouchIMEType; most
     * handlers dereference it without a null check, so it must be set before input events arrive.
     */
    private ITouchIMEEngine mTouchIMEEngine = null;
    private InputMethodService mInputmethodService = null;
    private TouchIMEContainer mTouchIMEContainer = null;
    private TouchInputView mTouchInputView = null;
    private TouchCandiView mTouchCandiView = null;
    private TouchKeyboard mTouchKeyboard = null;
    /**
     * Built with the instance, and attached to the keyboard view in initTouchIMEManager so that
     * every key, long press, text and swipe action reaches the handlers below.
     */
    private TouchKeyListener mTouchKeyListener = new TouchKeyListener();
    private YLCandidateContainer mYLCandidateContainer = null;
    private YLCandidateView mYLCandidateView = null;
    /**
     * Popup that floats the composing view above the keyboard; FloatingWindowTimer places it, and
     * setComposingViewText decides when it shows or hides.
     */
    private PopupWindow mFloatingWindow = null;
    private LinearLayout mFloatingContainer = null; 
    public YLComposingView mComposingView = null;
    /**
     * Created with the instance; releaseTouchIMEManager sets it to null, and setComposingViewText
     * checks for that before using it.
     */
    private FloatingWindowTimer mFloatingWindowTimer = new FloatingWindowTimer();
    
    /**
     * Set to the outgoing engine's type each time setCurTouchIMEType changes engines; onText uses
     * it to return from type 14 to the keyboard used before.
     */
    private int nLastTouchIMEType = 2;  // 上次切换前的输入法类型
    
    /**
     * Holds the masked imeOptions of the current editor, set in onStartInput and applied to every
     * new keyboard and to the enter-key checks.
     */
    int mIMEOptionsType = 0;
    /**
     * Defaults to 15, then loaded from settings in initTouchIMEManager, changed by the English
     * list or the password rule, and written back in destroyTouchIMEManager.
     */
    public int nLastEngIMEType = 15;
    /**
     * Defaults to 1, then loaded from settings in initTouchIMEManager, changed by the Chinese
     * list, and written back in destroyTouchIMEManager.
     */
    public int nLastZhcnIMEType = 1;
    
    // PopupWindow有关变量
    private PopupListView listView = null;  
    /**
     * Created lazily together with listView and shared by both popup lists, so only one list can
     * be open at a time.
     */
    private PopupMenuWindow popWindow = null;  
    /**
     * Each string list lines up by index with the matching int array: the row the user taps gives
     * the type at the same index in arrayZhcnType or arrayEnType.
     */
    private String[] strZhchList;
    private String[] strEnList;
    private int[] arrayZhcnType;
    private int[] arrayEnType;
    
    /**
     * Editor description saved in onStartInput; isTextPassword returns false while it is null.
     */
    EditorInfo mEditorInfo;
    
    // 关闭系统对话框的广播监听
    IntentFilter filterCloseSystem;  
    /**
     * Registered when a popup list opens and unregistered by that list's dismiss listener, so each
     * open is matched by exactly one close.
     */
    CloseSystemDialogsIntentReceiver mCloseSystemDialogsReceiver;
    
    // 是否使能回车键
    private boolean bEnterKeyEnable;
    
    // 用户词库管理
    String mStrUserDBWord;
    
    private TouchIMEManager() 
    {
    	// The enter key starts disabled until onStartInput reads the editor's initial selection.
    	bEnterKeyEnable = false;
    	mStrUserDBWord = null;
    	mEditorInfo =null;	
    	// The filter matches only the system broadcast that asks open system dialogs to close.
    	filterCloseSystem = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);  
    	mCloseSystemDialogsReceiver  = new CloseSystemDialogsIntentReceiver();    		
    }
    
    /*------------------- 公有接口Start ----------------*/
    
	/**
	 * 功能描述: 该类单实例获取函数
	 * @return TouchIMEManager
	*/
    public static TouchIMEManager getInstance()
    {
    	// The instance is created on the first call; later calls return it until
    	// destroyTouchIMEManager sets the field back to null.
    	if(mTouchIMEManager == null)
    	{
    		mTouchIMEManager = new TouchIMEManager();
    	}
    	
    	return mTouchIMEManager;
    }
    
    
   /**
 	* 功能描述：用于与界面相关函数的初始化
 	* @param inputmethodservice 输入法服务
 	*/
    public boolean initTouchIMEManager(InputMethodService inputmethodservice)
    {
    	// The service serves as both the Context and the view inflater for every view built here.
    	mInputmethodService = inputmethodservice;
		
		LayoutInflater inflater = mInputmethodService.getLayoutInflater();
     
		// 触屏输入法界面初始化
		mTouchIMEContainer = (TouchIMEContainer)inflater.inflate(R.layout.touchimecontainer, null);
		// The keyboard view and the candidate bar are children of the inflated container, so they
		// are found inside it instead of being inflated on their own.
		mTouchInputView = (TouchInputView) mTouchIMEContainer.findViewById(R.id.touch_keyboarview);
        mTouchCandiView = (TouchCandiView) mTouchIMEContainer.findViewById(R.id.touch_candiview);
        // Attaches the listener so that touches on the keyboard view reach TouchKeyListener.
        mTouchInputView.setOnKeyboardActionListener(mTouchKeyListener);
        mTouchInputView.setVerticalCorrection(5);
        
        // 触屏输入法候选界面初始化
        mYLCandidateContainer = (YLCandidateContainer) inflater.inflate(R.layout.candidates, null);
        // initViews runs before the lookup below, which finds the candidate view inside the
        // container.
        mYLCandidateContainer.initViews();
        mYLCandidateView = (YLCandidateView) mYLCandidateContainer.findViewById(R.id.candidates);
        
        // 拼音候选浮窗初始化
        mFloatingContainer = (LinearLayout) inflater.inflate(R.layout.floating_container, null);
        // The composing view must be the first child of the floating container's layout, because
        // it is taken by index and not by id.
        mComposingView = (YLComposingView) mFloatingContainer.getChildAt(0);
    	mFloatingWindow = new PopupWindow(mInputmethodService);
        // Clipping is turned off so that run() can place the window above the container even at
        // the screen edge; INPUT_METHOD_NOT_NEEDED keeps the popup from interacting with the input
        // method window.
        mFloatingWindow.setClippingEnabled(false);
        mFloatingWindow.setBackgroundDrawable(null);
        mFloatingWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        mFloatingWindow.setContentView(mFloatingContainer);
        
        // 初始化输入法类型
        setCurTouchIMEType(15);
        
        // 初始化PopupListView数组
 		arrayZhcnType = getContext().getResources().getIntArray(R.array.touchime_zhcntype_poplist);
 		// These arrays are read after setCurTouchIMEType(15) has already built the English
 		// keyboard, so the first engine is always type 15, whatever the stored preference loaded
 		// below.
 		arrayEnType = getContext().getResources().getIntArray(R.array.touchime_entype_poplist);
 		
 		// 读取用户上次使用的中英文输入法类型
 		nLastZhcnIMEType = CoolpadIMESetting.getInstance().getChineseIMEUserType();
 		// Stored preferences replace the defaults 1 and 15; getDefaultUsedIME and the switch keys
 		// read them from here on.
 		nLastEngIMEType = CoolpadIMESetting.getInstance().getEnglishIMEUserType();
	    	
     	return true;
    }
    
	/**
	 * 功能描述: 用于释放界面相关的资源，软键盘切换时使用
	*/
    public void releaseTouchIMEManager()
    {
    	// The popup, the floating window and the container must be torn down first, because the
    	// lines that follow set the fields these calls use to null.
    	hideTouchSwitchIME();
    	mFloatingWindowTimer.cancelShowing();
    	mTouchIMEContainer.showTouchHideWidget(false);
    	mTouchIMEContainer.setHandleWriteMode(false);
    	mTouchIMEContainer.releaseBitmap();
    	// Every reference is cleared, the listener and timer included, and both are created only
    	// with the instance, so a new instance from getInstance is the way to get a working
    	// manager again.
    	mTouchIMEEngine = null;
    	mInputmethodService = null;
    	mTouchIMEContainer = null;
    	mTouchInputView = null;
    	mTouchCandiView = null;
    	mTouchKeyboard = null;
    	mTouchKeyListener = null;
    	mYLCandidateContainer = null;
    	mYLCandidateView = null;
    	mFloatingWindow = null;
    	mFloatingContainer = null;
    	mComposingView = null;
    	mFloatingWindowTimer = null;
    	strZhchList = null;
    	strEnList = null;
    	arrayZhcnType = null;
    	arrayEnType = null;
    	listView = null;
    	popWindow = null;
    	mEditorInfo = null;
    	filterCloseSystem = null;
    	mCloseSystemDialogsReceiver = null;
    }
    
	/**
	 * 功能描述: 该类单实例释放函数
	*/
    public static boolean destroyTouchIMEManager()
    {
    	// Saves the last Chinese and English types to settings before release clears the instance;
    	// getInstance must have run first, because mTouchIMEManager is used without a null check.
    	CoolpadIMESetting.getInstance().setChineseIMEUserType(mTouchIMEManager.nLastZhcnIMEType);
    	CoolpadIMESetting.getInstance().setEnglishIMEUserType(mTouchIMEManager.nLastEngIMEType);
    	mTouchIMEManager.releaseTouchIMEManager();
    	mTouchIMEManager = null;
    	
    	return true;
    }
    
	/**
	 * 功能描述: 获取Context，用于界面构造
	*/
    public final Context getContext()
    {
    	// Returns the service, which is null before initTouchIMEManager and after release, so the
    	// resource lookups that use it fail at those times.
    	return mInputmethodService;
    }
    
	/**
	 * 功能描述: 获取触屏输入法总界面
	*/
    public TouchIMEContainer getTouchIMEContainer()
    {
    	return mTouchIMEContainer;
    }
    
	/**
	 * 功能描述: 获取键盘输入界面
	*/    
    public TouchInputView getTouchInputView()
    {
    	return mTouchInputView;
    }

	/**
	 * 功能描述: 获取候选界面
	*/ 
    public TouchCandiView getTouchCandiView()
    {
    	return mTouchCandiView;
    }
    
	/**
	 * 功能描述: 获取候选容器
	*/
    public YLCandidateContainer getYLCandidateContainer()
    {
    	return mYLCandidateContainer;
    }
    
	/**
	 * 功能描述: 获取候选绘制界面
	*/
    public YLCandidateView getYLCandidateView()
    {
    	return mYLCandidateView;
    }
    
	/**
	 * 功能描述: 获取触屏输入法类型
	*/
    public int getCurTouchIMEType()
    {
    	// Delegates to the engine, so it needs setCurTouchIMEType to have run at least once.
    	return mTouchIMEEngine.getTouchIMEType();
    }
    
	/**
	 * 功能描述: 用于软键盘切换时，从parent中移除mTouchIMEContainer
	*/
    public void removeTouchIMEConatiner()
    {
    	// Detaches the container from its previous parent so it can be attached again after a
    	// soft-keyboard switch; the parent is removed from only if it is a ViewGroup.
    	if (mTouchIMEContainer != null)
    	{
            ViewParent parent = mTouchIMEContainer.getParent();
            if (parent != null && parent instanceof ViewGroup) 
            {
                ((ViewGroup)parent).removeView(mTouchIMEContainer);
            }    	
    	}
    }

	/**
	 * 功能描述: 用于软键盘切换时，从parent中移除mYLCandidateContainer
	*/
    public void removeYLCandidateContainer()
    {
    	// Same detach as for the keyboard container, done here for the candidate container so a
    	// new parent can take it.
    	if (mYLCandidateContainer != null)
    	{
            ViewParent parent = mYLCandidateContainer.getParent();
            if (parent != null && parent instanceof ViewGroup) 
            {
                ((ViewGroup)parent).removeView(mYLCandidateContainer);
            } 
    	}
    }
    
    /*------------------- 公有接口END ----------------*/
    
	/**
	 * 功能描述: 获取当前输入法
	 * @return ITouchIMEEngine
	*/  
    public ITouchIMEEngine getTouchIMEEngine()
    {
    	return mTouchIMEEngine;
    }
    
	/**
	 * 功能描述: 初始化当前输入法
	*/  
    public void initTouchIMEEngine()
    {
    	// Re-runs initEngine on the current engine without rebuilding the keyboard.
    	mTouchIMEEngine.initEngine();
    }
    
	/**
	 * 功能描述: 根据类型创建对应输入法
	 * @param nTouchIMEType 输入法的类型
	 * @return ITouchIMEEngine
	*/  
    private ITouchIMEEngine getTouchIMEEngineByType(int nTouchIMEType)
    {
    	// Factory for the 16 supported types; any other number logs a warning and leaves the
    	// result null.
    	ITouchIMEEngine engine = null;
    	
    	switch (nTouchIMEType) 
    	{
		case 1: // 手写输入法
			engine = new TouchHWIME();
			break;
		case 2: // 拼音输入法
			engine = new TouchPinyinIME();
			break;
		case 3: // 快速英语
			engine = new TouchSmartEnglishIME();
			break;
		case 4: // 笔画输入
			engine = new TouchKeyStrokeIME();
			break;
		case 5: // 拼音9键
			engine = new TouchKeyPYIME();
      		break;
		case 6: // 符号输入
			engine = new TouchSymbolIME();
			break;		
		case 7: // 数字输入
			engine = new TouchNumIME();
			break;		
		case 8: // 密码输入
			engine = new TouchPasswordIME();
			break;		
		case 9: // 电子邮件输入
			engine = new TouchEmailIME();
			break;		
		case 10: // 网址输入
			engine = new TouchNetIME();
			break;	
		case 11: // 电话输入
			engine = new TouchPhoneIME();
			break;		
		case 12: // 网址数字输入
			engine = new TouchNetNumIME();
			break;
		case 13: // 电子邮件数字输入
			engine = new TouchEmailNumIME();
			break;
		case 14: //电子邮件符号输入
			engine = new TouchEmailSymIME();
			break;
		case 15: // 英文输入
	    	engine = new TouchEnglishIME();
	    	break;
		case 16: //29键盘输入
	    	engine = new TouchKeyEnglishIME();
	    	break;	    	
		default:
			CoolpadIMELog.w("getTouchIMEEngineByType nTouchIMEType==" + nTouchIMEType);
			break;
    	}
    	return engine;
    }
    
	/**
	 * 功能描述: 获取上次切换前的输入法
	 * @return int
	*/ 
    public int getLastTouchIMEType()
    {
    	return nLastTouchIMEType;
    }
    
	/**
	 * 功能描述: 设置当前输入法
	 * @param nTouchIMEType 当前输入法的类型
	*/  
    public void setCurTouchIMEType(int nTouchIMEType)
    {
    	// A new engine is built only when there is none or the type differs; asking again for the
    	// same type keeps the existing engine but still resets its state and rebuilds the keyboard
    	// below.
    	if (mTouchIMEEngine == null || mTouchIMEEngine.getTouchIMEType() != nTouchIMEType )
    	{
    		if (mTouchIMEEngine != null)
    		{
    			// Records the outgoing type before it is replaced, e.g. switching from 9 to 14
    			// sets nLastTouchIMEType to 9.
    			nLastTouchIMEType = mTouchIMEEngine.getTouchIMEType();
    		}
    		
    		mTouchIMEEngine = getTouchIMEEngineByType(nTouchIMEType);
    		mTouchIMEEngine.initEngine();
    	}
    	
        if (mTouchIMEEngine == null)
    	{
    		CoolpadIMELog.w("setCurTouchIMEType mTouchIMEEngine == null " + "nTouchIMEType==" + nTouchIMEType);
    		return;
    	} 
        else
        {
        	// Returns the engine to state 0 whether it is new or reused, so a switch always starts
        	// from the base layout.
        	if( mTouchIMEEngine.getTouchEngineState() != 0 )
    		{
        		mTouchIMEEngine.setTouchEngineState(0);
    		}
    	}
    	
    	// Views are touched only after initTouchIMEManager; without the container, only
    	// onTouchIMETypeSwitch below runs.
    	if (mTouchIMEContainer != null)
    	{
    		// Type 1 is the handwriting engine, so handwriting mode is turned on only for it and
    		// off for all others.
    		if(mTouchIMEEngine.getTouchIMEType() == 1)
    		{
    			mTouchIMEContainer.setHandleWriteMode(true);
    		}
    		else
    		{
    			mTouchIMEContainer.setHandleWriteMode(false);
    		}
    		
    		// A new keyboard is built from the engine's XML layout on each call, and the current
    		// editor action is applied so the action key matches the field.
    		mTouchKeyboard = new TouchKeyboard(mInputmethodService, mTouchIMEEngine.getKeyBoardXMLResID());
   		   	mTouchKeyboard.setImeOptions(this.getContext().getResources(), getIMEOptionsType());
   	        mTouchInputView.setKeyboard(mTouchKeyboard);
   	        
  		    //set Input View top pading
   	        CoolpadIMELog.i("mPaddingRect.top = " + mTouchIMEEngine.getTopPadding());
  		    // Top padding and both backgrounds come from the engine, so each type can give its own
  		    // look to the same views.
  		    mTouchInputView.setTopPadding(mTouchIMEEngine.getTopPadding());
  		    setTouchInputBackgroundRes(mTouchIMEEngine.getKeyBoardViewResID());
  		    setTouchCandiBackgroundRes(mTouchIMEEngine.getCandiViewResID());
   	        mTouchCandiView.invalidate();
   	        mTouchIMEContainer.requestLayout();
    	}
    	// Runs even without views, so the composing text and candidates are cleared and the type
    	// string is saved on every call.
    	onTouchIMETypeSwitch(mTouchIMEEngine.getTouchIMEType());
    }

	/**
	 * 功能描述: 更新键盘和背景图片
	*/ 
    public void updateTouchIMEType()
    {	
    	// Rebuilds the keyboard of the current engine without changing the type, used after the
    	// engine state is reset to 0, for example by the space key or key -204.
    	if (mTouchIMEEngine == null || mTouchIMEContainer == null)
    		return;

    	mTouchKeyboard = new TouchKeyboard(mInputmethodService, mTouchIMEEngine.getKeyBoardXMLResID());
   		mTouchKeyboard.setImeOptions(this.getContext().getResources(), getIMEOptionsType());
   	    mTouchInputView.setKeyboard(mTouchKeyboard);
  		mTouchInputView.setTopPadding(mTouchIMEEngine.getTopPadding());
  		// A rebuilt keyboard is unshifted by default, so the shift state is copied back from the
  		// engine.
  		mTouchInputView.setShifted(mTouchIMEEngine.isShifted());

 	    setTouchInputBackgroundRes(mTouchIMEEngine.getKeyBoardViewResID());
  		setTouchCandiBackgroundRes(mTouchIMEEngine.getCandiViewResID());
  		
    }
    
	/**
	 * 功能描述: 更新背景图片
	*/ 
    public void updateTouchIMEView()
    {	
    	// Refreshes only the two backgrounds, for changes such as shift that keep the keyboard
    	// layout.
    	if (mTouchIMEEngine == null)
    	{
    		CoolpadIMELog.w("updateTouchIMEType mTouchIMEEngine == null ");
    		return;
    	} 
    	
    	if (mTouchIMEContainer != null)
    	{ 
	  		setTouchInputBackgroundRes(mTouchIMEEngine.getKeyBoardViewResID());
   			setTouchCandiBackgroundRes(mTouchIMEEngine.getCandiViewResID());
    	}
    }

	/**
	 * 功能描述: 键盘背景图片
	 * @param nResID 键盘背景图片资源id
	*/ 
    public void setTouchInputBackgroundRes(int nResID)
    {
    	// On OutOfMemoryError, it calls System.gc() and tries once more; if the second try also
    	// fails, the error is logged and the background stays as it was.
    	try
    	{
    		mTouchInputView.setBackgroundResource(nResID);
        }
   		catch(OutOfMemoryError e)
   		{
   			CoolpadIMELog.w("setTouchInputBackgroundRes Failed! Tray Again!!");
   			System.gc();
   			try
   			{
   				mTouchInputView.setBackgroundResource(nResID);
   			}
   			catch(OutOfMemoryError ex)
        	{
        		CoolpadIMELog.e("OutOfMemoryError VM Bitmap Size Tray again Failed!!",ex);
        	}
   		}
    }

	/**
	 * 功能描述: 候选框背景图片
	 * @param nResID 候选框背景图片资源id
	*/ 
    public void setTouchCandiBackgroundRes(int nResID)
    {
    	// Id 0 removes the background in Android, so no bitmap is decoded and the out-of-memory
    	// retry is skipped for that case.
    	if(nResID == 0)
    	{
    		mTouchCandiView.setBackgroundResource(nResID);
    	}
    	else
    	{
    		try
    		{
    			mTouchCandiView.setBackgroundResource(nResID);
    		}
    		catch(OutOfMemoryError e)
    		{
    			CoolpadIMELog.w("setTouchCandiBackgroundRes Failed! Tray Again!!");
    			System.gc();
    			try
    			{
    				mTouchCandiView.setBackgroundResource(nResID);
    			}
    			catch(OutOfMemoryError ex)
    			{
    				CoolpadIMELog.e("OutOfMemoryError VM Bitmap Size Tray again Failed!!!",ex);
    			}
    		} 		
    	}
    }
    
	/**
	 * 功能描述: 获取默认输入法
	 * @return int
	*/ 
    public int getDefaultUsedIME()
    {
    	// Falls back to type 2. Example: locale en_US gives "en", so the last English type is
    	// used; zh_CN gives "zh-CN", which matches case-insensitively and returns the last Chinese
    	// type; zh_TW matches neither test and returns 2.
    	int nIMEType = 2;
    	Locale l = Locale.getDefault();
    	String strLanguage = String.format("%s", l.getLanguage());
    	String strLanCountry = String.format("%s-%s", l.getLanguage(), l.getCountry());
    
		if (strLanguage.equalsIgnoreCase("en"))
		{
			nIMEType = nLastEngIMEType;
		}
		else if (strLanCountry.equalsIgnoreCase("zh-cn"))
		{
			nIMEType = nLastZhcnIMEType;
		}
  
    	return nIMEType;
    }
    
	/**
	 * 功能描述: 获取Action Button类型
	 * @return int
	*/ 
    public int getIMEOptionsType()
    {
    	// Returns the masked imeOptions saved by onStartInput; the keyboard builders and the
    	// enter-key checks read it.
    	return mIMEOptionsType;
    }

	/**
	 * 功能描述: 获取当前编辑框信息
	 * @return EditorInfo
	*/ 
    public EditorInfo getIMEEditorInfo()
    {
    	return mEditorInfo;
    }
    
	/**
	 * 功能描述: 是否是密码框
	 * @return boolean
	*/ 
    public boolean isTextPassword()
    {
	    // Only the text class with the plain password variation counts; visible-password fields
	    // return false here, though onStartInput still maps them to the password keyboard.
	    if (mEditorInfo == null)
	    {
	    	return false;
	    }

        final int variation = mEditorInfo.inputType & EditorInfo.TYPE_MASK_VARIATION;
        final int klass = mEditorInfo.inputType & EditorInfo.TYPE_MASK_CLASS;

        return (klass == EditorInfo.TYPE_CLASS_TEXT
        		&& variation == EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
    }
    
	/**
	 * 功能描述: 从编辑框信息中获取默认输入法
	 * @param editorInfo  编辑框信息
	 * @return int
	*/ 
    private int getTouchIMETypeFromEditorInfo(EditorInfo editorInfo)
    {
    	// Maps the editor's private IME option string to a type. Null or any unknown string gives
    	// 0, which tells onStartInput to fall back to inputType; the Chinese and English strings
    	// give the last-used type of that language.
    	int type = 0;
        String strPrivate = editorInfo.privateImeOptions;
        
        if (strPrivate == null)
    	{
    		type = 0;
    	}  
    	else if (strPrivate.equals("IME_YLIME_CHINESE"))
    	{
    		type = nLastZhcnIMEType;
    	}
    	else if (strPrivate.equals("IME_YLIME_ENGLISH"))
    	{
    		type = nLastEngIMEType;
    	}
    	else if (strPrivate.equals("IME_YLIME_NUMBER"))
    	{
    		type = 7;
    	}
    	else if (strPrivate.equals("IME_YLIME_SYMBOL"))
    	{
    		type = 6;
    	}
    	else if (strPrivate.equals("IME_YLIME_PHONE"))
    	{
    		type = 11;
    	}
    	else if (strPrivate.equals("IME_YLIME_PASSWORD"))
    	{
    		type = 8;
    	}
    	else if (strPrivate.equals("IME_YLIME_EMAIL"))
    	{
    		type = 9;
    	}
    	else if (strPrivate.equals("IME_YLIME_WEB"))
    	{
    		type = 10;
    	}
    	else if (strPrivate.equals("IME_YLIME_HANDWRITE"))
    	{
    		type = 1;
    	}
		else if (strPrivate.equals("IME_YLIME_PINYIN"))
		{
			type = 2;
		}
		else if (strPrivate.equals("IME_YLIME_KEYSTROKE"))
		{
			type = 4;
		}
    	else if (strPrivate.equals("IME_YLIME_KEYPINYIN"))
    	{
    		type = 5;
    	}		
    	else if (strPrivate.equals("IME_YLIME_LETTER"))
    	{
    		type = 15;
    	}
    	else if (strPrivate.equals("IME_YLIME_SMARTENGLISH"))
    	{
    		type = 3;
    	}
    	else if (strPrivate.equals("IME_YLIME_KEYENGLISH"))
    	{
    		type = 16;
    	}
        // Example: "IME_YLIME_PHONE" gives 11 and "IME_YLIME_CHINESE" gives whatever
        // nLastZhcnIMEType holds.
        return type;
    }
    
	/**
	 * 功能描述: 根据输入法类型获取私有协议字符串
	 * @param nTouchIMEType  输入法类型
	 * @return String
	*/ 
    public String getEditorInfoTypeFromTouchIMEType(int nTouchIMEType)
    {
    	// Builds the string saved by Environment from a type; the map is not one-to-one, because
    	// 13 and 14 both give the email string and 12 gives the web string, so reading the string
    	// back gives 9 or 10. Unknown types return null.
    	String strPrivate = null;
        switch (nTouchIMEType) 
        {
		case 1:
			strPrivate = "IME_YLIME_HANDWRITE";
			break;
		case 2:
			strPrivate = "IME_YLIME_PINYIN";
			break;
		case 3:
			strPrivate = "IME_YLIME_SMARTENGLISH";
			break;
		case 4:
			strPrivate = "IME_YLIME_KEYSTROKE";
			break;
		case 5:
			strPrivate= "IME_YLIME_KEYPINYIN";
			break;	
		case 15:
			strPrivate = "IME_YLIME_LETTER";
			break;
		case 6:
			strPrivate = "IME_YLIME_SYMBOL";
			break;		
		case 7:
			strPrivate = "IME_YLIME_NUMBER";
			break;		
		case 8:
			strPrivate = "IME_YLIME_PASSWORD";
			break;		
		case 9:
		case 14:
		case 13:
			strPrivate = "IME_YLIME_EMAIL";
			break;
		case 10:
		case 12:
			strPrivate = "IME_YLIME_WEB";
			break;		
		case 11:
			strPrivate = "IME_YLIME_PHONE";
			break;
		case 16:
			strPrivate = "IME_YLIME_KEYENGLISH";
			break;
		default:
			break;
        }
    	return strPrivate;
    }
    
	/**
	 * 功能描述: 根据初始游标判断是否使能回车键
	*/ 
    private void initEnterKeyEnable(int nSelStart,int nSelEnd)
    {
    	// Decides from the editor's initial selection: -1/-1 (no selection) and 0/0 (cursor at
    	// start) disable the enter key, and anything else, e.g. 5/5, enables it.
    	if(nSelStart == -1 && nSelEnd == -1)
    	{
    		bEnterKeyEnable = false;
    	}
    	else if(nSelStart == 0 && nSelEnd == 0)
    	{
    		bEnterKeyEnable = false;
    	}
    	else
    	{
    		bEnterKeyEnable = true;
    	}
    }
    
    /*--EventHandle Begin--*/
	/**
	 * 功能描述: 输入法启动时的管理
	*/
    public void onStartInput(EditorInfo editorInfo, boolean restarting)
    {
    	// Resets handwriting recognition on the candidate bar before the new field is set up.
    	mTouchCandiView.setHWRecognize(false);
    	// Reads the selection from the incoming editorInfo, before the saved one is replaced on
    	// the next line.
    	initEnterKeyEnable(editorInfo.initialSelStart,editorInfo.initialSelEnd);
    	mEditorInfo = editorInfo;
        // Only the bits kept by this mask are stored, so IME_ACTION_GO and the other actions match
        // in the later switches only when no other kept bit is set.
        mIMEOptionsType	= editorInfo.imeOptions & 0x400000ff;
        int nIMEType = getTouchIMETypeFromEditorInfo(editorInfo);
        
    	// An explicit private option wins over the editor's inputType.
    	if (nIMEType != 0) 
    	{
    		setCurTouchIMEType(nIMEType);
        	hideTouchSwitchIME();
    		setComposingViewText(null);
    	}
    	else //if not set YLIME_, use system type turn to YLIME type
    	{
    		// Without a private option, the type comes from the input class: number and date-time
    		// give 7, phone gives 11, and text is split by its variation.
    		switch (editorInfo.inputType & EditorInfo.TYPE_MASK_CLASS) 
    		{
				case EditorInfo.TYPE_CLASS_NUMBER:
				case EditorInfo.TYPE_CLASS_DATETIME:	
					nIMEType = 7;
					break;
				case EditorInfo.TYPE_CLASS_TEXT:
					CoolpadIMELog.d("EditorInfo.TYPE_CLASS_TEXT");
				    int variatin = editorInfo.inputType & EditorInfo.TYPE_MASK_VARIATION;
				    	switch (variatin) 
				    	{
					    	case EditorInfo.TYPE_TEXT_VARIATION_PASSWORD:
					    	case EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
					    		nIMEType = 8;
					    		break;
					    	case EditorInfo.TYPE_TEXT_VARIATION_URI:
					    		nIMEType = 10;
					    		break;
					    	case EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
					    		nIMEType = 9;
					    		break;
					    	default:
					    		// Plain text falls back to the locale rule of getDefaultUsedIME.
					    		nIMEType = getDefaultUsedIME();
					    }
					    break;
				case EditorInfo.TYPE_CLASS_PHONE:
					nIMEType = 11;
					break;			
				default:
					// Unknown classes give 0, so the current engine is kept, though the popup and
					// composing text are still cleared.
					nIMEType = 0;
					break;
    		}
    		if(nIMEType != 0)
    			setCurTouchIMEType(nIMEType);
    		hideTouchSwitchIME();
    		setComposingViewText(null);
    	}
    }
    
	/**
	 * 功能描述: 当前输入法结束时的管理
	*/
    public void onFinishInput()
    {
    	// Saves the type string of the current engine so it can be restored later, then clears
    	// composing text, key previews, the switch popup and the hide widget.
    	int nTouchIMEType = getCurTouchIMEType();
    	String strPrivate = getEditorInfoTypeFromTouchIMEType(nTouchIMEType);
    	Environment.getInstance().saveYLIMETouchIMEType(strPrivate);
    	setComposingViewText(null);
    	mTouchInputView.closing();
		mTouchCandiView.hidePreView();
		hideTouchSwitchIME();
		mTouchIMEContainer.showTouchHideWidget(false);
    }
    
	/**
	 * 功能描述: 当前输入法收起或隐藏时的管理
	*/
    public void onWindowHidden()
    {
    	// Clears the transient UI when the window hides, then commits any pending handwriting user
    	// word through finishUserDBWord.
    	setComposingViewText(null);
		hideYLCandidateView();
		mTouchCandiView.hidePreView();
		mTouchIMEContainer.hideHWScreenView();
		mTouchInputView.closing();
		hideTouchSwitchIME();
    	mTouchIMEContainer.showTouchHideWidget(false);
    	finishUserDBWord();
    }
    
	/**
	 * 功能描述: 当前输入法显示时的管理
	*/
    public void onWindowShown()
    {
        mTouchCandiView.setHWRecognize(false);
        // The full-screen layout is applied only when the service is not already in fullscreen
        // mode.
        if (!mInputmethodService.isFullscreenMode()) 
        {
            // 设置为全屏模式
            setFullScreenMode();
        }
        // A word recorded before the window showed is dropped so it cannot be saved after this
        // session.
        clearUserDBWord();
    }
    
	/**
	 * 功能描述: 设置为全屏模式
	*/
    private void setFullScreenMode()
    {
    	// The screen width is compared with and written into the layout params' weight field, and
    	// the screen height into their height.
    	int nWeight;
    	int nHeight;
    	
    	nWeight = Environment.getInstance().getScreenWidth();
    	nHeight = Environment.getInstance().getScreenHeight();
    	
    	View viewRoot = mTouchIMEContainer.getRootView();
    	
    	// Each step checks for null, so the method does nothing if the root, the area found by
    	// that id or its layout params are missing.
    	if(viewRoot != null)
    	{
			// 系统输入法窗口的全屏区域
			ViewGroup mFullscreenArea = (ViewGroup)viewRoot.findViewById(16908693);
			if(mFullscreenArea != null)
			{
				// The cast needs the area's parent to be a LinearLayout; a differing parent causes
				// a ClassCastException here.
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mFullscreenArea.getLayoutParams();
				if(lp != null)
				{
					// The parent layout is updated only when a value differs, so repeated shows do
					// not trigger extra layout passes.
					if(nWeight != lp.weight || nHeight != lp.height)
					{
						mFullscreenArea.setBackgroundDrawable(null);
			 	        lp.height = nHeight;
			 	        lp.weight = nWeight;
			 	        ((ViewGroup)mFullscreenArea.getParent()).updateViewLayout(mFullscreenArea, lp);
					}
				}
				
		 	    // The standard extract area is made visible whenever it is found hidden.
		 	    FrameLayout  mExtractFrame = (FrameLayout)viewRoot.findViewById(android.R.id.extractArea);
		 	    if(mExtractFrame != null)
		 	    {
		 	    	if(mExtractFrame.getVisibility() != View.VISIBLE)
		 	    	{
		 	    		mExtractFrame.setVisibility(View.VISIBLE);
		 	    	}
		 	    }
	 	    }
    	}
    }
    
	/**
	 * 功能描述: 是否是手写输入法
	*/    
    public boolean isTouchHWMode()
    {
    	// Type 1 is the handwriting engine; this needs a current engine.
    	return mTouchIMEEngine.getTouchIMEType() == 1;
    }

	/**
	 * 功能描述: 根据键盘点击事件获取输入法类型
	 * @param nKeyCode 当前按键
	*/     
    public int getTouchIMETypeByKeyCode(int nKeyCode)
    {
    	// Turns a type-switch key code into a type, and returns 0 for any other code so onKey goes
    	// on to other handling. Example: -101 gives 2 and -115 gives 16.
    	int nTouchIMEType = 0;
    	switch(nKeyCode)
    	{
    	case -100:
    		nTouchIMEType = 1;
    		break;
		case -101:
			nTouchIMEType = 2;
			break;
		case -114: 
			nTouchIMEType = 3;
			break;
		case -103:
			nTouchIMEType = 4;
			break;
		case -104:
			nTouchIMEType = 5;		
			break;
		case -105:
			nTouchIMEType = 6;
			break;
		case -106:
			nTouchIMEType = 7;
			break;
		case -107:
			nTouchIMEType = 8;
			break;
		case -108:
			nTouchIMEType = 9;
			break;
		case -109:
			nTouchIMEType = 10;
			break;
		case -110:
			nTouchIMEType = 11;
			break;
		case -111:
			nTouchIMEType = 12;
			break;
		case -112:
			nTouchIMEType = 13;
			break;
		case -113:
			nTouchIMEType = 14;
			break;
		case -102:
			nTouchIMEType = 15;
			break;
		case -115:
			nTouchIMEType = 16;
			break;
    	}
    	return nTouchIMEType;
    }
    
	/**
	 * 功能描述: 隐藏/关闭输入法
	*/ 
    public void handleClose()
    {
    	// Asks the service to hide the window, then clears composing text, candidates, previews,
    	// the switch popup and the hide widget, as onWindowHidden does.
    	mInputmethodService.requestHideSelf(0);
    	setComposingViewText(null);
		hideYLCandidateView();
		mTouchCandiView.hidePreView();
		mTouchInputView.closing();
		hideTouchSwitchIME();
    	mTouchIMEContainer.showTouchHideWidget(false);
    }
    
	/**
	 * 功能描述: 设置拼音浮窗的Text
	*/ 
    public void setComposingViewText(String strText)
    {
    	// Returns early before initialisation or after release. Null text hides the floating
    	// window; any other text first dismisses the key preview so it does not overlap the
    	// window, then schedules the window to show.
    	if (mComposingView == null|| mFloatingWindowTimer == null)
    		return;
    	
    	mComposingView.setComposingText(strText);
    	
    	if(strText == null)
    	{
    		mFloatingWindowTimer.cancelShowing();
    	}
    	else
    	{
    		// Dismisses the key preview before the floating window is posted for the new text.
    		mTouchInputView.dismissTextPreView();
			mFloatingWindowTimer.postShowFloatingWindow();
    	}
	}
    
	/**
	 * 功能描述: 设置候选框的显示Text
	*/ 
    public void setYLCandidateViewText(List<CharSequence> stringList, int nIndex) 
    {
    	// Null hides the candidate bar and resets the popup-widget offset to 0; a list shows the
    	// bar with nIndex and moves the popup widget up by the bar's current laid-out height, so
    	// it sits above the candidates.
    	if (mYLCandidateView == null)	
    		return;
    	
    	if (stringList == null) 
    	{
    		mInputmethodService.setCandidatesViewShown(false);
    	}
    	else
    	{
    		mInputmethodService.setCandidatesViewShown(true);
    		mYLCandidateView.setCandidateviewText(stringList,nIndex);  //设置候选框显示 
    	}
    	
    	int nHeight = mYLCandidateView.getHeight();
    	
    	if (stringList == null)
    	{
    		mTouchIMEContainer.setPopupWidgetOffset(0);
    	}
    	else
    	{
    		mTouchIMEContainer.setPopupWidgetOffset(-nHeight);
    	}
    	mTouchIMEContainer.updatePopupWidgetWindow();
    }

	/**
	 * 功能描述: 隐藏候选框
	*/ 
    public void hideYLCandidateView()
    {
    	// Passing null both hides the bar and resets the popup-widget offset.
    	setYLCandidateViewText(null,0);
    }
    
	/**
	 * 功能描述: 光标位置变化时更新回车键状态和输入上下文
	*/ 
    public void onUpdateSelection(int oldSelStart, int oldSelEnd,
            int newSelStart, int newSelEnd,
            int candidatesStart, int candidatesEnd)
    {
    	// Does two separate jobs: it updates the enter-key flag for action fields and passes the
    	// text before the cursor to the native engine as context.
    	int nTouchIMEType = getCurTouchIMEType();
    	int nIMEOptionsType = getIMEOptionsType();
    	// 根据光标位置更新使能回车键
    	if (Environment.isSupportEnterKey())
    	{
	    	// The flag changes only for the GO, SEARCH and 144 action values; any other action
	    	// leaves the enter key enabled through isEnterKeyEnable.
	    	switch (nIMEOptionsType) 
	        {
			case EditorInfo.IME_ACTION_GO:
			case EditorInfo.IME_ACTION_SEARCH:
			case 144:
					boolean bLastEnterKeyEnable = bEnterKeyEnable;
					// Example: a selection 3..5 enables; a cursor at 4 enables; a cursor at 0
					// enables only if getTextAfterCursor returns a character, so an empty field
					// stays disabled; a negative position disables.
					if(newSelStart != newSelEnd)//有选择区域的话使能回车键
					{
						bEnterKeyEnable = true;
					}
					else if(newSelStart == newSelEnd)
					{						
						if(newSelStart == 0) //如果游标在首位判断游标后是否有字符
						{
							InputConnection  inputconnect = CoolpadIMEInput.getInputConnection();
							bEnterKeyEnable = false;
							if(inputconnect != null)
							{
								CharSequence cursorSequence = inputconnect.getTextAfterCursor(1, 0);
								if(cursorSequence != null && cursorSequence.length() > 0)
								{
									bEnterKeyEnable = true;
								}
							}
						}
						else if(newSelStart > 0) //游标前有文字
						{
							bEnterKeyEnable = true;
						}
						else //游标位置无效
						{
							bEnterKeyEnable = false;
						}
					}
					// The keyboard is redrawn only when the flag changes, so the enter key's look
					// is refreshed without extra redraws.
					if (bLastEnterKeyEnable != bEnterKeyEnable)
					{
						mTouchInputView.invalidate();
					}
				break;
			default:
				break;
			}
    	}
		// 根据光标更新输入上下文
        if(mTouchCandiView.isShown())
        {        	
        	switch(nTouchIMEType)
        	{
    		case 1:
    		case 2:
    		case 4:
    		case 5:
            {
    			// 将光标前的文字设为上下文
            	InputConnection  inputconnect = CoolpadIMEInput.getInputConnection();
    			if(inputconnect != null)
    			{
					// Up to 10 characters before the cursor are sent, and the candidate bar is
					// redrawn with the new context.
					CharSequence cursorSequence = inputconnect.getTextBeforeCursor(10, 0);
					if(cursorSequence != null)
					{
						InputEngineNative.setContextText(cursorSequence.toString());
						mTouchCandiView.invalidate();
					}
    			}
    			break;
            }
    		default:
    			break;
        	}
        }
    }

	/**
	 * 功能描述: 输入法切换时的管理
	*/ 
    public void onTouchIMETypeSwitch(int nTouchIMEType)
    {
    	// Each switch clears the composing window and the candidates and saves the new type's
    	// string through Environment; a type without a string saves null.
    	setComposingViewText(null);
    	hideYLCandidateView();
    	String strPrivate = getEditorInfoTypeFromTouchIMEType(nTouchIMEType);
    	Environment.getInstance().saveYLIMETouchIMEType(strPrivate);
    }
    

	/**
	 * 功能描述: 输入法窗口启动时的管理(输入法键盘布局)
	*/ 
    public void onStartInputView(EditorInfo attribute, boolean restarting)
    {
    	// Resets the engine state, then reapplies the same type so the keyboard is rebuilt with
    	// the IME options just read in onStartInput, without changing the engine.
    	int nTouchIMEType = getTouchIMEEngine().getTouchIMEType();
    	getTouchIMEEngine().setTouchEngineState(0);
    	setCurTouchIMEType(nTouchIMEType);
    	// Shows the hide widget for the new input view and sets handwriting mode from the current
    	// type.
    	mTouchIMEContainer.showTouchHideWidget(true);
    	if(mTouchIMEEngine.getTouchIMEType() == 1)
   		{
   			mTouchIMEContainer.setHandleWriteMode(true);
 	    }
   		else
   		{
   			mTouchIMEContainer.setHandleWriteMode(false);
   		}
    }
    
	/**
	 * 功能描述: 判断当前是否是横屏模式
	*/ 
    protected boolean isLanscapeMode()
    {
    	// Reads the orientation from the Configuration held by Environment.
    	Configuration config =  Environment.getInstance().getConfiguration();
    	return config.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
    
	/**
	 * 功能描述: 用于键盘Touch事件转换成当前正在使用的输入法切换弹出对应的列表框
	*/     
    public boolean handleTouchIMESwitch(int nKeyCode)
    {
    	// Handles the four language keys and returns true when one was consumed; -152 and -150
    	// switch at once, and -153 and -151 open or close a popup list, with the switch made when
    	// the list closes.
    	int nIndex = -1;
    	int nPosX,nPosY;
        boolean bRet = false;
        int curTouchIMEType = this.getCurTouchIMEType();
        
        switch (nKeyCode) 
        {
        case -152: // 切换到上次使用的中文输入法
        	 setCurTouchIMEType(nLastZhcnIMEType);
        	 bRet = true;
        	 break;
     	case -150: // 切换到上次使用的英文输入法
     		 // In password fields the English key always gives type 15, and that value is also
     		 // stored as the last English type.
     		 nLastEngIMEType = isTextPassword()?15:nLastEngIMEType;
     		 setCurTouchIMEType(nLastEngIMEType);
     		 bRet = true;
     		 break;
        case -153: // 弹出中文输入法列表
        	 // Both popup objects are created on the first use of either list and then reused.
        	 if( listView == null)
        	 {
        		 listView = new PopupListView(getContext());
        		 popWindow = new PopupMenuWindow(getContext());
        	 }
        	 // A second press closes the open list; the dismiss listener then applies the stored
        	 // type and unregisters the broadcast receiver.
        	 if (popWindow.isShowing()) 
        	 {
        		 popWindow.dismiss();
        	 }
        	 else 
        	 { 
        		 // Finds the row of the current type so it can be preselected; if the current type
        		 // is not in the list, nIndex stays -1 and no row is preselected.
        		 for(int i = 0 ; i < arrayZhcnType.length ; i++) 
        		 {
        			 if (curTouchIMEType == arrayZhcnType[i]) 
        			 {
        				nIndex = i;
        	    		break;
        	    	}
        	    }
        		 
        		if(nIndex != -1)
        		{
        			listView.setDefaultSelItem(nIndex);
        		}
        		
        		nPosX = isLanscapeMode()?189:99;
              	nPosY = isLanscapeMode()?18:20;
              	// The strings must line up by index with arrayZhcnType, because a tapped position
              	// is looked up in that array.
              	strZhchList = getContext().getResources().getStringArray(R.array.touchime_zhcn_poplist);
              	listView.setPopupListData(strZhchList); // 设置popup界面的内容
              	popWindow.setContentView(listView); // 将内容添加到popWindow里面
              	popWindow.setAnimationType(2);
              	popWindow.setWidth(160); // 设定窗口的宽
              	popWindow.setHeight(180); // 设定窗口的高
              	popWindow.showAtLocation(getTouchIMEContainer(), Gravity.LEFT|Gravity.BOTTOM, nPosX, nPosY);
              		            	 
              	// A tap stores the type of that row in nLastZhcnIMEType, and the dismiss listener
              	// applies it; closing without a tap reapplies the previous Chinese type.
              	listView.setOnItemClickListener(new PopupListView.OnItemClickListener() 
              	{
              		@Override
              		public void onItemClick(View view, final int position,long id) 
              		{
              			popWindow.dismiss();
              			nLastZhcnIMEType = arrayZhcnType[position];
              		}

              	});
        	 
              	// Listeners are set again on every open, because the same popWindow and listView
              	// serve the English list too.
              	popWindow.setOnDismissListener(new PopupWindow.OnDismissListener() 
              	{
              		@Override
              		public void onDismiss() 
              		{
              			setCurTouchIMEType(nLastZhcnIMEType);
              			getContext().unregisterReceiver(mCloseSystemDialogsReceiver);
              		}

              	});
        	 	// Registered only when the list opens, so a system close-dialogs broadcast
        	 	// dismisses the list and closes the keyboard.
        	 	getContext().registerReceiver(mCloseSystemDialogsReceiver, filterCloseSystem);       
        	 }
        	 bRet = true;
        	 break;
        case -151: // 弹出英文输入法列表
        	// In password fields the English list is not shown, but the key is still reported as
        	// handled so nothing is committed.
        	if(isTextPassword()) 
       		{
       			bRet = true;
       			break; 
       		}
            if( listView == null)
            {
            	listView = new PopupListView(getContext());
            	popWindow = new PopupMenuWindow(getContext());
            }
            if (popWindow.isShowing()) 
            {
            	popWindow.dismiss();
            }
            else 
            {
      			// Uses the same index lookup as the Chinese list, but on arrayEnType.
      			for(int i = 0 ; i < arrayEnType.length ; i++) 
      			{
      				if (curTouchIMEType == arrayEnType[i]) 
      				{
      					nIndex = i;
      	    			break;
      	    		}
      	    	}
      			
      			if(nIndex != -1)
        		{
        			listView.setDefaultSelItem(nIndex);
        		}
      			
      			nPosX = isLanscapeMode()?113:48;
          		nPosY = isLanscapeMode()?28:30;
             	// These strings must line up by index with arrayEnType, because a tapped row is
             	// looked up in that array.
             	strEnList = getContext().getResources().getStringArray(R.array.touchime_en_poplist);
              	listView.setPopupListData(strEnList); // 设置popup界面的内容
              	popWindow.setContentView(listView); // 将内容添加到popWindow里面
              	popWindow.setAnimationType(2);
              	popWindow.setWidth(160); // 设定窗口的宽
              	popWindow.setHeight(130); // 设定窗口的高
              	popWindow.showAtLocation(getTouchIMEContainer(), Gravity.LEFT|Gravity.BOTTOM, nPosX, nPosY);
              		            	 
              	listView.setOnItemClickListener(new PopupListView.OnItemClickListener() 
              	{
              		@Override
              		public void onItemClick(View view, final int position,long id) 
              		{
              			popWindow.dismiss();
              			// Records the tapped English type; the dismiss listener below applies it
              			// with setCurTouchIMEType.
              			nLastEngIMEType = arrayEnType[position];
              		}

              	});
        	 
              	popWindow.setOnDismissListener(new PopupWindow.OnDismissListener() 
              	{
              		@Override
              		public void onDismiss() 
              		{
              			setCurTouchIMEType(nLastEngIMEType);
              			getContext().unregisterReceiver(mCloseSystemDialogsReceiver);
              		}

              	});
              	// Matched by the unregister call in this list's dismiss listener.
              	getContext().registerReceiver(mCloseSystemDialogsReceiver, filterCloseSystem);              
            }
            bRet = true;
     		break;
        default:    		
        	break;
        }
        return bRet;
    }
    
	/**
	 * 功能描述: 隐藏输入法切换框
	*/    
    public void hideTouchSwitchIME()
    {
        // Dismissing also fires the list's dismiss listener, which applies the stored type and
        // unregisters the receiver.
        if(popWindow != null && popWindow.isShowing())
        {
        	popWindow.dismiss();
        }
    }

	/**
	 * 功能描述: 回车键发送后的Action处理，当前不做处理
	*/    
    public void performIMEOption()
    {	
    }
    
	/**
	 * 功能描述: 判断是否使能回车键
	*/    
    public boolean isEnterKeyEnable()
    {
    	// Enabled by default; only with enter-key support turned on and a GO, SEARCH or 144 action
    	// does the flag from the selection checks decide.
    	boolean bEnable = true;
    	// 根据Action类型决定是否使能enter键
    	if (Environment.isSupportEnterKey())
    	{
	    	int nIMEOptionsType = getIMEOptionsType();
	        switch (nIMEOptionsType) 
	        {
			case EditorInfo.IME_ACTION_GO:
			case EditorInfo.IME_ACTION_SEARCH:
			case 144:
					bEnable = bEnterKeyEnable;
				break;
			default:
				bEnable = true;
				break;
			}
    	}
    	return bEnable;
    }
 
	/**
	 * 功能描述: 输入空格后恢复候选状态
	*/   
    private void performCommitText(int primaryCode)
    {
    	// A space (code 32) typed while the engine is not in state 0 returns it to state 0 and
    	// rebuilds the keyboard; other characters leave the state as it is.
    	int nTouchEngineState = getTouchIMEEngine().getTouchEngineState();
    	if(primaryCode == ' ' && nTouchEngineState != 0)
    	{
    		getTouchIMEEngine().setTouchEngineState(0);
        	updateTouchIMEType();
    	}
    }
    
	/**
	 * 功能描述: 当前输入法按键监听类
	*/   
    private class TouchKeyListener implements YLKeyboardView.OnKeyboardActionListener 
    {
    	@Override
    	public void onPress(int primaryCode) 
    	{
    		
        }
    	
        @Override
        public void onRelease(int primaryCode) 
        {

        }
        
    	/**
    	 * Handles key -205 (switch to the email-symbol keyboard) and -208 (commit '+') itself,
    	 * then gives the engine a chance; a long press the engine handles hides the key preview.
    	 */
    	@Override
    	public boolean onLongPress(Keyboard.Key key)
    	{
    		boolean bHandled = false;
    		
    		if(key.codes[0] == -205)
    		{
    			// 长按符号键切换到邮件符号键盘
    			boolean isShifted = mTouchInputView.isShifted();
    			// Switching builds a new keyboard, which clears shift, so the shift state is saved
    			// before the switch and restored after it.
    			setCurTouchIMEType(14);
    			mTouchInputView.setShifted(isShifted);
    			updateTouchIMEView();
    			bHandled = true;
    		}
    		else if(key.codes[0] == -208)
    		{
    			// 长按0键输入'+'
    			CoolpadIMEInput.commitText(String.valueOf('+'), 1);
    			bHandled = true;
    		}
    		else if( mTouchIMEEngine.onLongPress(key) )
    		{
    			mTouchInputView.hideKey();
    			bHandled = true;
    		}
    		
    		return bHandled;
    	}
    	
        /**
         * Handles keys in a fixed order: the engine first, then type-switch codes, then popup-list
         * codes, then shift, enter and printable characters, then the remaining negative codes;
         * each stage that handles a key stops the rest.
         */
        @Override
        public void onKey(int primaryCode, int[] keyCodes) 
        {
        	int nTouchIMEType;
        	
        	if(mTouchIMEEngine.onKeyEvent(primaryCode))
        	{
        		return;
        	}
        	
        	nTouchIMEType = getTouchIMETypeByKeyCode(primaryCode);
        	
        	if(nTouchIMEType != 0)
        	{
        		setCurTouchIMEType(nTouchIMEType);
        		return;
        	}
        	
        	if(handleTouchIMESwitch(primaryCode))
        	{
        		return;
        	}
        	
        	if (mTouchInputView.isShifted()) 
        	{
        		// Upper-cases the code point before it is committed, e.g. 'a' becomes 'A' while
        		// the view is shifted.
        		primaryCode = Character.toUpperCase(primaryCode);
            }

            // Enter is dropped when isEnterKeyEnable is false; otherwise it is sent as a key
            // character, and the ignored-action hook runs after it.
            if (primaryCode == '\n')
            {
            	if(!isEnterKeyEnable())
            	{
            		return;
            	}
                mInputmethodService.sendKeyChar((char)primaryCode);
                performIMEOption();
            }
            else if (primaryCode > 0) 
            {
            	// Positive codes are committed as one character, then performCommitText may reset
            	// the engine state after a space.
            	CoolpadIMEInput.commitText(String.valueOf((char)primaryCode), 1);
                performCommitText(primaryCode);
                return;
            }
            
            // Only negative codes reach this switch: -208 commits '0' (its long press commits
            // '+'), delete and -207 send a DEL key down and up, cancel closes the keyboard, and
            // -204 resets the engine state.
            switch (primaryCode)
        	{
        		case -208:
        			CoolpadIMEInput.commitText(String.valueOf('0'), 1);
        			break;
        		case Keyboard.KEYCODE_DELETE:
        		case -207:
        			CoolpadIMEInput.keyDownUp(KeyEvent.KEYCODE_DEL);
        			break;
        		case Keyboard.KEYCODE_CANCEL:
        			handleClose();
        			break;
        		case Keyboard.KEYCODE_SHIFT:
         			// Shift is toggled on the view, the native engine and the current engine
         			// together so all three agree, and only the backgrounds are refreshed because
         			// the layout stays the same.
         			boolean state = !(mTouchInputView.isShifted());
        			mTouchInputView.setShifted(state);
        			
        			InputEngineNative.setShiftState(state);
        			mTouchIMEEngine.setShiftState(state);
        			updateTouchIMEView();
        			break;
        		case -204:
        			getTouchIMEEngine().setTouchEngineState(0);
        			updateTouchIMEType();
        			break;
        		default:
        			break;
        	}
        }

        /**
         * Passes text keys to the engine first; otherwise it commits the label, upper-cased when
         * shifted.
         */
        @Override
        public void onText(CharSequence text) 
        {
        	CoolpadIMELog.d("TouchIMEManager onText " + text);
        	CharSequence strLable = text;
        	
        	if(mTouchIMEEngine.onTextEvent(text))
        	{
        		return;
        	}
        	
        	if (mTouchInputView.isShifted()) 
        	{
        		strLable = text.toString().toUpperCase();
            }
        	CoolpadIMEInput.commitText(strLable.toString());
        	// Type 14 is one-shot: after one text key it returns to the type used before, with
        	// shift kept. Example: from 9, a long press on -205 moves to 14, and the next symbol
        	// commits and switches back to 9.
        	if(mTouchIMEEngine.getTouchIMEType() == 14)
        	{
        		int nLastIMEType = getLastTouchIMEType();
        		boolean isShifted = mTouchInputView.isShifted();
    			setCurTouchIMEType(nLastIMEType);
    			mTouchInputView.setShifted(isShifted);
    			updateTouchIMEView();
        	}
        }
        
        @Override
        public void swipeRight() 
        {
        	CoolpadIMELog.d("swipeRight");
        }
        
        @Override
        public void swipeLeft()
        {
        	CoolpadIMELog.d("swipeLeft");
        }
    	
        @Override
        public void swipeUp()
        {
        	CoolpadIMELog.d("swipeUp");
        }
    
        /**
         * Only a downward swipe has an effect: it closes the keyboard.
         */
        @Override
        public void swipeDown()
        {
        	CoolpadIMELog.d("swipeDown");
        	handleClose();
        }

    }
    
	/**
	 * 功能描述: 悬浮窗口定时器类
	*/   
    private class FloatingWindowTimer extends Handler implements Runnable
    {
    	/**
    	 * Reused for every placement so each run fills the same array.
    	 */
    	private int[] mParentLocation = new int[2];
    	
        /**
         * Sizes the window to the container's measured size, then posts itself so the show or move
         * happens later on the handler's thread, once the current event has finished.
         */
        void postShowFloatingWindow() 
        {
            mFloatingContainer.measure(
            		LinearLayout.LayoutParams.WRAP_CONTENT, 
            		LinearLayout.LayoutParams.WRAP_CONTENT);
            mFloatingWindow.setWidth(mFloatingContainer.getMeasuredWidth());
            mFloatingWindow.setHeight(mFloatingContainer.getMeasuredHeight());
            post(this);
        }
        
        /**
         * Hides the window and drops any pending post, so a scheduled show cannot reopen it.
         */
        void cancelShowing() 
        {
        	if (mFloatingWindow.isShowing())
        	{
            	mFloatingWindow.dismiss();
        	}
        	
            removeCallbacks(this);
        }
        
        /**
         * Places the window just above the keyboard container. Example: a container top at y=800
         * in its window and a window height of 60 give y=740; an already showing window is moved
         * and resized instead of being shown again.
         */
        @Override
        public void run() 
        {
            mTouchIMEContainer.getLocationInWindow(mParentLocation);
            if (!mFloatingWindow.isShowing()) 
            {
                mFloatingWindow.showAtLocation(mTouchIMEContainer, Gravity.LEFT | Gravity.TOP, 
                		mParentLocation[0],
                        mParentLocation[1] - mFloatingWindow.getHeight());
            }
            else 
            {
            	mFloatingWindow.update(mParentLocation[0], 
            			mParentLocation[1] - mFloatingWindow.getHeight(),
                    mFloatingWindow.getWidth(), mFloatingWindow.getHeight());
            }
            
            mComposingView.invalidate();
        }
    }
    
	/**
	 * 功能描述: 监听关闭系统对话框消息
	*/   
    private class CloseSystemDialogsIntentReceiver extends BroadcastReceiver 
    {

        /**
         * A system close-dialogs broadcast dismisses an open switch list, which also unregisters
         * this receiver through the dismiss listener, and then closes the keyboard.
         */
        @Override
        public void onReceive(Context context, Intent intent) 
        {
        	if(popWindow.isShowing())
        	{
        		popWindow.dismiss();
        	}
    		handleClose();
    		// Only the optional "reason" extra is read, and only for the log.
    		String reason = intent.getStringExtra("reason");
    		CoolpadIMELog.d("CoolpadIME CloseSystemDialogs onReceive by reason =" + reason);  
        }
    }
    
	/**
	 * 功能描述: 清除待保存的用户词
	*/   
    public void clearUserDBWord()
    {
    	// Drops the pending word, so finishUserDBWord will add nothing.
    	mStrUserDBWord = null;
    }
    
	/**
	 * 功能描述: 记录光标前的两个字作为用户词
	*/   
    public void updateUserDBWord()
    {
    	// Needs Environment's handwriting user-word support; it records the text only if exactly
    	// two characters come before the cursor, and otherwise keeps any earlier value.
    	if (Environment.isSupportHWUserWord()) 
    	{
    		InputConnection inputconnect = CoolpadIMEInput.getInputConnection();
    		if(inputconnect != null)
    		{
				CharSequence cursorSequence = inputconnect.getTextBeforeCursor(2, 0);
				if(cursorSequence != null)
				{
					String strText = cursorSequence.toString();
					if (strText != null && strText.length() == 2)
					{
						mStrUserDBWord = strText;
					}
				}
    		}
    	}
    }
   
	/**
	 * 功能描述: 将记录的用户词加入手写用户词库
	*/
    public void finishUserDBWord()
    {
    	// Adds the recorded two-character word to the native handwriting user dictionary once,
    	// then clears it so it is not added again.
    	if (mStrUserDBWord != null)
    	{
			InputEngineNative.addHWUDBWord(mStrUserDBWord);
    	}
    	mStrUserDBWord = null;
    }
}
