package my.fileLib;

/**
 * Инишная ошибка. В конструкторе Lnum устанавливается номера строки, на
 * которой произошла ошибка, если номер строки неизвестен - устанавливается в -1
 * 
 *
 */
public class Ierr extends Exception {
	/**
	 * номер строки, на которой произошла ошибка, если номер строки неизвестен -
	 * устанавливается в -1
	 */
	public int Lnum; 
	/**
	 * переменная, при нехватке значения переменной
	 */
	public String Var; 
	/**
	 * секция, при нехватке значения переменной
	 */
	public String Sec; 

	/**
	 * Lnum = -1
	 */
	public Ierr() 
	{ 
		Lnum = -1; 
		Var=""; 
		Sec=""; 
	}

	/**
	 * 
	 * @param line - номер строки, на которой произошла ошибка, если номер строки
	 *            неизвестен - надо задать в -1
	 */
	public Ierr(int line) 
	{ 
		Lnum = line; 
		Var=""; 
		Sec=""; 
	}

	/**
	 * Ошибка нехватки значения переменной
	 * @param S - секция
	 * @param V - переменная
	 */
	public Ierr(String S, String V) 
	{ 
		// Lnum 0 marks a missing-variable error, apart from -1 for an unknown line.
		Lnum = 0; 
		Sec = S; 
		Var=V; 
	}
}
