package ua.jalnedex.nokk.cb.presentation.util;

import android.app.Notification;
import android.os.Build;

public class NotificationHelper {

	/**
	 * build() exists from API 16; older versions only have getNotification().
	 */
	@SuppressWarnings("deprecation")
	public static Notification getNotificationDependingOnVersionAndroid(Notification.Builder builder) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			return builder.build();
		}
		return builder.getNotification();
	}
}
