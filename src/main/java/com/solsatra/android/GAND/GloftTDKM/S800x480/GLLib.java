/*
 * Runs the game's frame loop and supplies static services for the rest of the game: key and
 * pointer state, fixed-point maths, a reader for chunked data files, string tables, record storage
 * and software pixel effects. The constructor sets runState to -1 and updating to true; initialize
 * then allocates the key arrays, the sine table and the back buffer, and hands this Runnable to
 * host.a. Each run() call performs one step, sleeps toward a 66 ms period and reposts itself,
 * while a(a.a.b.p) turns buffered key and pointer events into per-frame state, measures frame time
 * and calls the subclass's update(). Almost all state is static and shared, and the constructor
 * stores itself in instance. Drawing helpers switch to SpriteSheet's pixel routines whenever
 * SpriteSheet.targetPixels is set, and the bits of effectMask decide how applyEffects and
 * applyEffectsIndexed change pixels before they are drawn.
 */
package com.solsatra.android.GAND.GloftTDKM.S800x480;

import a.a.b.q;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

// Game base library: the main game loop, input handling, and global graphics/data
// utilities shared by all game modules.
public abstract class GLLib extends a.a.b.b
implements Runnable
{
    /**
     * Seeded from the clock in initialize; randomRange is its only reader.
     */
    private static Random random;
    /**
     * Output of segmentIntersect, written only when it returns 1.
     */
    static int intersectX;
    static int intersectY;
    /**
     * Built in initialize with 65 entries; fixedSin indexes it directly, so the trig helpers need
     * initialize to have run.
     */
    static int[] sineTable;
    /**
     * Built by the first fixedAtan2 call: 257 angles indexed by the smaller coordinate over the
     * larger, scaled to 0..256.
     */
    private static int[] atanTable;
    /**
     * Currently open part of the chunked data file; dataName and dataIndex record which file and
     * which part, and openDataStream reuses the stream when both match.
     */
    private static InputStream dataStream;
    private static String dataName;
    private static int dataIndex;
    /**
     * Byte size of part 0 as reported by available() when it was opened; seekToChunk uses it to
     * turn a global offset into a part number and a local offset.
     */
    private static int dataPartSize;
    /**
     * Chunk start offsets from part 0's header; chunk n spans offsets[n] up to offsets[n + 1].
     */
    private static int[] offsets;
    /**
     * Stream read by readArchiveByte and readStreamFully; loadTextArchive swaps it in for its own
     * read and closeDataStream clears it.
     */
    private static InputStream archiveStream;
    /**
     * Selects how openResource gets a stream; ensureStreamOpen sets it to 1, and releaseData drops
     * dataBuffer only in mode 3.
     */
    private static int dataMode;
    private static byte[] dataBuffer;
    private static int dataReadPos;
    /**
     * Read position inside the current part, advanced by the read helpers; seekToChunk compares it
     * with the target to choose between skipping forward and reopening.
     */
    private static int dataPosition;
    /**
     * First byte of the chunk last located by seekToChunk.
     */
    static int chunkTypeByte;
    /**
     * Raw entries of the text archive; loadTextArchive fills it once and getTextAt decodes entries
     * on demand.
     */
    private static byte[][] textChunks;
    static long savedTime;
    /**
     * Maps a chunk number to the string slot its data declared, or -1 when it is not loaded; 80
     * entries, allocated by the first loadStringChunk.
     */
    private static int[] indexMap;
    /**
     * Raw string bytes per slot, kept only until loadChunkStrings has turned them into Strings.
     */
    private static byte[][] chunkData;
    /**
     * Set by pauseGame and cleared by resumeGame; while it is set run() only idles and a(a.a.b.p)
     * returns at once.
     */
    static boolean paused;
    /**
     * -1 before initialize and after any exception in the loop; run() stops reposting itself once
     * it is negative.
     */
    static int runState;
    static long lastFrameTime;
    static boolean dirty;
    static a.a.b.l host;
    /**
     * True while a frame is in progress and from construction until the first run() step;
     * a(a.a.b.p) returns at once while it is set, so frames cannot nest.
     */
    private static boolean updating;
    static a.a.d.d midlet;
    /**
     * Milliseconds since the previous frame, clamped to 0..1000 in a(a.a.b.p).
     */
    static int frameDeltaMs;
    private static long lastTickMs;
    private static int accumulatedMs;
    private static int frameCount;
    /**
     * The most recently constructed GLLib; the constructor stores itself here.
     */
    static GLLib instance;
    // per-key counters: >0 held (1 = just pressed), <0 just released
    private static byte[] keyState;
    /**
     * Counters that the key callbacks write between frames; a(a.a.b.p) copies them into keyState
     * at the start of each frame and then advances them.
     */
    private static byte[] keyNextState;
    /**
     * While positive, each frame counts it down by frameDeltaMs and clears all key state;
     * Integer.MAX_VALUE is never counted down.
     */
    private static int timerMs;
    /**
     * Device key code to keyState index; looked up before dpadKeyMap, and putKeyMapping edits it.
     */
    private static Hashtable keyCodeMap;
    /**
     * Second key code table, consulted only when keyCodeMap has no entry for the code.
     */
    private static Hashtable dpadKeyMap;
    /**
     * Pointer position at the end of the previous dispatchPointerEvents call.
     */
    private static int prevPointerX;
    private static int prevPointerY;
    /**
     * Event flags set by the pointer callbacks and consumed one per frame by
     * dispatchPointerEvents.
     */
    private static boolean pointerPressed;
    private static boolean pointerReleased;
    private static boolean pointerDragged;
    /**
     * Per-slot string tables, 80 slots each: string count, byte offsets into chunkData, and the
     * decoded Strings.
     */
    private static int[] stringCount;
    private static int[][] stringOffsets;
    private static String[][] strings;
    /**
     * Open only between openRecordStore and closeRecordStore within a single read or write.
     */
    private static a.a.e.a_2 recordStore;
    /**
     * Colour and 128x128 tile that setArgbColor builds and fillRectAlpha stamps.
     */
    private static int clearColor;
    private static int[] clearPixels;
    private static q clearTile;
    /**
     * These describe the pixels an effect routine last produced: whether their alpha matters, and
     * their width and height; drawnWidth and drawnHeight hold the size after scaling.
     */
    static boolean useAlpha;
    static int pixelWidth;
    static int drawnWidth;
    static int drawnHeight;
    static int spareCounter;
    static int spareValue;
    /**
     * Area drawFadeOverlay processes; initialize sets it to the screen size.
     */
    static int viewWidth;
    static int viewHeight;
    /**
     * Sum of the ticks passed to advanceEffects.
     */
    static int elapsedTicks;
    /**
     * 1 for the frame of a press, then 4 until another event; 3 on a drag; 2 for the frame of a
     * release, then 0.
     */
    private static int pointerState;
    public static int pointerX;
    public static int pointerY;
    static int pixelHeight;
    /**
     * a(a.a.b.p) points this at backGraphics while a redraw is pending and at the frame's graphics
     * otherwise; advanceEffects also switches it to backGraphics once a redraw becomes pending.
     */
    public static a.a.b.p screenGraphics = null;
    /**
     * initialize resets these to 800x480, so a size reported through a(int, int) before it runs is
     * overwritten.
     */
    static int screenWidth = 800;
    static int screenHeight = 480;
    /**
     * Target period for run(); 66 ms is about 15 steps per second.
     */
    private static int frameIntervalMs = 66;
    /**
     * When 0 or more, run() sleeps this fixed time (yielding for 0) instead of pacing to
     * frameIntervalMs.
     */
    static int sleepMillis = -1;
    /**
     * Size of both key arrays; every index the key maps produce must stay below it.
     */
    private static int keyCount = 25;
    /**
     * Fixed-point angles use 256 units per turn; these are the quarter marks.
     */
    static final int angleQuarter1;
    static final int angleQuarter2;
    static final int angleQuarter3;
    static final int angleQuarter4;
    /**
     * Counts bytes consumed through readStreamByte and readFully.
     */
    private static int streamBytesRead;
    /**
     * Charset getString uses; for "UTF-8" it decodes through decodeUtf8 rather than the String
     * constructor.
     */
    static String textEncoding;
    /**
     * Set by initGraphics; while true, a(a.a.b.p) copies backBuffer to the frame's graphics after
     * update() whenever a redraw is pending.
     */
    static boolean redrawRequested;
    // bit n set when effect n is active
    static int effectMask;
    /**
     * 17 rows of 15 ints, one row per effect number, built by initGraphics and dropped by
     * resetGraphics.
     */
    static int[][] effectParams;
    /**
     * Screen-sized offscreen image and its graphics; frames draw into it while hasPendingRedraw()
     * is true.
     */
    static q backBuffer;
    static a.a.b.p backGraphics;
    /**
     * Bits 0-4 follow effectMask for effects 0 to 4; any set bit, or pendingFlag, makes
     * hasPendingRedraw() true.
     */
    static int pendingMask;
    /**
     * Set by advanceEffects while effect 1's countdown runs, cleared after the back buffer has
     * been handled at the end of a frame.
     */
    private static int pendingFlag;
    /**
     * Time the previous run() sleep ended; the next sleep is shortened by the time spent since.
     */
    private long lastRunMs;

    static
    {
        angleQuarter1 = 64;
        angleQuarter2 = 128;
        angleQuarter3 = 192;
        angleQuarter4 = 256;
        streamBytesRead = 0;
        textEncoding = "UTF-8";
        redrawRequested = false;
        effectMask = 0;
        effectParams = null;
        backBuffer = null;
        backGraphics = null;
        pendingMask = 0;
        pendingFlag = 0;
    }

    /**
     * Does work only while runState is negative, so it runs once after construction. initGraphics
     * comes before runState is set to 0 so that effectParams exists before any frame reads it, and
     * this Runnable is handed to host.a last.
     */
    protected final void initialize()
    {
        if(runState < 0)
        {
            screenWidth = 800;
            screenHeight = 480;
            keyState = new byte[keyCount];
            keyNextState = new byte[keyCount];
            pointerState = 0;
            long now = System.currentTimeMillis();
            if(random == null)
                random = new Random(now);
            else
                random.setSeed(now);
            viewWidth = screenWidth;
            viewHeight = screenHeight;
            // Entry i is sin(i * 2pi / 256) in 8.8, the first quarter of fixedSin's turn.
            sineTable = new int[65];
            for(int i = 0; i < 65; i++)
                sineTable[i] = (int)Math.round(Math.sin(i * Math.PI / 128) * 256);

            initGraphics();
            runState = 0;
            if(host != null)
                host.a((Runnable)this);
        }
    }

    /**
     * Does nothing unless paused. All three clocks restart at now so the first frame after a pause
     * sees a delta near zero rather than the whole pause, and key changes made while paused are
     * discarded.
     */
    protected final void resumeGame()
    {
        if(paused)
        {
            long now = System.currentTimeMillis();
            lastFrameTime = now;
            lastTickMs = now;
            lastRunMs = now;
            paused = false;
            registerHost();
            dirty = true;
            // el() is called here only when no frame is in progress.
            if(!updating)
            {
                el();
            }
            clearKeyStates();
        }
    }

    /**
     * Only the change into the paused state does work; repeat calls return without calling
     * AnimationPlayer.stopAllSafely() again.
     */
    protected static void pauseGame()
    {
        if(!paused)
        {
            paused = true;
            AnimationPlayer.stopAllSafely();
        }
    }

    @Override
    public void A()
    {
        pauseGame();
    }

    @Override
    public void B()
    {
        resumeGame();
    }

    @Override
    public void a(int width, int height)
    {
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * Passes this object to host.a only when host.et() does not already return it, so calling it
     * again after that has no effect.
     */
    private void registerHost()
    {
        if(host != null)
        {
            if(host.et() != this)
                host.a((a.a.b.n)this);
        }
    }

    /**
     * Performs one loop step and reposts itself through host.a instead of looping in place. A
     * negative runState at entry, or an exception during the step, skips the repost and falls
     * through to the teardown that drops the key arrays and text chunks and calls midlet.eG().
     */
    @Override
    public void run()
    {
        try
        {
            // Cleared first so frames may run; the constructor leaves it true until this point.
            updating = false;
            if(runState >= 0)
            {
                if(!paused)
                {
                    el();
                    dirty = false;
                    long now = System.currentTimeMillis();
                    // The min() guards against the clock going backwards, which would otherwise
                    // lengthen the sleep below.
                    lastRunMs = Math.min(lastRunMs, now);
                    if(sleepMillis >= 0)
                    {
                        if(sleepMillis == 0)
                            Thread.yield();
                        else
                            Thread.sleep(sleepMillis);
                    } else
                    {
                        // Example: with sleepMillis at -1 and 20 ms spent since the last sleep
                        // ended, the sleep is 66 - 20 = 46 ms; after more than 65 ms it is still
                        // at least 1 ms.
                        Thread.sleep(Math.max(1L, frameIntervalMs - (now - lastRunMs)));
                    }
                    // Stamped after the sleep so the next step measures only its own working time.
                    lastRunMs = System.currentTimeMillis();
                } else
                {
                    // While paused the loop keeps polling every millisecond without calling el().
                    lastRunMs = Math.min(lastRunMs, System.currentTimeMillis());
                    Thread.sleep(1L);
                }
                host.a((Runnable)this);
                return;
            }
        }
        catch(Exception exception)
        {
            // Any exception ends the loop here; the teardown below then runs.
            runState = -1;
        }
        keyState = null;
        keyNextState = null;
        textChunks = null;
        midlet.eG();
    }

    // One frame: updates key and pointer state, frame timing, then runs the game update.
    @Override
    public final void a(a.a.b.p g)
    {
        // Returns at once while paused or while updating is set, so frames cannot overlap and none
        // runs before the first run() step.
        if(paused || updating)
            return;
        updating = true;
        // Counters age here: a negative (released) value is seen for exactly one frame and then
        // becomes 0, and a positive value grows each frame up to 126. Trace for a held key: the
        // press sets next to 1, frame 1 sees 1 (pressed) and next becomes 2, frame 2 sees 2
        // (held), and so on.
        for(int i = 0; i < keyCount; i++)
        {
            keyState[i] = keyNextState[i];
            if(keyNextState[i] == 0)
                continue;
            if(keyNextState[i] < 0)
                keyNextState[i] = 0;
            else
            if(keyNextState[i] < 126)
            {
                keyNextState[i]++;
                // Indices 18 and up are negated right after their first frame, so they report a
                // press on one frame and a release on the next however long the key is held.
                if(i >= 18)
                    keyNextState[i] = (byte)-keyNextState[i];
            }
        }

        // Input is discarded on every frame while the timer runs.
        if(timerMs > 0)
        {
            if(timerMs != Integer.MAX_VALUE)
                timerMs -= frameDeltaMs;
            clearKeyStates();
        }
        // Ages last frame's pointer state before new events are dispatched: a press (1) turns into
        // 4 and a release (2) into 0.
        switch(pointerState)
        {
        case 1:
            setPointerState(4);
            break;

        case 2:
            setPointerState(0);
            break;

        default:
            break;
        }
        dispatchPointerEvents();
        // Example: if the previous frame began 80 ms ago the delta is 80; a clock jump backwards
        // gives 0 and a gap of more than a second is capped at 1000.
        frameDeltaMs = (int)((lastFrameTime = System.currentTimeMillis()) - lastTickMs);
        if(frameDeltaMs < 0)
            frameDeltaMs = 0;
        if(frameDeltaMs > 1000)
            frameDeltaMs = 1000;
        lastTickMs = lastFrameTime;
        accumulatedMs += frameDeltaMs;
        frameCount++;
        try
        {
            // While any effect keeps a redraw pending, update() draws into backBuffer instead of
            // the frame's graphics.
            if(hasPendingRedraw())
                screenGraphics = backGraphics;
            else
                screenGraphics = g;
            update();
            if(redrawRequested)
            {
                // effectParams[1][4] suppresses the copy for one frame only, since it is zeroed
                // straight away.
                boolean skipBackBufferCopy = effectParams[1][4] != 0;
                effectParams[1][4] = 0;
                if(hasPendingRedraw())
                {
                    if(!skipBackBufferCopy)
                    {
                        screenGraphics = g;
                        drawImageClipped(g, backBuffer, 0, 0);
                    }
                    // pendingFlag is cleared even when the copy was skipped; advanceEffects sets
                    // it again while effect 1's countdown is still running.
                    pendingFlag = 0;
                }
            }
        }
        catch(Exception exception)
        {
            // An exception marks the loop for shutdown; run() sees the negative runState on its
            // next step.
            runState = -1;
        }
        updating = false;
    }

    /**
     * Per-frame game logic supplied by subclasses; it draws through screenGraphics, which already
     * points at this frame's target.
     */
    abstract void update();

    protected final void x_unused_guard()
    {
    }

    static void onLoadHook()
    {
    }

    static void onUnloadHook()
    {
    }

    /**
     * runState -1 lets initialize run later, and updating true keeps a(a.a.b.p) from running a
     * frame until the first run() step clears it. Both tables map device key codes to keyState
     * indices, which must stay below keyCount (25); a code present in both resolves through
     * keyCodeMap.
     */
    public GLLib(Object app, Object display)
    {
        instance = this;
        runState = -1;
        updating = true;
        midlet = (a.a.d.d)app;
        host = (a.a.b.l)display;
        registerHost();
        dpadKeyMap = new Hashtable();
        keyCodeMap = new Hashtable();
        keyCodeMap.put(new Integer(48), new Integer(6));
        keyCodeMap.put(new Integer(49), new Integer(7));
        keyCodeMap.put(new Integer(50), new Integer(1));
        keyCodeMap.put(new Integer(51), new Integer(9));
        keyCodeMap.put(new Integer(52), new Integer(3));
        keyCodeMap.put(new Integer(53), new Integer(5));
        keyCodeMap.put(new Integer(54), new Integer(4));
        keyCodeMap.put(new Integer(55), new Integer(13));
        keyCodeMap.put(new Integer(56), new Integer(2));
        keyCodeMap.put(new Integer(57), new Integer(15));
        keyCodeMap.put(new Integer(35), new Integer(17));
        keyCodeMap.put(new Integer(42), new Integer(16));
        keyCodeMap.put(new Integer(-6), new Integer(18));
        keyCodeMap.put(new Integer(-7), new Integer(19));
        keyCodeMap.put(new Integer(-8), new Integer(24));
        dpadKeyMap.put(new Integer(23), new Integer(5));
        dpadKeyMap.put(new Integer(19), new Integer(1));
        dpadKeyMap.put(new Integer(20), new Integer(2));
        dpadKeyMap.put(new Integer(21), new Integer(3));
        dpadKeyMap.put(new Integer(22), new Integer(4));
        // Timers start here so the first frame delta is measured from construction.
        lastTickMs = System.currentTimeMillis();
        lastRunMs = lastTickMs;
    }

    /**
     * The null check lets it be called before initialize has allocated the arrays, as resumeGame
     * and the frame timer may.
     */
    public static void clearKeyStates()
    {
        if(keyState != null && keyNextState != null)
        {
            for(int i = 0; i < keyCount; i++)
            {
                keyState[i] = 0;
                keyNextState[i] = 0;
            }
        }
    }

    /**
     * keyState is null until initialize runs, and these lookups index it directly. Down means a
     * positive counter, so the press frame counts as down too.
     */
    public static boolean isKeyDown(int key)
    {
        return keyState[key] > 0;
    }

    /**
     * True only on the first frame of a press, when the counter is exactly 1.
     */
    public static boolean isKeyPressed(int key)
    {
        return keyState[key] == 1;
    }

    /**
     * True for the single frame after a release, when the counter is negative.
     */
    public static boolean isKeyReleased(int key)
    {
        return keyState[key] < 0;
    }

    // Scans backward and returns the highest held key index, or -1.
    public static int findHeldKey()
    {
        for(int i = keyCount; --i >= 0;)
            if(keyState[i] > 0)
                return i;

        return -1;
    }

    /**
     * Like findHeldKey it returns the highest matching index, so when two keys change in the same
     * frame the higher index wins.
     */
    public static int findJustPressedKey()
    {
        for(int i = keyCount; --i >= 0;)
            if(keyState[i] == 1)
                return i;

        return -1;
    }

    public static int findJustReleasedKey()
    {
        for(int i = keyCount; --i >= 0;)
            if(keyState[i] < 0)
                return i;

        return -1;
    }

    /**
     * Unmapped codes return 0, so every unknown key drives keyState slot 0; it also returns 0
     * before the constructor has built the tables.
     */
    private static byte mapKeyCode(int keyCode)
    {
        Integer code = new Integer(keyCode);
        if(keyCodeMap == null)
            return 0;
        Integer key = (Integer)keyCodeMap.get(code);
        if(key != null)
        {
            return key.byteValue();
        } else
        {
            key = (Integer)dpadKeyMap.get(code);
            return key == null ? 0 : key.byteValue();
        }
    }

    // Called by the engine when a physical key is pressed; maps the key code and
    // increments its counter.
    @Override
    protected void f(int keyCode)
    {
        byte key = mapKeyCode(keyCode);
        // Acts only when the key is not already counted as held, so repeated press callbacks do
        // not restart the counter; a pending release is cancelled to 0 first, so the press still
        // shows as 1 on the next frame.
        if(keyNextState != null && keyNextState[key] <= 0)
        {
            if(keyNextState[key] < 0)
                keyNextState[key] = 0;
            if(keyNextState[key] < 126)
                keyNextState[key]++;
        }
    }

    // Called by the engine when a physical key is released; flags the transition
    // by negating its counter.
    @Override
    protected void g(int keyCode)
    {
        byte key = mapKeyCode(keyCode);
        // Negating keeps the hold count in the magnitude; a release for a key that is not held is
        // ignored.
        if(keyNextState != null && keyNextState[key] > 0)
            keyNextState[key] = (byte)-keyNextState[key];
    }

    /**
     * Reports at most one event per frame, preferring press over release over drag. Example: a
     * press and a release arriving in the same frame give state 1 this frame, 2 on the next and 0
     * on the one after. A release also drops a pending drag.
     */
    public static final void dispatchPointerEvents()
    {
        if(pointerPressed)
        {
            setPointerState(1);
            pointerPressed = false;
        } else
        if(pointerReleased)
        {
            setPointerState(2);
            pointerReleased = false;
            pointerDragged = false;
        } else
        if(pointerDragged)
        {
            setPointerState(3);
            pointerDragged = false;
        }
        // Taken on every call, whether or not an event was dispatched.
        prevPointerX = pointerX;
        prevPointerY = pointerY;
    }

    private static final void setPointerState(int state)
    {
        pointerState = state;
    }

    /**
     * The pointer callbacks only record the position and a flag; the state change happens on the
     * next frame in dispatchPointerEvents.
     */
    @Override
    protected void h(int x, int y)
    {
        pointerX = x;
        pointerY = y;
        pointerPressed = true;
    }

    @Override
    protected void i(int x, int y)
    {
        pointerX = x;
        pointerY = y;
        pointerDragged = true;
    }

    @Override
    protected void g(int x, int y)
    {
        pointerX = x;
        pointerY = y;
        pointerReleased = true;
    }

    static void ensureStreamOpen(String file)
    {
        // The stream is reopened only when none is open or a different file is requested; a null
        // file forces a reopen.
        if(dataStream == null || file == null || file.compareTo(dataName) != 0)
        {
            dataMode = 1;
            openDataStream(file, 0);
        }
    }

    /**
     * Loads chunk into a string slot: drops whatever the chunk held before, opens file, parses the
     * chunk bytes with loadChunk, which reads the slot number from the data, and converts them to
     * Strings. The data stream is released afterwards, so the next chunk read reopens the file.
     * Both chunk and the slot its data declares must be below 80.
     */
    static void loadStringChunk(String file, int chunk)
    {
        releaseChunk(chunk);
        if(indexMap == null)
        {
            // Tables are created on first use; -1 marks a chunk without a slot.
            indexMap = new int[80];
            for(int j = 0; j < 80; j++)
                indexMap[j] = -1;

            chunkData = new byte[80][];
            stringOffsets = new int[80][];
            stringCount = new int[80];
            strings = new String[80][];
        }
        ensureStreamOpen(file);
        indexMap[chunk] = loadChunk(new ByteArrayInputStream(readChunkBytes(chunk)));
        loadChunkStrings(indexMap[chunk]);
        releaseData();
    }

    // direction 4/8: horizontal gradient, 16/32: vertical; 4 and 16 swap the colours
    public static void fillGradientRect(int x, int y, int width, int height, int startColor, int endColor, int direction)
    {
        // Horizontal directions, and any value other than 16 or 32, use one colour per column:
        // steps is the width and each colour covers lineLength = height pixels; the vertical ones
        // swap these roles.
        int steps;
        int lineLength;
        if(direction != 16 && direction != 32)
        {
            lineLength = height;
            steps = width;
        } else
        {
            lineLength = width;
            steps = height;
        }
        // With the swap, direction 8 runs startColor to endColor from left to right and 4 runs
        // endColor to startColor; 32 and 16 do the same from top to bottom.
        if(direction == 4 || direction == 16)
        {
            int swap = startColor;
            startColor = endColor;
            endColor = swap;
        }
        int[] pixels = SpriteSheet.getScratchBuffer(null);
        int rows;
        // rows is how many pixels of each colour line fit in the scratch buffer at once; that
        // block is then stamped repeatedly until the rectangle is covered.
        if(lineLength < pixels.length / steps)
            rows = lineLength;
        else
            rows = pixels.length / steps;
        int alpha0 = startColor >>> 24;
        int red0 = startColor >> 16 & 0xff;
        int green0 = startColor >> 8 & 0xff;
        int blue0 = startColor & 0xff;
        int red1 = endColor >> 16 & 0xff;
        int green1 = endColor >> 8 & 0xff;
        int blue1 = endColor & 0xff;
        // Dividing by steps - 1 makes the last line land exactly on endColor. Channels step in
        // 16.16 fixed point; example: alpha from 0 to 255 over 256 columns gives (255 << 16) / 255
        // = 65536, one alpha unit per column.
        steps--;
        int alphaStep = ((endColor >>> 24) - alpha0 << 16) / steps;
        int redStep = (red1 - red0 << 16) / steps;
        int greenStep = (green1 - green0 << 16) / steps;
        int blueStep = (blue1 - blue0 << 16) / steps;
        int count = steps + 1;
        int alphaAcc = alpha0 << 16;
        int redAcc = red0 << 16;
        int greenAcc = green0 << 16;
        int blueAcc = blue0 << 16;
        int rowAdvance;
        int columnStep;
        // For 4 and 8 the block is width wide and rows tall: each colour fills one column top to
        // bottom with stride width, and the write position then jumps back to the top of the next
        // column. Otherwise each colour fills rows consecutive ints, making each scan line a
        // rows-wide strip of one colour.
        if(direction != 4 && direction != 8)
        {
            columnStep = 1;
            rowAdvance = 0;
        } else
        {
            rowAdvance = -(width * rows) + 1;
            columnStep = width;
        }
        int step = 0;
        int pos = 0;
        while(step < count)
        {
            int pixelsLeft = rows;
            while(--pixelsLeft >= 0)
            {
                pixels[pos] = startColor;
                pos += columnStep;
            }
            alphaAcc += alphaStep;
            redAcc += redStep;
            greenAcc += greenStep;
            blueAcc += blueStep;
            // Reassembles ARGB from the accumulators, whose bits 16-23 hold the channel: alpha
            // shifts up by 8, red is masked in place, green shifts down by 8 and blue by 16.
            startColor = alphaAcc << 8 & ~0xffffff | 0xff0000 & redAcc | greenAcc >> 8 & 0xff00 | blueAcc >> 16 & 0xff;
            step++;
            pos += rowAdvance;
        }
        // Directions other than 4, 8, 16 and 32 fill the buffer but draw nothing.
        if(direction != 4 && direction != 8)
        {
            if(direction == 16 || direction == 32)
            {
                while(lineLength > 0)
                {
                    drawPixels(screenGraphics, pixels, 0, rows, x, y, rows < lineLength ? rows : lineLength, height, true, true, 0);
                    lineLength -= rows;
                    x += rows;
                }
            }
        } else
        {
            while(lineLength > 0)
            {
                drawPixels(screenGraphics, pixels, 0, width, x, y, width, rows < lineLength ? rows : lineLength, true, true, 0);
                lineLength -= rows;
                y += rows;
            }
        }
    }

    /**
     * Fills the rectangle with the colour last given to setArgbColor, which must have built
     * clearTile first. The rectangle is cut to the current clip, the clip is narrowed to it so the
     * 128-pixel tiles are trimmed at the edges, and the caller's clip is restored at the end.
     * Example: x 100 and width 300 in a wide clip stamp tiles at 100, 228 and 356, the last
     * trimmed at 400.
     */
    public static void fillRectAlpha(a.a.b.p g, int x, int y, int width, int height)
    {
        int clipX = getClipX(g);
        int clipY = getClipY(g);
        int clipWidth = getClipWidth(g);
        int clipHeight = getClipHeight(g);
        int tileX;
        if(x > clipX)
            tileX = x;
        else
            tileX = clipX;
        int top;
        if(y > clipY)
            top = y;
        else
            top = clipY;
        int visibleWidth = (x + width < clipX + clipWidth ? x + width : clipX + clipWidth) - tileX;
        int visibleHeight = (y + height < clipY + clipHeight ? y + height : clipY + clipHeight) - top;
        // A rectangle wholly outside the clip returns before the clip is touched.
        if(visibleWidth <= 0 || visibleHeight <= 0)
            return;
        setClip(g, tileX, top, visibleWidth, visibleHeight);
        int right = visibleWidth + tileX;
        int bottom = visibleHeight + top;
        for(; tileX < right; tileX += 128)
        {
            for(int tileY = top; tileY < bottom; tileY += 128)
                drawImageClipped(g, clearTile, tileX, tileY);

        }

        setClip(g, clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * With SpriteSheet.targetPixels set, the pixels go to SpriteSheet.blitBlended with mode 0 when
     * processAlpha is false, 1 when only processAlpha is true, and 2 when both flags are true.
     * Otherwise a non-zero transform runs the pixels through SpriteSheet.transformInts first; with
     * bit 4 the drawn block is height wide and width tall, without it the size stays the same.
     */
    static final void drawPixels(a.a.b.p g, int[] pixels, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha, boolean hasAlpha, int transform)
    {
        if(SpriteSheet.targetPixels != null)
        {
            SpriteSheet.blitBlended(SpriteSheet.targetPixels, SpriteSheet.savedClipWidth, SpriteSheet.savedClipHeight, SpriteSheet.renderMode, x, y, pixels, width, height, processAlpha ? hasAlpha ? 2 : 1 : 0, transform);
            return;
        }
        int[] source;
        int drawHeight;
        int drawScan;
        // The argument variables are reused: after this block height holds the drawn width,
        // drawHeight the drawn height and drawScan the scan length of source.
        if(transform != 0)
        {
            if((transform & 4) != 0)
            {
                drawScan = height;
            } else
            {
                drawScan = scanLength;
                scanLength = height;
                height = width;
                width = 0;
            }
            source = SpriteSheet.transformInts(pixels, height, scanLength, transform);
            if((transform & 4) != 0)
                drawHeight = width;
            else
                drawHeight = scanLength;
        } else
        {
            drawHeight = height;
            height = width;
            drawScan = scanLength;
            source = pixels;
        }
        // g is translated by minus g.ex() and g.ey() for the call while the coordinates are
        // shifted by plus those values, then the translation is undone.
        int translateX = g.ex();
        int translateY = g.ey();
        g.translate(-translateX, -translateY);
        g.a(source, 0, drawScan, x + translateX, y + translateY, height, drawHeight, processAlpha);
        g.translate(translateX, translateY);
    }

    private static final void drawPixelsSimple(a.a.b.p g, int[] pixels, int scanLength, int x, int y, int width, int height, boolean processAlpha)
    {
        drawPixels(g, pixels, 0, scanLength, x, y, width, height, processAlpha, true, 0);
    }

    public static final void readImagePixels(q image, int[] pixels, int offset, int scanLength, int x, int y, int width, int height)
    {
        image.a(pixels, 0, scanLength, x, y, width, height);
    }

    /**
     * Writes data as record 1 of the named store, through recordStore.b when recordStore.eM() is
     * above 0 and through recordStore.e otherwise. Exceptions of type a.a.e.b are swallowed, and
     * after a success or a swallowed exception the store is closed.
     */
    static void writeRecord(String name, byte[] data)
    {
        int length = data.length;
        try
        {
            openRecordStore(name);
            if(recordStore.eM() > 0)
                recordStore.b(1, data, 0, length);
            else
                recordStore.e(data, 0, length);
        }
        catch(a.a.e.b recordstoreexception) { }
        closeRecordStore();
    }

    /**
     * Clears recordStore even when closing throws, so no stale reference survives.
     */
    private static void closeRecordStore()
    {
        if(recordStore == null)
            return;
        try
        {
            recordStore.eL();
        }
        catch(a.a.e.b recordstoreexception) { }
        recordStore = null;
    }

    private static void openRecordStore(String name) throws a.a.e.d
    {
        recordStore = a.a.e.a_2.b(name, true);
    }

    static byte[] loadRecordBytes(String name)
    {
        return readRecordBytes(name);
    }

    /**
     * Returns record 1 of the named store, or null when eM() reports no records or an a.a.e.b
     * exception is caught.
     */
    static byte[] readRecordBytes(String name)
    {
        byte[] data = null;
        try
        {
            openRecordStore(name);
            if(recordStore.eM() > 0)
                data = recordStore.db(1);
        }
        catch(a.a.e.b recordstoreexception) { }
        closeRecordStore();
        return data;
    }

    /**
     * A single pointer is reported, so Pointer_SetCurrentPointer has nothing to select.
     */
    protected static int Pointer_GetNumPointers()
    {
        return 1;
    }

    protected static void Pointer_SetCurrentPointer(int pointer)
    {
    }

    /**
     * key becomes a keyState index through byteValue(), so it must be below keyCount. An existing
     * entry for keyCode is replaced; dpadKeyMap is untouched but is consulted only for codes
     * missing here.
     */
    public static void putKeyMapping(int keyCode, int key)
    {
        Integer code = new Integer(keyCode);
        Hashtable map = keyCodeMap;
        if(map.get(code) != null)
            map.remove(code);
        map.put(code, new Integer(key));
    }

    // Anti-aliased line: each step blends two neighbouring pixels by the sub-pixel
    // fraction, with alpha interpolated from startAlpha to endAlpha.
    private static void drawAntialiasedLine(a.a.b.p g, int x1, int y1, int x2, int y2, int color,
            int startAlpha, int endAlpha)
    {
        int dx = x2 - x1;
        int dy = y2 - y1;
        // Steps one pixel at a time along the longer axis and spreads each point over two pixels
        // across the shorter one.
        if((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy))
        {
            // Afterwards x2 is the left end and rightX the right end; y and alpha are exchanged
            // along with x, so each end keeps its own values.
            int rightX;
            if(x2 < x1)
            {
                rightX = x1;
            } else
            {
                rightX = x2;
                x2 = x1;
                int swapY = y2;
                y2 = y1;
                y1 = swapY;
                int swapAlpha = endAlpha;
                endAlpha = startAlpha;
                startAlpha = swapAlpha;
            }
            int spanX = rightX - x2;
            int spanY = y1 - y2;
            int slope;
            if(spanX != 0)
                slope = (spanY << 16) / spanX;
            else
                slope = 0;
            int startY = (y2 << 16) + slope;
            int alphaStep;
            if(spanX != 0)
                alphaStep = (startAlpha - endAlpha << 16) / spanX;
            else
                alphaStep = 0;
            int[] pixels = SpriteSheet.getScratchBuffer(null);
            int alphaStart = endAlpha << 16;
            // Starts at the clip's left edge when the line begins left of it, advancing y and
            // alpha by the skipped steps so the visible part keeps its position; the range runs
            // from g.eB() to g.eB() + g.eA(), the values getClipX and getClipWidth return when no
            // pixel target is set.
            int xPos;
            if(x2 > g.eB())
                xPos = x2;
            else
                xPos = g.eB();
            int xEnd = rightX < g.eB() + g.eA() ? rightX : g.eB() + g.eA();
            int skipped = xPos - x2;
            int yFixed = slope * skipped + startY;
            int alphaFixed = skipped * alphaStep + alphaStart;
            int clipBottom = g.eC() + g.ez();
            int clipTop = g.eC();
            int drawn = 0;
            for(; xPos < xEnd; xPos++)
            {
                int yPos = yFixed >> 16;
                // The pixel pair goes to yPos and yPos + 1, weighted by the fractional part of y.
                // Example: frac 0x4000 (a quarter) gives weights (65535 - 16384) >> 8 = 191 and
                // 64; with alpha 255 the alpha bytes become 190 and 63, the upper pixel stronger.
                if(yPos >= clipTop && yPos < clipBottom)
                {
                    int frac = 0xffff & yFixed;
                    pixels[0] = (65535 - frac >> 8) * alphaFixed & ~0xffffff | color;
                    pixels[1] = (frac >> 8) * alphaFixed & ~0xffffff | color;
                    drawPixels(g, pixels, 0, 1, xPos, yPos, 1, 2, true, true, 0);
                    yFixed += slope;
                    alphaFixed += alphaStep;
                    drawn = 1;
                } else
                {
                    yFixed += slope;
                    alphaFixed += alphaStep;
                    // Once a pixel has been drawn, leaving the clip band means the rest of the
                    // line lies outside as well, so the method returns.
                    if(drawn != 0)
                        return;
                }
            }
        } else
        {
            // Same scheme with the axes exchanged: one row per step, the two weighted pixels side
            // by side.
            int bottomY;
            if(y2 < y1)
            {
                bottomY = y1;
            } else
            {
                bottomY = y2;
                y2 = y1;
                int swapAlpha = endAlpha;
                endAlpha = startAlpha;
                startAlpha = swapAlpha;
                int swapX = x2;
                x2 = x1;
                x1 = swapX;
            }
            int spanX = x1 - x2;
            int spanY = bottomY - y2;
            int slope;
            if(spanY != 0)
                slope = (spanX << 16) / spanY;
            else
                slope = 0;
            int startX = (x2 << 16) + slope;
            int alphaStep;
            if(spanY != 0)
                alphaStep = (startAlpha - endAlpha << 16) / spanY;
            else
                alphaStep = 0;
            int alphaStart = endAlpha << 16;
            int[] pixels = SpriteSheet.scratchPixels;
            int yPos;
            if(y2 > g.eC())
                yPos = y2;
            else
                yPos = g.eC();
            int yEnd = bottomY < g.eC() + g.ez() ? bottomY : g.eC() + g.ez();
            int skipped = yPos - y2;
            int xFixed = slope * skipped + startX;
            int alphaFixed = skipped * alphaStep + alphaStart;
            int clipRight = g.eB() + g.eA();
            int clipLeft = g.eB();
            int drawn = 0;
            for(; yPos < yEnd; yPos++)
            {
                int xPos = xFixed >> 16;
                if(xPos >= clipLeft && xPos < clipRight)
                {
                    int frac = 0xffff & xFixed;
                    pixels[0] = (65535 - frac >> 8) * alphaFixed & ~0xffffff | color;
                    pixels[1] = (frac >> 8) * alphaFixed & ~0xffffff | color;
                    drawPixels(g, pixels, 0, 2, xPos, yPos, 2, 1, true, true, 0);
                    xFixed += slope;
                    alphaFixed += alphaStep;
                    drawn = 1;
                } else
                {
                    xFixed += slope;
                    alphaFixed += alphaStep;
                    if(drawn != 0)
                        return;
                }
            }
        }
    }

    /**
     * argb is split because drawAntialiasedLine ORs the colour onto a computed alpha byte, so the
     * colour passed on must have its top byte clear; both ends get the same alpha, giving uniform
     * edges.
     */
    static void drawAntialiasedRect(a.a.b.p g, int x, int y, int width, int height, int argb)
    {
        int alpha = argb >>> 24;
        int color = argb & 0xffffff;
        drawAntialiasedLine(g, x + 1, y, x + width, y, color, alpha, alpha);
        drawAntialiasedLine(g, x, y, x, y + height, color, alpha, alpha);
        drawAntialiasedLine(g, x + width, y + height, x + width, y, color, alpha, alpha);
        drawAntialiasedLine(g, x + width + 1, y + height, x, y + height, color, alpha, alpha);
    }

    /**
     * With a pixel target set, the graphics colour is used with its alpha forced to 0xff; drawRect
     * and fillRect below follow the same rule.
     */
    static final void drawLine(a.a.b.p g, int x1, int y1, int x2, int y2)
    {
        if(SpriteSheet.targetPixels != null)
            SpriteSheet.drawLine(SpriteSheet.targetPixels, SpriteSheet.savedClipWidth, SpriteSheet.savedClipHeight, SpriteSheet.renderMode, x1, y1, x2, y2, 0xff000000 | g.getColor());
        else
            g.p(x1, y1, x2, y2);
    }

    static final void drawRect(a.a.b.p g, int x, int y, int width, int height)
    {
        if(SpriteSheet.targetPixels != null)
            SpriteSheet.drawLineRect(SpriteSheet.targetPixels, SpriteSheet.savedClipWidth, SpriteSheet.savedClipHeight, SpriteSheet.renderMode, x, y, width, height, 0xff000000 | g.getColor());
        else
            g.r(x, y, width, height);
    }

    static final void fillRect(a.a.b.p g, int x, int y, int width, int height)
    {
        if(SpriteSheet.targetPixels != null)
            SpriteSheet.fillRectBlend(SpriteSheet.targetPixels, SpriteSheet.savedClipWidth, SpriteSheet.savedClipHeight, SpriteSheet.renderMode, x, y, width, height, 0xff000000 | g.getColor());
        else
            g.q(x, y, width, height);
    }

    static final void drawRoundedRectDefault(a.a.b.p g, int x, int y, int width, int height)
    {
        g.i(x, y, width, height, 10, 10);
    }

    static final void fillArc(a.a.b.p g, int x, int y, int width, int height, int startAngle, int arcAngle)
    {
        g.e(x, y, width, height, startAngle, arcAngle);
    }

    static final void drawArc(a.a.b.p g, int x, int y, int width, int height, int startAngle, int arcAngle)
    {
        g.f(x, y, width, height, startAngle, arcAngle);
    }

    // direction 4/8: vertical lines from right/left, 16/32: horizontal lines from bottom/top
    public static void drawGradientEdges(a.a.b.p g, int x, int y, int width, int height, int startColor, int endColor,
            int direction)
    {
        int red0 = startColor >> 16 & 0xff;
        int green0 = startColor >> 8 & 0xff;
        int blue0 = startColor & 0xff;
        int redDelta = (endColor >> 16 & 0xff) - red0;
        int greenDelta = (endColor >> 8 & 0xff) - green0;
        int blueDelta = (endColor & 0xff) - blue0;
        int right = x + width - 1;
        int bottom = y + height - 1;
        int red = red0 << 16;
        int green = green0 << 16;
        int blue = blue0 << 16;
        // Each line's colour steps in 16.16 fixed point over size - 1 intervals, so the first line
        // is startColor and the last endColor. Example: red 0 to 255 across 256 columns gives (255
        // << 16) / 255 = 65536, one red unit per line. Alpha is ignored, and other direction
        // values draw nothing.
        if(direction == 4)
        {
            int span = right - x;
            int redStep = (redDelta << 16) / span;
            int greenStep = (greenDelta << 16) / span;
            int blueStep = (blueDelta << 16) / span;
            for(; right >= x; right--)
            {
                setColorRgb(g, red >> 16, green >> 16, blue >> 16);
                drawLine(g, right, y, right, bottom);
                red += redStep;
                green += greenStep;
                blue += blueStep;
            }

        } else
        if(direction == 8)
        {
            int span = right - x;
            int redStep = (redDelta << 16) / span;
            int greenStep = (greenDelta << 16) / span;
            int blueStep = (blueDelta << 16) / span;
            for(; x <= right; x++)
            {
                setColorRgb(g, red >> 16, green >> 16, blue >> 16);
                drawLine(g, x, y, x, bottom);
                red += redStep;
                green += greenStep;
                blue += blueStep;
            }

        } else
        if(direction == 16)
        {
            int span = bottom - y;
            int redStep = (redDelta << 16) / span;
            int greenStep = (greenDelta << 16) / span;
            int blueStep = (blueDelta << 16) / span;
            for(; bottom >= y; bottom--)
            {
                setColorRgb(g, red >> 16, green >> 16, blue >> 16);
                drawLine(g, x, bottom, right, bottom);
                red += redStep;
                green += greenStep;
                blue += blueStep;
            }

        } else
        if(direction == 32)
        {
            int span = bottom - y;
            int redStep = (redDelta << 16) / span;
            int greenStep = (greenDelta << 16) / span;
            int blueStep = (blueDelta << 16) / span;
            for(; y <= bottom; y++)
            {
                setColorRgb(g, red >> 16, green >> 16, blue >> 16);
                drawLine(g, x, y, right, y);
                red += redStep;
                green += greenStep;
                blue += blueStep;
            }

        }
    }

    static final void fillTriangle(a.a.b.p g, int x1, int y1, int x2, int y2, int x3, int y3)
    {
        drawLine(g, x1, y1, x2, y2);
        drawLine(g, x1, y1, x3, y3);
        drawLine(g, x3, y3, x2, y2);
        g.g(x1, y1, x2, y2, x3, y3);
    }

    /**
     * With a pixel target the image is copied in horizontal bands that fit the scratch buffer; for
     * example an 800-wide image and a 64000-int buffer move 80 rows per band. The loop ends when
     * the band size drops to 0 after the last row, and an image wider than the buffer copies
     * nothing. Without a target, exceptions from g.a are swallowed.
     */
    static final void drawImageClipped(a.a.b.p g, q image, int x, int y)
    {
        if(SpriteSheet.targetPixels != null)
        {
            int width = image.getWidth();
            int height = image.getHeight();
            int[] pixels = SpriteSheet.getScratchBuffer(null);
            int rows = pixels.length / width;
            int row = 0;
            while(rows != 0)
            {
                if(rows >= height - row)
                    rows = height - row;
                readImagePixels(image, pixels, 0, width, 0, row, width, rows);
                drawPixels(g, pixels, 0, width, x, y + row, width, rows, false, true, 0);
                row += rows;
            }
        } else
        {
            try
            {
                // Anchor 20 is the top-left anchor, so (x, y) is the image's top-left corner.
                g.a(image, x, y, 20);
            }
            catch(Exception exception) { }
        }
    }

    /**
     * Components must already lie in 0..255; nothing masks them.
     */
    private static void setColorRgb(a.a.b.p g, int red, int green, int blue)
    {
        g.setColor(red << 16 | green << 8 | blue);
    }

    /**
     * Returns -1 at end of stream without counting it.
     */
    private static int readStreamByte(InputStream stream)
        throws IOException
    {
        int value = stream.read();
        if(value >= 0)
            streamBytesRead++;
        return value;
    }

    /**
     * Little-endian: bytes 0x34 then 0x12 give 0x1234. At end of stream -1 masks to 0xff, so
     * missing bytes read as 0xff.
     */
    private static int readUnsignedShort(InputStream stream)
        throws IOException
    {
        return readStreamByte(stream) & 0xff | (readStreamByte(stream) & 0xff) << 8;
    }

    /**
     * Little-endian 32-bit value, low byte first, built like readUnsignedShort.
     */
    private static int readInt(InputStream stream)
        throws IOException
    {
        return readStreamByte(stream) & 0xff | (readStreamByte(stream) & 0xff) << 8 | ((readStreamByte(stream) & 0xff) << 16 | (readStreamByte(stream) & 0xff) << 24);
    }

    // Fills the array by doubling copies of the first element.
    static void fillArray(int[] array, int value)
    {
        int length = array.length;
        if(length > 0)
            array[0] = value;
        // Each pass doubles the filled prefix. Example, length 10: copies of 1, 2 and 4 elements,
        // then the last 2.
        for(int filled = 1; filled < length; filled += filled)
            System.arraycopy(array, 0, array, filled, length - filled < filled ? length - filled : filled);

    }

    /**
     * Loads the archive once; later calls return at once while textChunks is set. Layout: a count
     * byte, then for each entry a length byte and that many bytes, so at most 255 entries of up to
     * 255 bytes. The previous archiveStream is put back afterwards, because the read helpers use
     * that field.
     */
    static void loadTextArchive(String file)
    {
        if(textChunks != null)
            return;
        InputStream savedStream = archiveStream;
        archiveStream = openResource(file);
        int count = readArchiveByte();
        textChunks = new byte[count][];
        for(int j = 0; j < count; j++)
        {
            int length = readArchiveByte();
            textChunks[j] = new byte[length];
            readStreamFully(textChunks[j], length);
        }

        try
        {
            archiveStream.close();
        }
        catch(Exception exception) { }
        archiveStream = savedStream;
    }

    /**
     * Indices past the end and decoding failures both yield an empty string.
     */
    static String getTextAt(int index)
    {
        if(index >= textChunks.length)
            return "";
        String text = "";
        try
        {
            text = new String(textChunks[index], "UTF-8");
        }
        catch(Exception exception) { }
        return text;
    }

    /**
     * Clearing redrawRequested keeps a(a.a.b.p) from reading effectParams once the table is gone;
     * the effect helpers need initGraphics to run again before use.
     */
    static final void resetGraphics()
    {
        backBuffer = null;
        backGraphics = null;
        for(int i = 0; i < 17; i++)
            effectParams[i] = null;

        effectParams = null;
        redrawRequested = false;
    }

    // The opposite of resetGraphics: effect slots 0..16 (slot 11 holds 15 values), the back
    // buffer and its Graphics.
    static final void initGraphics()
    {
        backBuffer = q.a(screenWidth, screenHeight);
        backGraphics = backBuffer.getGraphics();
        effectParams = new int[17][15];
        redrawRequested = true;
    }

    /**
     * Besides closing, forgets the file name and offset table, so the next open rereads the
     * header.
     */
    private static void resetDataStream()
    {
        closeDataStream();
        dataName = null;
        offsets = null;
    }

    static final void releaseData()
    {
        resetDataStream();
        if(dataMode == 3)
            dataBuffer = null;
    }

    /**
     * Matches two-letter codes anywhere in the upper-cased microedition.locale property; checks
     * run in order, the first hit wins and any "EN" keeps 0. Examples: "fr-FR" gives 2, and
     * "pt-BR" gives 5 because BR is tested before PT. A missing property or an exception leaves 0.
     */
    static int getLocaleIndex()
    {
        int index = 0;
        try
        {
            String locale = System.getProperty("microedition.locale");
            if(locale != null)
            {
                locale = locale.toUpperCase();
                if(locale.indexOf("EN") < 0)
                    if(locale.indexOf("DE") >= 0)
                        index = 1;
                    else
                    if(locale.indexOf("FR") >= 0)
                        index = 2;
                    else
                    if(locale.indexOf("IT") >= 0)
                        index = 3;
                    else
                    if(locale.indexOf("ES") >= 0)
                        index = 4;
                    else
                    if(locale.indexOf("BR") >= 0)
                        index = 5;
                    else
                    if(locale.indexOf("PT") >= 0)
                        index = 6;
                    else
                    if(locale.indexOf("JA") >= 0)
                        index = 7;
                    else
                    if(locale.indexOf("JP") >= 0)
                        index = 7;
                    else
                    if(locale.indexOf("ZH") >= 0)
                        index = 8;
                    else
                    if(locale.indexOf("CN") >= 0)
                        index = 8;
                    else
                    if(locale.indexOf("KO") >= 0)
                        index = 9;
                    else
                    if(locale.indexOf("KP") >= 0)
                        index = 9;
                    else
                    if(locale.indexOf("KR") >= 0)
                        index = 9;
                    else
                    if(locale.indexOf("RU") >= 0)
                        index = 10;
                    else
                    if(locale.indexOf("PL") >= 0)
                        index = 12;
                    else
                    if(locale.indexOf("TR") >= 0)
                        index = 11;
                    else
                    if(locale.indexOf("CZ") >= 0)
                        index = 13;
                    else
                    if(locale.indexOf("NL") >= 0)
                        index = 14;
                    else
                    if(locale.indexOf("TH") >= 0)
                        index = 15;
                    else
                    if(locale.indexOf("VI") >= 0)
                        index = 16;
                    else
                    if(locale.indexOf("VN") >= 0)
                        index = 16;
                    else
                    if(locale.indexOf("AR") >= 0)
                        index = 17;
            }
        }
        catch(Exception exception) { }
        return index;
    }

    /**
     * Mode 1 asks ResourceLoader.getResourceAsStream for the named resource; modes other than 1
     * and 3 give null.
     */
    private static InputStream openResource(String name)
    {
        InputStream stream;
        if(dataMode == 3)
        {
            stream = new ByteArrayInputStream(null, 0, ((Object[])null).length);
        } else
        if(dataMode == 1)
        {
            stream = com.solsatra.android.wrapper.ResourceLoader.getResourceAsStream(name);
        } else
        {
            stream = null;
        }
        return stream;
    }

    /**
     * Also drops archiveStream; every Throwable from close is swallowed, so it can be called with
     * or without an open stream.
     */
    private static void closeDataStream()
    {
        try
        {
            if(dataStream != null)
            {
                try
                {
                    dataStream.close();
                }
                catch(Throwable throwable) { }
                dataStream = null;
                archiveStream = null;
            }
        }
        catch(Throwable throwable) { }
    }

    // Opens the data file (or its ".n" continuation part) and, for part 0, reads the offset table.
    private static InputStream openDataStream(String file, int part)
    {
        int index = 0;
        dataBuffer = null;
        dataReadPos = 0;
        // An open stream is reused only for the same file and part. The same file with another
        // part just closes the stream and keeps dataName and offsets from part 0; a different file
        // resets everything.
        if(dataStream != null)
        {
            if(file != null && file.compareTo(dataName) == 0)
            {
                if(dataIndex == part)
                    return dataStream;
                closeDataStream();
            } else
            {
                resetDataStream();
            }
        }
        if(dataStream == null)
        {
            try
            {
                // Part n above 0 is opened as file + "." + n; only part 0 sets dataName and reads
                // the offset table.
                if(part > 0)
                    file = (new StringBuffer()).append(file).append(".").append(part).toString();
                InputStream stream = openResource(file);
                dataIndex = part;
                stream.markSupported();
                if(part == 0)
                {
                    dataName = file;
                    // Header of part 0: a 16-bit little-endian count, then that many 32-bit
                    // little-endian offsets.
                    dataPartSize = stream.available();
                    int count = (stream.read() & 0xff) + ((stream.read() & 0xff) << 8);
                    stream.available();
                    offsets = new int[count];
                    for(; index < count; index++)
                    {
                        offsets[index] = (stream.read() & 0xff) + ((stream.read() & 0xff) << 8) + ((stream.read() & 0xff) << 16)
                                + ((stream.read() & 0xff) << 24);
                    }

                    // dataPosition starts at offsets[0] for part 0 and at 0 for later parts, the
                    // base seekToChunk measures its skips from.
                    dataPosition = offsets[0];
                } else
                {
                    dataPosition = 0;
                }
                dataStream = stream;
            }
            catch(Throwable throwable) { }
        }
        // Null when opening failed, since dataStream is assigned only after the header has been
        // read.
        return dataStream;
    }

    // Header byte: bits 0-2 type (0 byte[], 1 short[], 2 int[], else nested array),
    // bit 3 set for a 16-bit count, bits 4+ stored element size or nesting depth.
    private static Object readObject(InputStream stream)
    {
        int index = 0;
        Object result;
        try
        {
            int header = readStreamByte(stream);
            int sizeOrDepth = header >> 4;
            int type = header & 7;
            int count;
            if((header & 8) != 0)
                count = readUnsignedShort(stream);
            else
                count = readStreamByte(stream);
            switch(type)
            {
            case 0:
            {
                byte[] bytes = new byte[count];
                result = bytes;
                for(; index < count; index++)
                    bytes[index] = (byte)readStreamByte(stream);

                break;
            }

            // Type 1 with size 0 stores sign-extended bytes; any other size reads 16-bit values.
            case 1:
            {
                short[] shorts = new short[count];
                result = shorts;
                if(sizeOrDepth == 0)
                {
                    for(; index < count; index++)
                        shorts[index] = (byte)readStreamByte(stream);

                    break;
                }
                for(; index < count; index++)
                    shorts[index] = (short)readUnsignedShort(stream);

                break;
            }

            // Type 2: size 0 reads signed bytes, 1 signed 16-bit values, anything else 32-bit
            // values. Example: header 0x12 is size 1, type 2, 8-bit count, so each element is a
            // sign-extended little-endian short.
            case 2:
            {
                int[] ints = new int[count];
                result = ints;
                if(sizeOrDepth == 0)
                {
                    for(; index < count; index++)
                        ints[index] = (byte)readStreamByte(stream);

                    break;
                }
                if(sizeOrDepth == 1)
                {
                    for(; index < count; index++)
                        ints[index] = (short)readUnsignedShort(stream);

                    break;
                }
                for(; index < count; index++)
                    ints[index] = readInt(stream);

                break;
            }

            // Types 3 to 7 hold nested arrays: type & 3 picks byte (0), short (1) or int (2, 3)
            // elements, and depth 2 builds a two-level array while any other depth builds three
            // levels. Example: header 0x2C is type 4 with a 16-bit count and depth 2, so a
            // byte[count][] is filled through recursive calls.
            default:
            {
                Object[] arrays;
                switch(type & 3)
                {
                case 0:
                    if(sizeOrDepth == 2)
                        arrays = new byte[count][];
                    else
                        arrays = new byte[count][][];
                    break;

                case 1:
                    if(sizeOrDepth == 2)
                        arrays = new short[count][];
                    else
                        arrays = new short[count][][];
                    break;

                default:
                    if(sizeOrDepth == 2)
                        arrays = new int[count][];
                    else
                        arrays = new int[count][][];
                    break;
                }
                result = arrays;
                for(; index < count; index++)
                    arrays[index] = readObject(stream);

                break;
            }
            }
        }
        catch(Exception exception)
        {
            // Any exception makes this level return null; a failure inside a nested element is
            // caught by that element's own call, which stores null and lets the outer loop
            // continue.
            result = null;
        }
        return result;
    }

    /**
     * Returns -1 at end of stream or on any exception.
     */
    private static int readChunk(InputStream stream, byte[] buffer, int offset, int length)
    {
        int read = -1;
        try
        {
            read = stream.read(buffer, offset, length);
        }
        catch(Exception exception) { }
        return read;
    }

    /**
     * dataPosition advances even when the read fails.
     */
    private static int readArchiveByte()
    {
        int value = 0;
        try
        {
            value = archiveStream.read();
        }
        catch(Exception exception) { }
        dataPosition++;
        return value;
    }

    /**
     * Keeps reading until length bytes have arrived or a read throws; either way it reports length
     * and advances dataPosition by length.
     */
    private static int readStreamFully(byte[] buffer, int length)
    {
        int offset = 0;
        int remaining = length;
        while(remaining > 0)
        {
            try
            {
                int read = archiveStream.read(buffer, offset, remaining);
                remaining -= read;
                offset += read;
                continue;
            }
            catch(Exception exception) { }
            break;
        }
        dataPosition += length;
        return length;
    }

    /**
     * Same loop over any stream, counting into streamBytesRead instead of dataPosition.
     */
    private static int readFully(InputStream stream, byte[] buffer, int length)
    {
        int offset = 0;
        int remaining = length;
        while(remaining > 0)
        {
            try
            {
                int read = stream.read(buffer, offset, remaining);
                remaining -= read;
                offset += read;
                continue;
            }
            catch(Exception exception) { }
            break;
        }
        streamBytesRead += length;
        return length;
    }

    /**
     * 8.8 fixed point to integer, rounding halves up: 384 (1.5) gives 2 and 383 gives 1.
     */
    static final int roundFixed(int value)
    {
        return value + 128 >> 8;
    }

    // 8.8 fixed-point multiply with rounding
    static final int multiplyFixed(int a, int b)
    {
        // Example: 384 (1.5) times 512 (2.0) is 196608; adding 128 and shifting by 8 gives 768
        // (3.0). The long product keeps large operands from overflowing.
        return (int)((long)a * b + 128L >> 8);
    }

    // 8.8 fixed-point divide with rounding
    static final int divideFixed(int a, int b)
    {
        // Computes the quotient with one extra bit, adds 1 and drops the bit, rounding to nearest.
        // Example: 768 (3.0) / 512 (2.0): 768 << 9 = 393216, / 512 = 768, + 1 = 769, >> 1 = 384
        // (1.5).
        return (int)(((long)a << 8 << 1) / b + 1L) >> 1;
    }

    // Returns 1 and sets intersectX/intersectY when the two segments cross,
    // 0 when they don't, -1 when they are parallel.
    static int segmentIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)
    {
        // Rejects first by bounding boxes on each axis; along the way x2 and y2 are overwritten
        // with the first segment's larger coordinates.
        long dx1 = x2 - x1;
        long dx2 = x3 - x4;
        int minX;
        if(dx1 < 0L)
        {
            minX = x2;
            x2 = x1;
        } else
        {
            minX = x1;
        }
        if(dx2 > 0L)
        {
            if(x2 < x4 || x3 < minX)
                return 0;
        } else
        if(x2 < x3 || x4 < minX)
        {
            return 0;
        }
        long dy1 = y2 - y1;
        long dy2 = y3 - y4;
        int minY;
        if(dy1 < 0L)
        {
            minY = y2;
            y2 = y1;
        } else
        {
            minY = y1;
        }
        if(dy2 > 0L)
        {
            if(y2 < y4 || y3 < minY)
                return 0;
        } else
        if(y2 < y3 || y4 < minY)
        {
            return 0;
        }
        // numA / denom is the position along the first segment and numB / denom along the second;
        // both must lie in 0..1, tested without division by comparing against denom with its sign.
        long ox = x1 - x3;
        long oy = y1 - y3;
        long numA = dy2 * ox - dx2 * oy;
        long denom = dx2 * dy1 - dy2 * dx1;
        if(denom > 0L)
        {
            if(numA < 0L || numA > denom)
                return 0;
        } else
        if(numA > 0L || numA < denom)
        {
            return 0;
        }
        long numB = dx1 * oy - ox * dy1;
        if(denom > 0L)
        {
            if(numB < 0L || numB > denom)
                return 0;
        } else
        if(numB > 0L || numB < denom)
        {
            return 0;
        }
        int result;
        // -1 is reached only when denom, numA and numB are all zero; a zero denom with a nonzero
        // numerator has already returned 0.
        if(denom == 0L)
        {
            result = -1;
        } else
        {
            // The point is x1 + numA * dx1 / denom, rounded half away from zero by adding half of
            // denom with the quotient's sign. Example: (0,0)-(10,0) against (5,-5)-(5,5) gives
            // numA 50 and denom 100, so intersectX = (50 + 500) / 100 + 0 = 5 and intersectY = 0.
            long offX = numA * dx1;
            long roundX = haveSameSign(offX, denom) ? denom >> 1 : -denom >> 1;
            intersectX = (int)((roundX + offX) / denom + x1);
            long offY = dy1 * numA;
            long roundY = haveSameSign(offY, denom) ? denom >> 1 : -denom >> 1;
            intersectY = (int)((roundY + offY) / denom + y1);
            result = 1;
        }
        return result;
    }

    /**
     * Compares sign bits through XOR; zero counts as positive.
     */
    private static boolean haveSameSign(long a, long b)
    {
        return (a ^ b) >= 0L;
    }

    // Angles are 0..255 for a full turn; the table holds the first quarter.
    static int fixedSin(int angle)
    {
        // Only the low 8 bits count: 256 is the same as 0 and -64 as 192. The table must hold 65
        // entries, 0..64.
        int wrapped = angle & 0xff;
        // Mirrors the first-quarter table: 65..127 read it backwards, 128..192 negate it and
        // 193..255 negate it backwards. Example: angle 96 reads sineTable[32], 181 (0.707 in 8.8).
        if(wrapped <= angleQuarter1)
            angle = sineTable[wrapped];
        else
        if(wrapped < angleQuarter2)
            angle = sineTable[angleQuarter2 - wrapped];
        else
        if(wrapped <= angleQuarter3)
        {
            wrapped -= angleQuarter2;
            angle = -sineTable[wrapped];
        } else
        {
            angle = -sineTable[angleQuarter4 - wrapped];
        }
        return angle;
    }

    /**
     * Cosine over sine in 8.8, taking fixedSin of a quarter turn minus angle as the cosine;
     * Integer.MAX_VALUE stands in when the sine is 0. Example: angle 32 gives (181 << 8) / 181 =
     * 256 (1.0).
     */
    static int fixedCot(int angle)
    {
        int sin = fixedSin(angle);
        if(sin == 0)
            return Integer.MAX_VALUE;
        else
            return (fixedSin(angleQuarter1 - angle) << 8) / sin;
    }

    private static int binarySearchIndex(int low, int high, int cot)
    {
        // Binary search for the angle in [low, high] whose cotangent lies closest to cot.
        while(low + 1 < high)
        {
            int mid = low + high >> 1;
            // Within 0..64 the cotangent falls as the angle grows, so a target below the
            // midpoint's cotangent lies at a larger angle and low moves up.
            if(cot < fixedCot(mid))
            {
                low = mid;
                continue;
            }
            high = mid;
        }
        // Ends with low and high adjacent and picks whichever lies on the target's side of high's
        // cotangent.
        return cot > fixedCot(high) ? low : high;
    }

    /**
     * Returns the direction of (x, y) in 256ths of a turn: 0 along positive x, 64 for positive y,
     * 192 for negative y, 0 for (0, 0). Each octant divides the smaller magnitude by the larger,
     * scaled to 0..256, and reads or mirrors the table angle. Example: (100, 100) reads
     * atanTable[256], the angle whose cotangent is 1.0, which is 32.
     */
    static int fixedAtan2(int x, int y)
    {
        int angle = 0;
        if(atanTable == null)
        {
            atanTable = new int[257];
            for(int i = 0; i < 257; i++)
                atanTable[i] = i > 0 ? binarySearchIndex(0, angleQuarter1, (256 << 8) / i) : i == 0 ? 0 : binarySearchIndex(angleQuarter3, angleQuarter4, (i << 8) / 256);

        }
        if(x == 0)
        {
            if(y > 0)
                angle = angleQuarter1;
            else
            if(y != 0)
                angle = angleQuarter3;
        } else
        if(x > 0)
        {
            if(y >= 0)
            {
                if(x >= y)
                    angle = atanTable[(y << 8) / x];
                else
                    angle = angleQuarter1 - atanTable[(x << 8) / y];
            } else
            {
                int negY = -y;
                if(x >= negY)
                    angle = angleQuarter4 - atanTable[(negY << 8) / x];
                else
                    angle = atanTable[(x << 8) / negY] + angleQuarter3;
            }
        } else
        {
            int negX = -x;
            if(y >= 0)
            {
                if(negX >= y)
                    angle = angleQuarter2 - atanTable[(y << 8) / negX];
                else
                    angle = atanTable[(negX << 8) / y] + angleQuarter1;
            } else
            {
                int negY = -y;
                if(negX >= negY)
                    angle = atanTable[(negY << 8) / negX] + angleQuarter2;
                else
                    angle = angleQuarter3 - atanTable[(negX << 8) / negY];
            }
        }
        return angle;
    }

    /**
     * For max above min the result lies in [min, max), because the remainder's magnitude is below
     * max - min. Example: min 3, max 7 and nextInt() = -10 give -10 % 4 = -2, so 3 + 2 = 5. Equal
     * bounds return that value.
     */
    static int randomRange(int min, int max)
    {
        if(max != min)
        {
            int value = random.nextInt() % (max - min);
            max = min + (value < 0 ? -value : value);
        }
        return max;
    }

    /**
     * Little-endian; the short cast sign-extends, so bytes 0xFF 0xFF read as -1.
     */
    static short readShortAt(byte[] data, int offset)
    {
        return (short)(data[offset] & 0xff | (data[offset + 1] & 0xff) << 8);
    }

    static int readIntAt(byte[] data, int offset)
    {
        return data[offset] & 0xff | (data[offset + 1] & 0xff) << 8 | (data[offset + 2] & 0xff) << 16 | (data[offset + 3] & 0xff) << 24;
    }

    static byte getByteAt(byte[] data, int offset)
    {
        return data[offset];
    }

    /**
     * These writers are little-endian like readShortAt and readIntAt, and each returns the offset
     * just past what it wrote, so calls can be chained.
     */
    static int writeByte(byte[] data, int offset, byte value)
    {
        data[offset] = value;
        return offset + 1;
    }

    static int writeShort(byte[] data, int offset, short value)
    {
        data[offset] = (byte)value;
        data[offset + 1] = (byte)(value >>> 8);
        return offset + 2;
    }

    static int writeInt(byte[] data, int offset, int value)
    {
        data[offset] = (byte)value;
        data[offset + 1] = (byte)(value >>> 8);
        data[offset + 2] = (byte)(value >>> 16);
        data[offset + 3] = (byte)(value >> 24);
        return offset + 4;
    }

    static final q createImage(int[] pixels, int width, int height, boolean processAlpha)
    {
        return q.b(pixels, width, height, processAlpha);
    }

    static final void ensureOpen(String file)
    {
        ensureStreamOpen(file);
    }

    // Reads a chunk's bytes, continuing into the next file part when the chunk is split.
    private static byte[] readDataChunk(String file, int chunk)
    {
        byte[] data = null;
        ensureStreamOpen(file);
        try
        {
            // seekToChunk leaves the stream just past the chunk's type byte and returns the
            // remaining size.
            int remaining = seekToChunk(chunk);
            InputStream stream = dataStream;
            int available = stream.available();
            int offset = 0;
            data = new byte[remaining];
            // Each pass reads at most what the current part reports as available, then moves on to
            // part dataIndex + 1. Example: a 300-byte chunk with 120 bytes left in part 1 reads
            // 120 there and 180 from part 2.
            while(remaining > 0)
            {
                int read = readChunk(stream, data, offset, Math.min(remaining, available));
                offset += read;
                dataPosition += read;
                remaining -= read;
                // A read of -1 returns the array with whatever has been filled.
                if(remaining == 0 || read == -1)
                    return data;
                stream = openDataStream(file, dataIndex + 1);
                available = stream.available();
            }
        }
        catch(Throwable throwable) { }
        return data;
    }

    /**
     * Returns the chunk size without its type byte, offsets[chunk + 1] - offsets[chunk] - 1, so
     * chunk must be below offsets.length - 1.
     */
    private static int seekToChunk(int chunk)
    {
        int offset = offsets[chunk];
        int size = offsets[chunk + 1] - offset - 1;
        int part = 0;
        try
        {
            // Offsets are global across all file parts, each dataPartSize bytes long (the size of
            // part 0). Example: with parts of 1000 bytes, offset 2500 is byte 500 of part 2.
            while(offset >= dataPartSize)
            {
                offset -= dataPartSize;
                part++;
            }
            InputStream stream = openDataStream(dataName, part);
            stream.available();
            // skip() only moves forward, so a target behind the current position reopens the part
            // from its start.
            if(dataPosition > offset)
            {
                closeDataStream();
                stream = openDataStream(dataName, part);
            }
            stream.skip(offset - dataPosition);
            // The type byte is read before the data and reduced by 127 when it is 127 or more;
            // dataPosition then points just past it.
            if((chunkTypeByte = stream.read() & 0xff) >= 127)
                chunkTypeByte -= 127;
            dataPosition = offset + 1;
        }
        catch(Throwable throwable) { }
        return size;
    }

    static final byte[] readChunkBytes(int chunk)
    {
        return readDataChunk(dataName, chunk);
    }

    static final Object loadChunkObject(int chunk)
    {
        return readObject(new ByteArrayInputStream(readChunkBytes(chunk)));
    }

    /**
     * Chunk layout: a slot byte, a 32-bit count, count 32-bit end offsets (the start offset 0 is
     * implied), then the string bytes, whose length is the last offset. The count is capped at
     * 1024 because getString packs the string index into 10 bits.
     */
    private static int loadChunk(InputStream stream)
    {
        int slot = 0;
        try
        {
            slot = readStreamByte(stream);
            stringCount[slot] = readInt(stream);
            if(stringCount[slot] > 1024)
                stringCount[slot] = 1024;
            stringOffsets[slot] = new int[stringCount[slot] + 1];
            for(int i = 1; i < stringCount[slot] + 1; i++)
                stringOffsets[slot][i] = readInt(stream);

            chunkData[slot] = new byte[stringOffsets[slot][stringCount[slot]]];
            readFully(stream, chunkData[slot], chunkData[slot].length);
        }
        catch(Exception exception) { }
        return slot;
    }

    // id = chunk slot << 10 | string index
    static String getString(int id)
    {
        // Example: id 2053 is 2 << 10 | 5, slot 2, string 5. Once loadChunkStrings has run the
        // decoded String comes from the table; before that the bytes are decoded here. An empty
        // entry gives null.
        String text = null;
        int slot = id >> 10;
        int index = id & 0x3ff;
        if(strings != null && strings[slot] != null)
        {
            text = strings[slot][index];
        } else
        {
            try
            {
                int length = stringOffsets[slot][index + 1] - stringOffsets[slot][index];
                if(length != 0)
                    text = !textEncoding.equals("UTF-8") ? new String(chunkData[slot], stringOffsets[slot][index], length, textEncoding) : decodeUtf8(chunkData[slot], stringOffsets[slot][index], length);
            }
            catch(Exception exception) { }
        }
        return text;
    }

    /**
     * strings[slot] is assigned only after the loop, because getString reads from that table
     * whenever it is non-null and would otherwise return entries not yet filled. The raw offsets
     * and bytes are freed afterwards.
     */
    private static void loadChunkStrings(int slot)
    {
        if(stringCount[slot] != 0)
        {
            String[] list = new String[stringCount[slot]];
            for(int i = 0; i < stringCount[slot]; i++)
                list[i] = getString((slot << 10) + i);

            strings[slot] = list;
            stringOffsets[slot] = null;
            chunkData[slot] = null;
        }
    }

    /**
     * Frees a chunk's slot and marks the chunk unloaded; chunks never loaded or already released
     * are ignored.
     */
    static void releaseChunk(int chunk)
    {
        if(indexMap != null)
        {
            int slot = indexMap[chunk];
            if(slot != -1)
            {
                if(strings[slot] != null)
                {
                    for(int j = 0; j < stringCount[slot]; j++)
                        strings[slot][j] = null;

                    strings[slot] = null;
                }
                stringOffsets[slot] = null;
                chunkData[slot] = null;
                stringCount[slot] = 0;
                indexMap[chunk] = -1;
            }
        }
    }

    // Returns "" on a malformed sequence.
    private static String decodeUtf8(byte[] data, int offset, int length)
    {
        // Handles one-, two- and three-byte sequences, requiring continuation bytes of the form
        // 10xxxxxx. Example: 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
        char[] chars = new char[length];
        int end = offset + length;
        int count = 0;
        while(offset < end)
        {
            if((data[offset] & 0x80) == 0)
            {
                chars[count] = (char)data[offset];
                offset++;
                count++;
                continue;
            }
            if((data[offset] & 0xe0) == 224 && offset + 2 < end && (data[offset + 1] & 0xc0) == 128 && (data[offset + 2] & 0xc0) == 128)
            {
                chars[count] = (char)((data[offset] & 0xf) << 12 | (data[offset + 1] & 0x3f) << 6 | data[offset + 2] & 0x3f);
                offset += 3;
                count++;
                continue;
            }
            if((data[offset] & 0xe0) != 192 || offset + 1 >= end || (data[offset + 1] & 0xc0) != 128)
            {
                return "";
            }
            chars[count] = (char)((data[offset] & 0x1f) << 6 | data[offset + 1] & 0x3f);
            offset += 2;
            count++;
        }
        return new String(chars, 0, count);
    }

    /**
     * Moves the two fades on by ticks. Effect 0 keeps its level in [0][2], its target in [0][1],
     * its speed in [0][4] and its phase in [0][3]: 0 rises, 1 holds at the target, 2 falls, 3 is
     * finished. Effect 1 uses [1][1], [1][0], [1][3] and [1][2] the same way, plus a countdown in
     * [1][5]. Example: level 0, speed 250, target 1000 and 3 ticks give 750; the next call caps at
     * 1000 and enters phase 1.
     */
    static final void advanceEffects(int ticks)
    {
        int faded = 0;
        if(hasEffect(0))
        {
            int level = effectParams[0][2];
            if(effectParams[0][3] == 0)
            {
                if(level < effectParams[0][1])
                {
                    int next = level + effectParams[0][4] * ticks;
                    if(next >= effectParams[0][1])
                    {
                        next = effectParams[0][1];
                        effectParams[0][3] = 1;
                    }
                    effectParams[0][2] = next;
                }
            } else
            if(effectParams[0][3] == 2 && level > 0)
            {
                int next = level - effectParams[0][4] * ticks;
                if(next <= 0)
                {
                    effectParams[0][3] = 3;
                    // setEffectInactive sees phase 3 and now really clears effect 0.
                    setEffectInactive(0, false);
                    next = 0;
                }
                effectParams[0][2] = next;
            }
        }
        if(hasEffect(1))
        {
            if(effectParams[1][5] != 0)
            {
                // A positive countdown drops by one per call and a negative one stays as it is;
                // while it is nonzero a redraw stays pending.
                if(effectParams[1][5] > 0)
                    effectParams[1][5]--;
                pendingFlag = 1;
            }
            int level = effectParams[1][1];
            if(effectParams[1][2] == 0)
            {
                if(level < effectParams[1][0])
                {
                    int next = level + effectParams[1][3] * ticks;
                    if(next >= effectParams[1][0])
                    {
                        next = effectParams[1][0];
                        effectParams[1][2] = 1;
                        // Unlike effect 0, effect 1 is switched off as soon as it reaches its
                        // target.
                        setEffectInactive(1, false);
                    }
                    effectParams[1][1] = next;
                }
            } else
            if(effectParams[1][2] == 2 && level > 0)
            {
                int next = level - effectParams[1][3] * ticks;
                if(next <= 0)
                {
                    effectParams[1][2] = 3;
                    setEffectInactive(1, false);
                } else
                {
                    faded = next;
                }
                effectParams[1][1] = faded;
            }
        }
        // Redirects the current frame's drawing to the back buffer as soon as a redraw becomes
        // pending.
        if(hasPendingRedraw())
            screenGraphics = backGraphics;
        elapsedTicks += ticks;
    }

    /**
     * The level is a percentage; 100 means the per-axis values in [13][3] and [13][4] apply
     * instead. Example: level 100 with [13][3] at 150 scales x by 1.5, while level 80 scales both
     * axes to 80 percent.
     */
    static final int getScaleX()
    {
        int level = effectParams[13][1];
        return level == 100 ? effectParams[13][3] : level;
    }

    static final int getScaleY()
    {
        int level = effectParams[13][1];
        return level == 100 ? effectParams[13][4] : level;
    }

    static final void setScaleLevel(int level)
    {
        effectParams[13][1] = level;
        effectParams[13][3] = level;
        effectParams[13][4] = level;
    }

    private static boolean hasPendingRedraw()
    {
        return pendingFlag != 0 || pendingMask != 0;
    }

    /**
     * Effects 0 to 4 also mark a pending redraw, so frames render into backBuffer while they are
     * active. applyDefaults writes the values from applyEffectDefaults into the effect's row.
     */
    static final void setEffectActive(int effect, boolean applyDefaults)
    {
        effectMask |= 1 << effect;
        if((1 << effect & 0x1f) != 0)
            pendingMask |= 1 << effect;
        if(applyDefaults)
            applyEffectDefaults(effect);
    }

    /**
     * Effect 0 is not cleared directly: unless its phase is 3, the call only moves it to phase 2
     * so advanceEffects fades it out, and advanceEffects clears it when the fade ends.
     */
    static final void setEffectInactive(int effect, boolean applyDefaults)
    {
        if(effect != 0 || effectParams[0][3] == 3)
        {
            effectMask &= ~(1 << effect);
            if((1 << effect & 0x1f) != 0)
                clearPendingBit(effect);
        } else
        if(effectParams[0][3] < 2)
            effectParams[0][3] = 2;
        if(applyDefaults)
            applyEffectDefaults(effect);
    }

    static final void clearPendingBit(int effect)
    {
        pendingMask &= ~(1 << effect);
    }

    static final boolean hasEffect(int effect)
    {
        return (effectMask & 1 << effect) != 0;
    }

    /**
     * With a pixel target the clip lives in SpriteSheet's fields, which the getters below read
     * back.
     */
    static final void setClip(a.a.b.p g, int x, int y, int width, int height)
    {
        if(SpriteSheet.targetPixels != null)
        {
            SpriteSheet.clipX = x;
            SpriteSheet.clipY = y;
            SpriteSheet.clipWidth = width;
            SpriteSheet.clipHeight = height;
        } else
        {
            g.s(x, y, width, height);
        }
    }

    static final int getClipX(a.a.b.p g)
    {
        return SpriteSheet.targetPixels != null ? SpriteSheet.clipX : g.eB();
    }

    static final int getClipY(a.a.b.p g)
    {
        return SpriteSheet.targetPixels != null ? SpriteSheet.clipY : g.eC();
    }

    static final int getClipWidth(a.a.b.p g)
    {
        return SpriteSheet.targetPixels != null ? SpriteSheet.clipWidth : g.eA();
    }

    static final int getClipHeight(a.a.b.p g)
    {
        return SpriteSheet.targetPixels != null ? SpriteSheet.clipHeight : g.ez();
    }

    /**
     * Turns the width and height into right and bottom edges, keeps the larger left/top and the
     * smaller right/bottom, then turns them back. Example: clip 0,0,100,100 with 50,50,100,100
     * gives 50,50,50,50.
     */
    static final void intersectClip(a.a.b.p g, int x, int y, int width, int height)
    {
        if(SpriteSheet.targetPixels != null)
        {
            SpriteSheet.clipWidth += SpriteSheet.clipX;
            SpriteSheet.clipHeight += SpriteSheet.clipY;
            int right = width + x;
            int bottom = height + y;
            SpriteSheet.clipX = SpriteSheet.clipX > x ? SpriteSheet.clipX : x;
            SpriteSheet.clipY = SpriteSheet.clipY > y ? SpriteSheet.clipY : y;
            SpriteSheet.clipWidth = SpriteSheet.clipWidth < right ? SpriteSheet.clipWidth : right;
            SpriteSheet.clipHeight = SpriteSheet.clipHeight < bottom ? SpriteSheet.clipHeight : bottom;
            SpriteSheet.clipWidth -= SpriteSheet.clipX;
            SpriteSheet.clipHeight -= SpriteSheet.clipY;
        } else
        {
            g.t(x, y, width, height);
        }
    }

    static final boolean hasClip(a.a.b.p g)
    {
        return SpriteSheet.targetPixels != null || g != null;
    }

    /**
     * Returns false when midlet.D throws.
     */
    static final boolean hasResource(String name)
    {
        boolean exists = false;
        try
        {
            exists = midlet.D(name);
        }
        catch(Exception exception) { }
        return exists;
    }

    /**
     * Only effects 0, 1, 5, 6, 9 to 14 and 16 get defaults; other rows are left as they are. -1 in
     * column 0 of rows 9, 10, 12 and 13 means no alpha override for applyOverride, 250 is the fade
     * speed advanceEffects uses, 16777215 is 0xffffff (white) for the shine colour, -16777216 is
     * 0xff000000 (opaque black) for the solid fill, and 100 is an unscaled size.
     */
    static void applyEffectDefaults(int effect)
    {
        switch(effect)
        {
        case 0:
            effectParams[0][4] = 250;
            break;

        case 1:
            effectParams[1][3] = 250;
            break;

        case 5:
            effectParams[5][0] = 255;
            break;

        case 6:
            effectParams[6][0] = 255;
            break;

        case 9:
            effectParams[9][1] = -1;
            effectParams[9][0] = -1;
            effectParams[9][2] = 0;
            break;

        case 10:
            effectParams[10][1] = 0;
            effectParams[10][2] = 40;
            effectParams[10][3] = 16777215;
            effectParams[10][4] = 0;
            effectParams[10][5] = 8;
            effectParams[10][0] = -1;
            break;

        case 11:
            effectParams[11][0] = 172;
            effectParams[11][1] = 104;
            effectParams[11][2] = 2;
            effectParams[11][3] = 0;
            effectParams[11][4] = 0;
            effectParams[11][5] = 0;
            effectParams[11][6] = 256;
            effectParams[11][7] = 512;
            effectParams[11][8] = 4;
            effectParams[11][9] = 4;
            effectParams[11][10] = 16;
            effectParams[11][11] = 112;
            effectParams[11][12] = 64;
            effectParams[11][13] = 72;
            effectParams[11][14] = 3;
            break;

        case 12:
            effectParams[12][1] = 255;
            effectParams[12][0] = -1;
            break;

        case 13:
            effectParams[13][1] = 100;
            effectParams[13][2] = -1;
            effectParams[13][0] = -1;
            effectParams[13][3] = 100;
            effectParams[13][4] = 100;
            break;

        case 14:
            effectParams[14][0] = -16777216;
            break;

        case 16:
            effectParams[16][0] = 0;
            break;

        default:
            break;
        }
    }

    // Smears the screen rows toward the previous pixel; direction 0 top-down, 1 bottom-up.
    static void drawFadeOverlay(a.a.b.p g)
    {
        if((effectMask & 1) == 0)
            return;
        int[] pixels = SpriteSheet.getScratchBuffer(null);
        if(pixels == null)
            return;
        int width = viewWidth;
        int height = viewHeight;
        int direction = effectParams[0][0];
        // strength is the effect-0 level divided by 1024; each pixel moves toward the previous
        // result by strength / 128, so 0 leaves the screen as it is and 128 copies the previous
        // pixel. Example: level 65536 gives 64, half way.
        int strength = effectParams[0][2] >> 10;
        int rowsPerBatch = pixels.length / width;
        int done = 0;
        int previous = 0;
        if(direction == 0)
        {
            int rows = rowsPerBatch - 1;
            int top = 0;
            while(done == 0)
            {
                if(height - top < rowsPerBatch)
                {
                    rows = height - top;
                    done = 1;
                }
                readScreenRows(pixels, width, 0, top, width, rows);
                if(top == 0)
                    previous = pixels[0];
                int count = width * rows;
                // Red and blue are blended together as two 8-bit lanes of one int under the
                // 0xff00ff mask; green goes separately.
                int redBlue = 0xff00ff & previous;
                int green = 0xff00 & previous;
                for(int i = 0; i < count; i++)
                {
                    int pixel = pixels[i];
                    int pixelRedBlue = 0xff00ff & pixel;
                    int pixelGreen = pixel & 0xff00;
                    redBlue = ((redBlue - pixelRedBlue) * strength >> 7) + pixelRedBlue & 0xff00ff;
                    green = ((green - pixelGreen) * strength >> 7) + pixelGreen & 0xff00;
                    pixels[i] = 0xff000000 | redBlue | green;
                }

                drawPixelsSimple(g, pixels, width, 0, top, width, rows, false);
                // The last blended colour carries into the next batch so the smear continues
                // across batch edges.
                previous = redBlue | green;
                top += rows;
            }
        } else
        if(direction == 1)
        {
            int top = height - (rowsPerBatch - 1);
            int rows = rowsPerBatch - 1;
            while(done == 0)
            {
                if(top < 0)
                {
                    rows = rowsPerBatch - 1 + top;
                    done = 1;
                    top = 0;
                }
                readScreenRows(pixels, width, 0, top, width, rows);
                if(top == height - (rowsPerBatch - 1))
                    previous = pixels[width * rows - 1];
                int redBlue = 0xff00ff & previous;
                int green = 0xff00 & previous;
                for(int i = width * rows - 1; i >= 0; i--)
                {
                    int pixel = pixels[i];
                    int pixelRedBlue = 0xff00ff & pixel;
                    int pixelGreen = pixel & 0xff00;
                    redBlue = ((redBlue - pixelRedBlue) * strength >> 7) + pixelRedBlue & 0xff00ff;
                    green = ((green - pixelGreen) * strength >> 7) + pixelGreen & 0xff00;
                    pixels[i] = 0xff000000 | redBlue | green;
                }

                drawPixelsSimple(g, pixels, width, 0, top, width, rows, false);
                top -= rows;
                previous = redBlue | green;
            }
        }
    }

    // Copies screen pixels (from the render target or the back buffer) into the array.
    private static final void readScreenRows(int[] pixels, int scanLength, int x, int y, int width, int height)
    {
        if(SpriteSheet.targetPixels != null)
            SpriteSheet.copyRegion(SpriteSheet.targetPixels, SpriteSheet.savedClipWidth, SpriteSheet.savedClipHeight, pixels, 0, scanLength, x, y, width, height);
        else
            readImagePixels(backBuffer, pixels, 0, scanLength, x, y, width, height);
    }

    /**
     * Mode 1 forces false and mode 2 forces true; any other mode, such as the -1 defaults, keeps
     * value.
     */
    private static final boolean applyOverride(boolean value, int mode)
    {
        if(mode == 1)
            value = false;
        else
        if(mode == 2)
            value = true;
        return value;
    }

    /**
     * Copies the image's pixels into the scratch buffer first, so width times height must fit
     * there.
     */
    static final int[] applyEffectsToImage(a.a.b.p g, q image, int x, int y, int width, int height, int transform, boolean alpha, boolean sourceAlpha)
    {
        int[] pixels = SpriteSheet.getScratchBuffer(null);
        readImagePixels(image, pixels, 0, width, 0, 0, width, height);
        return applyEffects(g, pixels, x, y, width, height, transform, alpha, sourceAlpha, true);
    }

    // Draws palette-indexed pixels through the active effects (scaling, alpha, grayscale, blends...).
    static final int[] applyEffectsIndexed(a.a.b.p g, byte[] indices, int[] palette, int x, int y, int width, int height, int transform, boolean alpha, boolean sourceAlpha)
    {
        // The size fields start as the input size and are updated by whichever effect runs.
        useAlpha = alpha;
        pixelWidth = width;
        pixelHeight = height;
        drawnWidth = width;
        drawnHeight = height;
        byte[] source;
        // Effects 9, 10, 12 and 14 (mask 0x5600) work on untransformed pixels, so the transform is
        // applied to the indices up front, bit 4 swapping width and height.
        if((effectMask & 0x5600) != 0)
        {
            if((transform & 4) != 0)
            {
                pixelWidth = height;
                pixelHeight = width;
                width = pixelWidth;
                height = pixelHeight;
            }
            source = SpriteSheet.transformBytes(indices, width, height, transform);
        } else
        {
            source = indices;
        }
        int[] buffer = SpriteSheet.getSecondaryBuffer(null);
        int[] result;
        // Scaling (effect 13) takes priority over every other effect and draws its result itself.
        if((effectMask & 0x2000) != 0)
        {
            boolean useSrcAlpha = applyOverride(sourceAlpha, effectParams[13][0]);
            int scaleX = getScaleX();
            int scaleY = getScaleY();
            int scaleAlpha = effectParams[13][2];
            int outIndex = 0;
            int flipFlags;
            // Without bit 4, mirroring by bit 1 is done by the sampling loops and removed from
            // transform; with bit 4 all of it goes through transformBytes.
            if((transform & 4) != 0)
            {
                flipFlags = 0;
            } else
            {
                flipFlags = transform;
                transform &= ~1;
            }
            if(transform != 0)
            {
                if((transform & 4) != 0)
                {
                    pixelWidth = height;
                    pixelHeight = width;
                    width = pixelWidth;
                    height = pixelHeight;
                }
                source = SpriteSheet.transformBytes(source, width, height, transform);
                buffer = SpriteSheet.getSecondaryBuffer(null);
            }
            // The scaled size rounds up: 33 pixels at 150 percent is 4950 / 100 = 49 with a
            // remainder, so 50. stepX is the source step per output pixel in 8.8, e.g. 30 pixels
            // onto 45 gives (30 << 8) / 45 = 170.
            int scaledWidth = width * scaleX / 100 + (width * scaleX % 100 != 0 ? 1 : 0);
            int scaledHeight = height * scaleY / 100 + (height * scaleY % 100 != 0 ? 1 : 0);
            drawnWidth = scaledWidth;
            drawnHeight = scaledHeight;
            if(scaledWidth > 0 && scaledHeight > 0)
            {
                int stepX = (width << 8) / scaledWidth;
                int stepY = (height << 8) / scaledHeight;
                int limitX = SpriteSheet.screenWidth;
                int limitY = SpriteSheet.screenHeight;
                int skipX;
                int visibleWidth;
                // The output is cut against the left and top edges and then
                // SpriteSheet.screenWidth and screenHeight; skipX and skipY count the cut output
                // pixels, and an image wholly outside returns null.
                if(x < 0)
                {
                    visibleWidth = scaledWidth + x;
                    if(visibleWidth <= 0)
                        return null;
                    skipX = -x;
                    x = 0;
                } else
                {
                    skipX = 0;
                    visibleWidth = scaledWidth;
                }
                int skipY;
                if(y < 0)
                {
                    scaledHeight += y;
                    if(scaledHeight <= 0)
                        return null;
                    skipY = -y;
                    y = 0;
                } else
                {
                    skipY = 0;
                }
                int endX;
                if(x + visibleWidth > limitX)
                {
                    visibleWidth = limitX - x;
                    if(visibleWidth <= 0)
                        return null;
                    endX = skipX + visibleWidth;
                } else
                {
                    endX = scaledWidth;
                }
                if(y + scaledHeight > limitY)
                {
                    scaledHeight = limitY - y;
                    if(scaledHeight <= 0)
                        return null;
                }
                // rowsPerBatch is how many output rows fit in the buffer; a row wider than the
                // buffer draws nothing.
                int rowsPerBatch = buffer.length / visibleWidth;
                if(rowsPerBatch <= 0)
                {
                    result = null;
                } else
                {
                    // A negative scale alpha fills batches bottom-up and right to left and draws
                    // with the caller's alpha flag. The first batch is the remainder so the rest
                    // are full: 100 rows in batches of 30 draw 10 rows at y + 90, then 30 at y +
                    // 60, y + 30 and y.
                    if(scaleAlpha < 0)
                    {
                        int batchSize = rowsPerBatch * visibleWidth;
                        int srcX;
                        // Writing runs backwards, so the unmirrored case starts at the rightmost
                        // source column and steps left, while the mirrored case starts at the left
                        // and steps right.
                        if((flipFlags & 1) != 0)
                        {
                            srcX = (scaledWidth - endX) * stepX;
                        } else
                        {
                            srcX = (endX - 1) * stepX;
                            stepX = -stepX;
                        }
                        int rowsLeft = scaledHeight - scaledHeight / rowsPerBatch * rowsPerBatch;
                        if(rowsLeft == 0)
                            rowsLeft = rowsPerBatch;
                        int batchY = y + scaledHeight - rowsLeft;
                        int srcY = (scaledHeight + skipY) * stepY;
                        int writeIndex = rowsLeft * visibleWidth;
                        int batchRows = rowsLeft;
                        while(true)
                        {
                            scaledHeight--;
                            if(scaledHeight < 0)
                                break;
                            srcY -= stepY;
                            int srcPos = ((srcY >> 8) * width << 8) + srcX;
                            int col = endX;
                            while(true)
                            {
                                col--;
                                if(col < skipX)
                                    break;
                                writeIndex--;
                                buffer[writeIndex] = palette[source[srcPos >> 8] & 0xff];
                                srcPos += stepX;
                            }
                            rowsLeft--;
                            if(rowsLeft == 0)
                            {
                                drawPixelsSimple(g, buffer, visibleWidth, x, batchY, visibleWidth, batchRows, alpha);
                                batchY -= rowsPerBatch;
                                rowsLeft = rowsPerBatch;
                                batchRows = rowsPerBatch;
                                writeIndex = batchSize;
                            }
                        }
                    } else
                    {
                        // Otherwise rows are filled top-down and drawn with alpha, the mirrored
                        // case sampling from the right edge leftwards.
                        int srcStartX;
                        if((flipFlags & 1) != 0)
                        {
                            srcStartX = (scaledWidth - skipX - 1) * stepX;
                            stepX = -stepX;
                        } else
                        {
                            srcStartX = skipX * stepX;
                        }
                        int rowsLeft;
                        // Neither alpha flag: every pixel takes scaleAlpha as its alpha.
                        if(!useSrcAlpha && !alpha)
                        {
                            int alphaBits = (scaleAlpha & 0xff) << 24;
                            int srcY = skipY * stepY;
                            rowsLeft = rowsPerBatch;
                            for(int row = 0; row < scaledHeight; row++)
                            {
                                int rowBase = (srcY >> 8) * width;
                                int col = 0;
                                int srcX = srcStartX;
                                while(col < visibleWidth)
                                {
                                    buffer[outIndex] = palette[source[rowBase + (srcX >> 8)] & 0xff] & 0xffffff | alphaBits;
                                    col++;
                                    srcX += stepX;
                                    outIndex++;
                                }
                                if(--rowsLeft == 0)
                                {
                                    drawPixelsSimple(g, buffer, visibleWidth, x, y, visibleWidth, rowsPerBatch, true);
                                    y += rowsPerBatch;
                                    outIndex = 0;
                                    rowsLeft = rowsPerBatch;
                                }
                                srcY += stepY;
                            }
                        } else
                        if(!useSrcAlpha && alpha)
                        {
                            // Pixels that are neither magenta nor black take scaleAlpha.
                            int alphaBits = (scaleAlpha & 0xff) << 24;
                            int srcY = skipY * stepY;
                            int writeIndex = 0;
                            rowsLeft = rowsPerBatch;
                            for(int row = 0; row < scaledHeight; row++)
                            {
                                int rowBase = (srcY >> 8) * width;
                                int srcX = srcStartX;
                                int col = 0;
                                while(col < visibleWidth)
                                {
                                    int color = 0xffffff & palette[source[(srcX >> 8) + rowBase] & 0xff];
                                    // magenta and black are transparent
                                    if(color != 16711935 && color != 0)
                                        buffer[writeIndex] = color | alphaBits;
                                    else
                                        buffer[writeIndex] = 0;
                                    writeIndex++;
                                    col++;
                                    srcX += stepX;
                                }
                                rowsLeft--;
                                if(rowsLeft == 0)
                                {
                                    drawPixelsSimple(g, buffer, visibleWidth, x, y, visibleWidth, rowsPerBatch, true);
                                    y += rowsPerBatch;
                                    writeIndex = 0;
                                    rowsLeft = rowsPerBatch;
                                }
                                srcY += stepY;
                            }
                        } else
                        {
                            // Source alpha: each pixel's own alpha is scaled by scaleAlpha / 256,
                            // so 200 with 128 gives 100.
                            int srcY = skipY * stepY;
                            rowsLeft = rowsPerBatch;
                            for(int row = 0; row < scaledHeight; row++)
                            {
                                int rowBase = (srcY >> 8) * width;
                                int col = 0;
                                int srcX = srcStartX;
                                while(col < visibleWidth)
                                {
                                    int srcIndex = rowBase + (srcX >> 8);
                                    int scaledAlpha = ((palette[source[srcIndex] & 0xff] >>> 24) * scaleAlpha >> 8 & 0xff) << 24;
                                    buffer[outIndex] = palette[source[srcIndex] & 0xff] & 0xffffff | scaledAlpha;
                                    col++;
                                    srcX += stepX;
                                    outIndex++;
                                }
                                if(--rowsLeft == 0)
                                {
                                    drawPixelsSimple(g, buffer, visibleWidth, x, y, visibleWidth, rowsPerBatch, true);
                                    y += rowsPerBatch;
                                    outIndex = 0;
                                    rowsLeft = rowsPerBatch;
                                }
                                srcY += stepY;
                            }
                        }
                        // Draws the rows of a final, partial batch.
                        if(rowsLeft != rowsPerBatch)
                            drawPixelsSimple(g, buffer, visibleWidth, x, y, visibleWidth, rowsPerBatch - rowsLeft, true);
                    }
                    result = null;
                }
            } else
            {
                result = null;
            }
        } else
        {
            // Effect 16 disables the remaining effects; otherwise the first active one in the
            // order 12, 9, 10, 5, 6, 14 handles the pixels, with 14 skipped while 7 or 8 is
            // active. 5 and 6 run the blend modes in effectMask bits 5 to 8 at the alpha in [5][0]
            // or [6][0].
            if((effectMask & 0x10000) == 0)
            {
                if((effectMask & 0x1000) != 0)
                {
                    boolean useSrcAlpha = applyOverride(sourceAlpha, effectParams[12][0]);
                    return applyAlpha(expandPalette(source, palette, buffer), buffer, width * height, effectParams[12][1], alpha, useSrcAlpha);
                }
                if((effectMask & 0x200) != 0)
                {
                    boolean useSrcAlpha = applyOverride(sourceAlpha, effectParams[9][0]);
                    return applyGrayscale(expandPalette(source, palette, buffer), buffer, width * height, effectParams[9][2], effectParams[9][1], alpha, useSrcAlpha);
                }
                if((effectMask & 0x400) != 0)
                {
                    boolean useSrcAlpha = applyOverride(sourceAlpha, effectParams[10][0]);
                    return drawShineEffect(g, expandPalette(source, palette, buffer), buffer, x, y, width, height, useSrcAlpha);
                }
                if((effectMask & 0x20) != 0)
                    return drawIndexedBlend(g, source, palette, buffer, x, y, width, height, transform, effectMask & 0x1e0, effectParams[5][0]);
                if((effectMask & 0x40) != 0)
                    return drawIndexedBlend(g, source, palette, buffer, x, y, width, height, transform, effectMask & 0x1e0, effectParams[6][0]);
                if((effectMask & 0x80) == 0 && (effectMask & 0x100) == 0)
                {
                    if((effectMask & 0x4000) != 0)
                    {
                        int color = effectParams[14][0];
                        return fillSolidColor(expandPalette(source, palette, buffer), buffer, width * height, color);
                    }
                }
            }
            // null when no effect applied, or when scaling has already drawn everything.
            result = null;
        }
        return result;
    }

    private static int[] drawIndexedBlend(a.a.b.p g, byte[] indices, int[] palette, int[] buffer, int x, int y, int width, int height, int transform, int mode,
            int alpha)
    {
        return drawRgbBlend(g, expandPalette(indices, palette, buffer), buffer, x, y, width, height, transform, mode, alpha, 0, true);
    }

    // Draws ARGB pixels through the active effects; with draw false the scaled pixels are returned instead.
    static final int[] applyEffects(a.a.b.p g, int[] pixels, int x, int y, int width, int height, int transform, boolean alpha, boolean sourceAlpha, boolean draw)
    {
        // Follows applyEffectsIndexed step for step on ARGB pixels; with draw false the scaled
        // paths fill the buffer but skip drawPixelsSimple.
        useAlpha = alpha;
        pixelWidth = width;
        pixelHeight = height;
        drawnWidth = width;
        drawnHeight = height;
        int[] source;
        if((effectMask & 0x5600) != 0)
        {
            if((transform & 4) != 0)
            {
                pixelWidth = height;
                pixelHeight = width;
                width = pixelWidth;
                height = pixelHeight;
            }
            source = SpriteSheet.transformInts(pixels, width, height, transform);
        } else
        {
            source = pixels;
        }
        int[] buffer = SpriteSheet.getSecondaryBuffer(source);
        if((effectMask & 0x2000) != 0)
        {
            boolean useSrcAlpha = applyOverride(sourceAlpha, effectParams[13][0]);
            int scaleX = getScaleX();
            int scaleY = getScaleY();
            int scaleAlpha = effectParams[13][2];
            int outIndex = 0;
            int flipFlags;
            if((transform & 4) != 0)
            {
                flipFlags = 0;
            } else
            {
                flipFlags = transform;
                transform &= ~1;
            }
            if(transform != 0)
            {
                if((transform & 4) != 0)
                {
                    pixelWidth = height;
                    pixelHeight = width;
                    width = pixelWidth;
                    height = pixelHeight;
                }
                source = SpriteSheet.transformInts(source, width, height, transform);
                buffer = SpriteSheet.getSecondaryBuffer(source);
            }
            int scaledWidth = width * scaleX / 100 + (width * scaleX % 100 != 0 ? 1 : 0);
            int scaledHeight = height * scaleY / 100 + (height * scaleY % 100 != 0 ? 1 : 0);
            drawnWidth = scaledWidth;
            drawnHeight = scaledHeight;
            if(scaledWidth > 0 && scaledHeight > 0)
            {
                int stepX = (width << 8) / scaledWidth;
                int stepY = (height << 8) / scaledHeight;
                int limitX = SpriteSheet.screenWidth;
                int limitY = SpriteSheet.screenHeight;
                int skipX;
                int visibleWidth;
                if(x < 0)
                {
                    visibleWidth = scaledWidth + x;
                    if(visibleWidth <= 0)
                        return null;
                    skipX = -x;
                    x = 0;
                } else
                {
                    skipX = 0;
                    visibleWidth = scaledWidth;
                }
                int skipY;
                if(y < 0)
                {
                    scaledHeight += y;
                    if(scaledHeight <= 0)
                        return null;
                    skipY = -y;
                    y = 0;
                } else
                {
                    skipY = 0;
                }
                int endX;
                if(x + visibleWidth > limitX)
                {
                    visibleWidth = limitX - x;
                    if(visibleWidth <= 0)
                        return null;
                    endX = skipX + visibleWidth;
                } else
                {
                    endX = scaledWidth;
                }
                if(y + scaledHeight > limitY)
                {
                    scaledHeight = limitY - y;
                    if(scaledHeight <= 0)
                        return null;
                }
                int rowsPerBatch = buffer.length / visibleWidth;
                if(rowsPerBatch <= 0)
                {
                    buffer = null;
                } else
                {
                    if(scaleAlpha < 0)
                    {
                        int batchSize = rowsPerBatch * visibleWidth;
                        int srcX;
                        if((flipFlags & 1) != 0)
                        {
                            srcX = (scaledWidth - endX) * stepX;
                        } else
                        {
                            srcX = (endX - 1) * stepX;
                            stepX = -stepX;
                        }
                        int rowsLeft = scaledHeight - scaledHeight / rowsPerBatch * rowsPerBatch;
                        if(rowsLeft == 0)
                            rowsLeft = rowsPerBatch;
                        int batchY = y + scaledHeight - rowsLeft;
                        int srcY = (scaledHeight + skipY) * stepY;
                        int writeIndex = rowsLeft * visibleWidth;
                        int batchRows = rowsLeft;
                        while(true)
                        {
                            scaledHeight--;
                            if(scaledHeight < 0)
                                break;
                            srcY -= stepY;
                            int srcPos = ((srcY >> 8) * width << 8) + srcX;
                            int col = endX;
                            while(true)
                            {
                                col--;
                                if(col < skipX)
                                    break;
                                writeIndex--;
                                buffer[writeIndex] = source[srcPos >> 8];
                                srcPos += stepX;
                            }
                            rowsLeft--;
                            if(rowsLeft == 0)
                            {
                                if(draw)
                                    drawPixelsSimple(g, buffer, visibleWidth, x, batchY, visibleWidth, batchRows, alpha);
                                batchY -= rowsPerBatch;
                                rowsLeft = rowsPerBatch;
                                batchRows = rowsPerBatch;
                                writeIndex = batchSize;
                            }
                        }
                    } else
                    {
                        int srcStartX;
                        if((flipFlags & 1) != 0)
                        {
                            srcStartX = (scaledWidth - skipX - 1) * stepX;
                            stepX = -stepX;
                        } else
                        {
                            srcStartX = skipX * stepX;
                        }
                        int rowsLeft;
                        if(!useSrcAlpha && !alpha)
                        {
                            int alphaBits = (scaleAlpha & 0xff) << 24;
                            int srcY = skipY * stepY;
                            rowsLeft = rowsPerBatch;
                            for(int row = 0; row < scaledHeight; row++)
                            {
                                int rowBase = (srcY >> 8) * width;
                                int col = 0;
                                int srcX = srcStartX;
                                while(col < visibleWidth)
                                {
                                    buffer[outIndex] = source[rowBase + (srcX >> 8)] & 0xffffff | alphaBits;
                                    col++;
                                    srcX += stepX;
                                    outIndex++;
                                }
                                if(--rowsLeft == 0)
                                {
                                    if(draw)
                                        drawPixelsSimple(g, buffer, visibleWidth, x, y, visibleWidth, rowsPerBatch, true);
                                    y += rowsPerBatch;
                                    outIndex = 0;
                                    rowsLeft = rowsPerBatch;
                                }
                                srcY += stepY;
                            }
                        } else
                        if(!useSrcAlpha && alpha)
                        {
                            int alphaBits = (scaleAlpha & 0xff) << 24;
                            int srcY = skipY * stepY;
                            int writeIndex = 0;
                            rowsLeft = rowsPerBatch;
                            for(int row = 0; row < scaledHeight; row++)
                            {
                                int rowBase = (srcY >> 8) * width;
                                int srcX = srcStartX;
                                int col = 0;
                                while(col < visibleWidth)
                                {
                                    int color = 0xffffff & source[(srcX >> 8) + rowBase];
                                    // magenta and black are transparent
                                    if(color != 16711935 && color != 0)
                                        buffer[writeIndex] = color | alphaBits;
                                    else
                                        buffer[writeIndex] = 0;
                                    writeIndex++;
                                    col++;
                                    srcX += stepX;
                                }
                                rowsLeft--;
                                if(rowsLeft == 0)
                                {
                                    if(draw)
                                        drawPixelsSimple(g, buffer, visibleWidth, x, y, visibleWidth, rowsPerBatch, true);
                                    y += rowsPerBatch;
                                    writeIndex = 0;
                                    rowsLeft = rowsPerBatch;
                                }
                                srcY += stepY;
                            }
                        } else
                        {
                            int srcY = skipY * stepY;
                            rowsLeft = rowsPerBatch;
                            for(int row = 0; row < scaledHeight; row++)
                            {
                                int rowBase = (srcY >> 8) * width;
                                int col = 0;
                                int srcX = srcStartX;
                                while(col < visibleWidth)
                                {
                                    int srcIndex = rowBase + (srcX >> 8);
                                    int scaledAlpha = ((source[srcIndex] >>> 24) * scaleAlpha >> 8 & 0xff) << 24;
                                    buffer[outIndex] = source[srcIndex] & 0xffffff | scaledAlpha;
                                    col++;
                                    srcX += stepX;
                                    outIndex++;
                                }
                                if(--rowsLeft == 0)
                                {
                                    if(draw)
                                        drawPixelsSimple(g, buffer, visibleWidth, x, y, visibleWidth, rowsPerBatch, true);
                                    y += rowsPerBatch;
                                    outIndex = 0;
                                    rowsLeft = rowsPerBatch;
                                }
                                srcY += stepY;
                            }
                        }
                        if(draw && rowsLeft != rowsPerBatch)
                            drawPixelsSimple(g, buffer, visibleWidth, x, y, visibleWidth, rowsPerBatch - rowsLeft, true);
                    }
                    // The buffer is reused for every batch, so when draw is false and the image
                    // needs several batches it ends holding the last batch's rows.
                    if(draw)
                        buffer = null;
                }
            } else
            {
                buffer = null;
            }
        } else
        {
            if((effectMask & 0x10000) == 0)
            {
                if((effectMask & 0x1000) != 0)
                {
                    boolean useSrcAlpha = applyOverride(sourceAlpha, effectParams[12][0]);
                    return applyAlpha(source, buffer, width * height, effectParams[12][1], alpha, useSrcAlpha);
                }
                if((effectMask & 0x200) != 0)
                {
                    boolean useSrcAlpha = applyOverride(sourceAlpha, effectParams[9][0]);
                    return applyGrayscale(source, buffer, width * height, effectParams[9][2], effectParams[9][1], alpha, useSrcAlpha);
                }
                if((effectMask & 0x400) != 0)
                    return drawShineEffect(g, source, buffer, x, y, width, height, applyOverride(sourceAlpha, effectParams[10][0]));
                if((effectMask & 0x20) != 0)
                    return drawRgbBlend(g, source, buffer, x, y, width, height, transform, effectMask & 0x1e0, effectParams[5][0], 0, true);
                if((effectMask & 0x40) != 0)
                    return drawRgbBlend(g, source, buffer, x, y, width, height, transform, effectMask & 0x1e0, effectParams[6][0], 0, true);
                if((effectMask & 0x80) == 0 && (effectMask & 0x100) == 0)
                {
                    if((effectMask & 0x4000) != 0)
                        return fillSolidColor(source, buffer, width * height, effectParams[14][0]);
                }
            }
            buffer = null;
        }
        return buffer;
    }

    // Blends the pixels over the screen area they cover; mode bits 0x20 add,
    // 0x40 multiply, 0x80 overlay, 0x100 colour dodge.
    private static int[] drawRgbBlend(a.a.b.p g, int[] src, int[] dest, int x, int y, int width, int height, int transform, int mode, int alpha,
            int extra, boolean extraFlag)
    {
        // Cuts the rectangle to the current clip, reads that part of the screen into dest, and
        // blends src into it.
        int clipX = getClipX(g);
        int clipY = getClipY(g);
        int clipWidth = getClipWidth(g);
        int clipHeight = getClipHeight(g);
        int drawWidth;
        if((transform & 4) != 0)
        {
            drawWidth = height;
            height = width;
        } else
        {
            drawWidth = width;
        }
        int visibleHeight;
        if(y + height > clipHeight + clipY)
            visibleHeight = clipHeight + clipY - y;
        else
            visibleHeight = height;
        int visibleWidth;
        if(x + drawWidth > clipWidth + clipX)
            visibleWidth = clipWidth + clipX - x;
        else
            visibleWidth = drawWidth;
        int offsetX;
        if(x < clipX)
        {
            offsetX = clipX - x;
            x += offsetX;
            visibleWidth -= offsetX;
        } else
        {
            offsetX = 0;
        }
        int offsetY;
        if(y < clipY)
        {
            offsetY = clipY - y;
            visibleHeight -= offsetY;
            y += offsetY;
        } else
        {
            offsetY = 0;
        }
        if(drawWidth > 0 && visibleWidth > 0 && height > 0 && visibleHeight > 0)
        {
            readScreenRows(dest, visibleWidth, x, y, visibleWidth, visibleHeight);
            // When clipped, the screen rows are spread out to the full drawWidth stride at their
            // offsets; walking from the last row down keeps a row from being overwritten before it
            // moves, since each lands at an equal or higher index.
            if(visibleWidth != drawWidth || visibleHeight != height)
            {
                for(int row = visibleHeight - 1; row >= 0; row--)
                    System.arraycopy(dest, row * visibleWidth, dest, (row + offsetY) * drawWidth + offsetX, visibleWidth);

            }
            // Bit 4 walks the source by columns, each output row stepping through it by height,
            // with bits 1 and 2 choosing start and direction. Without bit 4, bit 2 reverses the
            // row order and bit 1 the column order.
            if((transform & 4) != 0)
            {
                int row = 0;
                int rowStep = 1;
                int rowEnd;
                if((transform & 1) != 0)
                {
                    row = height - 1;
                    rowEnd = -1;
                    rowStep = -1;
                } else
                {
                    rowEnd = height;
                }
                int colCount = drawWidth - 1;
                int colStep = -height;
                int srcCol = (drawWidth - 1) * height;
                if((transform & 2) != 0)
                {
                    srcCol = 0;
                    colStep = height;
                }
                // Several mode bits may be set; their blends are applied to dest one after another
                // in this order.
                if((mode & 0x20) != 0)
                    blendAdditive(src, row, srcCol, rowStep, dest, row, rowStep, rowEnd, colCount, colStep, alpha);
                if((mode & 0x40) != 0)
                    blendMultiply(src, row, srcCol, rowStep, dest, row, rowStep, rowEnd, colCount, colStep, alpha);
                if((mode & 0x80) != 0)
                    blendOverlay(src, row, srcCol, rowStep, dest, row, rowStep, rowEnd, colCount, colStep, alpha, 0);
                if((mode & 0x100) != 0)
                    blendColorDodge(src, row, srcCol, rowStep, dest, row, rowStep, rowEnd, colCount, colStep, alpha);
            } else
            {
                int row = 0;
                int rowStep = 1;
                int rowEnd;
                if((transform & 2) != 0)
                {
                    row = height - 1;
                    rowEnd = -1;
                    rowStep = -1;
                } else
                {
                    rowEnd = height;
                }
                int colCount = drawWidth - 1;
                int colStep = 1;
                int srcCol = 0;
                if((transform & 1) != 0)
                {
                    colStep = -1;
                    srcCol = drawWidth - 1;
                }
                int srcRowStep = rowStep * width;
                int srcRow = row * width;
                if((mode & 0x20) != 0)
                    blendAdditive(src, srcRow, srcCol, srcRowStep, dest, row, rowStep, rowEnd, colCount, colStep, alpha);
                if((mode & 0x40) != 0)
                    blendMultiply(src, srcRow, srcCol, srcRowStep, dest, row, rowStep, rowEnd, colCount, colStep, alpha);
                if((mode & 0x80) != 0)
                    blendOverlay(src, srcRow, srcCol, srcRowStep, dest, row, rowStep, rowEnd, colCount, colStep, alpha, 0);
                if((mode & 0x100) != 0)
                    blendColorDodge(src, srcRow, srcCol, srcRowStep, dest, row, rowStep, rowEnd, colCount, colStep, alpha);
            }
            // The result is dest, described through pixelWidth, pixelHeight and useAlpha; when
            // nothing is visible src comes back unchanged.
            pixelWidth = drawWidth;
            pixelHeight = height;
            useAlpha = alpha < 255;
            src = dest;
        }
        return src;
    }

    // Draws the image, then builds a band-shaped highlight mask in the effect colour.
    private static final int[] drawShineEffect(a.a.b.p g, int[] src, int[] dest, int x, int y, int width, int height, boolean useSrcAlpha)
    {
        int start = effectParams[10][1];
        int bandWidth = effectParams[10][2];
        int color = effectParams[10][3] & 0xffffff;
        int shift = effectParams[10][5];
        int maxAlpha = (1 << shift) - 1;
        int index = 0;
        // With [10][4] set, start is a screen x for the band centre and becomes the band's local
        // left edge. Example: start 200, x 150 and band 40 give 30, so columns 31 to 69 are lit
        // around column 50.
        if(effectParams[10][4] != 0)
            start = start - x - (bandWidth >> 1);
        drawPixelsSimple(g, src, width, x, y, width, height, true);
        if(!useSrcAlpha)
        {
            for(int row = 0; row < height; row++)
            {
                for(int col = 0; col < width; col++)
                {
                    int shine = 0;
                    if(col > start && col < start + bandWidth && (src[index] & ~0xffffff) != 0)
                    {
                        int distance = col - ((bandWidth >> 1) + start);
                        // Brightness falls off linearly from the centre. Example: shift 8
                        // (maxAlpha 255) and band 40: the centre gets 255 and a pixel 10 columns
                        // away gets 255 - 2559 / 20 = 128.
                        shine = maxAlpha - (((distance < 0 ? -distance : distance) << shift) - 1) / (bandWidth >> 1);
                    }
                    dest[index] = (shine & 0xff) << 24 | color;
                    index++;
                }
            }
        } else
        {
            // Same curve without the -1, then scaled by the source pixel's alpha / 256.
            for(int row = 0; row < height; row++)
            {
                for(int col = 0; col < width; col++)
                {
                    int shine = 0;
                    if(col > start && col < start + bandWidth && (src[index] & ~0xffffff) != 0)
                    {
                        int distance = col - ((bandWidth >> 1) + start);
                        shine = maxAlpha - ((distance < 0 ? -distance : distance) << shift) / (bandWidth >> 1);
                    }
                    dest[index] = (shine * (src[index] >>> 24) >> 8 & 0xff) << 24 | color;
                    index++;
                }
            }
        }
        // dest now holds only the highlight mask, marked as using alpha, to go over the image
        // drawn above.
        useAlpha = true;
        return dest;
    }

    /**
     * Looks up every index in palette; the result buffer must hold indices.length ints.
     */
    private static final int[] expandPalette(byte[] indices, int[] palette, int[] buffer)
    {
        int[] result = SpriteSheet.getScratchBuffer(buffer);
        int index = indices.length;
        while(--index >= 0)
            result[index] = palette[indices[index] & 0xff];
        return result;
    }

    // Replaces every non-transparent pixel with the colour.
    private static final int[] fillSolidColor(int[] src, int[] dest, int count, int color)
    {
        while(count > 0)
        {
            count--;
            if((src[count] & ~0xffffff) != 0)
            {
                dest[count] = color;
                continue;
            }
            dest[count] = src[count];
        }
        // Pixels with zero alpha were copied untouched; useAlpha is set unless the fill colour is
        // fully opaque.
        if((color & ~0xffffff) != -16777216)
            useAlpha = true;
        return dest;
    }

    // Spreads the red channel into green and blue, optionally blended and with alpha.
    private static final int[] applyGrayscale(int[] src, int[] dest, int count, int level, int alphaLevel, boolean skipMagenta, boolean useSrcAlpha)
    {
        // With a negative alphaLevel, level 0 or below gives full gray from red, 255 or above
        // returns src untouched, and levels between keep level / 256 of green's and blue's
        // distance from red: green 100, red 200 and level 128 give 200 + (-100 * 128 >> 8) = 150.
        if(alphaLevel < 0)
        {
            if(level <= 0)
            {
                while(count != 0)
                {
                    count--;
                    int color = src[count];
                    int red = color >> 16 & 0xff;
                    dest[count] = color & ~0xffff | red << 8 | red;
                }
            } else
            if(level < 255)
            {
                while(count != 0)
                {
                    count--;
                    int color = src[count];
                    int red = color >> 16 & 0xff;
                    dest[count] = color & ~0xffff;
                    dest[count] = ((((color >> 8 & 0xff) - red) * level >> 8) + red & 0xff) << 8 | dest[count];
                    dest[count] = (((color & 0xff) - red) * level >> 8) + red & 0xff | dest[count];
                }
            } else
            {
                dest = src;
            }
        } else
        {
            // A non-negative alphaLevel gives full gray plus alpha: scaled source alpha, or
            // alphaLevel with pixels whose red and blue are both 0xff made transparent, or
            // alphaLevel on every pixel.
            useAlpha = true;
            if(useSrcAlpha)
            {
                while(count != 0)
                {
                    count--;
                    int red = src[count] >> 16 & 0xff;
                    dest[count] = red | (((src[count] >>> 24) * alphaLevel >> 8 & 0xff) << 24 | red << 16 | red << 8);
                }
            } else
            if(skipMagenta)
            {
                int alphaBits = alphaLevel << 24;
                while(count != 0)
                {
                    count--;
                    int color = src[count];
                    if((color & 0xff00ff) != 16711935)
                    {
                        int red = color >> 16 & 0xff;
                        dest[count] = red | (red << 16 | alphaBits | red << 8);
                        continue;
                    }
                    dest[count] = 0;
                }
            } else
            {
                int alphaBits = alphaLevel << 24;
                while(count != 0)
                {
                    count--;
                    int red = src[count] >> 16 & 0xff;
                    dest[count] = red | (red << 16 | alphaBits | red << 8);
                }
            }
        }
        return dest;
    }

    /**
     * level is clamped to 0..255. With source alpha each pixel's alpha is scaled, so 255 at level
     * 128 gives 127; with skipTransparent zero-alpha pixels stay 0 and the rest get level;
     * otherwise every pixel gets level.
     */
    private static final int[] applyAlpha(int[] src, int[] dest, int count, int level, boolean skipTransparent, boolean useSrcAlpha)
    {
        if(level < 0)
            level = 0;
        else
        if(level > 255)
            level = 255;
        int alpha = level & 0xff;
        if(useSrcAlpha)
        {
            while(count > 0)
            {
                count--;
                int srcAlpha = src[count] >>> 24;
                if(srcAlpha != 0)
                {
                    dest[count] = (srcAlpha * alpha >> 8 & 0xff) << 24 | src[count] & 0xffffff;
                    continue;
                }
                dest[count] = 0;
            }
        } else
        if(skipTransparent)
        {
            int alphaBits = alpha << 24;
            while(count > 0)
            {
                count--;
                if((src[count] & ~0xffffff) != 0)
                {
                    dest[count] = src[count] & 0xffffff | alphaBits;
                    continue;
                }
                dest[count] = 0;
            }
        } else
        {
            int alphaBits = alpha << 24;
            while(count > 0)
            {
                count--;
                dest[count] = src[count] & 0xffffff | alphaBits;
            }
        }
        useAlpha = true;
        return dest;
    }

    /**
     * Adds each channel and clamps at 255, so red 200 + 100 gives 255, and replaces the alpha byte
     * with alpha. dest is read and written in order from index 0 while src follows the walk set up
     * by drawRgbBlend.
     */
    private static final void blendAdditive(int[] src, int srcRow, int srcCol, int srcRowStep, int[] dest, int row, int rowStep, int rowEnd, int colCount, int colStep,
            int alpha)
    {
        int destIndex = 0;
        int alphaBits = (alpha & 0xff) << 24;
        for(; row != rowEnd; row += rowStep)
        {
            int col = colCount;
            int srcIndex = srcRow + srcCol;
            while(col >= 0)
            {
                int srcPixel = src[srcIndex];
                int destPixel = dest[destIndex];
                int red = (0xff0000 & destPixel) + (0xff0000 & srcPixel);
                int redClamped = red > 16711680 ? 16711680 : red;
                int green = (0xff00 & srcPixel) + (0xff00 & destPixel);
                int greenClamped = green > 65280 ? 65280 : green;
                int blue = (srcPixel & 0xff) + (destPixel & 0xff);
                if(blue > 255)
                    blue = 255;
                dest[destIndex] = blue | (greenClamped | (redClamped | alphaBits));
                col--;
                destIndex++;
                srcIndex += colStep;
            }
            srcRow += srcRowStep;
        }
    }

    /**
     * Each channel becomes dest + src * dest / 64, clamped at 255: dest 100 with src 32 gives 100
     * + 50 = 150.
     */
    private static final void blendMultiply(int[] src, int srcRow, int srcCol, int srcRowStep, int[] dest, int row, int rowStep, int rowEnd, int colCount, int colStep,
            int alpha)
    {
        int destIndex = 0;
        int alphaBits = (alpha & 0xff) << 24;
        for(; row != rowEnd; row += rowStep)
        {
            int col = colCount;
            int srcIndex = srcRow + srcCol;
            while(col >= 0)
            {
                int srcPixel = src[srcIndex];
                int destPixel = dest[destIndex];
                int destRed = destPixel >> 16 & 0xff;
                int destGreen = destPixel >> 8 & 0xff;
                int destBlue = destPixel & 0xff;
                int red = destRed + ((srcPixel >> 16 & 0xff) * destRed >> 6);
                int redClamped = red > 255 ? 255 : red;
                int green = ((srcPixel >> 8 & 0xff) * destGreen >> 6) + destGreen;
                int greenClamped = green > 255 ? 255 : green;
                int blue = ((srcPixel & 0xff) * destBlue >> 6) + destBlue;
                if(blue > 255)
                    blue = 255;
                dest[destIndex] = blue | (greenClamped << 8 | (redClamped << 16 | alphaBits));
                col--;
                destIndex++;
                srcIndex += colStep;
            }
            srcRow += srcRowStep;
        }
    }

    /**
     * order 0 treats dest as the base and src as the top layer; other values swap them. Top values
     * below 128 scale the base by top / 128 and the rest screen it: top 64 on base 200 gives 100,
     * top 192 on base 200 gives 255 - (63 * 55 >> 7) = 228.
     */
    private static final void blendOverlay(int[] src, int srcRow, int srcCol, int srcRowStep, int[] dest, int row, int rowStep, int rowEnd, int colCount, int colStep,
            int alpha, int order)
    {
        int destIndex = 0;
        if(order == 0)
        {
            for(; row != rowEnd; row += rowStep)
            {
                int col = colCount;
                int srcIndex = srcRow + srcCol;
                while(col >= 0)
                {
                    int base = dest[destIndex];
                    int top = src[srcIndex];
                    int baseRed = base >> 16 & 0xff;
                    int baseGreen = base >> 8 & 0xff;
                    int baseBlue = base & 0xff;
                    int topRed = top >> 16 & 0xff;
                    int topGreen = top >> 8 & 0xff;
                    int topBlue = top & 0xff;
                    dest[destIndex] = (topBlue < 128 ? topBlue * baseBlue >> 7 : 255 - ((255 - topBlue) * (255 - baseBlue) >> 7)) | ((topGreen < 128
                            ? topGreen * baseGreen >> 7 : 255 - ((255 - topGreen) * (255 - baseGreen) >> 7)) << 8
                            | ((topRed < 128 ? topRed * baseRed >> 7 : 255 - ((255 - topRed) * (255 - baseRed) >> 7)) << 16 | alpha << 24));
                    col--;
                    destIndex++;
                    srcIndex += colStep;
                }
                srcRow += srcRowStep;
            }
        } else
        {
            for(; row != rowEnd; row += rowStep)
            {
                int col = colCount;
                int srcIndex = srcRow + srcCol;
                while(col >= 0)
                {
                    int base = src[srcIndex];
                    int top = dest[destIndex];
                    int baseRed = base >> 16 & 0xff;
                    int baseGreen = base >> 8 & 0xff;
                    int baseBlue = base & 0xff;
                    int topRed = top >> 16 & 0xff;
                    int topGreen = top >> 8 & 0xff;
                    int topBlue = top & 0xff;
                    dest[destIndex] = (topBlue < 128 ? topBlue * baseBlue >> 7 : 255 - ((255 - topBlue) * (255 - baseBlue) >> 7)) | ((topGreen < 128
                            ? topGreen * baseGreen >> 7 : 255 - ((255 - topGreen) * (255 - baseGreen) >> 7)) << 8
                            | ((topRed < 128 ? topRed * baseRed >> 7 : 255 - ((255 - topRed) * (255 - baseRed) >> 7)) << 16 | alpha << 24));
                    col--;
                    destIndex++;
                    srcIndex += colStep;
                }
                srcRow += srcRowStep;
            }
        }
    }

    /**
     * Each channel is dest * 256 / (255 - src), clamped to 255, with src 255 giving 255 directly
     * so nothing divides by zero. Example: dest 50 with src 155 gives 12800 / 100 = 128.
     */
    private static final void blendColorDodge(int[] src, int srcRow, int srcCol, int srcRowStep, int[] dest, int row, int rowStep, int rowEnd, int colCount, int colStep,
            int alpha)
    {
        int destIndex = 0;
        for(; row != rowEnd; row += rowStep)
        {
            int col = colCount;
            int srcIndex = srcRow + srcCol;
            while(col >= 0)
            {
                int destPixel = dest[destIndex];
                int srcPixel = src[srcIndex];
                int destRed = destPixel >> 16 & 0xff;
                int destGreen = destPixel >> 8 & 0xff;
                int destBlue = destPixel & 0xff;
                int srcRed = srcPixel >> 16 & 0xff;
                int srcGreen = srcPixel >> 8 & 0xff;
                int srcBlue = srcPixel & 0xff;
                int red;
                if(srcRed == 255)
                {
                    red = 255;
                } else
                {
                    int value = (destRed << 8) / (255 - srcRed);
                    red = value > 255 ? 255 : value;
                }
                int green;
                if(srcGreen == 255)
                {
                    green = 255;
                } else
                {
                    int value = (destGreen << 8) / (255 - srcGreen);
                    green = value > 255 ? 255 : value;
                }
                int blue;
                if(srcBlue == 255)
                {
                    blue = 255;
                } else
                {
                    blue = (destBlue << 8) / (255 - srcBlue);
                    if(blue > 255)
                        blue = 255;
                }
                dest[destIndex] = blue | (green << 8 | (red << 16 | alpha << 24));
                col--;
                destIndex++;
                srcIndex += colStep;
            }
            srcRow += srcRowStep;
        }
    }

    // Prepares a 128x128 tile of the colour used by fillRectAlpha.
    public static void setArgbColor(int color)
    {
        int index = 16384;
        // The tile is rebuilt only for a new colour or when none exists yet.
        // SpriteSheet.scratchPixels serves as the pixel array when set, so it must hold at least
        // 16384 ints.
        if(color != clearColor || clearTile == null)
        {
            clearColor = color;
            if((clearPixels = SpriteSheet.scratchPixels) == null)
                clearPixels = new int[16384];
            while(index > 0)
            {
                index--;
                clearPixels[index] = color;
            }
            clearTile = q.b(clearPixels, 128, 128, true);
        }
    }

    /**
     * Copies red into green and blue while keeping alpha: 0xff804020 becomes 0xff808080.
     */
    static final int filterColor(int argb)
    {
        int red = argb >> 16 & 0xff;
        return red | (~0xffff & argb | red << 8);
    }

    // Replaces each "%sN" with argument N.
    public static final String formatString(String format, String arg)
    {
        int start = 0;
        // args holds only arg, so only "%s0" has a value to insert.
        String[] args = {arg};
        String result = "";
        // Strings without "%" are returned unchanged.
        if(format.indexOf('%') >= 0)
        {
            int searchFrom = 0;
            do
            {
                int pos = format.indexOf('%', searchFrom);
                // A "%" not followed by "s" and a digit stays as text and the scan resumes after
                // it. Example: "Score: %s0 pts" with "42" builds "Score: 42" at the marker, then
                // appends " pts" when no further "%" is found.
                if(pos >= 0 && pos != format.length() - 1)
                {
                    if(format.charAt(pos + 1) == 's')
                    {
                        int argIndex;
                        if(pos + 2 < format.length())
                            argIndex = format.charAt(pos + 2) - '0';
                        else
                            argIndex = -1;
                        if(argIndex >= 0 && argIndex <= 9)
                        {
                            String head = (new StringBuffer()).append(result).append(format.substring(start, pos)).toString();
                            result = (new StringBuffer()).append(head).append(args[argIndex]).toString();
                            start = pos + 3;
                            searchFrom = start;
                        } else
                        {
                            searchFrom = pos + 1;
                        }
                    } else
                    {
                        searchFrom = pos + 1;
                    }
                } else
                {
                    result = (new StringBuffer()).append(result).append(format.substring(start)).toString();
                    searchFrom = -1;
                }
            } while(searchFrom >= 0);
            format = result;
        }
        return format;
    }
}
