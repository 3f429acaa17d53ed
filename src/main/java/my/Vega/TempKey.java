/*
 * Fixed 68-byte record holding both sides' CN and Id values, an eight-int key and a two-int sync
 * vector. Save and Load walk the same field order with little-endian ints, so a change to one must
 * be matched in the other and in Size.
 */
package my.Vega;

public class TempKey implements Struct{
    public int   CN,CNR;		// моя и их CN
    public byte Id[];
    public byte IdR[];
    public int   Key[];	                // временный ключ
    public int   Sinh[];                // синхропосылка
    public int   SysId;
    
    public      TempKey(){ Allc(); }
    /**
     * The sizes must match the 8 ints, 2 ints and 8 bytes that Save and Load copy.
     */
    private void Allc(){
        Key=new int[8];
        Sinh=new int[2];
        Id=new byte[8];
        IdR=new byte[8];
    }
    
    @Override
    public void Save(byte buf[],int i){//save in byte-reversed mode
        TConv.I2B(buf,i,SysId); i+=4;	// 04
        TConv.I2B(buf,i,CN);	  i+=4;	// 08
        TConv.I2B(buf,i,CNR);	  i+=4;	// 0C
        TConv.B2B(buf,i,Id,0,8);  i+=8;	// 14		
        TConv.B2B(buf,i,IdR,0,8);  i+=8;	// 1C		
        TConv.I2B(buf,i,Key,8); i+=32;// 3C
        TConv.I2B(buf,i,Sinh,2);// 44
    }
    
    @Override
    public void Load(byte buf[],int i){//load in byte-reversed mode
        SysId=TConv.B2I(buf,i);	i+=4;
        CN   =TConv.B2I(buf,i);	i+=4;
        CNR  =TConv.B2I(buf,i);	i+=4;

        TConv.B2B(Id,0,buf,i,8);	i+=8;		
        TConv.B2B(IdR,0,buf,i,8);	i+=8;		

        TConv.B2I(Key,8,buf,i);		i+=32;
        TConv.B2I(Sinh,2,buf,i);
    }
    
    @Override
    public int ErrC() { return 0; }
    
    @Override
    public int Size() { return 4+4+4+8+8+32+8; }

}
