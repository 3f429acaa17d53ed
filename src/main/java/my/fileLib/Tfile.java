package my.fileLib;

import my.Vega.TConv;

/**
 * Holds text split into lines. pos is the index of the next line Read returns.
 */
public class Tfile 
{
	private String lines[]; //строки
	private int length; //длина всего буфера
	private int pos; //текущая позиция в буфере

	public int GetPos()
	{
		return pos;
	}
	
	public void SetPos(int P)
	{
		pos=P;
	}
	
	public void Reset()
	{
		SetPos(0);
	}
	
	public String Read()
	{
		if (lines==null)
		{
			return null;
		}
		if (pos>=lines.length)
		{
			return null;
		}
		String S=new String(lines[pos]);
		pos++;
		return S;
	}
	
	public void Err()throws Ierr
	{
		// pos is already past the last line read, so it is that line's 1-based number, or 1 if
		// nothing was read.
		throw new Ierr(pos>0?pos:1);
	}
	
	private int FindE(byte a[], int p0) //поиск конца строки
	{
		for(; p0<length; p0++)
		{
			if ((a[p0]==0x0D)||(a[p0]==0x0A))
			{
				break;
			}
		}
		return p0;
	}
	
	private int FindB(byte a[], int p0) //начало новой строки
	{
		// CR, LF or CR LF each count as one break. LF CR counts as two, which adds an empty line.
		if (p0<length&&a[p0]==0x0D)
		{
			p0++;
		}
		if (p0<length&&a[p0]==0x0A)
		{
			p0++;
		}
		return p0;
	}
	
	//загрузка файла из буфера
	private void Load(byte Buf[], int ofs, int BufSize)
	{
		int i;
		// Here length is an end index into Buf, not a count.
		length=BufSize+ofs;
		pos=0;
		lines=null;
		i=ofs;
		BufSize=0;
		for(;;)
		{
			if (i>=length)
			{
				break;
			}
			i=FindE(Buf, i);
			i=FindB(Buf, i);
			BufSize++;
		}
		// Empty input leaves lines null, so Read returns null at once.
		if (BufSize==0)
		{
			return;
		}
		lines=new String[BufSize];
		i=ofs;
		BufSize=0;
		for(;;)
		{
			if (i>=length)
			{
				break;
			}
			ofs=FindE(Buf, i);
			lines[BufSize++]=TConv.B2Strsp(Buf, i, ofs-i);
			i=FindB(Buf, ofs);
		}
	}
	
	//загрузка файла из строки
	private void Load(String SBuf)
	{
		int i, j, k;
		lines=null;
		pos=0;
		if (SBuf==null)
		{
			return;
		}
		if ((length=SBuf.length())==0)
		{
			return;
		}
		k=0;
		i=0;
		for(;;)
		{
			if (i>=length)
			{
				break;
			}
			j=SBuf.indexOf('\n', i); //нет перевода строки - будет -1
			if (j<0)
			{
				break;
			}
			k++; //к - кол-во строк
			i=j+1; //позиция начала след строки (мб = length)
		}
		// A trailing newline adds no empty last line. For example, "a\nb" and "a\nb\n" both give 2
		// lines.
		lines=new String[i<length?k+1:k]; //если позиция начала сл строки не перескочила размер массива
		i=0;
		k=0;
		for(;;)
		{
			if (i>=length)
			{
				break;
			}
			j=SBuf.indexOf('\n', i);
			if (j<0)
			{
				lines[k]=SBuf.substring(i);
				break;
			}
			// A CR right before LF is dropped; a CR anywhere else stays in the line.
			int next=j+1; j-=j>i&&SBuf.charAt(j-1)=='\r'?1:0;
			lines[k++]=SBuf.substring(i, j);
			i=next;
		}
	}
	/**
	 * Tfile(byte[] Buf, int 0, int Byf.length)
	 */
	public Tfile(byte Buf[])
	{
		Load(Buf, 0, Buf.length);
	}
	
	public Tfile(byte Buf[], int ofs, int BufSize)
	{
		Load(Buf, ofs, BufSize);
	}
	
	public Tfile(String S)
	{
		Load(S);
	}
}
