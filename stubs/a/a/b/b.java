// Stand-in for the phone platform's Canvas: a screen the game paints and that gets keys and touches.
package a.a.b;

public abstract class b extends n
{
    protected b()
    {
    }

    // hidden
    protected void A()
    {
    }

    // shown
    protected void B()
    {
    }

    // size changed
    protected void a(int w, int h)
    {
    }

    // paint
    protected abstract void a(p g);

    // key pressed
    protected void f(int key)
    {
    }

    // key released
    protected void g(int key)
    {
    }

    // pointer pressed
    protected void h(int x, int y)
    {
    }

    // pointer dragged
    protected void i(int x, int y)
    {
    }

    // pointer released
    protected void g(int x, int y)
    {
    }

    // repaint: when this canvas is on the screen, paint it now into the screen image and show it
    protected void el()
    {
        // Paints at once; the platform's repaint only requests a later paint.
        l display = l.active;
        if(display != null && display.et() == this)
        {
            q screen = display.getScreen();
            synchronized(screen)
            {
                a(new p(screen));
            }
            display.repainted();
        }
    }
}
