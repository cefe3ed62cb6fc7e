// Stand-in for the phone platform's MIDlet: the start class the host creates, starts and destroys.
package a.a.d;

import a.a.b.l;
import com.solsatra.android.wrapper.ResourceLoader;
import java.io.IOException;
import java.io.InputStream;

public abstract class d
{
    // set by eG(): the game asked the host to close
    public boolean destroyed;

    public abstract void startApp();

    public abstract void pauseApp();

    public abstract void destroyApp(boolean unconditional);

    // notifyDestroyed: the host closes the game (its display's runLoop() returns)
    public void eG()
    {
        destroyed = true;
        l.notifyDestroyed(this);
    }

    // true when the named resource exists
    public boolean D(String name)
    {
        InputStream in = ResourceLoader.getResourceAsStream(name);
        if(in == null)
            return false;
        try
        {
            in.close();
        }
        catch(IOException e)
        {
        }
        return true;
    }
}
