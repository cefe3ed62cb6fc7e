package com.solsatra.android.GAND.GloftTDKM.S800x480;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

// GLLib's saved records on the RecordStore stand-in (records.dir)
public class GLLibRecordsTest
{
    @Test
    public void recordsAreWrittenReplacedAndMissing()
    {
        StartTest.start(new GameMIDlet());
        // records.dir outlives a run: a new store each time
        String name = "save" + System.nanoTime();
        GLLib.writeRecord(name, new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, GLLib.readRecordBytes(name));
        // The second write is shorter than the first, so no trailing byte of the first may be
        // left.
        GLLib.writeRecord(name, new byte[] {9, 8});
        assertArrayEquals(new byte[] {9, 8}, GLLib.loadRecordBytes(name));
        // A store that was never written gives null.
        assertNull(GLLib.readRecordBytes(name + "unknown"));
    }
}
