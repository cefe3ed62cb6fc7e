package com.solsatra.android.GAND.GloftTDKM.S800x480;

// Touch input of screen 24; this program has no screen 24, so these stay empty.
final class TouchOverlay
{
    /**
     * A touch routed to these handlers has no effect.
     */
    static void onPress(int x, int y)
    {
    }

    static void onDrag(int x, int y)
    {
    }

    static void onRelease(int x, int y)
    {
    }
}
