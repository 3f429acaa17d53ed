/*
 * Loads extra forms and dictionaries from a Form.ini description and per-form HTML pages kept
 * under Nm/DopForms/. Any missing file is fetched through Request.R_GetFile and saved there. The
 * constructor does all the work: it parses Form.ini and builds one DopForm per section not
 * starting with '#' and one DopDic per '#' section. It then links field references and the Line
 * order, and fills field defaults from an optional Nm/FormCliMob.ini. FindForm and FindDic look
 * the results up afterwards and return null when loading stopped before building them.
 */
package my.Vega;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

import my.Request.Request;
import my.fileLib.Ierr;
import my.fileLib.IniFile;
import my.fileLib.IniSec;
import my.fileLib.IniVar;
import my.fileLib.Tfile;
import my.pack34.Conv;

public class DopForms{
/***********************************************************************/
   public IniFile Ini=null;
   public DopForm[]Forma;
   public DopDic[]DL;
   /**
    * Name of the section being parsed, kept in a field so fErr can report it.
    */
   private String Sec;

   /**
    * Returns with Forma and DL still null if Form.ini is absent and the request yields nothing, or
    * if Form.ini has no sections; a malformed section or an unobtainable page throws Ierr instead.
    */
   public DopForms(Request rq,byte[]BIn,String Nm,boolean Local, byte[]BMfo)
   throws Verr,Ierr
   {
      String Nd=Nm+"/DopForms/";
      Forma=null;
      DL=null;
      byte[]B=null;
      int Cur=0;

     try{
        File Dir=new File(Nd);
        if(!Dir.exists()){
          Dir.mkdir();
        }

        String Fnm=Nd+"Form.ini";
        File F=new File(Fnm);
        FileInputStream DAt;
        // A local copy is read behind a 6-byte prefix copied from BMfo, so both branches leave 6
        // header bytes in B[0..5] and the ini text from offset 6.
        if(F.exists())
        {
           DAt=new FileInputStream(F);
           DataInputStream Dis=new DataInputStream(DAt); 
           B=new byte[(int)F.length()+6];
           Cur=6;
           TConv.B2B(B,0,BMfo,0,6);
           Dis.read(B,6,(int)F.length());
           Dis.close();
        }
        else
        {
           B=rq.R_GetFile(BIn,0); if(B==null)return;
           FileOutputStream os=new FileOutputStream(F);
           DataOutputStream Dout=new DataOutputStream(os);
           // The fetched buffer has 6 leading and 16 trailing bytes that are not saved; setting
           // Cur to 22 makes B.length-Cur equal the saved length, e.g. a 1022-byte reply saves and
           // parses 1000 bytes.
           Dout.write(B,6,B.length-22);
           Dout.close();
           Cur=22;
        }
     }catch(Exception Ee){Ierr E=(new Ierr());E.Var="Form.ini";throw E;}

     // Mfo comes from those first 6 bytes, either the BMfo prefix or the fetched header.
     String Mfo=TConv.B2Strsp(B,0,6);
     int L=B.length-Cur;
     IniFile Form=new IniFile(B,6,L);
     int NumSec=Form.GetNumSec();

     if(NumSec<=0)return;

     int NumDic=0,NumForm=0;
     // Section 0 is skipped here and in every later scan; names starting with '#' count as
     // dictionaries, all others as forms.
     for(int i=1;i<NumSec;i++){
	IniSec S=Form.Sec[i]; if(S.Name.startsWith("#"))NumDic++;else NumForm++;
     }

     Forma=new DopForm[NumForm];
     // Cur counts the forms read, Off is the data offset of the current html file
     Cur=0;int j=0,Off=0;B=null;
     for(int i=1;Cur<NumForm;i++)
     {
         IniSec S=Form.Sec[i];

	 if(S.Name.startsWith("#"))continue;
         // A form section name must be exactly "Form" plus two decimal digits with a positive
         // value, e.g. Form03 gives j=3 and the page name Forma3.html.
         Sec=S.Name; if(Sec.length()!=6)S.Err();
         if(!Sec.substring(0,4).equals("Form"))S.Err();

         j=TConv.dec2I(Sec,4,2); if(j<=0)S.Err(); 
/***********************************************************************/
        try{
           String Fnm=Nd+"Forma"+j+".html";
           File F=new File(Fnm);
           FileInputStream DAt;
           if(F.exists())
           {
              DAt=new FileInputStream(F);
              DataInputStream Dis=new DataInputStream(DAt); 
              B=new byte[(int)F.length()+6];
              Off=6;
              TConv.B2B(B,0,BMfo,0,6);
              Dis.read(B,6,(int)F.length());
              Dis.close();
           }
           else
           {                            
              // The request index is the form number; index 0 was used for Form.ini.
              B=rq.R_GetFile(BIn,j);
              if(B!=null)
              {
                 FileOutputStream os=new FileOutputStream(F);
                 DataOutputStream Dout=new DataOutputStream(os);
                 Dout.write(B,6,B.length-22);
                 Dout.close();
                 Off=22;
              }
           }
        }catch(Exception Ee){B=null;}
        // A read or write failure, or a null reply, ends the whole load with an Ierr naming the
        // page.
        if(B==null){Ierr E=(new Ierr());E.Var="Forma"+(TConv.I2dec(j,2))+".html";throw E;}
/***********************************************************************/
         Forma[Cur]=new DopForm();
         Forma[Cur].Name=TConv.SelectVal(S.GetVal("Name"),Local);
         Forma[Cur].NForm=j; 
         Forma[Cur].MyMfo=Mfo;
         // OutForm starts at offset 6 in both branches, past the prefix or header.
         L=B.length-Off; Forma[Cur].OutForm=new Tfile(B,6,L);
         String Lin=S.GetVal("Line");
         if(Lin.length()==0)S.ErrL();

         // The first two variables of the section are not fields, so fields are Var[2] onward and
         // a section with fewer than three variables is rejected.
         int NF=S.GetNumVar()-2;
         if(NF<=0)fErr("AnyField");

         Forma[Cur].F=new DopField[NF];
         for(int ii=0;ii<NF;ii++)
         {
             IniVar V=S.Var[ii+2];
             Forma[Cur].F[ii]=new DopField();
             if(!Forma[Cur].F[ii].Setup(V,Local))V.Err();
             Forma[Cur].Len+=Forma[Cur].F[ii].Len;
         }

         // Links are resolved in a second pass because a field may name, through CMfo, a field
         // declared after it; NMfo is replaced by that field's index.
         for(int ii=0;ii<NF;ii++)
         {
             if(Forma[Cur].F[ii].NMfo>=0)
             {
               Forma[Cur].F[ii].NMfo=Forma[Cur].Find(Forma[Cur].F[ii].CMfo);
               if(Forma[Cur].F[ii].NMfo<0)fErr(Forma[Cur].F[ii].CMfo);
             }
         }

         // This pass only counts the comma-separated names, so L ends as the number of commas plus
         // one, e.g. "A, B,C" gives 3.
         L=0; int Beg=0,Comma=0;
         while(Comma>=0)
         {
            Comma=Lin.indexOf(',',Beg); if(Comma<0) Lin.substring(Beg).trim(); 
            else{Lin.substring(Beg,Comma).trim();Beg=Comma+1;}
            L++;
         }
         Forma[Cur].Line=new DopField[L];
         L=0; Comma=0;Beg=0;
         while(Comma>=0)
         {
            String LS;
            Comma=Lin.indexOf(',',Beg); if(Comma<0) LS=Lin.substring(Beg).trim(); 
            else{LS=Lin.substring(Beg,Comma).trim();Beg=Comma+1;}
            // Line holds references to the same DopField objects as F, in the listed order; an
            // unknown name throws Ierr.
            j=Forma[Cur].Find(LS); if(j<0)fErr(LS);
            Forma[Cur].Line[L++]=Forma[Cur].F[j];
         }
         Cur++;
     }

/***********************************************************************/

     if(Nd==null)return;
     // Dictionaries are built in section order, each from its '#' section with the DopForms
     // directory and the Local flag.
     DL=new DopDic[NumDic];
     for(int i=1,Ddl=0;Ddl<NumDic;i++)if(Form.Sec[i].Name.startsWith("#"))DL[Ddl++]=new DopDic(Form.Sec[i],Nd,Local);

     // This file sits in Nm itself, not in DopForms; when it is missing, unreadable or has no
     // sections, the constructor returns before any defaults are set.
     String CliMobFnm=Nm+"/FormCliMob.ini";
     String Txt;
     try{  
        File file=new File(CliMobFnm);
        if(!file.exists())return; 
        FileInputStream is=new FileInputStream(file);   
        DataInputStream dis=new DataInputStream(is); 
        Conv TC=new Conv();
        char[]C=TC.readUTF8(dis,file.length());
        Txt=new String(C);
        Ini=new IniFile(Txt,0);
        dis.close();
        if(Ini.Sec==null){System.out.println("Ini.Sec=null");return;}
     }
     catch(Exception Exc)
     {
         System.out.println("IniFile Exp="+Exc.toString());return;
     }

     // Each field's Dflt is read from the key equal to its FldName in the section named "Form"
     // plus the two-digit form number, e.g. Form03.
     for(int i=0;i<NumForm;i++)
     {
	 String N="Form"+TConv.I2dec(Forma[i].NForm,2);       
	 for(j=0;j<Forma[i].F.length;j++)
	 {
	   Forma[i].F[j].Dflt=Ini.GetVal0(N,Forma[i].F[j].FldName);
	 } 
     }
   }

   /**
    * Throws Ierr tagged with the current section name and the item that failed.
    */
   private void fErr(String Var)throws Ierr
   {
      throw new Ierr(Sec,Var);
   }

   /**
    * Linear search by form number; null when no forms were loaded or none matches.
    */
   public DopForm FindForm(int NForm)
   {
     if(Forma==null)return null; int N=Forma.length;
     for(int i=0;i<N;i++)if(Forma[i].NForm==NForm)return Forma[i];
     return null;
   } 

   /**
    * Returns the first dictionary whose DicId equals DictId, or null.
    */
   public DopDic FindDic(String DictId)
   {   // Справочники
     if(DictId==null||DL==null)return null;
     int N=DL.length; for(int i=0;i<N;i++)if(DL[i].DicId.equals(DictId))return DL[i];
     return null;
   } 

   private OutputStream FileOutputStream(File file)
   {
      return null;
   }
/***********************************************************************/
}
