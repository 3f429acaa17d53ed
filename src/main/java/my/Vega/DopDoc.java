/*
 * Holds one document built on a DopForm: a field value for each form field, plus ids, two dates,
 * five times, a remark and four signature slots. Allc must run first in every constructor, because
 * it creates Value with one entry per DF.F field and fills every other member. Save writes a fixed
 * byte layout: a 1560-byte field area filled through DF, then the header members, then the
 * signatures. Load reads the same layout back. SignDoc and CheckDoc call Save into a buffer of
 * Size() bytes and pass that buffer to Vsign.
 */
package my.Vega;

public
class DopDoc implements Struct {
 public String        Rem;
 public byte[]        IdC;
 public byte[]        IdDI;
 public short         ChCnt;       //chcount
 public VtDt          PDate;
 public VtDt          BDate;
 public VtTm[]        TimeDoc;
 public String[]      Value;
 public DopForm       DF;
 public Sign[]        S;
 /**
  * Selects which of the two buffer sizes Size() returns; being static, it applies to every
  * document at once.
  */
 public static boolean NewSize;

 static
 int GetLng(String Lng) {
  // Only the first character counts, case-insensitively: "uk" gives 0, "Ru" gives 1 and anything
  // else gives -1; an empty string throws from charAt.
  switch(Character.toUpperCase(Lng.charAt(0))) {
    case 'U': return 0;
    case 'R': return 1;
   }
  return -1;
  }

 public
 int ErrC() {
  return 0;
  }

 public
 int Size() {
  return NewSize? 4560: 2024;
  }

 private
 void Allc(DopForm DF) {
  int I;

  // Value always matches DF.F in length, and each entry starts from that field's Dflt, or from ""
  // when Dflt is null.
  this.DF = DF;
  Rem = "";
  IdC = new byte[4];
  IdDI = new byte[8];
  ChCnt = 0;
  PDate = new VtDt();
  BDate = new VtDt();
  TimeDoc = new VtTm[5];
  for(I = 0; I < 5; I++)
   TimeDoc[I] = new VtTm();
  Value = new String[DF.F.length];
  for(I = 0; I < DF.F.length; I++)
   Value[I] = DF.F[I].Dflt != null?
              DF.F[I].Dflt: "";
  S = new Sign[4];
  for(I = 0; I < 4; I++)
   S[I] = new Sign();
  }

 public
 DopDoc(DopForm DF) {
  Allc(DF);
  }

 public
 DopDoc(DopForm DF, byte[] Sou, int Ofs) {
  Allc(DF);
  Load(Sou, Ofs);
  }

 public
 DopDoc(DopDoc Src) {
  // Only the field values are copied; ids, dates, times, remark and signatures get fresh defaults
  // from Allc.
  Allc(Src.DF);
  for(int I = 0; I < DF.F.length; I++)
    Value[I] = Src.Value[I];
  }

 public
 int Check(){
  return DF.Check(Value);
  }

 public
 int SetMode(String S) {
  int St, I;

  // A document whose status is already 1 or 2 keeps its mode and returns that status.
  if((St = Status()) == 1 || St == 2) return St;
  // Only a one-character string can choose '#' (status 3) or '$' (status 0); any other string,
  // e.g. "ab", sets status 4 and is also kept as Rem.
  switch(S.length() == 1? S.charAt(0): 0) {
    case '#': I = 3; break;
    case '$': I = 0; break;
    default:  I = 4;
   }
  PDate.D = (short)I;
  if(I == 4) Rem = S;
  return Status();
  }

 public
 String IsSigned(int Idx) {
  VtTm VT;

  // Idx counts from 1; a slot counts as signed when the time built from its UId is nonzero.
  if(Idx < 1 || Idx > 4) return null;
  VT = new VtTm(S[Idx-1].UId);
  return VT.T != 0? VT.toString(): null;
  }

 public
 String GetSignName(int Idx, Vega V) {
  if (IsSigned(Idx) != null) {
    try {
      // Any Verr from the cache lookup falls through to the empty result.
      return TConv.B2Str(V.CCache.Get(S[Idx-1].CN).Nm, 40);
    } catch (Verr E) {
    }
  }
  return "";
 }

 public
 void ClearSigns() {
  for(int I = 0; I < 4; I++)
   S[I].CN = S[I].UId = 0;
  }

 public
 String SignDoc(byte[] KI, Vega V) throws Verr {
  byte[] Data;
  Sign A;
  int K;

  V.ProtInfo(TConv.B2Str(IdC, 0, 4) + " " + TConv.I2dec(DF.NForm, 3) + " " + TConv.I2hex(IdDI[0]));
  // The signature covers the bytes Save produces, so a field changed after signing alters what
  // CheckDoc later verifies.
  Data = new byte[Size()];
  Save(Data, 0);
  Vsign X = new Vsign(V);
  // Byte 7 of KI picks the slot: '1' gives 0 and '4' gives 3. A higher byte is reported as a
  // signature-number error, and a lower one returns "" without signing. E.g. '2' stores into S[1]
  // and returns IsSigned(2).
  if((K = KI[7]-0x31) > 3) Verr.Err(Verr.V_SIGNNUM);
  if(K < 0) return "";
  A = X.Ensign(Data, 0, Const.DopSignLen, V.CSid, KI);
  S[K].Copy(A);
  return IsSigned(++K);
  }

 public
 String CheckDoc(int Idx, Vega V) throws Verr {
  String Kli;
  byte[] SignOf, Tim;

  Kli = IsSigned(Idx);
  if(Kli == null) Verr.Err(Verr.V_SIGNNUM);
  SignOf = new byte[8];
  Tim = new byte[ 40];
  byte[] Data = new byte[Size()];
  Save(Data, 0);
  Vsign X = new Vsign(V);
  X.Check(S[Idx-1], Data, 0, Const.DopSignLen, V.CSid, SignOf, Tim);
  // The result is the signing-time text followed by the 8-byte SignOf text and the 40-byte Tim
  // text.
  Kli += TConv.B2Str(SignOf, 8);
  Kli += " " + TConv.B2Str(Tim, Tim.length);
  return Kli;
  }

 public
 String BFname() {
  // No name is produced while BDate.D is zero.
  if(BDate.D == 0) return "";
  return "^~" + TConv.B2Str(IdC, 4) + to32X(BDate.GetM()) + to32X(BDate.GetD()) +
         "." + TConv.I2dec(IdDI[0], 3);
  }

 private
 char to32X(int N) {
  // Maps the low five bits to '0'..'9', then skips the seven characters after '9' to reach
  // 'A'..'V'; e.g. 12 gives 60, which is past '9', so it becomes 67 = 'C'.
  char C = (char)((N & 0x1f) + 48);
  if(C > '9') C += 7;
  return C;
  }

 public
 int Status() {
  // Any D above 32 reads as status 2.
  return PDate.D > 32? 2: PDate.D;
  }

 public
 String[] GetLine() {
  String[] L;
  int I, J, K;
  boolean B;

  L = new String[DF.Line.length];
  for(I = 0; I < DF.Line.length; I++) {
    K = DF.Line[I].Len;
    // The flag passed to StrPad is true only for types N, S and Z, in either case.
    B = DF.Line[I].Type == 'N' ||
     DF.Line[I].Type == 'S' ||
     DF.Line[I].Type == 'Z' ||
     DF.Line[I].Type == 's' ||
     DF.Line[I].Type == 'n' ||
     DF.Line[I].Type == 'z';
    L[I] = TConv.StrPad("", K, B);
    // Names match case-insensitively and the first match wins; a line with no matching field stays
    // padding only.
    for(J = 0; J < DF.F.length; J++) {
      if(DF.Line[I].FldName.equalsIgnoreCase(DF.F[J].FldName)) {
        L[I] = TConv.StrPad(Value[J], K, B);
        break;
       }
      }
    }
  return L;
  }




 public
 String ToFile(String FileName, ValName[] SpN, Vega V) {
  return null;
  }

 public
 void Save(byte[] Dst, int Ofs) {
  int I;

  // The whole field area is blanked first, so bytes that no field covers stay spaces.
  TConv.Str2BLsp(Dst, Ofs, " ", 1560);

  // Layout after the field area: IdC (4), NForm (2), PDate, BDate and ChCnt (2 each), IdDI (8),
  // five times (4 each), Rem (64), then four signatures.
  DF.Save(Dst, Ofs, Value);  Ofs += 1560;
  TConv.B2B(Dst, Ofs, IdC, 0, 4);  Ofs += 4;
  TConv.S2B(Dst, Ofs, (short)DF.NForm);  Ofs += 2;
  PDate.Save(Dst, Ofs);  Ofs += 2;
  BDate.Save(Dst, Ofs);  Ofs += 2;
  TConv.S2B(Dst, Ofs, ChCnt);  Ofs += 2;
  TConv.B2B(Dst, Ofs, IdDI, 0, 8); Ofs += 8;
  for(I = 0; I < 5; I++) {
   TimeDoc[I].Save(Dst, Ofs);  Ofs += 4;
   }
  TConv.Str2BL(Dst, Ofs, Rem, 64);
  Ofs += 64;
  for(I = 0; I < 4; I++) {
   S[I].Save(Dst, Ofs);  Ofs += S[I].Size();
   }
  }

 public
 void Load(byte[] Sou, int Ofs) {
  int I;

  DF.Load(Sou, Ofs, Value);
  // Skips IdC and the 2-byte NForm; NForm is not read back, so the form given at construction is
  // kept.
  TConv.B2B(IdC, 0, Sou, Ofs+1560, 4);  Ofs += 1560 + 6;
  PDate.Load(Sou, Ofs);  Ofs += 2;
  BDate.Load(Sou, Ofs);  Ofs += 2;
  ChCnt = TConv.B2S(Sou, Ofs);  Ofs += 2;
  TConv.B2B(IdDI, 0, Sou, Ofs, 8);  Ofs += 8;
  for(I = 0; I < 5; I++) {
   TimeDoc[I].Load(Sou, Ofs);  Ofs += 4;
   }
  Rem = TConv.B2Str(Sou,Ofs,64);
  Ofs += 64;
  for(I = 0; I < 4; I++) {
   S[I].Load(Sou, Ofs);  Ofs += S[I].Size();
   }
  }
}
