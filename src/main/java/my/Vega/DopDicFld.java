/*
 * Parses one field definition of the form type, length, name from an ini variable, taking
 * comma-separated tokens off Spec one at a time. The definition is rejected through var.Err unless
 * the type is C or N, the length is positive, the name is non-empty and nothing is left over;
 * "n,8,Amount" gives Type 'N' and Len 8.
 */
package my.Vega;

import my.fileLib.Ierr;
import my.fileLib.IniVar;

public class DopDicFld 
{
  public int Len=0;
  public char Type=0;
 
  protected String FldId;
  private String Spec;
  
  public String Val[] =null;

  public String Name="";
    
  protected DopDicFld(IniVar var, boolean War) throws Ierr {
       FldId=var.Name;
       Spec=var.Val;
       String tok = Token();
       if(tok.length()==1)
       {
           Type=Character.toUpperCase(tok.charAt(0)) ;
           switch(Type)
           {
            case 'C':
            case 'N':
               tok = Token();
               if(tok.length()>0)
                Len = TConv.dec2I(tok);
               break;
            default:	break;
           }
       }
       if(Len >0 )
       {
           Name = TConv.SelectVal(Token(),War);
           if(Name.length()>0  && Spec.length()==0 )
               return;
       }
       var.Err();
  }

      /**
       * Returns the trimmed text before the first comma and keeps the trimmed rest in Spec;
       * without a comma it returns all of Spec and leaves Spec empty.
       */
      private String Token() {
          String tok = "";
          int idx =Spec.indexOf(',');
          if(idx<0){
              tok = Spec;
              Spec="";
          }
          else{
              tok = Spec.substring(0,idx);
              Spec = Spec.substring(idx+1).trim();
          }
          return tok.trim();
        }

  
}
