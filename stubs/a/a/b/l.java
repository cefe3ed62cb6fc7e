// Stand-in for the phone platform's Display: the 800x480 screen, what it shows, and the callSerially queue of the host thread.
package a.a.b;

import a.a.d.d;
import java.util.ArrayDeque;

public class l
{
    // the display of the running midlet (the Canvas paints through it)
    static l active;

    private final d midlet;
    private final ArrayDeque<Runnable> queue = new ArrayDeque<Runnable>();
    private final q screen = q.a(800, 480);
    private n current;
    private Runnable repaintListener;
    private boolean closed;

    private l(d midlet)
    {
        this.midlet = midlet;
    }

    // one display per midlet; a new midlet gets a new display
    public static synchronized l getDisplay(d midlet)
    {
        // An earlier midlet's display is dropped; on the platform each midlet keeps its own.
        if(active == null || active.midlet != midlet)
            active = new l(midlet);
        return active;
    }

    // called by the midlet's eG(): its display's runLoop() returns
    public static synchronized void notifyDestroyed(d midlet)
    {
        l display = active;
        if(display != null && display.midlet == midlet)
        {
            synchronized(display.queue)
            {
                display.closed = true;
                display.queue.notifyAll();
            }
        }
    }

    // callSerially
    public void a(Runnable r)
    {
        synchronized(queue)
        {
            queue.add(r);
            queue.notifyAll();
        }
    }

    public n et()
    {
        return current;
    }

    public void a(n d)
    {
        // Unlike the platform's setCurrent, no showNotify or hideNotify, and no paint.
        current = d;
    }

    public q getScreen()
    {
        return screen;
    }

    // the host's refresh of the window, run after each paint into the screen image
    public void setRepaintListener(Runnable listener)
    {
        repaintListener = listener;
    }

    void repainted()
    {
        Runnable listener = repaintListener;
        if(listener != null)
            listener.run();
    }

    // runs the next queued Runnable on the calling thread; false when the queue was empty
    public boolean step()
    {
        Runnable r;
        synchronized(queue)
        {
            r = queue.poll();
        }
        if(r == null)
            return false;
        r.run();
        return true;
    }

    // runs the queue on the calling thread, waiting when it is empty, until the midlet calls eG()
    public void runLoop() throws InterruptedException
    {
        while(true)
        {
            Runnable r;
            synchronized(queue)
            {
                while(queue.isEmpty() && !closed)
                    queue.wait();
                if(closed)
                    return;
                r = queue.poll();
            }
            r.run();
        }
    }
}
