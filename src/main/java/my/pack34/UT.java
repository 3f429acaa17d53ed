/*
 * Static helpers used across the program: Deflater/Inflater packing of byte buffers with an
 * optional length header and trailing zero padding, a pair of byte/char mappings into and out of
 * the 0x400 character range, amount formatting that turns a string of hundredths into a separated
 * and optionally digit-grouped figure, and building and parsing of date and time strings. Only
 * CompressByteArray writes shared state, the static filesSize, so that field holds the result of
 * the latest compression call alone. The debit/credit summary is built from getSumFromStr and the
 * two alignment helpers. CreateVtDt and Time(Calendar, boolean) reparse text produced by
 * Date(_VDate) and GetStringFromDate. Password rules, zipping, hashing and recursive deletion
 * complete the set, and most failures are caught and come back as null, empty or default results.
 */
package my.pack34;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import my.Vega.DocumentV;
import my.Vega.HashMD4;
import my.Vega.TConv;
import my.Vega.VtDt;
import my.Vega._VDate;

public class UT {

	public static boolean demoVer =false;
	/**
	 * Written only by CompressByteArray as the output size minus 8, taken before padding; it is
	 * shared by all callers, so read it straight after the call it belongs to.
	 */
	public static long filesSize = 0;
	public static final String demoPass = "pppppp";
	public static final String vers="2.0.11 (27.01.2021)";

    public static int getIRND()
    {
        // A fresh Random is seeded with the current millisecond on every call, so two calls within
        // the same millisecond return the same value.
        return (new Random(new Date().getTime())).nextInt();
    }

    /**
     * Получить случайное число или его HEX представление
     * @param _b задержка 50ms перед получением случайного числа
     * @param _i случайное число. если 0 то получить случайно
     * @return Hex String
     */
    public static String getRND(boolean _b, int _i)
    {
        // "1234" survives only if the conversion throws; otherwise the result is TConv.I2hex of
        // _i, or of a getIRND value when _i is 0.
        String _s = "1234";
        try
        {
            // Sleeping first moves the time-based seed past the millisecond that a getIRND call
            // made just before may have used.
            if (_b)
                Sleeping(50);
            if (_i==0)
                _s = TConv.I2hex(getIRND());
            else
                _s = TConv.I2hex(_i);
        }
        catch (Exception e)
        {

        }
        return  _s;
    }

	public static int[] ArrayListIntegerToInt(ArrayList<Integer> ali)
	{
		// An empty list yields null rather than a zero-length array; a null element throws when
		// unboxed.
		if(ali.isEmpty())
			return null;
		
		int x[] = new int[ali.size()];
		for(int i=0;i<ali.size();i++)
		{
			x[i] = ali.get(i).intValue();
		}
		return x;
	}
	
	/**
	 * Deflates the first _baLen bytes of bb at best compression and returns null if anything
	 * throws; the output is an optional header, then the deflate stream, then zero padding.
	 */
	public static byte[] CompressByteArray(byte[] bb, int _baLen, int _dd)	{
		 byte ba[]=null;

		 try {
			Deflater compresser = new Deflater();
			compresser.setLevel(Deflater.BEST_COMPRESSION);
			compresser.setInput(bb,0,_baLen);
			compresser.finish();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				// With a positive _baLen, the TConv.I2B encoding of the length is written twice
				// ahead of the stream; with zero no header is written, yet filesSize below still
				// subtracts 8.
				if(_baLen>0)
				{
					byte[] _i = TConv.I2B(_baLen);
					bos.write(_i,0,_i.length);
					bos.write(_i,0,_i.length);
				}
				byte[] buf = new byte[512];
				// deflate fills at most 512 bytes per pass, and finished() turns true only once
				// all input given before finish() has been emitted.
				while (!compresser.finished()) {
						bos.write(buf,0,compresser.deflate(buf));
				}
				filesSize = bos.size()-8;
				if(_dd>0)
				{
					// Padding is 8 minus the remainder: with _dd 8 and 21 bytes, 21 % 8 = 5, so 3
					// zero bytes give 24; an exact multiple such as 24 gets a full 8 more.
					int j = 8-(bos.size()%_dd);
					if(j>0)
					{
						byte[] it = new byte[j];
						bos.write(it,0,it.length);
					}
				}
				bos.close();
				ba = bos.toByteArray();


		 } catch (Exception e) {
			 System.out.println("CompressJavaObjects() e="+e);
		 }

		return ba;
	 }
	public static String getNdoc(String _s)
	{
		String s = "1";
		try
		{
			// "41" gives "42"; null, blank or non-numeric input gives "1", and Integer.MAX_VALUE
			// wraps to Integer.MIN_VALUE.
			s = String.valueOf(Integer.parseInt(_s)+1);
		}
		catch (Exception ex){}
		return s;
	}
	
	public static String ASCIItoUNICODE(byte[] buf, int off, int len){
		if(len==-1)
			len = buf.length;
		String str;
		
		// The hibyte constructor with hibyte 0 makes each char equal to its byte, 0 to 255,
		// starting at off; a len of -1 takes buf.length as the count.
		str = new String(buf,0,off,len);
		char tmp[] = new char[len];
		for(int i=0;i<len;i++){
			int ch = str.charAt(i);
			// Four values get fixed code points; values above 0xb0 are moved into the 0x400 range,
			// and all others, 0xb0 included, pass through unchanged.
			if(ch==0xaa)
				ch = 0x404;
			else
			if(ch==0xb9)
				ch=0x2116;
			else
			if(ch==0xaf)
				ch=0x407;
			else
			if(ch==0xa8)
				ch = 0x401;
			else
			if(ch>0xb0)
			{
				// Five values are swapped for fixed low codes first; any other has 0xb0
				// subtracted, so 0xc0 becomes 0x10 and then 0x410 after the OR below.
				if(ch==0xb3)
					ch='V';
				else
				if(ch==0xba)
					ch='T';
				else
				if(ch==0xbf)
					ch='W';
				else
				if(ch==0xb8)
					ch='Q';
				else
				if(ch==0xb2)
					ch=6;
				else
					ch-=0xb0;
				// Every low value reaching here is below 0x400, so OR gives the same code as
				// adding 0x400.
				ch |= (0x400&0xffff);
			}
			tmp[i] = (char)ch;
		}
			
		return new String(tmp);
	}
	
	/**
	 * Forces _s to exactly n chars: longer input is cut to its first n, shorter input is padded
	 * with _ch on the right, so "ab" with n 4 and '.' gives "ab..".
	 */
	public static String AllignToMax(String _s, int n, char _ch)
	{
		int l = _s.length();
		String s = _s;
		
		if(l>n){
			s = s.substring(0,n);
		}
		if(l<n){
			char c[] = new char[n-l];
			Arrays.fill(c, 0, n-l, _ch);
			s = s+ (new String(c)); 
		}
		return s;
	}
	/**
	 * Pads on the left instead, right-aligning the text: "ab" with n 4 and ' ' gives "  ab";
	 * longer input still keeps its first n chars.
	 */
	public static String AllignToMaxLeft(String _s, int n, char _ch)
	{
		int l = _s.length();
		String s = _s;
				
		if(l>n){
			s = s.substring(0,n);
		}
		if(l<n){
			char c[] = new char[n-l];
			Arrays.fill(c, 0, n-l, _ch);
			s = (new String(c))+s; 
		}
		return s;
	}
	
	/**
	 * Builds a three-line block of total, debit and credit rows, each a label padded to the widest
	 * label, then R.string.on and ": ", then the amount right-aligned to the widest amount.
	 */
	protected static String sumDK(DocumentV[] docvArray, // массив обьектов с УО
			Context context)
	{
		long sumD = 0;// сумма платежей в дебет
		long sumK = 0;// сумма платежей в кредит
		int nD = 0;// количество платежей в дебет
		int nK = 0;// количество платежей в кредит

		if (docvArray != null)
		{
			// DK 0 counts as debit and 1 as credit, and any other DK is skipped; Sum is parsed
			// with Long.valueOf, so a non-numeric Sum throws NumberFormatException out of this
			// method, as does a null element.
			for (int k = 0; k < docvArray.length; k++)
			{
				// определяем - дебет или кредит
				if (docvArray[k].DK == 0)// DEBIT
				{
					nD++;
					sumD += Long.valueOf(docvArray[k].Sum);
				} else
				if (docvArray[k].DK == 1)// CREDIT
				{
					nK++;
					sumK += Long.valueOf(docvArray[k].Sum);
				}
			}
		}

		String pif = "";
		String pif0 = "";
		String pif1 = "";
		int i0 = 0;

		pif = context.getResources().getString(R.string.total) + " (" + (nD + nK) + ") ";
		pif0 = context.getResources().getString(R.string.debit) + " (" + nD + ") ";
		pif1 = context.getResources().getString(R.string.credit) + "(" + nK + ") ";
		// mLenN becomes the length of the longest of the three labels, so the ": " columns of all
		// rows line up.
		int mLenN = pif.length();
		if(mLenN<=pif0.length())
			mLenN=pif0.length();
		if(mLenN<pif1.length())
			mLenN=pif1.length();
		
		// Amounts go through getSumFromStr without grouping, so a total of 150075 becomes
		// "1500,75" before the currency string; i0 is the widest of the three amounts.
		pif = getSumFromStr(Long.toString(sumD + sumK), false, ",") + " "
				+ context.getResources().getString(R.string.grn);
		pif0 = getSumFromStr(Long.toString(sumD), false, ",") + " "
				+ context.getResources().getString(R.string.grn);
		pif1 = getSumFromStr(Long.toString(sumK), false, ",") + " "
				+ context.getResources().getString(R.string.grn);
		i0 = pif.length();
		if(i0<=pif0.length())
			i0=pif0.length();
		if(i0<pif1.length())
			i0=pif1.length();
		
						
		// The labels and amounts are rebuilt here; pif, pif0 and pif1 served only to measure
		// widths.
		return AllignToMax(context.getResources().getString(R.string.total) 
						+ " (" + (nD + nK) + ") ", mLenN,' ') +
				context.getResources().getString(R.string.on) + ": " + 
				AllignToMaxLeft(getSumFromStr(Long.toString(sumD + sumK), false, ",")+ " " 
						+ context.getResources().getString(R.string.grn),i0,' ') + "\n" +
						AllignToMax(context.getResources().getString(R.string.debit) + 
								" (" + nD + ") ",mLenN,' ') +
						context.getResources().getString(R.string.on) + ": " + 
						AllignToMaxLeft(getSumFromStr(Long.toString(sumD), false, ",")+ " " +
								context.getResources().getString(R.string.grn),i0,' ') + "\n" +
						AllignToMax(context.getResources().getString(R.string.credit) + 
								"(" + nK + ") ",mLenN,' ') +
						context.getResources().getString(R.string.on) + ": " + 
						AllignToMaxLeft(getSumFromStr(Long.toString(sumK), false, ",") + " " 
										+ context.getResources().getString(R.string.grn),i0,' ');
		

	}// sumDK
	
	/**
	 * Reads sum as a count of hundredths and puts separator before the last two digits; delChar
	 * additionally splits the integer part into space-separated groups of three.
	 */
	public static String getSumFromStr(String sum, boolean delChar, String separator)
	{
		int n = sum.length();

		String strSum = sum;
		
		switch (n)
		{
		// Short inputs are zero-filled: "5" becomes "0,05", "12" becomes "0,12" and "123" becomes
		// "1,23"; an empty string falls to default and comes back unchanged.
		case 1:
			strSum = "0" + separator + "0" + strSum;
			break;
		case 2:
			strSum = "0" + separator + strSum;
			break;
		case 3:
			strSum = strSum.substring(0, n - 2) + separator + strSum.substring(n - 2, n);
			break;
		default:
			if (n > 0)
				strSum = strSum.substring(0, n - 2) + separator + strSum.substring(n - 2, n);
			break;
		}

		// A trailing "0" is appended whenever separator ends the result.
		int sepPos = strSum.indexOf(separator);
		if (sepPos != -1)
			if (sepPos == (strSum.length() - 1))
				strSum += "0";

		
		// разделить тысячи пробелами
		if (delChar) {
			// Grouping assumes a one-character separator followed by two digits, since the last
			// three characters are copied as a block; any exception leaves strSum ungrouped.
			try {
				int groupDigits = 0, spaces=0;
				n = strSum.length();
				groupDigits = 0;
				spaces=0;
				// The loop runs once per integer digit, n-3 times, counting one space per full
				// group: "1234,56" has 4 integer digits and so one space.
				for (int i = n-4; i >= 0; i--)
				{
					groupDigits++;
					if (groupDigits == 3){
						groupDigits = 0;
						spaces++;
						}
				}
				if (spaces > 0)// делим число на секции по три
				{
					groupDigits = 0;
					char[] buf = new char[strSum.length() + spaces];
					buf[strSum.length() + spaces - 1] = strSum.charAt(strSum.length() - 1);
					buf[strSum.length() + spaces - 2] = strSum.charAt(strSum.length() - 2);
					buf[strSum.length() + spaces - 2 - 1] = strSum.charAt(strSum.length() - 2 - 1);
					int outFromEnd = 2 + 2;
					int inFromEnd=3;
					// Copies integer digits right to left and writes a space after every third
					// one: "1234,56" becomes "1 234,56".
					for (int i = n-4; i >= 0; i--)
					{
						inFromEnd++;
						buf[strSum.length() + spaces - outFromEnd] = strSum.charAt(strSum.length() - inFromEnd);
						outFromEnd++;
						groupDigits++;
						if (groupDigits == 3){
							groupDigits = 0;
							buf[strSum.length() + spaces - outFromEnd] = ' ';// вставляем пробел
							outFromEnd++;
						}
					}
					// When the digit count is a multiple of three the last space lands at index 0
					// and trim drops it, so "123456,78" becomes "123 456,78".
					strSum = (new String(buf)).trim();
				}
			} catch (Exception e) {
			}
		}

		return strSum;
	}
		
	/**
	 * Inflates ba2 and decodes it as Cp1251 with every carriage return removed; with _f the last
	 * 20 raw bytes of ba2 are appended before decoding, and any failure returns "" rather than
	 * null.
	 */
	public static String DecompressByteArrayToStr(byte[] ba2, boolean _f)
	{
		String ss;
		
		try {
			int i =0;
			if(_f)
				i = 20;
			ss = (new String(DecompressByteArrayToByteA(ba2,i),"Cp1251")).replaceAll("\r", "");
		} catch (Exception e) {
			System.out.println("DecompressByteArrayToStr e="+e.toString());
			ss = "";
		}
		return ss;
	}

	/**
	 * Returns null for null input or any inflate error, which is printed rather than thrown.
	 */
	public static byte[] DecompressByteArrayToByteA(byte[] ba2, int _j)
	 {
	     byte ba[] = null;
	 	
	     if(ba2==null)
	     	return null;
	     
	     try
	     {            
	         // The Inflater stops at the end of the deflate stream, so bytes after it in ba2 stay
	         // unread and do not cause an error.
	         Inflater decompresser = new Inflater();
	         decompresser.setInput(ba2);                 
	         ByteArrayOutputStream bos = new ByteArrayOutputStream(ba2.length);
	 
	         byte[] buf = new byte[512];
	         while (!decompresser.finished())
	         {
	             int n = decompresser.inflate(buf);
	             // Input that ends before its stream does is refused like corrupt input.
	             if (n == 0 && decompresser.needsInput())
	                 throw new java.util.zip.DataFormatException("truncated input");
	             bos.write(buf,0,n);
	         }
	         
	         if(_j>0)
	         {
		     		// Appends the final _j bytes of ba2 as they are after the inflated data; a _j
		     		// larger than ba2.length makes write throw, and the method returns null.
		     		bos.write(ba2,(ba2.length-_j),_j);
	         }
	         bos.close();
	         ba = bos.toByteArray();
	     } 
	     catch (Exception e) {
	     	System.out.println("DecompressByteArray() Exception e="+e);
	     }            
	     return ba;
	 }
	 
	/**
	 * True for ASCII letters, the range U+0410 to U+044F and the eight further code points listed;
	 * digits and everything else give false.
	 */
	protected static boolean isCharacter(char _c) {
		boolean _b = false;
		if (_c >= 'A' && _c <= 'Z')
			_b = true;
		if (_c >= 'a' && _c <= 'z')
			_b = true;
		if (_c >= '\u0410' && _c <= '\u044f')
			_b = true;
		if (_c == '\u0401' || _c == '\u0451' || _c=='\u0490' || _c=='\u0491' || _c=='\u0456' || _c=='\u0406' || _c=='\u0457' || _c=='\u0407')
			_b = true;
		return _b;
	}
	protected static boolean isNum(char _c){
		boolean _b = false;
		if (_c >= '0' && _c <= '9')
			_b = true;
		return _b;
	}	
	
	/**
	 * Round-trips _date through the dd/MM/yyyy text of Date(_VDate), then builds a new _VDate with
	 * the same -1900 and -1 offsets before wrapping it; null when the text lacks two slashes.
	 */
	public static  VtDt CreateVtDt(_VDate _date)
	 {
		 VtDt v=null;		
		 String ss1;
		 int i1,i2,vD,vM,vY;
		 
			 ss1=DelBlank(Date(_date));
			 i1= ss1.indexOf('/',0); 
			 i2= ss1.indexOf('/',i1+1);
			 if (i1!=-1 && i2!=-1)
			  {
			  vY=Integer.valueOf(ss1.substring(i2+1));
			  vM=Integer.valueOf(ss1.substring(i1+1,i2));
			  vD=Integer.valueOf(ss1.substring(0,i1));
			  v = new VtDt( new _VDate(vY-1900,vM-1,vD));
			  } 
			 
		 return v;
	 }
	 
	/**
	 * Deletes depth-first so each directory is empty before its own delete; with _bUnZip true the
	 * first failed child stops the walk with false, otherwise the walk continues and the final
	 * delete alone decides the result.
	 */
	public static boolean deleteDir(File dir, boolean _bUnZip)
	{		  
	    if (dir.isDirectory())
	    {
	        String[] children = dir.list();
	        for (int i=0; i<children.length; i++)
	        {
	            boolean success = deleteDir(new File(dir, children[i]), _bUnZip);
	            if (!success && _bUnZip)
	            {
	                return false;
	            }
	        }
	    }
	    // Delete the file or the directory itself
	    if (dir.delete())
	    {
	       	return true;
	  	}
	    else
	    {
	       	return false;
	    }
	}

	/**
	 * Drops every ' ' character while tabs and other whitespace stay, so "1 2 3" becomes "123".
	 */
	public static String DelBlank(String _s)
	{
		String _ss="",_sr ="";
		int i1=0,i2=0;
		
		while(i1!=-1)
		{
			i1= _s.indexOf(' ',i2);
			if(i1!=-1)
			{ 
			_ss=_s.substring(i2,i1);
			_sr+=_ss;
			i2=i1+1;
			}
		}	
		_sr+= _s.substring(i2,_s.length());	
		return _sr;
	}

	/**
	 * Replaces each char below ' ', U+00AB and U+00BB with a space, then trims the ends while
	 * inner spaces stay; replace swaps char for char, so the length stays J1 throughout the loop.
	 */
	public static String DelBadChar(String _s1)
	{
		int J1=_s1.length();
		 
		for(int i=0;i<J1;i++)
		 {
			 if ( _s1.charAt(i)<' ')
			  _s1=_s1.replace(_s1.charAt(i),' ') ;
			 _s1=_s1.replace('\u00ab',' ');
			 _s1=_s1.replace('\u00bb',' ');
		 }
		 
		return _s1.trim();
	}

	/**
	 * Formats as dd/MM/yyyy, adding 1 to the zero-based month and 1900 to the year offset; only
	 * day and month are zero-padded.
	 */
	public static String Date(_VDate _date)
	{
		int day=_date.getDate();
	 	int month=_date.getMonth() + 1;
	 	int year=_date.getYear() + 1900;
	 
	 	String ss_day=""+day;
	 	String ss_month=""+month;
	 	String ss_year=""+year;      
	 	String ss="";
	
	 	if(ss_day.length()==1) ss_day="0"+ss_day;
	 	ss+=ss_day+'/';
	 	if(ss_month.length()==1) ss_month="0"+ss_month;	
	 	ss+=ss_month+'/';
	 	ss+=ss_year;
	 	
	 	return ss;
	}
	
	private static  String CheckDateLength(String s)
	{
		// Pads a one-character value with a leading zero, so "7" becomes "07"; the check uses the
		// trimmed length but pads the original.
		return s.trim().length()<2? "0"+s:s;
	}
	/**
	 * Cuts the time part out of GetStringFromDate, from index 5 just past "Time=" to the space
	 * before "Date=", then pads a one-digit hour: "9:05:03" has length 7 and becomes "09:05:03".
	 */
	public static String Time(Calendar cal, boolean now)
	{
		String s=GetStringFromDate( cal, now);
	 	String ss=s.substring(5,s.indexOf("D")-1);
	 	if (ss.length()==7)
	 		ss="0"+ss;
	 	ss=ss.trim();
		return ss;
	}
	public static String GetStringFromDate(Calendar cal, boolean now)
	{  
	   Date date; 
	   Calendar calendar;
	      
	   // With now true the current time is used and cal is ignored.
	   if (!now)
	    calendar = cal;
	   else
	     {     
	   	  calendar = Calendar.getInstance();
	   	  date = new Date();
	   	  calendar.setTime(date);
	   	  }
	       
	   // HOUR is the 12-hour field, 0 to 11, so adding 12 after noon gives 24-hour time: 3 PM
	   // becomes 15 and noon becomes 12.
	   int ap =  calendar.get(Calendar.AM_PM);
	   String syr, smon, sday, shour="", smin, ssec;

	   syr = String.valueOf(calendar.get(Calendar.YEAR));
	   
	   smon = String.valueOf(calendar.get(Calendar.MONTH)+1);        
	   sday = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));   
	  	
	   if ((calendar.get(Calendar.HOUR) >= 0) && (ap == Calendar.PM))
	    shour = String.valueOf(calendar.get(Calendar.HOUR)+12);    
	   else
	    shour = String.valueOf(calendar.get(Calendar.HOUR));
	   smin = String.valueOf(calendar.get(Calendar.MINUTE));      
	   ssec = String.valueOf(calendar.get(Calendar.SECOND));      
	  	
	   smon= CheckDateLength(smon);
	   sday=CheckDateLength(sday);
	   
	   // Gives "Time=H:mm:ss Date=dd/MM/yyyy", with the hour never zero-padded here.
	   String str = "Time="+shour+":"+CheckDateLength(smin)+":"+ CheckDateLength(ssec)+
	                        " Date="+sday+"/"+smon+"/"+syr;
	  	 
	   return 	str;
	}

/*
	*  
	* выполняет проверку пароля
	* 
	* @param vp флаги проверок: символы и цифры, без повторов, без последовательностей
	* @param _cbuf пароль
	* @return 0 или код ошибки

*/
	public static int checkPassword(String vp,char[] _cbuf)//complice
	{	
		int bErr=0;
	
		// vp needs at least three characters; a '1' at position 0, 1 or 2 enables the
		// letter-and-digit, repeated-character or sequence check, and the first failing check
		// returns 1, 2 or 3, while 0 means every enabled check passed.
		if(vp.charAt(0)=='1' ) //symbols
		{
			if (!checkPasswordNumAndCharacter(_cbuf))
			{
				bErr=1;//ошибка в пароле
				return bErr;
			} 
		}
		if(vp.charAt(1)=='1') //no_series
		{
			if(checkPasswordNoSuccession(_cbuf)) 
			{
				bErr=2;
				return bErr;
			} 
		}
		if(vp.charAt(2)=='1') //no_ident
		{
			if (checkPasswordNoCombination(_cbuf))
			{
			bErr=3;
			return bErr;
			} 
		}
		return bErr;
	}	
		
	/**
	 * Passes once some char satisfies isNum and some char satisfies isCharacter, in any positions:
	 * "a1" passes, while "abc" and "123" fail.
	 */
	protected static boolean checkPasswordNumAndCharacter(char[ ] sp)//pss1
	{
		boolean bNum=false;
		
		boolean bCharacter=false;
		boolean bOk=false;
		int i,j=sp.length;
		
		for(i=0;i<j;i++)
		{
			if(isNum(sp[i]))
		 		bNum=true;	
		 	if(isCharacter(sp[i]))
		 		bCharacter=true;
			if(bNum && bCharacter)	
			{
				bOk=true; 
				break;
			}
		}	
		return bOk;
	}	
		
		
	/**
	 * True when any three neighbouring chars are equal, as in "xaaay"; with fewer than three chars
	 * j is at most 0, the loop never runs and the result is false.
	 */
	protected static boolean checkPasswordNoSuccession(char[ ] s)//pss2
	{
		int i=0,j = s.length-2;
		boolean bErr=false;
		
		while (i<j)
		{
			if (s[i]==s[i+1] && s[i]==s[i+2])
			{
				bErr=true; break;
			}
			else i++;
		}		
		return bErr;
	}	
		
	/**
	 * True when three neighbouring char codes rise or fall by one at each step, as in "123", "abc"
	 * or "cba"; passwords shorter than three chars always pass.
	 */
	protected static boolean checkPasswordNoCombination(char[ ] s)//pss3
	{
		int i=0,j = s.length-2;
		
		boolean bErr=false;
		while (i<j)
		{
			if (   (s[i]+1==s[i+1] && s[i]+2==s[i+2]) 
				||	 (s[i]-1==s[i+1] && s[i]-2==s[i+2]) )
			{
				bErr=true; break;
			}
			else i++;
		}
		return bErr;
	}	
	
	/**
	 * Returns "" after a full sleep, or the exception text when the sleep is interrupted; the
	 * exception is swallowed here.
	 */
	public static  String Sleeping(long _l)
	 {
		 String s="";
		 try
		 {
			  Thread.sleep(_l);
		 }
		 catch (Exception _e)
		 {s=_e.toString() ;}
		 
		 return s;
	 }

	/**
	 * Copies len chars from offset into a new array; a null or empty bb gives null, and an
	 * offset+len beyond bb.length throws.
	 */
	protected static char[] charToChar(char[] bb, int offset, int len)
	{
		char nbb[]=null;
		
		if(bb!=null && bb.length>0)
		{
			nbb = new char[len];
			for(int i=0;i<nbb.length;i++)
				nbb[i] = bb[offset+i];
		}
		return nbb;
	}

	/**
	 * Writes one byte per char into buf, which must hold s.length() bytes; chars with bit 0x400
	 * take fixed values for eight codes or else get 0xb0 added, so 0x410 becomes 0x4c0 and stores
	 * 0xc0, while other chars keep their low byte except 0x2116, which becomes 0xb9.
	 */
	public static void UNICODEtoASCII(String s, byte[] buf)
	{
		for(int i=0;i<s.length();i++)
		{
			int ch = s.charAt(i);
			if((ch&0x400)==1024)
			switch(ch)
			{
			case	0x401:
	                ch=0x4A8;
	                break;
	        case	0x404:
	                ch=0x4AA;
	                break;
	        case	0x406:
	                ch=0x4B2;
	                break;
	        case	0x407:
	                ch=0x4AF;
	                break;
	        case	0x451:
	                ch=0x4B8;
	                break;
	        case	0x454:
	                ch=0x4BA;
	                break;
	        case	0x456:
	                ch=0x4B3;
	                break;
	        case	0x457:
	                ch=0x4BF;
	                break;
			default:
				ch+=0xb0;
				break;
			}
			if(ch==0x2116)
				ch=0xb9;
			buf[i] = (byte)(ch&0xff);
		}
	}
	
	public static String Date(Date _date, String _sep)
	{
		// The deprecated java.util.Date getters read the fields in the default time zone.
		int day=_date.getDate();
	 	int month=_date.getMonth() + 1;
	 	int year=_date.getYear() + 1900;
	 
	 	String ss_day=""+day;
	 	String ss_month=""+month;
	 	String ss_year=""+year;            
	 
	 	// pad to two digits
	 	if(ss_day.length()==1) ss_day="0"+ss_day;
	 	if(ss_month.length()==1) ss_month="0"+ss_month;	
	 	
		// "+" gives yyMMdd, "-" gives yyyy/MM/dd, and any other _sep is placed between dd, MM and
		// yyyy.
		if("+".equals(_sep))
			return ss_year.substring(2) + ss_month + ss_day;
		else
		if("-".equals(_sep))
		 	return ss_year + "/" + ss_month + "/" + ss_day;
		else
		 	return ss_day+_sep+ss_month+_sep+ss_year;
	}

	/**
	 * Builds HH:mm:ss with every part zero-padded; getHours already runs 0 to 23, so no AM/PM step
	 * is needed.
	 */
	public static String Time(Date _date)
	{
		int hour=_date.getHours();
	 	int min=_date.getMinutes();
	 	int sec=_date.getSeconds(); 
	 
	 	String ss_h=""+hour;
	 	String ss_m=""+min;
	 	String ss_s=""+sec;            
	 
	 	String ss="";
	 	// pad to two digits
	 	if(ss_h.length()==1) ss_h="0"+ss_h;
	 	ss+=ss_h+':';
	 	if(ss_m.length()==1) ss_m="0"+ss_m;	
	 	ss+=ss_m+':';
	 	if(ss_s.length()==1) ss_s="0"+ss_s;
	 	ss+=ss_s;

	 	return ss;
	}
	
	/**
	 * With deleteBlance true, spaces are stripped and the text is split on '/'; with false, it is
	 * split on '.' unchanged, and the parts are always day, month, year.
	 */
	static public Date GetDateFromString(String _date, boolean deleteBlance)		//true - delete, false - not delete		
		{		
		 Date d;
		 String ss1;
		 int i1,i2,vD,vM,vY;
		 int c = (!deleteBlance)? '.' : '/';
   		
		 if(deleteBlance)
		 	ss1=DelBlank(_date);
		 else
			ss1=_date;
			
		 i1= ss1.indexOf(c,0); 
		 i2= ss1.indexOf(c,i1+1);
		 if (i1!=-1 && i2!=-1)
		 {
			 try{
				 vD=new Integer(ss1.substring(0,i1)).intValue();
				 vM=new Integer(ss1.substring(i1+1,i2)).intValue();
				 vY=new Integer(ss1.substring(i2+1)).intValue();
			  // Rejects years before 1995, months outside 1 to 12, days outside 1 to 31 and
			  // February days above 29; other overflows, such as day 31 of a 30-day month, roll
			  // into the next month through the lenient Date constructor, and non-numeric parts
			  // give null.
			  if(vY<1995 || vM>12 || vM<=0  || vD>31 || vD<=0)
			  	d=null;
			  
			  else if(vM==2 && vD>29)
			  	d=null;
			  else			
			  	d=new Date(vY-1900,vM-1,vD);
			 }catch (NumberFormatException nfe) {d=null;}				
		}
		else
			d=null;
			
		return d;
	}

	// zip
		public static void zip(String _fromPath, String _fromName, String _toPath)
		{
		// Writes a single-entry zip at _toPath holding the bytes of _fromPath under the entry name
		// _fromName; errors are printed rather than thrown.
		final int BUFFER = 2048;               
		try
		{
		 	BufferedInputStream origin = null;          
		 	FileOutputStream dest = new FileOutputStream(_toPath);          
		 	ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));            
		 	byte data[] = new byte[BUFFER];

		 	String[] files= new String[1];
		 	files[0] = _fromPath;
    
		 	for(int i=0; i<files.length; i++)
		 	{
		  	FileInputStream fi = new FileInputStream(files[i]);
			origin = new BufferedInputStream(fi, BUFFER);            
			ZipEntry entry = new ZipEntry(_fromName);
			out.putNextEntry(entry);
			int count;            
			while((count = origin.read(data, 0, BUFFER)) != -1) 
			{
			out.write(data, 0, count);
			}
			origin.close();
		 	}
		 	out.close();
			}  
		 		catch(Exception ex) 
		 		{
		 			System.out.println("zip Exception e="+ex);
		 		}
		}		

		public static int[] getHashFromFile(String _path, WriteLogFile _log)
		{
            // Null comes back for a missing or empty file and after any error, which goes to _log
            // when one is given; otherwise the file is fed to HashMD4 in 2048-byte chunks and Get
            // fills four ints.
            int md[] = null;
            BufferedInputStream bis=null;
    		try
    		{
			  	File f = new File(_path);
			  	if(f.exists())
			  	{
			  		if((int)f.length()==0)
			  		{
			  			return md;
			  		}
			  		
			  		byte[] buf = new byte[2048];
			  		bis = new BufferedInputStream(new FileInputStream(f));
			  	
			      	HashMD4 h = new HashMD4(0);
			      	int len;

			  		while(true)
			  		{
		    			len = bis.read(buf,0,2048);
		    			if(len==-1)
		    				break;
		    			h.Step(buf,0,len);
			  		}
        
		  			md = new int[4];
		  			h.Get(md);
			  	}
    		}
    		catch(Exception e)
    		{
        		if(_log!=null)
        			_log.Write("getHashFromFile() e="+e);
        		md=null;
    		}
    		finally{
    			// Closes the stream on every path after it was opened, including errors, and
    			// ignores a failing close.
    			if(bis!=null)
    			{
    				try{
    				bis.close();}
    				catch(Exception ee){}
    			}
    		}
    		return md;
		}
	
}
