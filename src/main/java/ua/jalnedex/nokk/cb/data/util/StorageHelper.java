/*
 * Returns true only when external storage is mounted with write access; read-only media and any
 * other state count as not writable.
 */
package ua.jalnedex.nokk.cb.data.util;

import android.os.Environment;

public class StorageHelper {

	public static boolean isExternalStorageWritable() {
		final String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

}
