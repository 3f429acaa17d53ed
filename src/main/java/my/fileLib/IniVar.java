package my.fileLib;

/**
 * Переменная инишной секции
 */
public class IniVar 
{
	/**
	 * имя переменной
	 */
	public String Name; 
	/**
	 * значение пеменной
	 */
	public String Val; 
	/**
	 * номер лтроки, в которой описана переменная
	 */
	protected int lineNumber; 
	/**
	 * создает объект инишной переменной
	 * @param N - переменная
	 * @param V - значение
	 * @param L - номер строки
	 */
	protected IniVar(String N, String V, int L)
	{
		Name=N;
		Val=V;
		lineNumber=L;
	}
	/**
	 * выбрасывает ошибку Ierr на текущей переменной
	 * @throws Ierr - ошибка Ierr
	 */
	public void Err()throws Ierr
	{
		// The error carries the line number recorded when the variable was parsed.
		throw new Ierr(lineNumber);
	}
}
