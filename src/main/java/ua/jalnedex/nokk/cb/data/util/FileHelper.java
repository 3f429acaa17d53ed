package ua.jalnedex.nokk.cb.data.util;

import java.io.File;

public class FileHelper {

	public static String findUniqueNameForFile(String fileNameForSave, String path) {
		final File dirWithSameName = new File(path);
		final String[] nameStringArray = dirWithSameName.list();
		String uniqueFileName = fileNameForSave;
		// list() is null when the folder is missing or can't be read: then no name is taken yet.
		for (int i = 0, j = 1; nameStringArray != null && i < nameStringArray.length; i++) {
			if (uniqueFileName.equals(nameStringArray[i])) {
				final int lastIndexOfPoint = fileNameForSave.lastIndexOf('.');
				if (lastIndexOfPoint != -1) {
					uniqueFileName = fileNameForSave.substring(0, lastIndexOfPoint) + "(" + j + ")" +
							fileNameForSave.substring(lastIndexOfPoint);
				} else {
					uniqueFileName = fileNameForSave + "(" + j + ")";
				}
				j++;
				// restart the scan to check the new name against every existing file
				i = -1;
			}
		}
		return uniqueFileName;
	}
}
