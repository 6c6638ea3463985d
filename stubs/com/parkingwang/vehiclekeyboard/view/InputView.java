// Stand-in for the parkingwang vehicle keyboard's input view: a text field showing the plate number, typed on the keyboard only.
package com.parkingwang.vehiclekeyboard.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class InputView extends TextView {

    public InputView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getNumber() {
        return getText().toString();
    }
}
