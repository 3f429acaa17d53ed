/*
 * Keeps one key-handling session: configuration, mixing tables, administrator certificate values,
 * certificate caches and a fixed array of in-memory secret-key slots. Open must run first: it
 * reads the configuration, fills the administrator values and sets V_InitD, and ChkDate refuses
 * work until then. LoadSecKey reads a key file, checks it against the administrator values,
 * refreshes both key certificates, picks the current key and copies it into a slot. SendTempKey
 * and TKfind find slots by 8-byte id, and a slot counts as loaded only while its CN is nonzero.
 * Most operations write a Prot record carrying this object.
 */
package my.Vega;

import my.EvreLor.EvreLor;
import my.Request.SendRecv;

public class Vega
{
   /**
    * Date taken at Open; zero means the session is not opened, and ChkDate moves it forward when
    * the day changes.
    */
   protected VtDt V_InitD;
   protected VtDt V_Date;
   /**
    * Days from V_InitD to the end of the current key (V_DaysLeft) and of the administrator
    * certificate (V_DaysLeftA), both set by LoadSecKey.
    */
   protected int V_DaysLeft;
   protected int V_DaysLeftA;
   /**
    * Set when a key's certificate fails the match in NewCrtCheck; V_Update is set whenever the key
    * file has to be rewritten.
    */
   protected boolean V_KeyCrt;
   protected boolean V_Update;

   /**
    * Text built by SetNewKeyPrn; NewKN is the highest key number printed so far, and lower numbers
    * are ignored.
    */
   protected String NewKeyPrn;
   protected int NewKN;

   /**
    * 16 words from the current and root administrator certificates, copied in Open and compared
    * with each key file in LoadSecKey.
    */
   protected int[] V_AdmY;
   protected int[] V_AdmRootY;
   protected int V_AdmCN;
   protected int V_AdmRootCN;
   protected VtDt V_AdmDb;
   protected VtDt V_AdmDe;
   /**
    * Administrator CN stored in the key file before NewAdmCheck may replace it.
    */
   protected int V_AdmCNp;

   protected byte[] Pi;

   protected VtDt V_CC2;
   protected CFGfile CFG;
   protected MixTab MT;
   protected MixTab MTH;

   /**
    * 8 bytes set in Open and used as the id in the TCrypt certificate request.
    */
   public byte[] CSid;
   protected ElGamal EW;
   /**
    * Const.MaxSecKey slots; CN == 0 marks a free slot.
    */
   protected SKmem[] SecKey;

   protected CrtCache CCache;
   protected CrtCacheById CCacheById;
   protected CAcache CA;
   protected DbReq DB;

   public EvreLor AccSK;
   public SendRecv SR;

   /**
    * Allocates every buffer and object and marks all slots free; AccSK starts from Path and Prefix
    * until SetSKname replaces it.
    */
   public Vega(SendRecv pareSR, String Path, String Prefix) throws Verr
   {
      SR = pareSR;
      NewKN = 0;

      AccSK = new EvreLor(Path, Prefix);
      V_AdmY = new int[16];
      V_AdmRootY = new int[16];
      CSid = new byte[8];
      Pi = new byte[Const.ProtInfoLen];
      V_InitD = new VtDt();
      V_Date = new VtDt();
      V_AdmDb = new VtDt();
      V_AdmDe = new VtDt();
      V_CC2 = new VtDt();
      CFG = new CFGfile();
      MT = new MixTab();
      MTH = new MixTab();
      EW = new ElGamal();
      SecKey = new SKmem[Const.MaxSecKey];
      for (int i = 0; i < Const.MaxSecKey; i++)
      {
         SecKey[i] = new SKmem();
         SecKey[i].CN = 0;
      }
      CCache = new CrtCache(this);
      CCacheById = new CrtCacheById(this);
      DB = new DbReq(this);
   }

   /**
    * XORs Cnt bytes from Ofs with a byte sequence that starts at 0x56, each next byte being c *
    * -0x53 + 0x75 cut to 8 bits, so the second is 0x93. The same call again restores the data, and
    * Cnt <= 0 changes nothing.
    */
   public static void Xcrypt(byte[] Buf, int Ofs, int Cnt)
   {
      byte c = 0x56;
      while (Cnt > 0)
      {
         Buf[Ofs] ^= c;
         c = (byte) (c * (-0x53) + 0x75);
         Cnt--;
         Ofs++;
      }
   }

   // true if the first size elements differ
   public static boolean CmpInt(int a[], int b[], int size)
   {
      for (int i = 0; i < size; i++)
         if (a[i] != b[i]) return true;
      return false;
   }

   /**
    * Same convention as CmpInt: true on the first differing byte, false when sz is 0, so callers
    * test !CmpByte for equality.
    */
   public static boolean CmpByte(byte[] s1, byte[] s2, int sz)
   {
      for (int i = 0; i < sz; i++)
         if (s1[i] != s2[i]) return true;
      return false;
   }

   /**
    * Compares only the first 4 words.
    */
   public static boolean CmpHash(int a[], int b[])
   {
      return CmpInt(a, b, 4);
   }

   /**
    * True when the first 8 bytes differ; the slot searches use !CmpId as "same id".
    */
   public static boolean CmpId(byte[] id1, byte[] id2)
   {
      return CmpByte(id1, id2, 8);
   }

   /**
    * Puts cardNo in bytes 4..7 of a block whose bytes 0..3 stay zero, runs GstB1 over it with a
    * MixTab built from Const.CFGMT, and returns bytes 4..7 again.
    */
   public static int DcrHW(int cardNo, int[] keyValues, int[] values)
   {
      byte[] inl = new byte[8];
      TConv.I2B(inl, 4, cardNo);
      new Gst(keyValues, values,
         new MixTab(Const.CFGMT)).GstB1(inl, 0);
      return TConv.B2I(inl, 4);
   }

   /**
    * Error 200 if Open has not set V_InitD. On the same day it returns at once, so the period
    * checks run only after the date changes.
    */
   protected void ChkDate() throws Verr
   {
      if (V_InitD.D == 0)
         Verr.Err(200);
      VtDt dt = new VtDt();
      dt.GetDate();
      if (dt.D == V_InitD.D) return;
      // Slots 0 to 2 that are loaded must cover today (Db <= today <= De), and so must the
      // administrator period; otherwise error 201. Only after both pass is today stored.
      for (int i = 0; i < 3; i++)
         if ((SecKey[i].CN != 0) && ((SecKey[i].Db.Cmp(dt) > 0) ||
                 (SecKey[i].De.Cmp(dt) < 0)))
            Verr.Err(201);
      if ((V_AdmDb.Cmp(dt) > 0) || (V_AdmDe.Cmp(dt) < 0))
         Verr.Err(201);
      V_InitD.D = dt.D;
   }

   /**
    * First two bytes come from CFG.KrcId; the remaining six are set to 0x20.
    */
   protected byte[] MakeAdmId()
   {
      byte[] id = new byte[8];
      int i;
      for (i = 0; i < 2; i++) id[i] = CFG.KrcId[i];
      for (; i < 8; i++) id[i] = 0x20;
      return id;
   }

   /**
    * Looks only at bytes 2..7; the first two are ChkKrcId's job.
    */
   protected boolean ChkAdmId(byte[] id)
   {
      for (int i = 2; i < 8; i++)
      {
         if (id[i] != 0x20) return false;
      }
      return true;
   }

   protected boolean ChkKrcId(byte[] id)
   {
      return !CmpByte(id, CFG.KrcId, 2);
   }

   /**
    * Returns the first slot with this id that is loaded; a free slot holding the same id is
    * skipped. V_SK_NOT_LOAD if none matches.
    */
   protected SKmem SKfind(byte[] id) throws Verr
   {
      int i;
      for (i = 0; i < Const.MaxSecKey; i++)
         if (!CmpId(id, SecKey[i].Id))
            if (SecKey[i].CN != 0) break;
      if (i == Const.MaxSecKey)
         Verr.Err(Verr.V_SK_NOT_LOAD);    //Нет ключа
      return SecKey[i];
   }

   /**
    * Bit 0 marks SK[0] valid on V_InitD (Db <= date <= De and KN nonzero), bit 1 marks SK[1];
    * neither valid gives error 212.
    */
   private int GetCurKey(SKfk[] SK) throws Verr
   {
      int i = 0;
      if ((V_InitD.Cmp(SK[0].Db) >= 0) && (V_InitD.Cmp(SK[0].De) <= 0)
              && (SK[0].KN != 0)) i = 1;
      if ((V_InitD.Cmp(SK[1].Db) >= 0) && (V_InitD.Cmp(SK[1].De) <= 0)
              && (SK[1].KN != 0)) i |= 2;
      if (i == 0)
         Verr.Err(212); //Просроченный ключ
      // One valid slot: 1 gives index 0, 2 gives index 1.
      if (i != 3) return i - 1;
      // Both valid (3): i becomes 2, and drops to 1 when SK[1].KN < SK[0].KN, so the result is the
      // higher key number and a tie picks SK[1]. Example: KN 5 and 4 gives 0.
      i--;
      if (SK[1].KN < SK[0].KN) i--;
      return i - 1;
   }

   /**
    * Reuses the slot already loaded with this id, otherwise takes the first free slot; V_MANY_SK
    * when every slot is taken. The SecKey[0] start value is always replaced.
    */
   private void StoreSK(SKfk Kfk, byte[] id, int[] altWords) throws Verr
   {
      int i;
      SKmem k = SecKey[0];
      try
      {
         k = SKfind(id);
      } catch (Verr v)
      {
         for (i = 0; i < Const.MaxSecKey; i++)
            if (SecKey[i].CN == 0) break;
         if (i == Const.MaxSecKey)
            Verr.Err(Verr.V_MANY_SK);
         k = SecKey[i];
      }
      k.Db.D = Kfk.Db.D;
      k.De.D = Kfk.De.D;
      k.CN = Kfk.CN;
      // Copies id, the 8 key words into x and the 8 altWords into xa, then gives the slot a new
      // TKcache.
      TConv.B2B(k.Id, 0, id, 0, 8);
      TConv.I2I(k.x, Kfk.x, 8);
      TConv.I2I(k.xa, altWords, 8);
      k.TK = new TKcache(k, this);
   }

   private void DelSK(SKmem k) throws Verr
   {
      // Free slots are skipped; a loaded one gets a PR_DEL record with result 0 and is then marked
      // free.
      if (k.CN != 0)
      {
         Prot p = new Prot(Prot.PR_DEL, this);
         TConv.B2B(p.Id, 0, k.Id, 0, 8);
         p.Write(0);
         k.CN = 0;
      }
   }

   /**
    * The certificate at ofs must be issued under the current administrator CN, pass Chk against
    * V_AdmY, and carry y equal to the 16 values Gen derives from Kfk.x; only then are its period,
    * CN and KN copied into Kfk.
    */
   private void FirstRegNCC(byte[] buf, int ofs, SKfk Kfk) throws Verr
   {
      int[] values = new int[16];
      Crt cer = new Crt();
      cer.Load(buf, ofs);
      if (cer.SB.CN != V_AdmCN)
         Verr.Err(Verr.V_NOT_CRT); //CC not good
      cer.Chk(V_AdmY, this);
      EW.Gen(Kfk.x, values);
      if (CmpInt(values, cer.y, 16))
         Verr.Err(Verr.V_NOT_CRT); //CC not good
      Kfk.Db = cer.Db;
      Kfk.De = cer.De;
      Kfk.CN = cer.CN;
      Kfk.KN = cer.KN;
   }

   /**
    * Reads the key file, sends the 16 values derived from SK[0].x, and on a null reply returns
    * null without writing anything.
    */
   public byte[] FirstRegN(String Pref, String Psw) throws Verr
   {
      SKfile skf = new SKfile();
      skf.ReadSKX(Psw, this, false);
      int[] keyValues = new int[16];
      EW.Gen(skf.SK[0].x, keyValues);
      byte[] buf = DB.R.R_FirstRegN(keyValues);
      if (buf == null) return null;
      // The reply holds the ReqKey certificate at offset 0, the SK[0] certificate at 218 and the
      // new id at bytes 8..15.
      FirstRegNCC(buf, 0, skf.ReqKey);
      FirstRegNCC(buf, 218, skf.SK[0]);
      TConv.B2B(skf.Id, 0, buf, 8, 8);
      // AccSK is replaced with a name built from Pref and the new id before the file is written.
      SetSKname(Pref + TConv.B2Str(skf.Id, 0, 8) + ".key", null);
      skf.WriteSK(Psw, this);
      return skf.Id;
   }

   /**
    * Copies Kfk into an archive record and runs GstAI over its 8 key words as four 2-word blocks
    * (offsets 0, 2, 4, 6). DcrTK later runs GstADI on such records with the slot's xa, which
    * StoreSK fills from the same SkaKey.
    */
   private void ArcAdd(SKfk Kfk, byte[] id, int[] ecryptionKeyValues)
           throws Verr
   {
      Ska ska = new Ska();
      ska.Db.D = Kfk.Db.D;
      ska.De.D = Kfk.De.D;
      ska.CN = Kfk.CN;
      TConv.B2B(ska.Id, 0, id, 0, 8);
      TConv.I2I(ska.x, Kfk.x, 8);
      Gst gst = new Gst(ecryptionKeyValues, MT);
      gst.GstAI(ska.x, 0);
      gst.GstAI(ska.x, 2);
      gst.GstAI(ska.x, 4);
      gst.GstAI(ska.x, 6);
      DB.ArcReq1(ska);
   }

   private void SetNewKeyPrn(int KN, int[] values, byte[] Id)
   {
      String sPrfx = "Public Key: Id=";
      // KN 0 and numbers below NewKN leave the text unchanged; an equal number rebuilds it.
      if ((KN == 0) || (KN < NewKN)) return;
      String sId = TConv.B2Str(Id, 0, 8);
      NewKN = KN;
      String sKN = TConv.I2dec(KN, 4);
      NewKeyPrn = sPrfx + sId + " KN=" + sKN + "\r\n\r\n";
      // The 16 words become 64 bytes, printed as four lines of 16 two-digit hex values after the
      // Id and KN header and a blank line.
      byte[] val = TConv.I2B(values, 16);
      for (int k = 0; k < 64; k += 16)
      {
         for (int i = 0; i < 16; i++)
         {
            byte c = val[k + i];
            NewKeyPrn += " " + TConv.I2hex(c, 2);
         }
         NewKeyPrn += "\r\n";
      }
   }

   /**
    * Nothing to do when the file already names the CA's current certificate. Otherwise that
    * certificate is checked with ChkX, its period, CN and 16 words go into the file, a PR_UPDADM
    * record is written and V_Update asks LoadSecKey to rewrite the file.
    */
   private void NewAdmCheck(SKfile skf) throws Verr
   {
      Crt crt = CA.GetCur();
      if (crt.CN == skf.AdmCN) return;
      crt.ChkX(this);
      skf.AdmDb.D = crt.Db.D;
      skf.AdmDe.D = crt.De.D;
      skf.AdmCN = crt.CN;
      TConv.I2I(skf.AdmY, crt.y, 16);
      Prot p = new Prot(Prot.PR_UPDADM, this);
      p.Set(crt.CN, 0, null, skf.Id, null);
      p.Write(0);
      V_Update = true;
   }

   private void NewCrtCheck(SKfile skf, int i) throws Verr
   {
      Crt crt;
      SKfk Kfk = skf.SK[i];
      // Skips a slot with no key (KN 0), or one that is certified and already past its end date on
      // V_InitD.
      if ((Kfk.KN == 0) || ((Kfk.CN != 0) && (V_InitD.Cmp(Kfk.De) > 0)))
         return;
      boolean writeKey = false;
      boolean getCert;
      // A certified key keeps its cached certificate unless that was issued under an administrator
      // CN other than the current one; an uncertified key always asks for one.
      if (Kfk.CN != 0)
      {
         crt = CCache.Get(Kfk.CN);
         getCert = !(crt.SB.CN == V_AdmCN);
      } else
      {
         crt = new Crt();
         getCert = true;
      }
      if (getCert)
      {
         // No certificate from CrtReq3 leaves the key untouched and writes nothing.
         if (!DB.CrtReq3(crt, skf.Id, V_AdmCN, Kfk.KN)) return;
         writeKey = true;
      }
      crt.ChkX(this);
      if (writeKey)
      {
         Kfk.CN = crt.CN;
         Kfk.Db.D = crt.Db.D;
         Kfk.De.D = crt.De.D;
      }
      int[] keyValues = new int[16];
      EW.Gen(Kfk.x, keyValues);
      // The certificate must carry the file's id, the values derived from Kfk.x, the same KN and
      // Db, and a Di date later than V_InitD. A mismatch clears KN and CN so the key stops
      // counting as valid, and sets V_KeyCrt.
      if (CmpId(crt.Id, skf.Id) ||
              CmpInt(crt.y, keyValues, 16) ||
              (crt.KN != Kfk.KN) ||
              (crt.Db.D != Kfk.Db.D) ||
              (crt.Di.Cmp(V_InitD) <= 0))
      {
         Kfk.KN = 0;
         Kfk.CN = 0;
         V_KeyCrt = true;
         writeKey = true;
      } else
      {
         // A certificate ending later extends the key's De.
         if (Kfk.De.Cmp(crt.De) < 0)
         {
            Kfk.De.D = crt.De.D;
            writeKey = true;
         }
      }
      if (Kfk.CN != 0) SetNewKeyPrn(Kfk.KN, keyValues, skf.Id);
      if (writeKey)
      {
         Prot p = new Prot(Prot.PR_UPD, this);
         p.Set(crt.CN, 0, null, crt.Id, null);
         p.Write(0);
         V_Update = true;
      }
   }

   /**
    * The top bit of SysId is masked off before the compare with CFG.SysId. The receiver slot is
    * found by IdR.
    */
   protected int DcrTK(TempKey Tk) throws Verr
   {
      int i;
      int[] k;
      if ((Tk.SysId & 0x7FFFFFFF) != CFG.SysId)
         Verr.Err(Verr.V_SYSID); //Bad SysID
      SKmem skm = SKfind(Tk.IdR);
      // A CNR other than the slot's CN means the temp key was made for an earlier certificate:
      // that key's archived words are fetched by CNR, must carry the same id, and go through
      // GstADI with the slot's xa. The return value 16 marks this case, 0 the slot's own key.
      if (skm.CN != Tk.CNR)
      {
         Ska ska = new Ska();
         if (!DB.ArcReq0(ska, Tk.CNR))
            Verr.Err(Verr.V_DECRYPT_SK); //No TK key
         if (CmpId(ska.Id, Tk.IdR))
            Verr.Err(Verr.V_DECRYPT_SK);
         Gst gst = new Gst(skm.xa, MT);
         gst.GstADI(ska.x, 0);
         gst.GstADI(ska.x, 2);
         gst.GstADI(ska.x, 4);
         gst.GstADI(ska.x, 6);
         k = ska.x;
         i = 16;
      } else
      {
         k = skm.x;
         i = 0;
      }
      Crt crt = CCache.Get(Tk.CN);
      if (CmpId(crt.Id, Tk.Id))
         Verr.Err(Verr.V_DECRYPT_CRT); // Bad TK
      // GetDHkey takes the sender certificate's y, found by Tk.CN and required to carry Tk.Id, and
      // the chosen 8 words. GstADI then changes the four Key blocks and the first Sinh block in
      // place.
      Gst gst1 = new Gst(EW.GetDHkey(crt.y, k), MT);
      gst1.GstADI(Tk.Key, 0);
      gst1.GstADI(Tk.Key, 2);
      gst1.GstADI(Tk.Key, 4);
      gst1.GstADI(Tk.Key, 6);
      gst1.GstADI(Tk.Sinh, 0);
      Prot p = new Prot(Prot.PR_DCRYPT, this);
      p.Set(Tk.CN, Tk.CNR, V_InitD, Tk.Id, Tk.IdR);
      p.Write(0);
      return i;
   }

   /**
    * Counterpart of DcrTK. The own slot skId and the certificate for crId give the key for GstAI
    * on the same five blocks. Tk's ids and CNs are then set to this sender and receiver.
    */
   protected void CrTK(TempKey Tk, byte[] crId, byte[] skId) throws Verr
   {
      SKmem skm = SKfind(skId);
      Crt crt1 = CCacheById.Get(crId);
      if (crt1 == null)
         Verr.Err(Verr.V_NOT_CRT); //CC1 not found
      Gst gst = new Gst(EW.GetDHkey(crt1.y, skm.x),
              MT);
      gst.GstAI(Tk.Key, 0);
      gst.GstAI(Tk.Key, 2);
      gst.GstAI(Tk.Key, 4);
      gst.GstAI(Tk.Key, 6);
      gst.GstAI(Tk.Sinh, 0);
      TConv.B2B(Tk.Id, 0, skId, 0, 8);
      TConv.B2B(Tk.IdR, 0, crId, 0, 8);
      Tk.CN = skm.CN;
      Tk.CNR = crt1.CN;
      Prot p = new Prot(Prot.PR_CRYPT, this);
      p.Set(Tk.CN, Tk.CNR, V_InitD, Tk.Id, crId);
      p.Write(0);
   }

   public int VegaDaysLeft()
   {
      return V_DaysLeft;
   }

   public int VegaDaysLeftA()
   {
      return V_DaysLeftA;
   }

   public String GetNewKeyPrn()
   {
      return NewKeyPrn;
   }

   public void ProtInfo(String PI)
   {
      TConv.Str2BL(Pi, 0, PI, Const.ProtInfoLen);
   }

   /**
    * Reads day from characters 0-1, month from 3-4 and year from 6-9; the separator positions are
    * not read. Limits are day 1-31, month 1-12, year 1980-3000, and fields are stored one at a
    * time, so an error leaves the earlier ones set.
    */
   public void SetDate(String d) throws Verr
   {
      int Len = d.length();
      byte[] dt = new byte[Len];
      int i = 0;
      for (; i < Len; i++)
         dt[i] = (byte) d.charAt(i);
      i = TConv.dec2I(d, 0, 2);
      if ((i < 1) || (i > 31))
         Verr.Err(Verr.V_ERDATE); //Bad date
      V_Date.SetD(i);
      i = TConv.dec2I(d, 3, 2);
      if ((i < 1) || (i > 12))
         Verr.Err(Verr.V_ERDATE); //Bad date
      V_Date.SetM(i);
      i = TConv.dec2I(d, 6, 4);
      if ((i < 1980) || (i > 3000))
         Verr.Err(Verr.V_ERDATE); //Bad date
      V_Date.SetY(i);
   }

   public void Open(byte[] skId) throws Verr
   {
      // CSid gets the text IPSERVER.
      TConv.Str2BL(CSid, 0, "IPSERVER", 8);
      CFG.ReadCFG(skId);
      EW.SetPQA(CFG.P, CFG.Q, CFG.A);
      MT.LoadMT(CFG.MixTable);
      MTH.LoadMT(CFG.MixTableH);
      // ProtFlg is kept only when bits 20 and up equal 0xabc and its low 10 bits XOR bits 10-19
      // XOR bits 20-29 give zero; otherwise it becomes 0x300.
      if ((CFG.ProtFlg >>> 20) != 0xabc)
         CFG.ProtFlg = 0x300;
      else
      {
         int xx = (CFG.ProtFlg ^ (CFG.ProtFlg >>> 10)
                 ^ (CFG.ProtFlg >>> 20)) & 0x3FF;
         if (xx != 0) CFG.ProtFlg = 0x300;
      }
      Crt crt = new Crt();
      // R_GetCrtX fills crt and its result feeds the CAcache; a nonzero CN is also added to both
      // certificate caches.
      CA = new CAcache(this, DB.R.R_GetCrtX(crt));
      if (crt.CN != 0)
      {
         CCache.Add(crt);
         CCacheById.Add(crt);
      }
      crt = CA.GetCur();
      TConv.I2I(V_AdmY, crt.y, 16);
      V_AdmCN = crt.CN;
      V_AdmDb.D = crt.Db.D;
      V_AdmDe.D = crt.De.D;
      crt = CA.GetRoot();
      TConv.I2I(V_AdmRootY, crt.y, 16);
      V_AdmRootCN = crt.CN;

      // Set last, so if any earlier step throws, ChkDate still treats the session as not opened.
      V_InitD.GetDate();
   }

   public void Close() throws Verr
   {
      // Only after a successful Open; DelSK itself skips free slots, and V_InitD stays set.
      if (V_InitD.D != 0)
         for (int i = 0; i < Const.MaxSecKey; i++)
            DelSK(SecKey[i]);
   }

   /**
    * Returns 0, 1 or 2 as in the key2 comment and writes the file's id into skId. The PR_LOAD
    * record is written only in the catch, with the error code, before rethrowing.
    */
   public int LoadSecKey(String Psw, byte[] skId) throws Verr
   {
      SKfk Kfk, Kfk1, prevKfk;
      int r;
      ChkDate();
      Prot p = new Prot(Prot.PR_LOAD, this);
      try
      {
         SKfile skf = new SKfile(Psw, this);
         ///запись в протокол и проверка сертификата
         TConv.B2B(p.Id, 0, skf.Id, 0, 8);
         prevKfk = new SKfk();
         // Copy of the current key before any checks, so it can still be archived if the current
         // key changes.
         prevKfk.Copy(skf.SK[skf.NCurSK]);
         V_AdmCNp = skf.AdmCN;
         NewAdmCheck(skf);
         // After NewAdmCheck, every administrator value in the file must equal the session's,
         // including the root values, which NewAdmCheck does not update; otherwise error 204.
         if (CmpInt(V_AdmY, skf.AdmY, 16) ||
                 CmpInt(V_AdmRootY, skf.AdmRootY, 16) ||
                 (V_AdmDb.D != skf.AdmDb.D) ||
                 (V_AdmDe.D != skf.AdmDe.D) ||
                 (V_AdmCN != skf.AdmCN) || (V_AdmRootCN != skf.AdmRootCN))
            Verr.Err(204); //Bad  AAC
         V_KeyCrt = false;
         NewKN = 0;
         NewKeyPrn = null;
         NewCrtCheck(skf, 0);
         NewCrtCheck(skf, 1);
         int nk = GetCurKey(skf.SK);
         Kfk = skf.SK[nk];
         Kfk1 = skf.SK[1 - nk];
         p.CN = Kfk.CN;
         // The new current key is in the other slot, so the previously current slot (1 - nk) is
         // cleared.
         if (nk != skf.NCurSK)
         {
            Kfk1.KN = 0;
            Kfk1.CN = 0;
            skf.NCurSK = nk;
            V_Update = true;
         }
         if (V_Update)
         {
            // The old key goes to the archive only when the current certificate changed.
            if (prevKfk.CN != Kfk.CN)
               ArcAdd(prevKfk, skf.Id, skf.SkaKey);
            skf.WriteSK(Psw, this);
         }
         StoreSK(Kfk, skf.Id, skf.SkaKey);
         V_DaysLeft = Kfk.De.Sub(V_InitD);
         V_DaysLeftA = skf.AdmDe.Sub(V_InitD);
         // 1: key expires soon without a successor, 2: successor not yet certified
         int key2 = 1;
         // Example: with DaysToGen 30 and 10 days left, a later-ending key in the other slot with
         // CN 0 gives 2, with a CN gives 0, and none gives 1.
         if (V_DaysLeft < CFG.DaysToGen)
         {
            if ((Kfk1.KN != 0) && (Kfk1.De.Cmp(Kfk.De) > 0))
               key2 = (Kfk1.CN == 0) ? 2 : 0;
         } else
            key2 = 0;
         TConv.B2B(skId, 0, skf.Id, 0, 8);
         r = key2;
      } catch (Verr v)
      {
         p.Write(v.V_Err);
         throw v;
      }
      return r;
   }

   /**
    * Error from SKfind if this id is not loaded.
    */
   public void DelSecKey(byte[] id) throws Verr
   {
      DelSK(SKfind(id));
   }

   public int SendTempKey(TempKey TK, byte[] id) throws Verr
   {
      ChkDate();
      int i = DcrTK(TK);
      CrTK(TK, id, TK.IdR);
      return i;
   }

   public void ChangePsw(String oldPsw, String newPsw) throws Verr
   {
      SKfile skf = new SKfile(oldPsw, this);
      skf.WriteSK(newPsw, this);
   }

   /**
    * maxKN is the highest key number among ReqKey and both slots. The new key goes into the slot
    * that is not current, or opposite NCurSK when no key is valid now.
    */
   public void ChangeSK(String Psw, byte[] Hw) throws Verr
   {
      SKfile skf = new SKfile(Psw, this);
      int maxKN = skf.ReqKey.KN;
      if (maxKN < skf.SK[0].KN) maxKN = skf.SK[0].KN;
      if (maxKN < skf.SK[1].KN) maxKN = skf.SK[1].KN;
      int n;
      try
      {
         n = 1 - GetCurKey(skf.SK);
      } catch (Verr v)
      {
         n = 1 - skf.NCurSK;
      }
      SKfk kfk = skf.SK[n];
      // A slot that is certified or older than maxKN gets new words from Hw, zero dates, CN 0 and
      // number maxKN + 1. A still uncertified newest key is reused, so repeated calls resend the
      // same values.
      if ((kfk.CN != 0) || (kfk.KN != maxKN))
      {
         TConv.B2I(kfk.x, 8, Hw, 0);
         VtDt dt = kfk.Db;
         kfk.De.D = dt.D = 0;
         kfk.CN = 0;
         kfk.KN = ++maxKN;
      }
      int[] values = new int[16];
      EW.Gen(skf.SK[n].x, values);
      // Layout: id at 0..7, zero at 8, maxKN at 12, zero at 16, 64 value bytes at 20..83, Sign
      // fields from 84, S1 at 108, S2 at 140 and a 16-bit check at 172.
      byte[] buf = new byte[174];
      TConv.B2B(buf, 0, skf.Id, 0, 8);
      TConv.I2B(buf, 8, 0);
      TConv.I2B(buf, 12, maxKN);
      TConv.I2B(buf, 16, 0);
      TConv.I2B(buf, 20, values, 16);
      SetNewKeyPrn(kfk.KN, values, skf.Id);
      // The file is written before the request is sent, so the new key is kept even if sending
      // fails.
      skf.WriteSK(Psw, this);
      Sign sn = new Sign();
      sn.SysId = CFG.SysId;
      sn.CN = skf.ReqKey.CN;
      sn.UId = VtTm.VegaTime();
      sn.Dt.D = sn.St.D = V_InitD.D;
      // t is the same object as sn.St, so Add moves St itself to V_InitD + SignVerifyDay, which is
      // then capped at ReqKey's end date.
      VtDt t = sn.St;
      t.Add(CFG.SignVerifyDay);
      if (t.Cmp(skf.ReqKey.De) > 0)
         sn.St.D = skf.ReqKey.De.D;
      TConv.B2B(sn.Id, 0, MakeAdmId(), 0, 8);
      sn.Save(buf, 84);
      int[] np = new int[8];
      // Bytes 0..107 are hashed and signed with ReqKey.x; the MD4 over the Sign part supplies the
      // low 16 bits stored at 172.
      new HashGst(np, CFG.HashGstInit, buf, 0, 108,
              MTH);
      EW.Sign(sn.S1, sn.S2, np, skf.ReqKey.x);
      TConv.I2B(buf, 108, sn.S1, 8);
      TConv.I2B(buf, 140, sn.S2, 8);
      HashMD4.GetMD4(np, buf, 84,
              sn.Size() - 2, 0); //Сдвиг на заголовок
      TConv.S2B(buf, 172,
              (short) (np[0] & 0xFFFF)); //заголовок имеет такой вид
      DB.R.R_ReqKey(skf.Id, buf);
   }

   public byte[] CheckSK(byte[] id) throws Verr
   {
      SKfile skf = new SKfile();
      skf.ReadSK(this);
      // A null id accepts any file and just returns its id.
      if ((id != null) && (CmpId(id, skf.Id)))
         Verr.Err(Verr.V_SK_NOT_LOAD);
      return skf.Id;
   }

   public void SetSKname(String Pref, String Psw) throws Verr
   {
      AccSK = new EvreLor(Pref, Psw);
   }

   public int GetUID()
   {
      int[] uid = new int[1];
      EW.GetRnd(uid, 1);
      // Clears the low 4 bits, for example 0x1234567F becomes 0x12345670.
      uid[0] &= (~0xf);
      return uid[0];
   }

   public byte[] GetId(int uid)
   {
      byte[] r = new byte[8];
      // The hex text of uid is padded to 8 bytes by Str2BLsp, then byte 0 is overwritten with
      // 0x23.
      TConv.Str2BLsp(r, 0, TConv.I2hex(uid), 8);
      r[0] = 0x23;
      return r;
   }

   /**
    * Builds a new key file from the session's administrator values. SK[0], ReqKey and SkaKey get
    * random words from a KGen seeded by NU.RK; the values derived from SK[0] and ReqKey go to
    * NU.CS and NU.CR, and the hex UID names both the id and the file.
    */
   public void CreateKey(String Pref, NewUser NU) throws Verr
   {
      SKfile skf = new SKfile();
      skf.SysId = CFG.SysId;
      skf.AdmCN = V_AdmCN;
      skf.AdmRootCN = V_AdmRootCN;
      skf.AdmDb.D = V_AdmDb.D;
      skf.AdmDe.D = V_AdmDe.D;
      skf.SkaKeyEx = 1;
      skf.NCurSK = 0;
      skf.Reserv = 0;
      TConv.B2B(skf.KrcId, 0, CFG.KrcId, 0, 2);
      TConv.B2B(skf.GrpId, 0, CFG.GrpId, 0, 4);
      TConv.I2I(skf.AdmY, V_AdmY, 16);
      TConv.I2I(skf.AdmRootY, V_AdmRootY, 16);
      KGen kg = new KGen(NU.RK);
      kg.GetRnd(skf.SK[0].x, 8);
      EW.Gen(skf.SK[0].x, NU.CS);
      kg.GetRnd(skf.ReqKey.x, 8);
      EW.Gen(skf.ReqKey.x, NU.CR);
      kg.GetRnd(skf.SkaKey, 8);
      NU.sUID = TConv.I2hex(NU.UID);
      SetSKname(Pref + NU.sUID + ".key", null);
      TConv.Str2BLsp(skf.Id, 0, NU.sUID, 8);
      skf.WriteSK(NU.Psw, this);
   }

   /**
    * A certificate for CSid valid on V_InitD must be found and pass Chk. A fresh random 8-word key
    * with GetDHkey and start words {0x13, 0x13} keys the Gst.
    */
   public void TCrypt(byte[] buf, int sz) throws Verr
   {
      int[] keyInit = new int[2];
      int[] skCardId = new int[8];
      int[] skValues = new int[16];
      Crt crt1 = new Crt();
      if (!DB.CrtReq1(crt1, CSid, V_InitD, V_AdmCN, this))
         Verr.Err(Verr.V_NOT_CRT); //CC1 not found
      crt1.Chk(V_AdmY, this);
      EW.GetRnd(skCardId, 8); //Генерация ключа обмена
      EW.Gen(skCardId, skValues);
      keyInit[1] = 0x13;
      keyInit[0] = 0x13;
      int j = sz + 28;
      Gst gst = new Gst(EW.GetDHkey(crt1.y, skCardId),
              keyInit, MT);
      // Processes sz bytes after a 28-byte header in 8-byte steps, so sz is expected to be a
      // multiple of 8. The certificate CN follows at 28 + sz and 64 value bytes at 32 + sz, so buf
      // needs at least sz + 96 bytes.
      for (int i = 28; i < j; i += 8)
         gst.GstC(buf, i);
      TConv.I2B(buf, j, crt1.CN);
      j += 4;
      TConv.I2B(buf, j, skValues, 16);
   }

   /**
    * Like FirstRegNCC but answers false instead of raising. The certificate is requested by the id
    * in buf and crN and must carry that id and the current administrator CN.
    */
   private boolean FirstRegCC(byte[] buf, int crN, SKfk Kfk)
           throws Verr
   {
      int[] values = new int[16];
      Crt cer = new Crt();
      if (!DB.CrtReq4(cer, buf, V_AdmCN, crN))
         return false;
      if (CmpId(buf, cer.Id) || (V_AdmCN != cer.SB.CN))
         return false;
      cer.Chk(V_AdmY, this);
      EW.Gen(Kfk.x, values);
      if (CmpInt(values, cer.y, 16))
         return false;
      Kfk.Db = cer.Db;
      Kfk.De = cer.De;
      Kfk.CN = cer.CN;
      Kfk.KN = cer.KN;
      return true;
   }

   public void FirstReg(String Pref, String Psw, byte[] Id) throws Verr
   {
      SKfile skf = new SKfile();
      skf.ReadSKX(Psw, this, false);
      // SK[0]'s certificate is requested with -1 and ReqKey's with SK[0]'s key number, which the
      // first call has just set.
      if (!FirstRegCC(Id, -1, skf.SK[0]))
         Verr.Err(Verr.V_NOT_CRT); //CC not good
      if (!FirstRegCC(Id, skf.SK[0].KN, skf.ReqKey))
         Verr.Err(Verr.V_NOT_CRT); //CC not good
      TConv.B2B(skf.Id, 0, Id, 0, 8);
      SetSKname(Pref + TConv.B2Str(Id, 0, 8) + ".key", null);
      skf.WriteSK(Psw, this);
   }

   /**
    * Hashes Const.CFGKey into 8 words as the key; MT must already be loaded by Open.
    */
   public Gst GetGst()
   {
      int[] cfgKey = new int[8];
      HashMD4.GetMD4(cfgKey, Const.CFGKey, 0, Const.CFGKey.length, 1);
      return new Gst(cfgKey, MT);
   }

   /**
    * Same search as SKfind, but returns the TKcache that StoreSK gave the slot.
    */
   public TKcache TKfind(byte[] id) throws Verr
   {
      int i;
      for (i = 0; i < Const.MaxSecKey; i++)
         if (!CmpId(id, SecKey[i].Id))
            if (SecKey[i].CN != 0) break;
      if (i == Const.MaxSecKey) Verr.Err(Verr.V_SK_NOT_LOAD);
      return SecKey[i].TK;
   }

   public int GetVer()
   {
      return Const.Vega_Vers;
   }
}
