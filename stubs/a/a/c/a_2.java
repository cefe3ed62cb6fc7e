// Stand-in for the phone platform's media Manager: makes a Player from sound data.
package a.a.c;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public class a_2
{
    // createPlayer
    public static c g(InputStream stream)
    {
        try
        {
            return new c(stream.readAllBytes());
        }
        catch(IOException e)
        {
            // The platform's createPlayer throws the IOException itself.
            throw new UncheckedIOException(e);
        }
    }
}
