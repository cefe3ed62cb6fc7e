// Stand-in for the phone's application manager: starts the game's MIDlet in an 800x480 window and feeds it input.
package a.a.b;

import a.a.d.d;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Locale;
import java.util.function.Consumer;

public class Launcher
{
    // args[0]: the start class, a subclass of d with a public no-arg constructor
    public static void main(String[] args) throws Exception
    {
        if(System.getProperty("microedition.locale") == null)
            System.setProperty("microedition.locale", Locale.getDefault().toLanguageTag());
        d midlet = (d)Class.forName(args[0]).getConstructor().newInstance();
        l display = l.getDisplay(midlet);
        q screen = display.getScreen();

        Frame frame = new Frame(args[0]);
        Panel view = new Panel()
        {
            @Override
            public void update(Graphics g)
            {
                paint(g);
            }

            @Override
            public void paint(Graphics g)
            {
                synchronized(screen)
                {
                    g.drawImage(screen.image, 0, 0, null);
                }
            }
        };
        view.setPreferredSize(new Dimension(800, 480));
        display.setRepaintListener(view::repaint);

        MouseAdapter mouse = new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent e)
            {
                int x = e.getX();
                int y = e.getY();
                post(display, c -> c.h(x, y));
            }

            @Override
            public void mouseDragged(MouseEvent e)
            {
                int x = e.getX();
                int y = e.getY();
                post(display, c -> c.i(x, y));
            }

            @Override
            public void mouseReleased(MouseEvent e)
            {
                int x = e.getX();
                int y = e.getY();
                post(display, c -> c.g(x, y));
            }
        };
        view.addMouseListener(mouse);
        view.addMouseMotionListener(mouse);

        view.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent e)
            {
                int key = keyCode(e);
                if(key != 0)
                    post(display, c -> c.f(key));
            }

            @Override
            public void keyReleased(KeyEvent e)
            {
                int key = keyCode(e);
                if(key != 0)
                    post(display, c -> c.g(key));
            }
        });

        frame.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                display.a(() ->
                {
                    midlet.destroyApp(true);
                    frame.dispose();
                    System.exit(0);
                });
            }

            @Override
            public void windowIconified(WindowEvent e)
            {
                post(display, c -> c.A());
            }

            @Override
            public void windowDeiconified(WindowEvent e)
            {
                post(display, c -> c.B());
            }
        });

        midlet.startApp();
        frame.add(view);
        frame.setResizable(false);
        frame.pack();
        frame.setVisible(true);
        view.requestFocus();

        // this thread is the host thread from here on
        display.runLoop();
        frame.dispose();
        System.exit(0);
    }

    // runs the event on the host thread, on the canvas the screen shows then
    private static void post(l display, Consumer<b> event)
    {
        display.a(() ->
        {
            n shown = display.et();
            if(shown instanceof b)
                event.accept((b)shown);
        });
    }

    // the phone's key code for a key, 0 for keys the phone does not have
    private static int keyCode(KeyEvent e)
    {
        char ch = e.getKeyChar();
        if(ch >= '0' && ch <= '9' || ch == '*' || ch == '#')
            return ch;
        switch(e.getKeyCode())
        {
        case KeyEvent.VK_F1:
            return -6;
        case KeyEvent.VK_F2:
            return -7;
        case KeyEvent.VK_BACK_SPACE:
            return -8;
        case KeyEvent.VK_UP:
            return 19;
        case KeyEvent.VK_DOWN:
            return 20;
        case KeyEvent.VK_LEFT:
            return 21;
        case KeyEvent.VK_RIGHT:
            return 22;
        case KeyEvent.VK_ENTER:
            return 23;
        default:
            return 0;
        }
    }
}
