/*
 * A dialog holding only a spinner, with no title and no cancel by back press or outside touch, so
 * it stays until code dismisses it.
 */
package com.dallatec.ecgproject.fragments;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A modal spinner shown while the app works.
 */
public class WaitingDialog extends Dialog {

    public WaitingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        setContentView(new ProgressBar(context));
    }
}
