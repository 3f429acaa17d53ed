/*
 * Builds requests with MakeReq and reads them back through AnsObject. It checks field types,
 * nested objects, the child cursor, and the errors raised for missing or unreadable fields.
 */
package my.IxveRa;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

import my.Vega.TConv;
import my.Vega.Verr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class AnsObjectTest {

    /** What a request carries after the 72-byte packet head: [LE32 n][n bytes of the object]. */
    private static AnsObject request(MakeReq mr) throws Verr {
        byte[] b = mr.GetBufC(8, 72);
        // The object's length is read from offset 72, and the object starts four bytes later, at
        // 76.
        return new AnsObject(b, 76, TConv.B2I(b, 72));
    }

    @Test
    public void readsWhatMakeReqWrites() throws Verr {
        MakeReq mr = new MakeReq("R_GetPatterns", 76);
        mr.AddInt("ErrCode", 0);
        mr.AddInt("Neg", -1);
        mr.AddInt("Hex", 0x2D);
        mr.AddStr("Name", "Оплата ");
        mr.AddBin("OldUI", new byte[]{0, 1, (byte) 0xAB});
        mr.StartObj("Ptt");
        mr.AddInt("Id", 7);
        mr.StartObj("RP");
        mr.AddInt("Id", 8);
        mr.CloseObj();
        mr.CloseObj();
        mr.StartObj("PttCat");
        mr.AddInt("Id", 9);
        mr.CloseObj();
        mr.CloseMakeReq();
        // The request name wraps everything, so the unwrapped root carries it as its own name.
        AnsObject ao = request(mr);
        assertEquals("R_GetPatterns", ao.GetName());
        assertEquals(0, ao.GetInt("ErrCode"));
        assertEquals(-1, ao.GetInt("Neg"));
        assertEquals(Integer.valueOf(0x2D), ao.GetInteger("Hex"));
        assertEquals("Оплата ", ao.GetString("Name"));
        // GetString keeps the trailing space; only GetStringTrim drops it.
        assertEquals("Оплата", ao.GetStringTrim("Name"));
        assertArrayEquals(new byte[]{0, 1, (byte) 0xAB}, ao.GetByteA("OldUI"));

        AnsObject ptt = ao.GetFirst();
        assertEquals("Ptt", ptt.GetName());
        assertEquals(7, ptt.GetInt("Id"));
        // the child's own cursor does not move the root's
        assertEquals(8, ptt.GetFirst().GetInt("Id"));
        // Ptt has one child, RP, so the cursor that GetFirst left at 0 has no next child.
        assertNull(ptt.GetNext());
        AnsObject cat = ao.GetNext();
        assertEquals(9, cat.GetInt("Id"));
        assertNull(ao.GetNext());
        // GetFirst resets the cursor after the walk has run off the end.
        assertEquals("Ptt", ao.GetFirst().GetName());
    }

    @Test
    public void missingOrBadFieldThrows() throws Verr {
        MakeReq mr = new MakeReq("R", 76);
        mr.AddStr("Text", "xyz");
        mr.CloseMakeReq();
        AnsObject ao = request(mr);
        // A missing name and a text value that is not a number both fail with V_ANSOBJECT.
        for (String name : new String[]{"Nothing", "Text"}) {
            try {
                ao.GetInt(name);
                fail(name);
            } catch (Verr e) {
                assertEquals(Verr.V_ANSOBJECT, e.V_Err);
            }
        }
    }

    /** An int array as AddIntA writes it (four bytes each, low byte first), the empty one included. */
    @Test
    public void intArrayReadsBack() throws Verr {
        // The hex text is read four bytes at a time, low byte first: 04030201 is 0x01020304 and
        // FEFFFFFF is -2.
        byte[] hex = "04030201FEFFFFFF".getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(new int[]{0x01020304, -2}, new Parametr(hex, null, "A", 0, 16).GetIntA());
        // An empty range gives an empty array, not null.
        assertArrayEquals(new int[0], new Parametr(hex, null, "A", 0, 0).GetIntA());
    }
}
