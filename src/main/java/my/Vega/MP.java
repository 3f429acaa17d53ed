/*
 * Implements unsigned multi-precision arithmetic on numbers held as little-endian 16-bit words,
 * one word per int in R, with every operation told its word count by the caller. Each array has
 * four spare slots after the number, which DefE and DefM fill with precomputed constants for an
 * exponent and a modulus. Mod reads the modulus constants to reduce a double-length product. Mxp
 * reads both sets and chains Muld and Mod in square-and-multiply order, so DefE and DefM must run
 * on their arguments first.
 */
package my.Vega;

public class MP
{
    protected int[] R;

    protected MP(int len0)
    {
        // The four extra slots give room for the constants DefE and DefM store, and for the zero
        // word Mod writes at index Lr.
        R = new int[len0 + 4];
    }

    protected MP(int[] Num, int Len)
    {
        R = new int[Len + 4];
        Cnv(Num, Len, 0);
    }

    public int GetLen(){return R.length-4;}
    public int GetVal(int p){return R[p];}

    // dir != 0: pack pairs of 16-bit words into Num, else split Num into 16-bit words
    protected void Cnv(int[] Num, int Len, int dir)
    {
        // Len counts 16-bit words, so Num holds Len/2 ints, low half first; for example 0x12345678
        // unpacks to R[p]=0x5678 and R[p+1]=0x1234.
        int p = 0;
        int pi = 0;
        while(p < Len){
            if(dir != 0) Num[pi] = (R[p+1]<<16)|R[p];
            else{
                R[p] = Num[pi] & 0xFFFF;
                R[p+1] = Num[pi]>>>16;
            }
            p += 2; pi ++;
        }
    }

    protected void Nul(int Len){
        for(int p=0; p<Len; p++) R[p]=0;
    }

    protected void Not(int Len){
        for(int p=0; p<Len; p++) R[p]^=0xFFFF;
    }

    protected void Mov(MP mp, int Len){
        for(int p=0; p<Len; p++) R[p]=mp.R[p];
    }

    protected void Movw(int x, int len){
        Nul(len);
        R[0] = (x & 0xFFFF);
    }

    protected int Inc(int Len)
    {
        for(int p=0; p<Len; p++){
            // Stops at the first word that did not wrap to zero; 1 is returned only when every
            // word wrapped.
            if((R[p] = ((R[p]+1) & 0xFFFF)) != 0) return 0;
        }
        return 1;
    }

    protected int Dec(int Len)
    {
        for(int p=0; p<Len; p++){
            // Stops at the first word that did not wrap to 0xFFFF; 1 is returned only when the
            // borrow ran through every word.
            if((R[p] = ((R[p]-1) & 0xFFFF)) != 0xFFFF) return 0;
        }
        return 1;
    }

    protected int Gsw(int Len)
    {
        for(Len--; Len>=0; Len--){
            if(R[Len] != 0) break;
        }
        return Len + 1;
    }

    protected int Gsb(int Len)
    {
        int cnt, data;
        for(Len--; Len>=0; Len--){
            if(R[Len] != 0) break;
        }
        // A zero number has a bit length of 0.
        if(Len<0) return 0;

        data = R[Len];
        // Bit length is 16 per lower word plus the position of the top set bit, so a top word
        // 0x0005 at index 1 gives 16+3=19.
        cnt = Len<<4;
        for(; data != 0; cnt++){
            data >>= 1;
        }
        return cnt;
    }

    protected int Cmp(MP mp, int Len)
    {
        for(Len--; Len>=0; Len--){
            if(R[Len] > mp.R[Len]) return 1;
            else if(R[Len] < mp.R[Len]) return -1;
        }
        return 0;
    }

    protected int Add(MP mp, int Len)
    {
        int carry=0;
        for(int p=0; p<Len; p++){
            // A negative sum shifts arithmetically, so the returned carry is 0 or 1 here.
            carry = (R[p] += mp.R[p] + carry) >> 16;
            R[p] &= 0xFFFF;
        }
        return carry;
    }

    protected int Sub(MP mp, int Len)
    {
        int carry=0;
        for(int p=0; p<Len; p++){
            // Here the carry is 0 or -1, and the -1 borrow is added into the next word.
            carry = (R[p] += carry - mp.R[p]) >> 16;
            R[p] &= 0xFFFF;
        }
        return carry;
    }

    protected int Shl(int Len)
    {
        int carry=0, data;
        for(int p=0; p<Len; p++){
            data = R[p];
            R[p] = (((data << 1) | carry) & 0xFFFF);
            carry = data >> 15;
        }
        return carry;
    }

    protected int Shr(int Len)
    {
        int carry=0, data;
        for(int p=Len-1; p>=0; p--){
            data = R[p];
            R[p] = (((data >> 1) | carry) & 0xFFFF);
            // Bit 15 of this value becomes the top bit of the next lower word; the mask on the
            // line above drops the higher bits.
            carry = data << 15;
        }
        return carry;
    }

    protected int Mulw(int x, int Len)
    {
        long carry = 0;
        for(int p=0; p<Len; p++){
            carry = R[p] * (long)x + carry;
            R[p] = (int)(carry & 0xFFFF);
            carry >>= 16;
        }
        return (int)carry;
    }

    // Full product of Len words into 2*Len words
    protected void Muld(MP mp, int Len)
    {
        int Len2 = Len<<1;
        MP res = new MP(Len2);
        res.Nul(Len2);
        long carry;
        int d;

        // Len2 is reset to 0 and then tracks the row start; row p adds mp times word p into res
        // from position p, because pt ends at start+Len and start+Len-(Len-1) is start+1.
        for(int p=Len2=0, i1, pt; p<Len; p++){
            carry = 0;
            d = R[p];
            pt = Len2;
            for(i1=0; i1<Len; i1++){
                carry += res.R[pt] + (long)mp.R[i1] * d;

                res.R[pt] = (int)(carry) & 0xFFFF;
                carry >>= 16;
                pt ++;
            }
            res.R[pt] = (int)(carry) & 0xFFFF;
            Len2 = pt - (Len-1);
        }
        // The product is built in res and copied back, so squaring with this as its own argument,
        // as Mxp does, reads intact operands.
        Mov(res, Len*2);
    }

    protected int Mul(MP mp, int Len)
    {
        int Len2=Len<<1;
        MP res = new MP(Len2);
        res.Nul(Len2);
        res.Mov(this, Len);
        res.Muld(mp, Len);

        // On overflow past Len words, 1 is returned and this is left as it was.
        if(res.Gsw(Len2) > Len) return 1;
        Mov(res, Len);
        return 0;
    }

    protected int Divw(int M, int Len)
    {
        long rem=0;
        for(Len--; Len>=0; Len--){
            rem = (rem << 16) + R[Len];
            R[Len] = (int)(rem/M);
            rem %= M;
        }
        return (int)rem;
    }

    // Bitwise long division; the quotient replaces the dividend
    protected void Divx(MP mp, int Len, int k)
    {
        int Len2=Len<<1;
        MP res = new MP(Len2);
        res.Nul(Len2);
        int m0;
        // The dividend spans Len+k words, while the remainder res spans Len words, the divisor's
        // length.
        int w = Gsb(Len+k);
        if(w == 0) return;

        w--;
        m0 = 1<<(w&0xF);
        // k is reused as the word index of the current dividend bit, with m0 as its mask.
        k = w>>4;

        for(w++; w!=0; w--){
            int W = R[k] ;
            res.Shl(Len);
            R[k] &= (~m0);
            // Each dividend bit shifts into the remainder; when the remainder reaches the divisor,
            // the divisor is subtracted and the quotient bit is set in the same position.
            if((W&m0) != 0) res.R[0]++;

            if(res.Cmp(mp, Len) >= 0){
                res.Sub(mp, Len);
                R[k] |= m0;
            }
            m0>>=1;
            if(m0==0){
                m0=32768;
                k--;
            }
        }
    }

    protected void Divd(MP mp, int Len)
    {
        Divx(mp, Len, Len);
    }

    protected void Div(MP mp, int Len)
    {
        Divx(mp, Len, 0);
    }

    // Stores bit count, top-bit mask and top-word index after the exponent
    protected void DefE(int Len)
    {
        // For exponent 5 (binary 101), Gsb gives 3, so R[Len]=2 bits follow the top one, the mask
        // is 2 and the word index is 0; Mxp then walks those two bits.
        int w = Gsb(Len)-1;
        R[Len++] = w;
        w--;
        R[Len++] = 1<<(w&0xF);
        R[Len  ] = w>>4;
    }

    // Stores word length, shift and quotient-estimate constants after the modulus
    protected void DefM(int Len)
    {
        int w;
        MP res, F;
        // Adding 15 rounds up to whole words: a 17-bit modulus gives w=32, so R[Len]=2 words and
        // R[Len+1]=1.
        w = Gsb(Len) + 15;

        F = new MP(3);
        res = new MP(6);

        R[Len+1] = (w&0xF) + 1;
        w = R[Len] = w>>4;
        res.Nul(6);
        res.R[4]++;

        // F takes the modulus's top words, and shifting by R[Len+1] bits aligns them for the
        // reciprocal-style division of res, which holds 1 at word 4.
        for(int p=0; p<6; p++){
            F.R[p] = R[p+w-3];
        }

        for(w=R[Len+1]; w!=0; w--){
            F.Shr(3);
        }

        res.Divd(F, 3);

        res.Shr(3);
        res.Inc(3);

        // If the quotient spills into a third word, it is halved once more and the shift count is
        // lowered to match.
        if(res.R[2] != 0){
            res.Shr(3);
            R[Len+1]--;
        }
        R[Len+2] = res.R[0];
        R[Len+3] = res.R[1];
    }

    // Reduces this modulo M using the constants stored by DefM at offset H
    protected void Mod(MP M, int Lr, int H)
    {
        long m3,m2;

        int Len3 = Gsw(Lr);
        int LM = M.R[H];

        // A value with fewer words than the modulus is already reduced.
        if(Len3 < LM)  return;

        int k = Len3-LM;
        m3 = M.R[H+3];
        m2 = M.R[H+2];
        H++;
        int m1 = M.R[H];

        // The loop reads R[Len3], which can be index Lr on the first pass, so that spare slot must
        // be zero.
        R[Lr] = 0;

        for(int p=(Len3-(LM-1)); p!=0; p--,k--,Len3--){
            // The quotient word is estimated from the top three remainder words and the two DefM
            // constants, then shifted right by the stored count; it is capped at 0xFFFF because it
            // multiplies as one word.
            long k64 = ((R[Len3-2] * m3)>>1) + (((R[Len3-1] * m2) >> 1) + 1);
            k64 = ((((k64 >> 16)+((R[Len3-1] * m3)>>1) + (( R[Len3] *m2 ) >> 1)+ 1) >> 14) + (( ((long)R[Len3]) * m3) << 1))>> m1;
            int k32;
            if(k64 > 0xFFFF) k32 = 0xFFFF;
            else k32 = (int)k64;
            if(k32 == 0) continue;

            long carry = 0, borrow = 0, diff;
            int j = k;
            for(int i=0; i<LM; i++,j++){
                carry += M.R[i] * (long)k32;
                diff = borrow + (R[j] - (carry & 0xFFFF));
                R[j] = (int)diff & 0xFFFF;
                carry >>= 16;
                borrow = diff >> 16;
            }
            diff = borrow + (R[j] - (carry & 0xFFFF));
            R[j] = (int)diff & 0xFFFF;
            // A set top bit means the estimate overshot and the difference went negative, so the
            // modulus is added back once.
            if((R[Len3]&0x8000)!=0){
                int cP = 0;
                for(int i=0, ix=k; ix<Len3; ix++, i++){
                    k32 = (R[ix] += M.R[i]) + cP;
                    R[ix] = k32 & 0xFFFF;
                    cP = k32 >> 16;
                }
                R[Len3]+=cP;
                R[Len3]&=0xFFFF;
            }
        }
    }


    // Modular exponentiation by square-and-multiply
    protected void Mxp(MP exp, MP M, int L, int OfsetExp, int OfsetModul)
    {
        int Len = L<<1;
        MP res = new MP(Len);
        res.Nul(Len);

        int n = exp.R[OfsetExp];
        int m = exp.R[OfsetExp + 1];
        int p = exp.R[OfsetExp + 2];
        res.Mov(this, L);
        // res starts as the base, which uses up the exponent's top bit; each further bit squares
        // it and, when set, multiplies by the base, so 5 gives b, b^2, b^4, b^5.
        for(; n!=0;n--){
            res.Muld(res, L);
            res.Mod(M, Len, OfsetModul);
            if((exp.R[p] & m)!=0){
                res.Muld(this, L);
                res.Mod(M, Len, OfsetModul);
            }
            m >>= 1;
            if(m==0){
                m = 0x8000;
                p --;
            }
        }

        Mov(res, L);
    }

}
