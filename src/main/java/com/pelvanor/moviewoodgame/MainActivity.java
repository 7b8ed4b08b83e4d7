/*
 * Starts the game: on creation the activity hides the status and navigation bars in sticky
 * immersive mode, and it supplies a GameScreen, wrapped in a ScreenRef, as the initial screen.
 */
package com.pelvanor.moviewoodgame;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;

import args.GameArgs;
import game.GameScreen;
import screen.ScreenActivity;

public final class MainActivity extends ScreenActivity {
    @Override
    @SuppressLint("InlinedApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With sticky immersive, a swipe shows the bars briefly; the LAYOUT flags keep content
        // laid out beneath them so it does not shift.
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public ScreenActivity.ScreenRef<GameArgs> getInitialScreen() {
        return new ScreenActivity.ScreenRef<>(new GameScreen());
    }
}
