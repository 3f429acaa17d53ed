/*
 * Produces pseudorandom ints with Gst in a feedback loop. Gst is keyed by an 8-word HashMD4 digest
 * of Const.CFGMT followed by 32 bytes of SK. The first eight bytes of SK form the seed, and a
 * timer value forms the counter.
 */
package my.Vega;

/**
 * Класс для генерации псевдослучайных данных.
 */
public class KGen {

    private int[] counter, seed;
    private Gst gst;

    protected KGen(byte[] SK) {
        int[] H = new int[8];
        counter = new int[2];
        seed = new int[2];
        HashMD4 GG = new HashMD4(1);
        GG.Step(Const.CFGMT, 0, Const.CFGMT.length);
        // SK must hold at least 32 bytes.
        GG.Step(SK, 0, 32);
        GG.Get(H);
        TConv.B2I(seed, 2, SK, 0);
        // The timer value is split into its low and high words, which GstAI processes once before
        // first use.
        long T = VtDt.Timer();
        counter[0] = (int) (T & 0xFFFFFFFF);
        counter[1] = (int) (T >> 32);
        gst = new Gst(H, new MixTab(Const.CFGMT));

        gst.GstAI(counter, 0);
    }

//   Получить случайное значение

    protected int GetRndInt()
    {
        int[] block = new int[2];
        int z = 0;
        // Each of the 32 rounds yields one output bit, the low bit of block[0], and chains seed
        // forward; counter stays fixed during the call.
        for (int i = 0; i < 32; i++) {
            block[0] = counter[0] ^ seed[0];
            block[1] = counter[1] ^ seed[1];
            gst.GstAI(block, 0);
            seed[0] = block[0] ^ counter[0];
            seed[1] = block[1] ^ counter[1];
            gst.GstAI(seed, 0);
            z = (z << 1) | (block[0] & 1);
        }
        block[0] = block[1] = 0;
        return z;
    }

//   Вызвать много раз генератор
//   исходные данные:
//   D - массив, куда выдаются результаты
//   L - сколько раз вызвать генератор

    protected void GetRnd(int[] D, int L)
    {
        // D must hold at least L elements.
        for (int i = 0; i < L; i++) {
            D[i] = GetRndInt();
        }
    }

}
