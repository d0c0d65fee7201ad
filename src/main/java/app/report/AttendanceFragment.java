/*
 * Shows attendance for a period as a summary card and a bar chart, loading the data off the main
 * thread through a loader. onCreateView inflates both cards, sends their clicks to the host
 * activity's AttendanceCallbacks and starts the loader. onCreateLoader opens one shared
 * PublisherDatabase, AttendanceLoader asks it for a period summary, and onLoadFinished fills the
 * card and rebuilds the chart from the midweek and weekend entries. The group, period and option
 * survive recreation through saveExtraState and restoreExtraState, and onDestroy closes the
 * database.
 */
package app.report;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.service.secretary.CardAttendance;
import com.service.secretary.CardAttendanceGraph;
import com.service.secretary.R;

import app.chart.ChartCard;
import app.dialogs.CalendarDate;
import app.dialogs.LoaderBase;
import app.dialogs.LoaderFragmentBase;
import app.dialogs.TimeValuePair;
import app.dialogs.AppUtils;
import app.image.DrawerAdapter.DrawerItem;

import java.util.ArrayList;

public class AttendanceFragment extends LoaderFragmentBase
        implements LoaderManager.LoaderCallbacks {

	/**
	 * Contract the host activity must implement; onAttach throws if the activity does not
	 * implement it.
	 */
	public interface AttendanceCallbacks {
		public void onCardClick();

		public void onDataPointClick(TimeValuePair attendance);
	}

	/**
	 * Background loader that reads the group, period and option from the loader's argument bundle
	 * and asks the database for a summary of that period.
	 */
	public static final class AttendanceLoader extends LoaderBase {

		public CalendarDate period;
		public PublisherDatabase service;
		public PublisherDatabase.ChartData result;
		public DrawerItem params;
		public int option;

		public AttendanceLoader(Context context, PublisherDatabase service, Bundle param) {
			super(context);
			this.service = service;
			this.result = null;
			this.params = new DrawerItem(param);
			this.period = new CalendarDate(param, "");
			this.option = param.getInt("Option");
		}

		@Override
		public Object loadInBackground() {
			// The summary is computed on the first load only and kept in result, so later calls on
			// the same loader return the same object without querying again.
			if (result == null) {
				result = this.service.buildPeriodSummary(this.params, this.period, option);
			}
			return result;
		}
	}

	/**
	 * Empty implementation used before attach and after detach, so the click listeners can always
	 * call callbacks without a null check.
	 */
	public static AttendanceCallbacks NO_OP_CALLBACKS = new AttendanceCallbacks() {
		@Override
		public void onCardClick() {
		}

		@Override
		public void onDataPointClick(TimeValuePair entry) {
		}
	};
	public PublisherDatabase service;
	public CalendarDate period;
	public DrawerItem group;
	public CardAttendance reportCard;
	public CardAttendanceGraph graphCard;
	public int option;
	public AttendanceCallbacks callbacks = NO_OP_CALLBACKS;

	@Override
	public void restoreExtraState(Bundle savedInstanceState) {
		group = new DrawerItem(savedInstanceState);
		// Period and option are overwritten only when their keys are present, so a bundle without
		// them keeps the current values.
		if (savedInstanceState.containsKey("Day")) {
			period = new CalendarDate(savedInstanceState, "");
		}
		if (savedInstanceState.containsKey("Option")) {
			option = savedInstanceState.getInt("Option");
		}
	}

	@Override
	public void saveExtraState(Bundle outState) {
		DrawerItem selectedGroup = this.group;
		// Requires group and period to be set; the option goes under the same Option key that
		// restoreExtraState and AttendanceLoader read.
		outState.putInt("idGroup", selectedGroup.groupId);
		outState.putString("GroupDesc", selectedGroup.title);
		this.period.saveToBundle(outState, "");
		outState.putInt("Option", option);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof AttendanceCallbacks)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
		this.callbacks = (AttendanceCallbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		this.callbacks = NO_OP_CALLBACKS;
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		PublisherDatabase.ChartData result = (PublisherDatabase.ChartData) data;
		// Only loader id 0 is handled, and results from any other id are ignored.
		if (loader.getId() == 0) {
			reportCard.showData(result);
			CardAttendanceGraph graph = graphCard;
			// The date axis formatter built below starts counting from this month.
			graph.date = result.firstMonth;
			graph.index = result.periodOption;
			try {
				// Clears any bar highlight left over from the previous data.
				graph.chart.highlightValues(null);
				ArrayList<IBarDataSet> dataSets = new ArrayList<>();
				if (result.midweekEntries != null && result.midweekEntries.size() > 0) {
					BarDataSet dataSet = new BarDataSet(result.midweekEntries, graph.context.getString(2131624525));
					dataSet.setColor(AppUtils.getColorCompat(graph.context, R.color.loc_meeting_midweek));
					dataSet.setValueTextColor(AppUtils.getColorCompat(graph.context, R.color.com_secundary_text_dark));
					dataSet.setValueFormatter(new CardAttendanceGraph.BlankZeroFormatter());
					// Value labels use size 7 below 10 bars and size 6 from 10 bars up, so 4 bars
					// get size 7 and 12 bars get size 6.
					if (result.midweekEntries.size() < 10) {
						dataSet.setValueTextSize(7);
					} else {
						dataSet.setValueTextSize(6);
					}
					dataSets.add(dataSet);
				}
				if (result.weekendEntries != null && result.weekendEntries.size() > 0) {
					BarDataSet dataSet = new BarDataSet(result.weekendEntries, graph.context.getString(2131624526));
					dataSet.setColor(AppUtils.getColorCompat(graph.context, R.color.loc_meeting_weekend));
					dataSet.setValueTextColor(AppUtils.getColorCompat(graph.context, R.color.com_secundary_text_dark));
					dataSet.setValueFormatter(new CardAttendanceGraph.BlankZeroFormatter());
					if (result.weekendEntries.size() < 10) {
						dataSet.setValueTextSize(7);
					} else {
						dataSet.setValueTextSize(6);
					}
					dataSets.add(dataSet);
				}
				BarData updatedData = null;
				if (dataSets.size() > 0) {
					updatedData = new BarData(dataSets);
					// When both series are present, bars are paired at each x value. With bar
					// width 0.42, group space 0.16 and bar space 0, each group spans 0.42 × 2 +
					// 0.16 = 1.0, so groups starting at -0.5 line up one per x unit.
					if (dataSets.size() > 1) {
						updatedData.setBarWidth(0.42f);
						updatedData.groupBars(-0.5f, 0.16f, 0);
					}
					graph.chart.setData(updatedData);
					graph.chart.getXAxis().setValueFormatter(new ChartCard.DateAxisFormatter(graph.context,
							graph.date, graph.overflowsWidth()));
					graph.chart.invalidate();
					graph.setVisibility(View.VISIBLE);
				} else {
					graph.setVisibility(View.GONE);
				}
				// Resets any zoom so the new data is shown in full.
				graph.chart.fitScreen();
			} catch (Exception error) {
				app.share.AppUtils.showError(error, graph.context);
			}
		}
	}

	@Override
	public Loader<PublisherDatabase.ChartData> onCreateLoader(int id, Bundle args) {
		// The database is opened on the first loader creation and reused by later loaders until
		// onDestroy closes it.
		if (service == null) {
			service = new PublisherDatabase(context, true);
			service.open(5002);
		}
		return new AttendanceLoader(context, service, args);
	}

	@Override
	public void onLoaderReset(Loader loader) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this fragment as the loader callbacks held by LoaderFragmentBase.
		this.loaderCallbacks = this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.attendance_total_fragment, container, false);
		reportCard = (CardAttendance) view.findViewById(R.id.ReportAttendance);
		graphCard = (CardAttendanceGraph) view.findViewById(R.id.GraphAttendance);

		reportCard.setOnClickCardListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Goes through callbacks, so a detached fragment calls the empty implementation
				// instead of the old activity.
				callbacks.onCardClick();
			}
		});
		graphCard.setOnClickDataListener(new ChartCard.OnClickDataListener() {
			@Override
			public void onDataClicked(View view, TimeValuePair dataPoint, int brushIndex) {
				callbacks.onDataPointClick(dataPoint);
			}
		});
		startLoader(createState());
		return view;
	}

	@Override
	public void onDestroy() {
		// Closes the shared database and clears the field, so a later onCreateLoader opens a new
		// one.
		if (service != null) {
			service.closeHelper();
			service = null;
		}
		super.onDestroy();
	}
}
