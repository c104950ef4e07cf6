/*
 * Process-wide singleton that holds the InputMethodService, the default display's size and the
 * latest Configuration. It reaches the editor through the service's current InputConnection.
 * setInputMethodService must run first with a real service, because getInputConnect, the touch
 * senders and onConfigurationChanged all call into it. Touch events are copied and then either
 * handed to the editor as a private command or dispatched into the IME's own window, depending on
 * fullscreen mode. The static flag methods return fixed values.
 */
package com.zenlalio.android.coolpadime.common;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.inputmethodservice.InputMethodService;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputConnection;

public class Environment {
    private Configuration mConfig = new Configuration();
    private InputMethodService mInputmethodService = null;
    private int mScreenWidth = 0;
    private int mScreenHeight = 0;

    /**
     * Created lazily on the first getInstance call, and the null check is not synchronized.
     */
    private static Environment mInstance = null;

    private Environment() {
        // Orientation 0 is ORIENTATION_UNDEFINED, so isLanscapeMode reports false until
        // onConfigurationChanged stores a real configuration.
        mConfig.orientation = 0;
    }

    public static Environment getInstance() {
        if (null == mInstance) {
            mInstance = new Environment();
        }

        return mInstance;
    }

    public void setInputMethodService(InputMethodService inputmethodservice) {
        // The field is assigned before the null check, so passing null clears the service but
        // keeps the last screen size.
        mInputmethodService = inputmethodservice;
        if (inputmethodservice == null) {
            CoolpadIMELog.e("Environment setInputMethodService == null!!");
            return;
        }

        WindowManager wm = (WindowManager) mInputmethodService
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Display.getWidth and getHeight give the size in the current rotation, which is why
        // onConfigurationChanged reads them again.
        mScreenWidth = display.getWidth();
        mScreenHeight = display.getHeight();
    }

    public InputMethodService getInputMethodService() {
        return mInputmethodService;
    }

    public Context getContext() {
        // The service is itself a Context, so the same object is returned.
        return mInputmethodService;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        WindowManager wm = (WindowManager) getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        mScreenWidth = display.getWidth();
        mScreenHeight = display.getHeight();
        // The screen size is re-read before the configuration is stored, and the given
        // Configuration object is kept as passed in.
        mConfig = newConfig;
    }

    public Configuration getConfiguration() {
        return mConfig;
    }

    public int getScreenWidth() {
        return mScreenWidth;
    }

    public int getScreenHeight() {
        return mScreenHeight;
    }

    public InputConnection getInputConnect() {
        // Asked of the service on every call rather than cached, so callers get the connection for
        // the editor bound at that moment, which can be null.
        return mInputmethodService.getCurrentInputConnection();
    }

    /**
     * These flags are constants, and nothing in this class changes them.
     */
    public static boolean isCoolpadIMEDebug() {
        return false;
    }

    public static boolean isTouchPointDebug() {
        return false;
    }

    public static boolean isSupportKeyIME() {
        return false;
    }

    public boolean isLanscapeMode() {
        Configuration config = getConfiguration();
        return (config.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    public boolean sendYLIMETouchEvent(MotionEvent event) {
        boolean bIsFullScreenMode = mInputmethodService.isFullscreenMode();
        long nowTime = SystemClock.uptimeMillis();
        // Builds a new event that uses the current uptime as both down time and event time, and
        // keeps the action, coordinates and other fields of the given event, which itself is not
        // modified.
        MotionEvent newEvent = MotionEvent.obtain(nowTime, nowTime, event.getAction(),
                event.getX(), event.getY(),
                event.getPressure(),
                event.getSize(),
                event.getMetaState(),
                event.getXPrecision(),
                event.getYPrecision(),
                event.getDeviceId(),
                event.getEdgeFlags());

        // Outside fullscreen, the copy travels to the editor as a Parcelable inside a private
        // command. The result is whatever the editor answers, or false without a connection.
        if (bIsFullScreenMode == false) {
            boolean bHandle = false;
            Bundle bundle = new Bundle();
            bundle.putParcelable("YULONG_IME_SEND_TOUCH_EVENT", newEvent);
            InputConnection connect = getInputConnect();
            if (connect != null) {
                bHandle = connect.performPrivateCommand("YULONG_IME_SEND_TOUCH_EVENT", bundle);
            }
            return bHandle;

        } else {
            // In fullscreen mode the event is dispatched to the IME window, relative to its decor view
            int[] nLocation = new int[2];
            Dialog dialog = getInputMethodService().getWindow();
            View view = dialog.getWindow().getDecorView();
            view.getLocationOnScreen(nLocation);
            // Only Y is shifted and X is left as is. For example, with the decor view at screen
            // y=800, a touch at y=950 arrives at y=150.
            float nLocationY = newEvent.getY() - nLocation[1];
            newEvent.setLocation(newEvent.getX(), nLocationY);

            // Returns true whatever the dialog does with the event.
            dialog.dispatchTouchEvent(newEvent);
            return true;
        }

    }

    public boolean sendYLIMETouchEventDelay(MotionEvent event, int nTimeDelay) {
        boolean bIsFullScreenMode = mInputmethodService.isFullscreenMode();
        long nowTime = SystemClock.uptimeMillis();
        // Same as the method above except that the event time is nTimeDelay ms after the down
        // time. At uptime 5000 with a delay of 100, this gives down 5000 and event 5100. Nothing
        // is scheduled, and the event is sent at once.
        MotionEvent newEvent = MotionEvent.obtain(nowTime, (nTimeDelay + nowTime), event.getAction(),
                event.getX(), event.getY(),
                event.getPressure(),
                event.getSize(),
                event.getMetaState(),
                event.getXPrecision(),
                event.getYPrecision(),
                event.getDeviceId(),
                event.getEdgeFlags());

        if (bIsFullScreenMode == false) {
            boolean bHandle = false;
            Bundle bundle = new Bundle();
            bundle.putParcelable("YULONG_IME_SEND_TOUCH_EVENT", newEvent);
            InputConnection connect = getInputConnect();
            if (connect != null) {
                bHandle = connect.performPrivateCommand("YULONG_IME_SEND_TOUCH_EVENT", bundle);
            }
            return bHandle;

        } else {
            int[] nLocation = new int[2];
            Dialog dialog = getInputMethodService().getWindow();
            View view = dialog.getWindow().getDecorView();
            view.getLocationOnScreen(nLocation);
            float nLocationY = newEvent.getY() - nLocation[1];
            newEvent.setLocation(newEvent.getX(), nLocationY);

            dialog.dispatchTouchEvent(newEvent);
            return true;
        }

    }

    public static boolean isSupportEnterKey() {
        return false;
    }

    /**
     * Sends the private IME options string to the editor under its own private command. Returns
     * the editor's answer, or false when there is no connection.
     */
    public boolean saveYLIMETouchIMEType(String privateImeOptions) {
        boolean bHandle = false;
        Bundle bundle = new Bundle();
        bundle.putString("YULONG_IME_SAVE_TOUCHIMETYPE", privateImeOptions);
        InputConnection connect = getInputConnect();
        if (connect != null) {
            bHandle = connect.performPrivateCommand("YULONG_IME_SAVE_TOUCHIMETYPE", bundle);
        }
        return bHandle;
    }

    public static boolean isSupportHideWidgetWindow() {
        return true;
    }

    public static boolean isSupportHWUserWord() {
        return true;
    }
}
