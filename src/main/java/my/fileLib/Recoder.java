/*
 * Converts bytes between three single-byte code pages held as columns of codeTable, optionally
 * guessing the source page first. recode picks the source, through GetCodeTab for codes 10 and up,
 * then maps every byte with recode1; GetCodeTab scores page pairs with CmpTab, which counts bytes
 * IsInTab places in one page but not the other.
 */
package my.fileLib;

public class Recoder 
{
	/**
	 * Column index is the page id: row 0 starts a 0x30-wide block, row 1 a 0x10-wide block, rows 2
	 * to 10 are single chars.
	 */
	static final int codeTable[][]={
		{0x80, 0x80, 	0xC0},
		{0xE0, 0xE0, 	0xF0},
		{0xF0, 0xF0, 	0xA8},
		{0xF2, 0xF4, 	0xAA},
		{0xF4, 0xF8, 	0xAF},
		{ 'I', 0xF6, 	0xB2},
		{ 'i', 0xF7, 	0xB3},
		{0xF1, 0xF1, 	0xB8},
		{0xFC, 0xFC, 	0xB9},
		{0xF3, 0xF5, 	0xBA},
		{0xF5, 0xF9, 	0xBF},

	};

	static boolean IsInTab(byte c, int id)
	{
		int c0=c&0xFF;
		int d;
		
		//граница сплошной области russian 
		d=c0-codeTable[0][id];
		if(d>=0&&d<0x30)
		{
			return true;
		}
		
		//граница второй сплошной области
		d=c0-codeTable[1][id];
		if(d>=0&&d<0x10)
		{
			return true;
		}
		
		for(int i=2;i<11;i++)
		{
			//если символ есть в данной таблице и меньше 0x80,
			//то он не может быть разделяющим
			if(c0==codeTable[i][id]&&c0>=0x80)
			{
				return true;
			}
		}
		return false;
	}

	static int CmpTab(byte Buf[], int BufSize, int id1, int id2) //процент разного
	{
		int num1=0, num2=0, i;
		for(i=0; i<BufSize; i++)
		{
			boolean b1=IsInTab(Buf[i], id1);
			boolean b2=IsInTab(Buf[i], id2);
			if (b1&&b2==false)
			{
				num1++;
			}
			if (b1==false&&b2)
			{
				num2++;
			}
		}
		// Ranges -100 to 100: 30 bytes only in id1 and 10 only in id2 give 100*20/40 = 50.
		return num1+num2!=0? 100*(num1-num2)/(num1+num2) : 0;
	}
	
	static int GetCodeTab(byte Buf[], int BufSize, int Code) //определение таблицы
	{
		int tab[][]=new int[3][3];
		int i, j, Max, Max_i;
		for(i=0; i<3; i++)
		{
			for(j=0; j<3; j++)
			{
				if(i==j)
				{
					tab[i][j]=0;
				}
				else
				{
					if(i>j)
					{
						tab[i][j]=-tab[j][i];
					}
					else
					{
						tab[i][j]=CmpTab(Buf, BufSize, i, j);
					}
				}
			}
		}
		Max_i=0;
		Max=-200;
		for(i=0; i<3; i++)
		{
			j=0;
			for(int k=0; k<3; k++)
			{
				j+=tab[i][k];
			}
			if (j>Max)
			{
				Max=j;
				Max_i=i;
			}
		}
		// Row sums lie in -200..200; the test holds only when Max is at least 100, otherwise the
		// default page Code is kept.
		return (200-Max)/2<=50? Max_i : Code;
	}
	
	
	static byte recode1(byte c, int dst, int src) //перекодировка 1 символа
	{
		int c0=c&0xFF;
		int d;
		
		d=c0-codeTable[0][src];
		if(d>=0&&d<0x30)
		{
			return (byte) (codeTable[0][dst]+d);
		}
		
		d=c0-codeTable[1][src];
		if(d>=0&&d<0x10)
		{
			return (byte) (codeTable[1][dst]+d);
		}
		for(int i=2;i<11;i++)
		{
			if(c0==codeTable[i][src])
			{
				return (byte) codeTable[i][dst];
			}
		}
		return c;
	}
	
	public static void recode(byte[] Buf, int BufSize, int dstCodePage, int srcCodePage)
	{ //перекодировка
		
		//коды от 10 - автоопределение, остаток - таблица по умолчанию
		if(srcCodePage>=10)
		{
			srcCodePage-=10;
			srcCodePage=GetCodeTab(Buf, BufSize, srcCodePage);
		}
		if(srcCodePage!=dstCodePage)
		{ 
			for(int i=0; i<BufSize; i++)
			{
				Buf[i]=recode1(Buf[i], dstCodePage, srcCodePage);
			}
		}
	}
}
