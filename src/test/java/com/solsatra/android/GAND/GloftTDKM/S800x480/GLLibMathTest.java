package com.solsatra.android.GAND.GloftTDKM.S800x480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

// GLLib's 8.8 fixed-point math (256 is 1.0, 256 angle steps a turn), with the table the start path fills
public class GLLibMathTest
{
    @Before
    public void start()
    {
        StartTest.start(new GameMIDlet());
    }

    @Test
    public void fixedSinReadsTheTableInEachQuarter()
    {
        assertEquals(0, GLLib.fixedSin(0));
        assertEquals(256, GLLib.fixedSin(64));
        assertEquals(0, GLLib.fixedSin(128));
        assertEquals(-256, GLLib.fixedSin(192));
        // sin(a * 2pi / 256) * 256: 62.2, 162.4, -131.6, -251.1
        assertEquals(62, GLLib.fixedSin(10));
        assertEquals(162, GLLib.fixedSin(100));
        // -131.6 becomes -132: the table rounds to the nearest value, not towards zero.
        assertEquals(-132, GLLib.fixedSin(150));
        assertEquals(-251, GLLib.fixedSin(200));
        // a negative angle is a turn less (-100 is 156), a whole turn more reads the same entry
        assertEquals(-162, GLLib.fixedSin(-100));
        assertEquals(62, GLLib.fixedSin(266));
    }

    @Test
    public void fixedCotIsMaxWhereTheSineIsZero()
    {
        // No division by zero: where the sine is 0, at 0 and 128, the result is the largest int.
        assertEquals(Integer.MAX_VALUE, GLLib.fixedCot(0));
        assertEquals(Integer.MAX_VALUE, GLLib.fixedCot(128));
        // (181 << 8) / 181; cos/sin falls below zero in the second quarter: (-74 << 8) / 245
        assertEquals(256, GLLib.fixedCot(32));
        assertEquals(-77, GLLib.fixedCot(76));
    }

    @Test
    public void fixedAtan2OnTheAxesAndInEveryOctant()
    {
        int[][] cases =
        {
            // x, y, angle
            {5, 0, 0}, {0, 5, 64}, {-5, 0, 128}, {0, -5, 192},
            {10, 10, 32}, {-10, 10, 96}, {-10, -10, 160}, {10, -10, 224},
            // atan(1/2) is 18.9 steps: the table holds the step below it, mirrored into each octant
            {100, 50, 18}, {50, 100, 46}, {-50, 100, 82}, {-100, 50, 110},
            {-100, -50, 146}, {-50, -100, 174}, {50, -100, 210}, {100, -50, 238},
            // atan(1/16) is 2.5 steps, atan(3/4) 26.2
            {160, 10, 2}, {40, 30, 26},
        };
        for(int[] c : cases)
            assertEquals("atan2 of " + c[0] + ", " + c[1], c[2], GLLib.fixedAtan2(c[0], c[1]));
    }

    @Test
    public void fixedPointOperationsRoundToNearest()
    {
        // 384 is 1.5, and a half rounds up.
        assertEquals(2, GLLib.roundFixed(384));
        assertEquals(1, GLLib.roundFixed(383));
        // -1.5 rounds up as well
        assertEquals(-1, GLLib.roundFixed(-384));
        assertEquals(768, GLLib.multiplyFixed(384, 512));
        // 1/256 * 1/2: half a step rounds up, less rounds down
        assertEquals(1, GLLib.multiplyFixed(1, 128));
        assertEquals(0, GLLib.multiplyFixed(1, 127));
        // 256.0 * 256.0: the product needs more than 32 bits
        assertEquals(1 << 24, GLLib.multiplyFixed(1 << 16, 1 << 16));
        assertEquals(128, GLLib.divideFixed(256, 512));
        // 1/3 and 2/3 are 85.3 and 170.7 steps
        assertEquals(85, GLLib.divideFixed(1, 3));
        assertEquals(171, GLLib.divideFixed(2, 3));
    }

    @Test
    public void segmentIntersectCrossingApartAndParallel()
    {
        assertEquals(1, GLLib.segmentIntersect(0, 0, 10, 10, 0, 10, 10, 0));
        assertEquals(5, GLLib.intersectX);
        assertEquals(5, GLLib.intersectY);
        // crosses y = 0 at x = 3 2/3: rounded, not truncated
        assertEquals(1, GLLib.segmentIntersect(0, 0, 10, 0, 3, -2, 4, 1));
        assertEquals(4, GLLib.intersectX);
        assertEquals(0, GLLib.intersectY);
        // bounding boxes apart; boxes overlapping but the segments miss
        assertEquals(0, GLLib.segmentIntersect(0, 0, 1, 1, 5, 0, 6, 1));
        assertEquals(0, GLLib.segmentIntersect(0, 0, 10, 10, 6, 0, 10, 3));
        // parallel on one line and overlapping (parallel lines apart are caught by the boxes: 0)
        assertEquals(-1, GLLib.segmentIntersect(0, 0, 10, 0, 5, 0, 15, 0));
    }

    @Test
    public void randomRangeGivesMinToMaxExcluded()
    {
        boolean[] seen = new boolean[4];
        // With 400 draws it is very unlikely that any of the four values is missed.
        for(int i = 0; i < 400; i++)
        {
            int value = GLLib.randomRange(3, 7);
            assertTrue("out of range: " + value, value >= 3 && value < 7);
            seen[value - 3] = true;
        }
        assertTrue(seen[0] && seen[1] && seen[2] && seen[3]);
        // A min equal to max returns that value instead of failing.
        assertEquals(5, GLLib.randomRange(5, 5));
    }
}
