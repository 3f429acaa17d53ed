/*
 * Parses a byte region of name=value fields into a tree of objects and serves typed lookups on it.
 * A value either ends in a zero byte, or starts with byte 1 to open a child that runs to byte 2.
 * Parse walks the bytes once and recurses for each child. Fields form a linked Parametr chain in
 * written order, found by a linear scan; GetFirst and GetNext walk the children with a cursor kept
 * per object.
 */
package my.IxveRa;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import my.Vega.Verr;

//parser of what MakeReq writes: name=value\0 fields and name=\1 ... \2 child objects
public class AnsObject
{
    private static final byte ONE = (byte)1;
    private static final byte TWO = (byte)2;
    private static final byte ZERO = (byte)0;
    private static final byte EQUALS_SIGN = (byte)0x3d;  /*=*/

    private String Name = "";
    //fields in the order they were written
    private Parametr First, Last;
    private final ArrayList<AnsObject> Childs = new ArrayList<>();
    //iteration over Childs, one per object
    private int Cur;

    private AnsObject()
    {
    }

    //a region that holds exactly one object is unwrapped, so its fields are read directly
    public AnsObject(byte[] buf, int off, int len) throws Verr
    {
        // Parse stops early only at a byte 2 that closes nothing, so a stray closing byte at top
        // level leaves end short and fails with INV_END.
        int end = Parse(buf, off, off + len);
        if (end < off + len)
            Err("INV_END");
        // A region holding one wrapped object, such as R=, byte 1, fields, byte 2, would give a
        // nameless root with one child; copying that child up gives a root named R with R's fields
        // and children.
        if (First == null && Childs.size() == 1)
        {
            AnsObject o = Childs.get(0);
            Name = o.Name;
            First = o.First;
            Last = o.Last;
            Childs.clear();
            Childs.addAll(o.Childs);
        }
    }

    //reads fields and childs from off up to the closing byte or the end; returns where it stopped
    private int Parse(byte[] buf, int off, int end) throws Verr
    {
        int i = off;
        while (i < end)
        {
            // Zero bytes between entries are skipped.
            if (buf[i] == ZERO)
            {
                i++;
                continue;
            }
            if (buf[i] == TWO)
                return i + 1;
            int eq = i;
            while (eq < end && buf[eq] != EQUALS_SIGN)
                eq++;
            if (eq >= end)
                Err("INV_NAME");
            String name = new String(buf, i, eq - i, StandardCharsets.ISO_8859_1);
            i = eq + 1;
            // The child parses from the byte after 1 and returns the index past its closing 2, so
            // the loop resumes right after the child.
            if (i < end && buf[i] == ONE)
            {
                AnsObject child = new AnsObject();
                child.Name = name;
                i = child.Parse(buf, i + 1, end);
                Childs.add(child);
                continue;
            }
            int v = i;
            while (v < end && buf[v] != ZERO)
                v++;
            if (v >= end)
                Err("INV_VALUE");
            // The field is given the value's bounds [i, v) in buf; for a=5 followed by a zero
            // byte, starting at offset 0, that is [2, 3).
            Parametr p = new Parametr(buf, null, name, i, v);
            if (Last == null)
                First = p;
            else
                Last.Next = p;
            Last = p;
            i = v + 1;
        }
        return i;
    }

    public static void Err(String what) throws Verr
    {
        throw new Verr(Verr.V_ANSOBJECT);
    }

    private Parametr Find(String name) throws Verr
    {
        for (Parametr p = First; p != null; p = p.Next)
        {
            if (p.Name.equals(name))
                return p;
        }
        // Err always throws, so the return after it is never reached.
        Err("NOT_FOUND " + name);
        return null;
    }

    public String GetName()
    {
        return Name;
    }

    public AnsObject GetFirst()
    {
        Cur = 0;
        return Childs.isEmpty() ? null : Childs.get(0);
    }

    public AnsObject GetNext()
    {
        // Cur starts at 0, so a GetNext before any GetFirst yields the second child.
        if (Cur + 1 >= Childs.size())
            return null;
        return Childs.get(++Cur);
    }

    public int GetInt(String name) throws Verr
    {
        return Find(name).GetInt();
    }

    public Integer GetInteger(String name) throws Verr
    {
        return GetInt(name);
    }

    public String GetString(String name) throws Verr
    {
        return Find(name).GetString();
    }

    public String GetStringTrim(String name) throws Verr
    {
        return GetString(name).trim();
    }

    public byte[] GetByteA(String name) throws Verr
    {
        return Find(name).GetByteA();
    }
}
