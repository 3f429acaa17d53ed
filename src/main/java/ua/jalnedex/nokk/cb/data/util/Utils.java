/*
 * Reads help text from a zip archive in the current configuration's working folder. Each entry,
 * named by language, is a properties file that maps help keys to text, and every failure becomes a
 * localized message instead of an exception. Also compares two dates by calendar day.
 */
package ua.jalnedex.nokk.cb.data.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import my.pack34.Resources;

import ua.jalnedex.nokk.cb.R;

public class Utils {

	public static String getHelpFromFileByKey(Context appContext, String helpFile, String helpKey, String language) {
		String text = "";
		String pathToFileHelp = Resources.WDir + Resources.cfg.getMyDir(Resources.cfg.getNumCurrentSK()) +
				"/" + helpFile;
		File fileHelp = new File(pathToFileHelp);
		// A missing archive yields an explanatory message with the full path, and no zip is
		// opened.
		if (!fileHelp.exists()) {
			text = String.format("%s %s: %s\n\n%s\n\n%s\n\n", appContext.getString(R.string.help_file_not_found),
					appContext.getString(R.string.path), pathToFileHelp,
					appContext.getString(R.string.automatically_retrieve_update_help),
					appContext.getString(R.string.if_no_help_file_after_registration));
		} else {
			InputStreamReader isr = null;
			ZipFile zipFile = null;
			try {
				// If opening fails, zipFile stays null and the error text set below is the result.
				zipFile = new ZipFile(pathToFileHelp);
			} catch (IOException e) {
				text = appContext.getString(R.string.error_while_reading_help_file);
			}
			if (zipFile != null) {
				ZipEntry ze = zipFile.getEntry(language);
				if (ze == null) {
					text = appContext.getString(R.string.no_help_for_this_language);
				} else {
					try {
						// Loading from a Reader decodes the entry as UTF-8 instead of the
						// ISO-8859-1 that Properties assumes for byte streams.
						isr = new InputStreamReader(zipFile.getInputStream(ze), "UTF-8");
						Properties helpKeyToTextProps = new Properties();
						helpKeyToTextProps.load(isr);
						// A key absent from the entry falls back to the "no help for this
						// identifier" message instead of null.
						text = helpKeyToTextProps.getProperty(helpKey, 
								appContext.getString(R.string.no_help_for_this_identifier));
					} catch (IOException e) {
						text = appContext.getString(R.string.error_while_reading_help_file);
					} finally {
						if (isr != null) {
							try {
								isr.close();
							} catch (IOException e) {
							}
						}
					}
				}
				// The archive is closed whenever it was opened, including when the language entry
				// is missing or loading failed.
				try {
					zipFile.close();
				} catch (IOException e) {
				}
			}
		}
		return text;
	}

	/**
	 * Compares year, month and day in the default time zone and ignores the time of day, so 00:01
	 * and 23:59 on the same day are equal.
	 */
	public static boolean areDaysAndMonthsAndYearsEqual(Date date1, Date date2) {
		boolean areEqual = false;
		Calendar calendar1 = Calendar.getInstance();
		calendar1.setTime(date1);
		Calendar calendar2 = Calendar.getInstance();
		calendar2.setTime(date2);
		if ((calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)) &&
				(calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH)) &&
				(calendar1.get(Calendar.DAY_OF_MONTH) == calendar2.get(Calendar.DAY_OF_MONTH))) {
			areEqual = true;
		}
		return areEqual;
	}
}
