// Stand-in for the phone platform's RecordStoreNotFoundException.
package a.a.e;

public class d extends b
{
    public d(String message)
    {
        super(message);
    }
}
