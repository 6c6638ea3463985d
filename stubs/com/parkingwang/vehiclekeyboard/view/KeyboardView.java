// Stand-in for the parkingwang vehicle keyboard's keyboard view: rows of key buttons.
package com.parkingwang.vehiclekeyboard.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.Button;
import android.widget.LinearLayout;

import com.parkingwang.vehiclekeyboard.a.e;

import java.util.List;

public class KeyboardView extends LinearLayout {
    private static final int KEYS_PER_ROW = 10;

    public KeyboardView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.LTGRAY);
    }

    /** This keyboard always shows the full key set. */
    public void setKeyboardType(e type) {
    }

    /** Lays the keys out in rows; a tap on a key goes to the listener. */
    public void setKeys(List<String> labels, OnClickListener listener) {
        removeAllViews();
        LinearLayout row = null;
        for (int i = 0; i < labels.size(); i++) {
            if (i % KEYS_PER_ROW == 0) {
                row = new LinearLayout(getContext());
                addView(row);
            }
            Button key = new Button(getContext());
            key.setText(labels.get(i));
            key.setMinWidth(0);
            key.setMinimumWidth(0);
            key.setPadding(0, 0, 0, 0);
            key.setOnClickListener(listener);
            row.addView(key, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }
}
