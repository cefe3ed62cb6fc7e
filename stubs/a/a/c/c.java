// Stand-in for the phone platform's sound Player: keeps the player's state, timing and level; plays no audio.
package a.a.c;

import java.nio.charset.StandardCharsets;

public class c
{
    private final long duration;
    private int state = 100;
    private int loopCount = 1;
    // milliseconds played before the last start
    private long played;
    private long startedAt;
    private int level = 100;

    c(byte[] data)
    {
        duration = wavDuration(data);
    }

    // one play in milliseconds: the data chunk's size over the byte rate of a RIFF/WAVE file, else 0
    private static long wavDuration(byte[] data)
    {
        if(data.length < 12 || !tag(data, 0).equals("RIFF") || !tag(data, 8).equals("WAVE"))
            return 0;
        long byteRate = 0;
        long at = 12;
        while(at + 8 <= data.length)
        {
            int i = (int)at;
            String id = tag(data, i);
            long size = le32(data, i + 4);
            if(id.equals("fmt ") && i + 20 <= data.length)
                byteRate = le32(data, i + 16);
            else if(id.equals("data"))
                return byteRate == 0 ? 0 : Math.min(size, data.length - i - 8) * 1000 / byteRate;
            at += 8 + size + (size & 1);
        }
        return 0;
    }

    private static String tag(byte[] data, int i)
    {
        return new String(data, i, 4, StandardCharsets.ISO_8859_1);
    }

    private static long le32(byte[] data, int i)
    {
        return (data[i] & 0xff) | (data[i + 1] & 0xff) << 8 | (data[i + 2] & 0xff) << 16 | (long)(data[i + 3] & 0xff) << 24;
    }

    // realize
    public void eF()
    {
        if(state == 100)
            state = 200;
    }

    // setLoopCount: -1 plays forever
    public void da(int count)
    {
        // 0 is accepted here; the platform throws IllegalArgumentException.
        loopCount = count;
    }

    // setMediaTime, in microseconds
    public void a(long time)
    {
        played = time / 1000;
        startedAt = System.currentTimeMillis();
    }

    public void start()
    {
        if(getState() != 400)
        {
            state = 400;
            startedAt = System.currentTimeMillis();
        }
    }

    public void stop()
    {
        if(getState() == 400)
        {
            played += System.currentTimeMillis() - startedAt;
            state = 300;
        }
    }

    public void close()
    {
        state = 0;
    }

    // 100 unrealized, 200 realized, 300 prefetched, 400 started, 0 closed
    public int getState()
    {
        // Playback ends only when the state is read, and no END_OF_MEDIA event is sent, which the
        // platform does.
        if(state == 400 && loopCount != -1 && played + System.currentTimeMillis() - startedAt >= duration * loopCount)
        {
            state = 300;
            played = 0;
        }
        return state;
    }

    // volume level 0..100
    public void setLevel(int level)
    {
        this.level = Math.max(0, Math.min(100, level));
    }

    public int getLevel()
    {
        return level;
    }
}
