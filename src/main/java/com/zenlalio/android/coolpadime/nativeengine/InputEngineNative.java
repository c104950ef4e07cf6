/*
 * Declares the static native interface to an input engine: key events, buffers for text,
 * spellings, prefixes and candidate pages, page and index selection, input modes and
 * user-dictionary words. The class holds no fields and only forwards to the native library it
 * loads, so state such as the current page or active index lives on the native side and persists
 * between calls.
 */
package com.zenlalio.android.coolpadime.nativeengine;

public class InputEngineNative {
	static {
		// Runs once, when the class is first initialized; if loading fails, the error escapes
		// class initialization and later uses of this class fail too.
		System.loadLibrary("jni_inputengine");
	}

	public static native boolean initInputEngine();
	public static native boolean releaseInputEngine();
	public static native boolean handleInputEvent(int nmodifier, int nkeycode, int chcode);
	public static native String getTextBuffer();
	public static native boolean clearTextBuffer();
	public static native String getSpellBuffer();
	public static native int getSpellCount();
	public static native String getPrefixBuffer();
	public static native int getPrefixCount();
	public static native boolean setActiveSpellIndex(int nIndex);
	public static native int getActiveSpellIndex();
	public static native boolean setActivePrefixIndex(int nIndex);
	public static native int getActivePrefixIndex();
	public static native boolean setPageSelectIndex(int nIndex);
	public static native int getPageSelectIndex();
	public static native boolean setCurrentPage(int nIndex);
	public static native int getCurrentPage();
	public static native String getPageBuffer();
	public static native int getPageBufferCount();
	public static native boolean hasNextPage();
	public static native int getPageCount();
	public static native boolean selectPageIndex(int nIndex);
	public static native int getPrefixBufferLen();
	public static native boolean isSelectPageFocus();
	public static native boolean setInputMode(int dwMode);
	public static native int getActiveIMEMode();
	public static native void setContextText(String strText);
	public static native void showSymbolPanel();
	public static native boolean addUDBWord(String strWord);
	public static native boolean deleteUDBWord(String strWord);
	public static native boolean saveUserDBFile();
	public static native boolean addHWUDBWord(String strWord);
	public static native boolean setInputType(int dwInputType);
	public static native void setShiftState(boolean bStatus);
}
