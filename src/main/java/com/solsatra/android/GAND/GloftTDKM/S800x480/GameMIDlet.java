package com.solsatra.android.GAND.GloftTDKM.S800x480;

// The start class: the platform creates it and calls its start, pause and destroy callbacks.
public final class GameMIDlet extends a.a.d.d
{
    private GameState game;

    public void startApp()
    {
        // The platform calls startApp again after a pause, so only the first call builds the game;
        // later calls resume it.
        if(game == null)
        {
            game = new GameState(this, a.a.b.l.getDisplay(this));
            game.initialize();
        } else
        {
            game.resumeGame();
        }
    }

    public void pauseApp()
    {
        GLLib.pauseGame();
    }

    public void destroyApp(boolean unconditional)
    {
        GLLib.runState = -1;
    }
}
