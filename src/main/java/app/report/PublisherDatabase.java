package app.report;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import app.dialogs.AppUtils;
import app.dialogs.CalendarDate;
import app.dialogs.Duration;
import app.dialogs.TimeValuePair;
import app.image.BaseDatabase;
import app.image.DrawerAdapter.DrawerItem;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.service.common.widgets.EditTextDate;
import com.service.placepicker.EditTextPlace;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The app's database: publishers and their groups, monthly service reports, auxiliary pioneer
 * applications, meeting attendance, locked months and their adjustments. Months are 0-based and a
 * service year starts in month 8 of the year it is named after.
 */
public class PublisherDatabase extends BaseDatabase {

   /** Suffix of the auxiliary pioneer columns and keys ("HoursPA"); as a report column it holds the hours goal. */
   public static final String pioneerAbbrev = "PA";
   /** Suffix of the regular pioneer columns and keys ("HoursPR"). */
   public static final String PIONEER_REGULAR_SUFFIX = "PR";
   public static final String birthYearColumn = "YearBirth";
   public static final String baptismYearColumn = "YearBapt";
   /** Column of the service year in report lists; header rows (_id 0) carry it. */
   public static final String SERVICE_YEAR_COLUMN = "ServiceYear";

   /** The publishers columns, in the order the upgrade in BaseDatabase builds them. */
   public static final String PUBLISHERS_TABLE = "create table if not exists publishers(_id integer primary key autoincrement, " +
         "FirstName text not null collate nocase, MiddleName text null collate nocase, LastName text null collate nocase, " +
         "Street text null collate nocase, City text null collate nocase, dbl_NE_Latitude real null, dbl_NE_Longitude real null, " +
         "dbl_SW_Latitude real null, dbl_SW_Longitude real null, idGroup integer null, Pioneer integer null, Servant integer null, " +
         "Elder integer null, Irregular integer not null DEFAULT 0, Favorite integer null, DayBirth int null, MonthBirth int null, " +
         "YearBirth int null, SexMF int null, Deaf integer null, Blind integer null, DayBapt int null, MonthBapt int null, " +
         "YearBapt int null, TurnedOffNotif int null, Anointed integer null, disfellowshipped integer null, DayLast int null, " +
         "MonthLast int null, YearLast int null, Disabled integer null, IdContact text null, thumbnailUri text null, " +
         "PhoneMobile text null, PhoneHome text null, PhoneWork text null, Email text null, Report15Increments integer null, " +
         "ConstructionServant integer null, Notes text null, Number int null, " +
         "FOREIGN KEY(idGroup) REFERENCES publishers_groups(_id) ON DELETE SET NULL)";

   /** The report columns a report screen reads and writes. */
   public static final String[] REPORT_COLUMNS = {"_id", "idPublisher", "Year", "Month", "Hours", "Minutes", "HoursLDC",
         "Placements", "Video", "ReturnVisits", "BibleStudies", "Miles", "PioneerReport", "Notes", "ConstructionServant",
         "OtherCongregation"};

   /** The counters of the adjustments table, publishers first, then the two pioneer suffixes. */
   public static final String[] ADJUSTMENT_COLUMNS = {"ReportCount", "Placements", "Video", "Hours", "Minutes", "ReturnVisits",
         "BibleStudies", "ReportCountPA", "PlacementsPA", "VideoPA", "HoursPA", "ReturnVisitsPA", "BibleStudiesPA",
         "ReportCountPR", "PlacementsPR", "VideoPR", "HoursPR", "ReturnVisitsPR", "BibleStudiesPR"};

   /** Set by withListResult: the next queryAttendanceBreakdown returns the attendance rows themselves. */
   public boolean listResult = false;

   public PublisherDatabase(Context context, boolean readOnly) {
      super(context, readOnly);
   }

   // ------------------------------------------------------------------------------------------
   // Schema

   /**
    * Creates every table the app uses. The statements only create what is missing, so
    * updateSchema can run them again on a database from an older version.
    */
   public void createTables(SQLiteDatabase db) {
      db.execSQL("create table if not exists publishers_groups(_id integer primary key autoincrement, Name text not null collate nocase)");
      db.execSQL(PUBLISHERS_TABLE);
      db.execSQL("create table if not exists reports(_id integer primary key autoincrement, idPublisher integer not null, " +
            "Month int not null,Year int not null,Hours integer not null, Minutes integer not null, " +
            "HoursLDC integer null, Placements integer null, Video integer null, ReturnVisits integer null, " +
            "BibleStudies integer null, Miles integer null, PioneerReport int null, Notes text null, " +
            "ConstructionServant int null, OtherCongregation int not null, " +
            "FOREIGN KEY(idPublisher) REFERENCES publishers(_id) ON DELETE CASCADE)");
      db.execSQL("create table if not exists reports_temp(_id integer primary key autoincrement, idPublisher integer null, " +
            "Month int not null,Year int not null,Hours integer not null, Minutes integer not null, " +
            "HoursLDC integer null, Placements integer null, Video integer null, ReturnVisits integer null, " +
            "BibleStudies integer null, Miles integer null, PioneerReport int null, Notes text null, " +
            "ConstructionServant int null, OtherCongregation int not null)");
      db.execSQL("create table if not exists applications(idPublisher integer not null, Year integer not null, " +
            "Month integer not null, Pioneer integer not null, Hours integer null, Notes text null, " +
            "FOREIGN KEY(idPublisher) REFERENCES publishers(_id) ON DELETE CASCADE, PRIMARY KEY (idPublisher, Year, Month))");
      db.execSQL("create table if not exists attendance(_id integer primary key autoincrement, idGroup integer not null default 0, " +
            "Year int not null, Month int not null, Day int not null, Meeting int not null, Attendance integer not null, " +
            "Attendance2 integer null, Notes text null)");
      StringBuilder adjustments = new StringBuilder("create table if not exists adjustments(Year int not null, Month int not null");
      for (String column : ADJUSTMENT_COLUMNS) {
         adjustments.append(", ").append(column).append(" integer not null default 0");
      }
      db.execSQL(adjustments.append(", Notes text null, PRIMARY KEY (Year, Month))").toString());
      db.execSQL("create table if not exists months_locked(Year int not null, Month int not null, PRIMARY KEY (Year, Month))");
      createIndexes(db);
   }

   public void createIndexes(SQLiteDatabase db) {
      db.execSQL("create index if not exists reports_publisher on reports(idPublisher, Year, Month)");
      db.execSQL("create index if not exists attendance_date on attendance(Year, Month, Day)");
   }

   /**
    * Adds the tables and columns a database from an older version lacks.
    */
   public void updateSchema() {
      createTables(db);
      for (String table : new String[]{"publishers", "reports", "reports_temp"}) {
         if (!hasColumn(table, "ConstructionServant")) {
            addColumn(db, table, "ConstructionServant");
         }
      }
   }

   public void updateIndexes() {
      createIndexes(db);
   }

   public boolean hasColumn(String table, String column) {
      Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
      try {
         while (cursor.moveToNext()) {
            if (column.equalsIgnoreCase(cursor.getString(1))) {
               return true;
            }
         }
         return false;
      } finally {
         cursor.close();
      }
   }

   /**
    * Recomputes the last report and the months without report of every publisher, as of today.
    */
   @Override
   public void refresh() {
      Cursor cursor = rawQuery("SELECT _id FROM publishers", null);
      if (cursor == null) {
         return;
      }
      try {
         while (cursor.moveToNext()) {
            updatePublisherStatus(cursor.getLong(0), true, db);
         }
      } finally {
         cursor.close();
      }
   }

   /**
    * True when some publisher with a phone or an e-mail is not yet linked to a contact, so the
    * contacts permission is worth asking for.
    */
   @Override
   public boolean verify() {
      return intFromCursor(rawQuery("SELECT Count(*) FROM publishers WHERE IdContact Is Null" +
            " AND (IfNull(PhoneMobile,'')<>'' OR IfNull(Email,'')<>'')", null), 0) > 0;
   }

   /**
    * Makes room for new shortcuts when every slot is in use.
    */
   @Override
   public void onShortcutLimit() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
         ShortcutManager manager = context.getSystemService(ShortcutManager.class);
         if (manager != null) {
            manager.removeAllDynamicShortcuts();
         }
      }
   }

   /**
    * Links publishers to their contacts; true when at least one publisher was looked up.
    */
   @Override
   public boolean loadData() {
      return fillIdContact(context, db, "publishers");
   }

   // ------------------------------------------------------------------------------------------
   // Small helpers

   public static int monthIndex(CalendarDate date) {
      return date.year * 12 + date.month;
   }

   public static String str(long value) {
      return String.valueOf(value);
   }

   public static Cursor first(Cursor cursor) {
      if (cursor != null) {
         cursor.moveToFirst();
      }
      return cursor;
   }

   public int count(String sql, String... args) {
      return intFromCursor(rawQuery(sql, args), 0);
   }

   /**
    * 1 for a Saturday or Sunday (the weekend meeting), 0 for the other days.
    */
   public static int isWeekend(CalendarDate date) {
      int day = new java.util.GregorianCalendar(date.year, date.month, date.day).get(Calendar.DAY_OF_WEEK);
      return (day == Calendar.SATURDAY || day == Calendar.SUNDAY) ? 1 : 0;
   }

   /** The condition that a report table row falls in the service year starting in syYear (two arguments). */
   public static String serviceYearClause(String table) {
      return "((" + table + ".Year=? AND " + table + ".Month>=8) OR (" + table + ".Year=? AND " + table + ".Month<8))";
   }

   public static void addServiceYear(List<String> args, CalendarDate date) {
      int year = date.getServiceYear();
      args.add(str(year));
      args.add(str(year + 1));
   }

   /** A publisher that reported in the six months up to the month of date (two arguments). */
   public static String activeClause(String table) {
      return "EXISTS (SELECT 1 FROM reports ra WHERE ra.idPublisher=" + table + "._id AND ra.Year*12+ra.Month BETWEEN CAST(? AS INTEGER) AND CAST(? AS INTEGER))";
   }

   public static void addActive(List<String> args, CalendarDate date) {
      args.add(str(monthIndex(date) - 5));
      args.add(str(monthIndex(date)));
   }

   /**
    * The group filter of the lists: a real group keeps its publishers, 0 keeps those without a
    * group, and the "all" entries (negative ids) keep everyone.
    */
   public static String groupClause(String table, AppUtils.GroupItem group, List<String> args) {
      if (group == null || group.id < 0) {
         return "";
      }
      if (group.id == 0) {
         return " AND " + table + ".idGroup Is Null";
      }
      args.add(str(group.id));
      return " AND " + table + ".idGroup=?";
   }

   public String searchClause(String search) {
      return buildNameSearch("publishers", search, true);
   }

   /** The ids in a comma list such as "3,5,8" as placeholders and arguments. */
   public static String inClause(String column, String ids, List<String> args) {
      StringBuilder sql = new StringBuilder(column).append(" IN (");
      String separator = "";
      for (String id : ids.split(",")) {
         if (id.trim().length() > 0) {
            sql.append(separator).append("?");
            args.add(id.trim());
            separator = ",";
         }
      }
      return sql.append(separator.length() == 0 ? "NULL)" : ")").toString();
   }

   // ------------------------------------------------------------------------------------------
   // Publishers and groups

   /**
    * The publishers columns from the publisher form. The dates fill Day/Month/Year of Birth and
    * Bapt (null when empty), SexMF is 1 for male, 0 for female and null otherwise, and group 0
    * stores no group.
    */
   public ContentValues toContentValues(String firstName, String middleName, String lastName, String contactUri,
                                        String thumbnailUri, long idGroup, int favorite, int pioneer, int servant, int elder,
                                        CalendarDate birth, boolean male, boolean female, int deaf, int blind,
                                        CalendarDate baptism, int anointed, int disfellowshipped, int disabled,
                                        int report15Increments, int constructionServant, String mobile, String home,
                                        String work, String email, EditTextPlace place, String number, String notes) {
      ContentValues values = new ContentValues();
      values.put("FirstName", firstName.trim());
      values.put("MiddleName", trimOrNull(middleName));
      values.put("LastName", trimOrNull(lastName));
      values.put("IdContact", trimOrNull(contactUri));
      values.put("thumbnailUri", trimOrNull(thumbnailUri));
      if (idGroup > 0) {
         values.put("idGroup", idGroup);
      } else {
         values.putNull("idGroup");
      }
      values.put("Favorite", favorite);
      values.put("Pioneer", pioneer);
      values.put("Servant", servant);
      values.put("Elder", elder);
      putDate(values, "Birth", birth);
      if (male) {
         values.put("SexMF", 1);
      } else if (female) {
         values.put("SexMF", 0);
      } else {
         values.putNull("SexMF");
      }
      values.put("Deaf", deaf);
      values.put("Blind", blind);
      putDate(values, "Bapt", baptism);
      values.put("Anointed", anointed);
      values.put("disfellowshipped", disfellowshipped);
      values.put("Disabled", disabled);
      values.put("Report15Increments", report15Increments);
      values.put("ConstructionServant", constructionServant);
      values.put("PhoneMobile", trimOrNull(mobile));
      values.put("PhoneHome", trimOrNull(home));
      values.put("PhoneWork", trimOrNull(work));
      values.put("Email", trimOrNull(email));
      if (place != null) {
         values.put("Street", trimOrNull(place.streetText.getText().toString()));
         values.put("City", trimOrNull(place.cityText.getText().toString()));
         if (place.placeGPS != null) {
            values.put("dbl_NE_Latitude", place.placeGPS.end.lat);
            values.put("dbl_NE_Longitude", place.placeGPS.end.lng);
            values.put("dbl_SW_Latitude", place.placeGPS.start.lat);
            values.put("dbl_SW_Longitude", place.placeGPS.start.lng);
         } else {
            values.putNull("dbl_NE_Latitude");
            values.putNull("dbl_NE_Longitude");
            values.putNull("dbl_SW_Latitude");
            values.putNull("dbl_SW_Longitude");
         }
      }
      Integer value = AppUtils.parseIntegerOrNull(number == null ? "" : number.trim());
      if (value == null) {
         values.putNull("Number");
      } else {
         values.put("Number", value);
      }
      values.put("Notes", trimOrNull(notes));
      return values;
   }

   public static void putDate(ContentValues values, String suffix, CalendarDate date) {
      if (date == null || date.isEmpty()) {
         values.putNull("Year" + suffix);
         values.putNull("Month" + suffix);
         values.putNull("Day" + suffix);
      } else {
         values.put("Year" + suffix, date.year);
         values.put("Month" + suffix, date.month);
         values.put("Day" + suffix, date.day);
      }
   }

   public long insertPublisher(ContentValues values) {
      return insertRow("publishers", values);
   }

   /**
    * A publisher known only by name; the name is split into its parts as the settings say.
    */
   public long insertPublisher(String fullName) {
      NameSplitter name = new NameSplitter(context, fullName, Boolean.FALSE);
      ContentValues values = new ContentValues();
      values.put("FirstName", name.first == null ? "" : name.first);
      values.put("LastName", name.last);
      values.put("Pioneer", 0);
      return insertPublisher(values);
   }

   /**
    * The id of the publisher whose full name is fullName (case ignored), or -1.
    */
   public long findPublisherId(String fullName) {
      return longFromCursor(rawQuery("SELECT _id FROM publishers WHERE lower(" + fullNameOrder(context, "publishers") +
            ")=lower(?) OR lower(" + nameOrder(context, "publishers") + ")=lower(?)", new String[]{fullName.trim(), fullName.trim()}), -1);
   }

   /**
    * Publishers whose name contains the words of fullName, for the import's choice of publisher.
    */
   public Cursor searchPublishers(String fullName) {
      StringBuilder where = new StringBuilder(" WHERE 1=1");
      List<String> args = new ArrayList<>();
      for (String word : fullName.trim().split("\\s+")) {
         if (word.length() > 0) {
            where.append(" AND lower(").append(fullNameOrder(context, "publishers")).append(") LIKE ?");
            args.add("%" + word.toLowerCase() + "%");
         }
      }
      return rawQuery("SELECT _id, " + fullNameOrder(context, "publishers") + " AS FullName, thumbnailUri FROM publishers" +
            where + " ORDER BY FullName", toArray(args));
   }

   /**
    * A row of the publishers import sheet: the publisher with the same first and last name is
    * updated, otherwise a new one is added. The arguments follow the sheet's columns as the import
    * how-to lists them (B first name, C last name ... Q e-mail, R street, S city, T notes).
    */
   public boolean savePublisher(Integer number, String firstName, String lastName, String contactUri, String thumbnailUri,
                                long idGroup, int pioneer, int servant, int elder, CalendarDate birth, Integer sexMF,
                                CalendarDate baptism, int anointed, int disfellowshipped, int disabled, String mobile, String home,
                                String work, String email, String street, String city, String notes) {
      ContentValues values = new ContentValues();
      values.put("Number", number);
      values.put("LastName", trimOrNull(lastName));
      values.put("FirstName", firstName == null ? "" : firstName.trim());
      values.put("IdContact", trimOrNull(contactUri));
      values.put("thumbnailUri", trimOrNull(thumbnailUri));
      if (idGroup > 0) {
         values.put("idGroup", idGroup);
      } else {
         values.putNull("idGroup");
      }
      values.put("Pioneer", pioneer);
      values.put("Servant", servant);
      values.put("Elder", elder);
      putDate(values, "Birth", birth);
      values.put("SexMF", sexMF);
      putDate(values, "Bapt", baptism);
      values.put("Anointed", anointed);
      values.put("disfellowshipped", disfellowshipped);
      values.put("Disabled", disabled);
      values.put("PhoneMobile", trimOrNull(mobile));
      values.put("PhoneHome", trimOrNull(home));
      values.put("PhoneWork", trimOrNull(work));
      values.put("Email", trimOrNull(email));
      values.put("Street", trimOrNull(street));
      values.put("City", trimOrNull(city));
      values.put("Notes", trimOrNull(notes));
      long id = findIdWhere("publishers", "lower(IfNull(FirstName,''))=lower(?) AND lower(IfNull(LastName,''))=lower(?)",
            new String[]{values.getAsString("FirstName"), lastName == null ? "" : lastName.trim()});
      if (id > 0) {
         return updateById("publishers", values, id);
      }
      return insertPublisher(values) != -1;
   }

   public boolean setFavorite(long id, int favorite) {
      ContentValues values = new ContentValues();
      values.put("Favorite", favorite);
      return updateById("publishers", values, id);
   }

   /**
    * Deletes the publisher; the foreign keys take its reports and applications with it.
    */
   public boolean deletePublisher(long id) {
      boolean ok = deleteWhereId("publishers", "_id", id);
      if (ok) {
         updateShortcuts(id);
      }
      return ok;
   }

   public long insertGroup(String name) {
      ContentValues values = new ContentValues();
      values.put("Name", name.trim());
      return insertRow("publishers_groups", values);
   }

   public Cursor getPublisherGroupsCursor() {
      return rawQuery("SELECT _id, Name FROM publishers_groups ORDER BY Name", null);
   }

   /**
    * Every column of one publisher with its group (GroupDesc), FullName and the date parts; the
    * cursor stands on the row.
    */
   public Cursor queryGroups(long publisherId, boolean withReportCount) {
      return queryById("publishers", new StringBuilder("SELECT publishers.*, " + fullNameOrder(context, "publishers") + " AS FullName, " +
            "publishers_groups.Name AS GroupDesc" +
            (withReportCount ? ", (SELECT Count(*) FROM reports WHERE reports.idPublisher=publishers._id) AS ReportCount" : "") +
            " FROM publishers LEFT JOIN publishers_groups ON publishers_groups._id=publishers.idGroup"), publisherId);
   }

   /**
    * One publisher by id (_id, FullName and its columns), standing on the row.
    */
   public Cursor getAttendanceCursor(long publisherId) {
      return queryGroups(publisherId, false);
   }

   /**
    * The favourite publishers for the navigation drawer: _id, FullName, thumbnailUri.
    */
   public Cursor getAttendanceCursor() {
      return rawQuery("SELECT _id, " + fullNameOrder(context, "publishers") + " AS FullName, thumbnailUri" +
            " FROM publishers WHERE Favorite=1 AND IfNull(Disabled,0)=0 ORDER BY FullName", null);
   }

   /**
    * One publisher with the report of the month of date (idService is its _id, or null), standing
    * on the row.
    */
   public Cursor queryPublisher(long publisherId, CalendarDate date) {
      return first(rawQuery("SELECT publishers.*, " + fullNameOrder(context, "publishers") + " AS FullName, " +
            "reports._id AS idService, reports.Hours, reports.Minutes, reports.PioneerReport, " +
            "publishers_groups.Name AS GroupDesc FROM publishers" +
            " LEFT JOIN publishers_groups ON publishers_groups._id=publishers.idGroup" +
            " LEFT JOIN reports ON reports.idPublisher=publishers._id AND reports.Year=? AND reports.Month=?" +
            " WHERE publishers._id=?", new String[]{str(date.year), str(date.month), str(publisherId)}));
   }

   public Cursor queryPublishersByIds(String ids, String column) {
      List<String> args = new ArrayList<>();
      String in = inClause("_id", ids, args);
      return rawQuery("SELECT " + column + " FROM publishers WHERE " + in + " AND IfNull(" + column + ",'')<>''", toArray(args));
   }

   /**
    * Active publishers at date: not disabled and with a report in the six months up to it.
    */
   public int countPublishers(CalendarDate date) {
      List<String> args = new ArrayList<>();
      addActive(args, date);
      return count("SELECT Count(*) FROM publishers WHERE IfNull(Disabled,0)=0 AND " + activeClause("publishers"), toArray(args));
   }

   /**
    * Irregular becomes the number of whole months since the publisher's last report (0 when the
    * last report is for last month or later, and for a publisher without reports). With
    * updateLast the date of that report goes into YearLast/MonthLast/DayLast.
    */
   public boolean updatePublisherStatus(long publisherId, boolean updateLast, SQLiteDatabase database) {
      Cursor cursor = database.rawQuery("SELECT Year, Month FROM reports WHERE idPublisher=? ORDER BY Year DESC, Month DESC LIMIT 1",
            new String[]{str(publisherId)});
      ContentValues values = new ContentValues();
      try {
         if (cursor.moveToFirst()) {
            CalendarDate last = new CalendarDate(cursor.getInt(0), cursor.getInt(1), 1);
            CalendarDate previous = CalendarDate.getToday();
            previous.addMonths(-1);
            values.put("Irregular", Math.max(0, monthIndex(previous) - monthIndex(last)));
            if (updateLast) {
               putDate(values, "Last", last);
            }
         } else {
            values.put("Irregular", 0);
            if (updateLast) {
               putDate(values, "Last", null);
            }
         }
      } finally {
         cursor.close();
      }
      return updateById(database, "publishers", values, publisherId);
   }

   /**
    * Auxiliary pioneer applications of the month of date for the ids in the comma list; an
    * existing application of the month is kept.
    */
   public boolean insertApplication(CalendarDate date, String ids) {
      boolean ok = false;
      for (String id : ids.split(",")) {
         if (id.trim().length() == 0) {
            continue;
         }
         ContentValues values = new ContentValues();
         values.put("idPublisher", Long.parseLong(id.trim()));
         values.put("Year", date.year);
         values.put("Month", date.month);
         values.put("Pioneer", 1);
         if (db.insertWithOnConflict("applications", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1) {
            ok = true;
         }
      }
      if (ok) {
         onDataChanged();
      }
      return ok;
   }

   // ------------------------------------------------------------------------------------------
   // Publisher lists

   /**
    * The columns of a publisher list row. Besides the publishers columns: FullName (first and
    * last name), FullName3 (with the middle name), GroupDesc, ReportAvg and ReportCount (minutes
    * and reports of the service year of date), ReportLast (minutes of the month of date, null
    * without report), idService (that report's id) and PioneerApp (the month's application, else
    * the publisher's pioneer code).
    */
   public List<String> publisherColumns(CalendarDate date, String groupDesc, String idGroup, List<String> args) {
      List<String> columns = new ArrayList<>();
      for (String column : new String[]{"_id", "IdContact", "thumbnailUri", "FirstName", "MiddleName", "LastName", "Favorite",
            "YearBirth", "MonthBirth", "DayBirth", "YearBapt", "MonthBapt", "DayBapt", "YearLast", "MonthLast", "DayLast",
            "Irregular", "disfellowshipped", "Pioneer", "Servant", "Elder", "Anointed", "Deaf", "Blind", "SexMF", "Disabled",
            "Number", "PhoneMobile", "PhoneHome", "PhoneWork", "Email", "Street", "City", "Notes", "dbl_NE_Latitude",
            "dbl_NE_Longitude", "dbl_SW_Latitude", "dbl_SW_Longitude", "ConstructionServant"}) {
         columns.add("publishers." + column + " AS " + column);
      }
      columns.add(nameOrder(context, "publishers") + " AS FullName");
      columns.add(fullNameOrder(context, "publishers") + " AS FullName3");
      columns.add(groupDesc + " AS GroupDesc");
      columns.add(idGroup + " AS idGroup");
      columns.add("(SELECT Sum(r.Hours*60+r.Minutes) FROM reports r WHERE r.idPublisher=publishers._id AND " +
            serviceYearClause("r") + ") AS ReportAvg");
      addServiceYear(args, date);
      columns.add("(SELECT Count(*) FROM reports r WHERE r.idPublisher=publishers._id AND " + serviceYearClause("r") + ") AS ReportCount");
      addServiceYear(args, date);
      columns.add("(SELECT r.Hours*60+r.Minutes FROM reports r WHERE r.idPublisher=publishers._id AND r.Year=? AND r.Month=?) AS ReportLast");
      columns.add("(SELECT r._id FROM reports r WHERE r.idPublisher=publishers._id AND r.Year=? AND r.Month=?) AS idService");
      columns.add("IfNull((SELECT a.Pioneer FROM applications a WHERE a.idPublisher=publishers._id AND a.Year=? AND a.Month=?)," +
            " publishers.Pioneer) AS PioneerApp");
      for (int i = 0; i < 3; i++) {
         args.add(str(date.year));
         args.add(str(date.month));
      }
      return columns;
   }

   public static final String PUBLISHERS_FROM = " FROM publishers LEFT JOIN publishers_groups ON publishers_groups._id=publishers.idGroup";

   public List<String> listColumns(CalendarDate date, List<String> args) {
      args.add(context.getString(2131624147));
      return publisherColumns(date, "IfNull(publishers_groups.Name, ?)", "IfNull(publishers.idGroup, 0)", args);
   }

   /**
    * The condition of a list filter (the drawer item), for the month of date. Unknown items keep
    * every publisher that is not disabled.
    */
   public String itemClause(int item, CalendarDate date, List<String> args) {
      String monthReport = "EXISTS (SELECT 1 FROM reports r WHERE r.idPublisher=publishers._id AND r.Year=? AND r.Month=?";
      String enabled = " AND IfNull(publishers.Disabled,0)=0";
      if (item >= 60 && item <= 66) {
         return enabled + " AND " + divisionClause(item, date, args);
      }
      switch (item) {
         case 1:
            return " AND publishers.Disabled=1";
         case 2:
            return enabled + " AND publishers.Elder=1";
         case 3:
            return enabled + " AND publishers.Servant=1";
         case 30:
            return enabled + " AND publishers.Favorite=1";
         case 31: {
            // baptized in the twelve months up to date
            args.add(str(monthIndex(date) - 12));
            return enabled + " AND publishers.YearBapt*12+publishers.MonthBapt>=CAST(? AS INTEGER)";
         }
         case 32:
            return enabled + " AND IfNull(publishers.Pioneer,0)=0";
         case 33:
            return enabled + " AND publishers.Pioneer=2";
         case 34:
            return enabled + " AND publishers.Pioneer=3";
         case 35:
            return enabled + " AND publishers.Anointed=1";
         case 36:
            return enabled + " AND publishers.SexMF=1";
         case 37:
            return enabled + " AND publishers.SexMF=0";
         case 38:
            return enabled + " AND publishers.Blind=1";
         case 39:
            return enabled + " AND publishers.ConstructionServant=1";
         case 40:
            return enabled + " AND publishers.Deaf=1";
         case 41:
            return enabled + " AND publishers.Irregular>=6";
         case 42:
            return enabled + " AND publishers.Irregular BETWEEN 1 AND 5";
         case 11:
            // active publishers still missing the month's report
            args.add(str(date.year));
            args.add(str(date.month));
            addActive(args, date);
            return enabled + " AND NOT " + monthReport + ") AND " + activeClause("publishers");
         case 10:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 18:
         case 19: {
            args.add(str(date.year));
            args.add(str(date.month));
            String kind = reportItemClause(item, "r");
            if (item >= 13 && item <= 16) {
               // without a report of the month the pioneer code of the publisher decides
               args.add(str(date.year));
               args.add(str(date.month));
               args.add(str(item - 13));
               return enabled + " AND (" + monthReport + kind + ") OR (NOT " + monthReport + ") AND IfNull(publishers.Pioneer,0)=?))";
            }
            return enabled + " AND " + monthReport + kind + ")";
         }
         case 50:
            args.add(str(date.year));
            args.add(str(date.month));
            return enabled + " AND EXISTS (SELECT 1 FROM applications a WHERE a.idPublisher=publishers._id AND a.Year=? AND a.Month=? AND a.Pioneer=1)";
         case 51:
            args.add(str(date.year));
            args.add(str(date.month));
            return enabled + " AND IfNull(publishers.Pioneer,0)<2" +
                  " AND NOT EXISTS (SELECT 1 FROM applications a WHERE a.idPublisher=publishers._id AND a.Year=? AND a.Month=?)";
         default:
            return enabled;
      }
   }

   /**
    * The kind of report of a report list item: 12 another congregation, 13 publishers, 14 to 16
    * auxiliary, regular and special pioneers, 18 construction work, 19 with notes.
    */
   public static String reportItemClause(int item, String table) {
      switch (item) {
         case 12:
            return " AND " + table + ".OtherCongregation=1";
         case 13:
            return " AND IfNull(" + table + ".PioneerReport,0)<=0";
         case 14:
         case 15:
         case 16:
            return " AND " + table + ".PioneerReport=" + (item - 13);
         case 18:
            return " AND (IfNull(" + table + ".HoursLDC,0)>0 OR " + table + ".ConstructionServant=1)";
         case 19:
            return " AND IfNull(" + table + ".Notes,'')<>''";
         default:
            return "";
      }
   }

   /**
    * The S-10 categories at the month of date: 66 active (a report in the last six months), 61
    * inactive (reports, but none in the last six months), 63 reactivated (a report of the service
    * year after six months or more without one), 64 deaf and 65 blind active publishers. The six
    * months end at the latest month that can have reports when date is later.
    */
   public String divisionClause(int item, CalendarDate date, List<String> args) {
      CalendarDate last = PublisherLauncher.defaultServiceDate();
      CalendarDate active = date.isAfter(last) ? last : date;
      switch (item) {
         case 61:
            addActive(args, active);
            args.add(str(monthIndex(active)));
            return "NOT " + activeClause("publishers") + " AND EXISTS (SELECT 1 FROM reports r WHERE r.idPublisher=publishers._id" +
                  " AND r.Year*12+r.Month<=CAST(? AS INTEGER))";
         case 63: {
            String index = "r.Year*12+r.Month";
            args.add(str(monthIndex(serviceYearStart(date))));
            args.add(str(monthIndex(date)));
            return "EXISTS (SELECT 1 FROM reports r WHERE r.idPublisher=publishers._id AND " + index + " BETWEEN CAST(? AS INTEGER) AND CAST(? AS INTEGER)" +
                  " AND NOT EXISTS (SELECT 1 FROM reports q WHERE q.idPublisher=r.idPublisher AND q.Year*12+q.Month BETWEEN " +
                  index + "-6 AND " + index + "-1) AND EXISTS (SELECT 1 FROM reports q WHERE q.idPublisher=r.idPublisher" +
                  " AND q.Year*12+q.Month<" + index + "-6))";
         }
         case 64:
            addActive(args, active);
            return "publishers.Deaf=1 AND " + activeClause("publishers");
         case 65:
            addActive(args, active);
            return "publishers.Blind=1 AND " + activeClause("publishers");
         case 66:
            addActive(args, active);
            return activeClause("publishers");
         default:
            return "1=1";
      }
   }

   public static CalendarDate serviceYearStart(CalendarDate date) {
      return new CalendarDate(date.getServiceYear(), 8, 1);
   }

   /** The S-10 list items and the drawer labels that head them in the list of all categories. */
   public static final int[] DIVISION_ITEMS = {66, 61, 63, 64, 65};
   public static final int[] DIVISION_LABELS = {2131624426, 2131624429, 2131624431, 2131624428, 2131624427};

   /**
    * Orders the rows; with headers, one row per GroupDesc (_id 0) goes before its rows. The sort
    * refers to the columns by name, so a "publishers." prefix is dropped.
    */
   public Cursor listCursor(List<String> columns, String rows, List<String> args, String sort, boolean headers) {
      String order = (sort == null || sort.trim().length() == 0) ? "FullName COLLATE LOCALIZED" : sort.replace("publishers.", "");
      if (!headers) {
         return rawQuery("SELECT * FROM (" + rows + ") ORDER BY " + order, toArray(args));
      }
      StringBuilder header = new StringBuilder("SELECT ");
      for (String column : columns) {
         String alias = column.substring(column.lastIndexOf(" AS ") + 4);
         header.append(alias.equals("_id") ? "0" : (alias.equals("GroupDesc") || alias.equals("idGroup")) ? alias :
               alias.equals("FullName") ? "GroupDesc" : "NULL").append(" AS ").append(alias).append(", ");
      }
      header.append("0 AS _row FROM (").append(rows).append(") GROUP BY GroupDesc, idGroup");
      List<String> all = new ArrayList<>(args);
      all.addAll(args);
      return rawQuery("SELECT * FROM (" + rows + " UNION ALL " + header + ") ORDER BY GroupDesc COLLATE LOCALIZED, idGroup, _row, " + order,
            toArray(all));
   }

   public static String join(List<String> columns) {
      return android.text.TextUtils.join(", ", columns);
   }

   /**
    * The publisher list of a drawer item, optionally with a header row per group.
    */
   public Cursor queryGroupedPublishers(String sort, String search, AppUtils.GroupItem group, int item, CalendarDate date,
                                        boolean groupBy, PublisherListFragment.ListMode listMode) {
      List<String> args = new ArrayList<>();
      List<String> columns = listColumns(date, args);
      String where = itemClause(item, date, args) + groupClause("publishers", group, args) + searchClause(search);
      String rows = "SELECT " + join(columns) + ", 1 AS _row" + PUBLISHERS_FROM + " WHERE 1=1" + where;
      return listCursor(columns, rows, args, sort, PublisherListFragment.showGroupHeader(item, groupBy, listMode));
   }

   /**
    * The S-10 lists. Item 60 lists every category under its own header (idGroup is minus the
    * category's item); the others list one category.
    */
   public Cursor queryDivisionPublishers(String sort, String search, AppUtils.GroupItem group, int item, CalendarDate date,
                                         boolean groupBy, boolean unused) {
      if (item != 60) {
         return queryGroupedPublishers(sort, search, group, item, date, groupBy, null);
      }
      List<String> args = new ArrayList<>();
      List<String> columns = null;
      StringBuilder rows = new StringBuilder();
      for (int i = 0; i < DIVISION_ITEMS.length; i++) {
         args.add(context.getString(DIVISION_LABELS[i]));
         columns = publisherColumns(date, "?", String.valueOf(-DIVISION_ITEMS[i]), args);
         String where = " AND IfNull(publishers.Disabled,0)=0 AND " + divisionClause(DIVISION_ITEMS[i], date, args) +
               groupClause("publishers", group, args) + searchClause(search);
         rows.append(i == 0 ? "" : " UNION ALL ").append("SELECT ").append(join(columns)).append(", 1 AS _row")
               .append(PUBLISHERS_FROM).append(" WHERE 1=1").append(where);
      }
      return listCursor(columns, rows.toString(), args, sort, true);
   }

   public String publisherWhereClause(String search, AppUtils.GroupItem group, int item) {
      return "IfNull(publishers.Disabled,0)=0" + reportItemClause(item, "reports") +
            groupClause("publishers", group, new ArrayList<String>()) + searchClause(search);
   }

   public String[] buildQueryArgs(String search, AppUtils.GroupItem group, int item) {
      List<String> args = new ArrayList<>();
      groupClause("publishers", group, args);
      return toArray(args);
   }

   /** Report columns of a list row, after the publisher columns. */
   public static final String[] REPORT_LIST_COLUMNS = {"reports.Year AS Year", "reports.Month AS Month", "reports.Hours AS Hours",
         "reports.Minutes AS Minutes", "reports.HoursLDC AS HoursLDC", "reports.Miles AS Miles", "reports.Placements AS Placements",
         "reports.Video AS Video", "reports.ReturnVisits AS ReturnVisits", "reports.BibleStudies AS BibleStudies",
         "reports.PioneerReport AS PioneerReport", "reports.OtherCongregation AS OtherCongregation"};

   /**
    * The list columns with those of the month's report; Notes and idService are the report's.
    */
   public List<String> reportColumns(CalendarDate date, List<String> args) {
      List<String> columns = listColumns(date, args);
      columns.set(columns.indexOf("publishers.Notes AS Notes"), "reports.Notes AS Notes");
      columns.addAll(java.util.Arrays.asList(REPORT_LIST_COLUMNS));
      return columns;
   }

   /**
    * The reports of the month of date, one row per publisher that matches where; Notes is the
    * report's note.
    */
   public Cursor buildReportsQuery(String sort, String search, AppUtils.GroupItem group, int item, CalendarDate date,
                                   boolean groupBy, boolean includeAll, boolean unused, String where, String[] whereArgs) {
      List<String> args = new ArrayList<>();
      List<String> columns = reportColumns(date, args);
      String rows = "SELECT " + join(columns) + ", 1 AS _row" + PUBLISHERS_FROM +
            (includeAll ? " LEFT" : "") + " JOIN reports ON reports.idPublisher=publishers._id AND reports.Year=? AND reports.Month=?" +
            " WHERE " + where;
      args.add(str(date.year));
      args.add(str(date.month));
      for (String arg : whereArgs) {
         args.add(arg);
      }
      return listCursor(columns, rows, args, sort, PublisherListFragment.showGroupHeader(item, groupBy, null));
   }

   /**
    * The publishers of a list filter for the exports, ordered by group first when groupBy is set.
    */
   public Cursor queryReports(String sort, AppUtils.GroupItem group, int item, CalendarDate date, boolean groupBy, boolean unused) {
      return queryReportsWithSearch(sort, "", group, item, date, groupBy, unused);
   }

   public Cursor queryReportsWithSearch(String sort, String search, AppUtils.GroupItem group, int item, CalendarDate date,
                                        boolean groupBy, boolean unused) {
      List<String> args = new ArrayList<>();
      List<String> columns = listColumns(date, args);
      String rows = "SELECT " + join(columns) + ", 1 AS _row" + PUBLISHERS_FROM + " WHERE 1=1" +
            itemClause(item, date, args) + groupClause("publishers", group, args) + searchClause(search);
      return listCursor(columns, rows, args, groupBy ? "GroupDesc COLLATE LOCALIZED, " + orderOrName(sort) : sort, false);
   }

   public String orderOrName(String sort) {
      return (sort == null || sort.trim().length() == 0) ? "FullName COLLATE LOCALIZED" : sort;
   }

   /**
    * The month's reports of a list filter for the report sheets. With includeAll every publisher
    * of the filter has a row, with empty values when the report is missing.
    */
   public Cursor queryGroupedReports(String sort, String search, AppUtils.GroupItem group, int item, CalendarDate date,
                                     boolean includeAll, boolean unused) {
      List<String> args = new ArrayList<>();
      List<String> columns = reportColumns(date, args);
      args.add(str(date.year));
      args.add(str(date.month));
      String rows = "SELECT " + join(columns) + ", 1 AS _row" + PUBLISHERS_FROM +
            (includeAll ? " LEFT" : "") + " JOIN reports ON reports.idPublisher=publishers._id AND reports.Year=? AND reports.Month=?" +
            " WHERE IfNull(publishers.Disabled,0)=0" + reportItemClause(item, "reports") +
            groupClause("publishers", group, args) + searchClause(search);
      return listCursor(columns, rows, args, sort, false);
   }

   /**
    * The publishers of the comma list of ids, with the list columns.
    */
   public Cursor queryPublisherIds(String sort, String ids, boolean groupBy, boolean unused) {
      List<String> args = new ArrayList<>();
      List<String> columns = listColumns(CalendarDate.getToday(), args);
      String rows = "SELECT " + join(columns) + ", 1 AS _row" + PUBLISHERS_FROM + " WHERE " + inClause("publishers._id", ids, args);
      return listCursor(columns, rows, args, groupBy ? "GroupDesc COLLATE LOCALIZED, " + orderOrName(sort) : sort, false);
   }

   /**
    * The reports of the month of date of the publishers in the comma list of ids.
    */
   public Cursor queryPublisherIdsIn(String sort, String ids, CalendarDate date, boolean includeAll) {
      List<String> args = new ArrayList<>();
      List<String> columns = reportColumns(date, args);
      args.add(str(date.year));
      args.add(str(date.month));
      String rows = "SELECT " + join(columns) + ", 1 AS _row" + PUBLISHERS_FROM +
            (includeAll ? " LEFT" : "") + " JOIN reports ON reports.idPublisher=publishers._id AND reports.Year=? AND reports.Month=?" +
            " WHERE " + inClause("publishers._id", ids, args);
      return listCursor(columns, rows, args, sort, false);
   }

   /**
    * The publishers with a place (FullName, Street, City and the corners), either those of the
    * comma list of ids or those of the group and list filter.
    */
   public Cursor queryPublishersWhere(String ids, AppUtils.GroupItem group, int item) {
      List<String> args = new ArrayList<>();
      String where = (ids != null && ids.length() > 0) ? " AND " + inClause("publishers._id", ids, args)
            : itemClause(item, CalendarDate.getToday(), args) + groupClause("publishers", group, args);
      return rawQuery("SELECT publishers._id, " + nameOrder(context, "publishers") + " AS FullName, Street, City, dbl_NE_Latitude, " +
            "dbl_NE_Longitude, dbl_SW_Latitude, dbl_SW_Longitude FROM publishers WHERE dbl_NE_Latitude Is Not Null" + where +
            " ORDER BY FullName", toArray(args));
   }

   /**
    * The congregation's totals per month of the period (option as in BaseDatabase.buildFilter):
    * ReportCount, Placements, Video, Hours (minutes carried into hours), ReturnVisits,
    * BibleStudies, and Minutes as the average minutes of a report. sortIndex 0 lists the oldest
    * month first.
    */
   public Cursor queryPublishers(CalendarDate date, int option, int sortIndex) {
      String where = buildFilter("reports", "", date, option);
      return rawQuery("SELECT Year*12+Month AS _id, Year, Month, Count(*) AS ReportCount, Sum(Placements) AS Placements," +
            " Sum(Video) AS Video, Sum(Hours)+Sum(Minutes)/60 AS Hours, Sum(ReturnVisits) AS ReturnVisits," +
            " Sum(BibleStudies) AS BibleStudies, Sum(Hours*60+Minutes)/Count(*) AS Minutes FROM reports" +
            " WHERE OtherCongregation=0" + where + " GROUP BY Year, Month ORDER BY Year" + (sortIndex == 0 ? "" : " DESC") +
            ", Month" + (sortIndex == 0 ? "" : " DESC"), getFilterArgs(new TimeValuePair(date, option)));
   }

   /**
    * The publishers of the S-21 archive: those of the export's group, without the ones inactive
    * for inactiveMonths or more (when set), by group and name.
    */
   public Cursor queryFilteredPublishers(ExportDialogFragment.ExportOptions options) {
      List<String> args = new ArrayList<>();
      List<String> columns = listColumns(options.filter, args);
      String where = " AND IfNull(publishers.Disabled,0)=0";
      if (options.inactiveMonths > 0) {
         where += " AND publishers.Irregular<?";
         args.add(str(options.inactiveMonths));
      }
      return listCursor(columns, "SELECT " + join(columns) + ", 1 AS _row" + PUBLISHERS_FROM + " WHERE 1=1" + where, args,
            "GroupDesc COLLATE LOCALIZED, FullName COLLATE LOCALIZED", false);
   }

   /** True when more than one publisher is a special pioneer. */
   public boolean hasMultipleSpecialPublishers() {
      return count("SELECT Count(*) FROM publishers WHERE Pioneer=3 AND IfNull(Disabled,0)=0") > 1;
   }

   // ------------------------------------------------------------------------------------------
   // Reports

   /**
    * The reports columns of the report screen, for the month of date.
    */
   public ContentValues buildReportValues(CalendarDate date, int hours, int minutes, int hoursLdc, int placements, int video,
                                          int returnVisits, int bibleStudies, int miles, int pioneerReport,
                                          int constructionServant, int otherCongregation, String notes) {
      ContentValues values = new ContentValues();
      values.put("Year", date.year);
      values.put("Month", date.month);
      values.put("Hours", hours);
      values.put("Minutes", minutes);
      values.put("HoursLDC", hoursLdc);
      values.put("Placements", placements);
      values.put("Video", video);
      values.put("ReturnVisits", returnVisits);
      values.put("BibleStudies", bibleStudies);
      values.put("Miles", miles);
      values.put("PioneerReport", pioneerReport);
      values.put("ConstructionServant", constructionServant);
      values.put("OtherCongregation", otherCongregation);
      values.put("Notes", trimOrNull(notes));
      return values;
   }

   /**
    * Adds the publisher's report and updates the publisher's last report; -1 when it fails.
    */
   public long insertReport(ContentValues values, long publisherId) {
      values.put("idPublisher", publisherId);
      long id = insertRow("reports", values);
      if (id != -1) {
         updatePublisherStatus(publisherId, true, db);
      }
      return id;
   }

   public boolean deleteReport(long id, long publisherId) {
      boolean ok = deleteWhereId("reports", "_id", id);
      if (ok) {
         updatePublisherStatus(publisherId, true, db);
      }
      return ok;
   }

   /**
    * The publisher's report of the month of date, standing on the row (before the first row when
    * there is none).
    */
   public Cursor queryPublisherReport(long publisherId, CalendarDate date) {
      return query("reports", REPORT_COLUMNS, buildPublisherCondition("reports", date, 1), buildReportArgs(date, 1, publisherId), null, "1");
   }

   /**
    * "table.idPublisher=?" and the period filter; buildReportArgs gives the arguments in order.
    */
   public String buildPublisherCondition(String table, CalendarDate date, int filter) {
      return table + ".idPublisher=?" + buildFilter(table, "", date, filter);
   }

   public String[] buildReportArgs(CalendarDate date, int filter, long publisherId) {
      return concatArrays(new String[]{str(publisherId)}, getFilterArgs(new TimeValuePair(date, filter)));
   }

   public QueryBuilder buildServiceReportQuery(String table) {
      QueryBuilder query = new QueryBuilder(table);
      for (String column : REPORT_COLUMNS) {
         query.addColumn(column);
      }
      return query;
   }

   /** The year a report's service year ends in: its header shows it and opens August of that year. */
   public static final String SERVICE_YEAR_EXPR = "CASE WHEN reports.Month>=8 THEN reports.Year+1 ELSE reports.Year END";

   /**
    * The publisher's reports of the period (option as in BaseDatabase.buildFilter) with their
    * service year, newest first. For option 10 on screen each service year is headed by a row
    * with _id 0; forExport lists the months oldest first without headers.
    */
   public Cursor getAdjustedReportsCursor(long publisherId, CalendarDate date, int option, boolean forExport, boolean unused,
                                          boolean unused2) {
      String columns = "reports." + join(java.util.Arrays.asList(REPORT_COLUMNS)).replace(", ", ", reports.") + ", " +
            SERVICE_YEAR_EXPR + " AS " + SERVICE_YEAR_COLUMN;
      String rows = "SELECT " + columns + ", 1 AS _row FROM reports WHERE " + buildPublisherCondition("reports", date, option);
      String[] args = buildReportArgs(date, option, publisherId);
      String direction = forExport ? "" : " DESC";
      if (forExport || option != 10) {
         return rawQuery("SELECT * FROM (" + rows + ") ORDER BY Year" + direction + ", Month" + direction, args);
      }
      StringBuilder header = new StringBuilder("SELECT ");
      for (String column : REPORT_COLUMNS) {
         header.append(column.equals("_id") ? "0" : column.equals("Year") ? SERVICE_YEAR_COLUMN :
               column.equals("Month") ? "8" : "NULL").append(" AS ").append(column).append(", ");
      }
      header.append(SERVICE_YEAR_COLUMN).append(", 0 AS _row FROM (").append(rows).append(") GROUP BY ").append(SERVICE_YEAR_COLUMN);
      return rawQuery("SELECT * FROM (" + rows + " UNION ALL " + header + ") ORDER BY " + SERVICE_YEAR_COLUMN + " DESC, _row, Year DESC, Month DESC",
            duplicateArgs(args));
   }

   /**
    * The publisher's reports for the S-21 card, oldest first: the period of reportType at date on
    * the first page, the service year before it on the next.
    */
   public Cursor getPublisherReports(long publisherId, CalendarDate date, int reportType, boolean unused, boolean unused2,
                                     boolean firstPage) {
      CalendarDate period = date.copy();
      if (!firstPage) {
         period.addYears(-1);
      }
      return rawQuery("SELECT " + join(java.util.Arrays.asList(REPORT_COLUMNS)) + " FROM reports WHERE " +
            buildPublisherCondition("reports", period, reportType) + " ORDER BY Year, Month", buildReportArgs(period, reportType, publisherId));
   }

   /**
    * The congregation's monthly sums for the summary S-21 card, oldest first. option picks the
    * kind of report (0 publishers, 1 to 3 the pioneers); a negative option takes every report.
    */
   public Cursor getSummaryReports(CalendarDate date, int reportType, int option) {
      String kind = option < 0 ? "" : reportItemClause(13 + option, "reports");
      return rawQuery("SELECT Year*12+Month AS _id, Year, Month, Count(*) AS ReportCount, Sum(Placements) AS Placements," +
            " Sum(Video) AS Video, Sum(Hours)+Sum(Minutes)/60 AS Hours, Sum(Minutes)%60 AS Minutes," +
            " Sum(ReturnVisits) AS ReturnVisits, Sum(BibleStudies) AS BibleStudies FROM reports WHERE OtherCongregation=0" + kind +
            buildFilter("reports", "", date, reportType) + " GROUP BY Year, Month ORDER BY Year, Month",
            getFilterArgs(new TimeValuePair(date, reportType)));
   }

   /**
    * Each publisher of the group with the time of the service year of date: Hours and Minutes, the
    * LDC hours, and the hours of the year's applications under pioneerAbbrev (null without).
    */
   public Cursor queryPublisherReports(AppUtils.GroupItem group, CalendarDate date) {
      List<String> args = new ArrayList<>();
      addServiceYear(args, date);
      addServiceYear(args, date);
      String where = groupClause("publishers", group, args);
      return rawQuery("SELECT publishers._id AS _id, " + nameOrder(context, "publishers") + " AS FullName," +
            " Sum(reports.Hours)+Sum(reports.Minutes)/60 AS Hours, Sum(reports.Minutes)%60 AS Minutes," +
            " Sum(reports.HoursLDC) AS HoursLDC, (SELECT Sum(a.Hours) FROM applications a WHERE a.idPublisher=publishers._id AND " +
            serviceYearClause("a") + ") AS " + pioneerAbbrev + " FROM publishers JOIN reports ON reports.idPublisher=publishers._id AND " +
            serviceYearClause("reports") + " WHERE IfNull(publishers.Disabled,0)=0" + where +
            " GROUP BY publishers._id ORDER BY FullName COLLATE LOCALIZED", toArray(args));
   }

   /**
    * The time of the reports that match where, LDC hours included.
    */
   public Duration sumServiceMinutes(String where, String[] args, CalendarDate date) {
      return new Duration(0, intFromCursor(rawQuery("SELECT Sum(Hours*60+Minutes+IfNull(HoursLDC,0)*60) FROM reports WHERE " + where,
            args), 0), 0, 0);
   }

   /**
    * Sums the reports of the SQL rows (from "FROM reports ..." on) into acc.
    */
   public void accumulate(Accumulator acc, String from, String[] args) {
      Cursor cursor = rawQuery("SELECT Count(*), Sum(Placements), Sum(Video), Sum(Hours*60+Minutes), Sum(IfNull(HoursLDC,0))," +
            " Sum(ReturnVisits), Sum(BibleStudies), Sum(Miles) " + from, args);
      try {
         if (cursor != null && cursor.moveToFirst()) {
            acc.count = cursor.getInt(0);
            acc.placements = cursor.getInt(1);
            acc.videos = cursor.getInt(2);
            acc.time = new Duration(0, cursor.getInt(3), 0, 0);
            acc.ldcTime = new Duration(cursor.getInt(4), 0, 0, 0);
            acc.returnVisits = cursor.getInt(5);
            acc.bibleStudies = cursor.getInt(6);
            acc.miles = cursor.getInt(7);
            acc.total = new Duration(0, acc.time.totalMinutes() + acc.ldcTime.totalMinutes(), 0, 0);
         }
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }
   }

   /**
    * The totals of one publisher for the period (option as in BaseDatabase.buildFilter), with the
    * averages, the pioneer goal of the service year and one bar per month.
    */
   public ReportBundle buildReport(long publisherId, String name, CalendarDate date, int option) {
      ReportBundle bundle = new ReportBundle();
      Accumulator acc = new Accumulator(name, date, option);
      acc.publisherId = publisherId;
      String where = " FROM reports WHERE " + buildPublisherCondition("reports", date, option);
      String[] args = buildReportArgs(date, option, publisherId);
      accumulate(acc, where, args);
      bundle.report = acc;
      bundle.stats = acc.toSummary();
      bundle.goal = buildGoal(publisherId, date, acc);
      bundle.entries = new ArrayList<>();
      Cursor cursor = rawQuery("SELECT Year, Month, Sum(Hours*60+Minutes)" + where + " GROUP BY Year, Month ORDER BY Year, Month", args);
      try {
         while (cursor != null && cursor.moveToNext()) {
            CalendarDate month = new CalendarDate(cursor.getInt(0), cursor.getInt(1), 1);
            if (bundle.firstMonth == null) {
               bundle.firstMonth = month;
            }
            bundle.entries.add(new BarEntry(monthIndex(month) - monthIndex(bundle.firstMonth), cursor.getInt(2) / 60f));
         }
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }
      if (bundle.firstMonth == null) {
         bundle.firstMonth = date.copy();
      }
      return bundle;
   }

   /** Monthly hours goal of a pioneer code: regular 50, special 100; an application without hours 30. */
   public static int monthlyGoal(int pioneer) {
      return pioneer == 2 ? 50 : pioneer == 3 ? 100 : pioneer == 1 ? 30 : 0;
   }

   /**
    * The pioneer goal of the service year of date. Each month counts the publisher's pioneer code,
    * or an auxiliary application (its hours, else 30); the time done is the year's time up to the
    * month of date.
    */
   public Goal buildGoal(long publisherId, CalendarDate date, Accumulator report) {
      Goal goal = new Goal();
      goal.publisher = new AppUtils.GroupItem(publisherId);
      int pioneer = getIntWhere("publishers", "IfNull(Pioneer,0)", "_id=?", new String[]{str(publisherId)}, 0);
      CalendarDate month = serviceYearStart(date);
      int target = 0, expected = 0;
      goal.status = pioneer;
      for (int i = 0; i < 12; i++) {
         Cursor cursor = rawQuery("SELECT Pioneer, Hours FROM applications WHERE idPublisher=? AND Year=? AND Month=?",
               new String[]{str(publisherId), str(month.year), str(month.month)});
         int hours = monthlyGoal(pioneer);
         try {
            if (pioneer < 2 && cursor != null && cursor.moveToFirst()) {
               hours = cursor.isNull(1) ? monthlyGoal(cursor.getInt(0)) : cursor.getInt(1);
               if (!month.isAfter(date) && monthIndex(month) == monthIndex(date)) {
                  goal.status = cursor.getInt(0);
               }
            }
         } finally {
            if (cursor != null) {
               cursor.close();
            }
         }
         target += hours;
         if (monthIndex(month) <= monthIndex(date)) {
            expected += hours;
         }
         month.addMonths(1);
      }
      if (target == 0) {
         return goal;
      }
      String where = "reports.idPublisher=? AND " + serviceYearClause("reports") + " AND reports.Year*12+reports.Month<=CAST(? AS INTEGER)";
      List<String> args = new ArrayList<>();
      args.add(str(publisherId));
      addServiceYear(args, date);
      args.add(str(monthIndex(date)));
      Accumulator done = new Accumulator(null, date, 5);
      accumulate(done, " FROM reports WHERE " + where, toArray(args));
      goal.target = new Duration(target, 0, 0, 0);
      goal.credit = done.ldcTime;
      int doneMinutes = done.total.totalMinutes();
      goal.due = new Duration(0, Math.max(0, target * 60 - doneMinutes), 0, 0);
      goal.months = 12 - (monthIndex(date) - monthIndex(serviceYearStart(date)) + 1);
      goal.monthlyAverage = goal.months > 0 ? new Duration(0, goal.due.totalMinutes() / goal.months, 0, 0) : null;
      goal.balance = new Duration(0, doneMinutes - expected * 60, 0, 0);
      return goal;
   }

   /**
    * The congregation's report of the period (option as in BaseDatabase.buildFilter) for the group
    * (0 or less for all): totals, averages, active publishers, the S-10 figures of the service
    * year, and the last twelve months as bars (publishers and regular pioneers) and a line
    * (auxiliary pioneers).
    */
   public ChartData2 buildReport(CalendarDate date, int option, long groupId) {
      ChartData2 data = new ChartData2();
      List<String> args = new ArrayList<>();
      String group = congregationFilter(groupId, args);
      String from = " FROM reports JOIN publishers ON publishers._id=reports.idPublisher WHERE reports.OtherCongregation=0" +
            buildFilter("reports", "", date, option) + group;
      String[] allArgs = concatArrays(getFilterArgs(new TimeValuePair(date, option)), toArray(args));
      CongregationReport report = new CongregationReport();
      report.total = new Accumulator(context.getString(2131624150), date, option);
      accumulate(report.total, from, allArgs);
      report.interval = option;
      report.locked = isMonthLocked(date);
      report.deleted = report.locked;
      report.hasAdjustments = hasAdjustmentData(date);
      report.activePublishers = countPublishers(date);
      report.period = buildServiceYear(date);
      data.totals = report;
      data.summary = report.total.toSummary();
      data.publisherCount = report.activePublishers;
      data.period = report.period;
      data.first = date.copy();
      data.first.addMonths(-11);
      data.labels = data.first;
      data.primaryBars = new ArrayList<>();
      data.secondaryBars = new ArrayList<>();
      data.lineEntries = new ArrayList<>();
      List<String> monthArgs = new ArrayList<>();
      monthArgs.add(str(monthIndex(data.first)));
      monthArgs.add(str(monthIndex(date)));
      monthArgs.addAll(args);
      for (int x = 0; x < 12; x++) {
         data.primaryBars.add(new BarEntry(x, 0));
         data.secondaryBars.add(new BarEntry(x, 0));
         data.lineEntries.add(new Entry(x, 0));
      }
      Cursor cursor = rawQuery("SELECT reports.Year*12+reports.Month, Sum(IfNull(reports.PioneerReport,0)<=0)," +
            " Sum(reports.PioneerReport=2), Sum(reports.PioneerReport=1) FROM reports JOIN publishers ON publishers._id=reports.idPublisher" +
            " WHERE reports.OtherCongregation=0 AND reports.Year*12+reports.Month BETWEEN CAST(? AS INTEGER) AND CAST(? AS INTEGER)" + group +
            " GROUP BY reports.Year, reports.Month ORDER BY reports.Year, reports.Month", toArray(monthArgs));
      try {
         while (cursor != null && cursor.moveToNext()) {
            int x = cursor.getInt(0) - monthIndex(data.first);
            data.primaryBars.set(x, new BarEntry(x, cursor.getInt(1)));
            data.secondaryBars.set(x, new BarEntry(x, cursor.getInt(2)));
            data.lineEntries.set(x, new Entry(x, cursor.getInt(3)));
         }
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }
      return data;
   }

   public static String congregationFilter(long groupId, List<String> args) {
      if (groupId <= 0) {
         return "";
      }
      args.add(str(groupId));
      return " AND publishers.idGroup=?";
   }

   /**
    * The S-10 figures of the service year of date, counted at date, with the meeting averages of
    * the service year.
    */
   public ServiceYear buildServiceYear(CalendarDate date) {
      ServiceYear year = new ServiceYear();
      year.year = serviceYearStart(date).year;
      year.endDate = date.copy();
      int[] counts = new int[DIVISION_ITEMS.length];
      for (int i = 0; i < counts.length; i++) {
         List<String> args = new ArrayList<>();
         String where = divisionClause(DIVISION_ITEMS[i], date, args);
         counts[i] = count("SELECT Count(*) FROM publishers WHERE IfNull(Disabled,0)=0 AND " + where, toArray(args));
      }
      year.activePublishers = counts[0];
      year.inactivePublishers = counts[1];
      year.reactivatedPublishers = counts[2];
      year.deafPublishers = counts[3];
      year.blindPublishers = counts[4];
      ChartData meetings = buildPeriodSummary(new DrawerItem(0, "", ""), date, 5);
      year.midweekAverage = meetings.midweekMeetings.averageFirst();
      year.weekendAverage = meetings.weekendMeetings.averageFirst();
      return year;
   }

   /**
    * The five groups of the congregation's report for the period: publishers, auxiliary,
    * regular and special pioneers, and deaf publishers. The pioneer and deaf groups are left out
    * of the screen when they have no report.
    */
   public ReportGroups buildReportSet(CalendarDate date, int option, long groupId, boolean unused) {
      ReportGroups groups = new ReportGroups();
      String[] kinds = {reportItemClause(13, "reports"), reportItemClause(14, "reports"), reportItemClause(15, "reports"),
            reportItemClause(16, "reports"), " AND publishers.Deaf=1"};
      int[] labels = {2131624425, 2131624414, 2131624417, 2131624419, 2131624491};
      Accumulator[] result = new Accumulator[kinds.length];
      for (int i = 0; i < kinds.length; i++) {
         List<String> args = new ArrayList<>();
         String group = congregationFilter(groupId, args);
         result[i] = new Accumulator(context.getString(labels[i]), date, option);
         result[i].active = i > 0;
         accumulate(result[i], " FROM reports JOIN publishers ON publishers._id=reports.idPublisher WHERE reports.OtherCongregation=0" +
               buildFilter("reports", "", date, option) + kinds[i] + group,
               concatArrays(getFilterArgs(new TimeValuePair(date, option)), toArray(args)));
      }
      groups.publishers = result[0];
      groups.auxiliaryPioneers = result[1];
      groups.regularPioneers = result[2];
      groups.specialPioneers = result[3];
      groups.deafPublishers = result[4];
      return groups;
   }

   // ------------------------------------------------------------------------------------------
   // Locked months and adjustments

   public boolean isMonthLocked(CalendarDate date) {
      return count("SELECT Count(*) FROM months_locked WHERE Year=? AND Month=?", str(date.year), str(date.month)) > 0;
   }

   public void lockMonth(CalendarDate date) {
      db.execSQL("INSERT OR IGNORE INTO months_locked(Year, Month) VALUES (?, ?)", new Object[]{date.year, date.month});
      onDataChanged();
   }

   /**
    * The newest locked month (day 1), or an empty date when no month is locked.
    */
   public CalendarDate getLastLockedMonth() {
      Cursor cursor = rawQuery("SELECT Year, Month FROM months_locked ORDER BY Year DESC, Month DESC LIMIT 1", null);
      try {
         if (cursor != null && cursor.moveToFirst()) {
            return new CalendarDate(cursor.getInt(0), cursor.getInt(1), 1);
         }
         return new CalendarDate();
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }
   }

   /** The adjustments row of the month of date, standing on the row. */
   public Cursor queryAdjustments(CalendarDate date) {
      return query("adjustments", null, "Year=? AND Month=?", new String[]{str(date.year), str(date.month)}, null, "1");
   }

   public boolean hasAdjustmentData(CalendarDate date) {
      return count("SELECT Count(*) FROM adjustments WHERE Year=? AND Month=?", str(date.year), str(date.month)) > 0;
   }

   /**
    * Replaces the month's adjustments; without data and notes the row is removed.
    */
   public boolean saveAdjustments(CalendarDate date, boolean hasData, int reportCount, int placements, int video, int hours,
                                  int minutes, int returnVisits, int bibleStudies, int reportCountPA, int placementsPA,
                                  int videoPA, int hoursPA, int returnVisitsPA, int bibleStudiesPA, int reportCountPR,
                                  int placementsPR, int videoPR, int hoursPR, int returnVisitsPR, int bibleStudiesPR,
                                  String notes) {
      int[] values = {reportCount, placements, video, hours, minutes, returnVisits, bibleStudies, reportCountPA, placementsPA,
            videoPA, hoursPA, returnVisitsPA, bibleStudiesPA, reportCountPR, placementsPR, videoPR, hoursPR, returnVisitsPR,
            bibleStudiesPR};
      String[] args = {str(date.year), str(date.month)};
      db.delete("adjustments", "Year=? AND Month=?", args);
      if (hasData || trimOrNull(notes) != null) {
         ContentValues row = new ContentValues();
         row.put("Year", date.year);
         row.put("Month", date.month);
         for (int i = 0; i < values.length; i++) {
            row.put(ADJUSTMENT_COLUMNS[i], values[i]);
         }
         row.put("Notes", trimOrNull(notes));
         return insertRow("adjustments", row) != -1;
      }
      onDataChanged();
      return true;
   }

   /**
    * Adds the 19 values to the month's adjustments and appends the note; report then learns
    * whether the month has adjustments.
    */
   public boolean saveReportTotals(CalendarDate date, int t1, int t2, int t3, int t4, int t5, int t6, int t7, int t8, int t9,
                                   int t10, int t11, int t12, int t13, int t14, int t15, int t16, int t17, int t18, int t19,
                                   String notes, CongregationReport report) {
      int[] values = {t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11, t12, t13, t14, t15, t16, t17, t18, t19};
      String[] args = {str(date.year), str(date.month)};
      db.execSQL("INSERT OR IGNORE INTO adjustments(Year, Month) VALUES (?, ?)", args);
      StringBuilder sql = new StringBuilder("UPDATE adjustments SET Notes=CASE WHEN ? Is Null THEN Notes WHEN IfNull(Notes,'')='' THEN ? ELSE Notes || ' ' || ? END");
      List<String> sqlArgs = new ArrayList<>();
      for (int i = 0; i < 3; i++) {
         sqlArgs.add(notes);
      }
      for (int i = 0; i < values.length; i++) {
         sql.append(", ").append(ADJUSTMENT_COLUMNS[i]).append("=").append(ADJUSTMENT_COLUMNS[i]).append("+?");
         sqlArgs.add(str(values[i]));
      }
      sqlArgs.addAll(java.util.Arrays.asList(args));
      db.execSQL(sql.append(" WHERE Year=? AND Month=?").toString(), sqlArgs.toArray());
      onDataChanged();
      if (report != null) {
         report.hasAdjustments = hasAdjustmentData(date);
      }
      return true;
   }

   /**
    * The month's totals of the reports of publishers (PioneerReport 0), auxiliary (1) and
    * regular pioneers (2), from another congregation and construction reports left out; with
    * withReports false only the month's adjustments, otherwise both added up.
    */
   public int[] monthTotals(CalendarDate date, boolean withReports) {
      int[] totals = new int[19];
      String[] args = {str(date.year), str(date.month)};
      if (withReports) {
         for (int kind = 0; kind < 3; kind++) {
            Cursor cursor = rawQuery("SELECT Count(*), Sum(Placements), Sum(Video), Sum(Hours), Sum(Minutes), Sum(ReturnVisits)," +
                  " Sum(BibleStudies) FROM reports WHERE Year=? AND Month=? AND OtherCongregation=0" +
                  " AND IfNull(ConstructionServant,0)=0" +
                  (kind == 0 ? " AND IfNull(PioneerReport,0)=0" : reportItemClause(13 + kind, "reports")), args);
            try {
               if (cursor.moveToFirst()) {
                  int offset = kind == 0 ? 0 : 1 + kind * 6;
                  int minutes = cursor.getInt(4);
                  totals[offset] = cursor.getInt(0);
                  totals[offset + 1] = cursor.getInt(1);
                  totals[offset + 2] = cursor.getInt(2);
                  totals[offset + 3] = cursor.getInt(3) + minutes / 60;
                  if (kind == 0) {
                     totals[4] = minutes % 60;
                  }
                  int next = kind == 0 ? 5 : offset + 4;
                  totals[next] = cursor.getInt(5);
                  totals[next + 1] = cursor.getInt(6);
               }
            } finally {
               cursor.close();
            }
         }
      }
      Cursor cursor = queryAdjustments(date);
      try {
         if (cursor != null && !cursor.isBeforeFirst()) {
            for (int i = 0; i < 19; i++) {
               totals[i] += cursor.getInt(cursor.getColumnIndex(ADJUSTMENT_COLUMNS[i]));
            }
            int minutes = totals[3] * 60 + totals[4];
            totals[3] = minutes / 60;
            totals[4] = minutes % 60;
         }
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }
      return totals;
   }

   // ------------------------------------------------------------------------------------------
   // Imported reports (reports_temp)

   public void clearTempReports() {
      deleteRows("reports_temp", null, null);
   }

   /**
    * The imported reports with their publisher's name, oldest first.
    */
   public Cursor getTempReportsCursor() {
      return rawQuery("SELECT reports.*, " + SERVICE_YEAR_EXPR + " AS " + SERVICE_YEAR_COLUMN + ", " +
            fullNameOrder(context, "publishers") + " AS FullName FROM reports_temp reports" +
            " LEFT JOIN publishers ON publishers._id=reports.idPublisher ORDER BY reports.Year, reports.Month", null);
   }

   /**
    * Gives the imported reports to the publisher. Without overwrite the months the publisher has
    * already reported are dropped from the import.
    */
   public boolean copyPublisherToTemp(long publisherId, boolean overwrite) {
      ContentValues values = new ContentValues();
      values.put("idPublisher", publisherId);
      db.update("reports_temp", values, null, null);
      if (!overwrite) {
         db.delete("reports_temp", "EXISTS (SELECT 1 FROM reports WHERE reports.idPublisher=reports_temp.idPublisher" +
               " AND reports.Year=reports_temp.Year AND reports.Month=reports_temp.Month)", null);
      }
      return true;
   }

   /**
    * Moves the imported reports to the publisher, replacing the reports of the same months.
    */
   public boolean mergeTempReports(long publisherId) {
      String[] args = {str(publisherId)};
      String columns = "Year, Month, Hours, Minutes, HoursLDC, Placements, Video, ReturnVisits, BibleStudies, Miles, PioneerReport," +
            " Notes, ConstructionServant, OtherCongregation";
      db.beginTransaction();
      try {
         if (count("SELECT Count(*) FROM reports_temp") == 0) {
            return false;
         }
         db.delete("reports", "idPublisher=? AND EXISTS (SELECT 1 FROM reports_temp t WHERE t.Year=reports.Year AND t.Month=reports.Month)", args);
         db.execSQL("INSERT INTO reports(idPublisher, " + columns + ") SELECT ?, " + columns + " FROM reports_temp", args);
         db.delete("reports_temp", null, null);
         updatePublisherStatus(publisherId, true, db);
         db.setTransactionSuccessful();
      } finally {
         db.endTransaction();
      }
      onDataChanged();
      return true;
   }

   /**
    * A row of the reports import sheet: the publisher's report of that month is replaced.
    */
   public boolean saveReport(long publisherId, CalendarDate date, int placements, int video, int hours, int minutes,
                             int returnVisits, int bibleStudies, int hoursLdc, int miles, int pioneerReport, String notes) {
      db.delete("reports", buildPublisherCondition("reports", date, 1), buildReportArgs(date, 1, publisherId));
      return insertReport(buildReportValues(date, hours, minutes, hoursLdc, placements, video, returnVisits, bibleStudies, miles,
            pioneerReport, 0, 0, notes), publisherId) != -1;
   }

   // ------------------------------------------------------------------------------------------
   // Attendance

   /**
    * The attendance columns of a meeting; Meeting is 1 for the weekend meeting.
    */
   public ContentValues createValues(CalendarDate date, int attendance, Integer attendance2, String notes) {
      ContentValues values = new ContentValues();
      values.put("Year", date.year);
      values.put("Month", date.month);
      values.put("Day", date.day);
      values.put("Meeting", isWeekend(date));
      values.put("Attendance", attendance);
      values.put("Attendance2", attendance2);
      values.put("Notes", trimOrNull(notes));
      return values;
   }

   /**
    * True when the group has no other record on the field's date.
    */
   public boolean isDateAvailable(EditTextDate field, DrawerItem group, long recordId) {
      CalendarDate date = field.getDate();
      return count("SELECT Count(*) FROM attendance WHERE Year=? AND Month=? AND Day=? AND idGroup=? AND _id<>?",
            str(date.year), str(date.month), str(date.day), str(group.groupId), str(recordId)) == 0;
   }

   /**
    * A row of the attendance import sheet; the group's record of the same day is replaced.
    */
   public boolean saveAttendance(long groupId, CalendarDate date, int attendance, Integer attendance2, String notes) {
      db.delete("attendance", "Year=? AND Month=? AND Day=? AND idGroup=?",
            new String[]{str(date.year), str(date.month), str(date.day), str(groupId)});
      ContentValues values = createValues(date, attendance, attendance2, notes);
      values.put("idGroup", groupId);
      return insertRow("attendance", values) != -1;
   }

   public void withListResult() {
      listResult = true;
   }

   public static String attendanceGroup(DrawerItem group, List<String> args) {
      if (group == null || group.groupId <= 0) {
         return "";
      }
      args.add(str(group.groupId));
      return " AND attendance.idGroup=?";
   }

   /**
    * The attendance of the period (option as in BaseDatabase.buildFilter). Option 1, or a call
    * after withListResult, gives the records themselves (with DayofWeek and GroupDesc), by meeting
    * and day; with headers each meeting is headed by a row with _id 0. The other options give one
    * row per month with the two meetings' counts, totals and averages.
    */
   public Cursor queryAttendanceBreakdown(DrawerItem group, CalendarDate date, int option, boolean ascending, boolean headers) {
      boolean records = option == 1 || listResult;
      listResult = false;
      String direction = ascending ? "" : " DESC";
      if (!records) {
         List<ChartData> months = monthlyAttendance(group, date, option);
         if (!ascending) {
            java.util.Collections.reverse(months);
         }
         return new AttendanceListCursor(months);
      }
      List<String> args = new ArrayList<>(java.util.Arrays.asList(getFilterArgs(new TimeValuePair(date, option))));
      args.add(0, context.getString(2131624147));
      String rows = "SELECT attendance._id AS _id, attendance.idGroup AS idGroup, attendance.Year AS Year, attendance.Month AS Month," +
            " attendance.Day AS Day, attendance.Meeting AS Meeting, attendance.Attendance AS Attendance," +
            " attendance.Attendance2 AS Attendance2, attendance.Notes AS Notes, attendance.Day AS DayofWeek," +
            " IfNull(publishers_groups.Name, ?) AS GroupDesc, 1 AS _row FROM attendance" +
            " LEFT JOIN publishers_groups ON publishers_groups._id=attendance.idGroup WHERE 1=1" +
            buildFilter("attendance", "", date, option) + attendanceGroup(group, args);
      String order = " ORDER BY Meeting, _row, Year" + direction + ", Month" + direction + ", Day" + direction;
      if (!(headers && option == 1)) {
         return rawQuery("SELECT * FROM (" + rows + ")" + order, toArray(args));
      }
      String header = "SELECT 0, NULL, NULL, NULL, NULL, Meeting, NULL, NULL, NULL, NULL, NULL, 0 FROM (" + rows + ") GROUP BY Meeting";
      List<String> all = new ArrayList<>(args);
      all.addAll(args);
      return rawQuery("SELECT * FROM (" + rows + " UNION ALL " + header + ")" + order, toArray(all));
   }

   /**
    * The attendance rows (Meeting, Year, Month, Day, Attendance) from month 8 of startYear to
    * month 7 of endYear, by date.
    */
   public Cursor getAttendance(DrawerItem group, int startYear, int endYear) {
      List<String> args = new ArrayList<>();
      args.add(str(startYear * 12 + 8));
      args.add(str(endYear * 12 + 7));
      return rawQuery("SELECT Meeting, Year, Month, Day, Attendance, Attendance2 FROM attendance WHERE Year*12+Month BETWEEN CAST(? AS INTEGER) AND CAST(? AS INTEGER)" +
            attendanceGroup(group, args) + " ORDER BY Year, Month, Day", toArray(args));
   }

   /**
    * One ChartData a month of the period, oldest first, with the two meetings' figures.
    */
   public List<ChartData> monthlyAttendance(DrawerItem group, CalendarDate date, int option) {
      List<String> args = new ArrayList<>(java.util.Arrays.asList(getFilterArgs(new TimeValuePair(date, option))));
      Cursor cursor = rawQuery("SELECT Year, Month, Meeting, Attendance, Attendance2 FROM attendance WHERE 1=1" +
            buildFilter("attendance", "", date, option) + attendanceGroup(group, args) + " ORDER BY Year, Month", toArray(args));
      List<ChartData> months = new ArrayList<>();
      try {
         ChartData month = null;
         while (cursor != null && cursor.moveToNext()) {
            if (month == null || month.date.year != cursor.getInt(0) || month.date.month != cursor.getInt(1)) {
               month = new ChartData();
               month.date = new CalendarDate(cursor.getInt(0), cursor.getInt(1), 1);
               month.group = group;
               month.period = date;
               month.reportType = option;
               months.add(month);
            }
            (cursor.getInt(2) == 0 ? month.midweekMeetings : month.weekendMeetings).add(cursor.getInt(3), cursor.isNull(4) ? null : cursor.getInt(4));
         }
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }
      return months;
   }

   /**
    * The attendance of the period for the cards: both meetings' figures over the period and a bar
    * per month of each meeting's average (x counts months from the first).
    */
   public ChartData buildPeriodSummary(DrawerItem group, CalendarDate date, int option) {
      ChartData summary = new ChartData();
      summary.date = date.copy();
      summary.period = date;
      summary.group = group;
      summary.reportType = option;
      summary.periodOption = option;
      summary.midweekEntries = new ArrayList<>();
      summary.weekendEntries = new ArrayList<>();
      List<ChartData> months = monthlyAttendance(group, date, option);
      for (ChartData month : months) {
         if (summary.firstMonth == null) {
            summary.firstMonth = month.date;
         }
         int x = monthIndex(month.date) - monthIndex(summary.firstMonth);
         summary.midweekMeetings.addAll(month.midweekMeetings);
         summary.weekendMeetings.addAll(month.weekendMeetings);
         // Every month up to this one has an entry in both sets, zero without meetings, so that
         // grouped bars stand at their month.
         while (summary.midweekEntries.size() <= x) {
            summary.midweekEntries.add(new BarEntry(summary.midweekEntries.size(), 0));
            summary.weekendEntries.add(new BarEntry(summary.weekendEntries.size(), 0));
         }
         if (month.midweekMeetings.count > 0) {
            summary.midweekEntries.set(x, new BarEntry(x, month.midweekMeetings.averageFirst()));
         }
         if (month.weekendMeetings.count > 0) {
            summary.weekendEntries.set(x, new BarEntry(x, month.weekendMeetings.averageFirst()));
         }
      }
      if (summary.firstMonth == null) {
         summary.firstMonth = date.copy();
      }
      summary.count = months.size();
      return summary;
   }

   // ------------------------------------------------------------------------------------------
   // Types handed to the screens

   /**
    * The time and counts of a set of reports; total is time and ldcTime together.
    */
   public static class Accumulator {
      public String label;
      public CalendarDate date;
      /** The period option of date. */
      public int periodOption;
      public int periodType;
      /** Set for a publisher's report only. */
      public long publisherId;
      public int count;
      public int placements;
      public int videos;
      public int returnVisits;
      public int bibleStudies;
      public int miles;
      public boolean active;
      public Duration time = new Duration();
      public Duration ldcTime = new Duration();
      public Duration total = new Duration();

      public Accumulator(String label, CalendarDate date, int option) {
         this.label = label;
         this.date = date;
         this.periodOption = option;
         this.periodType = option;
      }

      /**
       * The averages per report, or null without reports.
       */
      public ReportSummary toSummary() {
         if (count <= 0) {
            return null;
         }
         ReportSummary summary = new ReportSummary();
         summary.label = label;
         summary.averagePlacements = (float) placements / count;
         summary.averageVideos = (float) videos / count;
         summary.averageReturnVisits = (float) returnVisits / count;
         summary.averageBibleStudies = (float) bibleStudies / count;
         summary.averageMiles = (float) miles / count;
         summary.averageTime = new Duration(0, time.totalMinutes() / count, 0, 0);
         summary.averageLdcTime = new Duration(0, ldcTime.totalMinutes() / count, 0, 0);
         return summary;
      }
   }

   /**
    * Averages per report of an Accumulator.
    */
   public static class ReportSummary {
      public String label;
      public String note;
      public float averagePlacements;
      public float averageVideos;
      public float averageReturnVisits;
      public float averageBibleStudies;
      public float averageMiles;
      public Duration averageTime = new Duration();
      public Duration averageLdcTime = new Duration();
   }

   /**
    * A pioneer's goal for the service year; isActive is false for a publisher without one.
    */
   public static class Goal {
      public AppUtils.GroupItem publisher;
      public Duration target;
      public Duration due;
      public int months;
      public Duration monthlyAverage;
      public Duration credit;
      public Duration balance;
      public int status;

      public boolean isActive() {
         return target != null;
      }
   }

   /** The totals tab of a publisher. */
   public static class ReportBundle {
      public Goal goal;
      public ReportSummary stats;
      public Accumulator report;
      /** The month of the first bar. */
      public CalendarDate firstMonth;
      public List<BarEntry> entries;
   }

   /** The five groups of the congregation's report. */
   public static class ReportGroups {
      public Accumulator publishers;
      public Accumulator auxiliaryPioneers;
      public Accumulator regularPioneers;
      public Accumulator specialPioneers;
      public Accumulator deafPublishers;
   }

   /**
    * The S-10 figures of a service year; the meeting attendance averages are null without
    * meetings.
    */
   public static class ServiceYear {
      public int year;
      public CalendarDate endDate;
      public int activePublishers;
      public int inactivePublishers;
      public int reactivatedPublishers;
      public int deafPublishers;
      public int blindPublishers;
      public Integer midweekAverage;
      public Integer weekendAverage;
      /** Territories and those not worked, as the territory app answers (null until then). */
      public Integer territoriesTotal;
      public Integer territoriesNotWorked;

      public String formatDate() {
         return year + "/" + (year + 1);
      }
   }

   /** The congregation's report of a period. */
   public static class CongregationReport {
      public Accumulator total;
      public int activePublishers;
      public ServiceYear period;
      public String periodText;
      public int interval;
      public boolean hasAdjustments;
      public boolean locked;
      public boolean deleted;

      public ReportSummary getSummary() {
         return total.toSummary();
      }
   }

   /** The congregation's totals card, averages, S-10 card and graph. */
   public static class ChartData2 {
      public CongregationReport totals;
      public ReportSummary summary;
      public Integer publisherCount;
      public ServiceYear period;
      /** The month of the first point of the graph. */
      public CalendarDate first;
      public CalendarDate labels;
      public List<BarEntry> primaryBars;
      public List<BarEntry> secondaryBars;
      public List<Entry> lineEntries;
   }

   /**
    * The meetings of one kind: count meetings, first the attendance and second the second
    * attendance (null when none of the meetings has one).
    */
   public static class MeetingCounts {
      public int count;
      public int first;
      public Integer second;

      public void add(int attendance, Integer attendance2) {
         count++;
         first += attendance;
         if (attendance2 != null) {
            second = (second == null ? 0 : second) + attendance2;
         }
      }

      public void addAll(MeetingCounts other) {
         count += other.count;
         first += other.first;
         if (other.second != null) {
            second = (second == null ? 0 : second) + other.second;
         }
      }

      public int sumFirst() {
         return first;
      }

      public int sumSecond() {
         return second == null ? 0 : second;
      }

      /** The rounded average, null without meetings. */
      public Integer averageFirst() {
         return count == 0 ? null : Math.round((float) first / count);
      }

      public Integer averageSecond() {
         return (count == 0 || second == null) ? null : Math.round((float) second / count);
      }
   }

   /**
    * The attendance of a month or a period. The exports fill firstMeeting and secondMeeting
    * themselves.
    */
   public static class ChartData {
      public CalendarDate date;
      public CalendarDate period;
      public DrawerItem group;
      public int reportType;
      /** The month of the first bar. */
      public CalendarDate firstMonth;
      public int periodOption;
      public int count;
      public MeetingCounts midweekMeetings = new MeetingCounts();
      public MeetingCounts weekendMeetings = new MeetingCounts();
      public List<BarEntry> midweekEntries;
      public List<BarEntry> weekendEntries;
      public Totals firstMeeting = new Totals();
      public Totals secondMeeting = new Totals();
   }

   /**
    * Attendance by week of the month (index 1 to 6); null marks a week without a meeting.
    */
   public static class Totals {
      public Integer[] firstValues = new Integer[7];
      public Integer[] secondValues = new Integer[7];
      public Integer[] values = new Integer[7];
      public int meetingCount;

      public int getTotal() {
         int total = 0;
         for (Integer value : values) {
            total += value == null ? 0 : value;
         }
         return total;
      }
   }

   /**
    * The month's totals for the S-1 form and the monthly workbook, adjustments included:
    * total1 to total7 publishers (reports, placements, videos, hours, minutes, return visits,
    * bible studies), total8 to total13 auxiliary and total14 to total19 regular pioneers (the same
    * without minutes). adjusted holds the month's adjustments alone, valid tells that there are
    * some, and count is the number of active publishers.
    */
   public static class ReportTotals {
      public int total1, total2, total3, total4, total5, total6, total7, total8, total9, total10, total11, total12, total13,
            total14, total15, total16, total17, total18, total19;
      public int count;
      public boolean valid;
      public ReportTotals adjusted;

      public ReportTotals(int[] totals) {
         set(totals);
      }

      public ReportTotals(Context context, CalendarDate date) {
         PublisherDatabase database = new PublisherDatabase(context, true);
         try {
            database.open(5002);
            set(database.monthTotals(date, true));
            adjusted = new ReportTotals(database.monthTotals(date, false));
            valid = database.hasAdjustmentData(date);
            count = database.countPublishers(date);
         } finally {
            database.closeHelper();
         }
      }

      public void set(int[] t) {
         total1 = t[0]; total2 = t[1]; total3 = t[2]; total4 = t[3]; total5 = t[4]; total6 = t[5]; total7 = t[6];
         total8 = t[7]; total9 = t[8]; total10 = t[9]; total11 = t[10]; total12 = t[11]; total13 = t[12];
         total14 = t[13]; total15 = t[14]; total16 = t[15]; total17 = t[16]; total18 = t[17]; total19 = t[18];
      }
   }
}
