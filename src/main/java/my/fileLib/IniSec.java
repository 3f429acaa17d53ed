package my.fileLib;

/**
 * Секция описывается переменными
 */
public class IniSec 
{
	/**
	 * Имя секции
	 */
	public String Name; 
	/**
	 * массив переменных
	 */
	public IniVar Var[]; 
	/**
	 * номер строки, с которой открывается секция
	 */
	protected int lineNumber; 
	/**
	 *номер переменной, над которой произошла ошибка
	 */
	protected int lastVar; 
	/**
	 * создается объект инишной секции по имени и номеру строки
	 * @param S - секция
	 * @param L - номер строки
	 */
	public IniSec(String S, int L)
	{
		Name=S;
		Var=null;
		lineNumber=L;
		lastVar=-1;
	}
	/**
	 * выбрасывает ошибку Ierr на теущей секции
	 * @throws Ierr - ошибка
	 */
	public void Err()throws Ierr
	{
		throw new Ierr(lineNumber);
	}
	/**
	 * точная ошибка на текущей переменной секции или на секции в целом
	 * @throws Ierr
	 */
	public void ErrL()throws Ierr
	{
		// lastVar comes from the latest GetVal0 lookup. At -1 the error carries the section's line
		// instead.
		if (lastVar>=0)
		{
			Var[lastVar].Err();
		}
		else
		{
			Err();
		}
	}
	/**
	 *  
	 * @param S - имя переменной
	 * @return - индекс найденной переменной или -1 иначе
	 */
	protected int FindVar(String S)
	{
		int i;
		if (Var==null)
		{
			return -1;
		}
		for(i=0; i<Var.length; i++)
		{
			if (Var[i]==null)
			{
				break;
			}
			if (Var[i].Name.equals(S))
			{
				return i;
			}
		}
		return -1;
	}
	/**
	 * 
	 * @return возвращает длину массива переменных текущей секции
	 */
	public int GetNumVar()
	{
		return Var!=null?Var.length:0;
	}
	/**
	 * 
	 * @param S - переменная 
	 * @return значение заданной переменной или null иначе
	 */
	public String GetVal0(String S)
	{
		// Each lookup records its index, so a following ErrL points at this variable, or at the
		// section on a miss.
		lastVar=FindVar(S);
		return lastVar>=0?Var[lastVar].Val:null;
	}
	/**
	 * 
	 * @param S - - переменная
	 * @return значение переменной или пустая строка, если ее нет
	 */
	public String GetVal(String S)throws Ierr
	{
		// Unlike IniFile.GetVal, a missing variable yields "" instead of Ierr.
		String S0=GetVal0(S);
		if (S0==null)
		{
			return "";
		}
		return S0;
	}
}
