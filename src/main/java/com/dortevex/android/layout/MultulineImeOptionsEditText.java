/*
 * Keeps an IME action, such as Done, on a multi-line EditText. The action comes from setImeOptions
 * or from XML, and is stored in mImeOptions. onCreateInputConnection then merges it back into the
 * EditorInfo sent to the keyboard. It also clears the flag that would otherwise turn the action
 * key into Enter.
 */
package com.dortevex.android.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

public class MultulineImeOptionsEditText extends EditText {
    
    /**
     * Stays Done for the single-argument constructor unless setImeOptions is called later.
     */
    public int mImeOptions = EditorInfo.IME_ACTION_DONE;
    
    public MultulineImeOptionsEditText(Context context) {
        super(context);
    }

    public MultulineImeOptionsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The XML imeOptions reach the field without setImeOptions, so they are read back here.
        if (getImeOptions() != EditorInfo.IME_NULL) mImeOptions = getImeOptions();
    }

    public MultulineImeOptionsEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (getImeOptions() != EditorInfo.IME_NULL) mImeOptions = getImeOptions();
    }
    
    @Override
    public void setImeOptions(int imeOptions) {
        super.setImeOptions(imeOptions);
        mImeOptions = imeOptions;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {            
        InputConnection con = super.onCreateInputConnection(outAttrs); 

        // The action the superclass put into outAttrs, such as Done or Send.
        int action = outAttrs.imeOptions & EditorInfo.IME_MASK_ACTION;
     
        // The merge runs only if the stored options share a bit with that action. For example,
        // both Done: XOR clears the action bits, then OR restores the stored options. If the
        // action is unspecified (zero), nothing is merged.
        if ((mImeOptions & action) != 0){
            outAttrs.imeOptions ^= action;
            outAttrs.imeOptions |= mImeOptions;
        }
        // Multi-line editors get this flag, which hides the action key. Clearing it lets the
        // keyboard show the action in place of Enter.
        if ((outAttrs.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
            outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        }
        return con;
    }    
}
