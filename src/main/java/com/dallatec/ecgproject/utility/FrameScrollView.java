/*
 * A FrameLayout subclass with only the (Context, AttributeSet) constructor used for XML inflation.
 */
package com.dallatec.ecgproject.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FrameScrollView extends FrameLayout {
	public FrameScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
