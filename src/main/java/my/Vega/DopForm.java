/*
 * Defines a form as an ordered array F of DopField definitions plus a display layout Line; a
 * document's values are a String array parallel to F. Save and Load place the fields back to back,
 * each taking its Len bytes. Check validates them in the same order.
 */
package my.Vega;

import my.fileLib.Tfile;

public
class DopForm
{
  public int Len = 0;
  protected String MyMfo = "";
  public int NForm = 0;
  public	String Name = "";
  public DopField[] Line = null, F = null;
  protected  Tfile OutForm = null;

protected
DopForm()
{
}

public
int GetMaxLen()
{
  int i, ml = 0;

  for (i = 0; i < F.length; i++)
    if (ml < F[i].Len)
      ml = F[i].Len;

return ml;
}

protected
int Check(String[] D)
{
  int I;
  String RMfo;

  for (I = 0; I < F.length; I++) {
    switch (F[I].NMfo) {
    default:
      // A non-negative NMfo is an index into D, so that field's value serves as the reference MFO.
      RMfo = D[F[I].NMfo];
      break;

    case -3:
    case -2: // the Out mfo
      RMfo = null;
      break;

    case -1: // own mfo
      RMfo = MyMfo;
      break;
    }

    // Returns the index of the first failing field, or -1 when all pass.
    if (!F[I].Check(D[I], RMfo))
      return I;
    }
  return -1;
  }

protected
  int Find(String F2F)
  {
    int f = 0;

    while (f < F.length) {
      // Exact, case-sensitive match, unlike the case-insensitive lookup in DopDoc.GetLine.
      if (F2F.equals(F[f].FldName))
        return f;

      f++;
    }

  return -1;
  }

protected
  void Save(byte[] Dst, int Ofs, String[] D)
  {
    for(int N = 0; N < F.length; N++) {
      F[N].Save(Dst, Ofs, D[N]);
      Ofs += F[N].Len;
      }
  }

protected
  void Load(byte[] Sou, int Ofs, String[] D)
  {
    for(int N = 0; N < F.length; N++) {
      D[N] = F[N].Load(Sou, Ofs);
      Ofs += F[N].Len;
      }
  }
}
