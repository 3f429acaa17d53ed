/*
 * Plain JUnit tests, run without Robolectric, of Conv.readUTF8 and UT.DecompressByteArrayToByteA
 * on bytes built in each test.
 */
package my.pack34;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.Deflater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The library classes' reading of text and unpacking of data. */
public class UtilitiesTest {

    @Test
    public void textIsReadWholeFromAStreamThatGivesItInParts() {
        byte[] a = "Довідка ".getBytes(StandardCharsets.UTF_8), b = "за рік".getBytes(StandardCharsets.UTF_8);
        // each read of this stream returns one of its parts, as a pipe or a socket may
        DataInputStream in = new DataInputStream(new SequenceInputStream(new ByteArrayInputStream(a), new ByteArrayInputStream(b)));
        // The count passed is in bytes, not letters: each Cyrillic letter takes two UTF-8 bytes,
        // so "Довідка " is 15 bytes.
        assertEquals("Довідка за рік", new String(new Conv().readUTF8(in, a.length + b.length)));
    }

    /**
     * The timeout fails the test, instead of stalling the run, if cut-short input makes the
     * unpacking hang.
     */
    @Test(timeout = 10000)
    public void compressedDataIsUnpackedAndWhenCutShortRefused() {
        byte[] plain = "Виписка за 15.05.2024: 12 документів.\n".repeat(20).getBytes(StandardCharsets.UTF_8);
        Deflater d = new Deflater();
        d.setInput(plain);
        d.finish();
        // A buffer as large as the input is enough, because 20 copies of one line pack far
        // smaller; deflate returns the byte count, and copyOf trims to it.
        byte[] packed = new byte[plain.length];
        packed = Arrays.copyOf(packed, d.deflate(packed));
        assertArrayEquals(plain, UT.DecompressByteArrayToByteA(packed, 0));
        // Half of the packed bytes must give null rather than partial data.
        assertNull(UT.DecompressByteArrayToByteA(Arrays.copyOf(packed, packed.length / 2), 0));
    }
}
