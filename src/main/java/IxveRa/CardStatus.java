/*
 * Pairs a status string with an error code, a message and two further error texts.
 */
package IxveRa;

public class CardStatus
{
public String ErrC,ErrM,Status,ErrRus,ErrUkr;

public CardStatus(String aErrC, String aErrM, String aStatus, String aErrRus, String aErrUkr) {
  ErrC=aErrC;ErrM=aErrM;Status=aStatus;ErrRus=aErrRus;ErrUkr=aErrUkr;
  }

}
