// Stand-in for the parkingwang vehicle keyboard's input controller: the keys edit the number in the input view
// (a province first, then letters and digits, 7 characters, 8 for new-energy plates) and tell the listeners.
package com.parkingwang.vehiclekeyboard.b;

import android.widget.Button;

import com.parkingwang.vehiclekeyboard.view.InputView;
import com.parkingwang.vehiclekeyboard.view.KeyboardView;

import java.util.ArrayList;
import java.util.List;

public class InputController {
    private static final String PROVINCES = "京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼";
    private static final String LETTERS_AND_DIGITS = "1234567890QWERTYUPASDFGHJKLZXCVBNM";
    private static final String DELETE = "删除";

    private final InputView inputView;
    private final KeyboardView keyboardView;
    private final List<d> listeners = new ArrayList<>();
    private boolean newEnergy;

    InputController(InputView inputView, KeyboardView keyboardView) {
        this.inputView = inputView;
        this.keyboardView = keyboardView;
        showKeys();
    }

    /** Sets the number, cut to the plate's length, and the plate mode; the listeners are not told. */
    public void a(String number, boolean newEnergy) {
        this.newEnergy = newEnergy;
        inputView.setText(number.substring(0, Math.min(number.length(), maxLength())));
        showKeys();
    }

    public void a(d listener) {
        listeners.add(listener);
    }

    private int maxLength() {
        return newEnergy ? 8 : 7;
    }

    private void showKeys() {
        String keys = inputView.getNumber().isEmpty() ? PROVINCES : LETTERS_AND_DIGITS;
        List<String> labels = new ArrayList<>();
        for (char key : keys.toCharArray()) {
            labels.add(String.valueOf(key));
        }
        labels.add(DELETE);
        keyboardView.setKeys(labels, v -> press(((Button) v).getText().toString()));
    }

    private void press(String key) {
        String number = inputView.getNumber();
        boolean delete = DELETE.equals(key);
        if (delete ? number.isEmpty() : number.length() >= maxLength()) return;
        number = delete ? number.substring(0, number.length() - 1) : number + key;
        inputView.setText(number);
        showKeys();
        boolean completed = number.length() == maxLength();
        for (d listener : listeners) {
            listener.a(number, completed);
            if (completed && !delete) listener.b(number, true);
        }
    }
}
