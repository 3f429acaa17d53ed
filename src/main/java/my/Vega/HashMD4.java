/*
 * Computes an MD4-shaped digest of 4 or 8 words over 64-byte blocks, keeping the bit length in one
 * int. Step fills block and calls processBlock as soon as 64 bytes are in. Get pads with 0x80,
 * zeros and the bit length, then reads the state out. Rounds combine words with XOR rather than
 * addition, and each half's result is XORed back into the state. In 8-word mode the same block
 * passes through two separate halves of the state, each with its own constants.
 */
package my.Vega;

public class HashMD4 {
    private int[] workArea = new int[29];
    private int[] digestState = new int[8];
    private byte[] block = new byte[64];
    private int digestWords, H_Ptr, H_Len;

    /**
     * Init copies the first four of these in 4-word mode and all eight in 8-word mode.
     */
    static final int[] MDINIT =                        // Начальные значения для хеша MD4
            {0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0x33221100, 0x77665544, 0xBBAA9988, 0xFFEEDDCC};

    /**
     * Columns of each row: the target word index, the three other state word indices, the block
     * word index and the rotate count for TConv.RCL.
     */
    static final int[][] Op1Tab =                        // таблица операций первого раунда
            {{0, 1, 2, 3, 0, 3}, {3, 0, 1, 2, 1, 7}, {2, 3, 0, 1, 2, 11}, {1, 2, 3, 0, 3, 19},
                    {0, 1, 2, 3, 4, 3}, {3, 0, 1, 2, 5, 7}, {2, 3, 0, 1, 6, 11}, {1, 2, 3, 0, 7, 19},
                    {0, 1, 2, 3, 8, 3}, {3, 0, 1, 2, 9, 7}, {2, 3, 0, 1, 10, 11}, {1, 2, 3, 0, 11, 19},
                    {0, 1, 2, 3, 12, 3}, {3, 0, 1, 2, 13, 7}, {2, 3, 0, 1, 14, 11}, {1, 2, 3, 0, 15, 19}};

    static final int[][] Op2Tab =                        // таблица операций второго раунда
            {{0, 1, 2, 3, 0, 3}, {3, 0, 1, 2, 4, 5}, {2, 3, 0, 1, 8, 9}, {1, 2, 3, 0, 12, 13},
                    {0, 1, 2, 3, 1, 3}, {3, 0, 1, 2, 5, 5}, {2, 3, 0, 1, 9, 9}, {1, 2, 3, 0, 13, 13},
                    {0, 1, 2, 3, 2, 3}, {3, 0, 1, 2, 6, 5}, {2, 3, 0, 1, 10, 9}, {1, 2, 3, 0, 14, 13},
                    {0, 1, 2, 3, 3, 3}, {3, 0, 1, 2, 7, 5}, {2, 3, 0, 1, 11, 9}, {1, 2, 3, 0, 15, 13}};

    static final int[][] Op3Tab =                        // таблица операций третьего раунда
            {{0, 1, 2, 3, 0, 3}, {3, 0, 1, 2, 8, 9}, {2, 3, 0, 1, 4, 11}, {1, 2, 3, 0, 12, 15},
                    {0, 1, 2, 3, 2, 3}, {3, 0, 1, 2, 10, 9}, {2, 3, 0, 1, 6, 11}, {1, 2, 3, 0, 14, 15},
                    {0, 1, 2, 3, 1, 3}, {3, 0, 1, 2, 9, 9}, {2, 3, 0, 1, 5, 11}, {1, 2, 3, 0, 13, 15},
                    {0, 1, 2, 3, 3, 3}, {3, 0, 1, 2, 11, 9}, {2, 3, 0, 1, 7, 11}, {1, 2, 3, 0, 15, 15}};

    public HashMD4(int Wide) {
        Init(Wide);
    }

//  Обработка блока тремя раундами для половины состояния

    private void processRound(int offset, int A, int B) {
        int z;
        int[] tempM = new int[4];
        // Works on a copy of the half, so the final loop can XOR the result back into the state.
        for (int i = 0; i < 4; i++) tempM[i] = digestState[offset + i];
        for (int i = 0; i < 16; i++) {
            // Block word n is read at byte offset n*4.
            z = tempM[Op1Tab[i][0]] ^ TConv.B2I(block, Op1Tab[i][4] << 2);
            // Selection: the bits of the second word choose between the third and the fourth word.
            z ^= (tempM[Op1Tab[i][1]] & tempM[Op1Tab[i][2]]) | ((~tempM[Op1Tab[i][1]])

                    & tempM[Op1Tab[i][3]]);
            tempM[Op1Tab[i][0]] = TConv.RCL(z, Op1Tab[i][5]);
        }
        for (int i = 0; i < 16; i++) {
            z = tempM[Op2Tab[i][0]] ^ TConv.B2I(block, Op2Tab[i][4] << 2) ^ A;
            // Majority of the second, third and fourth words, with constant A mixed in.
            z ^= (tempM[Op2Tab[i][1]] & tempM[Op2Tab[i][2]]) | (tempM[Op2Tab[i][1]] & tempM[Op2Tab[i][3]]) | (tempM[Op2Tab[i][2]]

                    & tempM[Op2Tab[i][3]]);
            tempM[Op2Tab[i][0]] = TConv.RCL(z, Op2Tab[i][5]);
        }
        for (int i = 0; i < 16; i++) {
            z = TConv.B2I(block, Op3Tab[i][4] << 2) ^ B;
            // j starts at 0, so the target word itself joins the XOR along with the other three.
            for (int j = 0; j < 4; j++) z ^= tempM[Op3Tab[i][j]];
            tempM[Op3Tab[i][0]] = TConv.RCL(z, Op3Tab[i][5]);
        }
        for (int i = 0; i < 4; i++) digestState[offset + i] ^= tempM[i];
    }

    private void processBlock()
    {

        // Resetting here lets the next byte go to position 0 of block.
        H_Ptr = 0;

        processRound(0, 0x5A827999, 0x6ED9EBA1);
        // The second half uses the same block with other constants; the two halves never read each
        // other's words.
        if (digestWords == 8) processRound(4, 0x50A28BE6, 0x5C4DD124);
    }

//   Добавление байта к блоку

    private void setBlockByte(int B)
    {
        block[H_Ptr] = (byte) B;
        ++H_Ptr;
    }

//   Инициализация хеширования

    public void Init(int Wide)
    {
        // Any nonzero Wide gives eight words; zero gives four.
        if (Wide != 0) digestWords = 8;
        else digestWords = 4;

        H_Ptr = 0;
        H_Len = 0;
        TConv.I2I(digestState, MDINIT, digestWords);

    }

//   Добавляем данные для хеширования

    public void Step(byte[] D, int Offset, int Len)
    {
        // Bit length, for example 80 for 10 bytes; Get stores it at byte 56.
        H_Len += Len << 3;
        for (int i = 0; i < Len; i++) {
            setBlockByte(D[Offset + i]);
            // Processing right away keeps H_Ptr in 0..63 between calls.
            if (H_Ptr == 64)                                              // заполнен блок?
                processBlock();                                             // да
        }
    }

//   Заканчиваем вычисления: дополнение и длина в битах

    public void Get(int[] H)
    {
        setBlockByte(0x80);
        // Pads with zeros up to byte 56 and flushes a full block on the way. With 60 bytes
        // pending, 0x80 goes to 60 and zeros to 61..63; that block is processed, then zeros fill
        // 0..55.
        while (H_Ptr != 56)
        {
            if (H_Ptr == 64)                                             // обработка блока
                processBlock();
            setBlockByte(0x00);
        }

        // The bit length goes through TConv.I2B at byte 56, and bytes 60..63 are zeroed.
        TConv.I2B(block, 56, H_Len);
        block[60] = block[61] = block[62] = block[63] = 0;

        processBlock();
        TConv.I2I(H, digestState, digestWords);
    }

//   Быстрое получение хеш-значения

    public static void GetMD4(int[] H, byte[] D, int Offset, int Len, int Wide)

    {
        // One-shot form: a fresh instance, one Step, then Get into H.
        HashMD4 E1 = new HashMD4(Wide);
        E1.Step(D, Offset, Len);
        E1.Get(H);
    }

}
