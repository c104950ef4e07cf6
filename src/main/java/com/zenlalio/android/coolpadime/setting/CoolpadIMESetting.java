/*
 * Keeps the IME's handwriting pen and input-method choices in the app's default SharedPreferences,
 * behind a lazily created singleton. setApplicationContext must be called before any getter or
 * setter, since every accessor goes through mSharedPref, which is null until then. Getters fall
 * back to built-in defaults when a key is absent. Each setter commits at once, so a value written
 * by the color dialog is visible to the next read.
 */
package com.zenlalio.android.coolpadime.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class CoolpadIMESetting {
	private SharedPreferences mSharedPref = null;
	// Android single instance pattern
	private static CoolpadIMESetting mInstance = null;

	private CoolpadIMESetting() {

	}

	/**
	 * Creates the instance on the first call; the preferences are not set here, so a fresh
	 * instance is unusable until a context is given.
	 */
	public static CoolpadIMESetting getInstance() {
		if (mInstance == null) {
			mInstance = new CoolpadIMESetting();
		}
		return mInstance;
	}

	public void setApplicationContext(Context context) {
		mSharedPref = PreferenceManager.getDefaultSharedPreferences(context);

	}

	private void setPreference(String strKey, int nValue) {
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putInt(strKey, nValue);
		// commit writes synchronously before returning, so the value is stored by the time the
		// setter ends.
		editor.commit();
	}

	public int getPenWidth() {
		return mSharedPref.getInt("setting_hw_penwidth_key",9);
	}

	public void setPenWidth(int nPenWidth) {
		setPreference("setting_hw_penwidth_key", nPenWidth);
	}
	
	public int getPenType()
	{
		// The pen type is stored as a string and parsed here, so a non-numeric stored value makes
		// Integer.valueOf throw NumberFormatException.
		return Integer.valueOf(mSharedPref.getString("setting_hw_pentype_key",String.valueOf(0)));
	}
	
	public void setPenType(int nPenType)
	{
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putString("setting_hw_pentype_key", String.valueOf(nPenType));
		editor.commit();
	}

	public int getPenColorType() {
		// Defaults to 1, which the color dialog treats as the two-color mode.
		return mSharedPref.getInt("setting_hw_color_type_key",1);

	}

	public void setPenColorType(int nPenColorType) {
		setPreference("setting_hw_color_type_key",nPenColorType);

	}

	public int getPenColorSingle() {
		return mSharedPref.getInt("setting_hw_color_single_key",
				0xFFFF0000);

	}

	public int getPenColorSingleBaseX() {
		return mSharedPref.getInt("setting_hw_color_single_basex_key",255);
	}

	public void setPenColorSingle(int nColor) {
		setPreference("setting_hw_color_single_key",nColor);

	}

	public void setPenColorSingleBaseX(int basex) {
		setPreference("setting_hw_color_single_basex_key",basex);

	}

	public int getPenColorFirst() {
		return mSharedPref.getInt("setting_hw_color_double_first_key",
				0xFFFFFF00);
	}

	public int getPenColorFirstBaseX() {
		return mSharedPref.getInt("setting_hw_color_double_first_basex_key", 41);
	}

	public void setPenColorFirst(int nColor) {
		setPreference("setting_hw_color_double_first_key",nColor);
	}

	public void setPenColorFirstBaseX(int basex) {
		setPreference("setting_hw_color_double_first_basex_key", basex);

	}

	public int getPenColorSecond() {
		return mSharedPref.getInt("setting_hw_color_double_second_key",
				0xFFFF0000);

	}

	public int getPenColorSecondBaseX() {
		return mSharedPref.getInt("setting_hw_color_double_second_basex_key",
				255);

	}

	public void setPenColorSecond(int nColor) {
		setPreference("setting_hw_color_double_second_key",nColor);

	}

	public void setPenColorSecondBaseX(int basex) {
		setPreference("setting_hw_color_double_second_basex_key", basex);
	}
	
	/**
	 * Each value written here matches its getter's default, so keep the two in step when changing
	 * a default; afterwards every key exists, and the getter defaults are no longer used.
	 */
	public void restoreDefaultSetting() {
		setPenWidth(9);
		setPenType(0);
		setPenColorType(1);
		setPenColorSingle(0xFFFF0000);
		setPenColorFirst(0xFFFFFF00);
		setPenColorSecond(0xFFFF0000);
		setPenColorSingleBaseX(255);
		setPenColorFirstBaseX(41);
		setPenColorSecondBaseX(255);
	}
	
	public int getChineseIMEUserType() {
		return mSharedPref.getInt("setting_chinese_ime_key", 1);
	}
	
	public void setChineseIMEUserType(int nIMEType) {
		setPreference("setting_chinese_ime_key", nIMEType);
	}
	
	public int getEnglishIMEUserType() {
		return mSharedPref.getInt("setting_english_ime_key", 0x0F);
	}
	
	public void setEnglishIMEUserType(int nIMEType) {
		setPreference("setting_english_ime_key", nIMEType);
	}
	
}
