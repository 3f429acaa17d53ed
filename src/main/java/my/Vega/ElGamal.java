/*
 * Implements discrete-logarithm key generation, key agreement, signing and signature checking with
 * multi-word MP numbers. SetPQA must be called first, because it loads the modulus, subgroup order
 * and generator into instance fields that Gen, GetDHkey, Sign and Check all read. Random signing
 * values come from a static pool mixed with SecureRandom output.
 */
package my.Vega;

import java.security.SecureRandom;

public class ElGamal {
/**
 * Lengths are counted in MP words: the modulus and generator use WKeyLen, the subgroup order,
 * exponents and hash use DKeyLen, and BKeyLen fits a product of two WKeyLen values.
 */
public static final int BKeyLen = 64, DKeyLen = 16, WKeyLen = 32;

static long Rnd=0;
private static final SecureRandom RNG = new SecureRandom();
/**
 * Shared by all instances; GetRnd overwrites each entry it uses.
 */
static int  rndPool[] = {-94969051,-484254891,593166011,-645319327,895115809,584817009,-549527206,-481922645,-199638242,1494405308};

private  MP modulus = new MP(32), 
            generator = new MP(32), 
            subgroupOrder = new MP(16),
            subgroupOrderMinus2 = new MP(16);
protected ElGamal() {}

/**
 * The exponent subgroupOrder-2 is precomputed here for Check. Throughout this class the last Cnv
 * argument is 0 where an array is read in and 1 where a value is written out.
 */
protected void SetPQA(int p[], int q[], int a[]){

   generator.Cnv(a,WKeyLen,0);

   modulus.Cnv(p,WKeyLen,0);
   modulus.DefM(WKeyLen);

   subgroupOrder.Cnv(q,DKeyLen,0);
   subgroupOrder.DefM(DKeyLen);

   subgroupOrderMinus2.Mov(subgroupOrder,DKeyLen);
   subgroupOrderMinus2.Dec(DKeyLen);
   subgroupOrderMinus2.Dec(DKeyLen);

   subgroupOrderMinus2.DefE(DKeyLen);
}

private int GetRndInt(){
   return RNG.nextInt();
}


/**
 * Each output word is a pool entry XORed with a fresh SecureRandom int, and the entry keeps that
 * result; the index cycles through the 10 entries, so n=12 uses entries 0-9 and then 0-1.
 */
protected void GetRnd(int[]x,int n){
   int i=0,j=0;
   while(i<n){if(j==10)j=0;x[i++]=(rndPool[j++]^=GetRndInt());}
}

/**
 * Raises the peer value Y to the private Key modulo modulus and returns DKeyLen words of the
 * result packed into 8 ints.
 */
protected int[]  GetDHkey(int Y[], int Key[]){
   int[]KeyAgreement=new int[8];
   MP Y2 = new MP(Key,DKeyLen);
   MP Z = new MP(Y,WKeyLen);
   Y2.DefE(DKeyLen);
   Z.Mxp(Y2,modulus,WKeyLen,DKeyLen,WKeyLen);
   Z.Cnv(KeyAgreement,DKeyLen,1);
   return KeyAgreement;
}


protected void   GetPQA(int p[], int q[], int a[]){
   modulus.Cnv(p,WKeyLen,1);
   generator.Cnv(a,WKeyLen,1);
   subgroupOrder.Cnv(q,DKeyLen,1);
}

/**
 * Y is reduced modulo subgroupOrder, raised to 1 when Gsw reports 0, and written back, so the
 * caller's array changes; Z receives the generator raised to that value modulo modulus.
 */
protected void  Gen(int Y[], int Z[]){
   MP Y2 = new MP(Y,DKeyLen);
   MP Z2 = new MP(WKeyLen);

   Y2.Mod(subgroupOrder,DKeyLen,DKeyLen);
   if( Y2.Gsw(DKeyLen) == 0 )Y2.Inc(DKeyLen);
   Y2.DefE(DKeyLen);
   Z2.Mov(generator,WKeyLen);
   Z2.Mxp(Y2,modulus,WKeyLen,DKeyLen,WKeyLen);

   Y2.Cnv(Y,DKeyLen,1);
   Z2.Cnv(Z,WKeyLen,1);
}

protected void  Sign(int r[], int s[], int Hash[], int Secret[]){

   MP K = new MP(DKeyLen);
   MP E = new MP(WKeyLen);
   MP S = new MP(WKeyLen+2);
   MP R = new MP(WKeyLen);

   E.Cnv(Hash,DKeyLen,0);

   R.Mov(E,DKeyLen);
   R.Mod(subgroupOrder,DKeyLen,DKeyLen);
   // A hash that reduces to zero is replaced by 1.
   if( R.Gsw(DKeyLen) == 0 )E.Movw(1,DKeyLen);

   // Retries with a new random K until both R and S pass the Gsw non-zero test.
   while(true){
      int[]Rnd2=new int[8];
      GetRnd(Rnd2,8);
      K.Cnv(Rnd2,DKeyLen,0);

      K.Mod(subgroupOrder,DKeyLen,DKeyLen);
      K.DefE(DKeyLen);
      R.Mov(generator,WKeyLen);
      R.Mxp(K,modulus,WKeyLen,DKeyLen,WKeyLen);
      R.Mod(subgroupOrder,WKeyLen,DKeyLen);
      if( R.Gsw(DKeyLen) == 0 )continue;

      S.Cnv(Secret,DKeyLen,0);
      E.Muld(K,DKeyLen);
      S.Muld(R,DKeyLen);

      // The carry from adding E goes into the extra word S.R[WKeyLen], which is why S has
      // WKeyLen+2 words and is reduced over WKeyLen+1 words.
      S.R[WKeyLen] = S.Add(E,WKeyLen);
      S.Mod(subgroupOrder,WKeyLen+1,DKeyLen);

      if( S.Gsw(DKeyLen) != 0 ){
         R.Cnv(r,DKeyLen,1);
         S.Cnv(s,DKeyLen,1);
         return;
      }
   }
}

protected int   Check(int r[], int s[], int Hash[], int PublicKey[]){

     MP S = new MP(DKeyLen), 
        Y = new MP(WKeyLen), 
        R = new MP(DKeyLen), 
        E = new MP(DKeyLen), 
        V = new MP(BKeyLen), 
        W = new MP(WKeyLen);

     S.Cnv(s,DKeyLen,0);
     // Returns -1 when s or r is zero or not below subgroupOrder.
     if( (S.Gsw(DKeyLen) == 0) || (S.Cmp(subgroupOrder,DKeyLen) >= 0) )return -1;

     R.Cnv(r,DKeyLen,0);
     if( (R.Gsw(DKeyLen) == 0) || ( R.Cmp(subgroupOrder,DKeyLen) >= 0) )return -1;

     E.Cnv(Hash,DKeyLen,0);
     E.Mod(subgroupOrder,DKeyLen,DKeyLen);
     if (E.Gsw(DKeyLen) == 0)E.Inc(DKeyLen);

     // Raising E to subgroupOrder-2 modulo subgroupOrder gives its inverse when that order is
     // prime.
     E.Mxp(subgroupOrderMinus2,subgroupOrder,DKeyLen,DKeyLen,DKeyLen);
      
     W.Mov(subgroupOrder,DKeyLen);
     W.Sub(R,DKeyLen);
     W.Muld(E,DKeyLen);
     W.Mod(subgroupOrder,WKeyLen,DKeyLen);
     W.DefE(DKeyLen);
     Y.Cnv(PublicKey,WKeyLen,0);
     Y.Mxp(W,modulus,WKeyLen,DKeyLen,WKeyLen);

     W.Mov(S,DKeyLen);
     W.Muld(E,DKeyLen);
     W.Mod(subgroupOrder,WKeyLen,DKeyLen);
     W.DefE(DKeyLen);
     V.Mov(generator,WKeyLen);
     V.Mxp(W,modulus,WKeyLen,DKeyLen,WKeyLen);
     V.Muld(Y,WKeyLen);
     // The product of two WKeyLen values needs DKeyLen*4 words, the size of V, before it is
     // reduced by modulus and then by subgroupOrder; the result of comparing R with V is returned.
     V.Mod(modulus,DKeyLen*4,WKeyLen);
     V.Mod(subgroupOrder,WKeyLen,DKeyLen);
     return R.Cmp(V,DKeyLen);
}
                          }
