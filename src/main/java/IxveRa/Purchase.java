/*
 * Returns a purchase Id along with an error code, a message and two further error texts.
 */
package IxveRa;

public class Purchase
{
public String ErrC,ErrM,ErrRus,ErrUkr;
public long Id;

public Purchase(String aErrC, String aErrM, long aId, String aErrRus, String aErrUkr) {
  ErrC=aErrC;ErrM=aErrM;Id=aId;ErrRus=aErrRus;ErrUkr=aErrUkr;
  }

}
