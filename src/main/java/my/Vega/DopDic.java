/*
 * Describes a dictionary whose fields are defined in an ini section and whose records are
 * fixed-length byte images laid side by side in Buf. The constructor takes the dictionary id from
 * the section name, derives the .dic and .dtm file names from it, builds one DopDicFld per
 * variable after the first and sums their lengths into the record length Len. Records are turned
 * into bytes field by field through FieldToBytes, and Sort orders them in place by the first
 * field.
 */
package my.Vega;

import my.fileLib.Ierr;
import my.fileLib.IniSec;

public class DopDic
{
  protected String DicId;
  public String  Name;
  public int   NumRec=0;
  public DopDicFld[] F = null;
  
  private String FileName;
  private String TableFileName;
  private int Len=0;

  private byte[]  Buf;
  
  protected DopDic( IniSec IS,String cmd_dir,boolean War) throws Ierr
  { 
   DicId=IS.Name.substring(1);
   FileName=cmd_dir+DicId+".dic";
   TableFileName= cmd_dir+DicId+".dtm";
   // The first variable is skipped, so cnt counts only field definitions; a section with none
   // raises Ierr.
   int cnt=IS.GetNumVar()-1;
   if(cnt<=0) throw new Ierr(DicId,"AnyField");
   int i;
   
    F = new DopDicFld[cnt];
   Name=TConv.SelectVal(IS.GetVal("Name"),War);
   for(i=0;i<cnt; i++)
      Len+=(F[i]=new DopDicFld(IS.Var[i+1],War)).Len;
    
    Read();
   return;
  }  

	/**
	 * Returns the first field whose id matches, or null for a null name, no fields or no match.
	 */
	public DopDicFld FindFld(String name) 
	{
            if(name==null || F==null) return null;
          
		for (int i = 0; i < F.length; i++) {
                    if (F[i].FldId.equals(name))
                        return F[i];
		}
		return null;
	}

  /**
   * Record Numb starts at Numb*Len in Buf; with Len 30, record 2 starts at byte 60.
   */
  private int Pos( int Numb)
   { return Numb*Len; }
  private int Pos( int Numb, int offs)
  { return Numb*Len+offs; }
  
  
  /**
   * Bubble sort on the first field's bytes compared as unsigned values, so 0x80 and above order
   * after ASCII. Passes repeat until one makes no swap, and tmp holds a record while two are
   * exchanged.
   */
  private void Sort()
  { 
    byte[] tmp;
    int i, j, i2;
    if(NumRec<2) return;

    tmp=new byte[Len];
    int Flen = F[0].Len; 
    boolean  ok=true;
    while ( ok)
    {
      ok = false;
      for( j=0; j<NumRec-1; j++) 
      {
        i2 = 0; i = 0;
        while ( i2<Flen && i==0 )
        {
          i = (Buf[Pos( j, i2)] & 0xFF) - (Buf[Pos( j+1, i2)]&0xFF);
          i2 ++;
        }

        if ( i > 0 )
        {
          TConv.B2B(tmp, 0, Buf, Pos(j), Len);
          TConv.B2B(Buf, Pos(j), Buf, Pos(j+1), Len);
          TConv.B2B(Buf, Pos(j+1), tmp, 0, Len);
          ok = true ;
        }
      }
    }
  }
  
     /**
      * 'C' fields are written left-aligned and all other types right-aligned into exactly the
      * field width; the return value is the offset of the next field.
      */
     private int FieldToBytes( byte[] buf,  int offs, int NumFld, String val)
     {
         int ll = F[NumFld].Len;
             if( F[NumFld].Type =='C')
                 TConv.Str2BL( buf,  offs, val,  ll);
             else
                 TConv.Str2BR( buf,  offs, val,  ll);
         return offs+ll;
     }
     private byte[] RecordToBytes( int numRec)
     {
       byte[] buf = new byte[Len];
      
      int offs = 0;

      for( int j=0;j<F.length; j++)
      {
         offs=FieldToBytes( buf,  offs,j, F[j].Val[numRec]);
      }
      return buf;
     }
     private byte[] StringsToBytes(String[] str)
     {
      byte[] buf = new byte[Len];
      int	offs = 0;
      for( int j=0;j<F.length; j++)
       offs=FieldToBytes( buf,  offs,j, str[j]);
      return buf;
     } 
  
  
  private boolean Read()
  {
   return false; 
  }     
  public boolean Add(String[] fldv)
  {
    return false;
  }
  public boolean Del(int nrec)
  {
    return false;
  }
  public boolean Upd(int nrec)
  {
   return false;
  }
  
  
}
