/*
 * Edits one weekly meeting attendance record, either new or existing. onCreate reads the intent
 * extras into the fields, and a record id of -1 marks a new record. The Save menu checks the count
 * and the date, asks PublisherDatabase whether the date is free, then inserts or updates an
 * "attendance" row and returns its id with RESULT_OK. Cancel and the back key both go through
 * confirmDiscard, which compares the fields with the extras they were filled from. The database is
 * opened on first use by getAttendanceStore and closed in onDestroy.
 */
package com.service.secretary;

import androidx.appcompat.app.AppCompatActivity;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import app.dialogs.AppUtils;
import app.dialogs.CalendarDate;
import app.image.DrawerAdapter;
import app.report.AttendanceDeleteListener;
import app.report.PublisherDatabase;

import com.service.common.widgets.EditTextDate;
import com.service.secretary.preferences.GeneralPreference;

/**
 * Displays screen for adding and updating attendance (weekly meeting attendance). Date must be unique.
 */
public class AttendanceDetailSave extends AppCompatActivity {
	/** Told by EditTextDate and EditTextNumber when their value was changed. */
	public interface ChangeListener extends AppUtils.Marker {
		/**
		 * Receives the view whose value changed.
		 */
		void onChanged(View view);
	}

	/**
	 * Created lazily by getAttendanceStore; onDestroy closes it and sets it back to null.
	 */
	public PublisherDatabase attendanceStore;
	public boolean isNew = false;
	/**
	 * Stays -1 unless the intent carries "_id", and after a successful insert it holds the new row
	 * id.
	 */
	public long recordId = -1L;
	public TextView caption;
	public TextView hallMeeting;
	public EditTextDate dateField;
	public EditText attendance;
	public EditText attendance2;
	public EditText notes;
	/**
	 * Never null after onCreate (an empty Bundle replaces missing extras), and it is the baseline
	 * confirmDiscard compares against.
	 */
	public Bundle extras;
	public Context context;
	/**
	 * Its group id is passed to the date availability check and stored as idGroup on insert.
	 */
	public DrawerAdapter.DrawerItem group;
	
	// region Activity events
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        AppUtils.applyLanguagePreference(this);
		setTitle(R.string.btn_attendance);
		setContentView(R.layout.attendance_activity_save);
		context = this;
		
		// get widgets
		caption = (TextView) findViewById(R.id.ViewMeetingCaption);
		hallMeeting = (TextView) findViewById(R.id.txtHallMeeting);
		dateField = (EditTextDate) findViewById(R.id.txtDate);
		attendance = (EditText) findViewById(R.id.txtAttendance);
		attendance2 = (EditText) findViewById(R.id.txtAttendance2);
		notes = (EditText) findViewById(R.id.TxtNotes);
		TextView attendanceCaption = (TextView) findViewById(R.id.txtAttendanceCaption);
		TextView attendance2Caption = (TextView) findViewById(R.id.txtAttendance2Caption);

		// localization
		String attendanceText = app.share.AppUtils.joinStrings(this, getString(R.string.caption_inPerson), " ");
		attendanceCaption.setText(attendanceText);

		// meeting caption follows the selected date
		dateField.setOnChangedListener(new ChangeListener() {
			@Override
			public void onChanged(View view) {				
				// isWeekend returns an int; only 1 selects the weekend caption, and any other
				// value gives the midweek caption.
				if (PublisherDatabase.isWeekend(dateField.getDate()) == 1) {
					caption.setText(R.string.caption_attendanceWeekend);
				} else {
					caption.setText(R.string.caption_attendanceMidweek);
				}
			}
		});
		
		// get parameters
        Intent activityIntent = getIntent();
        String groupDesc = activityIntent.getStringExtra("GroupDesc");
        // getIntExtra returns its default when "idGroup" was put as a long, so that case yields
        // the long value cast to int; if there is no extra at all the id is 0.
        group = new DrawerAdapter.DrawerItem(
			activityIntent.getIntExtra("idGroup", (int) activityIntent.getLongExtra("idGroup", 0L)), 
			groupDesc,
			""
		);
        // Group 0 means no hall label is shown.
        if (group.groupId == 0) {
			hallMeeting.setVisibility(View.GONE);
        } else {
			hallMeeting.setText(groupDesc);
			hallMeeting.setVisibility(View.VISIBLE);
        }

        extras = activityIntent.getExtras();
        if (extras == null) {
        	extras = new Bundle();
        } else if (extras.containsKey("_id")) {
            recordId = extras.getLong("_id");
        }
        isNew = recordId == -1L;

		
		// initialize date
		if (savedInstanceState != null) {
			// Only the date is restored here, matching onSaveInstanceState, which saves just the
			// date.
			dateField.setDate(savedInstanceState);
		} else {
			if (isNew) {
				CalendarDate date = new CalendarDate(extras, "");
				if (date.isEmpty()) {
					date = CalendarDate.getToday();
				}

				if (date.isSameAs(CalendarDate.getToday())) {
					// set today's date without going through setDate
					dateField.date = CalendarDate.getToday();
					dateField.updateDisplay();
					// With today's date already set, focus goes straight to the count; any other
					// date instead gets its date part selected for editing.
					attendance.requestFocus();
				} else {
					dateField.setDate(date);
					dateField.selectDatePart();
					dateField.requestFocus();
				}
			} else {
				// initialize other fields
				dateField.setDate(extras);
				attendance.setText(String.valueOf(extras.getInt("Attendance")));
				// The -1 default separates a missing second count from a stored 0, so a record
				// without Attendance2 shows an empty field, not "0".
				if (extras.getInt("Attendance2", -1) == -1) {
					attendance2.getText().clear();
				} else {
					attendance2.setText(String.valueOf(extras.getInt("Attendance2")));
				}
				notes.setText(extras.getString("Notes"));
				
				// Existing records open with the soft keyboard hidden.
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			}
		}		
		
		// show the second attendance field when enabled or already filled
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The row is also shown when the field already holds a value, so stored data stays visible
		// with the preference off.
		if (GeneralPreference.getAttendance2Enabled(prefs) || !app.share.AppUtils.isEditTextEmpty(attendance2)) {
			TableRow tableRow3 = (TableRow) findViewById(R.id.tableRow3);
			tableRow3.setVisibility(View.VISIBLE);
			
			// label from the preference title
			String attendanceConsolidateText = 
					GeneralPreference.getAttendance2Title(context);
			String attendance2Text = app.share.AppUtils.joinStrings(context, attendanceConsolidateText, " ");
			attendance2Caption.setText(attendance2Text);			
		}		
		
		// error message
		if (extras.getBoolean("Error")) {
			// An "Error" flag in the extras opens this dialog about an already used date as soon
			// as the screen starts.
			new AlertDialog.Builder(this)
		    .setTitle("Error")
		    .setMessage(app.share.AppUtils.concatResourceStringLines(this, R.string.msgDateUsed1, R.string.msg_datesNotSaved))
		    .setPositiveButton(android.R.string.ok, null)
			.show();
		}
		
		// action bar text depends on new or existing record
		if (isNew) {
			getSupportActionBar().setSubtitle(R.string.title_attendanceNew);
		} else {
			getSupportActionBar().setSubtitle(getResources().getString(R.string.title_attendance, ""));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.com_save_cancel_delete, menu);
		
		// change title on delete menu
		MenuItem deleteMenu = menu.findItem(R.id.com_menu_delete);
		if (isNew) {
			deleteMenu.setVisible(false);
		} else {
			deleteMenu.setTitle(getString(R.string.template_menu_delete, getString(R.string.caption_inPerson)));
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.com_menu_save:
			boolean success = false;
			try {
				// validate
				boolean valid = true;
				// validateNotEmpty takes and returns the running valid flag, so further checks can
				// chain on it.
				valid = AppUtils.validateNotEmpty(attendance, this, valid);

				// date validation
				boolean dateValid;
				// Three cases: empty date, parsable text, or invalid text. The date takes focus
				// only when the count check passed.
				if (dateField.isDateEmpty()) {
					dateField.setError(dateField.context.getString(2131624055));
					if (valid) {
						dateField.requestFocus();
					}
					dateValid = false;
				} else if (dateField.validateText()) {
					dateField.setError(null);
					dateValid = true;
				} else {
					dateField.setError(dateField.context.getString(2131624111));
					if (valid) {
						dateField.requestFocus();
					}
					dateValid = false;
				}
						
				// if validation succeeds
				if (dateValid && valid) {
					// isDateAvailable is given the group and the current record id. A taken date
					// only shows a toast, and success stays false, so the info toast below appears
					// too.
					if (!getAttendanceStore().isDateAvailable(dateField, group, recordId)) {
						app.share.AppUtils.showToast(this, getString(R.string.msgHasRecord), Toast.LENGTH_SHORT);
					} else if (isNew) {
						// insert record
						PublisherDatabase store = getAttendanceStore();
						ContentValues values = store.createValues(
								dateField.getDate(), 
								AppUtils.getIntValue(attendance), 
								AppUtils.parseIntegerOrNull(attendance2.getText().toString()),
								notes.getText().toString());
						// idGroup is added only on insert; the update values below carry no
						// idGroup, so an update leaves the row's group as it was.
						values.put("idGroup", Long.valueOf(group.groupId));
						recordId = store.insertRow("attendance", values);
						// insertRow returning -1 counts as failure, and the screen stays open.
						if (recordId != -1L) {
							success = true;
						}
					} else {
						// update record
						PublisherDatabase store = getAttendanceStore();
						success = store.updateById(
								"attendance",
								store.createValues(
										dateField.getDate(), 
										AppUtils.getIntValue(attendance), 
										AppUtils.parseIntegerOrNull(attendance2.getText().toString()),
										notes.getText().toString()),
								recordId);
					}
				}
				
			} catch (Exception e) {
				// Any exception is reported, and success stays false, so the screen is not closed.
				app.share.AppUtils.showExceptionToast(e, this);
			}
			
			// if success close screen
			if (success) {
				Intent data = new Intent();
				// The caller receives the id of the inserted or updated row.
				data.putExtra("_id", recordId);
				setResult(RESULT_OK, data);
				finish();
			} else {
				// show info message
				app.share.AppUtils.showInfoToast(this);
			}
			return true;

		case R.id.com_menu_cancel:
			confirmDiscard();
			return true;
			
		case R.id.com_menu_delete:
			String dateText = dateField.toString();
			// The deletion itself is left to this listener, built with the activity, once the user
			// confirms the dialog titled with the date.
			AttendanceDeleteListener deleteListener = new AttendanceDeleteListener(this);
			AppUtils.showConfirmDialog(
					this, 
					dateText, 
					getString(R.string.question_deleteAttendance), 
					deleteListener);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Only the date goes into the state bundle, under an empty key prefix, which is read back
		// in onCreate.
		dateField.date.saveToBundle(outState, "");
	}
	
	public static final int resultCancelled = RESULT_CANCELED;
	
	/**
	 * Returns true when the screen finished at once and false when a confirmation dialog was shown
	 * instead.
	 */
	public final boolean confirmDiscard() {
		// The || chain stops at the first field that differs from its extra.
		boolean changed = 
				AppUtils.isDateChanged(dateField, "", extras) ||  
				AppUtils.isIntChanged(attendance, "Attendance", extras) ||
				AppUtils.isIntChanged(attendance2, "Attendance2", extras) ||
				AppUtils.isTextChanged(notes, "Notes", extras);

		if (changed) {
			new AlertDialog.Builder(this)
				.setTitle(getTitle())
				.setIcon(AppUtils.resolveThemeResourceId(this, R.attr.com_ic_warning))
				.setMessage(R.string.question_discardChanges)
				.setPositiveButton(R.string.caption_discard, new ALertConfirmDiscard())
				.setNegativeButton(2131624278, null)
				.show();
			return false;
		} else {
			setResult(resultCancelled);
			finish();
			return true;
		}
	}
	
	/**
	 * Confirming the dialog cancels and closes the screen without saving.
	 */
	private class ALertConfirmDiscard implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			setResult(resultCancelled);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key uses the same discard check as the Cancel menu, and its result is returned
		// as this method's result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return confirmDiscard();
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public void onDestroy() {
		// The helper is closed only if getAttendanceStore ever opened it.
		if (attendanceStore != null) {
			attendanceStore.closeHelper();
			attendanceStore = null;
		}

		super.onDestroy();
	}
	// endregion


	// region Members
	public final PublisherDatabase getAttendanceStore() {
		// Opened once and reused for every later call until onDestroy clears it.
		if (attendanceStore == null) {
			attendanceStore = new PublisherDatabase(this, false);
			attendanceStore.open(5002);
		}
		return attendanceStore;
	}

	// endregion
}
