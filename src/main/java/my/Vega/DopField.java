/*
 * Describes one field of a form. Setup parses a comma-separated definition into type, length,
 * decimals, MFO reference, dictionary link and display name. Check validates a text value against
 * that type, and Save and Load move the value to and from a byte buffer using Len as the width. A
 * lowercase Type marks a field that may be left empty. DopForm holds an array of these and drives
 * them in field order.
 */
package my.Vega;

import my.fileLib.IniVar;

public class DopField
{
  /**
   * Days per month for a non-leap year; CheckD gives February one extra day in leap years.
   */
  static final int[] DinM = new int[]{
    31, 28, 31, 30, 31, 30, 31,
    31, 30, 31, 30, 31
  };

  /**
   * Stays -3 unless the type is A or Y: then it is 0 for a named MFO, -1 for "*" and -2 for "?".
   * DopForm.Check uses it to choose the MFO passed to Check.
   */
  protected int    NMfo = -3;  // -1 - OUR MFO, -2 - OUT MFO

  public char   Type = ' ';
  public int    Rnum = 0, Dec = 0, Len = 0;
  public String FldName = "", Name = "", CMfo = "", Dflt = null;
  public String FldId;
  public int    DicNum;
  public String DicId;

  /**
   * Holds the unparsed rest of the definition; each Token call removes one comma-separated piece
   * from its front.
   */
  protected String W = "";

protected
  DopField()
  {
  }

private
  String Token()
  {
    String Res;
    int I;

    // With no comma left, the whole remainder becomes the last token and W becomes empty.
    if ((I = W.indexOf(',')) < 0) {
      Res = W;
      W   = "";
    }
    else {
      Res = W.substring(0, I);
      W   = W.substring(I + 1).trim();
    }
    return Res.trim();
  }

protected
  boolean Setup(IniVar IV, boolean Russ)
  {
    String S;
    int I;

    FldName = IV.Name;
    W = IV.Val;
    if ((S = Token()).length() != 1)
      return false;

    // Type keeps the letter's case, so lowercase letters also match these upper-case labels.
    switch (Character.toUpperCase(Type = S.charAt(0))) {
    default:
      return false;

    case 'S':
      if ((S = Token()).length() == 0)
        return false;

      if ((Len = TConv.dec2I(S)) <= 0)
        return false;

      // Len must be at least 4, which is Dec + 2 for the two decimals set next.
      if (Len < 4)
        return false;

      Dec = 2;
      break;

    case 'N':
      if ((S = Token()).length() == 0)
        return false;

      // e.g. "10.2" gives Len 10 and Dec 2, while "10" leaves Dec at 0.
      if ((I = S.indexOf('.')) >= 0) {
        if ((Dec = TConv.dec2I(S.substring(I + 1))) <= 0)
          return false;

        S = S.substring(0, I);
      }

      if ((Len = TConv.dec2I(S)) <= 0)
        return false;

      if (Dec > 0 && Len < (Dec + 2))
        return false;

      break;

    case 'C':
    case 'P':
      if ((S = Token()).length() == 0)
        return false;

      if ((Len = TConv.dec2I(S)) <= 0)
        return false;

      break;

    case 'B':
      if ((S = Token()).length() == 0)
        return false;

      if ((Len = TConv.dec2I(S)) <= 0)
        return false;

      if ((CMfo = Token()).length() == 0)
        return false;

      break;

    case 'A':
    case 'Y':
      if ((I = (CMfo = Token()).length()) == 0)
        return false;

      NMfo = 0;
      if (I == 1)
        if (CMfo.charAt(0) == '*')
          NMfo = -1;
        else if (CMfo.charAt(0) == '?')
          NMfo = -2;

      Len = 14;
      break;

    case 'K':
    case 'V':
    case 'W':
      Len = 3;
      break;

    case 'Z':
    case 'D':
      Len = 10;
      break;

    case 'X':
    case 'R':
      if (Character.toUpperCase(Type) == 'R') {
        if ((S = Token()).length() == 0)
          return false;

        if ((Rnum = TConv.dec2I(S)) <= 0)
          return false;
      }

      // X and R are always stored lowercase, so Check accepts them empty.
      Type = Character.toLowerCase(Type);
      Len = 1;
      break;

    case 'M':
      Len = 6;
      break;
    }

    // An optional dictionary link "#Dic.Fld.Num", e.g. "#CUR.CODE.2", gives DicId "CUR", FldId
    // "CODE" and DicNum 2; the first dot must be at index 2 or later so that DicId is not empty.
    if ((S = Token()).startsWith("#")) {
      if ( (I = S.indexOf('.')) < 2 )
        return false;

      DicId   = S.substring(1, I).trim();
      S = S.substring(I + 1).trim();
      if ( (I = S.indexOf('.')) < 1 )
        return false;

      FldId   = S.substring(0, I).trim();
      if ( (DicNum = TConv.dec2I(S.substring(I + 1))) <= 0 )
        return false;

      S = Token();
    }
  // The last token is the display name, chosen by SelectVal for Russ; any token left after it
  // makes Setup fail.
  return    ((Name = TConv.SelectVal(S, Russ)).length() > 0 &&
             W.length() == 0);
  }

private
  boolean CheckD(int day, int mon, int yea)
  {
    // Only years 1981 through 2043 are accepted.
    if (day <= 0 || day > 31 || mon <= 0 || mon > 12 ||
                                yea <= 1980 || yea > 2043)
      return false;

    // Every fourth year counts as leap: 29/02/2024 becomes day 28 and passes, while 29/02/2023
    // stays 29 and fails.
    if (mon == 2)
      if ((yea & 3) == 0)
        day--;

      return (day <= DinM[mon - 1]);
  }

public
  boolean Check(String S)
  {
      return Check(S, null);
  }

protected
  boolean Check(String S, String RMfo)
  {
    int I;

    // Empty input is valid only for lowercase, optional types.
    if ((I = (S = S.trim()).length()) == 0)
      return  Character.isLowerCase(Type);

    if (I > Len)
      return false;

    switch (Character.toUpperCase(Type)) {
    default:
      return false;

    case 'X':
    case 'R':
      return (Len == 1 && S.charAt(0) == '*');

    case 'M':
      return (Len == 6 && I == 6 && TConv.ChkNum(S));

    case 'K':
      return (Len == 3 && I == 3 && TConv.ChkNum(S));

    case 'V':
      return (Len == 3 && I == 3);

    case 'W':
      return (Len == 3 && I == 3 && TConv.ChkNum(S));

    case 'Z':
      return (Len == 10 && ChkKey.ChkOkpo(S) == ' ');

    case 'D':
      // The input is trimmed above, so the empty mask "  /  /    " arrives as "/  /".
      if (Len == 10 && (I == 10 || S.equals("/  /")))
        return ((S.equals("/  /")) ? Character.isLowerCase(Type) :
                                           CheckD(TConv.dec2I(S, 0, 2),
                                                  TConv.dec2I(S, 3, 2),
                                                  TConv.dec2I(S, 6, 4)));
      return false;

    case 'S':
      if (Dec == 0)
        return TConv.ChkNum(S);

      if (Len < (Dec + 2) || I < (Dec + 2))
        return false;

      if (!TConv.ChkNum(S.substring(0, (I = I - Dec - 1))))
        return false;

      if (S.charAt(I) != ',' && S.charAt(I) != '.')
        return false;

      return TConv.ChkNum(S.substring(I + 1));

    case 'N':
      if (Dec == 0)
        return TConv.ChkNum(S);

      if (Len < (Dec + 2) || I < (Dec + 2))
        return false;

      if (!TConv.ChkNum(S.substring(0, (I = I - Dec - 1))))
        return false;

      if (S.charAt(I) != ',' && S.charAt(I) != '.')
        return false;

      return TConv.ChkNum(S.substring(I + 1));

    case 'A':
    case 'Y':
      if (Len != 14)
        return false;

      if (I < 5 || !TConv.ChkNum(S))
        return false;

      // Without a reference MFO, or when NMfo is -2 or -3, only the length and digit checks apply.
      if (RMfo == null || NMfo < -1)
        return true;

      return (ChkKey.ChkAcc(S, RMfo) == ' ');

    case 'C':
    case 'P':
    return true;

    case 'B':
    return true;
    }
  }

protected
  void Save(byte[] Dst, int Ofs, String S)
  {
    // N, S and Z go through Str2BR and every other type through Str2BL.
    switch (Character.toUpperCase(Type)) {
      case 'N':
      case 'S':
      case 'Z':
        TConv.Str2BR(Dst, Ofs, S, Len);
        break;

      default:
        TConv.Str2BL(Dst, Ofs, S, Len);
        break;
    }
  }

protected
  String Load(byte[] Sou, int Ofs)
  {
    return TConv.B2Str(Sou, Ofs, Len);
  }
}
