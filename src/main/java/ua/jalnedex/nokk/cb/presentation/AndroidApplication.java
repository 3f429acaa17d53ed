/*
 * Reads the display density once at process start, so AndroidUtilities.dp scales by the real
 * density instead of its default of 1.
 */
package ua.jalnedex.nokk.cb.presentation;

import android.app.Application;

import ua.jalnedex.nokk.cb.presentation.util.AndroidUtilities;

public class AndroidApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		AndroidUtilities.checkDisplayDensity(this);
	}

}
