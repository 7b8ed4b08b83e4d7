/*
 * A FrameLayout that can swallow input for itself and all its children. While inputEnabled is
 * false, each overridden dispatch method returns true without passing the event on, so touches,
 * keys, drags, hover, trackball and generic motion are reported as handled and no child sees them;
 * setting it back to true restores normal dispatch. It starts enabled.
 */
package com.pelvanor.mylibrary.screenmanager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;

import kotlin.jvm.internal.Intrinsics;

public final class ScreenContainerLayout extends FrameLayout {
    /**
     * Read on every dispatch, so a change applies from the next event on; a gesture begun while
     * enabled loses its later events once disabled.
     */
    public boolean inputEnabled;

    public ScreenContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(attrs, "attrs");
        this.inputEnabled = true;
    }

    @Override
    public boolean dispatchCapturedPointerEvent(MotionEvent event) {
        return !this.inputEnabled ? true : super.dispatchCapturedPointerEvent(event);
    }

    @Override
    public boolean dispatchDragEvent(DragEvent event) {
        return !this.inputEnabled ? true : super.dispatchDragEvent(event);
    }

    @Override
    public boolean dispatchGenericFocusedEvent(MotionEvent event) {
        return !this.inputEnabled ? true : super.dispatchGenericFocusedEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return !this.inputEnabled ? true : super.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchGenericPointerEvent(MotionEvent event) {
        return !this.inputEnabled ? true : super.dispatchGenericPointerEvent(event);
    }

    @Override
    public boolean dispatchHoverEvent(MotionEvent event) {
        return !this.inputEnabled ? true : super.dispatchHoverEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A key consumed here counts as handled, so it is not passed on to fallback handling
        // outside the view tree.
        return !this.inputEnabled ? true : super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        return !this.inputEnabled ? true : super.dispatchKeyEventPreIme(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return !this.inputEnabled ? true : super.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        // Disabling also leaves accessibility events without this subtree's text, since returning
        // true stops children from adding to the event.
        return !this.inputEnabled ? true : super.dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return !this.inputEnabled ? true : super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        return !this.inputEnabled ? true : super.dispatchTrackballEvent(event);
    }

    public final void setInputEnabled(boolean inputEnabled) {
        this.inputEnabled = inputEnabled;
    }
}
