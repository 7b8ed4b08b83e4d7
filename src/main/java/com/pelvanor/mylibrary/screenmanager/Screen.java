/*
 * Base class for a screen hosted by a ScreenActivity, with empty lifecycle hooks to override and
 * createView to build its view. The host is held only through a weak reference, so the screen does
 * not keep its activity alive; dismiss and onBackPressed remove the screen from that host, or do
 * nothing once it is gone. State must be set before getState is read.
 */
package com.pelvanor.mylibrary.screenmanager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.lang.ref.WeakReference;

import kotlin.jvm.internal.Intrinsics;
import screen.ScreenActivity;

public abstract class Screen<T> {

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onRestore(Bundle savedInstanceState) {
    }

    public void onSave(Bundle outState) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onBackPressed() {
        this.dismiss();
    }

    public WeakReference<ScreenActivity> containerRef;
    public Screen.State state;

    public abstract View createView(Bundle savedInstanceState, ScreenActivity.ViewFactory factory);

    public Screen() {
        // Starts with an empty reference so getContainer returns null and dismiss does nothing
        // until a host is set.
        this.containerRef = new WeakReference<>(null);
    }

    public final void setContainerRef(ScreenActivity container) {
        this.containerRef = new WeakReference<>(container);
    }

    public final void dismiss() {
        ScreenActivity container = this.containerRef.get();
        if (container != null) {
            container.removeScreen(this);
        }

    }

    public final ScreenActivity getContainer() {
        return this.containerRef.get();
    }

    public final Screen.State getState() {
        Screen.State state = this.state;
        if (state == null) {
            // This call throws, so an unset state never reaches the caller.
            Intrinsics.throwUninitializedPropertyAccessException("state");
        }

        return state;
    }

    public final void setState(Screen.State state) {
        this.state = state;
    }

    public static enum State {
        CREATED,
        VIEW_CREATED,
        STARTED,
        RESUMED,
        PAUSED,
        STOPPED,
        VIEW_DESTROYED,
        DESTROYED;

        private State() {
        }
    }
}
