/*
 * An input method service that passes framework lifecycle, selection and key callbacks on to a
 * touch-screen manager, and also to a hard-key manager when the device supports hard keys.
 * onCreate starts the native input and handwriting engines and seeds the user dictionary on first
 * run. It also starts the dictionary broadcast observer and registers a shutdown receiver that
 * saves the user database and the last-used layout types. Hard key events go to the key manager
 * first. Keys it does not claim may be turned into Unicode characters, using the meta state
 * tracked across key down and key up, while mPredictionOn is set by onStartInput. mKeyIMEManager
 * stays null on devices without hard-key support, so each use checks it, while mTouchIMEManager is
 * expected to be set by onCreate.
 */
package com.zenlalio.android.coolpadime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.inputmethodservice.InputMethodService;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.MetaKeyKeyListener;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.zenlalio.android.coolpadime.common.CoolpadIMEInput;
import com.zenlalio.android.coolpadime.common.CoolpadIMELog;
import com.zenlalio.android.coolpadime.common.Environment;
import com.zenlalio.android.coolpadime.keyime.KeyIMEManager;
import com.zenlalio.android.coolpadime.nativeengine.HandWriteNative;
import com.zenlalio.android.coolpadime.nativeengine.InputEngineNative;
import com.zenlalio.android.coolpadime.setting.CoolpadIMESetting;
import com.zenlalio.android.coolpadime.touchime.TouchIMEManager;

import java.io.IOException;

public class CoolpadIME extends InputMethodService {
    /**
     * Null unless Environment.isSupportKeyIME() was true in onCreate, which is why every call site
     * tests it before use.
     */
    private KeyIMEManager mKeyIMEManager = null;;
    /**
     * Set in onCreate and used without null checks by the later callbacks, so onCreate must have
     * run before any of them.
     */
    private TouchIMEManager mTouchIMEManager = null;
    private UserDictionary mUserDictionary;
    private IntentFilter intentShutdown = new IntentFilter(Intent.ACTION_SHUTDOWN);
    /** Whether hard key input is translated for the current text editor. */
    private boolean mPredictionOn;
    /**
     * Packed modifier state that MetaKeyKeyListener carries from one key event to the next; it is
     * cleared when input starts on a new editor but kept on a restart.
     */
    private long mMetaState;

    @Override
    public void onInitializeInterface() {
    }

    /**
     * Called by the framework when the input view needs to be generated.
     */
    @Override
    public View onCreateInputView() {
        CoolpadIMELog.d("onCreateInputView");

        mTouchIMEManager.removeTouchIMEConatiner();
        return mTouchIMEManager.getTouchIMEContainer();
    }

    /**
     * Called by the framework when your view for showing candidates needs to be
     * generated, like {@link #onCreateInputView}.
     */
    @Override
    public View onCreateCandidatesView() {
        mTouchIMEManager.removeYLCandidateContainer();
        return mTouchIMEManager.getYLCandidateContainer();
    }

    /**
     * The area around the candidates frame is left hidden by the platform when the candidates
     * were hidden as the window showed; it is shown with them, so the spelling bar appears.
     */
    @Override
    public void setCandidatesViewShown(boolean shown) {
        super.setCandidatesViewShown(shown);
        // The container has no parent until the framework attaches the candidates view, and in
        // that case no ancestor is touched.
        ViewParent candidatesFrame = mTouchIMEManager.getYLCandidateContainer().getParent();
        if (shown && candidatesFrame != null) {
            ((View) candidatesFrame.getParent()).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turns a hard key press into a character using the accumulated modifier state and sends it
     * through CoolpadIMEInput. It returns false, so the caller falls back to default handling,
     * when the key has no character or no editor is connected.
     */
    private boolean translateKeyDown(int keyCode,
            KeyEvent event) {
        // The key must be folded into the meta state before its character is read, so that shift
        // or alt applies to this press; afterwards adjustMetaAfterKeypress drops modifiers that
        // were only meant for one press.
        mMetaState = MetaKeyKeyListener.handleKeyDown(mMetaState,
                keyCode, event);
        int c = event.getUnicodeChar(MetaKeyKeyListener.getMetaState(mMetaState));
        mMetaState = MetaKeyKeyListener.adjustMetaAfterKeypress(mMetaState);
        InputConnection ic = getCurrentInputConnection();
        // The meta state has already been updated by this point, so even a key that yields no
        // character still counts toward the modifier state.
        if (c == 0 || ic == null) {
            return false;
        }

        // A dead key returns its accent with the COMBINING_ACCENT bit set; the mask keeps only the
        // accent code point, which is sent on its own rather than combined with a following
        // letter.
        if ((c & KeyCharacterMap.COMBINING_ACCENT) != 0) {
            c = c & KeyCharacterMap.COMBINING_ACCENT_MASK;
        }

        CoolpadIMEInput.sendKeyEvent(c);

        return true;
    }

    @Override
    public void onUpdateCursor(final Rect newCursor) { 
        
        super.onUpdateCursor(newCursor);
        // The cursor rectangle is passed on only when a key manager exists.
        if(mKeyIMEManager != null)
            mKeyIMEManager.onUpdateCursor(newCursor);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();

        // Engine start-up failures are only logged, and start-up carries on, so later calls may
        // run against an engine that did not initialize.
        if(!InputEngineNative.initInputEngine()) {
            CoolpadIMELog.e("onCreate InputEngineManager.initInputEngine failed!!!");
        }

        if(!HandWriteNative.initHWEngine()) {
            CoolpadIMELog.e("onCreate HandWriteNative.initHWEngine failed!!!");
        }
        // Environment is given the service and the current configuration before either manager is
        // initialized.
        Environment.getInstance().setInputMethodService(this); 
        Environment.getInstance().onConfigurationChanged(getResources().getConfiguration());
        CoolpadIMESetting.getInstance().setApplicationContext(getApplicationContext());
        
        if(Environment.isSupportKeyIME()) {
            mKeyIMEManager = KeyIMEManager.getInstance();
            if(!mKeyIMEManager.initKeyIMEManager(this)) {
                CoolpadIMELog.e("onCreate mKeyIMEManager.initKeyIMEManager failed!!");
            }
        }

        mTouchIMEManager = TouchIMEManager.getInstance();
        if(!mTouchIMEManager.initTouchIMEManager(this)) {
            CoolpadIMELog.e("onCreate mTouchIMEManager.initTouchIMEManager failed!!");
        }

        // Seeding the dictionary uses the input engine started above, so it must follow
        // initInputEngine.
        loadCoolpadIMEDictionary();
        
        mUserDictionary = new UserDictionary(this);
        mUserDictionary.startObserver();
        
        // A priority of 100 puts this receiver ahead of lower-priority receivers when the shutdown
        // broadcast is delivered in order.
        intentShutdown.setPriority(100);
        registerReceiver(mShutdownIntentReceiver, intentShutdown);
    }
    
    /**
     * At shutdown, writes the engine's user database and stores the touch manager's last Chinese
     * and English layout types in the settings.
     */
    private BroadcastReceiver mShutdownIntentReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            CoolpadIMELog.i("ShutdownIntentReceiver onReceive Save CoolpadIME User DB Files!");
            InputEngineNative.saveUserDBFile();
            CoolpadIMESetting.getInstance().setChineseIMEUserType(mTouchIMEManager.nLastZhcnIMEType);
            CoolpadIMESetting.getInstance().setEnglishIMEUserType(mTouchIMEManager.nLastEngIMEType);
        }
        
    };

    @Override
    public void onDestroy() {
        // Input is finished by the framework here, while the managers still stand.
        super.onDestroy();
        // Tear-down runs in reverse of onCreate: the dictionary observer, then the key manager,
        // the touch manager, the handwriting engine and finally the input engine.
        mUserDictionary.finishObserver();

        // The static destroy call runs even when no key manager was created in onCreate.
        if(!KeyIMEManager.destroyKeyIMEManager()) {
            CoolpadIMELog.e("onDestroy KeyIMEManager.destroyKeyIMEManager failed!!!");
        }

        
        if(!TouchIMEManager.destroyTouchIMEManager()) {
            CoolpadIMELog.e("onDestroy TouchIMEManager.destroyTouchIMEManager failed!!!");
        }

        if(!HandWriteNative.releaseHWEngine()) {
            CoolpadIMELog.e("onDestroy HandWriteNative.releaseHWEngine failed!!!");
        }

        if(!InputEngineNative.releaseInputEngine()) {
            CoolpadIMELog.e("onDestroy InputEngineManager.releaseInputEngine failed!!!");
        }

        // The process is ended after the engines have been released.
        android.os.Process.killProcess(android.os.Process.myPid());
        unregisterReceiver(mShutdownIntentReceiver);
    }

    /**
     * Handles hard key events before they reach the application.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        // The key manager gets the first claim on every key; a true result consumes the event.
        if (mKeyIMEManager != null && mKeyIMEManager.onKeyDown(keyCode, event)) {
            return true;
        }

        switch (keyCode) {
        // Returning false lets Enter go on to the application unchanged.
        case KeyEvent.KEYCODE_ENTER:
            return false;
        default:            
            // Alt+Space clears the editor's alt state and then types a fixed sequence of seven
            // letter keys. With no input connection it falls through to normal translation.
            if (keyCode == KeyEvent.KEYCODE_SPACE
                    && (event.getMetaState() & KeyEvent.META_ALT_ON) != 0) {
                InputConnection ic = getCurrentInputConnection();
                if (ic != null) {
                    ic.clearMetaKeyStates(KeyEvent.META_ALT_ON);
                    CoolpadIMEInput.keyDownUp(KeyEvent.KEYCODE_A);
                    CoolpadIMEInput.keyDownUp(KeyEvent.KEYCODE_N);
                    CoolpadIMEInput.keyDownUp(KeyEvent.KEYCODE_D);
                    CoolpadIMEInput.keyDownUp(KeyEvent.KEYCODE_R);
                    CoolpadIMEInput.keyDownUp(KeyEvent.KEYCODE_O);
                    CoolpadIMEInput.keyDownUp(KeyEvent.KEYCODE_I);
                    CoolpadIMEInput.keyDownUp(KeyEvent.KEYCODE_D);
                    return true;
                }
            } 
            
            // Keys are translated only while prediction is on; otherwise the platform's default
            // handling applies.
            if (mPredictionOn && translateKeyDown(keyCode, event)) {
                return true;
            }
            return super.onKeyDown(keyCode, event);
        } // default
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mKeyIMEManager != null && mKeyIMEManager.onKeyUp(keyCode, event)) {
            return true;
        }

        // This mirrors translateKeyDown, so releasing a modifier updates the tracked state only
        // while prediction is on.
        if (mPredictionOn) {
            mMetaState = MetaKeyKeyListener.handleKeyUp(mMetaState,
                    keyCode, event);
        }
        
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        super.onStartInputView(attribute, restarting);
        // The touch manager and then the key manager receive the editor info before the touch
        // engine is reset by initTouchIMEEngine.
        mTouchIMEManager.onStartInputView(attribute, restarting);
        if(mKeyIMEManager != null){
            mKeyIMEManager.onStartInputView(attribute, restarting);
        }
        
        mTouchIMEManager.initTouchIMEEngine();
    }

    @Override
    public void requestHideSelf(final int flags){
        
        super.requestHideSelf(flags);
        if(mKeyIMEManager != null){
            mKeyIMEManager.requestHideSelf(flags);
            // After hiding, the key manager is told and its engine is reset, so no half-typed
            // input survives into the next show.
            mKeyIMEManager.initKeyIMEEngine();
        }
    }
    
    /**
     * Called when the input method is brought up to be started on the new
     * editor
     */
    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        super.onStartInput(attribute, restarting);
        // Both managers see the new editor before the prediction flag is recomputed below.
        mTouchIMEManager.onStartInput(attribute, restarting);
        if (mKeyIMEManager != null) {

            mKeyIMEManager.onStartInput(attribute, restarting);
            mKeyIMEManager.initKeyIMEEngine();
        }
        // A restart on the same editor keeps any shift or alt that is still held.
        if (!restarting) {
            // Clear shift states.
            mMetaState = 0;
        }

        mPredictionOn = false;
        // For example, TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD gives the text class but a
        // password variation, so the flag ends false. Non-text classes such as TYPE_CLASS_NUMBER
        // never set it.
        switch (attribute.inputType & InputType.TYPE_MASK_CLASS) {
        case InputType.TYPE_CLASS_TEXT:
            mPredictionOn = true;
            // We now look for a few special variations of text that will
            // modify our behavior.
            int variation = attribute.inputType & InputType.TYPE_MASK_VARIATION;
            if (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                    || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                mPredictionOn = false;
            }

            if (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                    || variation == InputType.TYPE_TEXT_VARIATION_URI
                    || variation == InputType.TYPE_TEXT_VARIATION_FILTER) {
                mPredictionOn = false;
            }

            if ((attribute.inputType & InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE) != 0) {
                mPredictionOn = false;
            }
            break;
        }
        // The touch view is refreshed for every editor class, after the flag has been settled.
        mTouchIMEManager.updateTouchIMEView();
    }

    @Override
    public void onFinishInput() {
        super.onFinishInput();
        if (mKeyIMEManager != null) {
            mKeyIMEManager.onFinishInput();
        }
        mTouchIMEManager.onFinishInput();

        // Going through the override with false hides only the candidates frame; the surrounding
        // area is made visible again only when shown is true.
        setCandidatesViewShown(false);

    }
    
    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        // Trackball motion is offered to the key manager first, as key events are.
        if(mKeyIMEManager != null && mKeyIMEManager.onTrackballEvent(event)) {
            return true;
        }
        
        return super.onTrackballEvent(event);
        
    }

    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd,
            int newSelStart, int newSelEnd,
            int candidatesStart, int candidatesEnd) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd,
                candidatesStart, candidatesEnd);

        if(mKeyIMEManager != null ){
            mKeyIMEManager.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd,
                candidatesStart, candidatesEnd);
        }

        mTouchIMEManager.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd,
            candidatesStart, candidatesEnd);
    }
    
    @Override
    public boolean onEvaluateFullscreenMode()
    {
        return super.onEvaluateFullscreenMode();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Environment records the new configuration before the platform handles the change.
        Environment.getInstance().onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);   
    }

    @Override
    public void onWindowHidden() {
        super.onWindowHidden();
        
        mTouchIMEManager.onWindowHidden();
    }

    @Override
    public void onAppPrivateCommand(String action, Bundle data) {
            super.onAppPrivateCommand(action, data);
            // The null check comes before equals; any other action, or none, gets only the
            // platform's handling.
            if (action != null && action.equals("YULONG_IME_INPUTMETHOD_SHOWMENU")) {
                requestHideSelf(0);
            }
     }

    @Override
    public void onWindowShown() {
        super.onWindowShown();
        mTouchIMEManager.onWindowShown();
    }

    /**
     * Adds the bundled word list to the user dictionary only when the user data file is absent, so
     * the words are not added again on every start.
     */
    private void loadCoolpadIMEDictionary() {
        
        if(!isYuLongUDBExist()) {
            String[] strDictionary = getResources().getStringArray(R.array.coolpadime_dictionary);
            for(int i = 0; i< strDictionary.length; ++i) {
                InputEngineNative.addUDBWord(strDictionary[i]);
            }
        }
        
    }
    
    private boolean isYuLongUDBExist() {
        
        boolean bExist = false;
        
        try{
            // The file is opened in the app's private files area and closed at once; a missing
            // file throws FileNotFoundException, an IOException, which is taken to mean the file
            // does not exist.
            openFileInput("yulong_udb.dat").close();
            bExist = true;
        }
        catch (IOException e){
            bExist = false;
        }
        
        return bExist;
    }

}
