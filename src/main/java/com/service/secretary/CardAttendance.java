/*
 * Inflates an attendance card and fills its text views from the ChartData record passed to
 * showData. The constructor looks up every view and reads the second-attendance preference once.
 * When that preference is on, the second-attendance rows stay shown; when it is off, showData
 * shows or hides them for each record. Taps on the hall-meeting label go to the listener set
 * through setOnClickCardListener. The share button lists options keyed by label resource id, and a
 * chosen option reaches performShare, which exports using the activity and the record last passed
 * to showData.
 */
package com.service.secretary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dialogs.AppUtils;
import app.image.DrawerAdapter;
import app.export.FileExporter;
import app.report.export.ReportExporter;
import app.report.AttendanceFragment2;
import app.report.ShareOptionListener;
import app.report.PublisherDatabase;
import app.report.AccumulatorCardView;

import com.service.secretary.preferences.GeneralPreference;

import java.util.ArrayList;

/**
 * Card for one PublisherDatabase.ChartData: mid-week and weekend meeting counts, attendance
 * and averages, optional second-attendance rows, and a share menu.
 */
public class CardAttendance extends LinearLayout {
	/**
	 * The record last passed to showData; performShare reads its group, period and reportType, so
	 * showData must have run with a non-null record before sharing.
	 */
	public PublisherDatabase.ChartData data;
	public Context context;
	/**
	 * Stays null until setOnClickCardListener is called, and until then taps on the hall label are
	 * ignored.
	 */
	public View.OnClickListener cardClickListener = null;

	public TextView hallMeetingText;
	public TextView meetingsMidWeekText;
	public TextView attendanceMidWeekText;
	public TextView averageMidWeekText;
	public TextView attendance2MidWeekText;
	public TextView average2MidWeekText;
	
	public TextView meetingsWeekEndText;
	public TextView attendanceWeekEndText;
	public TextView averageWeekEndText;
	public TextView attendance2WeekEndText;
	public TextView average2WeekEndText;
	public Button shareButton;
	/**
	 * Read once in the constructor, so a later change to the preference is not seen by an existing
	 * card.
	 */
	public boolean attendance2Enabled;
	public String attendance2Title;

    public static final int DEFAULT_INDEX = 0;
	
	public CardAttendance(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
        // The cast requires the context to be an Activity, and any other Context throws
        // ClassCastException here; performShare hands this activity to the exporters.
        activity = (Activity) context;

		// Passing true attaches the inflated children to this layout, so the findViewById calls
		// below find them.
		LayoutInflater.from(context).inflate(R.layout.attendance_card, this, true);
		
		hallMeetingText = findViewById(R.id.txtHallMeeting);
        // The listener receives the card itself rather than the tapped TextView, so it can read
        // the card's data field.
        hallMeetingText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cardClickListener != null) {
                    cardClickListener.onClick(CardAttendance.this);
                }
            }
        });
		
		meetingsMidWeekText = findViewById(R.id.txtMeetingsMidWeek);
		attendanceMidWeekText = findViewById(R.id.txtAttendanceMidWeek);
		averageMidWeekText = findViewById(R.id.txtAverageMidWeek);
		attendance2MidWeekText = findViewById(R.id.txtAttendance2MidWeek);
		average2MidWeekText = findViewById(R.id.txtAverage2MidWeek);
		
		meetingsWeekEndText = findViewById(R.id.txtMeetingsWeekEnd);
		attendanceWeekEndText = findViewById(R.id.txtAttendanceWeekEnd);
		averageWeekEndText = findViewById(R.id.txtAverageWeekEnd);
		attendance2WeekEndText = findViewById(R.id.txtAttendance2WeekEnd);
		average2WeekEndText = findViewById(R.id.txtAverage2WeekEnd);
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		attendance2Enabled = GeneralPreference.getAttendance2Enabled(preferences);
		attendance2Title = GeneralPreference.getAttendance2Title(context);
		// Placeholder text; showData replaces both labels with the title joined to the matching
		// sum.
		attendance2WeekEndText.setText(attendance2Title);
		attendance2MidWeekText.setText(attendance2Title);

		// With the preference on, the rows are made visible here and showData never hides them;
		// with it off, showData alone decides their visibility.
		if (attendance2Enabled) {
            setAttendanceWeekEndVisible(VISIBLE);
            setAttendanceMidWeekVisible(VISIBLE);
		}

		shareButton = findViewById(R.id.btnShare);
		shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each ListItem pairs a label resource id, which performShare also uses as the
                // option's key, with its display text.
                ArrayList<AppUtils.ListItem> items = new ArrayList<>();

                items.add(new AppUtils.ListItem(2131624521, context.getString(2131624500)));
                // The extra option is offered only when the record's reportType is 1.
                if (data.reportType == 1) {
                    items.add(new AppUtils.ListItem(2131624445, context.getString(2131624500)));
                }
                items.add(new AppUtils.ListItem(2131624447, context.getString(2131624551)));
                if (items.size() == 1) {
                    performShare(items.get(0).labelResId);
                } else {
                    // ShareOptionListener receives the same list so that it can map the tapped row
                    // back to its item.
                    new AlertDialog.Builder(context).setTitle(shareButton.getText()).setIcon(R.drawable.ic_share_grey400_24dp)
                        .setAdapter(AppUtils.createListAdapter(context, items), new ShareOptionListener(CardAttendance.this, items))
                        .setCancelable(true).setNegativeButton(android.R.string.cancel, null).show();
                }
            }
        });
	}
	
	/**
	 * The second-attendance weekend label and its average always change visibility together.
	 */
	private void setAttendanceWeekEndVisible(int visible) {
		attendance2WeekEndText.setVisibility(visible);
		average2WeekEndText.setVisibility(visible);
	}
	
	private void setAttendanceMidWeekVisible(int visible) {
		attendance2MidWeekText.setVisibility(visible);
		average2MidWeekText.setVisibility(visible);
	}
	
	public final String formatCount(int id, int n) {
		return AccumulatorCardView.formatIntLabel(context, id, n);
	}
	
	/**
	 * A null average means there is no value to show, so the label is joined to two spaces instead
	 * of a number and the row keeps its label with a blank value.
	 */
	public final String formatOptionalCount(int id, Integer n) {
		if (n == null)
			return AccumulatorCardView.joinLabel(context, context.getString(id), "  ");
		
		return formatCount(id, n.intValue());
	}

    public Activity activity;

    /**
     * The card becomes visible even when b is null, and in that case the views keep whatever they
     * last showed.
     */
    public void showData(PublisherDatabase.ChartData b){
		data = b;
        setVisibility(VISIBLE);
		if (data != null) {
			DrawerAdapter.DrawerItem group = data.group;
			// Group id 0 hides the hall label, and any other group shows that group's title.
			if (group.groupId == 0) {
				hallMeetingText.setVisibility(View.GONE);
			} else {
				hallMeetingText.setText(group.title);
				hallMeetingText.setVisibility(View.VISIBLE);
			}

			meetingsMidWeekText.setText(formatCount(2131624527, data.midweekMeetings.count));
			attendanceMidWeekText.setText(formatCount(2131624475, data.midweekMeetings.sumFirst()));
			averageMidWeekText.setText(formatOptionalCount(2131624659, data.midweekMeetings.averageFirst()));
			meetingsWeekEndText.setText(formatCount(2131624527, data.weekendMeetings.count));
			attendanceWeekEndText.setText(formatCount(2131624475, data.weekendMeetings.sumFirst()));
			averageWeekEndText.setText(formatOptionalCount(2131624659, data.weekendMeetings.averageFirst()));
			// The second-attendance sums are printed as the title joined to the plain number
			// rather than through formatCount.
			attendance2WeekEndText.setText(AccumulatorCardView.joinLabel(context, attendance2Title, String.valueOf(data.weekendMeetings.sumSecond())));
			average2WeekEndText.setText(formatOptionalCount(2131624659, data.weekendMeetings.averageSecond()));

			attendance2MidWeekText.setText(AccumulatorCardView.joinLabel(context, attendance2Title, String.valueOf(data.midweekMeetings.sumSecond())));
			average2MidWeekText.setText(formatOptionalCount(2131624659, data.midweekMeetings.averageSecond()));

			// Without the preference, the second attendance rows show only when they hold data
			if(!attendance2Enabled){
				// For example, a weekend second sum of 0 hides both weekend second rows, and a sum
				// of 12 shows them.
				if(data.weekendMeetings.sumSecond() > 0)
					setAttendanceWeekEndVisible(VISIBLE);
				else
					setAttendanceWeekEndVisible(GONE);

				if(data.midweekMeetings.sumSecond() > 0)
					setAttendanceMidWeekVisible(VISIBLE);
				else
					setAttendanceMidWeekVisible(GONE);
			}
		}
	}

    public void setOnClickCardListener(View.OnClickListener clickListener) {
        this.cardClickListener = clickListener;
    }

	  /**
	   * n is the label resource id of the chosen item. An id that matches no case does nothing,
	   * and each branch uses Export mode with the activity, group and period.
	   */
	  public final void performShare(int n) {
        FileExporter.ExportCallback mode = FileExporter.ExportCallback.Export;

        // Share options are identified by their string resource ids
        switch (n) {
            case 2131624447:
                ReportExporter.shareExport(mode, activity, data.group, data.period);
                break;

            case 2131624521:
                AttendanceFragment2.exportInBackground(mode, activity, data.group, data.period, data.reportType, true);
                break;

            case 2131624445:
                AttendanceFragment2.shareAttendance(mode, activity, data.group, data.period, data.reportType);
                break;
        }
    }
}
