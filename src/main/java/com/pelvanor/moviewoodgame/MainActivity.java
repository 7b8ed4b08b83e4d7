package com.pelvanor.moviewoodgame;

import android.annotation.SuppressLint;
import android.os.Bundle;

import args.GameArgs;
import game.GameScreen;
import screen.ScreenActivity;

public final class MainActivity extends ScreenActivity {
    @Override
    @SuppressLint("InlinedApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().getDecorView().setSystemUiVisibility(5895);
    }

    @Override
    public ScreenActivity.ScreenRef<GameArgs> getInitialScreen() {
        return new ScreenActivity.ScreenRef<>(new GameScreen());
    }
}
