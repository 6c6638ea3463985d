/*
 * Inflates the home header layout into itself and adds no behavior; the one- and two-argument
 * constructors pass a null attribute set and a zero default style to the three-argument one.
 */
package com.ixrevik.etraf.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.ixrevik.etraf.R;

public class HomeHeaderView extends RelativeLayout {
    public HomeHeaderView(Context context) {
        this(context, null);
    }

    public HomeHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomeHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.home_header, this, true);
    }
}
