/*
 * Static helpers that push text and key events into the editor through the current
 * InputConnection, fetched fresh on each call from the Environment singleton. Most of them return
 * false or do nothing when no connection is bound. sendKeyChar instead goes through the
 * InputMethodService itself.
 */
package com.zenlalio.android.coolpadime.common;

import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;

public class CoolpadIMEInput {

    public static InputConnection getInputConnection() {
        return Environment.getInstance().getInputConnect();
    }

    public static boolean commitText(CharSequence text, int newCursorPosition) {
        InputConnection inputconnect = getInputConnection();
        // The result is false both when there is no connection and when the editor rejects the
        // commit. A cursor position of 1 puts the cursor just after the inserted text.
        return inputconnect != null ? inputconnect.commitText(text, newCursorPosition) : false;
    }

    public static boolean commitText(String strText) {
        InputConnection inputconnect = getInputConnection();
        return inputconnect != null ? inputconnect.commitText(strText, 1) : false;
    }

    /**
     * The char becomes a one-character string, so 'a' commits "a" with the cursor after it.
     */
    public static boolean commitText(char keyCode) {
        return commitText(String.valueOf(keyCode), 1);
    }

    /**
     * Sends ACTION_DOWN then ACTION_UP so the editor sees one complete press. Does nothing
     * without a connection.
     */
    public static void keyDownUp(int keyEventCode) {
        InputConnection inputconnect = getInputConnection();
        if (inputconnect != null) {
            inputconnect.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyEventCode));
            inputconnect.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyEventCode));
        }
    }

    public static void sendKeyEvent(int keyCode) {
        switch (keyCode) {
            // Newline goes out as a full Enter press, so the editor receives a key event rather
            // than inserted text.
            case '\n': // '\n'
                keyDownUp(KeyEvent.KEYCODE_ENTER);
                break;

            default:
                // Digits are sent as key events, everything else is committed as text
                if (keyCode >= 48 && keyCode <= 57) {
                    // '0'..'9' (48..57) map onto KEYCODE_0..KEYCODE_9.
                    keyDownUp((keyCode - 48) + KeyEvent.KEYCODE_0);
                } else {
                    InputConnection inputconnect = getInputConnection();
                    if (inputconnect != null) {
                        // The int is narrowed to a char before committing, so 65 commits "A" with
                        // the cursor after it.
                        inputconnect.commitText(String.valueOf((char) keyCode), 1);
                    }
                }
                break;
        }
    }

    /**
     * Leaves it to the framework's sendKeyChar to decide whether the char reaches the editor as a
     * key event or as committed text.
     */
    public static void sendKeyChar(char charCode) {
        Environment.getInstance().getInputMethodService().sendKeyChar(charCode);
    }

}
