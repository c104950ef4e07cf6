/*
 * Listens for a broadcast that carries a word and a type code, and adds the word to the input
 * engine's user dictionary (type 0) or deletes it (type 1). startObserver registers the receiver
 * on the given context and requires senders to hold a permission. finishObserver unregisters it
 * and drops the context, so it must follow startObserver and be called only once.
 */
package com.zenlalio.android.coolpadime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zenlalio.android.coolpadime.common.CoolpadIMELog;
import com.zenlalio.android.coolpadime.nativeengine.InputEngineNative;

public class UserDictionary {
    private static final String[] PROJECTION = {
        "_id", "word", "frequency"
    };
    
    // Senders must hold this signature permission, so only apps signed like the IME can change the words.
    private static final String PERMISSION_USER_DICTIONARY = "com.zenlalio.android.coolpadime.permission.USER_DICTIONARY";
    IntentFilter filterUserDictionary = new IntentFilter("yulong.intent.action.COOLPADIME_USER_DICTIONARY");
    DictionaryIntentReceiver mDictionaryIntentReceiver = new DictionaryIntentReceiver();
    
    private Context mContext;
    
    private class DictionaryIntentReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing type reads as -1. Any value other than 0 or 1 changes nothing but is still
            // logged.
            int nDictionaryType = intent.getIntExtra("COOLPAD_DICTIONARY_TYPE", -1);
            String strDictionary = intent.getStringExtra("COOLPAD_DICTIONARY_WORD");
            // A broadcast without a word is dropped before anything is logged.
            if(strDictionary == null){
                return;
            }
            if(nDictionaryType == 0){
                InputEngineNative.addUDBWord(strDictionary);
            }
            else if(nDictionaryType == 1){
                InputEngineNative.deleteUDBWord(strDictionary);
            }
            
            CoolpadIMELog.d("CoolpadIME DictionaryIntentReceiver onReceive by nDictionaryType =" + nDictionaryType);
            
        }
        
    }

    public UserDictionary(Context context)
    {
        mContext = context;
    }
    private Context getContext(){
        return mContext;
    }
    
    public void startObserver(){
        getContext().registerReceiver(mDictionaryIntentReceiver, filterUserDictionary, PERMISSION_USER_DICTIONARY, null);
    }
    
    public synchronized void finishObserver(){
        getContext().unregisterReceiver(mDictionaryIntentReceiver);
        // After this the context is null, so any later startObserver or finishObserver call throws
        // NullPointerException.
        mContext = null;
    }

}
