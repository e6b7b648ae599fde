/*
 * An edit text that reports the Back key to an optional listener in onKeyPreIme, before the input
 * method handles the key.
 */
package com.weltadex.sdk.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class EditTextWithBack extends AppCompatEditText {

    public interface onBackPressed {
        public void onBackEdit();
    }

    public onBackPressed listener;

    public EditTextWithBack(Context context) {
        super(context);
    }

    public EditTextWithBack(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            super.onKeyPreIme(keyCode,event);
            if(listener!=null)
                listener.onBackEdit();
            // Both branches return false, so Back still goes on to the input method and normal
            // dispatch after the listener has run.
            return false;
        }
        return false;
    }
}
