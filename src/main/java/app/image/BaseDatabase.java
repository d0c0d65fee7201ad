/*
 * Wraps one SQLite database for an abstract subclass and gathers shared SQL helpers. The
 * constructor reads backup preferences and builds autoBackupTask. open() creates a
 * DatabaseOpenHelper, which creates or migrates the schema through the owner cast to
 * PublisherDatabase. The write helpers call onDataChanged, which either delays the backup task by
 * 2000 ms on a Handler or sets backupPending; close() and closeHelper() then run a pending backup.
 * Static helpers back up and restore by copying the database file. The builders produce WHERE
 * fragments and argument arrays as pairs, and their placeholder order must match for the same
 * filter code.
 */
package app.image;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import app.dialogs.AppUtils;
import app.dialogs.BackupHelper;
import app.dialogs.CalendarDate;
import app.dialogs.DatabaseApplication;
import app.dialogs.TimeValuePair;
import app.drive.backup.DriveBackupManager;
import app.export.FileExporter;
import app.report.PublisherDatabase;

import com.service.secretary.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class BaseDatabase {

   /**
    * Null until open() succeeds and reset to null by close(); the query helpers return null
    * instead of failing while it is null or closed.
    */
   public SQLiteDatabase db;
   /**
    * Set only when the BackupHelper class can be loaded; onDataChanged skips the data-change
    * notice while it is null.
    */
   public BackupHelper syncManager = null;
   public boolean autoBackupEnabled = false;
   public boolean onlineBackupEnabled = false;
   /**
    * Set by onDataChanged when there is no Handler to post to; close() and closeHelper() clear it
    * and run autoBackupTask once.
    */
   public boolean backupPending = false;
   /**
    * Created only when the constructor runs on the main thread, so the delayed backup is posted to
    * the main looper; on other threads it stays null.
    */
   public Handler handler = null;
   public DatabaseOpenHelper dbHelper = null;
   public final Context context;
   /**
    * When true the constructor skips all backup setup, so syncManager, handler and autoBackupTask
    * stay null and both backup flags stay false.
    */
   public boolean readOnly;
   public DriveBackupManager onlineSyncer;
   /**
    * Built only when at least one of the two backup flags is true; it runs the local copy and then
    * the online schedule.
    */
   public Runnable autoBackupTask;

   public BaseDatabase(Context context, boolean readOnly) {
      this.context = context;
      this.readOnly = readOnly;
      if (!readOnly) {
         boolean isAvailable = false;
         // Reading the static constant forces the class to load; any Throwable from that leaves
         // isAvailable false.
         try {
            int check = BackupHelper.BACKUP_AVAILABLE;
            isAvailable = true;
         } catch (Throwable e) {
            // BackupHelper is optional; without it no sync notifications are sent
         }
         if (isAvailable) {
            syncManager = new BackupHelper(this.context);
         }

         SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

         autoBackupEnabled = prefs.getBoolean("prefDBLocalBackupAuto", context.getResources().getBoolean(R.bool.DefaultAutoBackupEnabled));
         // Online backup needs both the default-account preference and the automatic-online
         // preference.
         onlineBackupEnabled = prefs.getBoolean("prefDBOnlineAccountDefault", false) && prefs.getBoolean("prefDBOnlineBackupAuto", false);
         // Without write permission on storage, local auto backup is turned off for this instance.
         // The preference is saved as off only when showShortToast returns true.
         if (autoBackupEnabled && !AppUtils.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            autoBackupEnabled = false;
            if (app.share.AppUtils.showShortToast(context, app.share.AppUtils.concatResourceStringLines(context, R.string.info_FailedDuringBackup, R.string.hint_AllowAccessToStorage))) {
               SharedPreferences.Editor editor = prefs.edit();
               editor.putBoolean("prefDBLocalBackupAuto", false);
               editor.commit();
            }
         }

         if (onlineBackupEnabled) {
            onlineSyncer = new DriveBackupManager(this.context);
         }

         if (autoBackupEnabled || onlineBackupEnabled) {
            // new Handler() binds to the calling thread's looper, so it is only made on the main
            // thread; elsewhere changes are marked pending instead of posted.
            if (Looper.myLooper() == Looper.getMainLooper()) {
               handler = new Handler();
            }
            autoBackupTask = new Runnable() {
               @Override
               public void run() {
                  Log.w("Backup!", "Backup auto");
                  if (autoBackupEnabled) {
                     // Passing auto=false makes getBackupFile use the preference-named file, never
                     // the ".bkp" fallback; silent=true and showMessage=false keep the copy quiet.
                     backupDatabase(BaseDatabase.this.context, true, false, getBackupFile(BaseDatabase.this.context, false));
                  }
                  if (onlineBackupEnabled) {
                     onlineSyncer.scheduleBackup(true);
                  }
               }
            };
         }
      }
   }

   /**
    * A distinct subclass so open() can catch a downgrade separately from other SQLite errors and
    * react differently.
    */
   public static class DowngradeException extends SQLiteException {
      public DowngradeException(String message) {
         super(message);
      }
   }

   /**
    * The owner must be a PublisherDatabase, because onCreate and onUpgrade cast it; any other
    * subclass fails with ClassCastException there.
    */
   public static class DatabaseOpenHelper extends SQLiteOpenHelper {

      public final Context context;
      public final BaseDatabase owner;

      public DatabaseOpenHelper(BaseDatabase owner, String dbName, int dbVersion) {
         super(owner.context, dbName, null, dbVersion);
         this.context = owner.context;

         this.owner = owner;
      }

      @Override
      public void onCreate(SQLiteDatabase db) {
         try {
            // Create the security table
            final String createSecurity =
                  "create table security(Password text not null, Salt text not null)";
            db.execSQL(createSecurity);
            // Create the datareset table
            final String createDataReset =
                  "create table datareset(Password text not null, Salt text not null)";
            db.execSQL(createDataReset);
            // Creation of the various tables
            ((PublisherDatabase)owner).createTables(db);
         } catch(SQLException e) {
            e.printStackTrace();
         }
      }

      @Override
      public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
         throw new DowngradeException("Can't downgrade database from version " +
               oldVersion + " to " + newVersion);
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
         PublisherDatabase publisherDb = (PublisherDatabase) owner;
         boolean ok;
         if (oldVersion < 5000) {
            // Versions before 5000 are migrated in one step, without the per-version steps
            ok = false;
            try {
               String createTemp =
                     "create table applications (idPublisher integer not null, " +
                           "Year integer not null, Month integer not null, " +
                           "Pioneer integer not null, Hours integer null, Notes text null," +
                           "FOREIGN KEY(idPublisher) REFERENCES publishers(_id) ON DELETE CASCADE, " +
                           "PRIMARY KEY (idPublisher, Year, Month)); ";
               // One row per publisher, year and month; deleting a publisher cascades to its rows,
               // once foreign keys are on (see open).
               db.execSQL(createTemp);

               createTemp =
                     "create table reports(_id integer primary key autoincrement, idPublisher integer not null, " +
                           "Month int not null,Year int not null,Hours integer not null, Minutes integer not null, " +
                           "HoursLDC integer null, Placements integer null, Video integer null, ReturnVisits integer null, " +
                           "BibleStudies integer null, Miles integer null, PioneerReport int null, Notes text null, " +
                           "ConstructionServant int null," +
                           "OtherCongregation int not null," +
                           "FOREIGN KEY(idPublisher) REFERENCES publishers(_id) ON DELETE CASCADE) ";
               db.execSQL(createTemp);

               // reports_temp keeps a nullable idPublisher and no foreign key, unlike reports.
               createTemp =
                     "create table reports_temp(_id integer primary key autoincrement, idPublisher integer null, " +
                           "Month int not null,Year int not null,Hours integer not null, Minutes integer not null, " +
                           "HoursLDC integer null, Placements integer null, Video integer null, ReturnVisits integer null, " +
                           "BibleStudies integer null, Miles integer null, PioneerReport int null, Notes text null, " +
                           "ConstructionServant int not null, " +
                           "OtherCongregation int not null) ";
               db.execSQL(createTemp);

               // oldFields and newFields are matched by position in recreateTable, so both lists
               // must keep the same count and order. The last entry copies column Numero into
               // Number.
               String oldFields =
                     "_id, FirstName, MiddleName, LastName, Street, City," +
                           "dbl_NE_Latitude,dbl_NE_Longitude,dbl_SW_Latitude,dbl_SW_Longitude," +
                           "idGroup, Pioneer, Servant, Elder, Irregular, Favorite, " +
                           "DayBirth, MonthBirth, YearBirth, SexMF, Deaf, Blind," +
                           "DayBapt, MonthBapt, YearBapt, TurnedOffNotif, Anointed, disfellowshipped, " +
                           "DayLast, MonthLast, YearLast, Disabled," +
                           "IdContact, thumbnailUri, PhoneMobile, PhoneHome, PhoneWork, Email, " +
                           "Report15Increments, Notes, " + "Numero";

               String newFields =
                     "_id, FirstName, MiddleName, LastName, Street, City," +
                           "dbl_NE_Latitude,dbl_NE_Longitude,dbl_SW_Latitude,dbl_SW_Longitude," +
                           "idGroup, Pioneer, Servant, Elder, Irregular, Favorite, " +
                           "DayBirth, MonthBirth, YearBirth, SexMF, Deaf, Blind," +
                           "DayBapt, MonthBapt, YearBapt, TurnedOffNotif, Anointed, disfellowshipped, " +
                           "DayLast, MonthLast, YearLast, Disabled," +
                           "IdContact, thumbnailUri, PhoneMobile, PhoneHome, PhoneWork, Email, " +
                           "Report15Increments, Notes, " + "Number";

               // The new schema also has ConstructionServant, which is absent from both field
               // lists; copied rows therefore get null there.
               String tableFields = "(_id integer primary key autoincrement, " +
                     "FirstName text not null collate nocase," +
                     "MiddleName text null collate nocase," +
                     "LastName text null collate nocase," +
                     "Street text null collate nocase," +
                     "City text null collate nocase," +

                     "dbl_NE_Latitude real null, " +
                     "dbl_NE_Longitude real null, " +
                     "dbl_SW_Latitude real null, " +

                     "dbl_SW_Longitude real null, " +
                     "idGroup integer null, " +
                     "Pioneer integer null," +

                     "Servant integer null," +
                     "Elder integer null," +
                     "Irregular integer not null DEFAULT 0," +

                     "Favorite integer null," +
                     "DayBirth int null," +
                     "MonthBirth int null," +

                     "YearBirth int null," +
                     "SexMF int null," +
                     "Deaf integer null," +

                     "Blind integer null," +
                     "DayBapt int null," +
                     "MonthBapt int null," +

                     "YearBapt int null," +
                     "TurnedOffNotif int null," +
                     "Anointed integer null," +

                     "disfellowshipped integer null," +
                     "DayLast int null," +
                     "MonthLast int null," +

                     "YearLast int null," +
                     "Disabled integer null," +
                     "IdContact text null," +

                     "thumbnailUri text null," +
                     "PhoneMobile text null, " +
                     "PhoneHome text null, " +

                     "PhoneWork text null, " +
                     "Email text null, " +
                     "Report15Increments integer null, " +

                     "ConstructionServant integer null, " +
                     "Notes text null, " +
                     "Number int null, " +
                     "FOREIGN KEY(idGroup) REFERENCES publishers_groups(_id) ON DELETE SET NULL) ";

               // Rebuilds publishers with the new schema and copies rows across by position.
               publisherDb.recreateTable(db, "publishers", oldFields, newFields, tableFields);


               // Moves the publisher with _id 0 to one past the current maximum. For example, if
               // the largest _id is 41, row 0 becomes 42. longFromCursor closes the cursor and
               // yields 0 when there is none, giving 1.
               String sql = "SELECT Max(" + "_id" + ") " + " From " + "publishers";
               Cursor cursor = db.isOpen() ? db.rawQuery(sql, null) : null;
               long max = longFromCursor(cursor, 0) + 1;
               sql = "UPDATE " + "publishers" + " Set " + "_id" + " = ?" + " Where " + "_id" + " = ?";
               db.execSQL(sql, new String[]{String.valueOf(max), "0"});

               // Folds service rows into one report per publisher, year and month. Minutes
               // overflow into hours: summed hours 10 and minutes 130 give Hours 10+130/60=12 and
               // Minutes 130%60=10. Placements add books, brochures and magazines. Publisher 0 is
               // mapped to max so it follows the renumbered row. Only rows with IsNew null are
               // taken.
               sql = "INSERT INTO reports(idPublisher,Year,Month" +
                     ",Hours,Minutes,HoursLDC" +
                     ",Placements,Video,ReturnVisits" +
                     ",BibleStudies,Miles,OtherCongregation" +
                     ",PioneerReport,Notes" +
                     ") Select " +
                     " Case service.idPublisher" + "      When 0 Then " + max + "      Else service.idPublisher" + " End," +
                     " service.Year" + "," +
                     " service.Month" + "," +
                     "Sum(service.Hours) + IFNULL(Sum(service.Minutes), 0) / 60," +
                     "Sum(service.Minutes) % 60," +
                     "Sum(HoursLDC) + IFNULL(Sum(MinutesLDC), 0) / 60," +
                     "Sum(IFNULL(Placements,0)" +
                     " + IFNULL(Books,0) " +
                     " + IFNULL(Brochures,0) " +
                     " + IFNULL(Magazines,0) " +
                     ")," +
                     "Sum(Video)," +
                     "Sum(ReturnVisits)," +
                     "Case When " +
                     "service.IsMonthly=1 " +
                     " Then SUM(service.BibleStudies)" +
                     " Else " +
                     "\t(Select Count(DISTINCT idInterested)" +
                     "  \t From returnvisits " +
                     "  \t Where returnvisits.idPublisher=service.idPublisher" +
                     "      And returnvisits.Month=service.Month" +
                     "      And returnvisits.Year=service.Year" +
                     "      And BibleStudy=1) END, " +
                     "Sum(Miles)," +
                     "0," +
                     "IFNULL(goals.Pioneer, 0)," +
                     "notes.Notes" +
                     " FROM service " +
                     " LEFT OUTER JOIN notes ON " + " service.idPublisher=notes.idPublisher" +
                     " AND " + " service.Month=notes.Month" +
                     " AND " + " service.Year=notes.Year" +
                     " LEFT OUTER JOIN goals ON " + " service.idPublisher=goals.idPublisher" +
                     " AND " + " service.Month=goals.Month" +
                     " AND " + " service.Year=goals.Year" +
                     " WHERE IsNew Is Null " +
                     " GROUP BY " + " service.idPublisher" +
                     "," + " service.Year" +
                     "," + " service.Month" +
                     "," + " service.IsMonthly" +
                     "," + " notes.Notes" +
                     "," + " goals.Pioneer";
               db.execSQL(sql);

               // Copies pioneer goals into applications with the same id 0 remapping; only rows
               // with Pioneer=1 and Month>=0 are taken.
               sql =
                     "INSERT INTO applications(idPublisher,Year,Month" +
                           ",Hours,Pioneer,Notes) Select " +
                           " Case idPublisher" + "      When 0 Then " + max + "      Else idPublisher" + " End," +
                           "Year,Month," +
                           "Hours,Pioneer," +
                           "Notes" +
                           " FROM goals" + "  " +
                           "WHERE Pioneer=1 " +
                           "  AND Month>=0";
               db.execSQL(sql);


               // The old tables are dropped only after both copies above ran; dropTableSafely logs
               // a failed drop and goes on.
               publisherDb.dropTableSafely(db, "notes");
               publisherDb.dropTableSafely(db, "returnvisits");
               publisherDb.dropTableSafely(db, "interested");
               publisherDb.dropTableSafely(db, "interested_groups");
               publisherDb.dropTableSafely(db, "goals");
               publisherDb.dropTableSafely(db, "service");

            } catch (Exception e) {
               e.printStackTrace();
               app.share.AppUtils.logError(e.getMessage());
            }
         } else {
            ok = true;
         }
         if (ok) {
            Log.w("DbAdapter", "Upgrading database from version " + oldVersion + " to " +
                  newVersion + ", which will ???");
            // Runs each step once, in ascending order. From 5000 to 5002, for example, it runs
            // 5001 and then 5002. Versions without a case do nothing. An error in one step is
            // shown and the loop goes on to the next step.
            for (int version = oldVersion + 1; version <= newVersion; version++) {
               try {
                  switch (version) {
                     case 5001:
                        // changes for table publishers
                        ((PublisherDatabase) owner).addColumn(db, "publishers", "ConstructionServant");
                        // changes for table reports
                        ((PublisherDatabase) owner).addColumn(db, "reports", "ConstructionServant");
                        ((PublisherDatabase) owner).addColumn(db, "reports_temp", "ConstructionServant");
                        break;
                     case 5002:
                        // changes for table publishers
                        db.execSQL("Update publishers Set Pioneer=0 Where Pioneer Is Null ");
                        break;
                  }
               } catch (Exception e) {
                  app.share.AppUtils.showError(e, this.context);
               }
            }
         }
      }

   }

   /**
    * Returns true only when the file copy succeeded. Nothing is copied when the application
    * reports no publishers; in that case a hint appears only when silent is false. silent is also
    * passed inverted to copyFile, while showMessage alone controls the success toast with the
    * destination path.
    */
   static public boolean backupDatabase(Context context, boolean silent, boolean showMessage, File dstFile) {
      boolean ok = false;
      try {
         DatabaseApplication application = (DatabaseApplication) context.getApplicationContext();
         if (application.isPublishersEmpty(context)) {
            if (!silent) {
               app.share.AppUtils.showShortToastResource(context, R.string.hint_NothingToBackup);
            }
         } else {
            File srcFile = context.getDatabasePath(BaseDatabase.getDatabaseName(context));
            ok = FileExporter.copyFile(srcFile, dstFile, context, !silent);
            if (ok) {
               Log.w("Backup!", "Backup succeed");
               if (showMessage) {
                  app.share.AppUtils.showLongToast(context, app.share.AppUtils.concatStringsWithNewline((context.getString(R.string.msg_DatabaseSaved)), dstFile.getAbsolutePath()));
               }
            }
         }
      } catch (Exception e) {
         app.share.AppUtils.showError(e, context);
      }
      return ok;
   }

   /**
    * Drops the first four characters when the text has at least five: "abcdefg" gives "efg".
    * Shorter text and null are returned unchanged.
    */
   public String stripPrefix(String text) {
      return text != null && text.length() >= 5 ? text.substring(4) : text;
   }

   /**
    * Null or empty input gives null; anything else is returned trimmed.
    */
   public String trimOrNull(String text) {
      if (app.share.AppUtils.isNullOrEmpty(text)) {
         return null;
      }
      return text.trim();
   }

   /**
    * Opens a writable database through the application and loads its data, closing it in finally.
    * Only SQLException is caught here.
    */
   public static void checkDatabase(Context context) {
      BaseDatabase db = null;
      try {
         DatabaseApplication app = (DatabaseApplication) context.getApplicationContext();
         db = app.openDatabase(context, false);
         db.loadData();
      } catch (SQLException e) {
         app.share.AppUtils.showError(e, context);
      } finally {
         if (db != null)
            db.close();
      }
   }

   /**
    * Shows the parent folder name and the file name: a file "datas.bkp" in folder "Backups" is
    * shown as "Backups/datas.bkp".
    */
   public static String buildBackupMessage(Context context, File file) {
      return buildPathMessage(context, file.getParentFile().getName().concat("/").concat(file.getName()));
   }

   /**
    * Asks for confirmation before overwriting the live database with dbFile. The restore runs only
    * when requestPermissions returns true; otherwise the click just returns.
    */
   public static void showRestoreDialog(final Activity activity, final Callback callback, final int requestCode, final File dbFile) {
      new AlertDialog.Builder(activity)
            .setIcon(AppUtils.resolveThemeResourceId(activity, R.attr.com_ic_warning))
            .setTitle(R.string.hint_DatabaseRestoreConfirmation)
            .setMessage(buildBackupMessage(activity, dbFile))
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int whichButton) {
                  if (!AppUtils.requestPermissions(activity, requestCode, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                     return;
                  }

                  restoreDatabase(activity, callback, dbFile);
               }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .show();
   }

   /**
    * Holds the callback and the table name used to check that a chosen file has the expected
    * schema before it is restored.
    */
   public static class RestoreTask extends FileExporter.UriFileReader {

      public Callback callback;
      public String table;

      public RestoreTask(Activity activity, Callback callback, String table) {
         super(activity);

         this.callback = callback;
         this.table = table;
      }

      /**
       * Opens the candidate read-only and asks for one _id from task.table. A non-null cursor
       * accepts the file. Any Exception, such as a missing table or a non-database file, rejects
       * it with a format toast. Other Throwables close the handle and are rethrown. The candidate
       * is closed before restoreDatabase copies it over the live file.
       */
      public static boolean applyFile(RestoreTask task, File sourceFile) {
         boolean ok = false;
         boolean copy;
         SQLiteDatabase database = null;
         try {
            database = SQLiteDatabase.openDatabase(sourceFile.toString(), null, SQLiteDatabase.OPEN_READONLY);

            Cursor cursor = database.query(task.table, new String[]{"_id"}, null, null, null, null, null, "1");
            copy = (cursor != null);

            if (cursor != null)
               cursor.close();
            database.close();
         } catch (Exception e) {
            // A file that can't be read as the expected database is rejected
            if (database != null)
               database.close();
            copy = false;
         } catch (Throwable e) {
            if (database != null)
               database.close();
            throw e;
         }

         if (copy) {
            ok = restoreDatabase(task.activity, task.callback, sourceFile);
         } else {
            app.share.AppUtils.showToastResourceString(task.activity, R.string.msg_InvalidFileFormat);
         }
         return ok;
      }
   }

   /**
    * Overwrites the live database file with sourceFile. Returns true only after a successful copy,
    * which also triggers restoreAndNotify. A missing source shows its path in a toast. Any
    * exception is shown and gives false.
    */
   public static boolean restoreDatabase(Activity activity, Callback callback, File sourceFile) {
      try {
         if (sourceFile.exists()) {
            File destFile = activity.getDatabasePath(getDatabaseName(activity));
            boolean copy = FileExporter.copyFile(sourceFile, destFile, activity, true);

            if (copy) {
               restoreAndNotify(activity, callback);
               return true;
            }
         } else {
            app.share.AppUtils.showLongToast(activity, app.share.AppUtils.concatStringsWithNewline(activity.getString(R.string.msg_NoBackupFile), sourceFile.getAbsolutePath()));
         }
      } catch (Exception e) {
         app.share.AppUtils.showExceptionToast(e, activity);
      }
      return false;
   }

   public abstract void refresh();

   public abstract boolean verify();

   public abstract void onShortcutLimit();

   public abstract boolean loadData();

   /**
    * With null parameters it uses the plain execSQL overload. Success calls onDataChanged; a
    * failure is logged, returns false and schedules no backup.
    */
   public boolean execSql(String sql, Object[] parameters) {
      try {
         if (parameters != null) {
            db.execSQL(sql, parameters);
         } else {
            db.execSQL(sql);
         }
         onDataChanged();
         return true;
      } catch (Exception e) {
         app.share.AppUtils.logException(e);
         return false;
      }
   }

   /**
    * Returns null while the database is null or closed, so callers must null-check the cursor.
    */
   public Cursor rawQuery(String query, String[] params) {
      return (db != null && db.isOpen()) ? db.rawQuery(query, params) : null;
   }

   public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
      // groupBy and having are not passed on
      return (db != null && db.isOpen()) ? db.query(distinct, table, columns, selection, selectionArgs, null, null, orderBy, limit) : null;
   }

   /**
    * Unlike the nine-argument overload, this one passes groupBy and having on to SQLite.
    */
   public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
      return (db != null && db.isOpen()) ? db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy) : null;
   }

   /**
    * Debounces backups: each change removes the queued task and posts it again 2000 ms later.
    * Changes at 0 ms and 1500 ms give a single backup at 3500 ms. Without a Handler the change is
    * only marked pending for close() or closeHelper().
    */
   public final void onDataChanged() {
      if (syncManager != null) {
         syncManager.notifyDataChanged();
      }

      if (autoBackupEnabled || onlineBackupEnabled) {
         if (handler != null) {
            handler.removeCallbacks(autoBackupTask);
            handler.postDelayed(autoBackupTask, 2000);
         } else {
            backupPending = true;
         }
      }
   }

   /**
    * The name is the database file name, a dot and the preference name, inside the backup folder.
    * With auto=true and no such file, it falls back to the same name with suffix "bkp".
    */
   public static File getBackupFile(Context context, boolean auto) {
      DatabaseApplication app = (DatabaseApplication) context.getApplicationContext();
      String fileName = app.getDatabaseFileName() + ".";
      File folder = FileExporter.getBackupFolder(context);
      File file = new File(folder, fileName + app.getPreferenceName());
      if (auto && !file.exists()) {
         file = new File(folder, fileName + "bkp");
      }
      return file;
   }

   static public File getAutoBackupFile(Context context) {
      return getBackupFile(context, true);
   }

   static public File getDatabaseFile(Context context) {
      return context.getDatabasePath(getDatabaseName(context));
   }

   /**
    * Falls back to "datas" when the resource string is null or empty.
    */
   public static String getDatabaseName(Context context) {
      String name = context.getString(2131624364);
      return app.share.AppUtils.isNullOrEmpty(name) ? "datas" : name;
   }

   /**
    * Needs API level 25 or higher; on older platforms nothing happens. Removes the dynamic
    * shortcut whose id is the publisher id. When dynamic plus manifest shortcuts exactly fill the
    * per-activity maximum, it calls the subclass's onShortcutLimit.
    */
   public void updateShortcuts(long idPublisher) {
      try {
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);

            shortcutManager.removeDynamicShortcuts(Arrays.asList(String.valueOf(idPublisher)));

            // all shortcut slots are in use
            if (shortcutManager.getDynamicShortcuts().size() + shortcutManager.getManifestShortcuts().size() == shortcutManager.getMaxShortcutCountPerActivity()) {
               onShortcutLimit();
            }
         }
      } catch (Exception e) {
         app.share.AppUtils.showError(e, context);
      }
   }

   /**
    * Runs a pending backup synchronously before the helper is closed, but leaves the db field set,
    * unlike close().
    */
   public void closeHelper() {
      if (backupPending) {
         backupPending = false;
         autoBackupTask.run();
      }
      if (dbHelper != null) {
         dbHelper.close();
         dbHelper = null;
      }
   }

   /**
    * The pending backup copies the database file before the connection and helper are closed; the
    * fields are then nulled, so calling close twice is harmless.
    */
   public void close() {
      if (backupPending) {
         backupPending = false;
         autoBackupTask.run();
      }
      if (dbHelper != null) {
         dbHelper.close();
         dbHelper = null;
      }
      if (db != null) {
         db.close();
         db = null;
      }
   }

   /**
    * The helper is stored before the database is opened, so close() can release it even when
    * opening fails. Foreign keys are switched on for writable connections only, because SQLite
    * enforces the ON DELETE clauses per connection. On a downgrade the user sees a toast, the
    * store page opens and an owning Activity finishes. The method returns this even on failure,
    * with db possibly null.
    */
   public final BaseDatabase open(int dbVersion) {
      DatabaseOpenHelper helper = new DatabaseOpenHelper(this, getDatabaseName(this.context), dbVersion);
      dbHelper = helper;
      try {
         if (readOnly) {
            db = helper.getReadableDatabase();
         } else {
            db = helper.getWritableDatabase();
            db.execSQL("PRAGMA foreign_keys = ON");
         }
      } catch (DowngradeException e) {
         app.share.AppUtils.showToastResourceString(this.context, 2131624153);
         AppUtils.openOwnPlayStorePage(this.context);
         if (this.context instanceof Activity) {
            ((Activity) this.context).finish();
         }
      } catch (SQLiteException e) {
         app.share.AppUtils.showError(e, this.context);
      }
      return this;
   }

   /**
    * Fills IdContact for rows where it is null, using whichever of Email and PhoneMobile the table
    * has. A row with no contact match gets null written again. Returns true only when at least one
    * row was visited; it returns false when neither column exists, no row matches, or an error is
    * shown.
    */
   public boolean fillIdContact(Context context, SQLiteDatabase db, String table) {
      Cursor cursor = null;
      try {
         // Check the existence of each field
         cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
         boolean hasEmail = false, hasPhoneMobile = false;
         if (cursor != null && cursor.moveToFirst()) {
            do {
               String field = cursor.getString(1);
               if ("Email".equals(field)) {
                  hasEmail = true;
               } else if ("PhoneMobile".equals(field)) {
                  hasPhoneMobile = true;
               }
            } while (cursor.moveToNext());
         }
         if (cursor != null) {
            cursor.close();
            cursor = null;
         }

         if (hasEmail || hasPhoneMobile) {
            QueryBuilder query = new QueryBuilder(table);
            query.addColumn("_id");
            if (hasEmail) {
               query.addColumn("Email");
            }
            if (hasPhoneMobile) {
               query.addColumn("PhoneMobile");
            }
            String where = "IdContact" + " Is null ";
            cursor = db.query(table, query.toArray(), where, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
               int id1 = cursor.getColumnIndex("_id");
               int id2 = hasEmail ? cursor.getColumnIndex("Email") : -1;
               int id3 = hasPhoneMobile ? cursor.getColumnIndex("PhoneMobile") : -1;
               do {
                  String email = (id2 != -1) ? cursor.getString(id2) : null;
                  String number = (id3 != -1) ? cursor.getString(id3) : null;

                  String contactId = app.share.AppUtils.findContactUri(context, email, number);

                  ContentValues values = new ContentValues();
                  if (contactId == null) {
                     values.putNull("IdContact");
                  } else {
                     values.put("IdContact", contactId);
                  }
                  // Uses the static updateById on the given connection, so these updates schedule
                  // no backup.
                  updateById(db, table, values, cursor.getLong(id1));
               } while (cursor.moveToNext());
               return true;
            }
         }
      } catch (Exception e) {
         app.share.AppUtils.showError(e, context);
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }

      return false;
   }

   public interface Callback {
      void onSuccess();
      void onFailure();
   }

   /**
    * Closes the cursor in every case. Returns the first column of the first row, or defaultValue
    * when the cursor is null or empty.
    */
   public static long longFromCursor(Cursor cursor, long defaultValue) {
      try {
         if (cursor != null && cursor.moveToFirst()) {
            return cursor.getLong(0);
         }
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }
      return defaultValue;
   }

   /**
    * Same contract as longFromCursor, reading an int.
    */
   public final int intFromCursor(Cursor cursor, int defaultValue) {
      try {
         if (cursor != null && cursor.moveToFirst()) {
            return cursor.getInt(0);
         }
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }
      return defaultValue;
   }

   /**
    * Appends the WHERE clause to the caller's builder, so that builder is changed. The returned
    * cursor is already moved to its first row.
    */
   public Cursor queryById(String tableName, StringBuilder query, long id) {
      String strId = String.valueOf(id);
      query.append(" WHERE ").append(tableName).append(".").append("_id").append("=?");
      Cursor cursor = rawQuery(query.toString(), new String[]{strId});
      if (cursor != null) {
         cursor.moveToFirst();
      }
      return cursor;
   }

   /**
    * Builds a single equality test with the value bound as a parameter, for example "type=?" with
    * "table".
    */
   public final Cursor queryWhereEquals(String tableName, String[] columns, String field, String value, String orderBy, String limit) {
      return query(tableName, columns, field + "=?", new String[]{value}, orderBy, limit);
   }

   /**
    * Passes no groupBy or having, and moves a non-null cursor to its first row before returning
    * it.
    */
   public Cursor query(String tableName, String[] columns, String where, String[] args, String orderBy, String limit) {
      Cursor cursor = query(false, tableName, columns, where, args, null, null, orderBy, limit);
      if (cursor != null)
         cursor.moveToFirst();
      return cursor;
   }

   /**
    * Returns 0 for a null name and also when no row matches, via longFromCursor's default.
    */
   public Long findIdByName(String tableName, String name) {
      return (name != null) ? findIdWhere(tableName, "Name" + " = ?", new String[]{name}) : 0L;
   }

   public long findIdWhere(String tableName, String where, String[] aWhere) {
      return longFromCursor(query(false, tableName, new String[]{"_id"}, where, aWhere, null, null, null, null), 0);
   }

   public long getLongWhere(String tableName, String fieldName, String where, String[] args, long defaultValue) {
      return longFromCursor(query(false, tableName, new String[]{fieldName}, where, args, null, null, null, "1"), defaultValue);
   }

   /**
    * The first argument is passed to rawQuery as the whole SQL statement, with the list values as
    * its arguments.
    */
   public Cursor queryList(String tableName, List<String> placeHolderValues) {
      return rawQuery(tableName, toArray(placeHolderValues));
   }

   /**
    * idList is put in verbatim as a comma-separated list, for example "3,7,9". An empty list
    * returns false without running SQL. Success does not call onDataChanged.
    */
   public boolean updateIn(String tableName, String idList, long idValue, String idField) {
      boolean ok = false;
      try {
         if (idList.length() > 0) {
            final String sql = "UPDATE " + tableName + " Set " + idField + "=" + idValue + " Where _id IN (" + idList + ")";
            db.execSQL(sql);
            ok = true;
         }
      } catch (SQLException e) {
         app.share.AppUtils.showError(e, context);
      }
      return ok;
   }

   /**
    * The first argument is run as the whole SQL statement; the first column of the first row is
    * returned as an int, or 0.
    */
   public int countWhereIn(String tableName, List<String> placeHolderValues) {
      return intFromCursor(rawQuery(tableName, toArray(placeHolderValues)), 0);
   }

   public int getCountById(String tableName, String countColumn, long id) {
      return getIntWhere(tableName, countColumn, "_id" + "=?", new String[]{String.valueOf(id)}, 0);
   }

   public int getIntWhere(String tableName, String fieldName, String where, String[] args, int defaultValue) {
      return intFromCursor(query(false, tableName, new String[]{fieldName}, where, args, null, null, null, null), defaultValue);
   }

   /**
    * Deletes every row through a null WHERE clause; the table itself remains. Returns true only
    * when at least one row was removed.
    */
   public boolean dropTable(String tableName) {
      return deleteRows(tableName, null, null);
   }

   /**
    * onDataChanged runs only when rows were actually deleted.
    */
   public boolean deleteRows(String tableName, String field, String[] values) {
      boolean ok = db.delete(tableName, field, values) > 0;
      if (ok) {
         onDataChanged();
      }
      return ok;
   }

   /**
    * SQLiteDatabase.insert returns -1 on failure, so only a real insert schedules a backup.
    */
   public long insertRow(String tableName, ContentValues content) {
      long result = db.insert(tableName, null, content);
      if (result != -1) {
         onDataChanged();
      }
      return result;
   }

   /**
    * onDataChanged runs only when at least one row changed.
    */
   public boolean updateRows(String tableName, ContentValues content, String field, String... value) {
      boolean ok = db.update(tableName, content, field, value) > 0;
      if (ok) {
         onDataChanged();
      }
      return ok;
   }

   public boolean deleteWhereId(String tableName, String idName, long id) {
      return deleteRows(tableName, idName + "=?", new String[]{AppUtils.longToString(id)});
   }

   public boolean updateById(String tableName, ContentValues values, long id) {
      return updateByColumn(tableName, values, "_id", id);
   }

   public boolean updateByColumn(String tableName, ContentValues values, String columnName, long id) {
      return updateRows(tableName, values, columnName + "=?", AppUtils.longToString(id));
   }

   /**
    * Static variants work on a given connection and never call onDataChanged, so they can run
    * before this instance is open.
    */
   public static boolean updateById(SQLiteDatabase db, String tableName, ContentValues values, long id) {
      return updateWhere(db, tableName, values, "_id", id);
   }

   public static boolean updateWhere(SQLiteDatabase db, String tableName, ContentValues values, String columnName, long id) {
      return db.update(tableName, values, columnName + "=?", new String[]{AppUtils.longToString(id)}) > 0;
   }

   /**
    * Every added column is typed integer null.
    */
   public void addColumn(SQLiteDatabase db, String tableName, String columnName) {
      db.execSQL("ALTER TABLE " + tableName + " ADD " + columnName + " integer null");
   }

   /**
    * Removes any leftover tmp table, creates tmp with the new schema, copies rows by position from
    * oldFields into newFields, then drops the old table and renames tmp to it. Columns missing
    * from newFields take their defaults or null.
    */
   public void recreateTable(SQLiteDatabase db, String table, String oldFields, String newFields, String newTableSchema) {
      dropTableSafely(db, "tmp");
      db.execSQL(" Create table tmp " + newTableSchema);
      StringBuilder query = new StringBuilder();
      query.append("INSERT INTO tmp (").append(newFields).append(")  SELECT ").append(oldFields);
      query.append(" FROM ").append(table);
      db.execSQL(query.toString());
      db.execSQL("  DROP TABLE " + table);
      db.execSQL(" ALTER TABLE tmp RENAME TO " + table);
   }

   /**
    * Failures are logged, not rethrown, so a migration can continue after a failed drop.
    */
   public void dropTableSafely(SQLiteDatabase db, String tableName) {
      try {
         String query = "  DROP TABLE if exists " + tableName;
         db.execSQL(query);
      } catch (Exception e) {
         app.share.AppUtils.logException(e);
      }
   }

   /**
    * A null table gives the bare column; otherwise "table.column".
    */
   public static String joinNames(String tableName, String column) {
      if (tableName == null) {
         return column;
      }
      return tableName.concat(".").concat(column);
   }

   /**
    * For table "r", empty suffix, op ">" and includeEqual true, it gives " (r.Year>? Or (r.Year=?
    * And r.Month>?) Or (r.Year=? And r.Month=? And r.Day>=?))". The six placeholders take year,
    * year, month, year, month, day in that order, as dateArgs returns. includeEqual only affects
    * the day comparison.
    */
   public static StringBuilder buildDateRange(String tableName, String suffix, String op, boolean includeEqual) {
      String pYear = tableName.concat(".").concat("Year").concat(suffix);
      String pMonth = tableName.concat(".").concat("Month").concat(suffix);
      String pDay = tableName.concat(".").concat("Day").concat(suffix);

      StringBuilder dFilter = new StringBuilder();

      dFilter.append(" (").append(pYear).append(op).append("?").append(" Or (");
      dFilter.append(pYear).append("=?").append(" And ").append(pMonth);
      dFilter.append(op).append("?)").append(" Or (").append(pYear);
      dFilter.append("=?").append(" And ").append(pMonth).append("=?");
      dFilter.append(" And ").append(pDay).append(op);
      dFilter.append(includeEqual ? "=" : "").append("?)").append(")");

      return dFilter;
   }

   /**
    * For table "r" and op ">" with includeEqual, it gives " (r.Year>? Or (r.Year=? And
    * r.Month>=?))". The three placeholders match dateArgsYear.
    */
   public static StringBuilder buildDateAfter(String tableName, String suffix, String op, boolean includeEqual) {
      String pYear = tableName.concat(".").concat("Year").concat(suffix);
      String pMonth = tableName.concat(".").concat("Month").concat(suffix);

      StringBuilder dFilter = new StringBuilder();

      dFilter.append(" (").append(pYear).append(op).append("?").append(" Or (");
      dFilter.append(pYear).append("=?").append(" And ").append(pMonth);
      dFilter.append(op);
      dFilter.append(includeEqual ? "=" : "").append("?)").append(")");

      return dFilter;
   }

   /**
    * Collects column expressions for a SELECT. toArray feeds SQLiteDatabase.query, while toString
    * gives one comma-joined list.
    */
   public static class QueryBuilder {

      public String table;

      public List<ColumnExpr> columns;

      public QueryBuilder(String tableName) {
         this.table = tableName;
         columns = new ArrayList<>();
      }

      /**
       * Qualifies the column with the builder's table and aliases it to its own name, as in
       * "publishers.Email AS Email".
       */
      public void addColumn(String name) {
         addColumnAs(table, name, name);
      }

      public void addAddressColumns() {
         addColumnAs(table, "Street", "Street");
         addColumnAs(table, "City", "City");
         addColumnAs(table, "dbl_NE_Latitude", "dbl_NE_Latitude");
         addColumnAs(table, "dbl_NE_Longitude", "dbl_NE_Longitude");
         addColumnAs(table, "dbl_SW_Latitude", "dbl_SW_Latitude");
         addColumnAs(table, "dbl_SW_Longitude", "dbl_SW_Longitude");
      }

      public void addColumnAs(String tableName, String expr, String alias) {
         columns.add(new ColumnExpr(tableName, expr, alias));
      }

      public void addRaw(String expr, String alias) {
         columns.add(new ColumnExpr(null, expr, alias));
      }

      /**
       * For table "reports" and "Hours" it adds "Sum(reports.Hours) AS Hours", keeping the plain
       * column name as alias.
       */
      public void addSum(String expr) {
         columns.add(new ColumnExpr(null, "Sum(".concat(joinNames(table, expr)).concat(")"), expr));
      }

      public void addDateParts(String tableName, String prefix) {
         columns.add(new ColumnExpr(tableName, "Year".concat(prefix), "Year".concat(prefix)));
         columns.add(new ColumnExpr(tableName, "Month".concat(prefix), "Month".concat(prefix)));
         columns.add(new ColumnExpr(tableName, "Day".concat(prefix), "Day".concat(prefix)));
      }

      /**
       * When date2IsNow is set, it first adds ifnull(table.Year<prefix>, 9999) under the alias
       * Year<prefix>_End, so a null year compares above every real year. Then it adds the three
       * date parts.
       */
      public void addDateEnd(String tableName, String prefix, boolean date2IsNow) {
         if (date2IsNow) {
            addRaw("ifnull(" + tableName + "." + "Year".concat(prefix) + ", 9999)", "Year".concat(prefix).concat("_").concat("End"));
         }
         addDateParts(tableName, prefix);
      }

      public String[] toArray() {
         List<String> stringColumns = new ArrayList<>();
         for (ColumnExpr column : columns) {
            stringColumns.add(column.toString());
         }
         return BaseDatabase.toArray(stringColumns);
      }

      /**
       * With no table the literal stands alone, as in "5 AS alias".
       */
      public void addLiteral(int value, String alias) {
         addColumnAs(null, String.valueOf(value), alias);
      }

      @Override
      public String toString() {
         StringBuilder result = new StringBuilder();
         for (ColumnExpr column : columns) {
            result.append(", ").append(column.toString());
         }
         return result.substring(1);
      }

      public class ColumnExpr {
         public String table;
         public String expression;
         public String alias;

         public ColumnExpr(String table, String expression, String alias) {
            this.table = table;
            this.expression = expression;
            this.alias = alias;
         }

         @Override
         public String toString() {
            StringBuilder result = new StringBuilder();
            if (table != null) {
               result.append(table).append(".");
            }
            result.append(expression).append(" AS ").append(alias);
            return result.substring(0);
         }
      }
   }

   /**
    * Terms are joined by commas. Every subclass's toString uses the builder's direction, "" or "
    * DESC", rather than the direction passed to the term. An empty term list makes toString throw
    * on substring(1).
    */
   public static class OrderBuilder {
      public String direction;

      public List<Term> terms;

      public OrderBuilder(String table, boolean ascending) {
         direction = (ascending ? "" : " DESC");
         terms = new ArrayList<>();
      }

      /**
       * The name order follows the last-name-first preference for the publishers table.
       */
      public void addNameSort(Context context, Boolean withMiddle) {
         terms.add(new NameTerm("publishers", !isLastNameFirst(context), withMiddle, direction));
      }

      /**
       * Forces first-name-first order whatever the preference; the sort direction still comes from
       * the builder.
       */
      public void addAscending(Boolean withMiddle) {
         terms.add(new NameTerm("publishers", true, withMiddle, direction));
      }

      /**
       * Forces last-name-first order; the sort direction still comes from the builder.
       */
      public void addDescending(Boolean withMiddle) {
         terms.add(new NameTerm("publishers", false, withMiddle, direction));
      }

      @Override
      public String toString() {
         StringBuilder result = new StringBuilder();
         for (Term term : terms) {
            result.append(",").append(term.toString());
         }
         return result.substring(1);
      }

      public class PlainTerm extends Term {
         public String textColumn;

         public PlainTerm(String textColumn, String direction) {
            super(null, null, direction);

            this.textColumn = textColumn;
         }

         @Override
         public String toString() {
            return textColumn.concat(OrderBuilder.this.direction);
         }
      }

      public class DateTerm extends Term {
         public String operator;

         public DateTerm(String table, String operator, String direction) {
            super(table, null, direction);

            this.operator = operator;
         }

         @Override
         public String toString() {
            return alias + "Year" + operator + OrderBuilder.this.direction + "," +
                  alias + "Month" + operator + OrderBuilder.this.direction + "," +
                  alias + "Day" + operator + OrderBuilder.this.direction;
         }
      }

      public class NameTerm extends Term {

         public boolean firstFirst;
         public Boolean withMiddle;

         public NameTerm(String table, boolean firstFirst, Boolean withMiddle, String direction) {
            super(table, null, direction);
            this.firstFirst = firstFirst;
            this.withMiddle = withMiddle;
         }

         @Override
         public String toString() {
            StringBuilder result = new StringBuilder();
            if (firstFirst) {
               result.append(alias).append("FirstName").append(" COLLATE LOCALIZED ");
               result.append(OrderBuilder.this.direction).append(",");
               if (withMiddle) {
                  result.append(alias).append("MiddleName").append(" COLLATE LOCALIZED ");
                  result.append(OrderBuilder.this.direction).append(",");
               }
               result.append(alias).append("LastName").append(" COLLATE LOCALIZED ");
            } else {
               result.append(alias).append("LastName").append(" COLLATE LOCALIZED ");
               result.append(OrderBuilder.this.direction).append(",");
               if (withMiddle) {
                  result.append(alias).append("MiddleName").append(" COLLATE LOCALIZED ");
                  result.append(OrderBuilder.this.direction).append(",");
               }
               result.append(alias).append("FirstName").append(" COLLATE LOCALIZED ");
            }
            result.append(OrderBuilder.this.direction);

            return result.toString();
         }
      }

      public class Term {
         public String alias;
         public String expression;
         public String direction;

         public Term(String tableName, String expression, String direction) {
            // alias is "table." or "" for a null or empty table name, so subclasses can prefix it
            // directly.
            alias = (app.share.AppUtils.isNullOrEmpty(tableName) ? "" : tableName.concat("."));
            this.expression = expression;
            this.direction = direction;
         }

         @Override
         public String toString() {
            return alias + expression + direction;
         }
      }
   }

   /**
    * Splits a typed name into parts according to the last-name-first preference; middle stays null
    * unless withMiddle is set and there are three or more words.
    */
   public static class NameSplitter {

      public String last, middle, first;

      public NameSplitter(Context context, String name, Boolean withMiddle) {
         // Splits on single spaces, so repeated inner spaces produce empty words that take part in
         // the counts below.
         String[] names = name.trim().split(" ");
         if (isLastNameFirst(context)) {
            switch (names.length) {
               case 1:
                  first = null;
                  last = names[0];
                  break;
               case 2:
                  first = names[1];
                  last = names[0];
                  break;
               default:
                  // With three or more words and no middle name, half the words, rounded down, go
                  // to the leading part. "A B C D" gives "A B" and "C D". With withMiddle it gives
                  // first word "A", middle "B C" and last word "D".
                  int firsts = withMiddle ? 1 : names.length / 2;
                  StringBuilder buf = new StringBuilder();
                  for (int i = 0; i <= firsts - 1; i++) {
                     buf.append(names[i]).append(" ");
                  }
                  last = buf.toString().trim();
                  if (withMiddle) {
                     buf = new StringBuilder();
                     for (int i = 1; i <= names.length - 2; i++) {
                        buf.append(names[i]).append(" ");
                     }
                     middle = buf.toString().trim();
                     firsts = names.length - 1;
                  }
                  buf = new StringBuilder();
                  for (int i = firsts; i <= names.length - 1; i++) {
                     buf.append(names[i]).append(" ");
                  }
                  first = buf.toString().trim();
                  break;
            }
         } else {
            // First-name-first: one word is the first name only, and two words are first and last.
            switch (names.length) {
               case 1:
                  first = names[0];
                  last = null;
                  break;
               case 2:
                  first = names[0];
                  last = names[1];
                  break;
               default:
                  int firsts = withMiddle ? 1 : names.length / 2;
                  StringBuilder buf = new StringBuilder();
                  for (int i = 0; i <= firsts - 1; i++) {
                     buf.append(names[i]).append(" ");
                  }
                  first = buf.toString().trim();
                  if (withMiddle) {
                     buf = new StringBuilder();
                     for (int i = 1; i <= names.length - 2; i++) {
                        buf.append(names[i]).append(" ");
                     }
                     middle = buf.toString().trim();
                     firsts = names.length - 1;
                  }
                  buf = new StringBuilder();
                  for (int i = firsts; i <= names.length - 1; i++) {
                     buf.append(names[i]).append(" ");
                  }
                  last = buf.toString().trim();
                  break;
            }
         }
      }

   }

   /**
    * withMiddle picks the name expression that includes MiddleName; the search is then matched
    * against that single expression.
    */
   public String buildNameSearch(String tablePrefix, String search, boolean withMiddle) {
      String nameOrder = (withMiddle) ? fullNameOrder(context, tablePrefix) : nameOrder(context, tablePrefix);
      return buildSearchClause(search, nameOrder);
   }

   /**
    * Builds a three-part message around the path, marked with "> " and followed by a newline.
    */
   static public String buildPathMessage(Context context, String path) {
      return app.share.AppUtils.createMultiLineDefaultSMS(
            context.getString(R.string.msg_KeepThisPath),
            "> ".concat(path).concat("\n"),
            context.getString(R.string.msg_CopyPasteTheseInstructions));
   }

   /**
    * Needs API level 25 or higher; any error is shown, not thrown.
    */
   public static void reportShortcutUsed(Context context, String shortcutName) {
      try {
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            context.getSystemService(ShortcutManager.class).reportShortcutUsed(shortcutName);
         }
      } catch (Exception e) {
         app.share.AppUtils.showError(e, context);
      }
   }

   /**
    * The resource default applies until the user sets the preference.
    */
   public static boolean isLastNameFirst(Context context) {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      return prefs.getBoolean("prefConfLastNameFirst", context.getResources().getBoolean(R.bool.DefaultLastNameFirst));
   }

   /**
    * With prefix "p" and first-name-first, it gives rTrim(IfNull(p.FirstName,'') || IfNull(' ' ||
    * p.MiddleName, '') || IfNull(' ' || p.LastName, '')). In SQLite, ' ' || NULL is NULL, so a
    * missing part adds no extra space.
    */
   public static String fullNameOrder(Context context, String tablePrefix) {
      String firstColumn = "LastName";
      String lastColumn = "FirstName";
      if (!isLastNameFirst(context)) {
         lastColumn = "LastName";
         firstColumn = "FirstName";
      }
      return "rTrim(IfNull(".concat(tablePrefix).concat(".").concat(firstColumn).concat(",'') ")
            .concat("||  IfNull(' ' || ").concat(tablePrefix).concat(".").concat("MiddleName").concat(", '') ")
            .concat("||  IfNull(' ' || ").concat(tablePrefix).concat(".").concat(lastColumn).concat(", ''))");
   }

   /**
    * The separator space is always added; rTrim removes it when the second name is null or empty.
    */
   public static String nameOrder(Context context, String tablePrefix) {
      String firstColumn = "LastName";
      String lastColumn = "FirstName";
      if (!isLastNameFirst(context)) {
         lastColumn = "LastName";
         firstColumn = "FirstName";
      }
      return "rTrim(IfNull(".concat(tablePrefix).concat(".").concat(firstColumn).concat(",'') || ' ' || ")
            .concat("IfNull(").concat(tablePrefix).concat(".").concat(lastColumn).concat(",''))");
   }

   /**
    * Returns "" for a null or empty search or when no columns are given. Otherwise it returns "
    * AND (" followed by one case-folded GLOB test per column, joined by Or.
    */
   public String buildSearchClause(String search, String... columns) {
      StringBuilder result = new StringBuilder();
      if (!app.share.AppUtils.isNullOrEmpty(search)) {
         // Each accented letter family becomes a GLOB character class, so "bob" becomes
         // "b[oóòöôõ]b" and matches accented spellings. Literal * and ? are wrapped in classes so
         // GLOB doesn't treat them as wildcards.
         String escaped = search
               .toLowerCase()
               .replaceAll("[aáàäâã]", "\\[aáàäâã\\]")
               .replaceAll("[eéèëêě]", "\\[eéèëêě\\]")
               .replaceAll("[iíìïî]", "\\[iíìïî\\]")
               .replaceAll("[oóòöôõ]", "\\[oóòöôõ\\]")
               .replaceAll("[uúùüûů]", "\\[uúùüûů\\]")
               .replaceAll("[sš]", "\\[sš\\]")
               .replaceAll("[zž]", "\\[zž\\]")
               .replaceAll("[cč]", "\\[cč\\]")
               .replaceAll("[yý]", "\\[yý\\]")
               .replaceAll("[rř]", "\\[rř\\]")
               .replaceAll("[nň]", "\\[nň\\]")
               .replaceAll("[dď]", "\\[dď\\]")
               .replaceAll("[tť]", "\\[tť\\]")
               .replace("*", "[*]")
               .replace("?", "[?]")
               // quotes are doubled for the SQL string literal
               .replace("'", "''");
         String pattern;
         // The length test uses the original search. "bo" gives the prefix pattern "b[oóòöôõ]*".
         // "bob " keeps the trailing space and gives "*b[oóòöôõ]b *". "bob" gives "*b[oóòöôõ]b*".
         // Inner spaces become " *", so each word may start anywhere later in the text.
         if (search.length() < 3) {
            pattern = (new StringBuilder(escaped)).append("*").toString();
         } else if (search.endsWith(" ")) {
            pattern = (new StringBuilder("*")).append(escaped.replace(" ", " *")).toString();
         } else {
            pattern = (new StringBuilder("*")).append(escaped.replace(" ", " *")).append("*").toString();
         }
         String[] columnNames = columns;
         int i = 0;
         while (i < columnNames.length) {
            String column = columnNames[i];
            result.append(" Or lower(").append(column).append(") GLOB '").append(pattern);
            result.append("'");
            i++;
         }
         if (result.length() > 0) {
            // Removes the leading " Or" of the first test before wrapping the whole in " AND
            // (...)".
            result.delete(0, 3);
            result.insert(0, " AND (").append(")");
         }
      }
      return result.toString();
   }

   /**
    * Table rows get sort key 2. The optional extra rows use id -2 with key 0, id 0 with key 1, id
    * -2 with key 3 and id -3 with key 4. Ordering by idGroup then Name puts them before or after
    * the table rows. extraColumns must begin with a comma, and extraUnionColumns must add the same
    * number of columns for UNION ALL.
    */
   public final Cursor queryGroups(String table, boolean withTop, boolean withAlternate, boolean withZero, boolean withBottom, int captionResId, String extraColumns, String extraUnionColumns) {
      StringBuilder query = new StringBuilder("SELECT ");
      query.append("_id").append(",").append("Name").append(",");
      query.append("Name").append(" AS ").append("Caption").append(",");
      query.append(" 2 AS ").append("idGroup").append(extraColumns).append(" FROM ");
      query.append(table);
      // Extra rows with fixed ids and localized captions
      if (withTop) {
         query.append(" UNION ALL SELECT ").append(-2).append(", ").append(" '");
         query.append(context.getString(2131624150)).append("',").append(" '");
         query.append(context.getString(captionResId)).append("',").append(" 0 ");
         query.append(extraUnionColumns);
      }
      if (withZero) {
         query.append(" UNION ALL SELECT ").append("0, ").append(" '");
         query.append(context.getString(2131624147)).append("',").append(" '");
         query.append(context.getString(2131624147)).append("',").append(" 1 ");
         query.append(extraUnionColumns);
      }
      if (withAlternate) {
         query.append(" UNION ALL SELECT ").append(-2).append(", ").append(" '");
         query.append(context.getString(2131624053)).append("',").append(" '");
         query.append(context.getString(2131624053)).append("',").append(" 3 ");
         query.append(extraUnionColumns);
      }
      if (withBottom) {
         query.append(" UNION ALL SELECT ").append(-3).append(", ").append(" '");
         query.append(context.getString(2131624182)).append("',").append(" '");
         query.append(context.getString(2131624182)).append("',").append(" 4 ");
         query.append(extraUnionColumns);
      }
      return rawQuery(query.toString().concat(" ORDER BY ").concat("idGroup").concat(",").concat("Name"), new String[0]);
   }

   /**
    * The list order is: the -2 entry, the optional 0 entry, the extra items, the table rows sorted
    * by Name, then the -3 entry. Among table rows only the first is flagged true. The -3 entry is
    * always flagged true.
    */
   public List<AppUtils.GroupItem> getGroupItems(String table, boolean withNone, int noneResId, AppUtils.GroupItem... extraItems) {
      ArrayList<AppUtils.GroupItem> items = new ArrayList<>();
      items.add(new AppUtils.GroupItem(-2L, context.getString(2131624150)));
      if (withNone) {
         items.add(new AppUtils.GroupItem(0L, context.getString(noneResId)));
      }
      if (extraItems.length > 0) {
         for (AppUtils.GroupItem item : extraItems) {
            items.add(item);
         }
      }
      Cursor cursor = null;
      try {
         // Empty strings for where and limit add no clause. The cursor comes back already moved to
         // its first row.
         cursor = query(table, new String[]{"_id", "Name"}, "", null, "Name", "");
         if (cursor != null && cursor.moveToFirst()) {
            int idIndex = cursor.getColumnIndex("_id");
            int nameIndex = cursor.getColumnIndex("Name");
            boolean first = true;
            while (true) {
               items.add(new AppUtils.GroupItem(cursor.getLong(idIndex), cursor.getString(nameIndex), first));
               if (!cursor.moveToNext()) {
                  break;
               }
               first = false;
            }
         }
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }
      items.add(new AppUtils.GroupItem(-3L, context.getString(2131624182), true));
      return items;
   }

   public List<AppUtils.GroupItem> getGroupItems(String table, boolean withNone, AppUtils.GroupItem... extraItems) {
      return getGroupItems(table, withNone, 2131624147, extraItems);
   }

   /**
    * The item's own arguments go first, then every non-null value in order; null values are
    * skipped.
    */
   public String[] buildArgs(AppUtils.GroupItem item, String... values) {
      ArrayList<String> args = new ArrayList<>();
      if (item != null) {
         item.appendTo(args);
      }
      for (String value : values) {
         if (value != null) {
            args.add(value);
         }
      }
      return toArray(args);
   }

   /**
    * date1 is a copy of date2 shifted by monthOffset months, so date2 is left as it was.
    */
   public String[] getDateArgs(int monthOffset, CalendarDate date2) {
      CalendarDate date1 = date2.copy();
      date1.addMonths(monthOffset);
      return getRangeArgs(date1, date2);
   }

   /**
    * Same year Y with months 3 and 5 gives Y,3,5 for the three placeholders of buildRangeClause.
    * Different years give Y1,M1,Y1,Y2,M2,Y2 for its six placeholders in order.
    */
   public final String[] getRangeArgs(CalendarDate date1, CalendarDate date2) {
      if (date1.year == date2.year) {
         return new String[]{
               AppUtils.integerToString(date1.year),
               AppUtils.integerToString(date1.month),
               AppUtils.integerToString(date2.month)};
      }
      return new String[]{
            AppUtils.integerToString(date1.year),
            AppUtils.integerToString(date1.month),
            AppUtils.integerToString(date1.year),
            AppUtils.integerToString(date2.year),
            AppUtils.integerToString(date2.month),
            AppUtils.integerToString(date2.year)};
   }

   /**
    * The upper bound is date1 with month set to 6. The two dateArgs blocks give twelve values for
    * filter code 6: lower bound date1 and upper bound date2.
    */
   public final String[] getAfterArgs(CalendarDate date1) {
      CalendarDate date2 = date1.copy();
      date2.setMonth(6);
      return concatArrays(dateArgs(date1), dateArgs(date2));
   }

   /**
    * Each code must return exactly the placeholders that buildDateFilter writes for the same code.
    * Codes 101 and 102 add six values per non-empty bound. Codes 2, 3 and 8 go back 2, 5 and 1
    * months. Any other code gives null, and buildDateFilter then adds no clause.
    */
   public String[] getFilterArgs(TimeValuePair dateRange) {
      int filter = dateRange.value;
      switch (filter) {
         case 101:
         case 102:
            ArrayList<String> values = new ArrayList<>();
            if (!dateRange.first.isEmpty())
               addAllStrings(values, dateArgs(dateRange.first));
            if (!dateRange.second.isEmpty())
               addAllStrings(values, dateArgs(dateRange.second));
            return toArray(values);
         case 0:
            return dateArgsShort(dateRange.first);
         case 1:
            return new String[]{
                  AppUtils.integerToString(dateRange.first.year),
                  AppUtils.integerToString(dateRange.first.month)};
         case 2:
            return getDateArgs(-2, dateRange.first);
         case 3:
            return getDateArgs(-5, dateRange.first);
         case 4:
            return new String[]{AppUtils.integerToString(dateRange.first.year)};
         // The service year fills the Year placeholders. Rows match from month 8 of that
         // year, or before month 8 of the next year.
         case 5: {
            int month = dateRange.first.getServiceYear();
            return new String[]{AppUtils.integerToString(month), AppUtils.integerToString(month + 1)};
         }
         case 6:
            return getAfterArgs(dateRange.first);
         case 8:
            return getDateArgs(-1, dateRange.first);
         // The value named month holds getServiceYear's result S. The filter (Year=S-1 and
         // Month>=8) or (Year=S+1 and Month<8) or Year=S matches from month 8 of S-1 to month 7 of
         // S+1.
         case 9: {
            int month = dateRange.first.getServiceYear();
            return new String[]{
                  AppUtils.integerToString(month - 1),
                  AppUtils.integerToString(month + 1),
                  AppUtils.integerToString(month)};
         }
         case 10:
         case 11:
            return dateArgsYear(dateRange.first);
         default:
            return null;
      }
   }

   /**
    * Gives " (p.YearS=? AND p.MonthS=? AND p.DayS=?)" with suffix S, to match dateArgsShort.
    */
   public StringBuilder buildYearMonthDay(String tablePrefix, String suffix) {
      StringBuilder dateFilter = new StringBuilder();
      dateFilter.append(" (").append(tablePrefix).append(".").append("Year").append(suffix);
      dateFilter.append("=?").append(" AND ").append(tablePrefix).append(".");
      dateFilter.append("Month").append(suffix).append("=?").append(" AND ");
      dateFilter.append(tablePrefix).append(".").append("Day").append(suffix);
      return dateFilter.append("=?").append(")");
   }

   /**
    * Every non-empty result starts with " AND ", so it can follow an existing WHERE condition.
    * Codes 101 and 102 ignore suffix and compare the plain Year, Month and Day columns. An unknown
    * code gives "".
    */
   public String buildDateFilter(String tablePrefix, String suffix, TimeValuePair dateRange) {
      StringBuilder dateFilter = new StringBuilder();
      switch (dateRange.value) {
         case 101:
         case 102:
            if (!dateRange.first.isEmpty()) {
               dateFilter.append(" AND ");
               dateFilter.append(buildDateRange(tablePrefix, "", ">", true));
            }
            if (!dateRange.second.isEmpty()) {
               dateFilter.append(" AND ");
               dateFilter.append(buildDateRange(tablePrefix, "", "<", true));
            }
            break;
         case 0:
            dateFilter.append(" AND ");
            dateFilter.append(buildYearMonthDay(tablePrefix, suffix));
            break;
         case 1:
            dateFilter.append(" AND ").append(tablePrefix).append(".").append("Year");
            dateFilter.append(suffix).append("=?").append(" AND ").append(tablePrefix);
            dateFilter.append(".");
            dateFilter.append("Month").append(suffix).append("=?");
            break;
         case 2:
            dateFilter.append(buildDateRangeFilter(tablePrefix, suffix, -2, dateRange.first));
            break;
         case 3:
            dateFilter.append(buildDateRangeFilter(tablePrefix, suffix, -5, dateRange.first));
            break;
         case 4:
            dateFilter.append(" AND ").append(tablePrefix).append(".").append("Year");
            dateFilter.append(suffix).append("=?");
            break;
         case 5:
            dateFilter.append(" AND ((").append(tablePrefix).append(".").append("Year");
            dateFilter.append(suffix).append("=?").append(" AND ").append(tablePrefix);
            dateFilter.append(".").append("Month").append(suffix).append(">=8");
            dateFilter.append("  ) OR (").append(tablePrefix).append(".").append("Year");
            dateFilter.append(suffix).append("=?").append(" AND ").append(tablePrefix);
            dateFilter.append(".").append("Month").append(suffix).append("<8");
            dateFilter.append("       ))");
            break;
         case 6:
            dateFilter.append(" AND ");
            // Code 6 combines a lower bound and an upper bound on the same columns, both including
            // the boundary day; the twelve arguments come from getAfterArgs.
            String cond = buildDateRange(tablePrefix, suffix, ">", true).append(" AND ").append(buildDateRange(tablePrefix, suffix, "<", true)).toString();
            dateFilter.append(cond);
            break;
         case 8:
            dateFilter.append(buildDateRangeFilter(tablePrefix, suffix, -1, dateRange.first));
            break;
         case 9:
            dateFilter.append(" AND ((").append(tablePrefix).append(".").append("Year");
            dateFilter.append(suffix).append("=?").append(" AND ").append(tablePrefix);
            dateFilter.append(".").append("Month").append(suffix).append(">=8");
            dateFilter.append("  ) OR (").append(tablePrefix).append(".").append("Year");
            dateFilter.append(suffix).append("=?").append(" AND ").append(tablePrefix);
            dateFilter.append(".").append("Month").append(suffix).append("<8");
            dateFilter.append("  ) OR (").append(tablePrefix).append(".").append("Year");
            dateFilter.append(suffix).append("=?");
            dateFilter.append("       ))");
            break;
         case 10:
         case 11:
            dateFilter.append(" AND ");
            dateFilter.append(buildDateAfter(tablePrefix, suffix, ">", true));
            break;
         default:
            break;
      }

      return dateFilter.toString();
   }

   /**
    * The order year, year, month, year, month, day matches the six placeholders of buildDateRange.
    */
   public static String[] dateArgs(CalendarDate date) {
      return new String[]{
            String.valueOf(date.year),
            String.valueOf(date.year),
            String.valueOf(date.month),
            String.valueOf(date.year),
            String.valueOf(date.month),
            String.valueOf(date.day)
      };
   }

   /**
    * Matches the three placeholders of buildYearMonthDay.
    */
   public static String[] dateArgsShort(CalendarDate date) {
      return new String[]{
            String.valueOf(date.year),
            String.valueOf(date.month),
            String.valueOf(date.day),
      };
   }

   /**
    * Matches the three placeholders of buildDateAfter.
    */
   public static String[] dateArgsYear(CalendarDate date) {
      return new String[]{
            String.valueOf(date.year),
            String.valueOf(date.year),
            String.valueOf(date.month)
      };
   }

   /**
    * When one side is null the other array itself is returned, not a copy; two nulls give null.
    */
   public static String[] concatArrays(String[] first, String[] second) {
      if (second == null) {
         return first;
      }
      if (first == null) {
         return second;
      }
      String[] result = new String[first.length + second.length];
      int length = first.length;
      for (int i = 0; i < length; i++) {
         result[i] = first[i];
      }
      for (int i = 0; i < second.length; i++) {
         result[length + i] = second[i];
      }
      return result;
   }

   /**
    * A null list gives null, which the query helpers pass on as "no arguments".
    */
   public static String[] toArray(List<String> list) {
      if (list == null) {
         return null;
      }
      return list.toArray(new String[0]);
   }

   /**
    * A null varargs array is ignored.
    */
   public void addAllStrings(List<String> list, String... values) {
      if (values != null) {
         for (String value : values) {
            list.add(value);
         }
      }
   }

   /**
    * Repeats the arguments for a clause used twice: ["a","b"] becomes ["a","b","a","b"].
    */
   public String[] duplicateArgs(String[] args) {
      int length = args.length;
      String[] result = new String[length * 2];
      for (int i = 0; i < length; i++) {
         result[i] = args[i];
         result[i + length] = args[i];
      }
      return result;
   }

   /**
    * After the file copy, shows success and hands the callback to the application's password
    * migration.
    */
   public static void restoreAndNotify(Activity activity, Callback callback) {
      app.share.AppUtils.showToastResourceString(activity, R.string.msg_OperationSuccess);
      DatabaseApplication app = (DatabaseApplication) activity.getApplicationContext();
      app.migratePasswords(activity, callback);
   }

   /**
    * Lists every table in sqlite_master and empties each through dropTable; the tables themselves
    * remain. queryWhereEquals has already moved to the first row, so isFirst is true whenever
    * there is at least one table.
    */
   public void hasUri() {
      Cursor cursor = null;

      try {
         cursor =
               queryWhereEquals("sqlite_master", new String[]{"name"}, "type", "table", "", "");
         if (cursor != null && cursor.isFirst()) {
            do {
               dropTable(cursor.getString(0));
            } while (cursor.moveToNext());
         }
      } finally {
         if (cursor != null)
            cursor.close();
      }
   }

   /**
    * Deletes then inserts, so the table holds at most one password row; each write that changes
    * data schedules a backup.
    */
   public void saveDataReset(String pass, String salt) {
      deleteRows("datareset", null, null);
      ContentValues values = new ContentValues();
      values.put("Password", pass);
      values.put("Salt", salt);
      insertRow("datareset", values);
   }

   /**
    * The cursor is already on its only row, or is empty or null.
    */
   public Cursor queryDataReset() {
      return query("datareset", new String[]{"Password", "Salt"}, "", new String[]{}, "", "");
   }

   /**
    * Same single-row replacement as saveDataReset, on the security table.
    */
   public void saveSecurity(String pass, String salt) {
      deleteRows("security", null, null);
      ContentValues values = new ContentValues();
      values.put("Password", pass);
      values.put("Salt", salt);
      insertRow("security", values);
   }

   public Cursor querySecurity() {
      return query("security", new String[]{"Password", "Salt"}, "", new String[]{}, "", "");
   }

   /**
    * Wraps one date and a filter code so the TimeValuePair rules in buildDateFilter apply.
    */
   public String buildFilter(String tablePrefix, String suffix, CalendarDate theDate1, int filter) {
      return buildDateFilter(tablePrefix, suffix, new TimeValuePair(theDate1, filter));
   }

   /**
    * The start date is a shifted copy of date2, matching getDateArgs for the same offset.
    */
   public String buildDateRangeFilter(String tablePrefix, String suffix, int monthOffset, CalendarDate date2) {
      CalendarDate date1 = date2.copy();
      date1.addMonths(monthOffset);
      return buildRangeClause(tablePrefix, suffix, date1, date2);
   }

   /**
    * Same year gives " AND p.Year=? AND p.Month>=? AND p.Month<=?". Across years it gives (start
    * year and month or later, or any later year) AND (end year and month or earlier, or any
    * earlier year). The two forms need the three- and six-value arrays from getRangeArgs.
    */
   public final String buildRangeClause(String tablePrefix, String suffix, CalendarDate date1, CalendarDate date2) {
      StringBuilder dateFilter = new StringBuilder();
      if (date1.year == date2.year) {
         dateFilter.append(" AND ").append(tablePrefix).append(".").append("Year");
         dateFilter.append(suffix).append("=?").append(" AND ").append(tablePrefix);
         dateFilter.append(".").append("Month").append(suffix).append(">=?");
         dateFilter.append(" AND ").append(tablePrefix).append(".").append("Month");
         dateFilter.append(suffix).append("<=?");
      } else {
         dateFilter.append(" AND ((").append(tablePrefix).append(".").append("Year");
         dateFilter.append(suffix).append("=?").append(" AND ").append(tablePrefix);
         dateFilter.append(".").append("Month").append(suffix).append(">=?");
         dateFilter.append(") OR ").append(tablePrefix).append(".").append("Year");
         dateFilter.append(suffix).append(">?").append(")").append(" AND ((");
         dateFilter.append(tablePrefix).append(".").append("Year").append(suffix);
         dateFilter.append("=?").append(" AND ").append(tablePrefix).append(".");
         dateFilter.append("Month").append(suffix).append("<=?").append(") OR ");
         dateFilter.append(tablePrefix).append(".").append("Year").append(suffix);
         dateFilter.append("<?");
         dateFilter.append(")");
      }
      return dateFilter.toString();
   }

}
