/*
 * Provides a 64-bit Feistel block cipher keyed by eight 32-bit words and four substitution tables
 * from MixTab, plus modes that work on 8-byte pieces of byte arrays. GstAI and GstADI transform
 * two ints in place, and GstA and GstAD wrap them for bytes. GstB0 and GstB1 XOR data with an
 * encrypted counter, while GstC and GstCD chain each block through the previous ciphertext. The
 * modes keep their state in Sinh across calls, so blocks must be processed in order.
 */
package my.Vega;

public class Gst{
	private MixTab Mix;
	/**
	 * Set by Init; the first GstB0 or GstB1 call after Init encrypts Sinh once and clears it.
	 */
	private boolean Run1st;
	protected int[]WA;
	private int[]Key,Sinh;
/***********************************************************************/
protected Gst(){Allc();}
/***********************************************************************/
protected Gst(int[]Key_,MixTab Mix_){Allc();Init(Key_,Mix_);}
/***********************************************************************/
protected Gst(int[]Key_,int[]Sinh_,MixTab Mix_)
{
   Allc();Init(Key_,Sinh_,Mix_);
}
/***********************************************************************/
   private void Allc(){
      WA=new int[12];Key=new int[8];Sinh=new int[2];
   }
/***********************************************************************/
protected void Init(int[]Key_,MixTab Mix_){
   // Calling Init again resets Run1st, so counter mode restarts with the extra first encryption of
   // Sinh.
   Run1st=true;Mix=Mix_;TConv.I2I(Key,Key_,8);
}
/***********************************************************************/
protected void Init(int[]Key_,int[]Sinh_,MixTab Mix_){
   Run1st=true;Mix=Mix_;TConv.I2I(Key,Key_,8);Sinh[0]=Sinh_[0];Sinh[1]=Sinh_[1];
}
/***********************************************************************/
   private int Step0(int[]D,int Off,int Nkey)
   {
        // Round function: adds the key word to the half modulo 2^32, passes each of the four bytes
        // through its own Mix table, reassembles them and rotates left by 11 bits.
        byte[]B=TConv.I2B(Key[Nkey]+D[Off]);
        B[0]=Mix.T[0][B[0]&0xff];
        B[1]=Mix.T[1][B[1]&0xff];
        B[2]=Mix.T[2][B[2]&0xff];
        B[3]=Mix.T[3][B[3]&0xff];
        return TConv.RCL(TConv.B2I(B),11);
   }
/***********************************************************************/
  private void Step(int[]D,int Off,int Nkey)
  {
      // One Feistel round: the left half becomes f(left) XOR right, and the right half becomes the
      // old left.
      int N0=D[Off],N1=D[Off+1];
      D[Off]=Step0(D,Off,Nkey)^N1;D[Off+1]=N0;
  }
/***********************************************************************/
public void GstAI(int[]D,int Off){
   // Key words run 0-7 three times, then 7-0; the final round skips the swap, so the result stays
   // in the same two ints.
   Step(D,Off,0);Step(D,Off,1);Step(D,Off,2);Step(D,Off,3);
   Step(D,Off,4);Step(D,Off,5);Step(D,Off,6);Step(D,Off,7);
   Step(D,Off,0);Step(D,Off,1);Step(D,Off,2);Step(D,Off,3);
   Step(D,Off,4);Step(D,Off,5);Step(D,Off,6);Step(D,Off,7);
   Step(D,Off,0);Step(D,Off,1);Step(D,Off,2);Step(D,Off,3);
   Step(D,Off,4);Step(D,Off,5);Step(D,Off,6);Step(D,Off,7);
   Step(D,Off,7);Step(D,Off,6);Step(D,Off,5);Step(D,Off,4);
   Step(D,Off,3);Step(D,Off,2);Step(D,Off,1);
   D[Off+1]=Step0(D,Off,0)^D[Off+1];
}
/***********************************************************************/
public void GstADI(int[]D,int Off){
    // Runs the rounds with the key order reversed from GstAI (0-7 once, then 7-0 three times), so
    // with the same key and tables it undoes GstAI.
    Step(D,Off,0);Step(D,Off,1);Step(D,Off,2);Step(D,Off,3);
    Step(D,Off,4);Step(D,Off,5);Step(D,Off,6);Step(D,Off,7);
    Step(D,Off,7);Step(D,Off,6);Step(D,Off,5);Step(D,Off,4);
    Step(D,Off,3);Step(D,Off,2);Step(D,Off,1);Step(D,Off,0);
    Step(D,Off,7);Step(D,Off,6);Step(D,Off,5);Step(D,Off,4);
    Step(D,Off,3);Step(D,Off,2);Step(D,Off,1);Step(D,Off,0);
    Step(D,Off,7);Step(D,Off,6);Step(D,Off,5);Step(D,Off,4);
    Step(D,Off,3);Step(D,Off,2);Step(D,Off,1);
    D[Off+1]=Step0(D,Off,0)^D[Off+1];
}
/***********************************************************************/
protected void GstA(byte[]B,int Off){
   int[]W2=TConv.B2I(2,B,Off);GstAI(W2,0);TConv.I2B(B,Off,W2,2);
}
/***********************************************************************/
protected void GstAD(byte[]B,int Off){
   int[]W2=TConv.B2I(2,B,Off);GstADI(W2,0);TConv.I2B(B,Off,W2,2);
}
/***********************************************************************/
protected void GstB0(byte[]BW2,int Off){
   int[]W2=TConv.B2I(8>>2,BW2,Off); if(Run1st){Run1st=false;GstAI(Sinh,0);}
   Sinh[0]+=0x01010104;Sinh[1]+=0x01010101;
   // The counter halves advance by fixed steps; when the second half, read as a signed int, lands
   // above 0 and below its step, it gets one more, e.g. 0xFFFFFFFF becomes 0x01010100 and then
   // 0x01010101.
   if(Sinh[1]>0&&Sinh[1]<0x01010101)Sinh[1]++;
   // Here the encrypted counter replaces Sinh, so the next call steps from that value; GstB1
   // encrypts a copy instead and keeps Sinh as the counter. XOR with the same sequence undoes
   // itself, so GstBD0 and GstBD1 repeat these calls.
   GstAI(Sinh,0);W2[0]^=Sinh[0];W2[1]^=Sinh[1];
   TConv.I2B(BW2,Off,W2,2);
}
/***********************************************************************/
protected void GstB1(byte[]BW2,int Off){
   int[]W2=TConv.B2I(8>>2,BW2,Off);
   int[]T =new int[2]; if(Run1st){Run1st=false;GstAI(Sinh,0);}
   Sinh[0]+=0x01010101;Sinh[1]+=0x01010104;
   if(Sinh[1]>0&&Sinh[1]<0x01010104)Sinh[1]++;
   T[0]=Sinh[0];T[1]=Sinh[1];GstAI(T,0);W2[0]^=T[0];W2[1]^=T[1];
   TConv.I2B(BW2,Off,W2,2);
}
/***********************************************************************/
protected void GstBD0(byte[]W,int Off){GstB0(W,Off);}
/***********************************************************************/
protected void GstBD1(byte[]W,int Off){GstB1(W,Off);}

/***********************************************************************/
protected void GstC(byte[]BW2,int Off){
   // The encrypted Sinh is XORed into the data and the output becomes the new Sinh, so each block
   // depends on every block before it.
   int[]W2=TConv.B2I(8>>2,BW2,Off);GstAI(Sinh,0);
   W2[0]=Sinh[0]^=W2[0];W2[1]=Sinh[1]^=W2[1];
   TConv.I2B(BW2,Off,W2,2);
}
/***********************************************************************/
protected void GstCD(byte[]BW2,int Off){
   // The inverse of GstC: the incoming block, not the output, becomes the next Sinh, which keeps
   // Sinh equal on both sides.
   int[]W2=TConv.B2I(8>>2,BW2,Off);GstAI(Sinh,0);
   int N=W2[0];W2[0]^=Sinh[0];Sinh[0]=N; N=W2[1];W2[1]^=Sinh[1];Sinh[1]=N;
   TConv.I2B(BW2,Off,W2,2);
}
/***********************************************************************/
}
