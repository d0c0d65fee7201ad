/*
 * Lets the user enter or edit one monthly service report for a publisher and saves it to a
 * PublisherDatabase. The starting values come from the launching intent's extras. onCreate binds
 * the views, loads the publisher's data, sets `date` (computed for a new record, read from the
 * extras otherwise) and fills the form through loadFromBundle and loadPreviousValues. Saving runs
 * validateInput, checkHoursLimit and confirmChanges before saveRecord. When the month is locked,
 * confirmChanges can open AdjustmentsDetailSave with month-total deltas, and result code 4 then
 * saves. The instance methods share one lazily opened database from getReportDb, which onDestroy
 * closes. `date` must be set before loadFromBundle runs, because it drives the month picker, the
 * minutes visibility and the credit text.
 */
package com.service.secretary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.dialogs.AppUtils;
import app.dialogs.CalendarDate;
import app.image.ActionBarSpinnerAdapter;
import app.image.BaseDatabase;
import app.report.PublisherDatabase;
import app.report.PublisherLauncher;
import app.report.SaveCountIncrementListener;
import app.report.ServiceDetailCheckListener;
import app.report.ServiceDetailConfirmListener;
import app.report.ServiceDetailFinishListener;
import app.report.ServiceDetailIncrementListener;
import app.report.ServiceDetailReadonlyListener;
import app.report.ServiceDetailRecordListener;

import com.service.secretary.preferences.GeneralPreference;

import java.util.ArrayList;
import java.util.List;

public class ServiceDetailSave extends AppCompatActivity
{
	public TextView serviceCaption;
	public RadioGroup serviceGroup;
	public RadioButton irregularButton;
	public RadioButton publisherButton;
	public RadioButton auxPioneerButton;
	public RadioButton regPioneerButton;
	public RadioButton specialPioneerButton;
	public CheckBox constructionServantBox;
	public CheckBox otherCongregationBox;
	
	/**
	 * Publisher's default pioneer code, read from the "Pioneer" key; getPioneerCode falls back to
	 * it when no application row matches the report month.
	 */
	public int pioneerCode;
	/**
	 * When 1, the minutes field stays visible for months before the new mode even when no minutes
	 * were reported.
	 */
	public int report15Increments;
	/**
	 * Publisher-level flag; 1 makes the construction-servant checkbox visible, pre-checks it on
	 * new records and is the baseline handleBack compares against.
	 */
	public int constructionServant;
	public EditPlacement minutesField;
	public EditPlacement hoursField;
	public EditPlacement placementsField;
	public EditPlacement videoField;
	public EditPlacement returnVisitsField;
	public EditPlacement bibleStudiesField;
	public EditPlacement milesField;
	public EditPlacement hoursLdcField;
	public TextView creditText;
	public EditText notesField;
	public String fullName;
	public CalendarDate date;
	/**
	 * Extras of the launching intent, or an empty bundle; they are the original values that change
	 * detection and the locked-month deltas compare against.
	 */
	public Bundle args;
	public PublisherDatabase reportDb;
	/**
	 * True when the extras carry no "_id", so recordId stays -1.
	 */
	public boolean isNewRecord = false;
	/**
	 * Temporary reports skip the duplicate check and the locked-month confirmation, and edits to
	 * them go to the "reports_temp" table.
	 */
	public boolean isTemp;
	public long recordId = -1;
	public long publisherId;
	public ActionBarSpinnerAdapter monthPicker;
	
	/**
	 * Builds the intent for AdjustmentsDetailSave and always includes the last locked month.
	 * Unless force is set and only when the report's original month in args is locked, it adds
	 * negative values that take the saved report out of the month totals. Example: a saved
	 * regular-pioneer report with Hours 10 gives "Hours" plus the regular suffix = -10 and the
	 * matching ReportCount = -1. It uses its own database, which is closed in the finally block
	 * even on exceptions.
	 */
	public static Intent buildReturnIntent(Activity activity, Bundle args, boolean force)
	{
		PublisherDatabase db = new PublisherDatabase(activity, true);
		try
		{
			db.open(5002);
			Intent retval = new Intent(activity, AdjustmentsDetailSave.class);			
			db.getLastLockedMonth().addToIntent(retval);
			if (!force && db.isMonthLocked(new CalendarDate(args, "")))
			{
				int pt = args.getInt("PioneerReport");
				String suff = ServiceDetailSave.getReportSuffix(pt);
				// Only reports that count toward totals are subtracted: an irregular report (-1),
				// a special pioneer report (null suffix) and reports flagged as other congregation
				// or construction servant are left out.
				if ((suff != null) && (pt != -1) && (args.getInt("OtherCongregation") == 0) && 
						(args.getInt("ConstructionServant") == 0))
				{
					//Valorile raportului salvat se scad din totalul lunii
					retval.putExtra("ReportCount" + suff, -1);
					retval.putExtra("Placements" + suff, -args.getInt("Placements"));
					retval.putExtra("Video" + suff, -args.getInt("Video"));
					retval.putExtra("Hours" + suff, -args.getInt("Hours"));
					retval.putExtra("Minutes" + suff, -args.getInt("Minutes"));
					retval.putExtra("ReturnVisits" + suff, -args.getInt("ReturnVisits"));
					retval.putExtra("BibleStudies" + suff, -args.getInt("BibleStudies"));
					retval.putExtra("HasData", true);
				}				
			}
			return retval;
		}
		finally
		{
			db.closeHelper();
		}
	}

	/**
	 * Maps a service type to the key suffix used in the totals intent: 0, -1 and any unlisted code
	 * give "", and 3 gives null, which callers read as "not part of the totals".
	 */
	public static String getReportSuffix(int serviceType)
	{
		switch (serviceType)
		{
			case 0:
				return "";
			case 1:
				return PublisherDatabase.pioneerAbbrev;
			case 2:
				return PublisherDatabase.PIONEER_REGULAR_SUFFIX;
			case 3:
				return null;
		}
		return "";
	}

	/**
	 * Calculeaza orele de credit pentru orele LDC
	 */
	public static int computeCredit(CalendarDate date, int hours, int minutes, int ldc)
	{
		// Credit in minutes is what is still missing up to the limit, capped by the LDC time.
		// Example in service year 2020: 60 h 30 m gives 3630 minutes against a limit of 4200, and
		// 20 LDC hours give 1200 minutes, so the credit is min(570, 1200) = 570 minutes.
		int credit = 0;
		if (ldc > 0)
		{
			ldc *= 60;
			int totalMinutes = hours * 60 + minutes;
			// The limit is 75 hours from service year 2019 on and 70 hours before, both in minutes.
			int limit = date.getServiceYear() >= 2019 ? 75 * 60 : 70 * 60;
			// If the reported time already reaches the limit, or ldc is zero or negative, the
			// credit stays 0.
			if (totalMinutes < limit)
			{
				credit = Math.min(limit - totalMinutes, ldc);
			}
		}
		//Creditul in minute se adauga la o durata zero si se returneaza in ore intregi
		int baseHours = 0;
		int baseMillis = 0;
		int milliseconds = baseMillis % 1000;
		int seconds = baseMillis / 1000 + (milliseconds > 0 ? 1 : 0);
		if (seconds == 0)
		{
			// The credit minutes are split into whole hours and the remainder is dropped, so the
			// 570 minutes above return 9.
			int minutes2 = baseHours * 60 + credit;
			hours = minutes2 / 60;
			credit = minutes2 % 60;
		}
		else
		{
			seconds += baseHours * 3600 + credit * 60;
			hours = seconds / 3600;
			minutes = seconds - hours * 3600;
			credit = minutes / 60;
			seconds = minutes % 60;
		}
		return hours;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The order below matters: views are bound first, then the extras and publisher data, then
		// `date`, and only then the form values that depend on `date`.
		super.onCreate(savedInstanceState);
		
		AppUtils.initActivityToolbar(this, R.layout.service_activity_save, R.string.serviceReport, false);
		
		hoursField = (EditPlacement) findViewById(R.id.reportHours);
		minutesField = (EditPlacement) findViewById(R.id.reportMinutes);
		milesField = (EditPlacement) findViewById(R.id.placementMiles);
		placementsField = (EditPlacement) findViewById(R.id.placementValue);
		videoField = (EditPlacement) findViewById(R.id.placementVideo);
		returnVisitsField = (EditPlacement) findViewById(R.id.reportReturnVisits);
		bibleStudiesField = (EditPlacement) findViewById(R.id.reportBibleStudies);
		constructionServantBox = (CheckBox) findViewById(R.id.chkConstructionServant);
		otherCongregationBox = (CheckBox) findViewById(R.id.chkOtherCongregation);
		notesField = (EditText) findViewById(R.id.TxtNotes);
		// A distance preference of 0 hides the miles field; any other value shows it with that
		// unit's caption.
		int distanceType = GeneralPreference.getPrefDistance(PreferenceManager.getDefaultSharedPreferences(this));
		boolean isDistance = distanceType != 0;
		hoursLdcField = (EditPlacement) findViewById(R.id.placementHoursLDC);
		hoursLdcField.setCaption(R.string.licenseATF);
		creditText = (TextView) findViewById(R.id.txtCredit);

		irregularButton = (RadioButton) findViewById(R.id.rdoIrregular);
		publisherButton = (RadioButton) findViewById(R.id.rdoPublisher);
		auxPioneerButton = (RadioButton) findViewById(R.id.rdoPioneerAux);
		regPioneerButton = (RadioButton) findViewById(R.id.rdoPioneerReg);
		specialPioneerButton = (RadioButton) findViewById(R.id.rdoPioneerSpe);
		serviceCaption = (TextView) findViewById(R.id.ViewServiceCaption);
		serviceGroup = (RadioGroup) findViewById(R.id.rdoGroupService);
		
		if (!isDistance)
		{
			milesField.setVisibility(View.GONE);
		}
		else
		{
			milesField.setVisibility(View.VISIBLE);
			milesField.setCaption(GeneralPreference.getPrefDistanceTitle(distanceType));
		}
		
		// Lets the hours field stay blank; loadFromBundle clears it when no hours should show, and
		// onSaveInstanceState stores Hours only when it has text.
		hoursField.allowEmpty = true;

		minutesField.setOnBtnPlusClickListener(new ServiceDetailIncrementListener(this));
		minutesField.setOnBtnPlusLongClickListener(null);
		minutesField.setOnBtnMinusClickListener(new SaveCountIncrementListener(this));
		
		regPioneerButton.setOnCheckedChangeListener(new ServiceDetailCheckListener(this));

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		monthPicker = new ActionBarSpinnerAdapter(this);
		monthPicker.selectListener = new ActionBarSpinnerAdapter.OnSpinnerItemChosenListener()
		{
			@Override
			public void onItemChosen(int position, long id, boolean delayed)
			{
				// Delayed selections are ignored, so only a direct choice changes the report
				// month.
				if (!delayed)
				{
					int targetYear = date.getServiceYear();
					int userMonth = (int) id;
					// Month ids 8-11 fall in date.getServiceYear() and 0-7 in the next year, matching the
					// picker labels built in loadFromBundle. Adding a month and going back a day
					// puts the date on the chosen month's last day.
					CalendarDate newDate = new CalendarDate((userMonth < 8) ? ++targetYear : targetYear, userMonth, 1);
					newDate.addMonths(1);
					newDate.addDays(-1);
					date = newDate;
					// For a new record the service type is re-derived for the newly chosen month,
					// since pioneer applications are looked up per month.
					if (isNewRecord)
						restoreServiceSelection();
					loadPreviousValues();
				}
			}

		};
		
		args = getIntent().getExtras();
		// With no extras, an empty bundle makes every later getInt return 0 and leaves recordId at
		// -1, so the screen acts as a new report.
		if (args == null)
			args = new Bundle();
		else 
			if (args.containsKey("_id"))
				recordId = args.getLong("_id");
		isNewRecord = (recordId == -1);
		publisherId = args.getLong("idPublisher");
		
		isTemp = args.getBoolean("isTemp", false);
		
		// This runs only on first creation; after recreation onRestoreInstanceState refills the
		// form from the saved state instead.
		if (savedInstanceState == null)
		{
			// Loads the name, pioneer code and flags before `date` is computed, because
			// restoreServiceSelection and the construction-servant check below read them.
			restoreFromState(PublisherLauncher.loadPublisherBundleFiltered(publisherId, this));
			if (isNewRecord)
			{
				date = computeDefaultDate(args);
				if (constructionServant == 1)
					constructionServantBox.setChecked(true);
				AppUtils.showDontShowAgainDialog(this, R.string.appTitle, app.share.AppUtils.concatStringsWithoutSeparator(getString(R.string.publisherPhoneHint), " ", getString(R.string.publisherEmailHint)),
						"202012");
				placementsField.requestFocus();
			}
			else
			{
				date = new CalendarDate(args, "");
				constructionServantBox.setChecked(AppUtils.isTrueValue(args.getInt("ConstructionServant")));
			}
			
			// An explicit PioneerReport extra wins; otherwise only new records get a type from the
			// pioneer code, so an existing record without it has nothing selected and
			// validateInput will reject it until one is chosen.
			if (args.containsKey("PioneerReport"))
				selectServiceType(args.getInt("PioneerReport"));
			else 
				if (isNewRecord)
					restoreServiceSelection();
			loadFromBundle(args);
			otherCongregationBox.setChecked(AppUtils.isTrueValue(args.getInt("OtherCongregation")));
			notesField.setText(args.getString("Notes"));
			loadPreviousValues();
		}
		// A checked box is always shown, even when the publisher-level flag is not 1.
		if (constructionServantBox.isChecked())
		{
			constructionServantBox.setVisibility(View.VISIBLE);
		}
		hoursLdcField.setOnChangeListener(new ServiceDetailFinishListener(this));
		hoursField.setOnChangeListener(new ServiceDetailReadonlyListener(this));
		minutesField.setOnChangeListener(new ServiceDetailRecordListener(this));

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK)
		{
			// Request 4 comes from the adjustments screen started in confirmChanges, and a
			// positive result saves the report; a positive result for request 5 deletes it through
			// finishWithRecord. Other results are ignored.
			switch (requestCode) {
			case 4:
				saveRecord();
				break;
			case 5:
				finishWithRecord();
				break;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.com_save_cancel_delete, menu);
		MenuItem delete = menu.findItem(R.id.com_menu_delete);
		// A new report has no stored row, so there is nothing to delete.
		if (isNewRecord)
		{
			delete.setVisible(false);
		}
		else
		{
			delete.setTitle(getString(R.string.com_cmd_delete, getString(R.string.report).toLowerCase()));
		}
		return true;
	}

	/**
	 * Elibereaza resursele dupa inchiderea ecranului
	 */
	@Override
	public void onDestroy()
	{
		if (reportDb != null)
		{
			reportDb.closeHelper();
			// Resetting to null lets getReportDb open a fresh connection if it is called again.
			reportDb = null;
		}
		if (monthPicker != null)
			monthPicker.clear();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return handleBack();
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null)
		{
			// Publisher data and `date` are restored before loadFromBundle because loadFromBundle
			// builds the month picker and sets the minutes visibility from `date`; the fields' own
			// state is restored afterwards so it overrides the plain values.
			restoreFromState(savedInstanceState);
			date = new CalendarDate(savedInstanceState, "");
			loadFromBundle(savedInstanceState);
			hoursField.restoreState(savedInstanceState, "Hours");
			minutesField.restoreState(savedInstanceState, "Minutes");
			hoursLdcField.restoreState(savedInstanceState, "HoursLDC");
			milesField.restoreState(savedInstanceState, "Miles");
			placementsField.restoreState(savedInstanceState, "Placements");
			videoField.restoreState(savedInstanceState, "Video");
			returnVisitsField.restoreState(savedInstanceState, "ReturnVisits");
			bibleStudiesField.restoreState(savedInstanceState, "BibleStudies");
		}
	}

	/**
	 * Salvam starea formularului cand se schimba orientarea
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("FullName", fullName);
		outState.putInt("Pioneer", pioneerCode);
		outState.putInt("Report15Increments", report15Increments);
		outState.putInt("ConstructionServant", constructionServant);
		date.saveToBundle(outState, "");
		// A blank hours field stores no "Hours" key, so after restore loadFromBundle sees no key
		// and keeps the field blank instead of showing 0.
		if (!app.share.AppUtils.isEditTextEmpty(hoursField.valueText))
			outState.putInt("Hours", hoursField.getValue());
		outState.putInt("Minutes", minutesField.getValue());
		outState.putInt("HoursLDC", hoursLdcField.getValue());
		outState.putInt("Miles", milesField.getValue());
		outState.putInt("Placements", placementsField.getValue());
		outState.putInt("Video", videoField.getValue());
		outState.putInt("ReturnVisits", returnVisitsField.getValue());
		outState.putInt("BibleStudies", bibleStudiesField.getValue());
		// Stored only when a type is selected, so restoring does not turn "nothing selected" into
		// publisher (type 0).
		if (hasServiceSelected())
			outState.putInt("PioneerReport", getServiceType());
		outState.putString("Notes", notesField.getText().toString());
		hoursField.saveState(outState, "Hours");
		minutesField.saveState(outState, "Minutes");
		hoursLdcField.saveState(outState, "HoursLDC");
		milesField.saveState(outState, "Miles");
		placementsField.saveState(outState, "Placements");
		videoField.saveState(outState, "Video");
		returnVisitsField.saveState(outState, "ReturnVisits");
		bibleStudiesField.saveState(outState, "BibleStudies");
	}
	
	/**
	 * Sterge raportul si inchide ecranul
	 */
	public void finishWithRecord()
	{
		PublisherDatabase db = getReportDb();
		// The deleted id goes back to the caller; if the delete fails, the screen stays open with
		// no message.
		if (db.deleteReport(recordId, publisherId))
		{
			Intent finishResult = new Intent();
			finishResult.putExtra("_id", recordId);
			setResult(RESULT_OK, finishResult);
			finish();
		}
	}

	/**
	 * Calculeaza data implicita pentru un raport nou
	 * @param args
	 */
	public final CalendarDate computeDefaultDate(Bundle args) 
	{
		// When Month is given, today's month becomes today, a later month keeps its first
		// day, and an earlier month moves to its last day.
		int defYear = args.getInt("Year");
		// Example for today's month 3: a Month of 3 in the same year becomes today, month 5 stays
		// on day 1, and month 1 moves to the last day of month 1.
		if (args.containsKey("Month"))
		{
			CalendarDate newDate = new CalendarDate(defYear, args.getInt("Month"), 1);
			CalendarDate today = CalendarDate.getToday();
			if (newDate.year == today.year && newDate.month == today.month)
				newDate = today;
			else 
				if (newDate.isAfter(today))
				{
					//Data ramane la prima zi a lunii
				}
				else
				{
					newDate.addMonths(1);
					newDate.addDays(-1);
				}
			return newDate;
		}
		else
		{
			// Without a Month extra, the date starts at month 8 of the given year, the first month
			// of the service year as the picker builds it, and moves from there according to the
			// publisher's latest report.
			CalendarDate newDate = new CalendarDate(defYear, 8, 1);
			//Determinam luna raportului cu cea mai mare data 
			PublisherDatabase db = getReportDb();
			long idPublisher = args.getLong("idPublisher");
			String condition = db.buildPublisherCondition("reports", newDate, 5);
			String[] conditionArgs = db.buildReportArgs(newDate, 5, idPublisher);
			String orderBy = "Year" + " DESC," + "Month" + " DESC";
			Integer lastMonth = null;
			Cursor cursor = null;
			try
			{
				// The DESC ordering with a limit of "1" returns only the latest report month, if
				// any.
				cursor = db.query(false, "reports", new String[] { "Month" }, condition, conditionArgs, null, null, orderBy, "1");
				if (cursor.moveToFirst())
					lastMonth = cursor.getInt(0);
			}
			finally
			{
				if (cursor != null)
					cursor.close();
			}
			// With no reports, the date becomes today only when the year is the current service
			// year; otherwise it stays on month 8, day 1.
			if (lastMonth == null)
			{
				CalendarDate today = CalendarDate.getToday();
				if (defYear == today.getServiceYear())
				{
					int day = today.day;
					//Pana in ziua 20 raportul implicit este pentru luna precedenta
					if ((day <= 20) && (today.month != 8))
						today.addDays(-day);
					newDate = today;
				}
			}
			else
			{
				// With reports, the date moves to the last day of the month after the latest one;
				// month 7, the last of the service year, stays on day 31 of month 7 in the next
				// calendar year.
				int month = lastMonth.intValue();
				if (month == 7)
					newDate = new CalendarDate(defYear + 1, month, 31); 
				else
				{
					// Example: a latest month of 3 gives year + 1, month 3, day 1; adding two
					// months gives month 5, day 1, and one day back gives the last day of month 4.
					newDate = new CalendarDate(month < 8 ? ++defYear : defYear, month, 1);
					newDate.addMonths(2);
					newDate.addDays(-1);
				}
			}
			return newDate;
		}
	}
	
	/**
	 * Incarca valorile din bundle-ul trimis ca parametru in formular
	 * @param args
	 */
	public final void loadFromBundle(Bundle args)
	{
		//Incarcam lunile anului de serviciu
		List<AppUtils.GroupItem> monthItems = new ArrayList<AppUtils.GroupItem>();
		CalendarDate curDate = date;
		String curYear = String.valueOf(curDate.getServiceYear());
		int k = 0;
		int coreMonthIndex = 0;
		// Picker positions 0-3 hold months 8-11 labelled with date.getServiceYear(), and positions 4-11
		// hold months 0-7 labelled with the next year. coreMonthIndex stays 0 if the month is not
		// found.
		for (int i = 8; i < 12; i++, k++)
		{
			String grpTitle = app.share.AppUtils.getMonthName(this, i) + " " + curYear;
			monthItems.add(new AppUtils.GroupItem(i, grpTitle));
			if (i == curDate.month)
				coreMonthIndex = k;
		}
		curYear = String.valueOf(curDate.getServiceYear() + 1);
		//Doar prima luna a anului urmator este marcata
		boolean isRestart = true;
		for (int i = 0; i < 8; i++, k++)
		{
			String grpTitle = app.share.AppUtils.getMonthName(this, i) + " " + curYear;
			monthItems.add(new AppUtils.GroupItem(i, grpTitle, isRestart));
			if (i == curDate.month)
				coreMonthIndex = k;
			isRestart = false;
		}
		monthPicker.setTitleAndItems(getString(R.string.calcServiceTitle), monthItems);
		// Selects the report's month in the picker; if the month was not found, position 0 (month
		// 8) is selected.
		monthPicker.selectPositionQuietly(coreMonthIndex);
		//Populam valorile din formular
		int minutes = args.getInt("Minutes");
		minutesField.setValue(minutes);
		if (minutes <= 0)
		{
			//Incepand cu noiembrie 2020 campul minute este afisat mereu
			int year = date.year;
			// True from month 10 of 2020 onward; before that, the minutes field is shown only when
			// report15Increments is 1.
			boolean isNewMode = (year > 2020) || ((year == 2020) && (date.month > 10))
					|| ((year == 2020) && (date.month == 10) && (date.day >= 1));
			if (!isNewMode)
				minutesField.setVisibility(report15Increments == 1 ? View.VISIBLE : View.GONE);
			else
				minutesField.setVisibility(View.VISIBLE);
		}
		else 
		{
			minutesField.setVisibility(View.VISIBLE);			
		}
		int hours = 0;
		boolean forceVisible = false;
		// Hours show as a number, even 0, when the key exists and hours, minutes or PioneerReport
		// is non-zero. Example: Hours 0, Minutes 0 and PioneerReport 2 show 0, while all three at
		// 0 leave the field blank.
		if (args.containsKey("Hours"))
		{
			hours = args.getInt("Hours");
			if ((hours == 0) && (minutes == 0) && (args.getInt("PioneerReport") == 0))
			{
				forceVisible = false;
			}
			else
			{
				forceVisible = true;
			}
		}
		if ((hours > 0) || forceVisible)
			hoursField.setValue(hours);
		else 
			hoursField.clear();
		int hoursLDC = args.getInt("HoursLDC");
		hoursLdcField.setValue(hoursLDC);
		// LDC hours and miles only force their fields visible when positive; a zero keeps whatever
		// visibility the layout or the distance preference gave.
		if (hoursLDC > 0)
			hoursLdcField.setVisibility(View.VISIBLE);
		// Must run after hours, minutes and LDC hours are set, because the credit is computed from
		// those fields.
		updateCreditText();
		int miles = args.getInt("Miles");
		milesField.setValue(miles);
		if (miles > 0)
			milesField.setVisibility(View.VISIBLE);
		placementsField.setValue(args.getInt("Placements"));
		videoField.setValue(args.getInt("Video"));
		returnVisitsField.setValue(args.getInt("ReturnVisits"));
		bibleStudiesField.setValue(args.getInt("BibleStudies"));
	}

	/**
	 * Verifica informatia introdusa inainte de salvare
	 * @return True if successful.
	 */
	public final boolean validateInput()
	{
		// The checks run in order and each later check runs only if the earlier ones passed: bible
		// studies must not exceed return visits, an irregular report may not have time, and a type
		// must be selected.
		boolean retval = true;	
		int bs = bibleStudiesField.getValue();
		int rv = returnVisitsField.getValue();
		if (bs > rv)
		{
			returnVisitsField.setError(getString(R.string.errExpectedReturnVisits));
			retval = false;
		}
		else
			returnVisitsField.setError(null);
		if (retval && irregularButton.isChecked() && ((hoursField.getValue() > 0) || (minutesField.getValue() > 0)))
		{
			serviceCaption.setError(getString(R.string.errExpectedReturnVisits));
			retval = false;
		}
		else
			serviceCaption.setError(null);
		if (retval && !hasServiceSelected())
		{
			serviceCaption.setError(getString(R.string.errExpectedReturnVisits));
			retval = false;
		}
		else if (retval)
			serviceCaption.setError(null);
		// The duplicate check looks for another report of this publisher matching the same month
		// condition; it is skipped for temporary reports.
		if (retval && !isTemp)
		{
			PublisherDatabase db = getReportDb();
			long idPublisher = publisherId;
			CalendarDate date = this.date;
			long recordId = this.recordId;
			
			StringBuilder cndPublisher = new StringBuilder(db.buildPublisherCondition("reports", date, 1));
			ArrayList<String> obValues = new ArrayList<String>();
			db.addAllStrings(obValues, db.buildReportArgs(date, 1, idPublisher));
			// When editing, the row's own id is excluded; a new record (-1) adds no exclusion.
			if (recordId > 0)
			{
				cndPublisher.append(" And ").append("_id").append("!= ? ");
				obValues.add(String.valueOf(recordId));
			}
			String inCondition = cndPublisher.toString();
			// getLongWhere returns the first matching id, or the 0 default when there is none, so
			// any non-zero result means a duplicate exists.
			if (db.getLongWhere("reports", "_id", 
					inCondition, BaseDatabase.toArray(obValues), 0L) != 0L)
			{
				AlertDialog.Builder eb = new AlertDialog.Builder(this)
					.setTitle(R.string.calcServiceTitle)
					.setMessage(app.share.AppUtils.createMultiLineDefaultSMS(getString(R.string.errDuplicateReport), " " + getString(R.string.errRepDuplicated, fullName), 
							" " + getString(R.string.errRepDuplCheck, date.toDisplayString(this))))
					.setIcon(AppUtils.resolveThemeResourceId(this, R.attr.com_ic_warning))
					.setPositiveButton(android.R.string.ok, null);
				eb.show();
				retval = false;
			}
		}
		return retval;
	}

	/**
	 * Verifica daca s-au operat modificari la nivelul formularului
	 * @return True if fields were changed after read from database.
	 */
	public boolean hasFieldChanges()
	{
		// Compares the counts and the other-congregation box with the original extras; callers
		// check the date, service type and the other flags separately.
		Bundle args = this.args;
		if ((args.getInt("Hours") != hoursField.getValue())
		|| (args.getInt("Minutes") != minutesField.getValue())
		|| (args.getInt("Placements") != placementsField.getValue())
		|| (args.getInt("Video") != videoField.getValue())
		|| (args.getInt("ReturnVisits") != returnVisitsField.getValue())
		|| (args.getInt("BibleStudies") != bibleStudiesField.getValue())
		|| AppUtils.isCheckboxChanged(otherCongregationBox, "OtherCongregation", args))
		{
			return true;
		}
		return false;
	}

	/**
	 * Cere confirmare cand raportul modificat apartine unei luni deja inchise.
	 * @return True if the report can be saved right away.
	 */
	public final boolean confirmChanges()
	{
		// Temporary reports never need confirmation and save directly.
		if (isTemp)
			return true;
		boolean confirmNeeded = false;
		// A new report needs confirmation only when it counts toward the month totals, which means
		// not special pioneer, other congregation or construction servant.
		if (isNewRecord)
		{
			//Pioneria speciala nu face parte din total
			if (!specialPioneerButton.isChecked() && !otherCongregationBox.isChecked() && !constructionServantBox.isChecked())
				confirmNeeded = true;
		}
		else
		{
			// An edited report that was already excluded for one reason, and is still excluded for
			// the same reason, needs no confirmation. Otherwise confirmation is asked only when
			// the month, type, construction flag or counts changed.
			if ((!specialPioneerButton.isChecked() || (args.getInt("PioneerReport") != 3)) && (!otherCongregationBox.isChecked() || (args.getInt("OtherCongregation") != 1))
					&& (!constructionServantBox.isChecked() || (args.getInt("ConstructionServant") != 1)))
			{
				boolean isSameMonth = (date.month == args.getInt("Month")) && (date.year == args.getInt("Year"));
				if (!isSameMonth || (args.getInt("PioneerReport") != getServiceType()) 
					|| AppUtils.isCheckboxChanged(constructionServantBox, "ConstructionServant", args)
					|| hasFieldChanges()
					)
					confirmNeeded = true;
			}
		}
		if (!confirmNeeded)
		{
			return true;
		}
		else
		{
			// confirmWith checks whether the current `date` is locked. If it is, Yes opens the
			// adjustments screen with the deltas, No saves directly and Cancel does nothing. If it
			// is not locked, this returns true and the caller saves.
			return confirmWith(new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// isNewRecord is passed as force, so a new report adds its values without
					// subtracting anything.
					Intent newIntent = buildReturnIntent(ServiceDetailSave.this, args, isNewRecord);
					int pt = getServiceType();
					String suffix = ServiceDetailSave.getReportSuffix(pt);
					if ((suffix != null) && (pt != -1) && !otherCongregationBox.isChecked() && !constructionServantBox.isChecked())
					{
						//Adaugam valorile noi
						newIntent.putExtra("ReportCount" + suffix, newIntent.getIntExtra("ReportCount" +suffix, 0)+1);
						newIntent.putExtra("Placements" + suffix, placementsField.getValue() + newIntent.getIntExtra("Placements"+suffix, 0));
						newIntent.putExtra("Video" + suffix, videoField.getValue() + newIntent.getIntExtra("Video"+suffix, 0));
						newIntent.putExtra("Hours" + suffix, hoursField.getValue() + newIntent.getIntExtra("Hours"+suffix, 0));
						newIntent.putExtra("Minutes" + suffix, minutesField.getValue() + newIntent.getIntExtra("Minutes"+suffix, 0));
						newIntent.putExtra("ReturnVisits" + suffix, returnVisitsField.getValue() + newIntent.getIntExtra("ReturnVisits"+suffix, 0));
						newIntent.putExtra("BibleStudies" + suffix, bibleStudiesField.getValue() + newIntent.getIntExtra("BibleStudies"+suffix, 0));
						newIntent.putExtra("HasData", true);
					}
					// Request code 4 makes onActivityResult save the report once the adjustments
					// screen returns a positive result.
					startActivityForResult(newIntent, 4);
				}
			},
			new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					saveRecord();
				}
			});
		}
	}

	/**
	 * Cere confirmare daca luna raportului este deja inchisa
	 * @param yesListener
	 * @param noListener
	 * @return True if no confirmation is needed.
	 */
	public final boolean confirmWith(android.content.DialogInterface.OnClickListener yesListener,
			android.content.DialogInterface.OnClickListener noListener)
	{
		// Returns false after showing the dialog, so the save happens only in the dialog's
		// listeners.
		if (!getReportDb().isMonthLocked(date))
			return true;
		showConfirmDialog(this, date, yesListener, noListener);
		return false;
	}

	/**
	 * Notifica utilizatorul cum urmeaza sa se salveze raportul
	 * @param context
	 * @param date
	 * @param yesListener
	 * @param noListener
	 */
	public static void showConfirmDialog(Context context, CalendarDate date,
			android.content.DialogInterface.OnClickListener yesListener,
			android.content.DialogInterface.OnClickListener noListener) 
	{
		AlertDialog.Builder eb = new AlertDialog.Builder(context)
			.setTitle(R.string.calcServiceTitle)
			.setIcon(AppUtils.resolveThemeResourceId(context, R.attr.com_ic_warning))
			.setMessage(app.share.AppUtils.concatStringsWithNewline(
					context.getString(R.string.reportTempCaption, date.toDisplayString(context)), 
					context.getString(R.string.reportTempConfirm)))
			.setPositiveButton(R.string.yes, yesListener)
			.setNegativeButton(R.string.no, noListener)
			.setNeutralButton(android.R.string.cancel, null);
		eb.show();
	}

	/**
	 * Cere confirmare cand un publicator raporteaza 50 de ore sau mai mult
	 * @return True if the save can continue.
	 */
	public final boolean checkHoursLimit()
	{
		// Only the publisher type is checked. On confirmation the save continues through
		// confirmChanges like the menu path, and the method returns false so the caller does not
		// save a second time.
		if (publisherButton.isChecked() && hoursField.getValue() >= 50)
		{
			AppUtils.showConfirmDialog(this, 
								getString(R.string.calcServiceTitle), 
								app.share.AppUtils.concatStringsWithNewline(
									getString(R.string.reportWarnRows, hoursField.getValue()),
									getString(R.string.saveConfirm)
								), 
				new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (confirmChanges())
						{
							saveRecord();
						}
					}
				});
			return false;
		}
		else
			return true;
	}

	/**
	 * Gets the service reporting type with pioneer code reference
	 * @return
	 */
	public final int getServiceType()
	{
		// Returns 0 both for publisher and for no selection, which is why callers use
		// hasServiceSelected to tell the two apart.
		int type = 0;
		if (auxPioneerButton.isChecked())
			type = 1;
		else if (regPioneerButton.isChecked())
			type = 2;
		else if (specialPioneerButton.isChecked())
			type = 3;
		else if (irregularButton.isChecked())
			type = -1;
		return type;
	}

	/**
	 * Obtine codul de pionier din cererile publicatorului pentru luna raportului,
	 * altfel codul implicit al publicatorului
	 * @return
	 */
	public final int getPioneerCode()
	{
		int newPioneer = 0;
		PublisherDatabase db = getReportDb();
		CalendarDate date = this.date;
		long idPublisher = publisherId;
		// Looks up the pioneer code from an application row for the report month; 0 means there is
		// none, and the publisher's default is used instead.
		newPioneer = db.getIntWhere("applications", "Pioneer", db.buildPublisherCondition("applications", date, 1), 
				db.buildReportArgs(date, 1, idPublisher), 0);
		return ((newPioneer == 0) ? pioneerCode : newPioneer);
	}	
	
	/**
	 * Bifeaza butonul corespunzator tipului de serviciu
	 * @param selCode
	 * @return
	 */
	public final boolean selectServiceType(int selCode)
	{
		boolean retval = true;
		switch (selCode) {
		case 0:
			publisherButton.setChecked(true);
			break;
		case -1:
			irregularButton.setChecked(true);
			break;
		case 1:
			auxPioneerButton.setChecked(true);
			break;
		case 2:
			regPioneerButton.setChecked(true);
			break;
		case 3:
			specialPioneerButton.setChecked(true);
			break;
		default:
			// An unknown code leaves the current selection unchanged.
			retval = false;
			break;
		}
		return retval;
	}

	/**
	 * Salveaza raportul in baza de date si inchide ecranul
	 */
	public void saveRecord()
	{
		boolean success = false;

		try
		{
			PublisherDatabase db = getReportDb();	
			// The values are built once from the form and used in every branch below.
			ContentValues values = db.buildReportValues(date, hoursField.getValue(), minutesField.getValue(), 
					hoursLdcField.getValue(), placementsField.getValue(), videoField.getValue(), returnVisitsField.getValue(), 
					bibleStudiesField.getValue(), milesField.getValue(),	getServiceType(), 
					constructionServantBox.isChecked() ? 1 : 0, otherCongregationBox.isChecked() ? 1 : 0, notesField.getText().toString());
			if (isNewRecord)
			{
				// For a new temporary report, the month's existing report is looked up first, the
				// new one is inserted, and then the earlier one is deleted so the month keeps a
				// single report.
				if (isTemp)
				{
					long idTempRecord = -1;
					Bundle actData = PublisherLauncher.loadPublisherBundleByDate(publisherId, date, this);
					if (actData != null)
						idTempRecord = actData.getLong("_id");
					//Inseram raportul
					recordId = getReportDb().insertReport(values, publisherId);
					//Stergem raportul anterior al lunii
					if (idTempRecord != -1)
						getReportDb().deleteReport(idTempRecord, publisherId);
				}
				else
				{
					recordId = getReportDb().insertReport(values, publisherId);
				}
				// insertReport gives -1 when the insert fails.
				success = (recordId != -1);
			}
			else
			{
				if (isTemp)
				{
					success = getReportDb().updateById("reports_temp", values, recordId);
				}
				else
				{
					PublisherDatabase reports = getReportDb();
					// The publisher's status is refreshed only after a successful update of a
					// non-temporary report.
					if (reports.updateById("reports", values, recordId))
					{
						reports.updatePublisherStatus(publisherId, true, reports.db);
						success = true;
					}
				}
			}
		}
		catch (Exception e)
		{
			app.share.AppUtils.showExceptionToast(e, this);
		}
		if (success)
		{
			Intent finishResult = new Intent();
			finishResult.putExtra("_id", recordId);
			setResult(RESULT_OK, finishResult);
			finish();
		}
		else
			app.share.AppUtils.showInfoToast(this);	
	}
	
	/**
	 * Afiseaza valorile raportului lunii anterioare in dreptul campurilor
	 */
	public final void loadPreviousValues() 
	{
		Cursor previousReport = null;
		try
		{
			// Works on a copy so stepping back a month does not move the form's own date.
			CalendarDate prevDate = date.copy();
			prevDate.addMonths(-1);
			PublisherDatabase db = getReportDb();
			previousReport = db.queryPublisherReport(publisherId, prevDate);
			// A cursor still before its first row is treated as "no report last month".
			if ((previousReport != null) && !previousReport.isBeforeFirst())
			{
				hoursField.setPreviousValue(previousReport.getInt(previousReport.getColumnIndex("Hours")));
				minutesField.setPreviousValue(previousReport.getInt(previousReport.getColumnIndex("Minutes")));
				hoursLdcField.setPreviousValue(previousReport.getInt(previousReport.getColumnIndex("HoursLDC")));
				milesField.setPreviousValue(previousReport.getInt(previousReport.getColumnIndex("Miles")));
				placementsField.setPreviousValue(previousReport.getInt(previousReport.getColumnIndex("Placements")));
				videoField.setPreviousValue(previousReport.getInt(previousReport.getColumnIndex("Video")));
				returnVisitsField.setPreviousValue(previousReport.getInt(previousReport.getColumnIndex("ReturnVisits")));
				bibleStudiesField.setPreviousValue(previousReport.getInt(previousReport.getColumnIndex("BibleStudies")));
			}
			else
			{
				// Resetting the captions removes previous values left from another month when the
				// user switches months.
				hoursField.resetCaption();
				minutesField.resetCaption();
				hoursLdcField.resetCaption();
				milesField.resetCaption();
				placementsField.resetCaption();
				videoField.resetCaption();
				returnVisitsField.resetCaption();
				bibleStudiesField.resetCaption();
			}
		}
		catch (Exception e) 
		{
			app.share.AppUtils.showExceptionToast(e, this);
		}
		finally
		{
			if (previousReport != null)
				previousReport.close();
		}
	}
	
	/**
	 * Incarca datele publicatorului din bundle
	 * @param savedInstanceState
	 */
	public final void restoreFromState(Bundle savedInstanceState)
	{
		// The publisher bundle and onSaveInstanceState use the same keys, so this method serves
		// both first creation and recreation.
		if (savedInstanceState != null)
		{
			fullName = savedInstanceState.getString("FullName");
			pioneerCode =savedInstanceState.getInt("Pioneer");
			report15Increments = savedInstanceState.getInt("Report15Increments");
			constructionServant = savedInstanceState.getInt("ConstructionServant");
			TextView pubName = (TextView) findViewById(R.id.txtPublisher);
			pubName.setText(fullName);
			// This only shows the checkbox and never hides it.
			if (constructionServant == 1)
				constructionServantBox.setVisibility(View.VISIBLE);
		}
	}	
	
	/**
	 * Obtine baza de date unde lucram
	 * @return
	 */
	public final PublisherDatabase getReportDb() 
	{
		// The connection is opened on first use and reused until onDestroy closes it.
		if (reportDb == null)
		{
			reportDb = new PublisherDatabase(this, false);
			reportDb.open(5002);
		}
		return reportDb;
	}

	/**
	 * Updateaza textul credit
	 */
	public final void updateCreditText()
	{
		int credit = computeCredit(date, hoursField.getValue(), minutesField.getValue(), hoursLdcField.getValue());
		// Whole credit hours only; when there is no credit, the text is cleared and hidden.
		if (credit > 0)
		{
			creditText.setText(app.share.AppUtils.joinStrings(this, getString(R.string.creditCaptionMobile), String.valueOf(credit)));
			creditText.setVisibility(View.VISIBLE);
		}
		else
		{
			creditText.setText("");
			creditText.setVisibility(View.GONE);
		}
	}

	/**
	 * Ne asiguram ca cel putin un tip de serviciu a fost selectat
	 * @return
	 */
	public final boolean hasServiceSelected()
	{
		return irregularButton.isChecked() || publisherButton.isChecked() || auxPioneerButton.isChecked() 
				|| regPioneerButton.isChecked() || specialPioneerButton.isChecked();
	}

	/**
	 * Bifeaza tipul de serviciu potrivit codului de pionier
	 */
	public final void restoreServiceSelection() 
	{
		int selCode = getPioneerCode();
		// A pioneer code of 0 with no time entered clears the selection so the user must pick a
		// type; with time entered, it selects publisher.
		if ((selCode == 0) && (hoursField.getValue() == 0) && (minutesField.getValue() == 0))
			serviceGroup.clearCheck();
		else
			selectServiceType(selCode);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
		case R.id.com_menu_save:
			try
			{
				// checkHoursLimit and confirmChanges each return false when they showed a dialog,
				// and the save then happens from that dialog, so saveRecord runs here only when
				// neither asked anything.
				if (!validateInput())
				{
					app.share.AppUtils.showInfoToast(this);
				}
				else if (checkHoursLimit() && confirmChanges())
				{
					saveRecord();
				}
			}
			catch (Exception e)
			{
				app.share.AppUtils.showExceptionToast(e, this);
			}
			return true;
		case R.id.com_menu_cancel:
			handleBack();
			return true;
		case R.id.com_menu_delete:
		{
			String displayDate = date.toDisplayString(this);
			ServiceDetailConfirmListener listener = new ServiceDetailConfirmListener(this);
			AppUtils.showConfirmDialog(this, displayDate, 
						getString(R.string.lblDeleteReport), listener);
			return true;
		}
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Inchide ecranul, cerand confirmare daca s-au facut modificari.
	 * @return True if the screen was closed.
	 */
	public final boolean handleBack()
	{
		// The baseline for change detection is recomputed for a new report (default date and
		// pioneer code, both from the database) and read from the extras for an existing one.
		int initialPt = 0;
		int initialCs = 0;
		CalendarDate initialDate;
		if (isNewRecord)
		{
			initialDate = computeDefaultDate(args);
			initialPt = getPioneerCode();
			initialCs = constructionServant;
		}
		else
		{
			initialDate = new CalendarDate(args, "");
			initialPt = args.getInt("PioneerReport");
			initialCs = args.getInt("ConstructionServant");
		}
		// The screen counts as unchanged only if the counts, month, type, LDC hours, construction
		// flag and notes all match the baseline.
		boolean unchanged = !hasFieldChanges() && date.year == initialDate.year && date.month == initialDate.month && 
				(getServiceType() == initialPt) && (args.getInt("HoursLDC") == hoursLdcField.getValue()) && 
				((constructionServantBox.isChecked() ? 1 : 0) == initialCs) && !AppUtils.isTextChanged(notesField, "Notes", args);
		// With changes, the screen asks before leaving: Yes closes with RESULT_CANCELED, No keeps
		// it open, and the method returns false.
		if (!unchanged)
		{
			AlertDialog.Builder eb = new AlertDialog.Builder(this)
				.setTitle(getTitle())
				.setIcon(AppUtils.resolveThemeResourceId(this, R.attr.com_ic_warning))
				.setMessage(R.string.abandonMsg)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						setResult(RESULT_CANCELED);
						finish();
					}					
				})
				.setNegativeButton(R.string.no, null);
			eb.show();
			return false;
		}
		else
		{
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
	}
}
