/*
 * ScrollView subclass adding no behaviour; its one constructor passes context and layout
 * attributes to ScrollView.
 */
package com.dallatec.ecgproject.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class SelectiveScrollView extends ScrollView {

    public SelectiveScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
