/*
 * An EditText that shows a clear icon at its right end whenever it has text. Releasing a touch
 * over the icon empties the field and calls textCleared. Releasing anywhere else highlights all
 * the text in light gray and calls textSelected. The callback must be set with setCallback before
 * any touch, because onTouch calls it directly. All three constructors load the icon and then run
 * setup.
 */
package com.pelvalix.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.pelvalix.app.R;

public class ClearableEditText extends EditText {
    private Drawable clearBtnDrawable;
    private NumpadView.TextActionsCallback textActionsCallback;
    
    public void setCallback(NumpadView.TextActionsCallback textActionsCallback) {
        this.textActionsCallback = textActionsCallback;
    }
    
    public ClearableEditText(Context context) {
        super(context);

        clearBtnDrawable = getResources().getDrawable(R.drawable.edit_delete);
        
        setup();
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        clearBtnDrawable = getResources().getDrawable(R.drawable.edit_delete);
        
        setup();
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        clearBtnDrawable = getResources().getDrawable(R.drawable.edit_delete);
        
        setup();
    }

    private void setup() {
        // setCompoundDrawables draws with the drawable's own bounds, so they are set once to its
        // intrinsic size.
        clearBtnDrawable.setBounds(0, 0, clearBtnDrawable.getIntrinsicWidth(),
            clearBtnDrawable.getIntrinsicHeight());

        clearBtnClick();
        
        this.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                    // Index 2 is the right-hand drawable, present only while there is text, so
                    // touches on an empty field are ignored.
                    if (getCompoundDrawables()[2] != null) {

                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // The hit area is the icon-wide strip inside the right padding, e.g.
                            // width 400, padding 10, icon 32 means x > 358.
                            if (event.getX() > (getWidth() - getPaddingRight() 
                                - clearBtnDrawable.getIntrinsicWidth())) {
                                // setText also triggers onTextChanged, which removes the icon;
                                // clearBtnClick is called here as well.
                                setText("");
                                clearBtnClick();
                                
                                textActionsCallback.textCleared();
                            } else {
                                Spannable s = Spannable.Factory.getInstance().newSpannable(getText());
                                s.setSpan(new BackgroundColorSpan(Color.LTGRAY), 0, s.length(), 0);
                                // The highlight spans the whole text; setting it again fires the
                                // text watcher, but the icon stays because the text is not empty.
                                setText(s);
                                
                                textActionsCallback.textSelected();
                            }
                        }
                    }
                
                // Returning false lets the EditText handle the touch as usual, placing the cursor
                // and opening the keyboard.
                return false;
            }
        });

        this.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                int count) {
                clearBtnClick();
            }

            @Override
            public void afterTextChanged(Editable editable) {   
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
            }
        });
    } 
    
    private void clearBtnClick() {
        // Only the right slot is toggled; the left, top and bottom drawables are passed back
        // unchanged.
        if (getText().toString().equals("")) {
            setCompoundDrawables(getCompoundDrawables()[0],
                getCompoundDrawables()[1], null, getCompoundDrawables()[3]);
        } else {
            setCompoundDrawables(getCompoundDrawables()[0],
                getCompoundDrawables()[1], clearBtnDrawable, getCompoundDrawables()[3]);
        }
    }
}
