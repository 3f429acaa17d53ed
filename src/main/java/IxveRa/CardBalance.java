/*
 * Holds a card balance result: the error constructor zeroes Sum and TransID and empties Val, while
 * the success constructor empties all four error strings.
 */
package IxveRa;

public class CardBalance
{
public long Sum,TransID;
public String Val;
public String ErrC,ErrM,ErrRus,ErrUkr;

public CardBalance(String aErrC,String aErrM,String aErrRus,String aErrUkr) {
  Sum=0;TransID=0;Val="";
  ErrC=aErrC;ErrM=aErrM;ErrRus=aErrRus;ErrUkr=aErrUkr;
  }

public CardBalance(String aVal,long aSum,long aTransID) {
  Sum=aSum;TransID=aTransID;Val=aVal;ErrC="";ErrM="";ErrRus="";ErrUkr="";
  }
}
