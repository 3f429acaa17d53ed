/*
 * Reads and writes a 360-byte secret key block and a 16-byte SNC block. Without a preset name, the
 * constructor derives a key directory and name from the working path and requires a .key
 * extension. SKF reads and writes go through the file at WDir after checking the name set by
 * setKeyName, and the DLL branches replace file access with byte transfer calls. Failures are
 * raised as Verr with fixed codes.
 */
package my.EvreLor;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import my.Vega.Const;
import my.Vega.TConv;
import my.Vega.Verr;

//Class describes an interface for access to secret keys

public class EvreLor
{
public static String KeyName;

private InputStream inputstream;
public String WDir = null;
private File fc = null;
private String SKFname = null;
private boolean DLL = false;
private String SKFmfnm, SKFdir;
public EvreLor(String Dir, String aSKFname) throws Verr
{
  WDir = Dir;
  System.out.println(WDir);

  // File system access
    if (aSKFname == null) {
      if (!DLL) {
        SKFmfnm = "*";
        int k;
        if (Dir.length() == 0)SKFdir = "";
        else if (  Dir.endsWith(":")   )SKFdir = Dir + Const.Slash();
        else if (  Dir.endsWith(Const.Slash())   )SKFdir = Dir;
        else
        {
          // k is the index just after the last separator, or 0 when there is none; with '/',
          // "keys/user.key" gives SKFdir "keys/" and parses "user.key".
          SKFdir = Dir.substring(0,k = (Dir.lastIndexOf(Const.cSlash()) + 1));
          String[] s = Parse(Dir.substring(k));
          // The extension test ignores case, so USER.KEY passes; a name without a dot has an empty
          // extension and fails.
          if(!s[1].equalsIgnoreCase("key"))ParErr();
          SKFname = SKFmfnm = s[0];
        }
      } else {
        // DLL access: pass the directory name as a zero-framed byte string
        int len = Dir.length();
        // Paths longer than 250 characters are rejected; the bytes are framed by a zero at each
        // end, so a length of 3 fills positions 0 to 4.
        if (len > 250) ParErr();
        byte[] b = new byte[len];
        TConv.Str2BL(b, 0, Dir, len);
        dSet(0, (byte) 0);
        dSet(len + 1, (byte) 0);
        for (int n = 0; n < len; n++) dSet(n + 1, b[n]);
        dInit();
        dClear();
      }
    }
}

private String[] Parse(String Name){
  int j = Name.lastIndexOf('.');
    String[] s = new String[2];
    if( j < 0 ){
      s[0] = Const.Case(Name);
      s[1] = "";
    }else{
      s[0] = Const.Case(Name.substring(0,j));
      s[1] = Const.Case(Name.substring(j + 1));

    }
    return s;
}

private void Err( int n) throws Verr
{

    if( n == 0 ) return;
    // map DLL result codes to touch-memory error codes
    switch( n ) 
    {
    
    case 1: n = Verr.V_TMINIT;
      break;
    case 2: n = Verr.V_TMADAPT;
      break;
    case 3: n = Verr.V_TMIO;
      break;
    case 4: n = Verr.V_TMFOUND;
      break;
    case 5: n = Verr.V_TMBUSY;
      break;
    case 6: n = Verr.V_TMDLL;
      break;
    }

  if( DLL )dClear();
  Verr.Err( n );
}


private void ParErr() throws Verr
{
  Err( 20714 );
}

private void chkSKFname() throws Verr
{
  if( SKFname == null )Err( 12490 );
}

/**
 * Resets SKFname from the static KeyName, so a null KeyName raises 12490 before any file is
 * opened; the bytes then come from the file at WDir.
 */
private byte[] fReadSKF() throws Verr
{
  SKFname = null;
  setKeyName(KeyName);

  chkSKFname();

  try{
    byte b[] = new byte[360];
    fc = new File(WDir);
    inputstream = new FileInputStream(fc);
    inputstream.read(b, 0, 360);
    inputstream.close();
    return b;
  }
    catch (IOException e)    {  Err( 12490 );
   }
   return null; 
}

private void fWriteSKF(byte[] Block) throws Verr
{
  try{
  chkSKFname();
  fc = new File(WDir);
  // Creates the file if it is missing; FileOutputStream then replaces any earlier content with the
  // first 360 bytes of Block.
  if (!fc.exists())fc.createNewFile();

    if (fc.exists()) {
      DataOutputStream outStream = new DataOutputStream(new FileOutputStream(fc));

      outStream.write(Block, 0, 360);
      outStream.close();
   }
    
}
catch (IOException e)    {  Err( 16586 );}
}

private byte[] fReadSNC() throws Verr
{
    byte[] ret = new byte[16];
    int nMax = 16;
    for( int n = 0; n < nMax; n++ ) ret[n] = 0;
    return ret;
}

private void fWriteSNC( byte[] s) throws Verr
{

}

//////////////////////////////////////////////////////////////////////////////
//DLL
private void dSet(int i, byte  c) { }
private void dInit( ){ }
private void dClear( ){ }
/////////////////////////////////////////////////////////////////////////

public byte[] ReadSKF() throws Verr
{
  return !DLL ? fReadSKF() : new byte[360];
}

public void WriteSKF(byte[] Block) throws Verr
{
  // A block shorter than 360 bytes is ignored without error, whereas WriteSNC raises an error on a
  // short block.
  if( Block.length < 360)return;
  fWriteSKF( Block );
}

public byte[] ReadSNC() throws Verr
{
  return DLL ? new byte[16] : fReadSNC();
}

public void WriteSNC(byte[] Block) throws Verr
{
  if( Block.length < 16)Err( 16586 );
  if (!DLL) fWriteSNC(Block);
}

public void setKeyName(String Name){
  SKFname = Name;
}

public void ClearSNC() throws Verr
{
}

}
