package com.solsatra.android.GAND.GloftTDKM.S800x480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import a.a.b.l;
import org.junit.Before;
import org.junit.Test;

// Touches sent through the canvas callbacks, as the launcher sends them, reach TouchMenu, which
// turns them into the game's keys (GLLib indices: 4 right, 5 fire, 18 left soft key)
public class TouchTest
{
    private l display;
    private GLLib game;

    @Before
    public void startGame()
    {
        display = StartTest.start(new GameMIDlet());
        game = GLLib.instance;
        // 6 is the menu's state, before any touch.
        assertEquals(6, GameState.state);
    }

    // Fire key from the menu: the first row (Play) opens the play screen
    private void play()
    {
        GameScreensTest.press(display, GameScreensTest.FIRE);
        assertEquals(17, GameState.state);
    }

    @Test
    public void tapOnPlayRowSelectsItAndFiresIt()
    {
        // 400, 170 lies in the Play row, x 257..541, y 130..209.
        game.h(400, 170);
        StartTest.frames(display, 3);
        // The touch-down selects the row but does not fire it.
        assertEquals(0, GameState.selectedItem);
        assertEquals(6, GameState.state);
        // a drag along the row does not fire it; the lift does
        game.i(420, 175);
        StartTest.frames(display, 2);
        assertEquals(6, GameState.state);
        game.g(420, 175);
        StartTest.frames(display, 2);
        // The lift sends fire, index 5, which opens the play screen.
        assertTrue(GLLib.isKeyPressed(5));
        assertEquals(17, GameState.state);
    }

    @Test
    public void tapOnPauseInPlayReturnsToMenu()
    {
        play();
        // 50, 40 lies on the pause button drawn at 10, 10.
        game.h(50, 40);
        StartTest.frames(display, 3);
        // Holding the button does nothing yet; the lift leaves play.
        assertEquals(17, GameState.state);
        game.g(50, 40);
        StartTest.frames(display, 2);
        assertEquals(6, GameState.state);
    }

    @Test
    public void heldActionButtonPressesFireOnceAndReleasesItOnLift()
    {
        play();
        game.h(740, 420);
        int presses = 0;
        // Six frames with the finger still down, and the press must count on one of them only.
        for(int f = 0; f < 6; f++)
        {
            StartTest.frames(display, 1);
            if(GLLib.isKeyPressed(5))
                presses++;
        }
        assertEquals(1, presses);
        assertTrue(GLLib.isKeyDown(5));
        game.g(740, 420);
        StartTest.frames(display, 2);
        assertTrue(GLLib.isKeyReleased(5));
        assertFalse(GLLib.isKeyDown(5));
    }

    @Test
    public void padHoldsRightReleasesInDeadZoneAndPressesAgainOnReturn()
    {
        play();
        // centre (130, 350)
        game.h(230, 350);
        StartTest.frames(display, 2);
        assertTrue(GLLib.isKeyPressed(4));
        StartTest.frames(display, 2);
        assertTrue(GLLib.isKeyDown(4));
        // 29 px right and below: inside the dead zone
        game.i(159, 379);
        StartTest.frames(display, 2);
        // Entering the dead zone releases right without a lift.
        assertTrue(GLLib.isKeyReleased(4));
        StartTest.frames(display, 1);
        // One frame later right is neither down nor just released.
        assertFalse(GLLib.isKeyDown(4) || GLLib.isKeyReleased(4));
        game.i(230, 350);
        StartTest.frames(display, 2);
        // Moving back out presses right again within the same touch.
        assertTrue(GLLib.isKeyPressed(4));
        game.g(230, 350);
        StartTest.frames(display, 2);
        assertTrue(GLLib.isKeyReleased(4));
        assertFalse(GLLib.isKeyDown(4));
        // 183 px right and 1 up, near the pad's edge: still right, its slope squared fits an int
        game.h(313, 349);
        StartTest.frames(display, 2);
        assertTrue(GLLib.isKeyPressed(4));
    }

    @Test
    public void touchOutsideEveryButtonAndRowSendsNothing()
    {
        // left of the Play row, level with it
        touchSendsNothing(100, 170);
        assertEquals(-1, GameState.selectedItem);
        assertEquals(6, GameState.state);
        play();
        // right of the pad's touch area, left of the action button
        touchSendsNothing(400, 350);
        assertEquals(17, GameState.state);
    }

    private void touchSendsNothing(int x, int y)
    {
        // The finger is down for frames 0..2 and lifted before frame 3, so both the hold and the
        // lift are checked.
        game.h(x, y);
        for(int f = 0; f < 6; f++)
        {
            if(f == 3)
                game.g(x, y);
            StartTest.frames(display, 1);
            // Both give -1 when no key is held or just released.
            assertEquals(-1, GLLib.findHeldKey());
            assertEquals(-1, GLLib.findJustReleasedKey());
        }
    }
}
