/*
 * Growable byte buffer that appends single bytes, slices and one-byte-per-character strings,
 * enlarging its backing array in whole 4096-byte steps. The constructor's length argument reserves
 * that many leading bytes ahead of the first append. AddBufLen later writes a length field into
 * that reserved area and pads the count to an alignment, and GetBufC exposes the result,
 * optionally compressed.
 */
package my.IxveRa;

import my.Vega.TConv;
import my.pack34.UT;

//array of bytes
public class BytePack
{
    /**
     * length counts used bytes, capacity is the size of Buf, AddSize is the growth step.
     */
    private int length, capacity, AddSize;
    //buffer
    private byte[] Buf;
    // Init
    private void Init(int L, int S, int C)
    {
        length = L;
        AddSize = C;
        capacity = S;
        Buf = new byte[S];
    }
    //get buffer
    public byte[] GetBuf() {
        // Returns the whole backing array, usually longer than the data; only the first getLen()
        // bytes are meaningful.
        return Buf;
    }

    public byte[] GetBufC(int align, boolean compress, int offset) {
        AddBufLen(align, offset);
        if (compress) {
            // Compression replaces Buf wholesale, so length is reset to the new array's size, and
            // UT.filesSize is stored four bytes after the length field at offset.
            Buf = UT.CompressByteArray(Buf, length, align);
            TConv.I2B(Buf, offset + 4, (int) UT.filesSize);
            length = Buf.length;
        }
        return Buf;
    }

    //get buffer
    public byte[] GetBufC(int align, int offset) {
        AddBufLen(align, offset);
        return Buf;
    }

    public int getLen() {
        return length;
    }

    public void AddBufLen(int align, int offset) {
        // Drops the offset leading bytes from the count, stores that count minus 4 at Buf[offset],
        // then rounds up: length 24, offset 4, align 16 gives 20, stores 16, then pads by 12 to
        // 32.
        length -= offset;
        TConv.I2B(Buf, offset, length - 4);
        if (align > 0) {
            int add = align - (length % align); // добить до align байт для выравнивания.
            length += add;
        }
    }

    public int GetLen() {
        return length;
    }

    public BytePack(int Len) {
        Init(Len, 4096, 4096); // default step = 4k
    }

    //return bytes array with data
    public byte[] toByteArray()
    {
        byte[] res = new byte[length];
        System.arraycopy(Buf, 0, res, 0, length);
        return res;

    }
    //grow buffer to fit l more bytes
    private void Resize(int l)
    {
        // Capacity grows by whole AddSize steps: capacity 4096, length 4000 and l 5000 need 9000,
        // so capacity becomes 12288; only the used bytes are copied over.
        int new_len = length + l;
        if (new_len > capacity)
        {
            // resize
            while (new_len > capacity)
                capacity += AddSize;
            byte[] Temp;
            Temp = new byte[capacity];
            System.arraycopy(Buf, 0, Temp, 0, length);
            Buf = Temp;
        }
    }

    public void Add(byte b)
    {
        Resize(1);
        Buf[length++] = b;
    }
    public void Add(byte[] b,int off,int len)
    {
        Resize(len);
        System.arraycopy(b, off, Buf, length, len);
        length += len;
    }
    public void Add(String s)
    {
        byte[] b = new byte[s.length()];
        UT.UNICODEtoASCII(s, b);
        Add(b, 0, b.length);
    }
}
