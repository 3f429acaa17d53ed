package ua.jalnedex.nokk.cb.presentation.util;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Method;

public class AndroidUtilities {
	private static float density = 1;

	public static void checkDisplayDensity(Context context) {
		density = context.getResources().getDisplayMetrics().density;
	}

	public static int dp(float value) {
		if (value == 0) {
			return 0;
		}
		return (int) Math.ceil(density * value);
	}
	/**
	 * Method to hide keyboard
	 *
	 * @param view view which cause showing keyboard (ex. edit text)
	 */
	public static void hideKeyboard(View view) {
		if (view == null) {
			return;
		}
		try {
			InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (!imm.isActive()) {
				return;
			}
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		} catch (Exception ex) {
		}
	}

	/**
	 * Method to get real screen size with virtual keys
	 *
	 * @param context context to get WindowManager
	 * @return Point object with real screen dimensions. X is width, Y is height
	 */
	public static Point getRealScreenSize(Context context) {
		Point size = new Point();
		try {
			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				windowManager.getDefaultDisplay().getRealSize(size);
			} else {
				try {
					Method mGetRawW = Display.class.getMethod("getRawWidth");
					Method mGetRawH = Display.class.getMethod("getRawHeight");
					size.set((Integer) mGetRawW.invoke(windowManager.getDefaultDisplay()),
							(Integer) mGetRawH.invoke(windowManager.getDefaultDisplay()));
				} catch (Exception e) {
					size.set(windowManager.getDefaultDisplay().getWidth(), windowManager.getDefaultDisplay().getHeight());
				}
			}
		} catch (Exception e) {
		}
		return size;
	}
}
