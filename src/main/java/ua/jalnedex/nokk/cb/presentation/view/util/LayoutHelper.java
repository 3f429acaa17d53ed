/*
 * Builds LinearLayout parameters from a width and a height, taken as given.
 */
package ua.jalnedex.nokk.cb.presentation.view.util;

import android.widget.LinearLayout;

public class LayoutHelper {

	public static LinearLayout.LayoutParams createLinear(int width, int height) {
		return new LinearLayout.LayoutParams(width, height);
	}
}
