/*
 * Each void method here has an empty body and each value-returning method returns 0. No array
 * passed in receives output, and B2I, B2S, Check and VegaJGetVer always yield zero.
 */
package my.Vega;

// All routines here are stubs: they do nothing and return zero.
public class VegaMath
{
    /**
     * Exist is static, so one flag is shared by the whole class. Each constructor call sets it
     * false whatever Param_bd holds, and nothing in this class sets it true.
     */
    static public boolean Exist;
    
    public VegaMath(String Param_bd)
    {
        Exist = false;
    }

    protected static void B2B(byte[] to, int toStart, byte[] from, int fromStart, int length)
    {
    }

    protected static int B2I(byte[] from, int start)
    {
        return 0;
    }

    protected static void B2I1(int[] to, int length, byte[] from, int start)
    {
    }

    protected static short B2S(byte[] from, int start)
    {
        return 0;
    }

    /**
     * Returns 0 for every input, and none of the four arrays is changed.
     */
    protected static int Check(int[] r1, int[] r2, int[] hash, int[] key)
    {
        return 0;
    }

    protected static void CrStep(int[] key, byte[] buf, int start, int length, int option)
    {
    }

    protected static void Gen(int[] in, int[] out)
    {
    }

    protected static void GetDHkey(int[] seeds, int[] iv, int[] result)
    {
    }

    protected static void GetTK(int[] result, int[] to, int[] key, int[] card)
    {
    }

    protected static void GstA(int[] state, byte[] buf, int start)
    {
    }

    protected static void GstAD(int[] state, byte[] buf, int start)
    {
    }

    protected static void GstADI(int[] state, int[] out, int start)
    {
    }

    protected static void GstAI(int[] state, int[] out, int start)
    {
    }

    protected static void GstB0(int[] state, byte[] buf, int start)
    {
    }

    protected static void GstB1(int[] state, byte[] buf, int start)
    {
    }

    protected static void GstC(int[] state, byte[] buf, int start)
    {
    }

    protected static void GstCD(int[] state, byte[] buf, int start)
    {
    }

    protected static void GstInit(int[] table, int[] key)
    {
    }

    protected static void GstInitS(int[] state, int[] key, int[] sinh)
    {
    }

    protected static void HGstGet(int[] state, int[] hash)
    {
    }

    protected static void HGstInit(int[] state, int[] vect)
    {
    }

    protected static void HGstStep(int[] state, byte[] buf, int start, int length)
    {
    }

    protected static void HMD4(int[] hash, byte[] buf, int start, int length, int srcId)
    {
    }

    protected static void HMD4Get(int[] state, int[] hash)
    {
    }

    protected static void HMD4Init(int[] state, int srcId)
    {
    }

    protected static void HMD4Step(int[] state, byte[] buf, int start, int length)
    {
    }

    protected static void I2B(byte[] to, int start, int value)
    {
    }

    protected static void I2B1(byte[] to, int start, int[] from, int length)
    {
    }

    protected static void I2I(int[] to, int[] from, int length)
    {
    }

    protected static void S2B(byte[] to, int start, short value)
    {
    }

    protected static void SetMT(byte[] table, int start)
    {
    }

    protected static void SetPQA(int[] p, int[] q, int[] a)
    {
    }

    protected static void SetTK(int[] bi, int[] id, int[] key, int[] secret)
    {
    }

    protected static void Sign(int[] r1, int[] r2, int[] hash, int[] secret)
    {
    }

    /**
     * Always returns 0.
     */
    protected static int VegaJGetVer()
    {
        return 0;
    }
}
