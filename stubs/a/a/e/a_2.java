// Stand-in for the phone platform's RecordStore: numbered byte records, kept in one file per store under records.dir.
package a.a.e;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;

public class a_2
{
    private final File file;
    // record id n is element n - 1
    private final ArrayList<byte[]> records = new ArrayList<byte[]>();

    private a_2(File file)
    {
        this.file = file;
    }

    // openRecordStore; d when the store does not exist and create is false
    public static a_2 b(String name, boolean create) throws d
    {
        File file = new File(System.getProperty("records.dir", "records"), name);
        if(!file.exists() && !create)
            throw new d(name);
        a_2 store = new a_2(file);
        try
        {
            if(file.exists())
                store.read();
            else
                store.write();
        }
        catch(IOException e)
        {
            throw new UncheckedIOException(e);
        }
        return store;
    }

    // getNumRecords
    public int eM()
    {
        return records.size();
    }

    // setRecord
    public void b(int id, byte[] data, int off, int len) throws b
    {
        // A bad id, here and in db(), throws IndexOutOfBoundsException, unlike MIDP, which throws
        // InvalidRecordIDException.
        records.set(id - 1, Arrays.copyOfRange(data, off, off + len));
        save();
    }

    // addRecord: returns the new record's id, the first is 1
    public int e(byte[] data, int off, int len) throws b
    {
        records.add(Arrays.copyOfRange(data, off, off + len));
        save();
        return records.size();
    }

    // getRecord
    public byte[] db(int id)
    {
        return records.get(id - 1).clone();
    }

    // closeRecordStore: every change is already in the file
    public void eL() throws b
    {
    }

    private void save() throws b
    {
        try
        {
            write();
        }
        catch(IOException e)
        {
            throw new b(e.toString());
        }
    }

    // the file: the record count, then each record as its length and bytes
    private void write() throws IOException
    {
        file.getAbsoluteFile().getParentFile().mkdirs();
        try(DataOutputStream out = new DataOutputStream(new FileOutputStream(file)))
        {
            out.writeInt(records.size());
            for(byte[] data : records)
            {
                out.writeInt(data.length);
                out.write(data);
            }
        }
    }

    private void read() throws IOException
    {
        try(DataInputStream in = new DataInputStream(new FileInputStream(file)))
        {
            int count = in.readInt();
            for(int i = 0; i < count; i++)
            {
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                records.add(data);
            }
        }
    }
}
