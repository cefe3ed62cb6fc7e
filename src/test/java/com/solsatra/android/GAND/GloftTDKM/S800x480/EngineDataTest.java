package com.solsatra.android.GAND.GloftTDKM.S800x480;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;

// The engine's rules the game data rests on: packs, string chunks, sprite-font text, the sound queue.
// test-pack: chunk 0 an object header without its count, chunk 1 strings (slot 1), chunk 2 an 8 s WAV;
// test-split + test-split.1: one 10-byte chunk "0123456789", 5 bytes in each part;
// test-edge(.1): chunk 1 starts at byte 0 of part 1; test-cut(.1): chunk 1's type byte ends part 0.
public class EngineDataTest
{
    static final String TEST_PACK = "/test-pack";
    /**
     * A string id is the chunk slot shifted left by 10 bits, ORed with the index inside it; slot 1
     * gives 1 << 10.
     */
    static final int STRINGS = 1 << 10;
    static final int LONG_SOUND = 2;

    @After
    public void resume()
    {
        // pauseApp sets this flag, and it is static; clearing it keeps a paused test from dropping
        // sounds in the next one.
        GLLib.paused = false;
    }

    @Test
    public void chunksAreReadFromTheirOffsetsInAnyOrder()
    {
        GLLib.ensureOpen(GameState.PACK);
        byte[] sound = GLLib.readChunkBytes(GameState.SOUND);
        // offsets[9] - offsets[8] less the type byte
        assertEquals(2044, sound.length);
        assertEquals("RIFF", new String(sound, 0, 4));
        // the type byte indexes the MIME archive: 1 = audio/x-wav
        assertEquals(1, GLLib.chunkTypeByte);
        // an earlier chunk: the pack is read again from its start
        assertArrayEquals(new byte[] {40, 0, 24, 0}, GLLib.readChunkBytes(GameState.CHUNK_MAP_SIZE));
        assertEquals(0, GLLib.chunkTypeByte);
    }

    @Test
    public void aChunkSplitOverTwoPartFilesIsJoined()
    {
        GLLib.ensureOpen("/test-split");
        // The first part's 5 bytes and the second part's 5 are joined into one chunk.
        assertEquals("0123456789", new String(GLLib.readChunkBytes(0)));
        GLLib.releaseData();
        GLLib.ensureOpen("/test-edge");
        // test-edge: chunk 0 ends exactly at the end of part 0.
        assertArrayEquals(new byte[] {1, 2, 3}, GLLib.readChunkBytes(0));
        assertArrayEquals(new byte[] {7, 8}, GLLib.readChunkBytes(1));
        GLLib.releaseData();
        GLLib.ensureOpen("/test-cut");
        // test-cut: chunk 1's type byte is the last byte of part 0 and all its data lies in part
        // 1.
        assertArrayEquals(new byte[] {1, 2}, GLLib.readChunkBytes(0));
        assertArrayEquals(new byte[] {7, 8, 9}, GLLib.readChunkBytes(1));
        GLLib.releaseData();
    }

    @Test
    public void nestedArraysKeepTheirShape()
    {
        GLLib.ensureOpen(GameState.PACK);
        short[][][] layouts = (short[][][])GLLib.loadChunkObject(GameState.CHUNK_LAYOUTS);
        // One table per layout id, 27 in all, so HUD_TABLE 26 is the last.
        assertEquals(27, layouts.length);
        // Table 0 has no elements, but it still keeps its place in the index.
        assertEquals(0, layouts[0].length);
        assertEquals(6, layouts[2].length);
        // menu row 1: kind 0, item 284 (Exit), at 257,230, sprite 1, 285x80, frame 10
        assertArrayEquals(new short[] {0, 284, 257, 230, 0, 1, 285, 80, 10, 0, 0}, layouts[2][1]);
    }

    @Test
    public void anObjectWithABrokenHeaderIsNull()
    {
        GLLib.ensureOpen(TEST_PACK);
        // The header lacks its count, so the load returns null rather than throwing.
        assertNull(GLLib.loadChunkObject(0));
    }

    @Test
    public void stringsDecodeUtf8OfOneTwoAndThreeBytes()
    {
        GLLib.loadStringChunk(TEST_PACK, 1);
        // 41, D0 96, EA B0 80: every payload bit of the lead bytes counts
        assertEquals("A\u0416\uac00", GLLib.getString(STRINGS));
    }

    @Test
    public void aMalformedStringIsEmptyAndAnEmptyOneNull()
    {
        GLLib.loadStringChunk(TEST_PACK, 1);
        // 41 C3 41: a lead byte followed by no continuation byte
        assertEquals("", GLLib.getString(STRINGS | 1));
        // 41 E2 82 41: a three-byte lead cut short is no two-byte lead either
        assertEquals("", GLLib.getString(STRINGS | 4));
        assertNull(GLLib.getString(STRINGS | 2));
    }

    @Test
    public void formatStringPutsTheArgumentAtPercentS0()
    {
        GLLib.loadStringChunk(TEST_PACK, 1);
        assertEquals("Score 42!", GLLib.formatString(GLLib.getString(STRINGS | 3), "42"));
    }

    // The font as GameState loads it: capitals and digits a 12x18 box, lowercase 12x12, advance 16,
    // space 10, ascent 22, line height 28, line gap 4; a box starts 2 px right of its pen position.
    static SpriteSheet font()
    {
        // Starting the game loads the pack's real font, so these cases measure that sheet.
        StartTest.start(new GameMIDlet());
        return GameState.sprites[GameState.SPRITE_FONT];
    }

    static a.a.b.q blackImage(int w, int h)
    {
        a.a.b.q image = a.a.b.q.a(w, h);
        a.a.b.p g = image.getGraphics();
        g.setColor(0);
        g.q(0, 0, w, h);
        return image;
    }

    @Test
    public void wrapTextBreaksAfterTheLastWordThatFits()
    {
        short[] lines = font().wrapText("Play Exit Play", 150, false);
        // "Play Exit P" is 164 wide: 2 lines of (end, width, format), "Play Exit" 64 + 10 + 64 wide
        assertArrayEquals(new short[] {2, 10, 138, 0, 14, 64, 0}, Arrays.copyOf(lines, 7));
        // a word too wide for the line right after a newline stays whole on its own line
        lines = font().wrapText("Play Exit\nPlayExitPlay", 150, false);
        assertArrayEquals(new short[] {2, 9, 138, 0, 22, 192, 0}, Arrays.copyOf(lines, 7));
    }

    @Test
    public void drawNumberDrawsTheSignAndEachDigit()
    {
        SpriteSheet font = font();
        a.a.b.q image = blackImage(100, 40);
        font.drawNumber(image.getGraphics(), -120, 10, 5, 0);
        // '-', '1', '2', '0': boxes at x 12, 28, 44, 60, rows 9..26 up to the baseline 5 + 22; no fifth
        for(int x = 12; x <= 60; x += 16)
            assertTrue("glyph at " + x, GameScreensTest.glyphCorner(image, x, 9));
        // Box 60 spans x 60..71 and y 9..26; x 78 lies past it and 71,26 is its last pixel.
        assertEquals(0xff000000, GameScreensTest.pixel(image, 78, 20));
        assertEquals(0xffffffff, GameScreensTest.pixel(image, 71, 26));
    }

    @Test
    public void drawTextCenteredCentresEachLine()
    {
        SpriteSheet font = font();
        a.a.b.q image = blackImage(200, 100);
        font.drawTextCentered(image.getGraphics(), "Exit\nPlay Exit", 100, 50);
        // lines 32 px apart centred on y 50; "Exit" 64 px wide from x 68, "Play Exit" 138 from x 31;
        // capitals from 4 px below each line box: y 34 - 14 + 4 and 66 - 14 + 4
        assertTrue(GameScreensTest.glyphCorner(image, 70, 24));
        assertTrue(GameScreensTest.glyphCorner(image, 33, 56));
    }

    static GameMIDlet startWithLongSound()
    {
        GameMIDlet midlet = new GameMIDlet();
        StartTest.start(midlet);
        // The 8 s sound stays playing long enough for the next request to meet it.
        AnimationPlayer.loadSound(TEST_PACK, LONG_SOUND);
        return midlet;
    }

    static a.a.c.c channelPlayer(int channel) throws Exception
    {
        // channelPlayers is private; reflection reads the array's entry for the channel.
        Field players = AnimationPlayer.class.getDeclaredField("channelPlayers");
        players.setAccessible(true);
        return ((a.a.c.c[])players.get(null))[channel];
    }

    @Test
    public void aLowerPriorityPlayDoesNotReplaceAPlayingSound()
    {
        startWithLongSound();
        AnimationPlayer.playSound(0, LONG_SOUND, 1, 1);
        // playSound only queues the request, and updateChannels then runs the queue.
        AnimationPlayer.updateChannels();
        // a larger number is a lower priority
        AnimationPlayer.playSound(0, GameState.SOUND, 1, 2);
        AnimationPlayer.updateChannels();
        assertEquals(LONG_SOUND, AnimationPlayer.getChannelSound(0));
        assertTrue(AnimationPlayer.isChannelPlaying(0));
        // At equal priority the new sound replaces the one that is playing.
        AnimationPlayer.playSound(0, GameState.SOUND, 1, 1);
        AnimationPlayer.updateChannels();
        assertEquals(GameState.SOUND, AnimationPlayer.getChannelSound(0));
    }

    @Test
    public void aPlayWhileThePlatformPausesTheGameIsDropped()
    {
        GameMIDlet midlet = startWithLongSound();
        midlet.pauseApp();
        AnimationPlayer.playSound(0, LONG_SOUND, 1, 1);
        AnimationPlayer.updateChannels();
        assertFalse(AnimationPlayer.isChannelPlaying(0));
        // resuming runs a frame, and with it the queue: the play is not kept for later
        midlet.startApp();
        // On an existing game startApp resumes it instead of building a new one.
        assertFalse(GLLib.paused);
        assertFalse(AnimationPlayer.isChannelPlaying(0));
        AnimationPlayer.playSound(0, LONG_SOUND, 1, 1);
        AnimationPlayer.updateChannels();
        assertTrue(AnimationPlayer.isChannelPlaying(0));
    }

    @Test
    public void setVolumeSetsAPlayingChannelsLevel() throws Exception
    {
        startWithLongSound();
        AnimationPlayer.playSound(0, LONG_SOUND, 1, 1);
        AnimationPlayer.updateChannels();
        // setVolume takes no channel and still reaches the playing channel 0.
        AnimationPlayer.setVolume(50);
        assertEquals(50, channelPlayer(0).getLevel());
    }
}
