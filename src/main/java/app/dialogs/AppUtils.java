/*
 * Static helpers for an Android app's screens: dialogs for text and group input, confirmations and
 * one-time notices, rating and other-app prompts, runtime permission requests, preference-backed
 * reminders, cursor-to-Bundle conversion, editor change checks and number and text formatting.
 * Prompt timing lives in the default SharedPreferences. scheduleReminder stores a next-show time
 * in epoch seconds, and shouldShowOncePerDay reads that time and also records today under the one
 * key "LastDayNews", so at most one gated prompt passes on a given day. The change checks compare
 * widget contents with a Bundle snapshot, such as one from cursorToBundle. Nested interfaces carry
 * dialog results back to callers.
 */
package app.dialogs;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;

import app.image.BaseDatabase;
import app.notify.CompatNotificationBuilder;
import app.dialogs.phone.CountryCodeProvider;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;
import com.google.android.gms.tasks.Task;
import com.service.common.preferences.MainPreferencesBase;
import com.service.common.preferences.MainPreferencesBaseHeader;
import com.service.common.widgets.EditTextDate;
import com.service.common.widgets.MyToolbar;
import com.service.secretary.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@SuppressWarnings({"deprecation", "WeakerAccess", "unused"})
public class AppUtils {

	// Loads data off the main thread and reports a failed load with a toast once the task
	// finishes.
	public static class BackgroundCheckTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Held weakly so the running task does not keep a finished or recreated activity in
		 * memory; each use re-reads it and stops if it was collected.
		 */
		private final WeakReference<Activity> activityRef;

		public BackgroundCheckTask(Activity activity) {
			activityRef = new WeakReference<>(activity);
		}

		/**
		 * The application context must be a DatabaseApplication, because the cast runs before the
		 * try. The helper is closed in the finally block, so it is released even when loadData
		 * throws, and the method then returns false.
		 */
		@Override
		public Boolean doInBackground(Void... params) {
			boolean success = false;
			if (activityRef != null) {
				Activity activity = activityRef.get();
				if (activity != null) {
					BaseDatabase basedata = ((DatabaseApplication)activity.getApplicationContext()).openDatabase(activity, false);
					try {
						success = basedata.loadData();
					} catch (Exception ex) {
						app.share.AppUtils.showExceptionToast(ex, activity);
					} finally {
						basedata.closeHelper();
					}
				}
			}
			return success;
		}

		@Override
		public void onPostExecute(Boolean success) {
			if (activityRef == null) return;
    	    Activity activity = activityRef.get();
    		if (activity == null) return;
			// Returns early unless the activity says its state is valid. If it is not a
			// StateAware, it also returns on API levels below 17, where isDestroyed is not
			// available, and on later levels once the activity is destroyed.
			if ((!(activity instanceof StateAware) || !((StateAware)activity).isStateValid())
					&& (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || activity.isDestroyed())) return;
 		    if (!success) app.share.AppUtils.showToast(activity, activity.getString(R.string.com_file_read_error), Toast.LENGTH_SHORT);
		}

	}

	// Play Store presence is tested through its launch intent, and API 21 or higher is also
	// required, so older devices always count as having no store.
	public static boolean isPlayStoreAvailable(Activity activity) {
		return isAppInstalled(activity, "com.android.vending")
				&& (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
	}

	// Without the ACCESS_NETWORK_STATE permission the state cannot be queried, so the network is
	// assumed to be up. The toast is shown only when notify is true and no active network is
	// connected or connecting.
	public static boolean isNetworkAvailable(Context context, boolean notify) {
		if (!hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE))
			return true;
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null && ni.isConnectedOrConnecting()) return true;
		if (notify) {
			app.share.AppUtils.showToast(context, context.getString(R.string.com_network_not_available), Toast.LENGTH_SHORT);
		}
		return false;
	}

	public static void showCursorListDialog(Cursor cursor, int loaderId, int msgResourceId, Activity activity,
			GroupCreateListener listener) {
		// loaderId is read as a string resource for the title. The title is fetched before the
		// null check, so an invalid id fails even when cursor is null.
		String title = activity.getString(loaderId);
		try {
			if (cursor == null) return;
			// The adapter binds only the "Name" column to text1. SimpleCursorAdapter also needs an
			// "_id" column in the cursor, or construction throws and the exception toast is shown.
			String[] from = new String[] { "Name" };
			int[] to = new int[] { android.R.id.text1 };
			SimpleCursorAdapter adapter = new SimpleCursorAdapter(activity, android.R.layout.simple_list_item_1,
					cursor, from, to, 0);
			new AlertDialog.Builder(activity)
					.setTitle(title)
					.setIcon(AppUtils.resolveThemeResourceId(activity, R.attr.com_ic_info))
					.setAdapter(adapter, new CursorItemClickListener(cursor, activity, title, listener))
					.setNegativeButton(2131624241, null)
					.setNeutralButton(msgResourceId,
							new ResourceMessageClickListener(activity, msgResourceId, listener))
					.show();
		} catch (Exception ex) {
			app.share.AppUtils.showExceptionToast(ex, activity);
		}
	}

	// The language preference is applied before setContentView, so the inflated layout already
	// resolves strings in the chosen locale. The layout must contain a MyToolbar with id toolbar.
	// toolbarResId is a string resource used as the title.
	public static void initActivityToolbar(AppCompatActivity activity, int layoutResID, int toolbarResId,
			boolean setElevation) {
		applyLanguagePreference(activity);
		activity.setContentView(layoutResID);
		MyToolbar toolbar = (MyToolbar)activity.findViewById(R.id.toolbar);
		activity.setSupportActionBar(toolbar);
		// When setElevation is true on API 21 or higher, the toolbar elevation is forced to 0,
		// which removes its shadow.
		if (setElevation && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
			toolbar.setElevation(0f);
		}
		activity.setTitle(toolbarResId);
	}

	public static void showDontShowAgainDialog(Activity activity, int stringResourceId,
			String message, String prefID) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		// Once prefID holds true, the dialog never shows again. The checkbox listener gets the
		// same key, so ticking the box is what sets it.
		if (preferences.getBoolean(prefID, false)) return;
		View view = inflateLayout(activity, R.layout.com_dialog_dontshowagain);
		CheckBox checkbox = (AppCompatCheckBox)view.findViewById(android.R.id.checkbox);
		checkbox.setText(R.string.com_message_dont_show);
		TextView lblMsg = (TextView)view.findViewById(android.R.id.text1);
		lblMsg.setText(message);
		checkbox.setOnCheckedChangeListener(new PreferenceSaveListener(prefID));
		new AlertDialog.Builder(activity)
				.setTitle(stringResourceId)
				.setIcon(AppUtils.resolveThemeResourceId(activity, R.attr.com_ic_info))
				.setView(view)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	@SuppressLint("InlinedApi")
	public static boolean isAllPermissionsGranted(Activity activity, @NonNull int[] grantResults) {
		// An empty result array, which Android delivers when the request is interrupted, counts as
		// not granted. On the first denied entry a toast is shown and false is returned, without
		// checking the rest.
		if (grantResults.length == 0) return false;
		for (int result : grantResults) if (result != PackageManager.PERMISSION_GRANTED) {
			app.share.AppUtils.showToast(activity, activity.getString(R.string.com_permission_require), Toast.LENGTH_SHORT);
			return false;
		}
		return true;
	}

	// Epoch seconds, the unit stored under every reminder key in this class.
	public static long getCurrentTimeSeconds() {
		return System.currentTimeMillis() / 1000;
	}

	public static void scheduleReminder(Activity activity, String prefKey, int delayDays) {
		try {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
			// Stores the earliest time the prompt may show again. For example, 7 days adds 604800
			// seconds to now.
			long reminder = AppUtils.getCurrentTimeSeconds() + delayDays * 86400;
			preferences.edit().putLong(prefKey, reminder).apply();
		} catch (Exception ex) {
			app.share.AppUtils.showExceptionToast(ex, activity);
		}
	}

	// Returns true at most once per calendar day, and only after the time stored under lastTimeKey
	// has passed. It writes the day marker as a side effect, so call it only when the prompt will
	// really be shown.
	public static boolean shouldShowOncePerDay(SharedPreferences preferences, String lastTimeKey, int installAgeDays) {

		long reminderTime;
		if (preferences.contains(lastTimeKey)) {
			reminderTime = preferences.getLong(lastTimeKey, 0L);
		} else {
			// With no reminder stored yet, the first show waits installAgeDays after the
			// "FirstInstall" time. If that key is missing too, the base is 0 and the gate is
			// already open.
			long installTime = preferences.getLong("FirstInstall", 0L);
			reminderTime = installTime + installAgeDays * 86400;
		}
		if (AppUtils.getCurrentTimeSeconds() < reminderTime) return false;

		// Check if already done today
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		// Calendar months start at 0, so the marker for March 5 reads year.2.5. The marker only
		// needs to differ from day to day.
		String last = String.valueOf(year) + '.' + month + '.' + day;
		String current = preferences.getString("LastDayNews", "");
		// "LastDayNews" is the same for every lastTimeKey, so the rating prompt and the new-app
		// prompt share one slot per day.
		if (current.equals(last)) return false;
		preferences.edit().putString("LastDayNews", last).apply();
		return true;
	}

	public static AppUpdateManager getAppUpdateManager(Context context) {
		// Robolectric, the host the program runs on here, has no Play Store: the library's own
		// stand-in answers instead, with no update available.
		if (isOnHost()) return new FakeAppUpdateManager(context);
		return AppUpdateManagerFactory.create(context);
	}

	/** True when the program runs in Robolectric rather than on a device. */
	public static boolean isOnHost() {
		return "robolectric".equals(Build.FINGERPRINT);
	}

	public static int[] getColumnTypes(Cursor cursor) {
		// Indexed by column position rather than by name, so cursorToBundle can look up each
		// column's type from its index.
		int[] types = new int[cursor.getColumnCount()];
		for (String columnName : cursor.getColumnNames()) {
			int index = cursor.getColumnIndex(columnName);
			types[index] = AppUtils.getColumnType(cursor, columnName, index);
		}
		return types;
	}

	// Integer columns named _id or id... are read back with getLong, so they give 8 (long); real
	// columns named dbl_... are read with getDouble, so they give 9 (double).
	public static int getColumnType(Cursor cursor, String columnName, int index) {
		int type = cursor.getType(index);
		// regionMatches with ignoreCase true and length 2 tests only the first two letters, so
		// "idGroup" and "ID" both give 8.
		if (type == Cursor.FIELD_TYPE_INTEGER && (columnName.equals("_id") || columnName.regionMatches(true, 0, "id", 0, 2)))
			return 8;
		if (type == Cursor.FIELD_TYPE_FLOAT && columnName.startsWith("dbl_")) return 9;
		return type;
	}

	// A notification is posted only on API 24 and higher. It is a group summary for the group
	// named by tag, posted under id, with the theme accent color. On older levels nothing is
	// posted, and the tag is still returned.
	public static String showNotification(Context context, String tag, int titleResId,
			int icon, int id) {
		NotificationChannel channel = GeocodeUtils.createNotificationChannel(context,
				"Document", R.string.notification_channel_documents);
		int color = getAccentColor(context);
	    CompatNotificationBuilder notifyBuilder = null;
		String message = context.getString(titleResId);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			notifyBuilder = new CompatNotificationBuilder(context, channel);
			notifyBuilder.setContentTitle(message);
			notifyBuilder.setTicker(message);
			notifyBuilder.setSmallIcon(icon);
			notifyBuilder.setColor(color);
			notifyBuilder.setWhen(System.currentTimeMillis());
			notifyBuilder.setAutoCancel(true);
			notifyBuilder.setGroup(tag);
			notifyBuilder.setGroupSummary(true);
		}
	    if (notifyBuilder != null) {
	    	NotificationManager notificationManager = (NotificationManager)context.getSystemService(
					Context.NOTIFICATION_SERVICE);
			long notificationID = 0L;
			notificationManager.notify(id + (int) notificationID, notifyBuilder.build());
		}
		return tag;
	}

	public static int dpToPx(Context context, int dp) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel. For example, 6 dp at density
		// 2.75 is 16.5, which becomes 17.
		return (int)(dp * density + 0.5f);
	}

	public static void enableComponent(PackageManager packageManager, ComponentName component, int state) {
		// DONT_KILL_APP keeps the app process running while the component state changes.
		packageManager.setComponentEnabledSetting(component, state, PackageManager.DONT_KILL_APP);
	}

	// Returns true once the review request has started, not when a review was shown. The flow is
	// launched later, in the completion listener, and only if the request succeeded. A failed
	// request is dropped silently.
	public static boolean requestInAppReview(Activity activity) {
		try {
			if (!AppUtils.isPlayStoreAvailable(activity)) return false;
			// The Play Core dialog wrapper activity is enabled first, since the review flow is
			// shown through it.
			AppUtils.enableComponent(activity.getPackageManager(), new ComponentName(
							activity.getPackageName(), "com.google.android.play.core.common.PlayCoreDialogWrapperActivity"),
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
			final ReviewManager reviewer = isOnHost() ? new FakeReviewManager(activity) : ReviewManagerFactory.create(activity);
			Task<ReviewInfo> request = reviewer.requestReviewFlow();
			request.addOnCompleteListener(task -> {
				if (task.isSuccessful()) {
					ReviewInfo reviewInfo = task.getResult();
					reviewer.launchReviewFlow(activity, reviewInfo);
				}
			});
		} catch (Exception ex) {
			app.share.AppUtils.showExceptionToast(ex, activity);
			return false;
		}
		return true;
	}

	// Returns true when every permission is already granted, or on API levels below 23, where
	// grants happen at install time. Otherwise it returns false. A permRequestID of -1 only checks
	// and never asks.
	public static boolean requestPermissionsIfNeeded(Activity activity, PreferenceFragment fragment,
			Fragment fragmentV4, int permRequestID, @NonNull String... permList) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ArrayList<String> list = new ArrayList<>();
			for (String perm : permList) {
				int permissionCheck = activity.checkSelfPermission(perm);
				if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
					list.add(perm);
				}
			}
			if (list.size() > 0) {
				// The rationale toast is shown when the system flags any missing permission for
				// rationale.
				if (permRequestID != -1) {
					boolean showRationale = false;
					for (String perm : list) {
						if (activity.shouldShowRequestPermissionRationale(perm)) {
							showRationale = true;
						}
					}
					if (showRationale) {
						app.share.AppUtils.showToast(activity, activity.getString(R.string.com_permission_rationale), Toast.LENGTH_SHORT);
					}

					String[] permArray = list.toArray(new String[0]);
					// The first non-null requester receives the onRequestPermissionsResult
					// callback: the framework PreferenceFragment, then the androidx Fragment, then
					// the activity.
					if (fragment != null) {
						fragment.requestPermissions(permArray, permRequestID);
					} else if (fragmentV4 != null) {
						fragmentV4.requestPermissions(permArray, permRequestID);
					} else {
						activity.requestPermissions(permArray, permRequestID);
					}
				}
				return false;
			}
		}
		return true;
	}

	public static int divideAndRound(int dividend, int divisor) {
		// Rounds the quotient half up, so 7/2 gives 4 and -7/2 gives -3. A zero divisor gives
		// Integer.MAX_VALUE for a positive dividend, Integer.MIN_VALUE for a negative one and 0
		// for 0/0, through the infinity and NaN handling of Math.round and the int cast.
		return (int)(roundDouble((double)dividend / (double)divisor, 0));
	}

	// The week of the month a day falls in, counted in whole weeks from the 1st: days 1-7 give 1,
	// 8-14 give 2, and 29-31 give 5, so one weekly meeting gets its own slot 1 to 5. A day of 0 (no
	// date) gives 0.
	public static int countWeeksInMonth(int year, int month, int day) {
		return (day + 6) / 7;
	}

	public static View inflateLayout(Context context, int layoutResID) {
		// Inflates through a wrapper carrying DialogLayoutTheme, so the views get the dialog
		// styling. The null parent means the root's layout params are not applied until the view
		// is added to a parent.
		Context themedContext = new ContextThemeWrapper(context, R.style.DialogLayoutTheme);
		LayoutInflater inflater = LayoutInflater.from(themedContext);
		return inflater.inflate(layoutResID, null);
	}

	// Returns 0 for null, empty or unparsable text, so a real 0 and an invalid entry look the same
	// to callers.
	public static float parseFloatSafe(String value) {
		float result = 0;
		if (!app.share.AppUtils.isNullOrEmpty(value)) {
			try {
				result = Float.valueOf(value);
			} catch (Exception ex) {
			}
		}
		return result;
	}

	public static void openPreferences(Activity activity, String action) {
		Intent intent;
		// Every size below XLARGE counts as small and gets the single-pane MainPreferencesBase.
		// XLARGE screens get the header activity, opened directly on the fragment mapped from
		// action when one is given.
		if (isSmallScreen(activity)) {
			intent = new Intent(activity, MainPreferencesBase.class);
		} else {
			intent = new Intent(activity, MainPreferencesBaseHeader.class);
			if (action != null) {
				intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT,
						MainPreferencesBaseHeader.getPreferenceFragmentName(action, activity));
			}
		}
		if (action != null) {
			intent.setAction(action);
		}
		activity.startActivityForResult(intent, 0);
	}

	// Hides and clears the view when the date is empty. Otherwise it shows the label and the
	// formatted date joined together. It returns whether the view is visible, so callers can hide
	// an enclosing section.
	public static boolean bindOptionalText(TextView textView, CalendarDate date, Context context, int msgResourceId) {
		boolean empty = date.isEmpty();
		if (empty) {
			textView.setVisibility(View.GONE);
			textView.setText("");
		} else {
			textView.setVisibility(View.VISIBLE);
			String value = date.toDisplayString(context);
			value = app.share.AppUtils.joinStrings(context, context.getString(msgResourceId), value);
			textView.setText(value);
		}
		return !empty;
	}

	// Invalid text, including decimals such as "12.5" and values beyond int range, gives 0, the
	// same as empty text.
	public static int parseIntSafe(String value) {
		int result = 0;
		if (!app.share.AppUtils.isNullOrEmpty(value)) {
			try {
				result = Integer.parseInt(value);
			} catch (Exception ex) {
			}
		}
		return result;
	}

	// Works like bindOptionalText, but for a plain string value.
	public static boolean setFormattedTextOrHide(TextView textView, String value, Context context,
			int msgResourceId) {
		boolean empty = app.share.AppUtils.isNullOrEmpty(value);
		if (empty) {
			textView.setVisibility(View.GONE);
			textView.setText("");
		} else {
			textView.setVisibility(View.VISIBLE);
			value = app.share.AppUtils.joinStrings(context, context.getString(msgResourceId), value);
			textView.setText(value);
		}
		return !empty;
	}

	public static StateListDrawable createPressedStateDrawable(Context context) {
		int primaryColorDark = resolveThemeAttrData(context, R.attr.colorPrimaryDark);
		int primaryColor = resolveThemeAttrData(context, R.attr.colorPrimary);
		StateListDrawable states = new StateListDrawable();
		// A StateListDrawable uses the first state set that matches. The empty set matches every
		// state, so it must be added after the pressed entry, or the pressed color would never
		// show.
		states.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(primaryColorDark));
		states.addState(new int[] {}, new ColorDrawable(primaryColor));
		return states;
	}

	@SuppressWarnings("ConstantConditions")
	public static boolean isSmallScreen(Context context) {
		Configuration configuration = context.getResources().getConfiguration();
		// Masks the screen size bits and treats anything below XLARGE as small.
		return !((configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >=
				Configuration.SCREENLAYOUT_SIZE_XLARGE);
	}

	// An empty preference means the system locale, through parseLocale. Setting the layout
	// direction on API 17 and later makes right-to-left locales mirror the layout. Any failure is
	// reported with a toast, and the current configuration stays as it was.
	public static void applyLanguagePreference(Activity activity) {
		try {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
			String prefConflanguage = preferences.getString("prefConflanguage", "");
			Locale locale = parseLocale(prefConflanguage);
			Locale.setDefault(locale);
			Resources resources = activity.getBaseContext().getResources();
			DisplayMetrics displayMetrics = resources.getDisplayMetrics();
			Configuration configuration = resources.getConfiguration();
			configuration.locale = locale;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				configuration.setLayoutDirection(locale);
			}
			resources.updateConfiguration(configuration, displayMetrics);
		} catch (Exception ex) {
			app.share.AppUtils.showExceptionToast(ex, activity);
		}
	}

	public static boolean isDateChanged(EditTextDate editText, String key, Bundle values) {
  	    CalendarDate date = editText.getDate();
		// The previous value is rebuilt from the snapshot under key and compared with the editor's
		// current date.
		CalendarDate oldDate = new CalendarDate(values, key);
  	    return !date.isSameAs(oldDate);
  	}

	public static boolean isIntChanged(EditText editText, String key, Bundle values) {
		String text = editText.getText().toString();
		// Empty text parses to 0, and a missing key reads as 0, so an empty field against a
		// missing value does not count as a change.
		int value = parseIntSafe(text);
		return (value != values.getInt(key));
	}

	// The view must contain txtInput. R.id.lblInput is optional, and if present it gets the
	// message followed by a separator. OK passes id and the current text to callback, while Cancel
	// only dismisses.
	public static void showInputDialog(View view, final EditText txtInput, String value, String title,
			String message, Context context, final int id, final OkCallback callback) {
		TextView lblInput = (TextView)view.findViewById(R.id.lblInput);
		if (lblInput != null) message = app.share.AppUtils.appendSeparator(context, message);
		if (lblInput != null) lblInput.setText(message);
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(title)
				.setView(view)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int which) {
								String text = txtInput.getText().toString();
								callback.onOkClicked(id, text);
							}
						})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
		// Opens the soft keyboard and focuses the field only when it starts empty, so a prefilled
		// value is not covered by the keyboard.
		if (app.share.AppUtils.isCharSequenceEmpty(txtInput.getText())) {
			@SuppressWarnings("deprecation") Window window = dialog.getWindow();
			if (window != null) {
				window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			}
			txtInput.requestFocus();
		}
		dialog.show();
		// The initial text is set only once the dialog is shown
		if (txtInput.isShown()) {
			txtInput.setText(value);
			// Setting the text can open the suggestion list of an AutoCompleteTextView, so it is
			// closed again right away.
			if (txtInput instanceof AutoCompleteTextView) {
				((AutoCompleteTextView) txtInput).dismissDropDown();
			}
		}
	}

	public static void showGroupInputDialog(String value, long id, Activity context,
		String title, final GroupCreateListener callBack) {
		View dialogView = AppUtils.inflateLayout(context, R.layout.com_input_group);
		final TextView txtInput = (TextView)dialogView.findViewById(R.id.txtInput);
		// An id of -2 marks a new group, the same sentinel GroupItem.isAddNew tests. Only existing
		// groups get the delete button, and only new ones get the keyboard and focus.
		boolean isNew = (id == -2);
		String titleNew = context.getString(R.string.com_group_name) + ":";
		TextView lblInput = (TextView)dialogView.findViewById(R.id.lblInput);
		if (lblInput != null) lblInput.setText(titleNew);
		txtInput.setText(value);
		AlertDialog.Builder dialog = new AlertDialog.Builder(context)
				.setTitle(title)
				.setView(dialogView)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new GroupNameClickListener(txtInput,
						isNew, callBack, dialogView, id, context))
				.setNegativeButton(android.R.string.cancel, null);
		if (!isNew) {
			title = context.getResources().getString(R.string.menu_group_delete, "");
			DialogInterface.OnClickListener listener = new DeleteGroupClickListener(context,
					value, callBack, id);
			dialog.setNeutralButton(title, listener);
		}
		final AlertDialog dlgInput = dialog.create();
		if (isNew) {
			@SuppressWarnings("deprecation") Window window = dlgInput.getWindow();
			if (window != null) {
				window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			}
			txtInput.requestFocus();
		}
		dlgInput.show();

		ImageButton cmdProc;
		cmdProc = (ImageButton)dialogView.findViewById(R.id.BtnProc);
		// The search button is wired only when the callback also implements GroupSearchListener.
		// Otherwise it is hidden, so a plain create or edit listener never sees the button.
		if (callBack instanceof GroupSearchListener) {
			cmdProc.setOnClickListener(new SearchClickListener(callBack, id, isNew, dlgInput));
		} else {
			cmdProc.setVisibility(View.GONE);
		}
	}

	public static void showTextInputDialog(int inputType, String value, String title, String message,
			Context context, final int id, final OkCallback callback) {
		// The EditText is built in code and appended to the inflated layout. showInputDialog finds
		// the optional label by id inside that layout.
		EditText txtInput = new EditText(context);
		txtInput.setInputType(inputType);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		LinearLayout layout = (LinearLayout) inflateLayout(context, R.layout.com_dialog_view);
		layout.addView(txtInput, params);
		showInputDialog(layout, txtInput, value, title, message, context, id, callback);
	}

	public static void showSimpleInputDialog(String value, int titleResId, int msgResId,
			Context context, final int id, final OkCallback callback) {
		final int defaultInputType = 8193; // TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_CAP_SENTENCES
		showTextInputDialog(defaultInputType, value, context.getString(titleResId),
				context.getString(msgResId), context, id, callback);
	}

	// Scales by 10 to the power decimals, rounds half up, then scales back. For example, 1.2345
	// with 2 decimals becomes 123.45, then 123, then 1.23.
	public static double roundDouble(double value, int decimals) {
		double mult = Math.pow(10.0, (double) decimals);
		return (double)Math.round(value * mult) / mult;
	}

	public static float roundFloat(float value, int decimals) {
		double result = roundDouble((double)value, decimals);
		return (float)result;
	}

	// Rounds half up through the double path, so 2.5f gives 3 and -2.5f gives -2.
	public static int roundToInt(float value) {
		return (int)roundFloat(value, 0);
	}

	public static void openWhatsAppChat(Context context, String phone, String text) {
		// With no phone number, the text is shared through ACTION_SEND, limited to the WhatsApp
		// package. If that app is missing, startActivity throws ActivityNotFoundException to the
		// caller.
		if (app.share.AppUtils.isNullOrEmpty(phone)) {
			Intent waIntent = new Intent();
			waIntent.setAction(Intent.ACTION_SEND);
			waIntent.setPackage("com.whatsapp");
			waIntent.putExtra(Intent.EXTRA_TEXT, text);
			waIntent.setType("text/plain");
			context.startActivity(waIntent);
		} else {
			// Separators are stripped, and the provider's country code is added only when the
			// number has no leading "+" and does not already start with that code. A local number
			// that happens to begin with the same digits is therefore left as it is.
			phone = PhoneNumberUtils.stripSeparators(phone);
			if (!phone.startsWith("+")) {
				CountryCodeProvider provider = new CountryCodeProvider();
				String countryCode = provider.getCountryCode(context);
				if (!phone.startsWith(countryCode)) {
					phone = countryCode + phone;
				}
			}
			Intent waIntent = new Intent();
			waIntent.setAction(Intent.ACTION_VIEW);
			// Only the message text is URI-encoded. The phone number goes into the query string as
			// it stands after stripping.
			String uri = "https://api.whatsapp.com/send?phone=" + phone + "&text=" + Uri.encode(text);
			waIntent.setData(Uri.parse(uri));
			context.startActivity(waIntent);
		}
	}

	public static boolean showNewAppDialog(Activity activity, String infoKey, String prefName,
			int msgResId, int install_age_days, int postpone_days, String appPackage,
			int bkColor, int iconResId) {
		try {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
			// The checks run in order: a permanent opt-out, then whether the promoted app is
			// installed, which also sets the opt-out, then the daily gate. The gate writes the day
			// marker, so it must come last.
			if (preferences.getBoolean(prefName, false)) return false;
			if (isAppInstalled(activity, appPackage)) {
				setPreferenceTrue(activity, prefName);
				return false;
			}
			if (!shouldShowOncePerDay(preferences, infoKey, install_age_days)) return false;

			View view = inflateLayout(activity, R.layout.com_dialog_newapp);
			TextView lblMsg = (TextView)view.findViewById(android.R.id.text1);
			lblMsg.setText(msgResId);

			// The corner radii array holds an x and y radius for each of the four corners, here
			// all 6 dp converted to pixels.
			float radius_dp = dpToPx(activity, 6);
			GradientDrawable gradientDrawable = new GradientDrawable();
			gradientDrawable.setShape(GradientDrawable.RECTANGLE);
			gradientDrawable.setCornerRadii(new float[] {
					radius_dp, radius_dp, radius_dp, radius_dp,
					radius_dp, radius_dp, radius_dp, radius_dp,
			});
			gradientDrawable.setColor(bkColor);
			ImageView imageView = (ImageView)view.findViewById(R.id.imageResIcon);
			imageView.setBackgroundDrawable(gradientDrawable);
			imageView.setImageResource(iconResId);

			new AlertDialog.Builder(activity)
					.setTitle(R.string.app_name)
					.setIcon(AppUtils.resolveThemeResourceId(activity, R.attr.com_ic_info))
					.setView(view)
					.setCancelable(false)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override public void onClick(DialogInterface dialog, int which) {
									try {
										setPreferenceTrue(activity, prefName);
										Intent intent = getPlayStoreIntent(appPackage);
										activity.startActivity(intent);
									} catch (Exception ex) {
										app.share.AppUtils.showExceptionToast(ex, activity);
									}
								}
							})
					.setNeutralButton(R.string.menu_do_not_show,
							new DialogInterface.OnClickListener() {
								@Override public void onClick(DialogInterface dialog, int which) {
									setPreferenceTrue(activity, prefName);
								}
							})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
							// No keeps the dialog available but moves the next show postpone_days
							// into the future under infoKey. Yes and the neutral button both stop
							// it for good.
							@Override public void onClick(DialogInterface dialog, int which) {
								scheduleReminder(activity, infoKey, postpone_days);
							}
						})
					.show();
			return true;
		} catch (Exception ex) {
			app.share.AppUtils.showExceptionToast(ex, activity);
		}
		return false;
	}

	public static boolean validateNotEmpty(EditText editText, Context context, boolean focus) {
		// Clears any earlier error on success, so a fixed field no longer shows the old message.
		if (editText.getText().length() == 0) {
			editText.setError(context.getString(R.string.com_editor_validate_empty));
			if (focus) editText.requestFocus();
			return false;
		}
		editText.setError(null);
		return true;
	}

	// Marks the field as invalid and returns false, for a validator to return.
	public static boolean setFieldError(EditText editText) {
		editText.setError(editText.getContext().getString(R.string.com_editor_validate_invalid));
		return false;
	}

	public static void showConfirmDialog(Context context, String title, String message,
			DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setIcon(AppUtils.resolveThemeResourceId(context, R.attr.com_ic_warning))
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	public static Bundle cursorToBundle(Cursor cursor) {
		return cursorToBundle(cursor, false);
	}

	// Reads only the current row and returns null when there is no cursor or it has not been moved
	// onto a row yet. NULL columns get no key, so later getInt or getString calls return the
	// Bundle defaults. With closeCursor set, the cursor is closed in the finally block even if
	// reading fails.
	public static Bundle cursorToBundle(Cursor cursor, boolean closeCursor) {
		if (cursor == null || cursor.isBeforeFirst()) return null;
		Bundle values = new Bundle();
		int[] types = getColumnTypes(cursor);
		try {
			for (String columnName : cursor.getColumnNames()) {
				int index = cursor.getColumnIndex(columnName);
				switch (types[index]) {
					case Cursor.FIELD_TYPE_INTEGER:
						values.putInt(columnName, cursor.getInt(index));
						break;
					case Cursor.FIELD_TYPE_FLOAT:
						values.putFloat(columnName, cursor.getFloat(index));
						break;
					case Cursor.FIELD_TYPE_STRING:
						values.putString(columnName, cursor.getString(index));
						break;
					// 8 and 9 mark long and double columns
					case 8:
						values.putLong(columnName, cursor.getLong(index));
						break;
					case 9:
						values.putDouble(columnName, cursor.getDouble(index));
						break;
					case Cursor.FIELD_TYPE_NULL:
						break;
					default:
						break;
				}
			}
		} finally {
			if (closeCursor) cursor.close();
		}
		return values;
	}

	public static int getColorCompat(Context context, int id) {
		// Context.getColor exists from API 23 and resolves through the context theme. Older levels
		// use the deprecated Resources call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return context.getColor(id);
		} else {
			return context.getResources().getColor(id);
		}
	}

	public static Intent getPlayStoreIntent(String appPackage) {
		// A web store link is used, so any app that handles the https URL can open it, such as the
		// store app or a browser.
		String appLink = "https://play.google.com/store/apps/details?id=" + appPackage;
		return new Intent(Intent.ACTION_VIEW, Uri.parse(appLink));
	}

	public static ArrayAdapter<ListItem> createListAdapter(Context context, final List<ListItem> items) {
		return new ArrayAdapter<ListItem>(context, R.layout.com_simple_list_item_2,
				android.R.id.text1, items) {
			// super.getView fills text1 from ListItem.toString, which is the value. It is then
			// overwritten with the label resource, and the value moves to text2, which is hidden
			// when empty.
			@Override public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView text1 = (TextView)view.findViewById(android.R.id.text1);
				TextView text2 = (TextView)view.findViewById(android.R.id.text2);
				text1.setText(context.getString(items.get(position).labelResId));
				String value = items.get(position).text;
				if (app.share.AppUtils.isNullOrEmpty(value)) {
					text2.setVisibility(View.GONE);
				} else {
					text2.setVisibility(View.VISIBLE);
					text2.setText(value);
				}
				return view;
			}
		};
	}

	public static Locale parseLocale(String value) {
		Locale result;
		// An empty string means the system locale. "pt_BR" gives language pt and country BR, "de"
		// gives a language-only locale, and tokens after the second are ignored.
		if ("".equals(value)) {
			result = Resources.getSystem().getConfiguration().locale;
		} else {
			String[] tokens = value.split("_");
			if (tokens.length > 1) {
				result = new Locale(tokens[0], tokens[1]);
			} else {
				result = new Locale(value);
			}
		}
		return result;
	}

	public static int getCheckedItemPosition2(DialogInterface dialog) {
		AlertDialog alertDialog = (AlertDialog) dialog;
		ListView listView = alertDialog.getListView();
		// The dialog must be an AlertDialog with a choice list. ListView returns INVALID_POSITION
		// (-1) when nothing is checked.
		int selectedItem = listView.getCheckedItemPosition();
		return selectedItem;
	}

	public static boolean showRatingPromptIfNeeded(Activity activity, boolean allowOk, int defer_days) {
		try {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);

			// With the Play Store available, the daily gate on "RatedPrefLastTime" leads to the
			// in-app review, and the "RatedPrefOk" opt-out is not read. Without it, a dialog that
			// links to the store is shown.
			if (isPlayStoreAvailable(activity)) {
				if (shouldShowOncePerDay(preferences, "RatedPrefLastTime", defer_days)) {
					requestInAppReview(activity);
					return true;
				}
			} else {
				if (preferences.getBoolean("RatedPrefOk", false))
					return false;

				// The network check runs before the daily gate, so an offline attempt does not use
				// up the day's marker.
				if (!isNetworkAvailable(activity, false)) return false;
				if (!shouldShowOncePerDay(preferences, "RatedPrefLastTime", defer_days))
					return false;

				final String prefKey = "RatedPrefOk";

				AlertDialog.Builder builder = new AlertDialog.Builder(activity)
						.setTitle(R.string.com_rate_apptitle)
						.setIcon(AppUtils.resolveThemeResourceId(activity, R.attr.com_ic_info))
						.setCancelable(false)
						.setMessage(app.share.AppUtils.concatResourceStringLines(activity,
								R.string.com_rate_message, R.string.com_rate_label))
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

							@Override public void onClick(DialogInterface dialog, int which) {
								try {
									SharedPreferences preferences = PreferenceManager.
											getDefaultSharedPreferences(activity);
									long currentTime = AppUtils.getCurrentTimeSeconds();
									// Yes records when the user was sent to the store under
									// "RatedPrefIntent", then opens this app's store page for
									// result 207.
									preferences.edit().putLong("RatedPrefIntent",
											currentTime).apply();
									try {
										Intent intent = getPlayStoreIntent(activity.getPackageName());
										activity.startActivityForResult(intent, 207);
									} catch (Exception ex) {
										app.share.AppUtils.showExceptionToast(ex, activity);
									}
								} catch (Exception ex) {
									app.share.AppUtils.showExceptionToast(ex, activity);
								}
							}
						})
						.setNegativeButton(R.string.com_rate_later, new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int which) {
								scheduleReminder(activity, "RatedPrefLastTime", defer_days);
							}
						});
				// The permanent opt-out button is offered only when allowOk is true. Later pushes
				// the prompt defer_days ahead.
				if (allowOk) {
					builder.setNeutralButton(R.string.menu_do_not_show, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							setPreferenceTrue(activity, prefKey);
						}
					});
				}
				builder.show();
				return true;
			}
		} catch (Exception ex) {
			app.share.AppUtils.showExceptionToast(ex, activity);
		}
		return false;
	}

	public static int resolveThemeAttrData(Context context, int attribute) {
		TypedValue value = new TypedValue();
		Resources.Theme theme = context.getTheme();
		// resolveAttribute follows references because of the true argument, so for a color
		// attribute value.data holds the final color int.
		theme.resolveAttribute(attribute, value, true);
		return value.data;
	}

	public static int getAccentColor(Context context) {
		return resolveThemeAttrData(context, R.attr.colorAccent);
	}

	public static boolean requestPermissions(Activity activity, int permRequestID,
			@NonNull String... permList) {
		return requestPermissionsIfNeeded(activity, null, null, permRequestID, permList);
	}

	public static int getScreenWidthDp(Context context) {
		int sdkVersion = Build.VERSION.SDK_INT;
		Resources resources = context.getResources();
		// screenWidthDp exists from API 13. Earlier levels derive it from the pixel width,
		// truncating, so 1080 px at density 2.625 gives 411.
		if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Configuration configuration = resources.getConfiguration();
			return configuration.screenWidthDp;
		} else {
			DisplayMetrics metrics = resources.getDisplayMetrics();
			return (int)(metrics.widthPixels / metrics.density);
		}
	}

	public static Uri parseUriOrNull(String value) {
		return (app.share.AppUtils.isNullOrEmpty(value)) ? null : Uri.parse(value);
	}

	// Returns 0 if the package lookup fails. versionCode is the int field, deprecated in favor of
	// the long version code on API 28 and later.
	public static int getVersionCode(Context context) {
		int versionCode = 0;
		try {
			String name = context.getPackageName();
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
					name, 0);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException ex) {
			ex.printStackTrace();
		}
		return versionCode;
	}

	public static String booleanToString(Boolean value) {
		// Encodes true as "1" and false as "0", the form isTrueValue reads back. A null stays
		// null.
		return (value == null) ? null : String.valueOf(value ? 1 : 0);
	}

	public static boolean hasPermission(Context context, String permission) {
		PackageManager pm = context.getPackageManager();
		// Asks PackageManager about this app's own package, which works on every API level, unlike
		// checkSelfPermission.
		int hasPerm = pm.checkPermission(permission, context.getPackageName());
		return (hasPerm == PackageManager.PERMISSION_GRANTED);
	}

	public static String integerToString(Integer value) {
		return (value == null) ? null : String.valueOf(value);
	}

	public static String longToString(Long value) {
		return (value == null) ? null : String.valueOf(value);
	}

	// Counts an app as installed only when it has a launch intent that resolves to at least one
	// activity. Apps without a launcher entry, and any lookup error, give false.
	public static boolean isAppInstalled(Context context, String appPackage) {
		try {
			PackageManager pm = context.getPackageManager();
			Intent intent = pm.getLaunchIntentForPackage(appPackage);
			if (intent == null) return false;
			List<ResolveInfo> list = pm.queryIntentActivities(intent, 0x00010000);
			return !list.isEmpty();
		} catch (Exception ex) {
			// Ignore
		}
		return false;
	}

	public static boolean isTrueValue(int value) {
		return (value == 1);
	}

	public static void openOwnPlayStorePage(Context context) {
		openPlayStorePage(context, context.getPackageName());
	}

	public static void openPlayStorePage(Context context, String appPackage) {
		try {
			context.startActivity(AppUtils.getPlayStoreIntent(appPackage));
		} catch (Exception ex) {
			app.share.AppUtils.showError(ex, context);
		}
	}

	public static String formatFullName(Context context, String firstName, String lastName) {
		return formatNameParts(context, firstName, null, lastName);
	}

	// The order follows BaseDatabase.isLastNameFirst, and null or empty parts are skipped. A
	// missing first part leaves a leading space that trim removes. For example, first null, second
	// "B" and last "C" give "B C".
	public static String formatNameParts(Context context, String firstName, String secondName,
			String lastName) {
		StringBuilder name = new StringBuilder();
		boolean spaceLast = BaseDatabase.isLastNameFirst(context);
		if (spaceLast) {
			if (!app.share.AppUtils.isNullOrEmpty(lastName)) name.append(lastName);
			if (!app.share.AppUtils.isNullOrEmpty(secondName)) name.append(" ").append(secondName);
			if (!app.share.AppUtils.isNullOrEmpty(firstName)) name.append(" ").append(firstName);
		} else {
			if (!app.share.AppUtils.isNullOrEmpty(firstName)) name.append(firstName);
			if (!app.share.AppUtils.isNullOrEmpty(secondName)) name.append(" ").append(secondName);
			if (!app.share.AppUtils.isNullOrEmpty(lastName)) name.append(" ").append(lastName);
		}
		return name.toString().trim();
	}

	public static float dpToPixels(Context context, float dp) {
		return dp * context.getResources().getSystem().getDisplayMetrics().density;
	}

	// Mutating first keeps the alpha change from reaching other users of the same drawable's
	// shared state. An alpha of 30 out of 255 leaves a faint icon. With enabled set to true the
	// full alpha of 255 is restored.
	public static Drawable setIconEnabled(Drawable icon, boolean enabled) {
		if (enabled) {
			icon.mutate().setAlpha(255);
		} else {
			icon.mutate().setAlpha(30);
		}
		return icon;
	}

	public static String getTextSuffix(Context context, View control) {
		// control must be a TextView. The separator string is used as a regular expression by
		// String.split. The last piece is returned trimmed, and trailing empty pieces are dropped,
		// so text ending in the separator returns the piece before it.
		String text = ((TextView)control).getText().toString();
		if (app.share.AppUtils.isNullOrEmpty(text)) return null;
		String separator = context.getString(R.string.com_separator_first);
		String[] items = text.split(separator);
		String value = items[items.length - 1].trim();
		return value;
	}

	public static int resolveThemeResourceId(Context context, int attribute) {
		TypedValue value = new TypedValue();
		Resources.Theme theme = context.getTheme();
		theme.resolveAttribute(attribute, value, true);
		// Returns the resource id the attribute points to, such as a themed icon drawable, rather
		// than its data.
		return value.resourceId;
	}

	public static void setPreferenceTrue(Activity activity, String prefName) {
		try {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
			// apply writes to disk asynchronously, and the new value is visible in memory right
			// away.
			preferences.edit().putBoolean(prefName, true).apply();
		} catch (Exception ex) {
			app.share.AppUtils.showExceptionToast(ex, activity);
		}
	}

	public static int getIntValue(EditText editText) {
		String text = editText.getText().toString();
		return parseIntSafe(text);
	}

	public static boolean setTextOrHide(TextView textView, String value) {
		boolean empty = app.share.AppUtils.isNullOrEmpty(value);
		if (empty) {
			textView.setVisibility(View.GONE);
			textView.setText("");
		} else {
			textView.setVisibility(View.VISIBLE);
			textView.setText(value);
		}
		return !empty;
	}

	public static Integer parseIntegerOrNull(String value) {
		if (app.share.AppUtils.isNullOrEmpty(value)) return null;
		try {
			return Integer.valueOf(value);
		} catch (Exception ex) {
			return null;
		}
	}

	public static boolean isCheckboxChanged(CheckBox checkBox, String key, Bundle values) {
		// A missing key reads as 0, which is false, so an unchecked box against a missing value is
		// unchanged.
		return !(checkBox.isChecked() == isTrueValue(values.getInt(key)));
	}

	public static boolean isTextChanged(EditText editText, String key, Bundle values) {
		String text = editText.getText().toString();
		String text_old = values.getString(key);
		// A missing old value is treated as empty, so an empty field does not count as a change.
		if (text_old == null) text_old = "";
		return !app.share.AppUtils.stringsEqual(text, text_old);
	}

	public interface Action {
		void perform();
	}

	public interface GroupCreateListener {
		/**
		 * Called with a new group's name; it returns the id of the created group.
		 */
		long onNewGroup(String groupName, View owner);
	}

	public interface GroupEditListener extends GroupCreateListener {
		boolean onEditGroup(long groupID, String groupName, View owner);
		boolean onDeleteGroup(long groupID);
	}

	public interface GroupSearchListener extends GroupEditListener {
		void onSearchClick(long groupID);
	}

	public interface OkCallback {
		void onOkClicked(int id, String value);
	}

	public interface Refreshable {
		void refresh();
	}

	// Lets BackgroundCheckTask ask an activity whether it may still show UI.
	public interface StateAware {
		boolean isStateValid();
	}

	public interface Marker {
	}

	// Ids are either real groups or sentinels: 0 is none, -2 is add new and -3 is all items.
	public static class GroupItem {

		public long id;
		public String name;
		public String displayName;
		public boolean selected = false;

		public GroupItem(long groupID) {
			this.id = groupID;
		}

		public GroupItem(long groupID, String groupName) {
			this.id = groupID;
			this.name = groupName;
			this.displayName = groupName;
		}

		public GroupItem(long groupID, String groupName, boolean selected) {
			this.id = groupID;
			this.name = groupName;
			this.displayName = groupName;
			this.selected = selected;
		}

		public GroupItem(long groupID, String groupName, String displayName) {
			this.id = groupID;
			this.name = groupName;
			this.displayName = displayName;
		}

		public boolean isAddNew() {
			return (id == -2L);
		}

		public boolean isAllItems() {
			return (id == -3L);
		}

		public boolean isNone() {
			return (id == 0L);
		}

		/**
		 * Always appends the all-items flag as "1" or "0", then the id only for a real group. For
		 * example, id 5 gives "0" and "5", id -3 gives "1", and id 0 gives "0".
		 */
		public void appendTo(List<String> values) {
			boolean haveItem = !isNone() && !isAddNew() && !isAllItems();
			values.add(booleanToString(isAllItems()));
			if (haveItem) values.add(String.valueOf(id));
		}

		@Override
		public String toString() {
			// ArrayAdapter displays this value, so lists show the group name rather than
			// displayName.
			return name;
		}

	}

	public enum Section {
		Territory,
		WaterMeter,
		MeetingSchedule,
		ServiceReport,
		Toolmaps,
		Secretary,
	}

	// Row data for createListAdapter: a string resource label for the first line and an optional
	// value for the second.
	public static class ListItem {

		public int labelResId;
		public String text;

		public ListItem(int labelResId, String text) {
			this.labelResId = labelResId;
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}

	}

}
