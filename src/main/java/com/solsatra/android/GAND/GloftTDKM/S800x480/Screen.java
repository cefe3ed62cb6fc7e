package com.solsatra.android.GAND.GloftTDKM.S800x480;

// The screen's size, as the touch layouts read it.
final class Screen
{
    static final int width = 800;
    static final int height = 480;
    /**
     * The last pixel column and row, 799 and 479, since coordinates start at 0.
     */
    static final int rightX = width - 1;
    static final int bottomY = height - 1;
}
