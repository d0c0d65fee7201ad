/*
 * WorkManager task that uploads pending local backup files through DriveBackupManager under the
 * Drive app-data scope, deleting each local copy once it is uploaded. doWork scans the files
 * directory for names starting with "backup@" and calls uploadBackup on each. The result is
 * success only if every upload succeeded, and failure if any upload failed or the scan threw.
 */
package com.service.common.drive;

import android.content.Context;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.drive.backup.DriveBackupManager;
import app.export.FileExporter;
import app.share.AppUtils;

import java.io.File;
import java.io.IOException;

public class UploadWorker extends Worker {
	
	public UploadWorker(Context context, WorkerParameters workerParams) {
		super(context, workerParams);
	}

	@Override
	public ListenableWorker.Result doWork() {
		Context appContext = getApplicationContext();
		boolean allSuccess = false;
		try
		{
			// An empty directory gives success. A null listing throws inside the try and is
			// reported as failure.
			File[] fileList = appContext.getFilesDir().listFiles();
			allSuccess = true;
			for (File file : fileList) {
				if (file.getName().startsWith("backup@") && !uploadBackup(appContext,file))
					allSuccess = false;
			}
		}
		catch(Exception ex)
		{
			allSuccess = false;
			AppUtils.showError(ex, appContext);
		}
		return allSuccess ? (Worker.Result.success()) : (Worker.Result.failure());
	}

	public static boolean uploadBackup(Context appContext, File file)
	{
		// Backup files are named "backup@<account>"
		String[] fileNameSegments = file.getName().split("@");
		boolean success = false;
		DriveBackupManager driveManager = new DriveBackupManager(appContext, fileNameSegments[1] + "@gmail.com");
		try {
			Log.w("ContentValues", "uploadBackup: ***************************************");
			// Only when Play services is ready and the Drive service is initialised is the file
			// uploaded and deleted. Otherwise, or on an IOException, the file stays and false is
			// returned.
			if(driveManager.isPlayServicesReady()
					&& driveManager.initDriveService(driveManager.getAccount(), "https://www.googleapis.com/auth/drive.appdata")) {
				driveManager.uploadBackupFile(file);
				Log.w("ContentValues", "deleteFile : ***************************************");
				FileExporter.deleteFile(driveManager.context, file);
				success = true;
			}
		} catch (IOException e) {
			Log.w("ContentValues", "uploadBackup: " + e.getMessage());
			e.printStackTrace();
			AppUtils.logError(e.getMessage());
		}
		return success;
	}
}
