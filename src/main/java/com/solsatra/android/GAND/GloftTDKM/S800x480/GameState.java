package com.solsatra.android.GAND.GloftTDKM.S800x480;

// The game: loads the data pack, runs the main menu (state 6) and the play screen (state 17).
final class GameState extends GLLib
{
    static int state;
    static int previousState;
    static int screenMode;
    static boolean dialogOpen;
    static int dialogId;
    static int dialogChoice;
    static int selectedItem;
    static boolean selectionTouched;
    // high bit set = row disabled
    static int[] menuItems;
    static int itemCount;
    static int firstVisible;
    static int visibleRows;
    static int[] stageEntries = new int[0];
    static int[] optionEntries = new int[0];
    static int[] languageEntries = new int[0];
    static int[] extraEntries = new int[0];
    static short[][][] layouts;
    static SpriteSheet[] sprites;
    static Level level = new Level();
    static boolean resultShown;
    static int resultType;
    static boolean inputLocked;
    static boolean cutsceneActive;
    static boolean specialAvailable;
    static boolean skipAvailable;
    static int pendingAction = -1;
    static int scrollY;
    static int scrollPosition;
    static boolean panelOpen;
    static boolean infoOpen;
    static boolean buildAllowed;
    static int unlockedMask;
    static final int HUD_TABLE = 26;

    static final class Level
    {
        int mode;
    }

    GameState(Object app, Object display)
    {
        super(app, display);
    }

    static int layoutX(int table, int element)
    {
        return layouts[table][element][2];
    }

    static int layoutY(int table, int element)
    {
        return layouts[table][element][3];
    }

    static int layoutWidth(int table, int element)
    {
        return layouts[table][element][6];
    }

    static int layoutHeight(int table, int element)
    {
        return layouts[table][element][7];
    }

    static int hudX(int n)
    {
        return layoutX(HUD_TABLE, n / 2);
    }

    static int hudY(int n)
    {
        return layoutY(HUD_TABLE, n / 2);
    }

    static int hudWidth(int n)
    {
        return layoutWidth(HUD_TABLE, n / 2);
    }

    static int hudHeight(int n)
    {
        return layoutHeight(HUD_TABLE, n / 2);
    }

    static boolean isPanelOpen()
    {
        return panelOpen;
    }

    static boolean isInfoOpen()
    {
        return infoOpen;
    }

    static boolean canBuild()
    {
        return buildAllowed;
    }

    static boolean isUnlocked(int i)
    {
        return (unlockedMask & 1 << i) != 0;
    }

    void keyPressed(int key)
    {
        f(key);
    }

    void keyReleased(int key)
    {
        g(key);
    }

    void update()
    {
        TouchMenu.getInstance(this).update();
        AnimationPlayer.updateChannels();
    }
}
