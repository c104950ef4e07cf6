/*
 * Declares static native handwriting-engine entry points with no Java logic; a native library
 * providing them must be loaded before any call, or the call throws UnsatisfiedLinkError.
 */
package com.zenlalio.android.coolpadime.nativeengine;

public class HandWriteNative {
	public static native boolean initHWEngine();
 
	public static native int recognizeHWWrod(int[] x,int[] y);
	
	public static native int getHWCandidateNum();
	
	public static native String getHWCandidateWord(); 
	
	public static native boolean isHWGestureType();
	
	public static native int getHWGestureType();

	public static native void finishHWRecognize();
	
	public static native boolean setTouchScreenMode(int mode);
	
	public static native boolean releaseHWEngine();
}
