/*
 * Computes a 256-bit chained hash of byte input in 32-byte blocks. The chaining value is kept in
 * hash, a running 256-bit sum of all blocks in sumState, and the bit length in lengthCounter. Step
 * fills BUF and compresses it with Step0 once it is full and more data arrives. Init must run
 * before Step, since it sets hash from the IV and stores the mixTable that Step0 passes to Gst;
 * the no-arg constructor leaves mixTable null. Get pads and compresses the last block, then the
 * length and the sum, and copies out eight words.
 */
package my.Vega;

public class HashGst {
    private int[] workArea;
    private int[] hash;
    private int[] sumState;
    private int[] lengthCounter;
    private MixTab mixTable;
    private byte[] BUF;
    private int G_Ptr;
    /**
     * XORed into U before the third round key is derived in Step0.
     */
    static final int[] ROUND_CONST =
            {0xFF00FF00, 0xFF00FF00, 0x00FF00FF, 0x00FF00FF, 0x00FFFF00, 0xFF0000FF, 0x000000FF, 0xFF00FFFF};

    protected HashGst(int[] H, MixTab MT) {
        Allc();
        Init(H, MT);
    }

    protected HashGst() {
        Allc();
    }

    /**
     * One-shot form: hashes Len bytes of DT starting at Ptr under IV and writes eight words into
     * H.
     */
    protected HashGst(int[] H, int[] IV, byte[] DT, int Ptr, int Len, MixTab MT) {
        Allc();
        Init(IV, MT);
        Step(DT, Ptr, Len);
        Get(H);
    }

    private void Allc() {
        workArea = new int[77];
        hash = new int[8];
        sumState = new int[8];
        lengthCounter = new int[8];
        BUF = new byte[32];
    }

    protected void Init(int[] IV, MixTab MT) {
        int i;
        for (i = 0; i < 8; i++) {
            sumState[i] = lengthCounter[i] = 0;
            hash[i] = IV[i];
        }
        G_Ptr = 0;
        mixTable = MT;
    }

    /**
     * Duplicates G's running state; the mixTable reference is shared by assignment, not copied.
     */
    protected void Copy(HashGst G) {
        G_Ptr = G.G_Ptr;
        mixTable = G.mixTable;
        TConv.I2I(workArea, G.workArea, 77);
        TConv.I2I(hash, G.hash, 8);
        TConv.I2I(sumState, G.sumState, 8);
        TConv.I2I(lengthCounter, G.lengthCounter, 8);
        TConv.B2B(BUF, 0, G.BUF, 0, 32);
    }

    private void copyBlock8(int[] AR1, int[] AR2) {
        for (int i = 0; i < 8; i++) AR1[i] = AR2[i];
    }

    private void XOR8(int[] AR1, int[] AR2) {
        for (int i = 0; i < 8; i++) AR1[i] ^= AR2[i];
    }

//   Учесть длину блока и сложить блок с аккумулятором

    private void addLength() {
        long SumW;
        int j;
        // Word 0 is the least significant word, both in the length counter and in the sum.
        int[] tempM = TConv.B2I(8, BUF, 0);
        // Bit count of the buffered bytes: a full block adds 32 << 3 = 256, and a final block of 5
        // bytes adds 40.
        int Temp = G_Ptr << 3;
        lengthCounter[0] += Temp;
        // The carry loop runs when word 0, after the addition, is non-negative and below Temp. It
        // increments higher words until one of them does not become zero.
        if (lengthCounter[0] >= 0 && lengthCounter[0] < Temp) {
            for (j = 1; j < 8; j++) {
                ++lengthCounter[j];
                if (lengthCounter[j] != 0) break; // нет переполнения
            }
        }
        SumW = 0x00000000;

        for (j = 0; j < 8; j++) {
            // Addition modulo 2^256. Each word is added as unsigned in a long, and the upper half
            // carries into the next word; for example 0xFFFFFFFF + 1 leaves 0 and carries 1.
            SumW += ((long) (sumState[j]) & 0xFFFFFFFFL) + ((long) tempM[j] & 0xFFFFFFFFL);
            sumState[j] = (int) (SumW & 0xFFFFFFFFL);
            SumW = SumW >>> 32;                                                       // перенос
        }
    }

//   Линейное преобразование

    private void OPERA(int[] OD) {
        // Viewing the eight words as four 64-bit pairs {a,b,c,d}, the result is {b,c,d,a^b}. d0
        // and d1 are taken before the shift overwrites OD[0..3].
        int d0 = OD[0] ^ OD[2], d1 = OD[1] ^ OD[3];
        for (int j = 0; j < 6; j++) OD[j] = OD[j + 2];
        OD[6] = d0;
        OD[7] = d1;
    }

// Перестановка байтов (процедура P)

    private void swapBytes(byte[] B, int a, int b, int c, int d, int e) {
        // Rotates the values along the cycle a, b, c, d, e: the byte at a moves to b, the one at d
        // to e, and the one at e to a.
        byte t = B[e];
        B[e] = B[d];
        B[d] = B[c];
        B[c] = B[b];
        B[b] = B[a];
        B[a] = t;
    }

    private void OPERP(int[] OD) {
        byte[] AB = TConv.I2B(OD, 8);
        // The six five-element cycles cover bytes 1 to 30; bytes 0 and 31 keep their places.
        swapBytes(AB, 1, 4, 16, 2, 8);
        swapBytes(AB, 3, 12, 17, 6, 24);
        swapBytes(AB, 5, 20, 18, 10, 9);
        swapBytes(AB, 7, 28, 19, 14, 25);
        swapBytes(AB, 11, 13, 21, 22, 26);
        swapBytes(AB, 15, 29, 23, 30, 27);
        TConv.B2I(OD, 8, AB, 0);
    }

// Сдвиг на 2 байта с обратной связью по XOR

    private void OPERKSI(int[] OD) {
        byte[] T2 = TConv.I2B(OD, 8), D = new byte[2];
        // The feedback is the XOR of the byte pairs starting at 0, 2, 4, 6, 24 and 30, built
        // before the shift overwrites them. The register moves down two bytes, and the feedback
        // fills bytes 30 and 31.
        D[0] = (byte) (T2[0] ^ T2[2] ^ T2[4] ^ T2[6] ^ T2[24] ^ T2[30]);
        D[1] = (byte) (T2[1] ^ T2[3] ^ T2[5] ^ T2[7] ^ T2[25] ^ T2[31]);
        for (int j = 0; j < 30; j++) T2[j] = T2[j + 2];
        T2[30] = D[0];
        T2[31] = D[1];
        TConv.B2I(OD, 8, T2, 0);
    }

// Основной шаг вычисления ГОСТ-хэш

    private void Step0(int[] M) {
        // key starts as the old chaining value. hash is only overwritten at the end, so the XOR
        // with hash below still sees the old value.
        int[] U = new int[8], V = new int[8], W = new int[8], key = new int[8];
        Gst GG = new Gst();
        copyBlock8(key, hash);
        copyBlock8(V, M);
        copyBlock8(U, hash);
        copyBlock8(W, U);
        XOR8(W, V);
        // Each round key is P(U XOR V). Between keys, U gets A once and V gets A twice.
        OPERP(W);
        // A Gst set up from this key and mixTable runs GstAI on key words 0-1; the later keys take
        // words 2-3, 4-5 and 6-7.
        GG.Init(W, mixTable);
        GG.GstAI(key, 0);
        OPERA(U);
        OPERA(V);
        OPERA(V);
        copyBlock8(W, U);
        XOR8(W, V);
        OPERP(W);
        GG.Init(W, mixTable);
        GG.GstAI(key, 2);
        OPERA(U);
        XOR8(U, ROUND_CONST);
        OPERA(V);
        OPERA(V);
        copyBlock8(W, U);
        XOR8(W, V);
        OPERP(W);
        GG.Init(W, mixTable);
        GG.GstAI(key, 4);
        OPERA(U);
        OPERA(V);
        OPERA(V);
        copyBlock8(W, U);
        XOR8(W, V);
        OPERP(W);
        GG.Init(W, mixTable);
        GG.GstAI(key, 6);
        // Output mixing: 12 shift steps, XOR with the block, one step, XOR with the old chaining
        // value, then 61 steps before the result becomes the new hash.
        for (int j = 0; j < 12; j++) OPERKSI(key);
        XOR8(key, M);
        OPERKSI(key);
        XOR8(key, hash);
        for (int j = 0; j < 61; j++) OPERKSI(key);
        copyBlock8(hash, key);
    }

//   Добавление данных к ГОСТ-хэш

    protected void Step(byte[] DT, int Ptr, int Len) {
        int i;
        for (i = 0; i < Len; i++) {
            // A full buffer is compressed only when another byte is waiting. After a Step with
            // data, BUF therefore holds at least one byte, and Get compresses the last block.
            if (G_Ptr == 32) {                 // заполнен буфер
                int[] BUF2 = TConv.B2I(8, BUF, 0);
                addLength();
                Step0(BUF2);
                G_Ptr = 0;
            }
            BUF[G_Ptr] = DT[i + Ptr];
            ++G_Ptr;
        }
    }

//   Дополняем данные, вычисляем хеш

    protected void Get(int[] H) {
        // Zero-pads the last block, while addLength still counts only the G_Ptr real bytes. With
        // no input at all, one all-zero block with length 0 is compressed.
        for (int i = G_Ptr; i < 32; i++) BUF[i] = 0;
        int[] tempM2 = TConv.B2I(8, BUF, 0);
        addLength();
        Step0(tempM2);
        // Length and sum are compressed as two more blocks without going through addLength, so
        // neither changes sumState or lengthCounter.
        Step0(lengthCounter);
        Step0(sumState);
        copyBlock8(H, hash);
    }
}
