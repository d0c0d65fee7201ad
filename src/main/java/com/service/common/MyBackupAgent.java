/*
 * Sets up Android key/value backup for the app: a file helper for the "datas" database and a
 * shared-preferences helper, each registered under its own key. Any exception or error thrown
 * during setup is logged rather than passed on.
 */
package com.service.common;

import android.annotation.TargetApi;
import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.Build;

import app.share.AppUtils;

import java.io.File;

@TargetApi(Build.VERSION_CODES.FROYO)
public class MyBackupAgent extends BackupAgentHelper {
	@Override
	public void onCreate() {
		try {
			FileBackupHelper dbs = new FileBackupHelper(this, "datas");
			addHelper("dbs", dbs);
			// A package name followed by "_preferences" is the file name PreferenceManager uses
			// for the default shared preferences, so this backs up the settings screens' values.
			SharedPreferencesBackupHelper prefs = new SharedPreferencesBackupHelper(this, getApplicationContext()
					.getPackageName().concat("_preferences"));
			addHelper("prefhelper", prefs);
		}catch(Exception ex){
			AppUtils.logException(ex);
		}catch(Error err){
			AppUtils.printError(err);
		}
	}
	
	// Files are resolved relative to the database folder so the database file gets backed up
	@Override
	public File getFilesDir()
	{
		File path = getDatabasePath("datas");
		return path.getParentFile();
	}
}
