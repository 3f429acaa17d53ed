/*
 * Shared static session state and helpers for an Android banking client, which subclassing
 * activities read and modify directly: the transport SR, the request object RQ, the config cfg,
 * user info UI, the identifier Id, document arrays and table-selection flags. registerModel sends
 * a device "model" packet when the stored send date is missing or over 30 days old, then resets SR
 * to packet type 105. storeAccountsInConfig mirrors each account's sum, date, OKPO, account text
 * and owner into cfg and saves only when something changed. checkFileForLoad downloads a reference
 * file through checkDopSprav, comparing MD4 hashes first when a local copy exists. SetTable turns
 * DocumentV arrays into string rows for three views, using All7Signs for signatures above the
 * third and StarsMas for row stars.
 */
package my.pack34;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.Menu;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import my.Request.Request;
import my.Request.SendRecv;
import my.Vega.DocumentV;
import my.Vega.HashMD4;
import my.Vega.MailFile;
import my.Vega.MailInfo;
import my.Vega.SKInfo;
import my.Vega.TConv;
import my.Vega.UserInfo;
import my.Vega.Vega;
import my.Vega.Verr;
import my.Vega._VDate;

import ua.jalnedex.nokk.cb.presentation.view.activity.ExchangesRateActivity;
import ua.jalnedex.nokk.cb.presentation.view.custom.TwoDatePickerRetainingDateFragment;

public class Resources extends Activity {

	/**
	 * Shared transport: registerModel and DeleteMailFile change its vers and TypeOfPackage fields
	 * before sending, so every later transfer uses whatever was set last.
	 */
	protected static SendRecv SR;
	public static WriteLogFile wLog;
	/**
	 * Root folder that getKeyList scans for secret key files.
	 */
	public static String WDir = "/sdcard/BankOnline/";// папка с секр.
														// ключ.
	protected static Vega V;
	public static UserInfo UI; // user info
	protected static Conv convert;
	protected static DocumentV[] WaitingDocs; // ожидающие документы
	protected static DocumentV[] DelDocs; // отложенные документьі
	protected static DocumentV[] SendDocs;
	protected static MailInfo[] MailList;
	protected static MailFile MailFile;
	protected static SKInfo SKI;
	public static MyCFG cfg;
	protected static KeyOwnerInfo ownerInfo;
	protected static int[] mImg;

	public static Request RQ;// запросы на сервер

	protected static String platform = "";
	/**
	 * One star flag per row of the Stars table, indexed by row; SetTable reallocates it, clearing
	 * every star, when it is shorter than the document array, and SetStarOnTable toggles the entry
	 * at position.
	 */
	protected static boolean[] StarsMas;

	/**
	 * Passed as the first argument to every RQ request and to V.CheckSK.
	 */
	public static byte[] Id;
	protected static int nSign = -1;

	protected static final int cmdExit = Menu.FIRST + 6;

	protected static String perehod;
	protected static int command;
	/**
	 * Row index that SetStarOnTable toggles; it must lie within StarsMas.
	 */
	protected static int position;
	protected static int BufCommand2 = -1;
	protected static long connectTimeRezult;
	protected static long connectTime;
	protected static long TimeInMilS;

	protected static String connectTimeInString = "";

	protected static Calendar tfDate1;
	protected static Calendar tfDate2;

	protected static String tfKey = "";
	protected static String tfPassword = "";

	protected static boolean is_loading;

	/* списки для автодополнения в поле МФО и Назва банка */
	protected static Vector MFO_buffer = new Vector();
	protected static Vector Bank_buffer = new Vector();

	/**
	 * регистрация устройства на сервере, раз в месяц
	 */
	public static void registerModel(boolean save) {
		try {
			// A null parse result forces registration now.
			java.util.Date lastSent = UT.GetDateFromString(
					cfg.DataSendModel, true);
			// 30 days is 2,592,000,000 ms, above the int maximum of 2,147,483,647, so the factors
			// are long to keep the product from overflowing.
			if (lastSent == null
					|| lastSent.getTime() + (30L * 24L * 3600L * 1000L) < System
							.currentTimeMillis()) {
				SR.vers = "platform=" + "Android" + "model="
						+ platform;
				SR.TypeOfPackage = 100; // указатель какой тип пакета будет
										// обрабатываться.
				SR.Transfer("model".getBytes(), 5);

				// The date is stored only after Transfer returns without throwing, so a failed
				// send is retried on the next call.
				cfg.DataSendModel = UT.Date(new _VDate());
				wLog.Write("registerModel() Ok!");
				System.out.println("registerModel() Ok!!!!!!!!!!!!!!!!!!!!!!!!1");
				// When save is false the new date stays only in memory until some later saveConfig.
				if (save)
					cfg.saveConfig();
			}
		} catch (Exception ex) {
			// Every failure, parse or transfer, is only logged; the method never throws to its
			// caller.
			wLog.Write("registerModel() e=" + ex);
			System.out.println("registerModel() e=" + ex);
		}

		// Runs on both paths, so later requests go out with packet type 105 and an empty version
		// string.
		SR.vers = ""; // убираем.
		SR.TypeOfPackage = 105; // указатель какой тип пакета будет
								// обрабатываться.
	}

	/**
	 * Протоколирование сумм и "даты на которую была получена сумма" в
	 * конфигурационном файле
	 */
	protected static void storeAccountsInConfig(int mode, int m) {

		// Values are stored per certificate number and account index i, so each key keeps its own
		// snapshot of UI.A; mode and m are not read.
		int num_acc_sk = cfg.getNumCurrentSK();// номер сохраненного/выбранного
												// сертификата

		boolean flagParse = false;
		// flagParse is never reset inside the loop, so after the first change every later account
		// also has its date rewritten.
		for (int i = 0; i < UI.A.length; i++) {

			String Summa = convert.SumConv(UI.A[i].Summa);

			// An empty stored sum, or one different from the formatted current sum, is replaced.
			if ("".equals(cfg.getSumAccFor(num_acc_sk, i))// нет сохраненной
															// суммы
					|| (!cfg.getSumAccFor(num_acc_sk, i).equals(Summa))) {
				cfg.setSumAccFor(Summa, num_acc_sk, i);
				flagParse = true;
			}

			if ("".equals(cfg.getDateForSumAcc(num_acc_sk, i))// нет сохраненной
																// даты на
																// которую была
																// получена
																// сумма
					|| (flagParse)) {

				// на сервере нет даты на которую была получена сумма -> ставим
				// текущую
				String SummaTime = UI.A[i].SumTime.toString().trim();
				// A SumTime beginning with '/' counts as no date and is replaced by the local date
				// and time joined by a space.
				if (SummaTime.charAt(0) != '/')
					cfg.setDateForSumAcc(SummaTime, num_acc_sk, i);
				else {

					StringBuilder _date = new StringBuilder();

					_date.append(UT.Date(new _VDate()));
					_date.append(" ");
					_date.append(UT.Time(null, true));

					cfg.setDateForSumAcc(_date.toString(), num_acc_sk, i);
				}

				flagParse = true;
			}

			// okpo
			String Okpo = UI.A[i].Okpo;
			if (!cfg.getAccOKPO(num_acc_sk, i).equals(Okpo)) {
				cfg.setAccOKPO(Okpo, num_acc_sk, i);
				flagParse = true;
			}

			// The account text is the IBAN followed by currency and sub-account, e.g. IBAN "X",
			// Val "980", Sub "1" gives "X (980) 1"; a blank IBAN falls back to Acc.Acc. The same
			// expression is built again for the setter.
			if (!cfg.getAccFor(num_acc_sk, i).equals(
					((UI.A[i].Iban.trim().isEmpty() ? UI.A[i].Acc.Acc
							: UI.A[i].Iban.trim() + " ("
									+ UI.A[i].Acc.Val + ") "
									+ UI.A[i].Acc.Sub).trim()))) {
				cfg.setAccFor(
						((UI.A[i].Iban.trim().isEmpty() ? UI.A[i].Acc.Acc
								: UI.A[i].Iban.trim() + " ("
										+ UI.A[i].Acc.Val + ") "
										+ UI.A[i].Acc.Sub).trim()),
						num_acc_sk, i);
				flagParse = true;
			}

			if (!cfg.getAccOwner(num_acc_sk, i).equals(UI.A[i].CliName)) {
				cfg.setAccOwner(UI.A[i].CliName, num_acc_sk, i);
				flagParse = true;
			}

		}
		// The config is written once at the end, and only when a value changed.
		if (flagParse)
			cfg.saveConfig();
	}

	/**
	 * Only nError, title (for code 1000) and context shape the dialog; waiting, length and
	 * full_transposition are not read. Unknown codes show the generic text plus the number, e.g.
	 * 42 gives "... 42!". The OK button has no listener, so it only dismisses.
	 */
	public static void showAlert(int nError, String title, boolean waiting,
			int length, boolean full_transposition, Context context) {
		AlertDialog.Builder ab = new AlertDialog.Builder(context);
		switch (nError) {

		// Code 1000 shows the caller's text as is.
		case 1000: {
			ab.setMessage(title);
			break;
		}
		case 100: {// недостаток ресурсов
			ab.setMessage(context.getString(R.string.no_free_memory) + "\n"
					+ context.getString(R.string.free_up_resources_and_try_again));
			break;
		}
		case 9: {
			ab.setMessage(context.getString(R.string.incorrect_password));
			break;
		}
		case 13: {
			ab.setMessage(context.getString(R.string.directory_does_not_contain_keys));
			break;
		}
		case 207: {
			ab.setMessage(context.getString(R.string.password_field_is_empty));
			break;
		}
		case 208: {
			ab.setMessage(context.getString(R.string.no_access_rights) + " "
					+ context.getString(R.string.contact_bank_support));
			break;
		}
		case 35: {
			ab.setMessage(context.getString(R.string.password_can_not_be_less_than_6_characters));
			break;
		}
		case 36: {
			ab.setMessage(context.getString(R.string.error_re_typing));
			break;
		}
		case 33: {
			ab.setMessage(context.getString(R.string.no_signature_rights) + "!");
			break;
		}
		case 38: {
			ab.setMessage(context.getString(R.string.the_field_must_be_completely_filled_32_characters));
			break;
		}
		case 141: {
			ab.setMessage(context.getString(R.string.the_operation_is_not_completed_successfully));
			break;
		}
		case 110: {
			ab.setMessage(context.getString(R.string.not_all_fields_are_filled_in) + "!");
			break;
		}

		default: {
			ab.setMessage(context.getString(R.string.uncertain_error) + " "
					+ Integer.toString(nError) + "!");
			break;
		}

		}//switch (nError)

		ab.setPositiveButton(context.getString(R.string.ok), null);
		ab.show();

	}

	/**
	 * получить названия всех секретных ключей
	 */
	protected static String[] getKeyList(String findDirName) {
		// A name qualifies when it is exactly 12 characters ending in ".key" in any case; "*" or
		// "" keeps every such name, otherwise characters 2 to 5 must equal findDirName, e.g.
		// "ab1234cd.key" matches "1234".
		ArrayList listKey = new ArrayList();
		try {
			File file = new File(WDir);

			// A missing folder gives null rather than an empty array.
			if (!file.exists())
				return null;

			// If WDir is not a readable directory, list() returns null, Arrays.asList throws, the
			// catch swallows it and the method returns null.
			List<String> lstFile = Arrays.asList(file.list());

			for (Object currNameObject : lstFile) {
				String current_name = currNameObject.toString();

				if (current_name.length() == 12
						&& ".key".equalsIgnoreCase(current_name.substring(
								current_name.length() - 4, current_name.length()))) {

					if ("*".equals(findDirName))
						listKey.add(current_name);
					else if ("".equals(findDirName)
							|| (current_name.substring(2, 6).equalsIgnoreCase(findDirName)))
						listKey.add(current_name);

				}
			}
		} catch (Exception ex) {
		}

		// An empty result also comes back as null, so callers must check for null.
		return getListFromArray(listKey);
	}

	protected static String[] getListFromArray(ArrayList list) {

		// Returns null, not an empty array, for an empty list.
		if (list.size() == 0)
			return null;

		String[] str = new String[list.size()];
		for (int i = 0; i < list.size(); i++)
			str[i] = list.get(i).toString();

		return str;

	}

	protected static void checkFileForLoad(String fileName, String wdirRoot) {

		// Hashes are compared only when a local copy exists; otherwise the file is downloaded
		// unconditionally. The boolean from checkDopSprav is discarded.
		if (new File(wdirRoot + "/" + fileName).exists()) {
			checkDopSprav(fileName, wdirRoot, true);
		} else
			checkDopSprav(fileName, wdirRoot, false);

	}

	/**
	 * Загрузка с сервера не пользовательских справочников
	 */
	private static boolean checkDopSprav(String fileName, String wdirRoot,
			boolean testHashes) {

		try {
			// With UI.Version below 146 nothing is requested and the result is false.
			if (UI.Version >= 146) {

				String full_name = wdirRoot + "/" + fileName;

				if (testHashes) {

					// A null local hash, from an empty or unreadable file, skips the comparison
					// and goes straight to download.
					int[] hash = getHashFromFile(full_name); // прочитаем хэш с
																// файла
					if (hash != null) {
						// When V.CmpHash returns false the method returns false and nothing is
						// downloaded; only a true result continues to the download.
						int serverHash[] = RQ.R_GetHashEx(Id, fileName);// прочитаем хэш
																// с сервера
						if (!V.CmpHash(hash, serverHash))
							return false;
					}
				}

				// A response of 16 bytes or fewer is treated as no file: the local copy stays and
				// the result is still true.
				byte[] fromServ = RQ.R_GetFileEx(Id, fileName, 2);

				// если пришел файл.
				if (fromServ.length > 16)
					if (!createFileFromData(full_name, fromServ))
						return false;
			} else
				return false;
		} catch (Verr ex) {
			// Verr failures return false silently; other exceptions are logged first.
			return false;
		} // ошибка
		catch (Exception e) {
			wLog.Write("2 name=" + fileName + " Error checkDopSprav() Exception e=" + e.toString());
			return false;
		}

		return true;
	}

	/**
	 * создаем файл
	 */
	private static boolean createFileFromData(String full_name, byte[] fromServ) {

		// Missing parent folders are created first. The trailing 16 bytes are dropped, so a
		// 1040-byte response yields a 1024-byte file.
		File _file = new File(full_name);
		File parentFolder = _file.getParentFile();
		if (parentFolder != null && !parentFolder.exists())
			parentFolder.mkdirs();

		boolean f = true;
		BufferedOutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream((full_name)));
		} catch (FileNotFoundException ed) {
			f = false;
		}

		if (out != null) {
			try {

				// последние 16 байт не пишутся в файл
				out.write(fromServ, 0, fromServ.length - 16);
			} catch (IOException e) {
				return false;
			} finally { // закрываем поток
				try {
					// Closing flushes the buffered bytes; a failure here is ignored and the method
					// still returns true.
					out.close();
				} catch (IOException e) {
				}
			}
		}

		return f;
	}

	/**
	 * получить хэш файла
	 */
	public static int[] getHashFromFile(String fullNameFIle) {

		int hash[] = null;

		BufferedInputStream input = null;
		try {
			File sourceFile = new File(fullNameFIle);

			if (sourceFile.exists()) { // if yes

				// A zero-length file returns null, which checkDopSprav treats as having no local
				// hash.
				int filesize = (int) sourceFile.length();
				if (filesize == 0)
					return null;

				byte[] buff = new byte[2048];

				input = new BufferedInputStream(new FileInputStream(sourceFile));

				// The file is read in chunks of up to 2048 bytes, each fed to the MD4 state with
				// its exact byte count; the digest is taken as four ints.
				HashMD4 TempHash = new HashMD4(0);

				int size = 0;
				while ((size = input.read(buff, 0, 2048)) != -1)
					TempHash.Step(buff, 0, size);

				hash = new int[4];
				TempHash.Get(hash);

			}

		} catch (Exception e) {
			// Any read failure also yields null.
			hash = null;
		} finally {

			if (input != null)
				try {
					input.close();
				} catch (Exception ef) {
				}
		}

		return hash;
	}

	protected static boolean DeleteMailFile(MailInfo MI) {
		// The default packet type is set before the request. The result is true only if R_DelMail
		// returns without throwing; Verr, other Exceptions and Errors are logged and give false.
		SR.TypeOfPackage = 105; // указатель какой тип пакета будет
								// обрабатываться.
		boolean f = false;
		try {
			RQ.R_DelMail(Id, MI);
			f = true;
		} catch (Verr er) {
			wLog.Write("DeleteMailFile E=" + VegaErrorSt(er));
		} catch (Exception ex) {
			wLog.Write("DeleteMailFile e=" + ex.toString());
		} catch (Error _err) {
			wLog.Write("DeleteMailFile er=" + _err.toString());
		}

		return f;
	}

	public static String VegaErrorSt(Verr t) {
		if (t == null)
			return "null";

		// The low 12 bits are the code and the rest, shifted unsigned, the high part, e.g. V_Err
		// 0x2005 with Db_Err 0 gives "VegaErrorSt c=5/2/0".
		int code = t.V_Err & 0xfff;
		int high = t.V_Err >>> 12;
		int db = t.Db_Err;

		System.out.println("VegaErrorSt c=" + code + "/" + high + "/" + db);
		return "VegaErrorSt c=" + code + "/" + high + "/" + db;
	}

	public static void clearUserSessionData() {
		// Clears the user info and the dates and rates held statically by the date picker fragment
		// and the exchange-rate activity, so the next session starts without them.
		UI = null;
		TwoDatePickerRetainingDateFragment.setDatePickerStartSavedDate(null);
		TwoDatePickerRetainingDateFragment.setDatePickerEndSavedDate(null);
		ExchangesRateActivity.setLastLoadedDate(null);
		ExchangesRateActivity.setLastSelectedDate(null);

		ExchangesRateActivity.setRatesWithTheNewestDate(null);
		ExchangesRateActivity.setRightCurrenciesName(null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * метод формирует таблицу из полученных данных(value) в зависимости от
	 * параметра view: 0-таблица документов Stars, 1-история выписки,
	 * 2-история платежей (columns-количество колонок в таблице)
	 **/
	protected String[][] SetTable(DocumentV value[], int view, int columns) {

		// A view outside 0 to 2 returns null. Each row needs enough columns: view 0 writes indexes
		// 0 to 10, view 1 0 to 7, view 2 0 to 8.
		String[][] vars = null;// имя возвращ. массива

		switch (view) {

		case 0: {// Таблица с документами Stars
			vars = new String[value.length][columns];
			// заполнение столбцов таблицы
			for (int i = 0; i < value.length; i++) {

				String ps = ""; // переменная для хранения всех подписей
				int k = 0;

				// The signature count comes from the currently selected account, not from each
				// document.
				short NSign = UI.A[cfg
						.getNumCurrentAcc()].NSign;

				while (k < NSign) {

					// Signatures 1 to 3, or all of them when NSign is 4 or less, are checked with
					// IsSigned; later ones use All7Signs. Each adds "n " or two spaces so columns
					// stay aligned, e.g. signatures 1 and 3 of 3 give "1   3 ".
					if (k < 3 || NSign <= 4) {
						int z = k + 1;
						if (value[i].IsSigned(z) != null)

							ps = ps + (z) + " ";
						else
							ps = ps + "  ";
					} else {
						if (!All7Signs(value[i], k + 1))
							ps = ps + "  ";
						else
							ps = ps + (k + 1) + " ";
					}
					k++;
				}

				String note = null;
				// A status outside 1 to 5 leaves note null.
				switch (value[i].Status()) {
				case 1:
					note = getString(R.string.transferred_to_the_bank);
					break;
				case 2:
					note = getString(R.string.in_posting);
					break;
				case 3:
					note = getString(R.string.deferred);
					break;
				case 4:
					note = getString(R.string.removed);
					break;
				case 5:
					note = getString(R.string.carried_out);
					break;
				}

				String day = "";
				String month = "";
				String year = "";
				if (value[i].TimeDoc[0] != null) {// день, месяц, год

					day = String.valueOf(value[i].TimeDoc[0].GetDay());
					month = String.valueOf(value[i].TimeDoc[0].GetMonth());
					year = String.valueOf(value[i].TimeDoc[0].GetYear());
					if (day.length() == 1)
						day = "0" + day;// для отображаения даты в виде 15/05/11
					if (month.length() == 1)
						month = "0" + month;

					// Day and month are zero-padded and the year cut to its last two digits, e.g.
					// 5 July 2011 gives "05/07/11"; a one-digit year is replaced by the current
					// year's last two digits.
					if (year.length() > 2)
						year = year.substring(2);
					else if (year.length() < 2) {
						Calendar clndr = Calendar.getInstance();
						clndr.setTime(new java.util.Date());
						year = String.valueOf(clndr.get(Calendar.YEAR)).substring(
								2);
					}

				} else
					day = "";

				String Razdo = "";
				if (value[i].DK == 0)
					Razdo = getString(R.string.d);
				else
					Razdo = getString(R.string.k);

				vars[i][0] = ""; // checkbox
				// Reallocation clears every star; flags survive only while the array stays long
				// enough.
				if (StarsMas == null || StarsMas.length < value.length)
					StarsMas = new boolean[value.length];

				if (StarsMas[i])
					vars[i][1] = "*";
				else
					vars[i][1] = " "; // star

				vars[i][2] = day + "/" + month + "/" + year;
				vars[i][3] = convert.SumConv(value[i].Sum); // summa
				vars[i][4] = ps; // image_sign
				vars[i][5] = note; // note
				vars[i][6] = value[i].Ndoc; // numberDoc
				vars[i][7] = value[i].Cor.Name;
				// The account column prefers the trimmed IBAN and falls back to Cor.Acc when it is
				// blank.
				vars[i][8] = (value[i].Cor.Iban.trim().isEmpty()) ? value[i].Cor.Acc
						: value[i].Cor.Iban.trim();// Sched.
				vars[i][9] = Razdo; // Razdo
				vars[i][10] = value[i].Np; // Назначение

			}
			break;

		}
		case 1: {// Таблица с документами История выписки

			vars = new String[value.length][columns];
			// заполнение столбцов таблицы
			for (int i = 0; i < value.length; i++) {

				String day = "";
				String month = "";
				String year = "";

				if (value[i].RDate != null) {

					day = String.valueOf(value[i].RDate.GetD());// день
					month = String.valueOf(value[i].RDate.GetM());// месяц
					// The year keeps everything after its first two digits, e.g. 2011 gives "11".
					year = String.valueOf(value[i].RDate.GetY()).substring(2);// год

					if (day.length() == 1) // всталвлем 0, для отображаения
											// даты в виде 15/05/11
						day = "0" + day;
					if (month.length() == 1)
						month = "0" + month;
				}

				String Razdo = "";
				if (value[i].DK == 0)
					Razdo = getString(R.string.d);
				else
					Razdo = getString(R.string.k);

				vars[i][0] = ""; // checkbox
				vars[i][1] = day + "/" + month + "/" + year;
				vars[i][2] = Razdo; // Razdo
                vars[i][3] = convert.SumConv(value[i].Sum);

				vars[i][4] = value[i].Cor.Name; // nazv/banka
				vars[i][5] = value[i].Ndoc; // numberDoc
				vars[i][6] = (value[i].Cor.Iban.trim().isEmpty()) ? value[i].Cor.Acc
						: value[i].Cor.Iban.trim();// Sched.
				vars[i][7] = value[i].Np; // Назначение

			}
			break;
		}
		case 2: {// Таблица с документами История платежей

			vars = new String[value.length][columns];
			// заполнение столбцов таблицы
			for (int i = 0; i < value.length; i++) {

				String day = "";
				String month = "";
				String year = "";

				if (value[i].RDate != null) {

					day = String.valueOf(value[i].RDate.GetD());// день
					month = String.valueOf(value[i].RDate.GetM());// месяц
					year = String.valueOf(value[i].RDate.GetY()).substring(2);// год

					if (day.length() == 1) // всталвлем 0, для отображаения
											// даты в виде 15/05/11
						day = "0" + day;
					if (month.length() == 1)
						month = "0" + month;
				}

				String Razdo = "";
				if (value[i].DK == 0)
					Razdo = getString(R.string.d);
				else
					Razdo = getString(R.string.k);

				vars[i][0] = ""; // checkbox
				vars[i][1] = day + "/" + month + "/" + year;
				vars[i][2] = Razdo; // Razdo
				vars[i][3] = convert.SumConv(value[i].Sum);
				// The payment history view puts the trimmed Rem text where the statement view has
				// the correspondent name.
				vars[i][4] = value[i].Rem.trim();// nazv.rach.
				vars[i][5] = value[i].Ndoc; // numberDoc
				vars[i][6] = value[i].Cor.Name; // nazv/banka
				vars[i][7] = (value[i].Cor.Iban.trim().isEmpty()) ? value[i].Cor.Acc
						: value[i].Cor.Iban.trim();// Sched.
				vars[i][8] = value[i].Np; // Назначение

			}
			break;
		}
		}
		return vars;
	}

	/**
	 * проверка подписей с 4-й по 8-ю; signWho == -1 - все ли подписи стоят,
	 * иначе - стоит ли подпись с номером signWho
	 */
	protected boolean All7Signs(DocumentV v, int signWho) {

		// Signature slot 3 is serialized into a 90-byte buffer; a nonzero int at offset 4 returns
		// false at once. Slot i at offset 16+16i stands for signature i+4.
		byte[] b = new byte[90];
		v.S[3].Save(b, 0);

		short NSign = UI.A[cfg
				.getNumCurrentAcc()].NSign;

		if (TConv.B2I(b, 4) != 0)
			return false;

		boolean allsign = true, yoursign = false;
		for (int i = 0; i < 5; i++) {
			if (TConv.B2I(b, 16 + i * 16) == 0)
				allsign = false;
			else if (signWho == i + 4)
				yoursign = true;
			
			// The loop stops after slot NSign-4, so with NSign 6 only signatures 4 to 6 are
			// checked; -1 asks whether all checked slots are nonzero, otherwise only signWho's
			// slot counts.
			if(i == (NSign - 4))
				break;
		}

		if (signWho == -1)
			return allsign;
		return yoursign;

	}

	/**
	 * Установка или снятие звездочки на строке в таблице
	 */
	protected void SetStarOnTable() {
		// Toggles the star for the selected row; SetTable must already have sized StarsMas past
		// position.
		if (!StarsMas[position])
			StarsMas[position] = true;
		else
			StarsMas[position] = false;
	}

	/**
	 * проверяет введенный после авторизации секретный ключ
	 */
	protected boolean CheckSecKey() {
		// True when V.CheckSK returns normally; only Verr is caught, other exceptions reach the
		// caller.
		try {
			V.CheckSK(Id);
			return true;
		} catch (Verr ex) {
			return false;
		}
	}

	/**
	 * конвертирует буквенные коды валют по номеру
	 */
	protected String getCurrency(String s) {
		try {

			// Letter codes come back unchanged in their original case; numeric ISO 4217 codes 980,
			// 810, 978, 643 and 840 are mapped, other numbers are returned as given, and
			// non-numeric text such as "GBP" or null makes valueOf throw, giving "".
			if ("UAH".equalsIgnoreCase(s) || "EUR".equalsIgnoreCase(s)
					|| "USD".equalsIgnoreCase(s) || "RUB".equalsIgnoreCase(s)
					|| "RUR".equalsIgnoreCase(s))
				return s;

			switch (Integer.valueOf(s)) {
			case 980:
				s = "UAH";
				break;
			case 810:
				s = "RUR";
				break;
			case 978:
				s = "EUR";
				break;
			case 643:
				s = "RUB";
				break;
			case 840:
				s = "USD";
				break;
			default:
				break;
			}

			return s;
		} catch (Exception ex) {
		}

		return "";
	}

	protected void doRegAgain() {

	}

}
