package com.solsatra.android.GAND.GloftTDKM.S800x480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import a.a.b.l;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

// The two screens, started as the launcher starts the game, keys sent through the canvas callbacks
public class GameScreensTest
{
    /**
     * The codes the Launcher sends for the arrow keys, Enter and F1.
     */
    static final int UP = 19;
    static final int DOWN = 20;
    static final int LEFT = 21;
    static final int RIGHT = 22;
    static final int FIRE = 23;
    static final int LEFT_SOFT = -6;
    static final int WHITE = 0xffffffff;
    // menu colours: screen background, row frame 10, selection mark
    static final int BACKGROUND = 0xff101018;
    static final int ROW = 0xff303040;
    static final int MARK = 0xffffff00;

    static int pixel(a.a.b.q image, int x, int y)
    {
        return GLLibDrawingTest.pixels(image, x, y, 1, 1)[0];
    }

    // true when (x, y) is the top-left pixel of a white glyph box
    static boolean glyphCorner(a.a.b.q image, int x, int y)
    {
        // Reads the pixels left of and above (x, y), so call it with x and y of at least 1.
        return pixel(image, x, y) == WHITE && pixel(image, x - 1, y) != WHITE && pixel(image, x, y - 1) != WHITE;
    }

    // a key shows on the next frame; it is released on the one after
    static void press(l display, int key)
    {
        GLLib.instance.f(key);
        StartTest.frames(display, 1);
        GLLib.instance.g(key);
        // Two frames in all: the caller goes on after the frame that saw the release.
        StartTest.frames(display, 1);
    }

    static l startPlay()
    {
        l display = StartTest.start(new GameMIDlet());
        press(display, FIRE);
        // 17 is the state the play screen runs in; the menu runs in 6.
        assertEquals(17, GameState.state);
        return display;
    }

    @Test
    public void menuDrawsItsRowsInTheSpriteFontAndMarksTheFirst()
    {
        l display = StartTest.start(new GameMIDlet());
        a.a.b.q screen = display.getScreen();
        // "Play" (64 px) centred in row 257,130,285x80: text from x 367, line box from y 156;
        // a capital's box starts 2 px right and 4 px down of that
        assertTrue(glyphCorner(screen, 369, 160));
        // the gap between two glyphs (advance 16, box 12) shows the row frame
        assertEquals(ROW, pixel(screen, 382, 170));
        // "Exit" in the row 100 px lower
        assertTrue(glyphCorner(screen, 369, 260));
        // the mark is drawn 4 px outside the selected row
        assertEquals(MARK, pixel(screen, 253, 170));
        // At the same x beside the Exit row there is no mark while Play is selected.
        assertEquals(BACKGROUND, pixel(screen, 253, 270));
    }

    @Test
    public void downAndFireOnExitEndTheGame()
    {
        GameMIDlet midlet = new GameMIDlet();
        l display = StartTest.start(midlet);
        press(display, DOWN);
        assertEquals(1, GameState.selectedItem);
        // The mark has moved to the Exit row and left the Play row.
        assertEquals(MARK, pixel(display.getScreen(), 253, 270));
        assertEquals(BACKGROUND, pixel(display.getScreen(), 253, 170));
        // Fire is not released: the press alone ends the game.
        GLLib.instance.f(FIRE);
        StartTest.frames(display, 1);
        // The frame that sees Fire sets the run state to -1 but does not destroy the midlet yet.
        assertEquals(-1, GLLib.runState);
        assertFalse(midlet.destroyed);
        // the next frame of the loop calls the platform's destroy and stops
        StartTest.frames(display, 1);
        assertTrue(midlet.destroyed);
        // step checks only the queue, so false means no further frame was queued.
        assertFalse(display.step());
    }

    @Test
    public void fireOnPlayOpensThePlayScreen()
    {
        l display = startPlay();
        // The state it came from is the menu's.
        assertEquals(6, GameState.previousState);
        a.a.b.q screen = display.getScreen();
        // the animation's first frame, a red square centred on the screen
        assertEquals(0xffe04040, pixel(screen, 400, 240));
        // HUD action button (frame 3) at 690,370 and pause button (frame 7) at 10,10
        assertEquals(0xffc03030, pixel(screen, 740, 420));
        assertEquals(0xff808080, pixel(screen, 50, 40));
    }

    @Test
    public void directionKeysScrollTheLayerUntilItsEdges()
    {
        l display = startPlay();
        a.a.b.q screen = display.getScreen();
        // 10 px a frame; 85 frames reach either far edge from anywhere
        GLLib.instance.f(RIGHT);
        GLLib.instance.f(DOWN);
        // Horizontal needs 799 / 10, so 80 frames, vertical 479 / 10, so 48; 85 covers both.
        StartTest.frames(display, 85);
        // map 1600x960, view 800x480: the scroll stops 1 px short of the far edge
        assertEquals(799, AnimationPlayer.states[0][13]);
        assertEquals(479, AnimationPlayer.states[0][14]);
        // screen 400,100 = map 1199,579: the right border column of a dirt tile (29, 14)
        assertEquals(0xff6c4c2c, pixel(screen, 400, 100));
        GLLib.instance.g(RIGHT);
        GLLib.instance.g(DOWN);
        GLLib.instance.f(LEFT);
        GLLib.instance.f(UP);
        // Right and down are released and left and up pressed before the same frame.
        StartTest.frames(display, 1);
        GLLib.instance.g(LEFT);
        GLLib.instance.g(UP);
        StartTest.frames(display, 1);
        // The two frames together moved 10 px on each axis, so the frame of the release does not
        // scroll.
        assertEquals(789, AnimationPlayer.states[0][13]);
        assertEquals(469, AnimationPlayer.states[0][14]);
        // now map 1189,569: inside that tile, its fill
        assertEquals(0xff8c6c3c, pixel(screen, 400, 100));
    }

    @Test
    public void fireInPlayStartsTheSoundAndRestartsTheAnimation() throws InterruptedException
    {
        l display = startPlay();
        // a frame lasts 3 x 66 ms: after 250 ms the next frame steps to frame 1
        Thread.sleep(250);
        // 250 ms is past one frame's 198 ms and short of two frames' 396 ms.
        StartTest.frames(display, 2);
        assertEquals(1, GameState.hero.frameIndex);
        assertFalse(AnimationPlayer.isChannelPlaying(0));
        // Fire goes in while frame 1 shows; the next frame restarts at frame 0 and starts channel
        // 0.
        GLLib.instance.f(FIRE);
        StartTest.frames(display, 1);
        assertTrue(AnimationPlayer.isChannelPlaying(0));
        assertEquals(GameState.SOUND, AnimationPlayer.getChannelSound(0));
        assertEquals(0, GameState.hero.frameIndex);
        assertFalse(GameState.hero.isFinished());
        GLLib.instance.g(FIRE);
    }

    @Test
    public void theAnimationStepsWithTimeAndFinishesAfterItsFramesOnce() throws InterruptedException
    {
        l display = StartTest.start(new GameMIDlet());
        // fire on Play starts the animation once
        long start = System.currentTimeMillis();
        press(display, FIRE);
        List<Integer> shown = new ArrayList<Integer>();
        // At most 30 x 100 ms = 3 s, well past the 792 ms the animation takes.
        for(int i = 0; i < 30 && !GameState.hero.isFinished(); i++)
        {
            // 100 ms is shorter than one animation frame's 198 ms, so no frame is missed from the
            // list.
            Thread.sleep(100);
            StartTest.frames(display, 1);
            int frame = GameState.hero.frameIndex;
            // Comparing an Integer with an int unboxes it, so this compares values, not
            // references.
            if(shown.isEmpty() || shown.get(shown.size() - 1) != frame)
                shown.add(frame);
        }
        assertTrue(GameState.hero.isFinished());
        assertEquals(Arrays.asList(0, 1, 2, 3), shown);
        // 4 frames x 3 x 66 ms
        assertTrue(System.currentTimeMillis() - start >= 792);
    }

    @Test
    public void leftSoftKeyReturnsToTheMenu()
    {
        l display = startPlay();
        GLLib.instance.f(LEFT_SOFT);
        StartTest.frames(display, 1);
        assertEquals(6, GameState.state);
        assertEquals(17, GameState.previousState);
        // The Play glyph is drawn again at the same corner.
        assertTrue(glyphCorner(display.getScreen(), 369, 160));
    }
}
