/*
 * Plain record for one transaction: strings start empty, longs start at zero, Dt starts at the
 * creation time and inBalance starts false.
 */
package IxveRa;

import java.util.GregorianCalendar;

public class Transaction
{
public String
 PanM="",
 Pan="",
 Term="",
 TorgAdr="",
 TorgId="",
 AprovalCode="",
 CurT="",
 CurB="",
 RetCode=""
 ;
public long
 tId=0,
 tType=0,
 Func=0,
 Tt=0,
 SumS=0,
 SumT=0,
 SumB=0
 ;
public GregorianCalendar Dt = new GregorianCalendar();
public boolean inBalance = false;
}
