/*
 * Pads a root view by the system bar and keyboard insets and can report keyboard visibility. Each
 * time the window sends insets, the listener sets the padding, calls the callback and then
 * consumes the insets so child views do not apply them again. requestApplyInsets triggers the
 * first pass.
 */
package com.ralvatia.fbunified;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

public class WindowInsetsHelper {

    public interface OnKeyboardChangeListener {
        void onKeyboardStateChanged(boolean visible);
    }

    public static void applySystemBarAndImeInsets(View rootView, final OnKeyboardChangeListener keyboardListener) {
        if (rootView == null) {
            return;
        }
        rootView.setOnApplyWindowInsetsListener((v, insets) -> {
            int left, top, right, bottom;
            boolean imeVisible;
            // From R, bottom padding is the larger of the bar and keyboard insets. A 48px bar with
            // an 800px keyboard pads by 800 and reports the keyboard as visible.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets sysBars = insets.getInsets(WindowInsets.Type.systemBars());
                Insets ime = insets.getInsets(WindowInsets.Type.ime());
                top = sysBars.top;
                left = sysBars.left;
                right = sysBars.right;
                bottom = Math.max(sysBars.bottom, ime.bottom);
                imeVisible = insets.isVisible(WindowInsets.Type.ime()) || ime.bottom > sysBars.bottom;
            } else {
                top = insets.getSystemWindowInsetTop();
                left = insets.getSystemWindowInsetLeft();
                right = insets.getSystemWindowInsetRight();
                bottom = insets.getSystemWindowInsetBottom();
                // A large bottom inset is taken to mean the keyboard is showing
                imeVisible = bottom > 200;
            }
            v.setPadding(left, top, right, bottom);
            if (keyboardListener != null) {
                // This runs on every inset pass, not only on changes, so the callback may receive
                // the same state several times.
                keyboardListener.onKeyboardStateChanged(imeVisible);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return WindowInsets.CONSUMED;
            }
            return insets.consumeSystemWindowInsets();
        });
        rootView.requestApplyInsets();
    }
}
