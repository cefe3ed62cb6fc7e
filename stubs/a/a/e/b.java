// Stand-in for the phone platform's RecordStoreException.
package a.a.e;

public class b extends Exception
{
    public b(String message)
    {
        super(message);
    }
}
