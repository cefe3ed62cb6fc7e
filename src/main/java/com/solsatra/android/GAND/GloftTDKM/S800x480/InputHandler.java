package com.solsatra.android.GAND.GloftTDKM.S800x480;

// Per-frame input of the screens: turns touches into the game's key presses.
interface InputHandler
{
    void update();

    /**
     * The direction as one of the game's key codes, taken from the touches.
     */
    int getDirectionKey();

    boolean hasActiveTouch();

    boolean isButtonPressed(int button);
}
