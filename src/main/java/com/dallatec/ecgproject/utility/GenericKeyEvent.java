/*
 * Key listener for a row of single-digit EditText fields with a next button. Backspace in an empty
 * field clears the previous field and moves focus to it. Enter in the digit4 field, once it holds
 * exactly one character, clicks the next button. Keys it acts on return true to consume the event;
 * all others return false and get default handling.
 */
package com.dallatec.ecgproject.utility;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dallatec.ecgproject.R;

public class GenericKeyEvent implements View.OnKeyListener{

    EditText currentView, previousView;
    Button nextButton;

    public GenericKeyEvent(EditText currentView, EditText previousView, Button nextButton){
        this.currentView = currentView;
        this.previousView = previousView;
        this.nextButton = nextButton;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if(event!=null){
            switch (keyCode) {
                case KeyEvent.KEYCODE_DEL:
                    // on an empty digit field, clear and focus the previous one
                    if (event.getAction() == KeyEvent.ACTION_DOWN && currentView.getId() != R.id.digit1 && TextUtils.isEmpty(currentView.getText().toString())) {
                        previousView.setText("");
                        previousView.requestFocus();
                        return true;
                    }
                    break;

                case KeyEvent.KEYCODE_ENTER:
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (currentView.getId() == R.id.digit4 && currentView.getText().toString().length() == 1 && nextButton != null) {
                            nextButton.performClick();
                            return true;
                        }
                    }
            }
        }
        return false;
    }
}
