/*
 * Multitap letter entry on a phone keypad. Each digit key cycles through a row of characters, and
 * the current candidate is committed to the editor and kept selected, so the next press of the
 * same key replaces it. A 1.5 s timer, a different digit or an arrow key confirms the character by
 * collapsing the selection just after it. The engine keeps its own copy of the selection bounds
 * between presses and re-reads the editor's cursor only when a new character starts. Shift toggles
 * between the lower- and upper-case rows.
 */
package com.zenlalio.android.coolpadime.keyengine;

import android.view.KeyEvent;

import com.zenlalio.android.coolpadime.R;
import com.zenlalio.android.coolpadime.common.CoolpadIMEInput;
import com.zenlalio.android.coolpadime.common.CoolpadIMELog;
import com.zenlalio.android.coolpadime.common.CoolpadIMETimer;
import com.zenlalio.android.coolpadime.keyime.KeyIMEContext;

public class ABCEngine extends KeyIMEAbstract {
    // Time after which a multitap character is confirmed
    private static final long TIMEOUT_KEYPAD_ABC_PINKEY = 1500L;

    /**
     * Position within the current key's row, reset to 0 whenever a new character starts.
     */
    private int nMultitapIndex = 0;
    private int nCusorPosition = 0;
    private int nLastKeyIndex = -1;
    /**
     * True while a committed character is still selected and open to cycling. It is set on the
     * first press and cleared by the timer, an arrow key or a different digit.
     */
    private boolean bMultitapInput = false;
    private boolean bShiftState = false;
    /**
     * Makes the first digit ever handled read the editor's cursor. After that, bMultitapInput
     * alone decides.
     */
    private boolean bFirstKey = true;
    /**
     * Read from the editor when a character starts. End then moves one past the committed char,
     * and start catches up to it when the char is confirmed.
     */
    int nCursorStart = 0;
    int nCursorEnd = 0;

    @Override
    public int getKeyIMEType() {
        return 2;
    }

    @Override
    public int getKeyIMEStateImage() {
        return R.drawable.inputtype_abc;
    }

    /**
     * Confirms the selected char once the delay passes: advancing start by one leaves an empty
     * selection just after it, so [3,4] becomes [4,4]. The pending flag is cleared here because
     * the timer class does not clear it when the task runs.
     */
    private CoolpadIMETimer timerKeyDown = new CoolpadIMETimer(new Runnable() {
        public void run() {
            CoolpadIMELog.d("ABCEngine timer run()...");
            timerKeyDown.setTimerpend(false);
            bMultitapInput = false;
            nCursorStart += 1;
            KeyIMEContext.setSelection(nCursorStart, nCursorEnd);
        }
    });

    /**
     * Rows are indexed by key digit, and shift picks the upper-case table, which differs only in
     * the letters. An index of 10 or more yields an empty string, which makes onKeyDown return
     * false.
     */
    private String getMultitapString(int nKeyIndex) {
        String strIndex = "";
        String[] strMulti = { "0 +", ".@-_/:~?,1", "abc2", "def3", "ghi4", "jkl5",
                "mno6",
                "pqrs7", "tuv8", "wxyz9" };

        String[] strCapMulti = { "0 +", ".@-_/:~?,1", "ABC2", "DEF3", "GHI4", "JKL5",
                "MNO6",
                "PQRS7", "TUV8", "WXYZ9" };

        if (nKeyIndex < strMulti.length) {
            if (bShiftState) {
                strIndex = strCapMulti[nKeyIndex];
            } else {
                strIndex = strMulti[nKeyIndex];
            }
        } else {
            CoolpadIMELog.e("getMultitapString nKeyIndex out of bound! " + "nKeyIndex=" + nKeyIndex);
        }
        return strIndex;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // KEYCODE_5 gives index 5, the row "jkl5".
        int nKeyIndex = keyCode - KeyEvent.KEYCODE_0;

        if (keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (timerKeyDown.isPending() == true) {
                timerKeyDown.removeTimer();
            }
            // Collapses the selection after the character and ends the multitap, so the next digit
            // reads the editor's cursor again.
            nCusorPosition = KeyIMEContext.getCursorSelEnd();
            bMultitapInput = false;
            KeyIMEContext.setSelection(nCusorPosition, nCusorPosition);
            return false; // arrow keys cancel the pending multitap and are not consumed
        } else if (keyCode == KeyEvent.KEYCODE_SHIFT_LEFT) {
            // Only flips the case table. The char already selected keeps its case until the key is
            // pressed again.
            bShiftState = !bShiftState;
            CoolpadIMELog.d("boolean onKeyDown(KEYCODE_SHIFT_LEFT) bShiftState="
                    + bShiftState);
            return true;
        } else if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            // The editor's cursor is read on every digit that starts a character. During a multitap
            // the positions are tracked here.
            if (bFirstKey || !bMultitapInput) {
                nCursorStart = KeyIMEContext.getCursorSelStart();
                nCursorEnd = KeyIMEContext.getCursorSelEnd();
                bFirstKey = false;
            } else if (nCursorStart != nCursorEnd && nLastKeyIndex != nKeyIndex) {
                nCursorStart = nCursorEnd;
                KeyIMEContext.setSelection(nCursorStart, nCursorEnd);
                bMultitapInput = false;
            }
            nLastKeyIndex = nKeyIndex;
            String strKeyIndex = getMultitapString(nKeyIndex);
            char cKey;

            if (strKeyIndex.length() == 0) {
                return false;
            }

            // New character: its first char is committed at the cursor, then end grows by one so
            // the selection covers exactly that char. For example, cursor 3 and key 2 commit 'a'
            // and select [3,4].
            if (bMultitapInput == false) {
                nMultitapIndex = 0;
                cKey = strKeyIndex.charAt(nMultitapIndex);

                CoolpadIMEInput.commitText(cKey);

                nCursorEnd += 1;
                KeyIMEContext.setSelection(nCursorStart, nCursorEnd);

                // Any earlier timer is removed before restarting, so only one confirmation is
                // queued.
                if (timerKeyDown.isPending() == true) {
                    timerKeyDown.removeTimer();
                }
                timerKeyDown.startTimer(TIMEOUT_KEYPAD_ABC_PINKEY);
                bMultitapInput = true;
            } else {
                // Pre-increment, then wrap: in "abc2", index 3 ('2') moves to 4 % 4 = 0, back to
                // 'a'.
                nMultitapIndex = ++nMultitapIndex % strKeyIndex.length();
                cKey = strKeyIndex.charAt(nMultitapIndex);

                // The commit takes the place of the selected candidate, so the text length and the
                // bounds stay the same, and reselecting keeps the new char highlighted.
                CoolpadIMEInput.commitText(cKey);

                KeyIMEContext.setSelection(nCursorStart, nCursorEnd);
                if (timerKeyDown.isPending() == true) {
                    timerKeyDown.removeTimer();
                }

                timerKeyDown
                        .startTimer(TIMEOUT_KEYPAD_ABC_PINKEY);
            }
            return true;
        } else {
            // Other keys are not consumed and leave the multitap state as it is.
            return false;
        }
    }

}
