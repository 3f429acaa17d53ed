/*
 * Groups transactions in array T with count N, three totals, a currency and error texts; both
 * constructors reset every field through clearAll, so T stays null until something fills it.
 */
package IxveRa;

public class TransactionList{
public int N;
public Transaction[] T;
public long Sum,SumBlk,SumCorr;
public String Val;
public String ErrC,ErrM,ErrRus,ErrUkr;

public TransactionList(String aErrC,String aErrM,String aErrRus,String aErrUkr) {
  clearAll();
  ErrC=aErrC;ErrM=aErrM;ErrRus=aErrRus;ErrUkr=aErrUkr;
  }

public TransactionList() {
  clearAll();
  }

private void clearAll()
{
 N = 0;
 SumCorr=0;SumBlk=0;Sum=0;ErrUkr="";ErrRus="";Val="";ErrM="";ErrC="";
 T=null;
}
}
