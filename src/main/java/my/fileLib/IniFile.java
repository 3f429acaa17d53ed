package my.fileLib;

/**
 * Parses INI text into sections. Variables before the first [header] go into an unnamed section ""
 * at index 0.
 */
public class IniFile 
{
	/**
	 * массив секций
	 */
	public IniSec Sec[];  
	/**
	 * номер секции текущего вызова
	 */
	private int lastSection; 
	
	/**
	 * является ли s идентификатором
	 * @param s - проверяемая строка
	 * @return - true - идентификатор, false - нет
	 */
	static boolean isName(String s)
	{
		// Only the empty string is rejected; any other characters count as a name.
		return s.length()!=0;
	}

	/**
	 * читает следующую строку из файла без комментариев
	 * @param F - файл
	 * @return - следующая строка
	 */
	static String NewLine(Tfile F)
	{
		for(;;)
		{
			String S=F.Read();
			if (S==null)
			{
				return null;
			}
			S=S.trim();
			if(S.length()<=0)
			{
				continue;
			}
			// Lines starting with ';' or '*' are comments. Blank lines are skipped before this
			// check.
			switch(S.charAt(0))
			{
				case ';':
				{
					continue;
				}
				case '*':
				{
					continue;
				}
				default:
				{
					return S;
				}
			}
		}
	}
	/**
	 * пишет номер строки по номеру секции и номеру переменной
	 * @throws Ierr - ошибка
	 *
	 */
	public void ErrL()throws Ierr
	{
		// Reports on the section of the latest GetVal0 lookup; a section not found gives line -1.
		if (lastSection<0)
		{
			throw new Ierr();
		}
		Sec[lastSection].ErrL();
	}
	/**
	 * возвращает номер секции, когд определена или -1 иначе
	 * @param S - секция
	 * @return - номер секции, когд определена или -1 иначе
	 */
	protected int FindSec(String S)
	{
		int i;
		if (Sec==null)
		{
			return -1;
		}
		// Stops at the first null slot, so sections not yet built during Load are not searched.
		for(i=0; i<Sec.length; i++)
		{
			if (Sec[i]==null)
			{
				break;
			}
			if (Sec[i].Name.equals(S))
			{
				return i;
			}
		}
		return -1;
	}
	/**
	 * есть ли в файле секция
	 * @return - true - есть, false - нет
	 */
	public boolean Exist()
	{
		return Sec!=null;
	}
	/**
	 * количество секций
	 * @return -
	 */
	public int GetNumSec()
	{
		return Sec!=null?Sec.length:0;
	}
	/**
	 * по имени секции
	 * @param S - имя секции
	 * @return - найденная секция или null иначе
	 */
	public IniSec GetSec(String S)
	{
		int i=FindSec(S);
		return i>=0?Sec[i]:null;
	}
	/**
	 * значение переменной
	 * @param S - секция
	 * @param V - переменная
	 * @return - значение или null иначе
	 */
	public String GetVal0(String S, String V)
	{
		int i=lastSection=FindSec(S);
		return i>=0?Sec[i].GetVal0(V):null;
	}
	/**
	 * 
	 * @param S - секция
	 * @param V - переменная
	 * @return - значение, если отстутствует - ошибка Ierr
	 * @throws Ierr - ошибка нехватки значения переменной
	 */
	public String GetVal(String S, String V)throws Ierr
	{
		String S0=GetVal0(S, V);
		if (S0==null)
		{
			throw new Ierr(S, V);
		}
		return S0;
	}
	/**
	 * загрузка файла
	 * @param F - файл
	 * @throws Ierr - ошибка
	 */
	private void Load(Tfile F)throws Ierr
	{
		// The first pass counts one leading unnamed section plus one per '[' line. For example,
		// two headers give an array of 3.
		int ns=1;
		int i, j;
		int k;
		int bn;
		String S;
		for(;;)
		{
			S=NewLine(F); //начало новой строки
			if (S==null)
			{
				break;
			}
			if (S.charAt(0)=='[')
			{
				ns++;
			}
		}
		Sec=new IniSec[ns];
		Sec[lastSection=0]=new IniSec("", 1);
		ns=0;
		F.Reset(); //начальные установки файла
		for(;;)
		{
			// Position just past the previous header, or 0 at the start. Variables are reread from
			// here.
			bn=F.GetPos(); //строка, на которой обнаружена секция
			k=0;
			for(;;)
			{
				S=NewLine(F);
				if (S==null)
				{
					break;
				}
				if (S.charAt(0)=='[')
				{
					break;
				}
				k++; //k - количество переменных в текущей секции
			}
			//если выше k==0, значит, была определена секция, но ее переменные
			//могут читаться в блоке анализа имени новой секции
			if (k!=0) //определение последней секции
			{
				Sec[ns].Var=new IniVar[k];
				F.SetPos(bn); //восстановление позиции для считывания переменных
				for(i=0; i<k; i++) //цикл по переменным в файле
				{
					S=NewLine(F); //очередная строка, m.b. = null
					if( S==null)
					{
						// F.Err always throws, so the checks below never run on a rejected line.
						F.Err();
					}
					if(S.charAt(0)=='[')
					{
						F.Err();
					}
					j=S.indexOf('='); //разделитель. m.b. <0
					if(j<0)
					{
						F.Err();
					}
					String V=S.substring(0, j).trim();
					if(IniFile.isName(V)==false)
					{
						F.Err();
					}
					// A duplicate name within a section is rejected; only the slots filled so far
					// are compared.
					if(Sec[ns].FindVar(V)>=0)
					{
						F.Err();
					}
					// Read has already advanced, so GetPos is the 1-based number of this line,
					// counting comment lines.
					Sec[ns].Var[i]=new IniVar(V, S.substring(j+1).trim(), F.GetPos());
				}
				// Rereads the header that ended the count, or null at end of text.
				S=NewLine(F);	
			}
			if(S==null)
			{
				break;
			}
			if(S.charAt(0)!='[')
			{
				F.Err();
			}
			// A header must begin with '[' and end with ']'. Its trimmed name must be non-empty
			// and unique, so "[]" is rejected.
			k=S.length()-1;
			if(S.charAt(k)!=']')
			{
				F.Err();
			}
			String Nsec=S.substring(1, k).trim();
			if(IniFile.isName(Nsec)==false)
			{
				F.Err();
			}
			if(FindSec(Nsec)>=0)
			{
				F.Err();
			}
			Sec[++ns]=new IniSec(Nsec, F.GetPos());
		}
	}
	/**
	 * Load(new Tfile(data, ofs, len))
	 * @param data - данные
	 * @param ofs - 
	 * @param len - кол-во байт
	 * @throws Ierr - ошибка в строке файла
	 */
	public void Load(byte[] data, int ofs, int len)throws Ierr
	{
		Load(new Tfile(data, ofs, len));
	}
	/**
	 * Load(new Tfile(File))
	 * @param File - текст инишного файла
	 * @throws Ierr - ошибка в строке файла
	 */
	public void Load(String File)throws Ierr
	{
		Load(new Tfile(File));
	}
	/**
	 * 
	 * @param data - загружаемые данные
	 * @param ofs - смещение начала данных
	 * @param len - кол-во байт
	 * @throws Ierr
	 */
	public IniFile(byte[] data, int ofs, int len)throws Ierr
	{
		Load(data, ofs, len);
	}
	/**
	 * 
	 * @param file - текст инишного файла
	 * @param size - не используется
	 * @throws Ierr - ошибка в строке файла
	 */
	public IniFile(String file, int size)throws Ierr
	{
		// size is ignored.
		Load(file);
	}
}
