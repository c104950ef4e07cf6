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
    
    IntentFilter filterUserDictionary = new IntentFilter("yulong.intent.action.COOLPADIME_USER_DICTIONARY");
    DictionaryIntentReceiver mDictionaryIntentReceiver = new DictionaryIntentReceiver();
    
    private Context mContext;
    
    private class DictionaryIntentReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {

            int nDictionaryType = intent.getIntExtra("COOLPAD_DICTIONARY_TYPE", -1);
            String strDictionary = intent.getStringExtra("COOLPAD_DICTIONARY_WORD");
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
        getContext().registerReceiver(mDictionaryIntentReceiver, filterUserDictionary);
    }
    
    public synchronized void finishObserver(){
        getContext().unregisterReceiver(mDictionaryIntentReceiver);
        mContext = null;
    }

}
