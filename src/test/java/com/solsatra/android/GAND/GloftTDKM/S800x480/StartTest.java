/*
 * Starts the game's MIDlet as the launcher does, then drives the display's queue by hand instead
 * of running its loop, so each step() call runs one queued runnable on the test thread. start()
 * and frames() are shared by the other test classes. The two tests check that frames advance
 * GLLib's frame time with the game screen shown, and how one key's pressed, down and released
 * states move from frame to frame.
 */
package com.solsatra.android.GAND.GloftTDKM.S800x480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import a.a.b.l;
import org.junit.Test;

public class StartTest
{
    // Starts the game as the launcher does, on the headless display, and runs frames
    static l start(GameMIDlet midlet)
    {
        GLLib.sleepMillis = 0;
        midlet.startApp();
        // getDisplay makes a new display whenever the midlet differs from the active one, so each
        // test starts with an empty queue.
        l display = l.getDisplay(midlet);
        frames(display, 2);
        return display;
    }

    static void frames(l display, int count)
    {
        // step() returns false only when the queue is empty.
        for(int i = 0; i < count; i++)
            assertTrue("the frame loop stopped", display.step());
    }

    @Test
    public void framesRunFromTheStartClass()
    {
        GameMIDlet midlet = new GameMIDlet();
        l display = start(midlet);
        long first = GLLib.lastFrameTime;
        frames(display, 5);
        assertTrue(GLLib.lastFrameTime >= first && first > 0);
        assertEquals(0, GLLib.runState);
        assertTrue(display.et() instanceof GameState);
        assertFalse(midlet.destroyed);
    }

    @Test
    public void keysArePressedHeldAndReleased()
    {
        l display = start(new GameMIDlet());
        GLLib game = GLLib.instance;
        // Key code 52 maps to GLLib key index 3: it reads as pressed on the first frame only,
        // stays down until g(52), then reads as released for exactly one frame.
        game.f(52);
        frames(display, 1);
        assertTrue(GLLib.isKeyPressed(3));
        assertTrue(GLLib.isKeyDown(3));
        frames(display, 1);
        assertFalse(GLLib.isKeyPressed(3));
        assertTrue(GLLib.isKeyDown(3));
        game.g(52);
        frames(display, 1);
        assertTrue(GLLib.isKeyReleased(3));
        assertFalse(GLLib.isKeyDown(3));
        frames(display, 1);
        assertFalse(GLLib.isKeyReleased(3));
        // a soft key lasts one frame: pressed, then released without a key-up
        game.f(-6);
        frames(display, 1);
        assertTrue(GLLib.isKeyPressed(18));
        frames(display, 1);
        assertTrue(GLLib.isKeyReleased(18));
        frames(display, 1);
        assertFalse(GLLib.isKeyDown(18) || GLLib.isKeyReleased(18));
    }
}
