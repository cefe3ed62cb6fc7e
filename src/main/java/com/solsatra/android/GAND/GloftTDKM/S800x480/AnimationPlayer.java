/*
 * Drives three kinds of game output from one class: queued sound commands on six channels,
 * scrolling tile layers, and per-instance sprite animation timing. Sound calls such as playSound
 * and stopChannel only append commands to each channel's ring queue, and updateChannels later
 * drains the queues and starts, stops, pauses or resumes the players. Layer slots are filled by
 * loadLayer, positioned by setScroll and drawn by drawLayer, which either draws tiles straight to
 * the target or refreshes only newly exposed tiles in a wrapping buffer and copies it out.
 * initArrays must run before the sound methods and initSlots before the layer methods, since each
 * group checks a ready flag and otherwise does nothing. Each instance steps through one animation
 * of a SpriteSheet with play, advance and draw, counting time in ticks.
 */
package com.solsatra.android.GAND.GloftTDKM.S800x480;

import a.a.b.q;

import java.io.ByteArrayInputStream;

final class AnimationPlayer implements Runnable {
    /**
     * Master volume in percent, applied to every channel as channelVolume * volume / 100;
     * initArrays sets it to 100.
     */
    static int volume;
    /**
     * Number of sound ids, 55 after initArrays; loadChannel uses it to bounds-check the previous
     * sound id.
     */
    private static int soundCount;
    /**
     * Scratch buffer for dequeueCommand: indices 0 to 4 receive a command and index 5 receives the
     * queue count read before that command was removed.
     */
    private static int[] command;
    /**
     * Number of rectangles written into clipRects; drawLayer resets it to 0 when a slot has flag
     * 128, and drawTiles adds up to four per call.
     */
    private static int clipRectCount;
    // Per channel ring buffer of 7 commands, 5 ints each: type, sound, priority, volume, loops.
    private static int[] commandQueue;
    /**
     * Head index of each channel's ring, kept in 0..6 by wrapQueueIndex.
     */
    private static int[] queueStart;
    private static int[] queueCount;
    /**
     * Index 0 and 1 hold the view width and height; 2 and 5 hold the tile width and height in
     * pixels.
     */
    private static int[] dimensions;
    /**
     * Per-slot layer state: 0 and 1 must both be 1 to draw, 2 and 3 are the map size in tiles, 5
     * and 6 the map size in pixels, 7 and 8 are read as the buffer size, 9 to 12 the last buffered
     * first column, first row, last column and last row, 13 and 14 the scroll, 15 the flag bits,
     * 16 and 17 extra offsets added to the scroll.
     */
    static int[][] states;
    /**
     * data[slot][0] holds one tile byte per map cell in row-major order and data[slot][1] the
     * per-cell flip bytes, which may be null.
     */
    private static byte[][][] data;
    private static q[][] bufferImages;
    private static a.a.b.p[][] bufferGraphics;
    /**
     * Up to six rectangles of x, y, width and height per slot, recording the buffer areas
     * drawTiles redrew.
     */
    private static int[][][] clipRects;
    private static SpriteSheet[] tileSheets;
    /**
     * Set by initArrays; until then every sound method returns without doing anything.
     */
    private static boolean soundInitialized;
    /**
     * Raw bytes per sound id; loadSound clears each entry once it has built the cached player.
     */
    private static byte[][] soundData;
    private static int[] soundTypes;
    /**
     * The player currently bound to each channel; this may be the same object as a soundPlayers
     * entry.
     */
    private static a.a.c.c[] channelPlayers;
    private static a.a.c.c[] soundPlayers;
    /**
     * Sound id bound to each channel, or -1 when the channel is released.
     */
    private static int[] channelSound;
    private static int[] channelPriority;
    /**
     * Per channel: 0 released, 1 loaded but not playing, 2 started, 3 stopped by a pause command
     * and resumable.
     */
    private static int[] channelState;
    private static int[] channelVolume;
    private static int[] channelLoops;
    /**
     * Frame durations from the sheet are multiplied by this to get ticks.
     */
    private static int ticksPerUnit = 66;
    /**
     * Animation index -1 means no animation; isFinished reports true and draw does nothing for it.
     */
    private static int defaultAnimation = -1;
    private static boolean layersReady;
    private static int slotCount;
    private static int primaryLayer;
    private static int secondaryLayer;
    int anchor;
    public int elapsedTicks;
    int overrideIndex;
    /**
     * Set to loops - 1 by play: 0 ends after the current pass, positive values count extra passes,
     * and negative values repeat forever.
     */
    private int loopsLeft;
    /**
     * -1 means unset; draw only applies alpha and scale when they differ from -1 (and scale also
     * from 100).
     */
    private int alpha;
    private int scale;
    SpriteSheet animation;
    int animationIndex;
    int frameIndex;
    private boolean finished;
    int posX;
    int posY;

    static {
        // Layer methods stay inactive until initSlots, and -1 for the primary and secondary layer
        // means none is chosen.
        layersReady = false;
        slotCount = 5;
        primaryLayer = -1;
        secondaryLayer = -1;
    }

    /**
     * Leaves the instance finished with no animation, so draw shows nothing until play is called.
     */
    AnimationPlayer() {
        this.reset();
    }

    /**
     * Sets the position, then binds the sheet, which also starts defaultAnimation through play.
     */
    AnimationPlayer(SpriteSheet animation, int posX, int posY) {
        this.reset();
        this.posX = posX;
        this.posY = posY;
        this.setAnimation(animation);
    }

    /**
     * Runs each channel's queued sound commands in order. Commands are only queued elsewhere, so
     * the players' start and stop calls all happen here; every command's exceptions are caught so
     * one bad command does not stop the rest of the queue.
     */
    static void updateChannels() {
        if (soundInitialized) {
            for (int channel = 0; channel < 6; channel++) {
                // dequeueCommand stores the count before removing, so command[5] > 0 means a
                // command was taken.
                dequeueCommand(channel, command);
                if (command[5] > 0) {
                    // A channel marked as started whose player no longer reports playing falls
                    // back to state 1, so play and resume commands in this pass see it as idle.
                    if (channelState[channel] == 2) {
                        boolean playing = false;
                        try {
                            playing = isChannelPlaying(channel);
                        } catch (Exception e) {
                        }
                        if (!playing) {
                            channelState[channel] = 1;
                        }
                    }
                    // Each pass runs the current command and then dequeues the next; the loop ends
                    // after the pass that finds the queue empty. Entries that queueCommand cleared
                    // to type 0 reach the default case and do nothing.
                    while (command[5] > 0) {
                        try {
                            switch (command[0]) {
                                case 1:
                                    loadChannel(channel, command[1], command[2]);
                                    break;
                                case 2:
                                    releaseChannel(channel);
                                    break;
                                case 3: {
                                    int sound = command[1];
                                    int priority = command[2];
                                    int loops = command[4];
                                    int soundVolume = command[3];
                                    // Play is ignored while paused, and pausing is checked again
                                    // after loading because loading may take time.
                                    if (!GLLib.paused) {
                                        loadChannel(channel, sound, priority);
                                        // loadChannel may refuse: if a started sound has a smaller
                                        // priority number, the channel stays in state 2 and this
                                        // play is dropped. The same sound already in state 1
                                        // restarts from 0, but one in state 2 is left running.
                                        if (!GLLib.paused && channelState[channel] == 1 && channelPlayers[channel] != null) {
                                            // A loop count of 0 is passed on as -1; any other
                                            // count is passed as given.
                                            if (loops == 0) {
                                                channelPlayers[channel].da(-1);
                                            } else {
                                                channelPlayers[channel].da(loops);
                                            }
                                            channelPlayers[channel].a(0L);
                                            channelPlayers[channel].start();
                                            channelState[channel] = 2;
                                            channelVolume[channel] = soundVolume;
                                            // With soundVolume 100 and volume 60 the level is 100
                                            // * 60 / 100 = 60.
                                            channelPlayers[channel].setLevel(soundVolume * volume / 100);
                                            channelLoops[channel] = loops;
                                            channelPriority[channel] = priority;
                                            channelSound[channel] = sound;
                                        }
                                    }
                                    break;
                                }
                                case 4:
                                    if (channelPlayers[channel] != null) {
                                        channelPlayers[channel].stop();
                                        channelState[channel] = 1;
                                    }
                                    break;
                                case 5:
                                    // Pause only acts on a started channel and resume only on a
                                    // paused one, so repeated pause or resume commands have no
                                    // further effect.
                                    if (channelState[channel] == 2 && channelPlayers[channel] != null) {
                                        channelPlayers[channel].stop();
                                        channelState[channel] = 3;
                                    }
                                    break;
                                case 6:
                                    if (channelState[channel] == 3 && channelPlayers[channel] != null) {
                                        channelPlayers[channel].start();
                                        channelState[channel] = 2;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                        }
                        dequeueCommand(channel, command);
                    }
                }
            }
        }
    }

    /**
     * Stops the channel's player and closes it only when it is not a cached soundPlayers entry,
     * because loadChannel hands out that cached player again for later plays. The channel ends in
     * state 0 with no sound.
     */
    private static void releaseChannel(int channel) {
        if (soundInitialized) {
            if (channelPlayers[channel] != null) {
                channelPlayers[channel].stop();
                int sound = channelSound[channel];
                if (sound < 0 || soundPlayers[sound] == null) {
                    channelPlayers[channel].close();
                }
                channelPlayers[channel] = null;
            }
            channelState[channel] = 0;
            channelSound[channel] = -1;
        }
    }

    /**
     * Drops both the bytes and the cached player of a sound, then marks every channel bound to it
     * as released. A later play of this id finds neither player nor bytes, so loadChannel leaves
     * the channel released.
     */
    static void unloadSound(int sound) {
        if (soundInitialized && sound >= 0) {
            soundData[sound] = null;
            if (soundPlayers != null && soundPlayers[sound] != null) {
                soundPlayers[sound].close();
            }
            soundPlayers[sound] = null;
            for (int channel = 0; channel < 6; channel++) {
                if (sound == getChannelSound(channel)) {
                    channelState[channel] = 0;
                    channelPlayers[channel] = null;
                }
            }
        }
    }

    /**
     * Takes effect on the next updateChannels; queueCommand also clears any earlier queued stop
     * for the channel.
     */
    static final void stopChannel(int channel) {
        queueCommand(channel, 4, -1, -1, -1, -1);
    }

    /**
     * Returns the byte as 0 to 255; drawTiles treats 255 as an empty cell.
     */
    private static int tileAt(int slot, int layer, int index, boolean ignored) {
        return data[slot][layer][index] & 0xff;
    }

    /**
     * Negative ids are ignored and volume is fixed at 100. A loops value of 0 plays without end,
     * because updateChannels turns it into -1.
     */
    static void playSound(int channel, int sound, int loops, int priority) {
        if (sound >= 0) {
            queueCommand(channel, 3, sound, priority, 100, loops);
        }
    }

    /**
     * Sets or clears bits of states[slot][15], the flag word read by hasFlag.
     */
    private static final void setFlag(int slot, int flag, boolean enabled) {
        if (enabled) {
            states[slot][15] |= flag;
        } else {
            states[slot][15] &= ~flag;
        }
    }

    /**
     * The header's first two shorts give the map width and height in tiles, and the pixel size is
     * these times 40; for example 20 by 12 tiles gives 800 by 480 pixels. The cached range is set
     * to -1 so the next buffered draw refreshes every row and column. wrapX or wrapY 1 sets
     * wrapping, 0 sets clamping, and other values set neither.
     */
    static void loadLayer(int slot, byte[] header, byte[] tiles, byte[] flips, SpriteSheet sheet, int wrapX, int wrapY) {
        if (layersReady) {
            // Passing false keeps the slot's buffer holders; the fresh state array means only the
            // flags set below are on when this returns.
            resetSlot(slot, false);
            data[slot][0] = tiles;
            data[slot][1] = flips;
            states[slot][2] = GLLib.readShortAt(header, 0);
            states[slot][3] = GLLib.readShortAt(header, 2);
            states[slot][5] = states[slot][2] * dimensions[2];
            states[slot][6] = states[slot][3] * dimensions[5];
            tileSheets[slot] = sheet;
            states[slot][9] = -1;
            states[slot][10] = -1;
            states[slot][11] = -1;
            states[slot][12] = -1;
            states[slot][0] = 1;
            states[slot][1] = 1;
            states[slot][13] = 0;
            states[slot][14] = 0;
            states[slot][16] = 0;
            states[slot][17] = 0;
            setFlag(slot, 1, wrapX == 1);
            setFlag(slot, 16, wrapX == 0);
            setFlag(slot, 2, wrapY == 1);
            setFlag(slot, 32, wrapY == 0);
            setFlag(slot, 8, false);
        }
    }

    /**
     * Writes the count before removal into out[5] and, when the queue is not empty, copies the
     * head entry and advances the head modulo 7.
     */
    private static void dequeueCommand(int channel, int[] out) {
        out[5] = queueCount[channel];
        if (queueCount[channel] > 0) {
            int offset = queueOffset(channel, queueStart[channel]);
            System.arraycopy(commandQueue, offset, out, 0, 5);
            queueStart[channel] = wrapQueueIndex(queueStart[channel] + 1);
            queueCount[channel]--;
        }
    }

    /**
     * Slot -1 draws every slot from 0 upward except secondaryLayer.
     */
    static void drawLayer(a.a.b.p g, int x, int y, int slot) {
        if (layersReady) {
            int viewWidth = dimensions[0];
            int viewHeight = dimensions[1];
            if (slot == -1) {
                for (int other = 0; other < slotCount; other++) {
                    if (other != secondaryLayer) {
                        drawLayer(g, x, y, other);
                    }
                }
            } else {
                int[] state = states[slot];
                if (state[0] == 1 && state[1] == 1) {
                    // Scroll is the setScroll value plus the extra offset in states 16 and 17.
                    int scrollX = state[13] + state[16];
                    int scrollY = state[14] + state[17];
                    if (hasFlag(slot, 4)) {
                        int clipX = 0;
                        int clipY = 0;
                        int clipWidth = 0;
                        int clipHeight = 0;
                        if (GLLib.hasClip(g)) {
                            clipX = GLLib.getClipX(g);
                            clipY = GLLib.getClipY(g);
                            clipWidth = GLLib.getClipWidth(g);
                            clipHeight = GLLib.getClipHeight(g);
                        }
                        if (hasFlag(slot, 128)) {
                            clipRectCount = 0;
                        }
                        // Integer division rounds toward zero, so a negative scroll first moves
                        // back one tile; scroll -10 gives (-10 - 40) / 40 = -1 instead of 0.
                        int adjustedX = scrollX < 0 ? scrollX - dimensions[2] : scrollX;
                        int adjustedY = scrollY < 0 ? scrollY - dimensions[5] : scrollY;
                        int firstCol = adjustedX / dimensions[2];
                        int firstRow = adjustedY / dimensions[5];
                        // The buffer holds states[7] / 40 columns; a buffer 840 wide and firstCol
                        // 3 give 21 columns, so lastCol is 23.
                        int lastCol = state[7] / dimensions[2] + firstCol - 1;
                        int lastRow = state[8] / dimensions[5] + firstRow - 1;
                        int rowEnd;
                        int rowStart;
                        // Compares the buffered row range in states 10 and 12 with the new one to
                        // find only the rows newly exposed. Cached rows 2..13 and new rows 3..14
                        // fall into the last case and give rowStart and rowEnd 14. When the ranges
                        // do not overlap, the whole range is taken.
                        if (state[10] == firstRow && state[12] == lastRow) {
                            rowEnd = 0;
                            rowStart = 0;
                        } else if (state[10] >= firstRow && state[12] >= lastRow) {
                            if (state[10] > lastRow) {
                                rowEnd = lastRow;
                                rowStart = firstRow;
                            } else {
                                rowEnd = state[10] - 1;
                                rowStart = firstRow;
                            }
                        } else if (state[12] < firstRow) {
                            rowEnd = lastRow;
                            rowStart = firstRow;
                        } else {
                            rowStart = state[12] + 1;
                            rowEnd = lastRow;
                        }
                        // Columns follow the same cases. New columns are drawn only over rows the
                        // row pass below will not redraw, so each changed tile is drawn once.
                        if (state[9] != firstCol || state[11] != lastCol) {
                            int colEnd;
                            int colStart;
                            if (state[9] >= firstCol && state[11] >= lastCol) {
                                if (state[9] > lastCol) {
                                    colEnd = lastCol;
                                    colStart = firstCol;
                                } else {
                                    colEnd = state[9] - 1;
                                    colStart = firstCol;
                                }
                            } else if (state[11] < firstCol) {
                                colEnd = lastCol;
                                colStart = firstCol;
                            } else {
                                colStart = state[11] + 1;
                                colEnd = lastCol;
                            }
                            // drawTiles takes counts one less than the number of tiles, so
                            // rowCount = lastRow - firstRow covers every row. It becomes negative
                            // when the row pass redraws all rows, and the column pass is then
                            // skipped.
                            int rowCount = lastRow - firstRow;
                            int startRow;
                            if (state[10] == firstRow && state[12] == lastRow) {
                                startRow = firstRow;
                            } else if (state[10] >= firstRow && state[12] >= lastRow) {
                                rowCount -= rowEnd - rowStart + 1;
                                startRow = firstRow + (rowEnd - rowStart + 1);
                            } else {
                                rowCount -= rowEnd - rowStart + 1;
                                startRow = firstRow;
                            }
                            if (rowCount >= 0) {
                                drawTiles(bufferGraphics[slot][0], slot, colStart, startRow, colEnd - colStart, rowCount, 0, 0);
                            }
                            state[9] = firstCol;
                            state[11] = lastCol;
                        }
                        if (state[10] != firstRow || state[12] != lastRow) {
                            drawTiles(bufferGraphics[slot][0], slot, firstCol, rowStart, lastCol - firstCol, rowEnd - rowStart, 0, 0);
                            state[10] = firstRow;
                            state[12] = lastRow;
                        }
                        if (g != null) {
                            int srcX;
                            // Unless one of bits 1, 16 or 256 is set, the view is clamped to the
                            // map and the screen x shifts instead: scroll -30 gives srcX 0 and
                            // moves x right by 30. Otherwise the buffer width is added until the
                            // source x is not negative.
                            if (!hasFlag(slot, 273)) {
                                if (scrollX < 0) {
                                    srcX = 0;
                                    x -= scrollX;
                                } else if (scrollX > state[5] - viewWidth) {
                                    x -= scrollX - (state[5] - viewWidth);
                                    srcX = state[5] - viewWidth;
                                } else {
                                    srcX = scrollX;
                                }
                            } else {
                                for (srcX = scrollX; srcX < 0; srcX += state[7]) {
                                }
                            }
                            if (!hasFlag(slot, 290)) {
                                if (scrollY < 0) {
                                    y -= scrollY;
                                    scrollY = 0;
                                } else if (scrollY > state[6] - viewHeight) {
                                    y -= scrollY - (state[6] - viewHeight);
                                    scrollY = state[6] - viewHeight;
                                }
                            } else {
                                for (; scrollY < 0; scrollY += state[8]) {
                                }
                            }
                            // With buffer width 840, view 800 and srcX 100: bufferX is 100 and
                            // endX is 60, so the view crosses the buffer's right edge. The first
                            // part takes 740 pixels from 100, and the second takes 60 pixels from
                            // 0, drawn at x + 740.
                            int bufferX = srcX % state[7];
                            int bufferY = scrollY % state[8];
                            int endX = (srcX + viewWidth) % state[7];
                            int endY = (scrollY + viewHeight) % state[8];
                            // The saved clip is restored before every part because
                            // drawBufferRegion narrows it.
                            GLLib.setClip(g, clipX, clipY, clipWidth, clipHeight);
                            // The buffer wraps around, so the view may be split into up to four parts.
                            if (endX > bufferX) {
                                if (endY > bufferY) {
                                    drawBufferRegion(g, slot, bufferX, bufferY, viewWidth, viewHeight, x, y, clipX, clipY, clipWidth, clipHeight);
                                } else {
                                    drawBufferRegion(g, slot, bufferX, bufferY, viewWidth, viewHeight - endY, x, y, clipX, clipY, clipWidth, clipHeight);
                                    GLLib.setClip(g, clipX, clipY, clipWidth, clipHeight);
                                    drawBufferRegion(g, slot, bufferX, 0, viewWidth, endY, x, y + (viewHeight - endY), clipX, clipY, clipWidth, clipHeight);
                                }
                            } else if (endY > bufferY) {
                                drawBufferRegion(g, slot, bufferX, bufferY, viewWidth - endX, viewHeight, x, y, clipX, clipY, clipWidth, clipHeight);
                                GLLib.setClip(g, clipX, clipY, clipWidth, clipHeight);
                                drawBufferRegion(g, slot, 0, bufferY, endX, viewHeight, x + (viewWidth - endX), y, clipX, clipY, clipWidth, clipHeight);
                            } else {
                                drawBufferRegion(g, slot, bufferX, bufferY, viewWidth - endX, viewHeight - endY, x, y, clipX, clipY, clipWidth, clipHeight);
                                GLLib.setClip(g, clipX, clipY, clipWidth, clipHeight);
                                drawBufferRegion(g, slot, bufferX, 0, viewWidth - endX, endY, x, viewHeight - endY + y, clipX, clipY, clipWidth, clipHeight);
                                GLLib.setClip(g, clipX, clipY, clipWidth, clipHeight);
                                drawBufferRegion(g, slot, 0, bufferY, endX, viewHeight - endY, viewWidth - endX + x, y, clipX, clipY, clipWidth, clipHeight);
                                GLLib.setClip(g, clipX, clipY, clipWidth, clipHeight);
                                drawBufferRegion(g, slot, 0, 0, endX, endY, x + (viewWidth - endX), y + (viewHeight - endY), clipX, clipY, clipWidth, clipHeight);
                            }
                            GLLib.setClip(g, clipX, clipY, clipWidth, clipHeight);
                        }
                    } else if (g != null) {
                        // Without a buffer, the visible tiles are drawn straight to g. 800 / 40
                        // gives 20, passed as a count that yields 21 tiles to cover a partly
                        // scrolled column. Scroll x 50 gives firstCol 1 drawn at x - 10.
                        int adjustedX = scrollX < 0 ? scrollX - dimensions[2] : scrollX;
                        int adjustedY = scrollY < 0 ? scrollY - dimensions[5] : scrollY;
                        int firstCol = adjustedX / dimensions[2];
                        int firstRow = adjustedY / dimensions[5];
                        int cols = viewWidth / dimensions[2];
                        int colCount = dimensions[2] * cols < viewWidth ? cols + 1 : cols;
                        int rows = viewHeight / dimensions[5];
                        drawTiles(g, slot, firstCol, firstRow, colCount, dimensions[5] * rows < viewHeight ? rows + 1 : rows, dimensions[2] * firstCol - scrollX + x,
                                dimensions[5] * firstRow - scrollY + y);
                    }
                }
            }
        }
    }

    /**
     * cols and rows are one less than the number of tiles drawn. In buffered mode the start
     * position is taken modulo the buffer size and made non-negative, so tiles land in the wrapped
     * buffer.
     */
    private static void drawTiles(a.a.b.p g, int slot, int col, int row, int cols, int rows, int x, int y) {
        boolean buffered = hasFlag(slot, 4);
        boolean wrapX = hasFlag(slot, 1);
        boolean wrapY = hasFlag(slot, 2);
        int mapWidth = AnimationPlayer.states[slot][2];
        int mapHeight = AnimationPlayer.states[slot][3];
        int tileWidth = dimensions[2];
        int tileHeight = dimensions[5];
        int tileCount = mapWidth * mapHeight;
        if (buffered) {
            x = tileWidth * col % AnimationPlayer.states[slot][7] + x;
            y = tileHeight * row % AnimationPlayer.states[slot][8] + y;
            if (x < 0) {
                x += AnimationPlayer.states[slot][7];
            }
            if (y < 0) {
                y += AnimationPlayer.states[slot][8];
            }
        }
        // With wrapping the start column is reduced into 0..mapWidth-1, and drawing later runs on
        // from the last column back to column 0.
        if (wrapX) {
            for (; col < 0; col += mapWidth) {
            }
            for (; col >= mapWidth; col -= mapWidth) {
            }
        } else if (!hasFlag(slot, 16)) {
            // Without wrapping or clamping (flags 1, 16) the part left of column 0 is cut off and
            // the start moved right by the cut tiles.
            if (col < 0) {
                x -= col * tileWidth;
                cols += col;
                col = 0;
                if (buffered && x >= AnimationPlayer.states[slot][7]) {
                    x = 0;
                }
            }
            // The last drawn column is kept at mapWidth - 1 at most, and the call returns when
            // nothing is left.
            if (col + cols >= mapWidth) {
                cols = mapWidth - col - 1;
            }
            if (cols < 0) {
                return;
            }
        }
        if (wrapY) {
            for (; row < 0; row += mapHeight) {
            }
            for (; row >= mapHeight; row -= mapHeight) {
            }
        } else if (!hasFlag(slot, 32)) {
            // Rows are cut and limited the same way as columns.
            if (row < 0) {
                y -= row * tileHeight;
                rows += row;
                row = 0;
                if (buffered && y >= AnimationPlayer.states[slot][8]) {
                    y = 0;
                }
            }
            if (row + rows >= mapHeight) {
                rows = mapHeight - row - 1;
            }
            if (rows < 0) {
                return;
            }
        }
        int drawY = y;
        int drawX = x;
        rowLoop: while (true) {
            int rowsLeft = rows - 1;
            if (rows >= 0) {
                int tileCol = col;
                int colsLeft = cols;
                drawX = x;
                while (true) {
                    int nextColsLeft = colsLeft - 1;
                    columnBody: {
                        if (colsLeft >= 0) {
                            // Cells whose index lies past the map are skipped, but the draw
                            // position still advances.
                            int index = tileCol + row * mapWidth;
                            if (index < tileCount) {
                                int tile = tileAt(slot, 0, index, false);
                                if (tile != 255) {
                                    int flags;
                                    // Without flip bytes every cell draws with flags 0.
                                    if (getFlipLayer(slot, index) == null) {
                                        flags = 0;
                                    } else {
                                        flags = tileAt(slot, 1, index, false);
                                    }
                                    if (tileSheets[slot].getFrameTotal() == 0) {
                                        tileSheets[slot].drawCell(g, tile, drawX, drawY, flags);
                                    } else {
                                        // For sheets with frames, bit 1 of the flip byte moves the
                                        // draw point to the cell's right edge and bit 2 to its
                                        // bottom edge.
                                        int flippedX = (flags & 1) != 0 ? drawX + tileWidth : drawX;
                                        int flippedY = (flags & 2) != 0 ? drawY + tileHeight : drawY;
                                        tileSheets[slot].drawCells(g, tile, flippedX, flippedY, flags, 0, 0);
                                    }
                                    if (slot == primaryLayer && secondaryLayer > 0) {
                                        int overlay = tileAt(secondaryLayer, 0, index, false);
                                        if (overlay != 255) {
                                            if (getFlipLayer(secondaryLayer, index) != null) {
                                                tileAt(secondaryLayer, 1, index, false);
                                            }
                                            if (tileSheets[secondaryLayer].getFrameTotal() != 0) {
                                                tileSheets[secondaryLayer].getFirstCellImage(overlay);
                                            }
                                        }
                                    }
                                }
                            }
                            drawX += tileWidth;
                            tileCol++;
                            // Passing the last map column ends the row unless the layer wraps, in
                            // which case the column index restarts at 0.
                            if (tileCol >= mapWidth) {
                                if (!wrapX) {
                                    break columnBody;
                                }
                                tileCol = 0;
                            }
                            // In buffered mode the draw x restarts at 0 when it reaches the buffer
                            // width.
                            if (buffered && drawX >= AnimationPlayer.states[slot][7]) {
                                drawX = 0;
                                colsLeft = nextColsLeft;
                                continue;
                            }
                            colsLeft = nextColsLeft;
                            continue;
                        }
                    }
                    drawY += tileHeight;
                    row++;
                    // Passing the last map row ends drawing unless the layer wraps; the rectangles
                    // below are still recorded.
                    if (row >= mapHeight) {
                        if (!wrapY) {
                            break;
                        }
                        row = 0;
                    }
                    if (buffered && drawY >= AnimationPlayer.states[slot][8]) {
                        drawY = 0;
                        rows = rowsLeft;
                        continue rowLoop;
                    }
                    rows = rowsLeft;
                    continue rowLoop;
                }
            }
            // Record the buffer areas that were redrawn, split where they wrap.
            if (hasFlag(slot, 128)) {
                // If drawX ended at or before the start x, the row wrapped: the main part reaches
                // the buffer's right edge and wrappedWidth is the part drawn from x 0. Rows work
                // the same way, with drawY left as the wrapped height or set to 0.
                int wrappedWidth;
                if (drawX > x) {
                    wrappedWidth = 0;
                } else {
                    wrappedWidth = drawX;
                    drawX = AnimationPlayer.states[slot][7];
                }
                int spanEnd;
                if (drawY > y) {
                    spanEnd = drawY;
                    drawY = 0;
                } else {
                    spanEnd = AnimationPlayer.states[slot][8];
                }
                // Part 0 is the main area, 1 is the horizontally wrapped part, 2 is the vertically
                // wrapped part and 3 is both; parts 1 and 3 need a wrapped width, and parts 2 and
                // 3 need a wrapped height.
                for (int part = 0; part < 4; part++) {
                    if ((part != 1 && part != 3 || wrappedWidth != 0) && (part != 2 && part != 3 || drawY != 0)) {
                        int rectX = part != 0 && part != 2 ? 0 : x;
                        int rectY = part != 0 && part != 1 ? 0 : y;
                        int rectWidth = part != 0 && part != 2 ? wrappedWidth : drawX - x;
                        int rectHeight = part != 0 && part != 1 ? drawY : spanEnd - y;
                        int[] rect = clipRects[slot][clipRectCount];
                        rect[0] = rectX;
                        rect[1] = rectY;
                        rect[2] = rectWidth;
                        rect[3] = rectHeight;
                        clipRectCount++;
                    }
                }
            }
            break;
        }
    }

    /**
     * Skips parts lying wholly outside the saved clip. Otherwise it narrows the clip to the part
     * and draws the whole buffer image offset so that buffer point srcX, srcY lands at x, y.
     */
    private static void drawBufferRegion(a.a.b.p g, int slot, int srcX, int srcY, int width, int height, int x, int y, int clipX, int clipY, int clipWidth,
            int clipHeight) {
        if (x <= clipX + clipWidth && y <= clipY + clipHeight && x + width >= clipX && y + height >= clipY) {
            GLLib.intersectClip(g, x, y, width, height);
            GLLib.drawImageClipped(g, bufferImages[slot][0], x - srcX, y - srcY);
        }
    }

    /**
     * Each bound player is set to its own channel volume scaled by the new master value; a failing
     * player is skipped.
     */
    static void setVolume(int volume) {
        if (soundInitialized) {
            AnimationPlayer.volume = volume;
            for (int channel = 0; channel < 6; channel++) {
                try {
                    if (soundInitialized && AnimationPlayer.channelPlayers[channel] != null) {
                        try {
                            AnimationPlayer.channelPlayers[channel].setLevel(channelVolume[channel] * volume / 100);
                        } catch (Exception e) {
                        }
                    }
                } catch (Exception e) {
                    return;
                }
            }
        }
    }

    /**
     * Queues a stop on all six channels and runs updateChannels at once, so the stops and any
     * commands queued before them take effect now.
     */
    static void stopAllChannels() {
        for (int channel = 0; channel < 6; channel++) {
            stopChannel(channel);
        }
        updateChannels();
    }

    /**
     * Reduces any index into 0..6; 9 gives 2 and -1 gives 6.
     */
    private static final int wrapQueueIndex(int index) {
        for (; index >= 7; index -= 7) {
        }
        for (; index < 0; index += 7) {
        }
        return index;
    }

    static void stopAllSafely() {
        try {
            stopAllChannels();
        } catch (Exception e) {
        }
    }

    /**
     * Because loadSound drops the bytes after building a player, a loaded sound is usually found
     * through soundPlayers.
     */
    static boolean isSoundLoaded(int sound) {
        return soundData != null && sound < soundData.length && soundData[sound] != null
                || soundPlayers != null && sound < soundPlayers.length && soundPlayers[sound] != null;
    }

    protected static boolean isChannelPlaying(int channel) {
        // Playing means the bound player reports state 400.
        return soundInitialized && channel < 6 && channelPlayers[channel] != null && channelPlayers[channel].getState() == 400;
    }

    static int getChannelSound(int channel) {
        return soundInitialized && channelSound != null ? channelSound[channel] : -1;
    }

    /**
     * Gives the slot fresh buffer holders with null entries, a zeroed state so drawLayer skips it,
     * and no tile data.
     */
    static void initSlot(int slot) {
        resetSlot(slot, true);
    }

    /**
     * Sizes every sound array for 6 channels and 55 sound ids, with queues of 7 entries per
     * channel; no sound method works before this runs.
     */
    static void initArrays() {
        channelPlayers = new a.a.c.c[6];
        soundPlayers = new a.a.c.c[55];
        channelSound = new int[6];
        channelPriority = new int[6];
        channelState = new int[6];
        channelVolume = new int[6];
        channelLoops = new int[6];
        commandQueue = new int[210];
        queueStart = new int[6];
        queueCount = new int[6];
        command = new int[6];
        for (int channel = 0; channel < 6; channel++) {
            channelSound[channel] = -1;
            queueStart[channel] = 0;
            queueCount[channel] = 0;
        }
        soundCount = 55;
        soundData = new byte[soundCount][];
        soundTypes = new int[soundCount];
        volume = 100;
        soundInitialized = true;
    }

    static void onResume() {
    }

    static void onPause() {
    }

    /**
     * Reads slot 0 only. With flag 8 it undoes the inversion in setScroll: map height 960, view
     * 480 and y 100 are stored as 380, and 960 - 480 - 380 gives back 100.
     */
    static final int getScrollY() {
        return hasFlag(0, 8) ? states[0][6] - dimensions[1] - states[0][14] : states[0][14];
    }

    private static void resetSlot(int slot, boolean withBuffers) {
        if (layersReady) {
            states[slot] = new int[18];
            if (withBuffers) {
                bufferImages[slot] = new q[1];
                bufferGraphics[slot] = new a.a.b.p[1];
            }
            data[slot] = new byte[2][];
            tileSheets[slot] = null;
        }
    }

    private static void loadChannel(int channel, int sound, int priority) {
        // Proceeds only if the channel is not started or its priority number is at least the new
        // one, and the sound differs or the channel is released. A started priority 5 gives way to
        // priority 3, but a started priority 2 does not.
        if ((channelState[channel] != 2 || channelPriority[channel] >= priority) && (channelSound[channel] != sound || channelState[channel] == 0)) {
            int previous = channelSound[channel];
            releaseChannel(channel);
            // Uses the cached player when there is one, else builds one from the stored bytes;
            // with neither, the channel stays released.
            AnimationPlayer.channelPlayers[channel] = soundPlayers[sound];
            if (AnimationPlayer.channelPlayers[channel] == null) {
                if (soundData[sound] == null) {
                    return;
                }
                ByteArrayInputStream stream = new ByteArrayInputStream(soundData[sound]);
                GLLib.getTextAt(soundTypes[sound]);
                AnimationPlayer.channelPlayers[channel] = a.a.c.a_2.g(stream);
            }
            if (AnimationPlayer.channelPlayers[channel] != null) {
                channelState[channel] = 1;
                channelSound[channel] = sound;
                // Once the new player is bound, the previous sound's cached player is stopped if
                // it still reports state 400.
                if (previous >= 0 && previous < soundCount
                        && (soundInitialized && previous >= 0 && previous < soundCount && soundPlayers != null && soundPlayers[previous] != null
                                ? soundPlayers[previous].getState() : -1) == 400) {
                    soundPlayers[previous].stop();
                }
            }
        }
    }

    /**
     * Queued entries of the same type are cleared to 0 from newest to oldest; for play and load
     * (types 3 and 1) only those whose priority number is at least the new one are cleared. A
     * queued play at 5 is dropped by a new play at 3, while one at 1 stays and both run in order.
     */
    private static void queueCommand(int channel, int type, int sound, int priority, int soundVolume, int loops) {
        if (soundInitialized) {
            int start = queueStart[channel];
            int count = queueCount[channel];
            int end = wrapQueueIndex(start + count);
            // Drop queued commands of the same type that this one supersedes.
            for (int back = 0; back < count; back++) {
                int offset = queueOffset(channel, wrapQueueIndex(end - back - 1));
                if (commandQueue[offset] == type && (type != 3 && type != 1 || commandQueue[offset + 2] >= priority)) {
                    commandQueue[offset] = 0;
                }
            }
            int offset = queueOffset(channel, end);
            commandQueue[offset] = type;
            commandQueue[offset + 1] = sound;
            commandQueue[offset + 2] = priority;
            commandQueue[offset + 3] = soundVolume;
            commandQueue[offset + 4] = loops;
            queueCount[channel]++;
        }
    }

    /**
     * With flag 8, y is measured from the bottom: the stored value is map height in pixels minus
     * view height minus y. Clamp flags 16 and 32 keep the view inside the map; map width 1600,
     * view 800 and x 900 give 799.
     */
    static final void setScroll(int slot, int x, int y) {
        states[slot][13] = x;
        states[slot][14] = hasFlag(slot, 8) ? states[slot][6] - dimensions[1] - y : y;
        if (hasFlag(slot, 16)) {
            if (states[slot][13] < 0) {
                states[slot][13] = 0;
            } else if (states[slot][13] + dimensions[0] >= states[slot][5]) {
                states[slot][13] = states[slot][5] - dimensions[0] - 1;
            }
        }
        if (hasFlag(slot, 32)) {
            if (states[slot][14] < 0) {
                states[slot][14] = 0;
            } else if (states[slot][14] + dimensions[1] >= states[slot][6]) {
                states[slot][14] = states[slot][6] - dimensions[1] - 1;
            }
        }
    }

    /**
     * Each channel owns 35 ints; channel 2, entry 3 starts at 70 + 15 = 85.
     */
    private static final int queueOffset(int channel, int index) {
        return channel * 7 * 5 + index * 5;
    }

    /**
     * Reads the chunk for this sound id from the opened file, builds the cached player from it,
     * calls eF on it and then drops the bytes. A null or empty chunk leaves the sound unloaded.
     */
    static void loadSound(String file, int sound) {
        if (soundInitialized && sound >= 0) {
            GLLib.ensureOpen(file);
            byte[] bytes = GLLib.readChunkBytes(sound);
            int type = GLLib.chunkTypeByte;
            if (soundInitialized && bytes != null && bytes.length > 0) {
                soundData[sound] = bytes;
                soundTypes[sound] = type;
                ByteArrayInputStream stream = new ByteArrayInputStream(soundData[sound]);
                GLLib.getTextAt(soundTypes[sound]);
                AnimationPlayer.soundPlayers[sound] = a.a.c.a_2.g(stream);
                AnimationPlayer.soundPlayers[sound].eF();
                soundData[sound] = null;
            }
        }
    }

    /**
     * Sets up slotCount slots with 40x40 pixel tiles. dimensions[0] and [1] hold the view
     * size; layersReady lets the other layer methods run.
     */
    static void initSlots(int viewWidth, int viewHeight) {
        dimensions = new int[8];
        states = new int[slotCount][18];
        bufferImages = new q[slotCount][1];
        bufferGraphics = new a.a.b.p[slotCount][1];
        data = new byte[slotCount][2][];
        tileSheets = new SpriteSheet[slotCount];
        dimensions[2] = 40;
        dimensions[4] = 0;
        dimensions[5] = 40;
        dimensions[7] = 0;
        // Each slot has room for six recorded rectangles.
        clipRects = new int[slotCount][6][4];
        dimensions[0] = viewWidth;
        dimensions[1] = viewHeight;
        layersReady = true;
    }

    /**
     * True when any bit of flag is set, so composite values such as 273 test several bits at once.
     */
    private static final boolean hasFlag(int slot, int flag) {
        return (states[slot][15] & flag) != 0;
    }

    private static final byte[] getFlipLayer(int slot, int index) {
        return data[slot][1];
    }

    final int getFrameCount() {
        // The frame count comes from getCellTag of the current animation, and -1 is returned
        // without one.
        return this.animationIndex >= 0 ? this.animation.getCellTag(this.animationIndex) : -1;
    }

    final void setAnimation(SpriteSheet animation) {
        this.animation = animation;
        if (animation != null) {
            this.play(defaultAnimation, -1);
        } else {
            this.animationIndex = defaultAnimation;
        }
    }

    /**
     * Frame numbers above the count are reduced by the count: with 4 frames, frame 9 becomes 5 and
     * then 1. The timer restarts, and -1 is returned without an animation.
     */
    final int setFrame(int frame) {
        if (this.animationIndex < 0) {
            frame = -1;
        } else {
            int frameCount = this.getFrameCount();
            for (; frame > frameCount; frame -= frameCount) {
            }
            this.frameIndex = frame;
            this.elapsedTicks = 0;
        }
        return frame;
    }

    final void advance(int ticks) {
        if (!this.finished && this.animationIndex >= 0) {
            // The frame's stored duration times 66 gives its length in ticks; a duration of 0
            // holds the frame forever.
            int duration = this.animation.getCellMisc(this.animationIndex, this.frameIndex) * ticksPerUnit;
            if (duration != 0) {
                // The check runs before ticks are added, so a frame change shows one call after
                // the time is reached. With a 132-tick frame and 50 ticks per call, elapsed goes
                // 0, 50, 100, 150, and the fourth call moves on, leaving 18 + 50 = 68.
                if (this.elapsedTicks >= duration) {
                    this.elapsedTicks -= duration;
                    if (this.frameIndex < this.animation.getCellTag(this.animationIndex) - 1) {
                        ++this.frameIndex;
                    } else if (this.loopsLeft == 0) {
                        this.finished = true;
                    } else {
                        if (this.loopsLeft > 0) {
                            --this.loopsLeft;
                        }
                        this.frameIndex = 0;
                    }
                }
                this.elapsedTicks += ticks;
            }
        }
    }

    final boolean isFinished() {
        // An endless animation never reports finished, and no animation always does.
        return this.animationIndex < 0 ? true : (this.loopsLeft < 0 ? false : this.finished);
    }

    /**
     * Restarts only for a new index or a finished animation, so calling it every frame with the
     * same index does not reset it. loops 1 plays once, 3 plays three times, and 0 or -1 repeat
     * forever.
     */
    final void play(int animationIndex, int loops) {
        if (this.finished || animationIndex != this.animationIndex) {
            this.animationIndex = animationIndex;
            this.setFrame(0);
            this.loopsLeft = loops - 1;
            this.finished = false;
        }
    }

    @Override
    public final void run() {
    }

    final void reset() {
        this.posX = 0;
        this.posY = 0;
        this.animationIndex = defaultAnimation;
        this.frameIndex = 0;
        this.animation = null;
        this.anchor = 0;
        this.elapsedTicks = 0;
        this.loopsLeft = 1;
        this.overrideIndex = -1;
        this.finished = true;
        this.scale = -1;
        this.alpha = -1;
    }

    /**
     * Nothing is drawn once the animation has finished. A scale other than 100 uses effect 13 and
     * puts alpha in its parameters; otherwise alpha alone uses effect 12.
     */
    final void draw() {
        if (this.animationIndex >= 0 && !this.finished) {
            if (this.scale != -1 && this.scale != 100) {
                GLLib.setEffectActive(13, false);
                GLLib.setScaleLevel(this.scale);
                if (this.alpha != -1) {
                    GLLib.effectParams[13][2] = this.alpha;
                }
            } else if (this.alpha != -1) {
                GLLib.setEffectActive(12, false);
                GLLib.effectParams[12][1] = this.alpha;
            }

            if (this.overrideIndex != -1) {
                // The sheet's current layer is saved and restored around the draw, so the override
                // affects only this instance.
                int layer = this.animation.getCurrentLayer();
                this.animation.setLayer(this.overrideIndex);
                this.animation.drawCellAt(GLLib.screenGraphics, this.animationIndex, this.frameIndex, this.posX, this.posY, this.anchor);
                this.animation.setLayer(layer);
            } else {
                this.animation.drawCellAt(GLLib.screenGraphics, this.animationIndex, this.frameIndex, this.posX, this.posY, this.anchor);
            }

            GLLib.effectMask &= ~0x1f7e0;
        }
    }
}
