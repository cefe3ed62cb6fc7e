package com.solsatra.android.GAND.GloftTDKM.S800x480;

// Options and one-shot flags that decide which play-screen buttons TouchMenu lays out.
final class GameOptions
{
    /**
     * One shared instance; the static flags belong to no instance and are read directly.
     */
    static GameOptions current = new GameOptions();
    static boolean controlsEnabled;
    static boolean specialUnlocked;
    static boolean showHintButton;
    static boolean focusResultButton;
    boolean panelOpen;
    int state;
    private boolean alternateFire;

    boolean isAlternateFire()
    {
        return alternateFire;
    }
}
