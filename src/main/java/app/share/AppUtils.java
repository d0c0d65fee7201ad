/*
 * Static helpers used across the app: null-safe string tests and joins, parsing yyyyMMdd text and
 * spreadsheet cells into CalendarDate values, contact lookup through the contacts provider,
 * building and starting send, share, e-mail and SMS intents, toasts and error dialogs, and a
 * progress dialog driven by a message handler. Most intent starters catch every exception and pass
 * it to showError. showError shows a toast for ActivityNotFoundException and otherwise an alert
 * dialog on the main thread. The progress helpers share the static progressDialog and
 * progressHandler fields, so showProgressDialog must run before updateProgress or notifyProgress.
 */
package app.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceFragment;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.Spanned;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.data.Workbook.Sheet.Cell;
import app.data.Workbook.Sheet.Row;
import app.dialogs.CalendarDate;
import app.dialogs.ExtrasReceiver;
import app.dialogs.ImportResultHandler;
import app.export.FileExporter;
import app.image.BaseDatabase;

import com.service.secretary.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class AppUtils
{
  /**
   * Set by showProgressDialog and read by setProgressMax and updateProgress, which skip it while
   * it is null.
   */
  public static ProgressDialog progressDialog;
  /**
   * Set by showProgressDialog to an ImportResultHandler for that activity. updateProgress and
   * notifyProgress use it without a null check, so they need showProgressDialog to have run first.
   */
  public static Handler progressHandler;

  /**
   * Checks if a String is null or empty
   */
  public static boolean isNullOrEmpty(String s)
  {
    return (s == null || s.length() == 0);
  } // isNullOrEmpty

  /**
   * Checks if a CharSequence is empty
   */
  public static boolean isCharSequenceEmpty(CharSequence t)
  {
    // The argument must not be null, because toString is called on it before the null test in
    // isNullOrEmpty.
    return isNullOrEmpty(t.toString());
  } // isCharSequenceEmpty

  /**
   * Checks if an EditText is empty
   */
  public static boolean isEditTextEmpty(EditText t)
  {
    return isCharSequenceEmpty(t.getText());
  } // isEditTextEmpty

  /**
   * Checks if a TextView is empty
   */
  public static boolean isTextViewEmpty(TextView t)
  {
    return isCharSequenceEmpty(t.getText());
  } // isTextViewEmpty

  /**
   * Checks if two strings are equal, also supports null values
   * @param str1 - first string
   * @param str2 - second string
   * @return true if both null or equal
   */
  public static boolean stringsEqual(String str1, String str2)
  {
    if (str1 == null)
      return (str2 == null);
    if (str2 == null)
      return false;
    return str1.equals(str2);
  } // stringsEqual

  /**
   * Checks if a string is numeric: an optional leading '-', digits and at most one '.'
   */
  public static boolean isInteger(String str)
  {
    // Null and empty input are rejected here. Only leading and trailing whitespace is trimmed, so
    // a space inside the number fails the digit test.
    if (isNullOrEmpty(str))
      return false;
    String trimmed = str.trim();
    boolean hasPoint = false;
    // One leading '-' is skipped before scanning. After that, only digits and a single '.' pass,
    // so "-12.5" is accepted and "1.2.3" fails on the second point. A lone "-" or "." leaves
    // nothing to reject and returns true.
    for (char c : (trimmed.startsWith("-") ? trimmed.substring(1) : trimmed).toCharArray())
    {
      if (c == '.')
      {
        if (hasPoint)
          return false;
        hasPoint = true;
      }
      else if (!Character.isDigit(c))
        return false;
    } // for
    return true;
  } // isInteger

  /**
   * Checks if a string is in valid date format yyyyMMdd
   */
  public static boolean isValidDate(String date)
  {   
    boolean valid = false;
    // The length test runs on the untrimmed string. Excluding '.' means that only eight characters
    // of digits, or a '-' followed by seven digits, get this far.
    if (isInteger(date) && date.length() == 8 && date.indexOf('.') < 0)
    {
      // "yyyy"
      int year = Integer.parseInt(date.substring(0, 4));
      // "MM"
      int month = Integer.parseInt(date.substring(4, 6));
      // "dd"
      int day = Integer.parseInt(date.substring(6));
      // Only ranges are checked, so day 31 is accepted for any month. A leading '-' gives a
      // negative year, which fails the year range.
      if (year >= 1900 && year <= 2199 && month >= 1 && month <= 12 && day >= 1 && day <= 31)
        valid = true;
    } // if
    return valid;
  } // isValidDate

  public static String normalizeSpaces( String in)
  {
    if (!isNullOrEmpty( in))
    {
      in = in.replace( '.', ' ').replace( '-', ' ').trim();
      if (in.equals( ""))
        in = null;
    } // if
    return in;
  } // normalizeSpaces

  /**
   * Returns a string out of a resource string and a text to append
   * @param resource - id of the resource string
   * @param suffix - text to append
   * @return a string out of a resource string and a text to append
   */
  public static String concatResourceString(Context context, int resource, String suffix)
  {
    String s = context.getString(resource);
    return joinStrings(context, s, suffix);
  } // concatResourceString

  public static String joinStrings(Context context, String s1, String s2)
  {
    // If either part is empty, the other part is returned as it is, with no separator. Only when
    // both parts have text is the colon resource and a space placed between them.
    if (isNullOrEmpty(s1))
      return s2;
    else if (isNullOrEmpty(s2))
      return s1;
    else
      return new StringBuilder(s1).append(context.getString(R.string.colon)).append(" ").append(s2).toString();
  }

  public static String appendSeparator(Context context, String s)
  {
    // s must not be null, because it seeds the StringBuilder.
    return new StringBuilder(s).append(context.getString(R.string.colon)).append(" ").toString();
  }

  public static String concatStringsWithoutSeparator(String text1, String separator, String text2)
  {
    // if text1 and text2 are null or empty, return empty text
    boolean text1isNullOrEmpty = isNullOrEmpty(text1);
    boolean text2isNullOrEmpty = isNullOrEmpty(text2);
    StringBuilder sb = new StringBuilder();
    // The separator is added only when both texts have content. For example, ("a", sep, "") gives
    // "a", and ("a", sep, "b") gives "a" + sep + "b".
    if (!text1isNullOrEmpty)
      sb.append(text1);
    if (!text1isNullOrEmpty && !text2isNullOrEmpty)
      sb.append(separator);
    if (!text2isNullOrEmpty)
      sb.append(text2);
    return sb.toString();
  } // concatStringsWithoutSeparator

  public static String concatStringsWithBullet(String a, String b)
  {
    return concatStringsWithoutSeparator(a, " \u2022 ", b);
  } // concatStringsWithBullet

  public static String concatResourceStringLines(Context context, int id1, int... ids)
  {
    // Each later resource goes on its own line. With no extra ids, only the first string is
    // returned.
    StringBuilder sb = new StringBuilder(context.getString(id1));
    for (int id : ids)
      sb.append("\n").append(context.getString(id));
    return sb.toString();
  } // concatResourceStringLines

  public static String concatStringsWithNewline(String text1, String text2)
  {
    return concatStringsWithoutSeparator(text1, "\n", text2);
  } // concatStringsWithNewline

  public static String createMultiLineDefaultSMS( String firstLine, String lastLine, String... extralines)
  {
    // The two named lines are joined first, so each extra line comes after lastLine. Null or empty
    // extras are skipped and add no blank lines.
    StringBuilder sb = new StringBuilder( AppUtils.concatStringsWithNewline( firstLine, lastLine));
    for ( String line : extralines)
      if (!isNullOrEmpty( line))
        sb.append( "\n").append( line);
    return sb.toString();
  } // createMultiLineDefaultSMS

  /**
   * The stand-alone name of a zero-based month in the context's language, e.g. 8 gives September.
   */
  public static String getMonthName(Context context, int month)
  {
    Calendar calendar = Calendar.getInstance();
    // Setting the day to 1 keeps the month index from rolling over. For example, if today's day
    // were 31 and the month were February, Calendar would otherwise move into March. The year is
    // fixed, because only the month name is formatted.
    calendar.set( 2000, month, 1);
    // The pattern "LLLL" asks for the full stand-alone month name in the configured locale, rather
    // than the form used inside a full date.
    return new SimpleDateFormat( "LLLL", context.getResources().getConfiguration().locale).format( calendar.getTime());
  } // getMonthName

  public static String getMonthYearLabel(Context context, int month, int year)
  {
    return getMonthName( context, month) + " " + year;
  } // getMonthYearLabel

  public static String getTodayLongDate(Context context)
  {
    return DateFormat.getLongDateFormat( context).format( new Date());
  } // getTodayLongDate

  public static CalendarDate parseDate( String date)
  {
    // The month is stored zero-based, so digits "03" become month index 2. The caller must pass at
    // least eight characters, or substring throws.
    return new CalendarDate( Integer.parseInt( date.substring(0, 4)),
                             Integer.parseInt( date.substring(4, 6)) - 1,
                             Integer.parseInt( date.substring(6)));
  }

  public static CalendarDate getCellDate(Context context, Row row, int index)
  {
    if (row != null)
    {
      Cell cell = row.findCell( index);
      // A missing cell is handled as a Number cell, so it goes to the same branch that a numeric
      // cell would.
      Cell.CellType ct = (cell != null) ? (cell.type) : (Cell.CellType.Number);
      switch (ct.ordinal())
      {
        case 3:
          int n;
          // A zero value falls through to the default CalendarDate at the end. A value with eight
          // valid date digits is read as yyyyMMdd, and anything else counts as a day offset. For
          // example, 45000 has five digits, so it fails isValidDate and is added as days to the
          // base date below.
          if ((n = row.getInt( index, 0)) != 0)
          {
            String s = String.valueOf( n);
            if (isValidDate( s))
              return parseDate( s);
            // serial day number counted from 1899-12-30
            CalendarDate date = new CalendarDate( 1899, 11, 30);
            date.addDays( n);
            return date;
          } // if
          break;

        case 4:
          break;

        case 5:
          // A time of 0 counts as no date and falls through to the empty CalendarDate.
          if (row.getDate( index).getTime() != 0)
            return new CalendarDate( row.getDate( index));
          else
            break;

        default:
          // Any other cell type is read as text. Text that passes isValidDate is parsed as
          // yyyyMMdd, and other text is passed to the CalendarDate text constructor along with the
          // context.
          String text = row.getString(index, "");
          return isValidDate( text) ? parseDate( text) : new CalendarDate( text, context);
      } // switch
    } // if
    return new CalendarDate();
  } // getCellDate

  /**
   * Returns the contact lookup uri found by e-mail address or, failing that, by phone numbers
   */
  public static String findContactUri(Context context, String email, String... phoneNumbers)
  {
    String uri;
    // The e-mail lookup runs first. Phone numbers are tried only if it finds nothing or fails, and
    // then in argument order, so the first phone that matches wins.
    if (!isNullOrEmpty( email))
      uri = getContactLookupUri( Uri.withAppendedPath( ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI, Uri.encode( email)), context);
    else
      uri = null;
    if (uri == null)
      for (String phone : phoneNumbers)
        if (!isNullOrEmpty( phone))
        {
          uri = getContactLookupUri( Uri.withAppendedPath( ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode( phone)), context);
          if (uri != null)
            return uri;
        } // if
    return uri;
  } // findContactUri

  public static String getContactLookupUri(Uri uri, Context context)
  {
    Cursor cursor = null;
    try
    {
      // Column 0 is the lookup key and column 1 is the row id, and they are combined below into a
      // lookup URI of the form lookup-key/id.
      cursor = context.getContentResolver().query( uri, new String[] { "lookup", "_id" }, null, null, null);
      if (!cursor.moveToFirst())
        return null;
      return ContentUris.withAppendedId( Uri.withAppendedPath( ContactsContract.Contacts.CONTENT_LOOKUP_URI,
                                                               cursor.getString(0)), cursor.getInt(1)).toString();
    }
    catch (Exception ex)
    {
      // Any failure, including a null cursor, is reported through showError and turns into a null
      // result, which findContactUri treats as no match.
      showError( ex, context);
      return null;
    } // catch
    finally
    {
      if (cursor != null)
        cursor.close();
    } // finally
  } // getContactLookupUri

  public static void showFileChoiceDialog(String filePath, Activity activity, CharSequence[] items,
                                          DialogInterface.OnClickListener listener)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder( activity)
        .setIcon( app.dialogs.AppUtils.resolveThemeResourceId( activity, R.attr.com_ic_file_download));
    // The leading newline puts the file name on its own line under the title text.
    String fileName = "\n".concat( new File( filePath).getName());
    // No item is preselected and selecting an item has no listener. Only the positive button's
    // listener receives a click.
    builder.setTitle( joinStrings( activity, activity.getString( 2131624222), fileName))
        .setSingleChoiceItems( items, -1, null)
        .setPositiveButton( android.R.string.ok, listener)
        .setNegativeButton( android.R.string.cancel, null)
        .setCancelable( true)
        .show();
  } // showFileChoiceDialog

  public static boolean importData(Activity activity, PreferenceFragment fragment, BaseDatabase.Callback callback)
  {
    // Returns false without importing when the permission is not granted.
    if (app.dialogs.AppUtils.requestPermissionsIfNeeded( activity, fragment, null, 3, "android.permission.READ_EXTERNAL_STORAGE"))
    {
      // The import always reads the fixed file ImportData.imp from the download directory returned
      // by FileExporter. The result is whatever restoreDatabase returns.
      return BaseDatabase.restoreDatabase( activity, callback, new File( FileExporter.getDownloadDir( activity), "ImportData.imp"));
    } // if
    return false;
  } // importData

  public static void sendEmail(final Context context, final String subject, final String text, String... recipients)
  {
    sendEmail( context, false, subject, text, null, recipients);
  } // sendEmail

  public static void sendEmail(final Context context, boolean multipleIntents, final String subject, final String text, final Uri attachedFile, String... recipients)
  {
    final Intent intent = new Intent( Intent.ACTION_SEND);

    // Read permission is granted only when a file is attached. setFlags replaces any flags set
    // earlier on this intent.
    if (attachedFile != null)
    {
      intent.putExtra( Intent.EXTRA_STREAM, attachedFile);
      intent.setFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION);
    } // if

    try
    {
      intent.putExtra(Intent.EXTRA_SUBJECT, subject);
      intent.putExtra(Intent.EXTRA_TITLE, subject);

      // Without text, the intent carries only the subject and uses the type "text/message".
      if (text == null)
        intent.setType( "text/message");
      else
      {
        Spanned sp = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
          sp = Html.fromHtml( text, Html.FROM_HTML_MODE_LEGACY);
        else
          sp = Html.fromHtml( text);
        // The text is treated as HTML. Its plain-text rendering goes into EXTRA_TEXT, and on API
        // 16 and later the styled Spanned is also sent as EXTRA_HTML_TEXT.
        intent.putExtra( Intent.EXTRA_TEXT, sp.toString());
        intent.setType("text/plain");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
          intent.putExtra( Intent.EXTRA_HTML_TEXT, sp);
      } // else

      // Recipients are added only when the first entry has text. An array whose first element is
      // empty adds no addresses, even if later elements have text.
      if (recipients != null && recipients.length > 0 && !isNullOrEmpty( recipients[0]))
        intent.putExtra( Intent.EXTRA_EMAIL, recipients);

      // When true, a chooser titled with the subject is shown instead of handing the intent to the
      // default handler.
      if (multipleIntents)
        context.startActivity( Intent.createChooser( intent, subject));
      else
        context.startActivity( intent);
    }
    catch (Exception ex)
    {
      AppUtils.showError( ex, context);
    } // catch
  } // sendEmail

  /**
   * The caller sets the action and any stream; this adds the text extras and sets the type if none is set.
   * Failures are reported through showError.
   */
  public static void startShareIntent( Intent intent, boolean showChooser,
                                       Context context, String dialogText,
                                       String subject, String body,
                                       String... recipients)
  {
    try
    {
      if (recipients != null && recipients.length > 0 && !isNullOrEmpty( recipients[0]))
        intent.putExtra( Intent.EXTRA_EMAIL, recipients);
      intent.putExtra( Intent.EXTRA_SUBJECT, subject);
      intent.putExtra( Intent.EXTRA_TITLE, dialogText);
      intent.putExtra( Intent.EXTRA_TEXT, body);
      // A type set earlier by the caller, such as a MIME type for multiple streams, is kept.
      if (intent.getType() == null)
        intent.setType( "text/Message");
      context.startActivity( showChooser ? Intent.createChooser( intent, dialogText) : intent);
    }
    catch (Exception ex)
    {
      showError( ex, context);
    } // catch
  } // startShareIntent

  public static void share( Context context, int dialogText, String subject, String body, Uri fileUri, String... recipients)
  {
    String dialog = context.getString( dialogText);

    final Intent intent = new Intent( Intent.ACTION_SEND);
    if (fileUri != null)
    {
      intent.putExtra( Intent.EXTRA_STREAM, fileUri);
      intent.setFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION);
    } // if

    // The chooser is always shown, titled with the resolved dialog text.
    startShareIntent( intent, true, context, dialog, subject, body, recipients);
  } // share

  public static void share( Context context, String dialogText, String subject, String fileName, String contentType, ArrayList<Uri> uris, String... recipients)
  {
    final Intent intent = new Intent( Intent.ACTION_SEND_MULTIPLE);
    // contentType is looked up as a file extension. An unknown extension gives a null MIME type,
    // and startShareIntent then falls back to "text/Message".
    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension( contentType);
    intent.setType( mimeType);

    intent.putParcelableArrayListExtra( Intent.EXTRA_STREAM, uris);
    intent.setFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION);

    // The body is null, so EXTRA_TEXT is put with no value.
    startShareIntent( intent, true, context, dialogText, subject, null, recipients);
  } // share

  public static void shareText(Context context, int dialogText, String subject, String text)
  {
    String dialog = context.getString( dialogText);

    try
    {
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_SEND);
      intent.putExtra(Intent.EXTRA_TEXT, text);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_SUBJECT, subject);
      intent.putExtra(Intent.EXTRA_TITLE, dialog);
      context.startActivity( Intent.createChooser( intent, dialog));
    }
    catch (Exception ex)
    {
      AppUtils.showError( ex, context);
    } // catch
  } // shareText

  public static void sendBccEmail( Context context, String bccAddresses, String subject, String bodytext)
  {
    try
    {
      // The mailto URI has no address, so every recipient goes only into BCC.
      Intent intent = new Intent( Intent.ACTION_SENDTO, Uri.fromParts( "mailto", "", null));
      // Addresses are separated by ';', so one ';' gives two entries. bccAddresses must not be
      // null, or split throws and the exception goes to showError.
      intent.putExtra( Intent.EXTRA_BCC, bccAddresses.split( ";"));
      intent.putExtra( Intent.EXTRA_SUBJECT, subject);
      intent.putExtra( Intent.EXTRA_TEXT, bodytext);
      context.startActivity( intent);
    }
    catch (Exception ex)
    {
      AppUtils.showError( ex, context);
    } // catch
  } // sendBccEmail

  public static void sendSms( Context context, String to, String text)
  {
    try
    {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      // The number is passed both in the smsto URI and in the "address" extra, next to the
      // "sms_body" extra.
      intent.setData(Uri.parse("smsto:" + to));
      intent.putExtra("address", to);
      intent.putExtra("sms_body", text);
      context.startActivity( intent);
    }
    catch (Exception ex)
    {
      AppUtils.showError( ex, context);
    } // catch
  } // sendSms

  public static boolean showToastResourceString( Context context, int id)
  {
    // Resource strings are always shown with the long duration.
    return showLongToast( context, context.getString( id));
  } // showToastResourceString

  public static boolean showToast( final Context context, final CharSequence text, final int duration)
  {
    // on activity context
    if (context instanceof Activity)
    {
      final Activity activity = (Activity) context;
      // The toast is queued on the UI thread, so this branch returns true before the toast has
      // been shown. It uses the application context.
      activity.runOnUiThread(new Runnable()
      {
        public void run()
        {
          Toast.makeText( activity.getApplicationContext(), text, duration).show();
        }
      });
      return true;
    } // if

    // handle main thread
    boolean usesMainThread = Looper.myLooper() == Looper.getMainLooper();
    // For a Context that is not an Activity, the toast is shown only when the caller is already on
    // the main thread.
    if (usesMainThread)
    {
      Toast.makeText( context, text, duration).show();
      return true;
    } // if

    // not on the main thread: toast is not shown
    return false;
  } // showToast

  public static boolean showLongToast( final Context context, CharSequence text)
  {
    return showToast( context, text, Toast.LENGTH_LONG);
  } // showLongToast

  public static boolean showShortToastResource(final Context context, int id)
  {
    return showShortToast( context, context.getString( id));
  } // showShortToastResource

  public static boolean showShortToast(final Context context, CharSequence text)
  {
    return showToast( context, text, Toast.LENGTH_SHORT);
  } // showShortToast

  public static void showInfoToast(Context context)
  {
    // The two search tip resources are shown on separate lines, with the short duration.
    showShortToast( context, concatResourceStringLines( context, R.string.common_search_tip1, R.string.common_search_tip2));
  } // showInfoToast

  /**
   * Shows the text below a heading made of the label resource and the title.
   */
  public static void showInfoToast(Context context, int labelId, String title, String text)
  {
    // The heading is built with joinStrings, so an empty title leaves only the label resource. The
    // text then follows on a new line.
    showLongToast( context, concatStringsWithNewline( concatResourceString( context, labelId, title), text));
  } // showInfoToast

  public static void showErrorToast(Error ex, Context context)
  {
    // Unlike the Exception helpers, this takes an Error and uses toString, which includes the
    // class name.
    String s = ex.toString();
    if (!AppUtils.isNullOrEmpty( s))
    {
      logError( s);
      Log.e( "Error", s);
    } // if
    s = AppUtils.concatStringsWithNewline( context.getString( R.string.common_error), s);
    showLongToast( context, s);
  } // showErrorToast

  public static String getErrorMessage( Exception ex)
  {
    String s = ex.getMessage();
    // For example, an exception with a null message gives its toString value, which is the class
    // name.
    if (isNullOrEmpty( s))
      // special case. sometimes Exception.getMessage() is empty
      s = ex.toString();
    return s;
  } // getErrorMessage

  public static void showExceptionToast(Exception ex, Activity activity)
  {
    ex.printStackTrace();
    logError( ex.getMessage());
    // ActivityNotFoundException gets a fixed resource message. Any other exception shows the error
    // label above its message.
    if (ex instanceof ActivityNotFoundException)
      showToastResourceString(activity, R.string.common_no_activity_supports_this_action);
    else
    {
      String s1 = activity.getString( R.string.common_error);
      showLongToast( activity, concatStringsWithNewline( s1, ex.getMessage()));
    } // else
  } // showExceptionToast

  public static void showError( final Exception ex, final Context context)
  {
    ex.printStackTrace();
    logError( ex.getMessage());
    try
    {
      if (ex instanceof ActivityNotFoundException)
        showToastResourceString(context, R.string.common_no_activity_supports_this_action);
      else
      {
        // Before API 23 the thread is not checked and the caller is assumed to be on the main
        // thread.
        boolean bIsMainThread = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
          bIsMainThread = context.getMainLooper().isCurrentThread();
        if (bIsMainThread)
        {
          // if an error message is shown from the main thread, the control is returned to the caller
          new AlertDialog.Builder(context)
              .setTitle( "Error")
              .setMessage(getErrorMessage(ex)).setPositiveButton(android.R.string.ok, null)
              .show();
        }
        else
          new Handler( context.getMainLooper()).post( new Runnable()
          {
            // Posted to the main looper because dialogs must be built there. This branch uses the
            // application context, and if showing the dialog throws, the message falls back to a
            // long toast only for an Activity context.
            public void run()
            {
              try
              {
                new AlertDialog.Builder( context.getApplicationContext())
                    .setTitle( "Error")
                    .setMessage( getErrorMessage( ex)).setPositiveButton( android.R.string.ok, null)
                    .show();
              } // try
              catch (Exception t)
              {
                if (context instanceof Activity)
                  showLongToast( context, getErrorMessage( ex));
              }
            } // run
          });
      } // else
    }
    catch (Exception t)
    {
      // try to report at least in the Activity context
      if (context instanceof Activity)
        showLongToast( context, getErrorMessage( ex));
    }
  } // showError

  public static void logException( Exception ex)
  {
    ex.printStackTrace();
    logError( ex.getMessage());
  } // logException

  public static void printError( Error err)
  {
    // The stack trace array is printed on one line, with no newline after it.
    System.err.print( Arrays.toString( err.getStackTrace()));
    logError( err.getMessage());
  } // printError

  public static void setProgressMax( int max)
  {
    if (progressDialog != null)
      progressDialog.setMax( max);
  } // setProgressMax

  public static void updateProgress(int max, int iteration)
  {
    // The dialog is dismissed before each update is posted, and progressHandler receives the
    // values in the message.
    if (progressDialog != null)
      progressDialog.dismiss();
    Message msg = progressHandler.obtainMessage();
    // arg1 is one-based, so iteration 0 with max 10 sends arg1 = 1 and arg2 = 10.
    msg.arg1 = iteration + 1;
    msg.arg2 = max;
    progressHandler.sendMessage(msg);
  } // updateProgress

  public static void notifyProgress()
  {
    // This sends an empty message, with arg1 and arg2 left at 0.
    progressHandler.sendMessage( progressHandler.obtainMessage());
  } // notifyProgress

  public static void showProgressDialog(Activity activity, int titleId)
  {
    // Replaces any earlier dialog and handler in the shared static fields. The dialog starts at 0
    // with horizontal style before it is shown.
    progressDialog = new ProgressDialog(activity);
    progressDialog.setIcon( app.dialogs.AppUtils.resolveThemeResourceId( activity, R.attr.com_ic_file_download));
    progressDialog.setTitle(titleId);
    progressDialog.setMessage(activity.getString(R.string.backup_message));
    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    progressDialog.setProgress(0);
    progressDialog.show();
    progressHandler = new ImportResultHandler(activity);
  } // showProgressDialog

  public static void sendImportBroadcast( Activity activity, PreferenceFragment fragment, String packageName)
  {
    Intent intent = new Intent();
    // The broadcast is explicit: it targets the AlarmReceiver class inside the given package.
    intent.setClassName( packageName, packageName + ".AlarmReceiver");
    intent.setAction( "com.service.import");
    intent.setFlags( Intent.FLAG_RECEIVER_REPLACE_PENDING);
    // ExtrasReceiver gets the final result of the ordered broadcast, which starts with RESULT_OK
    // and no data or extras.
    activity.sendOrderedBroadcast(intent, null, new ExtrasReceiver( activity, fragment), null, Activity.RESULT_OK, null, null);
  } // sendImportBroadcast

  public static void logError(String msg)
  {
    if (msg != null)
      Log.e("Error", msg);
  } // logError

  public static String getAppVersionName(Context context)
  {
    // Stays null when the package is not found. The exception is only printed.
    String versionName = null;
    try
    {
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      versionName = packageInfo.versionName;
    }
    catch (PackageManager.NameNotFoundException e)
    {
      e.printStackTrace();
    } // catch
    return versionName;
  } // getAppVersionName
} // AppUtils
