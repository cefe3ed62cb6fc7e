package com.solsatra.android.GAND.GloftTDKM.S800x480;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import a.a.b.l;
import a.a.b.p;
import a.a.b.q;
import java.lang.reflect.Method;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// GLLib's effects and drawing helpers on stand-in images, from the state the start path makes.
// Alpha cases draw over white with channels of 0 or 255, so the stand-in's blend is exact:
// alpha 128 gives 128/255 of the colour plus 127/255 of the white.
public class GLLibDrawingTest
{
    /**
     * Opaque white and black as ARGB reads them back; a new image reads as all white.
     */
    static final int W = 0xffffffff;
    static final int K = 0xff000000;
    private l display;

    @Before
    public void start()
    {
        display = StartTest.start(new GameMIDlet());
    }

    @After
    public void effectsOff()
    {
        GLLib.effectMask = 0;
        // Both masks are static; if left set, an effect would change the next case's drawing.
        GLLib.pendingMask = 0;
    }

    static int[] pixels(q image, int x, int y, int w, int h)
    {
        int[] out = new int[w * h];
        image.a(out, 0, w, x, y, w, h);
        return out;
    }

    // Draws ARGB pixels through the active effects as SpriteSheet draws a frame, then clears the
    // per-draw effect bits as AnimationPlayer.draw does.
    static void drawSprite(p g, int[] argb, int x, int y, int w, int h, boolean transparent)
    {
        int[] out = GLLib.applyEffects(g, argb, x, y, w, h, 0, transparent, false, true);
        // A null result means there is nothing to draw.
        if(out != null)
            GLLib.drawPixels(g, out, 0, GLLib.pixelWidth, x, y, GLLib.pixelWidth, GLLib.pixelHeight, GLLib.useAlpha, GLLib.useAlpha, 0);
        // 0x1f7e0 is bits 5..10 and 12..16; bits 0..4 and 11 stay set.
        GLLib.effectMask &= ~0x1f7e0;
    }

    @Test
    public void scale200DoublesTheDrawnSize()
    {
        q image = q.a(8, 8);
        int r = 0xffff0000;
        int g = 0xff00ff00;
        int b = 0xff0000ff;
        GLLib.setEffectActive(13, true);
        // Level 200 makes each source pixel a 2x2 block.
        GLLib.setScaleLevel(200);
        // Drawn at 1,2 and read from 0,1, so the white border shows that nothing spills outside
        // the block.
        drawSprite(image.getGraphics(), new int[] {r, g, b, K}, 1, 2, 2, 2, false);
        assertEquals(4, GLLib.drawnWidth);
        assertArrayEquals(new int[]
        {
            W, W, W, W, W, W,
            W, r, r, g, g, W,
            W, r, r, g, g, W,
            W, b, b, K, K, W,
            W, b, b, K, K, W,
            W, W, W, W, W, W,
        }, pixels(image, 0, 1, 6, 6));
    }

    @Test
    public void alphaSetsTheLevelAndKeepsTransparentPixels()
    {
        q image = q.a(4, 1);
        // as AnimationPlayer.draw sets it
        GLLib.setEffectActive(12, false);
        GLLib.effectParams[12][1] = 128;
        drawSprite(image.getGraphics(), new int[] {0xffff0000, 0x00ff0000, K}, 0, 0, 3, 1, true);
        // For red at 128 over white, red stays 255 and green and blue become 127 (0x7f). The
        // transparent pixel leaves the white, black gives 0x7f grey, and column 3 lies outside the
        // draw.
        assertArrayEquals(new int[] {0xffff7f7f, W, 0xff7f7f7f, W}, pixels(image, 0, 0, 4, 1));
    }

    @Test
    public void grayscaleSpreadsRedFullyOrByLevel()
    {
        q image = q.a(2, 1);
        p g = image.getGraphics();
        // defaults: level 0 (all grey), source alpha kept
        GLLib.setEffectActive(9, true);
        // At level 0, green and blue both take red's 0x12.
        drawSprite(g, new int[] {0xff123456}, 0, 0, 1, 1, false);
        // The helper cleared effect 9 after the first draw, so it is set again here.
        GLLib.setEffectActive(9, true);
        GLLib.effectParams[9][2] = 128;
        drawSprite(g, new int[] {0xff123456}, 1, 0, 1, 1, false);
        // level 128: green and blue go half way to red, 0x34 -> 0x12 + (0x22 * 128 >> 8) = 0x23, 0x56 -> 0x34
        assertArrayEquals(new int[] {0xff121212, 0xff122334}, pixels(image, 0, 0, 2, 1));
    }

    @Test
    public void fadeOverlaySmearsTheBackBufferOntoTheScreen()
    {
        GLLib.setEffectActive(0, true);
        // strength 64 of 128: each pixel goes half way to the running colour: 7f, 3f, 1f...
        GLLib.effectParams[0][2] = 64 << 10;
        p back = GLLib.backGraphics;
        // Top-down. The 50000-int scratch buffer holds 62 rows of 800, batches are 61 rows: the
        // running colour carries from row 60 into row 61.
        back.setColor(0);
        back.q(0, 0, 800, 480);
        back.setColor(0xffffff);
        back.q(798, 60, 1, 1);
        GLLib.drawFadeOverlay(back);
        assertArrayEquals(new int[] {K, 0xff7f7f7f, 0xff3f3f3f}, pixels(GLLib.backBuffer, 797, 60, 3, 1));
        // The running colour wraps from x 799 of row 60 to x 0 of row 61.
        assertArrayEquals(new int[] {0xff1f1f1f, 0xff0f0f0f, 0xff070707}, pixels(GLLib.backBuffer, 0, 61, 3, 1));
        // Bottom-up: the first batch starts at row 480 - 61 = 419, the smear runs back into row 418.
        back.setColor(0);
        back.q(0, 0, 800, 480);
        back.setColor(0xffffff);
        back.q(1, 419, 1, 1);
        // Setting param 0 to 1 selects the bottom-up direction.
        GLLib.effectParams[0][0] = 1;
        GLLib.drawFadeOverlay(back);
        assertArrayEquals(new int[] {0xff3f3f3f, 0xff7f7f7f, K}, pixels(GLLib.backBuffer, 0, 419, 3, 1));
        // Bottom-up, the run also goes leftward: from x 1 of row 419 back to x 799 of row 418.
        assertArrayEquals(new int[] {0xff070707, 0xff0f0f0f, 0xff1f1f1f}, pixels(GLLib.backBuffer, 797, 418, 3, 1));
        // with the effect on, a frame draws the menu into the back buffer and then shows the buffer
        p screen = display.getScreen().getGraphics();
        screen.setColor(0xffffff);
        screen.q(0, 0, 800, 480);
        StartTest.frames(display, 1);
        // 0x101018 is the colour drawMenu clears with.
        assertArrayEquals(new int[] {0xff101018}, pixels(GLLib.backBuffer, 0, 0, 1, 1));
        assertArrayEquals(pixels(GLLib.backBuffer, 0, 0, 800, 480), pixels(display.getScreen(), 0, 0, 800, 480));
    }

    @Test
    public void gradientRunsAcrossOrDownAndSwapsColours()
    {
        // fillGradientRect draws on screenGraphics: after a frame, the display's screen.
        // 4 steps of 255 / 4 = 63.75 red, truncated: 00 3f 7f bf ff.
        q screen = display.getScreen();
        GLLib.screenGraphics.setColor(0xffffff);
        GLLib.screenGraphics.q(0, 0, 800, 480);
        int[] reds = {K, 0xff3f0000, 0xff7f0000, 0xffbf0000, 0xffff0000};
        // 8: left to right
        GLLib.fillGradientRect(10, 10, 5, 2, K, 0xffff0000, 8);
        int[] across = new int[18];
        Arrays.fill(across, W);
        System.arraycopy(reds, 0, across, 0, 5);
        System.arraycopy(reds, 0, across, 6, 5);
        assertArrayEquals(across, pixels(screen, 10, 10, 6, 3));
        // 16: top to bottom, colours swapped, so the end colour is on top
        GLLib.fillGradientRect(20, 10, 2, 5, K, 0xffff0000, 16);
        int[] down = new int[18];
        Arrays.fill(down, W);
        for(int i = 0; i < 5; i++)
            down[i * 3] = down[i * 3 + 1] = reds[4 - i];
        assertArrayEquals(down, pixels(screen, 20, 10, 3, 6));
    }

    @Test
    public void antialiasedRectDrawsEachOutlinePixelOnce()
    {
        q image = q.a(8, 7);
        // A 5 x 4 rectangle at 1,1 covers x 1..6 and y 1..5, one pixel more each way, as drawRect
        // does.
        GLLib.drawAntialiasedRect(image.getGraphics(), 1, 1, 5, 4, K);
        // an outline pixel gets alpha 255 * (255 << 16) >>> 24 = 254, so 1/255 of the white shows;
        // the other pixel of each pair gets alpha 0
        int o = 0xff010101;
        assertArrayEquals(new int[]
        {
            W, W, W, W, W, W, W, W,
            W, o, o, o, o, o, o, W,
            W, o, W, W, W, W, o, W,
            W, o, W, W, W, W, o, W,
            W, o, W, W, W, W, o, W,
            W, o, o, o, o, o, o, W,
            W, W, W, W, W, W, W, W,
        }, pixels(image, 0, 0, 8, 7));
    }

    @Test
    public void fillRectAlphaTilesTheColourOverTheRect()
    {
        q image = q.a(150, 4);
        p g = image.getGraphics();
        GLLib.setArgbColor(0x80ff0000);
        // 140 wide: two 128-pixel tiles, clipped to the rect
        GLLib.fillRectAlpha(g, 5, 1, 140, 2);
        int[] expected = new int[150 * 4];
        Arrays.fill(expected, W);
        for(int y = 1; y < 3; y++)
            Arrays.fill(expected, y * 150 + 5, y * 150 + 145, 0xffff7f7f);
        assertArrayEquals(expected, pixels(image, 0, 0, 150, 4));
        // After the tiles the clip is back to the image's full 150-pixel width.
        assertEquals(150, GLLib.getClipWidth(g));
    }

    @Test(timeout = 10000)
    public void targetModeDrawsIntoThePixelArray() throws Exception
    {
        // SpriteSheet.renderFrameRGB draws a frame into an int[] through setTarget(buffer, w, h, 2)
        Method setTarget = SpriteSheet.class.getDeclaredMethod("setTarget", int[].class, int.class, int.class, int.class);
        setTarget.setAccessible(true);
        int[] target = new int[10 * 6];
        q image = q.a(10, 6);
        p g = image.getGraphics();
        setTarget.invoke(null, target, 10, 6, 2);
        try
        {
            g.setColor(0x123456);
            GLLib.fillRect(g, 1, 1, 3, 2);
            g.setColor(0xabcdef);
            GLLib.drawRect(g, 5, 0, 3, 2);
            GLLib.drawLine(g, 6, 5, 9, 4);
            // its box overlaps the target, the line passes above the corner: nothing is drawn
            GLLib.drawLine(g, -5, 3, 3, -5);
            // half white: blended over the fill, copied where the target is empty
            GLLib.drawPixels(g, new int[] {0x80ffffff, 0x80ffffff}, 0, 2, 3, 2, 2, 1, true, true, 0);
        }
        finally
        {
            // Cleared in finally because the target is static and would capture later drawing.
            setTarget.invoke(null, null, 0, 0, 2);
        }
        int a = 0xff123456;
        int b = 0xffabcdef;
        // 0x12 + (0xed * 128 >> 8) = 0x88, 0x34 + 0x65 = 0x99, 0x56 + 0x54 = 0xaa
        int m = 0xff8899aa;
        int t = 0x80ffffff;
        // fillRect 3 x 2 fills exactly 3 x 2 pixels, while drawRect 3 x 2 covers 4 x 3.
        assertArrayEquals(new int[]
        {
            0, 0, 0, 0, 0, b, b, b, b, 0,
            0, a, a, a, 0, b, 0, 0, b, 0,
            0, a, a, m, t, b, b, b, b, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, b, b,
            0, 0, 0, 0, 0, 0, b, b, 0, 0,
        }, target);
        // a region past the right and bottom edges reads what lies inside, in place
        int[] region = new int[8];
        // This reads rows 4..5 and columns 8..11 of a 10-wide target; only columns 8 and 9 exist,
        // and they keep their offsets in the region.
        SpriteSheet.copyRegion(target, 10, 6, region, 0, 4, 8, 4, 4, 2);
        assertArrayEquals(new int[] {b, b, 0, 0, 0, 0, 0, 0}, region);
        int[] white = new int[60];
        Arrays.fill(white, W);
        // In target mode only the array is drawn into, so the image stays white.
        assertArrayEquals(white, pixels(image, 0, 0, 10, 6));
    }
}
