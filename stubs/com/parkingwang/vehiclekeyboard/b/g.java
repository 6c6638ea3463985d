// Stand-in for the parkingwang vehicle keyboard's popup helper: shows the keyboard at the bottom of the activity
// when the input view is tapped.
package com.parkingwang.vehiclekeyboard.b;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.parkingwang.vehiclekeyboard.view.InputView;
import com.parkingwang.vehiclekeyboard.view.KeyboardView;

public class g {
    private final KeyboardView keyboardView;
    private InputController controller;

    public g(Activity activity) {
        keyboardView = new KeyboardView(activity);
    }

    /** Joins the keyboard to the input view; a tap on the input view shows the keyboard. */
    public void a(InputView inputView, Activity activity) {
        controller = new InputController(inputView, keyboardView);
        inputView.setOnClickListener(v -> {
            if (!c()) {
                content(activity).addView(keyboardView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            }
        });
    }

    public KeyboardView a() {
        return keyboardView;
    }

    public InputController b() {
        return controller;
    }

    /** Whether the keyboard is shown. */
    public boolean c() {
        return keyboardView.getParent() != null;
    }

    /** Hides the keyboard. */
    public void b(Activity activity) {
        content(activity).removeView(keyboardView);
    }

    private static ViewGroup content(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }
}
