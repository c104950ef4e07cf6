/*
 * A preference screen inflated from R.layout.settings that listens to the colour, pen-type,
 * pen-width and default-set preferences. It writes pen type and width into the CoolpadIMESetting
 * singleton, and redraws the handwriting preview after any change and after the options-menu
 * restore. The singleton receives the application context in onCreate, before any change can reach
 * it.
 */
package com.zenlalio.android.coolpadime;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuItem;

import com.zenlalio.android.coolpadime.setting.CoolpadIMESetting;
import com.zenlalio.android.coolpadime.setting.HWScreenPreview;

public class SettingsActivity extends PreferenceActivity implements
        Preference.OnPreferenceChangeListener 
{

    private HWScreenPreview hwScreenView = null;
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        addPreferencesFromResource(R.layout.settings);
        
        final PreferenceScreen prefSet = getPreferenceScreen();
        // Unlike the handwriting preferences, the colour preference is used without a null check,
        // so the layout must define that key.
        final Preference colorPreference = prefSet.findPreference("setting_preference_colorpicker_key");
        colorPreference.setOnPreferenceChangeListener(this);   
        
        Preference preference = prefSet.findPreference("setting_preference_hwscreen_key");
        // instanceof is also false for null, so hwScreenView stays null when the layout has no
        // preview preference.
        if(preference instanceof HWScreenPreview) {
            hwScreenView = (HWScreenPreview)preference;
        }
        
        Preference hwPenTypePreference = prefSet.findPreference("setting_hw_pentype_key");
        if(hwPenTypePreference != null){
            hwPenTypePreference.setOnPreferenceChangeListener(this); 
        }
        Preference hwPenWidthPreference = prefSet.findPreference("setting_hw_penwidth_key");
        if(hwPenWidthPreference != null) {
            hwPenWidthPreference.setOnPreferenceChangeListener(this);
        }
        Preference hwDefaultSetPreference = prefSet.findPreference("setting_hw_defaultset_key");
        if(hwDefaultSetPreference != null) {
            hwDefaultSetPreference.setOnPreferenceChangeListener(this);
        }
        
        CoolpadIMESetting.getInstance().setApplicationContext(getApplicationContext());
    }
    

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Requires the preview preference to have been found in onCreate, because hwScreenView is
        // used here without a check.
        hwScreenView.recycleBitmap();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
    }

    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        if( "setting_hw_pentype_key".equals(preference.getKey())) {
            int nPenType;
            // The new value arrives in a form whose string is a number, for example "2" becomes 2;
            // a non-numeric value throws NumberFormatException.
            nPenType = Integer.valueOf(newValue.toString());
            CoolpadIMESetting.getInstance().setPenType(nPenType);
        } 
        if( "setting_hw_penwidth_key".equals(preference.getKey())) {
            // The width must arrive as an Integer; a value of any other type throws
            // ClassCastException.
            CoolpadIMESetting.getInstance().setPenWidth((Integer) newValue);
        }
        
        // The preview is redrawn after every change, including colour changes, which are not
        // stored here.
        if(hwScreenView != null) {
            hwScreenView.invalidateShaderView();
        }
        
        // Returning true lets the preference save the new value.
        return true;
    }
    
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The title's string resource id also serves as the item id, which is what
        // onOptionsItemSelected switches on.
        menu.add(0, R.string.defaultset_title, 0, R.string.defaultset_title).setIcon(R.drawable.restoresetting);
        return true; 
    }
    
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int item_id = item.getItemId();
        switch(item_id) {
            case R.string.defaultset_title://restore default setting
                CoolpadIMESetting.getInstance().restoreDefaultSetting();
                if(hwScreenView != null) {
                    hwScreenView.invalidateShaderView();
                }
                break;
                
            default:
                break;
        }
        
        // Returns true for every item, including ones it does not handle.
        return true;
    }

}
