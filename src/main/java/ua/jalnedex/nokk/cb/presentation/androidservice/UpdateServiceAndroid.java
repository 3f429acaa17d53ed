/*
 * Downloads one file on the IntentService worker thread. It picks a name that no file in the
 * target folder already uses and keeps a foreground notification with an indeterminate bar while
 * the download runs. When done, it posts a separate result notification; on success, tapping it
 * opens the package installer for the saved file.
 */
package ua.jalnedex.nokk.cb.presentation.androidservice;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;

import ua.jalnedex.nokk.cb.R;
import ua.jalnedex.nokk.cb.data.service.DownloadManager;
import ua.jalnedex.nokk.cb.data.util.FileHelper;
import ua.jalnedex.nokk.cb.data.util.StorageHelper;
import ua.jalnedex.nokk.cb.presentation.util.NotificationHelper;
import ua.jalnedex.nokk.cb.presentation.view.custom.CustomToast;

public class UpdateServiceAndroid extends IntentService {

	private static final int NOTIFICATION_ID = 1;

	/**
	 * A second ID keeps the result notification separate from the one bound to the foreground
	 * state.
	 */
	private static final int NOTIFICATION_ID_FOREGROUND = 2;

	public UpdateServiceAndroid() {
		super("UpdateService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// onHandleIntent runs off the main thread, so the toast is posted to the main looper to be
		// shown.
		final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
		mainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				CustomToast.makeText(getApplicationContext(),
						getString(R.string.file_download_started), Toast.LENGTH_LONG).show();
			}
		});

		final String fileForDownload = intent.getStringExtra(getString(R.string.EXTRA_FILE_NAME_FOR_DOWNLOAD));
		final String pathForSave = intent.getStringExtra(getString(R.string.EXTRA_PATH_FOR_SAVE));

		// When the folder already holds the server's name, a counter is added, for example app.apk
		// becomes app(1).apk. The server name is still used for the request and the new name for
		// the saved file.
		final String fileNameForSave = FileHelper.findUniqueNameForFile(
				fileForDownload, pathForSave);

		final Notification.Builder builder = new Notification.Builder(getApplicationContext());
		builder.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle(String.format("%s %s", getString(R.string.download_file), fileNameForSave))
				.setAutoCancel(true).setProgress(0, 0, true);
		Notification notification = NotificationHelper.getNotificationDependingOnVersionAndroid(builder);

		// Progress (0, 0, true) draws an indeterminate bar, and foreground status is set before
		// the long download starts.
		startForeground(NOTIFICATION_ID_FOREGROUND, notification);

		if (!StorageHelper.isExternalStorageWritable()) {
			builder.setContentText(String.format("%s: %s.", getString(R.string.error),
					getString(R.string.memory_card_unavailable)));
		} else {
			if (DownloadManager.getInstance().downloadFileFromServer(fileForDownload, fileNameForSave, pathForSave)) {
				final Intent installAppIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
				// The installer intent points at the unique saved name, not the name on the
				// server.
				installAppIntent.setDataAndType(Uri.fromFile(new File(pathForSave + "/" + fileNameForSave)),
						"application/vnd.android.package-archive");
				final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, installAppIntent, 0);

				builder.setContentText(String.format("%s.", getString(R.string.file_successfully_downloaded)))
						.setContentIntent(pendingIntent);
			} else {
				builder.setContentText(String.format("%s.", getString(R.string.error_while_downloading_file)));
			}
		}
		// The bar is cleared before the result is posted. The same builder keeps the title with
		// the saved file name.
		builder.setProgress(0, 0, false);
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).
				notify(NOTIFICATION_ID, NotificationHelper.getNotificationDependingOnVersionAndroid(builder));
	}
}
