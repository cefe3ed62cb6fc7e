/*
 * Loads every resource from the data pack when constructed, then runs one of two screens each
 * frame: a two-row main menu while state is 6 and a scrolling map with an animated hero for any
 * other state, which the menu sets to 17. Each update lets TouchMenu update first, runs the
 * current screen's key step, updates the sound channels, and only then draws, so a state change
 * made by a key shows in that same frame. Layout rows are short arrays: columns 2 and 3 give the
 * position, 6 and 7 the size, 5 the sprite sheet and 8 the frame. The three overridden pointer
 * callbacks run the base handler first and then pass the point on to TouchMenu.
 */
package com.solsatra.android.GAND.GloftTDKM.S800x480;

// The game: loads the data pack, runs the main menu (state 6) and the play screen (state 17).
final class GameState extends GLLib
{
    static int state;
    /**
     * Holds the state being left at each menu and play switch.
     */
    static int previousState;
    static int screenMode;
    static boolean dialogOpen;
    static int dialogId;
    static int dialogChoice;
    /**
     * -1 means no row is chosen yet; selectedRow reads it as row 0, and the first up or down key
     * stores a real index.
     */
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
    static final String PACK = "/data";
    // chunks of the pack: layouts, sprites (font + glyph table, buttons, tiles, animation), map
    static final int CHUNK_LAYOUTS = 0;
    static final int CHUNK_FONT = 1;
    static final int CHUNK_GLYPHS = 2;
    static final int CHUNK_BUTTONS = 3;
    static final int CHUNK_TILES = 4;
    static final int CHUNK_ANIMATION = 5;
    static final int CHUNK_MAP_SIZE = 6;
    static final int CHUNK_MAP = 7;
    // the sound's chunk is its sound id
    static final int SOUND = 8;
    // string chunk of language 0; language n follows at + n
    static final int CHUNK_STRINGS = 9;
    /**
     * These index sprites in the order the constructor builds them (font, buttons, tiles,
     * animation), so layout column 5 value 1 picks the button sheet.
     */
    static final int SPRITE_FONT = 0;
    static final int SPRITE_TILES = 2;
    static final int SPRITE_ANIMATION = 3;
    static final int MENU_TABLE = 2;
    static final int HUD_TABLE = 26;
    /**
     * Pixels the map moves per frame for each held direction key.
     */
    static final int SCROLL_STEP = 10;
    static AnimationPlayer hero;

    static final class Level
    {
        int mode;
    }

    GameState(Object app, Object display)
    {
        super(app, display);
        // The pack must be open before any chunk read below, since every chunk is read from it.
        ensureOpen(PACK);
        // AnimationPlayer reads the MIME types through getTextAt before it makes a player
        loadTextArchive("/mime");
        layouts = (short[][][])loadChunkObject(CHUNK_LAYOUTS);
        sprites = new SpriteSheet[] {loadSprite(CHUNK_FONT), loadSprite(CHUNK_BUTTONS), loadSprite(CHUNK_TILES), loadSprite(CHUNK_ANIMATION)};
        sprites[SPRITE_FONT].setGlyphTable((short[])loadChunkObject(CHUNK_GLYPHS));
        // The map chunks are read now but used only after initSlots has sized the slots to the
        // screen.
        byte[] mapSize = readChunkBytes(CHUNK_MAP_SIZE);
        byte[] map = readChunkBytes(CHUNK_MAP);
        AnimationPlayer.initArrays();
        AnimationPlayer.loadSound(PACK, SOUND);
        int language = getLocaleIndex();
        // Falls back to language 0 when the locale's chunk is missing, e.g. locale index 3 with no
        // chunk 12 loads chunk 9.
        if(language != 0 && readChunkBytes(CHUNK_STRINGS + language) == null)
            language = 0;
        loadStringChunk(PACK, CHUNK_STRINGS + language);
        AnimationPlayer.initSlots(Screen.width, Screen.height);
        AnimationPlayer.loadLayer(0, mapSize, map, null, sprites[SPRITE_TILES], 0, 0);
        // Starts the hero at the screen centre, 400,240.
        hero = new AnimationPlayer(sprites[SPRITE_ANIMATION], Screen.width / 2, Screen.height / 2);
        // String ids of the menu rows; updateMenu treats 284 as exit and any other id as start.
        menuItems = new int[] {111, 284};
        itemCount = menuItems.length;
        visibleRows = itemCount;
        selectedItem = -1;
        state = 6;
    }

    private static SpriteSheet loadSprite(int chunk)
    {
        SpriteSheet sheet = new SpriteSheet();
        sheet.load(readChunkBytes(chunk));
        return sheet;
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

    /**
     * n / 2 picks the row, so ids 0 and 1 share row 0; the pause id 10 reads row 5.
     */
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
        // Java takes the shift count mod 32, so i = 33 tests bit 1; a mask of 5 unlocks 0 and 2.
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

    // The pointer callbacks also hand the point to TouchMenu
    protected void h(int x, int y)
    {
        super.h(x, y);
        TouchMenu.getInstance(this).onPress(x, y);
    }

    protected void i(int x, int y)
    {
        super.i(x, y);
        TouchMenu.getInstance(this).onDrag(x, y);
    }

    protected void g(int x, int y)
    {
        super.g(x, y);
        TouchMenu.getInstance(this).onRelease(x, y);
    }

    void update()
    {
        // TouchMenu updates ahead of the key reads in updateMenu and updatePlay.
        TouchMenu.getInstance(this).update();
        if(state == 6)
            updateMenu();
        else
            updatePlay();
        // Runs after the state step, so a sound that fire queues is handled in the same frame.
        AnimationPlayer.updateChannels();
        a.a.b.p g = screenGraphics;
        // State is read again, so the screen a key just switched to is the one drawn.
        if(state == 6)
            drawMenu(g);
        else
            drawPlay(g);
    }

    // The menu row the keys act on and the mark shows: none selected counts as the first row
    private static int selectedRow()
    {
        return selectedItem < 0 ? 0 : selectedItem;
    }

    // Main menu: up/down move the selection, fire opens it
    private void updateMenu()
    {
        int row = selectedRow();
        if(isKeyPressed(1))
            selectedItem = (row + itemCount - 1) % itemCount;
        else
        if(isKeyPressed(2))
            selectedItem = (row + 1) % itemCount;
        else
        if(isKeyPressed(5))
        {
            if(menuItems[row] == 284)
            {
                // Sets the same run state as destroyApp.
                runState = -1;
            } else
            {
                previousState = state;
                state = 17;
                // The hero animation restarts from frame 0 each time play is entered.
                restartAnimation();
            }
        }
    }

    private void drawMenu(a.a.b.p g)
    {
        g.setColor(0x101018);
        fillRect(g, 0, 0, Screen.width, Screen.height);
        int row = selectedRow();
        for(int k = 0; k < itemCount; k++)
        {
            short[] element = layouts[MENU_TABLE][k];
            drawElement(g, element);
            // Centres the label in its box: the exit row at 257,230, 285x80, gives 399,270.
            sprites[SPRITE_FONT].drawTextAt(g, getString(menuItems[k]), element[2] + element[6] / 2, element[3] + element[7] / 2, 3);
            if(k == row)
            {
                g.setColor(0xffff00);
                // The highlight begins 4 px above and left of the box and is 7 px wider and taller
                // than it.
                drawRect(g, element[2] - 4, element[3] - 4, element[6] + 7, element[7] + 7);
            }
        }
    }

    // Play: the direction keys scroll the map, fire plays the sound and restarts the animation,
    // the left soft key goes back to the menu
    private void updatePlay()
    {
        if(isKeyPressed(18))
        {
            previousState = state;
            state = 6;
            // Returning skips scrolling and the hero this frame.
            return;
        }
        if(isKeyPressed(5))
        {
            AnimationPlayer.playSound(0, SOUND, 1, 1);
            restartAnimation();
        }
        // Opposite keys cancel: holding 3 and 4 together gives 0.
        int dx = (isKeyDown(4) ? SCROLL_STEP : 0) - (isKeyDown(3) ? SCROLL_STEP : 0);
        int dy = (isKeyDown(2) ? SCROLL_STEP : 0) - (isKeyDown(1) ? SCROLL_STEP : 0);
        // Entries 13 and 14 of layer 0's state are read as its current scroll, and the step is
        // added to them.
        AnimationPlayer.setScroll(0, AnimationPlayer.states[0][13] + dx, AnimationPlayer.states[0][14] + dy);
        hero.advance(frameDeltaMs);
    }

    private void drawPlay(a.a.b.p g)
    {
        // The map is drawn first, then the hero, then the buttons, so the buttons end up on top.
        AnimationPlayer.drawLayer(g, 0, 0, 0);
        hero.draw();
        // the buttons TouchMenu lays out here: the pad (0), action (2) and pause (10)
        drawElement(g, layouts[HUD_TABLE][0]);
        drawElement(g, layouts[HUD_TABLE][1]);
        drawElement(g, layouts[HUD_TABLE][5]);
    }

    private static void restartAnimation()
    {
        hero.play(0, 1);
        // The frame is reset after play so the restart begins at frame 0.
        hero.setFrame(0);
    }

    // Draws a layout element's sprite frame (columns 5 and 8) at its position
    private static void drawElement(a.a.b.p g, short[] element)
    {
        sprites[element[5]].drawCells(g, element[8], element[2], element[3], 0, 0, 0);
    }
}
