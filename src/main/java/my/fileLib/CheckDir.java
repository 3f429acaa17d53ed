package my.fileLib;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public class CheckDir {


	private String name;
	public Hashtable hashtable;
	private char[] charBuffer;
	private static final int BUFFER_SIZE = 120;
	private String fileName = null;
	private String extenssion = "";
	private boolean load = false;
	private boolean error = false;
	private File keyFile = null;
	private int numLoad = 0;
	private File configFile = null;

	private static String url = "";

	public static final String LIMITER = "=";

	public CheckDir(String name) {
		this.load = false;
		// Assigns the static path shared by all instances; the name field stays unset.
		this.url = name;
	}

	public String get(String key) {
		// Loads lazily; a failed load yields "1", and a key absent from the table yields "", the
		// same as an empty value.
		if (!load)
			if (load() != 0)
				return "1";
		String res = (String) this.hashtable.get(key);
		if (res == null)
			return "";
		else

			return res;
	}

	public boolean create() {
		if (error)
			return false;

		boolean exists = false;

		try {

			// Only tests for a file named by url with keys.ini appended; true means it does not
			// exist yet, and nothing is written.
			File file = new File(url + "keys.ini");
			exists = (file.exists());

		} catch (Exception e) {

			System.out.println("File cann't create");
			return false;
		}
		return !exists;

	}

	public long size() {
		// -1 before getInputStream has run or after unload, 0 if the file has since vanished,
		// otherwise the pair count.
		if (this.configFile == null)
			return -1;
		if (!this.configFile.exists()) {
			return 0;
		}
		try {
			return this.hashtable.size();
		} catch (Exception err) {

			return -1;
		}
	}

	public void unload() {

		this.hashtable = null;
		this.charBuffer = null;
		if (this.fileName != null) {
			this.name = null;
			this.extenssion = null;
		}
		this.load = false;
		try {
			this.configFile = null;
		} catch (Exception err) {
		}
	}

	public int ReturnLoadFunction() {

		return this.numLoad;
	}

	public int load() {
		/**
		 * числа обовначают: 0 - функция загрузки отработана нормально; 10 -
		 * ошибка при загрузке файла
		 */

		this.numLoad = 10;

		// numLoad stays 10 unless the read completes; once error is set, no read is attempted
		// again.
		if (error)
			return 10;
		InputStreamReader inputStreamReader = null;
		InputStream inputStream = null;
		try {
			inputStream = getInputStream();
			if (inputStream == null)
				return 10;
			inputStreamReader = new InputStreamReader(inputStream);
			this.hashtable = new Hashtable();
			this.charBuffer = new char[BUFFER_SIZE];

			String str;
			while ((str = readLine(inputStreamReader)) != null) {
				int i = -1;
				// Splits at the first '='; lines with none or starting with one are skipped, so
				// "a=b=c" stores key "a" with value "b=c", and a repeated key keeps its last
				// value.
				if ((i = str.indexOf("=")) <= 0)
					continue;

				String name = str.substring(0, i);
				String value = str.substring(i + 1);

				this.hashtable.put(name, value);
			}

			this.charBuffer = null;
			inputStreamReader.close();
			this.load = true;
			this.numLoad = 0;
			return 0;
		} catch (Exception e) {
			// Any failure marks the instance as failed and discards partial entries.
			error = true;
			unload();
			return 10;
		} finally {
			if (inputStreamReader != null)
				try {
					inputStreamReader.close();
				} catch (IOException e) {
				}
		}
	}

	private InputStream getInputStream() {
		InputStream inputStream = null;
		try {
			this.configFile = new File(url);

			inputStream = new FileInputStream(this.configFile);
		} catch (Exception ex) {
			System.out.println(ex.toString());
			return null;
		}
		if (inputStream != null) {

			return inputStream;
		}
		return null;
	}

	private String readLine(InputStreamReader inputStreamReader)
			throws IOException {
		StringBuilder stringBuilder = new StringBuilder();

		int len = 0;
		int nextCharacter = -1;
		for (; len < this.charBuffer.length; len++) {
			nextCharacter = inputStreamReader.read();
			// Fills up to 120 chars, stopping at CR, LF, a zero char or end of stream; with CRLF
			// the LF comes back on the next call as an empty line, which load skips.
			if ((nextCharacter <= 0) || (nextCharacter == 13) || (nextCharacter == 10))
				break;
			this.charBuffer[len] = (char) nextCharacter;
		}
		while (len > 0) {
			int i = 0;
			// разбор буфера; i остается на \ у конца буфера, если escape не поместился
			while (i < len) {
				if (this.charBuffer[i] != '\\') {
					stringBuilder.append(new String(this.charBuffer, i, 1));
					i++;
					continue;
				}
				// An escape needs six chars, so past index 114 it may not fit; parsing stops and
				// the tail is shifted down and refilled below.
				if (i >= 114)
					break;
				if (this.charBuffer[(i + 1)] == 'u') {
					try {
						int j = Integer.parseInt(new String(
								this.charBuffer, i + 2, 4), 16);
						i += 6;

						stringBuilder.append(new String(
								new char[] { (char) j }));
						continue;
					} catch (NumberFormatException localNumberFormatException) {
					}
				}
				stringBuilder.append(new String(this.charBuffer, i, 1));
				i++;
			}
			// -1 marks the buffer as fully consumed, so nothing is carried over.
			if (i >= len)
				i = -1;
			if ((nextCharacter == 13) || (nextCharacter == 10) || (nextCharacter < 0))
				break;
			// неразобранный остаток переносится в начало буфера
			int k = 0;
			if (i != -1) {
				while ((i < BUFFER_SIZE) && (i < len)) {
					this.charBuffer[k] = this.charBuffer[i];
					i++;
					k++;
				}
			}
			len = k;
			while (len < this.charBuffer.length) {
				nextCharacter = inputStreamReader.read();
				if ((nextCharacter <= 0) || (nextCharacter == 13) || (nextCharacter == 10))
					break;
				this.charBuffer[(len++)] = ((char) nextCharacter);
			}
		}
		// null only at end of stream with nothing read.
		if ((nextCharacter == -1) && (stringBuilder.length() == 0))
			return null;

		return stringBuilder.toString().trim();
	}

}
