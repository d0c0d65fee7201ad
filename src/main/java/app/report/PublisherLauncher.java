/*
 * Static helpers that load publisher rows into Bundles, start the publisher and service screens,
 * and derive dates, labels and request codes for them. The three load methods share one pattern:
 * open a PublisherDatabase, run one query, copy the cursor into a Bundle, then close the cursor
 * and the helper in finally. After an error they return null, once showError has run.
 * pendingListIds is state shared between handleListResult, which fills it from a list result, and
 * assignPublisherGroup, which moves those publishers into a newly inserted group and then clears
 * it.
 */
package app.report;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.Toast;

import app.dialogs.AppUtils;
import app.dialogs.CalendarDate;
import app.image.BaseDatabase;
import app.image.DrawerAdapter.DrawerItem;

import com.service.secretary.PublisherDetailActivity;
import com.service.secretary.PublisherSaveActivity;
import com.service.secretary.R;
import com.service.secretary.ServiceDetailSave;

public class PublisherLauncher {
	/**
	 * Ids from the last list result, passed unchanged to updateIn; empty means nothing is pending.
	 */
	public static String pendingListIds = "";

	public static void startServiceDetail(Activity activity, long id,
											   int weekIndex, Integer monthIndex, int requestCode) {
		Intent intent = new Intent(activity, ServiceDetailSave.class);
		intent.putExtra("idPublisher", id);
		intent.putExtra("Year", weekIndex);
		// Month is put only when given, so the receiver sees no Month extra when monthIndex is
		// null.
		if (monthIndex != null) {
			intent.putExtra("Month", monthIndex);
		}
		activity.startActivityForResult(intent, requestCode);
	}

	public static Bundle loadPublisherBundleById(long id, Context c) {
		Cursor cursor = null;
		Bundle x = null;
		PublisherDatabase db = new PublisherDatabase(c, true);
		try {
			db.open(5002);
			cursor = db.getAttendanceCursor(id);
			x = app.dialogs.AppUtils.cursorToBundle(cursor);
		} catch (Exception e) {
			app.share.AppUtils.showError(e, c);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.closeHelper();
		}
		return x;
	}

	public static Bundle loadPublisherBundleFiltered(long id,
														  Context c) {
		Bundle x = null;
		PublisherDatabase db = new PublisherDatabase(c, true);
		Cursor cursor = null;
		try {
			db.open(5002);
			cursor = db.queryGroups(id, false);
			x = app.dialogs.AppUtils.cursorToBundle(cursor);
		} catch (Exception e) {
			app.share.AppUtils.showError(e, c);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.closeHelper();
		}
		return x;
	}

	public static Bundle loadPublisherBundleByDate(long id, CalendarDate date,
														Context c) {
		Bundle x = null;
		PublisherDatabase db = new PublisherDatabase(c, true);
		Cursor cursor = null;
		try {
			db.open(5002);
			cursor = db.queryPublisherReport(id, date);
			x = app.dialogs.AppUtils.cursorToBundle(cursor);
		} catch (Exception e) {
			app.share.AppUtils.showError(e, c);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.closeHelper();
		}
		return x;
	}

	/**
	 * Example: year 3, reportType 2, month 1, groupId 4 gives 3*2+1+4 = 11. The groupId
	 * is cast from long to int.
	 */
	public static int calcSlotIndex(DrawerItem dt, CalendarDate x, int reportType) {

		return x.year * reportType + x.month + dt.groupId;
	}

	/**
	 * share -1 and 1 to 3 each map to one label. share 0 gives the not-contact label only when
	 * contact is 0. Any other share leaves the text empty before the final concat call.
	 */
	public static String getStatusLabel(int share, int contact,
											String program, Context context) {
		String status = "";
		switch (share) {
		case -1:
			status += context.getString(R.string.label_share_absent);
			break;
		case 0:
			if (contact == 0) {
				status = context.getString(R.string.label_not_contact);
			}
			break;
		case 1:
			status += context.getString(R.string.label_share_ministry);
			break;
		case 2:
			status += context.getString(R.string.label_share_enthusiast);
			break;
		case 3:
			status += context.getString(R.string.label_share_irregular);
			break;
		}

		status = app.share.AppUtils.concatStringsWithoutSeparator(status, " ", null);
		return status;
	}

	/**
	 * Expects data and its extras to be non-null. An IdParent of -2 skips all work and leaves
	 * pendingListIds set.
	 */
	public static void handleListResult(int requestCode, Intent data,
											 Activity context) {
		pendingListIds = data.getExtras().getString("ListIds");
		long groupId = data.getExtras().getLong("IdParent");
		if (groupId != -2) {

			BaseDatabase db = new PublisherDatabase(context,
					false);
			try {
				db.open(5002);
				String colName = "idGroup";
				// Leave without a message when the group update succeeds
				if (requestCode == 1016 && db.updateIn(
						"publishers",
						pendingListIds, groupId, colName)) {
					pendingListIds = "";
					return;
				}
			} catch (Exception e) {
				app.share.AppUtils.showExceptionToast(e, context);
			} finally {
				db.closeHelper();
			}
			// Reached when requestCode is not 1016, when updateIn returns false, or after an
			// exception; the pending ids are then dropped.
			app.share.AppUtils.showToast(context, context.getString(R.string.msg_update_fail),
					Toast.LENGTH_SHORT);
			pendingListIds = "";
		}
	}

	/**
	 * Uses the caller's db without opening or closing it. Pending ids are moved only when the
	 * insert gave an id other than -1, and the id is returned either way.
	 */
	public static long assignPublisherGroup(String title, PublisherDatabase db) {
		long id = db.insertGroup(title);
		if (!pendingListIds.isEmpty() && id != -1) {
			String colName = "idGroup";
			db.updateIn("publishers",
					pendingListIds, id, colName);
			pendingListIds = "";
		}
		return id;
	}

	public static void startDetailWithBundle(Activity activity, Bundle bundle, int requestCode) {
		Intent i = new Intent(activity, ServiceDetailSave.class);
		i.putExtras(bundle);
		activity.startActivityForResult(i, requestCode);
	}

	/**
	 * Example: id 25 gives 410025. The id is cast to int, and requestCodeSave reaches this range
	 * for ids of 10000 or more, so requestCodeSave(10000) equals requestCodeDetail(0).
	 */
	public static int requestCodeDetail(long id) {
		return 410000 + (int) id;

	}

	/**
	 * This is the first day of last month. Each call builds a fresh value.
	 */
	public static CalendarDate defaultServiceDate() {
		CalendarDate x = CalendarDate.getToday();
		x.day = 1;
		x.addMonths(-1);
		return x;
	}

	/**
	 * Slot 6 gives the first day six months before the current month. Slots 24 and others give
	 * month 8, day 1, one or two service years back.
	 */
	public static CalendarDate adjustedServiceDate(int slot) {
		CalendarDate x = defaultServiceDate();
		return applyDateShift(slot, x);
	}

	/**
	 * Slot 6 shifts x itself by five more months, so the argument is changed in place. Slot 24 steps
	 * back one service year and any other slot steps back two, each as a new CalendarDate(..., 8,
	 * 1).
	 */
	public static CalendarDate applyDateShift(int slot, CalendarDate x) {
		switch (slot) {
			case 6:
				x.addMonths(-5);
				break;
			case 24:
				x = new CalendarDate(x.getServiceYear() - 1, 8,
						1);
				break;
			default:
				x = new CalendarDate(x.getServiceYear() - 2, 8,
						1);
				break;
		}

		return x;
	}

	/**
	 * This is the inverse of applyDateShift. month 8 one service year back maps to 24, two years back
	 * maps to 36, and anything else maps to 6.
	 */
	public static int detectShiftType(CalendarDate x) {
		CalendarDate def = defaultServiceDate();
		if (x.month == 8
				&& x.getServiceYear() == def.getServiceYear() - 1) {
			return 24;
		} else if (x.month == 8
				&& x.getServiceYear() == def.getServiceYear() - 2) {
			return 36;
		}
		return 6;
	}

	/**
	 * Each tab-name method calls showNotification with the same key it returns.
	 */
	public static String attendanceTabName(Context context) {
		String key = "attendance";
		AppUtils.showNotification(context,key, R.string.attendance,R.drawable.ic_sofa_white_24dp, -7);
		return key;
	}

	public static String publishersTabName(Context context) {
		String key = "publishers";
		AppUtils.showNotification(context, key,R.string.publishers,R.drawable.ic_group_white_24px, -3);
		return key;
	}

	public static String s21TabName(Context context) {
		String key = "S21";
		AppUtils.showNotification(context,key, R.string.participation,R.drawable.ic_inbox_full_white_24dp, -5);
		return key;
	}

	public static String secretaryTabName(Context context) {
		String key = "secretary";
		AppUtils.showNotification(context,key,R.string.secretary,R.drawable.ic_briefcase_clock_outline_white_24dp, -8);
		return key;
	}

	public static int requestCodeSave(long id) {
		return 400000 + (int) id;
	}

	/**
	 * Uses 102 as reportType: year 10, month 3 and groupId 0 give 10*102+3+0 = 1023.
	 */
	public static int calcDefaultSlotIndex(DrawerItem dt, CalendarDate x) {
		return calcSlotIndex(dt, x, 102);
	}

	/**
	 * Any other code, including 0, returns null.
	 */
	public static String getPioneerLabel(int pioneerStatus, Context context) {
		String pioneerString = null;
		switch (pioneerStatus) {
		case 1:
			pioneerString = context.getString(R.string.label_auxiliary_pioneer);
			break;
		case 2:
			pioneerString = context.getString(R.string.label_regular_pioneer);
			break;

		case 3:
			pioneerString = context.getString(R.string.label_special_pioneer);
			break;
		default:
			pioneerString = null;
		}
		return pioneerString;
	}

	/**
	 * Only exactly 1 counts as set; 0, 2 or -1 give false.
	 */
	public static boolean isFlagSet(int serviceFlag) {
		return serviceFlag == 1;
	}

	/**
	 * Returns false without starting anything when the load gave null; the loader has already
	 * shown the error.
	 */
	public static boolean openPublisherEditor(Activity activity, long publisherId, int requestCode) {
		Bundle args = PublisherLauncher.loadPublisherBundleFiltered(publisherId, activity);
		if (args != null) {
			Intent i = new Intent(activity, PublisherSaveActivity.class);
			i.putExtras(args);
			activity.startActivityForResult(i, requestCode);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * x must be non-null; addToIntent adds its date fields beside the id, name, favorite and
	 * last-tab extras.
	 */
	public static void openPublisherDetail(Activity activity, long publisherId, String fullname, int favorite, CalendarDate x, int requestCode, boolean lastTab) {
		Intent intent = new Intent(activity,
				PublisherDetailActivity.class);
		intent.putExtra("_id", publisherId);
		intent.putExtra("FullName", fullname);
		intent.putExtra("Favorite", favorite);
		x.addToIntent(intent);
		intent.putExtra("LastTab", lastTab);
		activity.startActivityForResult(intent, requestCode);
	}
}
