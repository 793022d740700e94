/*
 * An EditText that catches the Back key before the soft keyboard sees it, so the text tool that
 * owns it can leave typing mode. set_owner must be called before any key arrives, because
 * onKeyPreIme reads owner directly.
 */
package com.alreno.photoscannerpdfpro.PhotoEditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;

public class CustomEditText extends EditText{

    Context context;
    PhotoEditor_Text owner;

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public void set_owner(PhotoEditor_Text owner){
        this.owner = owner;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        AppData.logError(AppData.logTag, "onKeyPreIme");
        // Only Back while the owner is in INPUTING state is consumed. The keyboard is hidden
        // first, then the owner is told, and returning true stops the IME from also acting on the
        // key.
        if (keyCode == KeyEvent.KEYCODE_BACK && owner.stateOftextArea == PhotoEditor_Text.TextStates.INPUTING) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
            owner.close_soft_keyboard();
            return true;
        }
        return false;
    }

}
