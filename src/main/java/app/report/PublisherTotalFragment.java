/*
 * Shows one publisher's totals for a period in four cards: total, goal, average and a bar graph.
 * The publisher id, name, period and option are saved and restored under the same bundle keys that
 * PublisherTotalLoader reads, so a reload or a recreated fragment queries the same report.
 * onCreateView looks up the cards and starts the loader, and onLoadFinished fills every card from
 * the single ReportBundle that loader 0 returns. Taps on the graph are forwarded to the host
 * activity through OnReportClickListener, which onAttach requires the activity to implement.
 */
package app.report;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.service.secretary.CardAverage;
import com.service.secretary.CardGoal;
import com.service.secretary.CardGraphPublisher;
import com.service.secretary.CardReportPublisher;
import com.service.secretary.R;
import com.service.secretary.preferences.GeneralPreference;

import app.chart.ChartCard;
import app.dialogs.CalendarDate;
import app.dialogs.Duration;
import app.dialogs.LoaderBase;
import app.dialogs.LoaderFragmentBase;
import app.dialogs.TimeValuePair;
import app.dialogs.AppUtils;

import java.util.List;

/**
 * Display a single report filled with total fields
 */
public class PublisherTotalFragment extends LoaderFragmentBase implements LoaderManager.LoaderCallbacks {

  /**
   * No-op listener that keeps mListener non-null before attach and after detach, so graph taps in
   * those states are ignored.
   */
  public static OnReportClickListener EMPTY_LISTENER = new OnReportClickListener() {
    @Override
    public void onItemClicked(TimeValuePair item) {
    }
  };
  // activity attached to the fragment
  public OnReportClickListener mListener = EMPTY_LISTENER;
  // configuration
  public long mPublisherId;
  /**
   * Name, period and option are kept so saveExtraState can pass them back to the loader.
   */
  public String mFullName;
  public CalendarDate mPeriod;
  public int mOption;
  // cards
  public CardReportPublisher mTotalCard;
  /**
   * Set in onCreateView; onLoadFinished assumes all four are present.
   */
  public CardGraphPublisher mGraphCard;
  public CardGoal mGoalCard;
  public CardAverage mAverageCard;

  /**
   * Reads the same keys that saveExtraState writes and that the loader constructor reads.
   */
  @Override
  public void restoreExtraState(Bundle state) {
    // settings
    mPublisherId = state.getLong("idPublisher");
    mFullName = state.getString("FullName");
    mPeriod = new CalendarDate(state, "");
    mOption = state.getInt("Option");
  }

  /**
   * mPeriod must be set before this runs, since saveToBundle is called on it directly.
   */
  @Override
  public void saveExtraState(Bundle state) {
    // save arguments
    state.putLong("idPublisher", mPublisherId);
    state.putString("FullName", mFullName);
    mPeriod.saveToBundle(state, "");
    state.putInt("Option", mOption);
  }

  /**
   * Make sure the activity exposes the listener to this fragment
   */
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // check for the activity
    if (!(activity instanceof OnReportClickListener)) {
      // Attaching to a host that does not implement the callback fails at once rather than at the
      // first graph tap.
      throw new IllegalStateException("Activity must implement fragment's callbacks.");
    }
    mListener = (OnReportClickListener) activity;
  }

  /**
   * Disconnect from the fragment
   */
  @Override
  public void onDetach() {
    super.onDetach();
    // Restores the no-op listener so a late chart callback does not reach the detached activity.
    mListener = EMPTY_LISTENER;
  }

  /**
   * A report is finished loading
   */
  @Override
  public void onLoadFinished(Loader loader, Object result) {
    // Only loader id 0 is handled; the result is cast to ReportBundle without a check.
    PublisherDatabase.ReportBundle data = (PublisherDatabase.ReportBundle) result;
    switch (loader.getId()) {
      case 0:
        // total card
        CardReportPublisher totalCard = mTotalCard;
        // The goal and stats are assigned before bind, and the time text is set after bind from
        // the card's accumulator total.
        totalCard.primaryReport = data.goal;
        totalCard.secondaryReport = data.stats;
        totalCard.bind(data.report, GeneralPreference.getPrefDistance(totalCard.context));
        totalCard.timeText.setText(totalCard.accumulator.total.format(totalCard.context));

        // goal card
        CardGoal goalCard = mGoalCard;
        goalCard.goalData = data.goal;
        // The goal card is shown only for an active goal; otherwise the whole card is hidden and
        // none of the lines below run.
        if (data.goal.isActive()) {
          goalCard.setVisibility(View.VISIBLE);
          goalCard.goalText.setText(data.goal.target.format(goalCard.context));
          // These text views are looked up again on every load.
          goalCard.dueHoursText = (TextView) goalCard.findViewById(R.id.txtDueHours);
          goalCard.dueDaysText = (TextView) goalCard.findViewById(R.id.txtDueDays);
          goalCard.dueMonthsText = (TextView) goalCard.findViewById(R.id.txtDueMonths);
          goalCard.dueAverageMonthText = (TextView) goalCard.findViewById(R.id.txtDueAverageMonth);
          goalCard.creditHoursText = (TextView) goalCard.findViewById(R.id.txtCreditHours);
          goalCard.dueHoursText.setText(goalCard.formatLabel(2131624496, data.goal.due.format(goalCard.context)));

          int months = data.goal.months;
          int monthsVisibility;
          // The months line appears only for more than one month; for example, months 3 shows the
          // two labels followed by " 3", while 0 or 1 hides it.
          if (months > 1) {
            goalCard.dueMonthsText.setText(goalCard.context.getString(2131624498)
                    + goalCard.context.getString(2131624318) + " " + months);
            monthsVisibility = View.VISIBLE;
          } else {
            monthsVisibility = View.GONE;
          }

          Duration monthlyAverage = data.goal.monthlyAverage;
          int averageVisibility;
          // A null monthly average hides that line.
          if (monthlyAverage != null) {
            goalCard.dueAverageMonthText.setText(goalCard.formatLabel(2131624495, monthlyAverage.format(goalCard.context)));
            averageVisibility = View.VISIBLE;
          } else {
            averageVisibility = View.GONE;
          }

          Duration credit = data.goal.credit;
          int creditVisibility;
          // A null or zero credit hides the credit line.
          if (credit != null && !credit.isZero()) {
            goalCard.creditHoursText.setText(goalCard.formatLabel(2131624488, data.goal.credit.format(goalCard.context)));
            creditVisibility = View.VISIBLE;
          } else {
            creditVisibility = View.GONE;
          }

          Duration balance = data.goal.balance;
          int balanceVisibility;
          if (balance != null) {
            // The sign of the balance chooses between two labels, and a null balance hides the
            // line.
            goalCard.advanceTimeText.setText(goalCard.formatLabel(balance.isNegative() ? 2131624683 : 2131624682,
                    data.goal.balance.format(goalCard.context)));
            balanceVisibility = View.VISIBLE;
          } else {
            balanceVisibility = View.GONE;
          }

          goalCard.creditHoursText.setVisibility(creditVisibility);
          // The due-days line is always hidden here.
          goalCard.dueDaysText.setVisibility(View.GONE);
          goalCard.dueMonthsText.setVisibility(monthsVisibility);
          goalCard.dueAverageMonthText.setVisibility(averageVisibility);
          goalCard.advanceTimeText.setVisibility(balanceVisibility);

          goalCard.timeText.setText(PublisherLauncher.getStatusLabel(data.goal.status, -1, null, goalCard.context));
          CardGoal.applyStatusColor(goalCard.timeText, data.goal.status, goalCard.context);
          goalCard.notesText.setText(null);
          goalCard.notesText.setVisibility(app.share.AppUtils.isNullOrEmpty(null) ? View.GONE : View.VISIBLE);
        } else {
          goalCard.setVisibility(View.GONE);
        }

        // average card
        mAverageCard.showData(data.stats);

        // graph card
        CardGraphPublisher graphCard = mGraphCard;
        // The first month becomes the graph's start date for the axis labels, and the report's
        // period type becomes its index.
        graphCard.date = data.firstMonth;
        graphCard.index = data.report.periodType;
        try {
          int graphVisibility = View.GONE;
          // Passing null clears any highlight left over from an earlier load.
          graphCard.chart.highlightValues(null);
          List<BarEntry> entries = data.entries;
          // At least two entries are needed to draw the graph; with fewer, it stays hidden.
          if (entries != null && entries.size() > 1) {
            BarDataSet set = new BarDataSet(data.entries, graphCard.context.getString(R.string.hours_label));
            set.setColor(AppUtils.getAccentColor(graphCard.context));
            set.setValueTextColor(AppUtils.getColorCompat(graphCard.context, R.color.com_secundary_text_dark));
            set.setValueFormatter(new CardGraphPublisher.DurationFormatter(graphCard.context));
            // smaller labels when there are more bars
            int size = data.entries.size();
            // Value labels shrink as bars are added: 9 bars use 7.0, 15 use 6.0, and 25 use 5.0.
            if (size < 10) {
              set.setValueTextSize(7.0F);
            } else if (size < 20) {
              set.setValueTextSize(6.0F);
            } else {
              set.setValueTextSize(5.0F);
            }
            graphCard.chart.setData(new BarData(set));
            graphCard.chart.getXAxis().setValueFormatter(
                    new ChartCard.DateAxisFormatter(graphCard.context, graphCard.date, graphCard.overflowsWidth()));
            graphCard.chart.invalidate();
            graphVisibility = View.VISIBLE;
          }
          graphCard.setVisibility(graphVisibility);
          // fitScreen resets any zoom left from the previous data.
          graphCard.chart.fitScreen();
        } catch (Exception error) {
          // An error in the graph is shown to the user; the other cards have already been filled
          // by this point.
          app.share.AppUtils.showError(error, graphCard.context);
        }
        break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Set in onCreate, which runs before onCreateView starts the loader.
    loaderCallbacks = this;
  }

  /**
   * Initialize the fragment's content
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // inflate the fragment's layout
    View root = inflater.inflate(R.layout.publisher_fragment_total, container, false);

    // get the views
    mTotalCard = (CardReportPublisher) root.findViewById(R.id.ReportTotal);
    mGoalCard = (CardGoal) root.findViewById(R.id.ReportGoal);
    mGraphCard = (CardGraphPublisher) root.findViewById(R.id.ReportGraph);
    mAverageCard = (CardAverage) root.findViewById(R.id.ReportAvg);

    // detect when user clicks on chart
    mGraphCard.setOnClickDataListener(new ChartCard.OnClickDataListener() {
      @Override
      public void onDataClicked(View view, TimeValuePair item, int index) {
        // Goes to the host activity, or to the no-op listener when detached.
        mListener.onItemClicked(item);
      }
    });
    // start the initial load
    startLoader(createState());

    return root;
  }

  /**
   * Loads the totals of a single publisher.
   */
  public static final class PublisherTotalLoader extends LoaderBase {

    public Context context;

    public PublisherDatabase.ReportBundle result;
    public long publisherId;
    public String fullName;
    public CalendarDate period;
    public int option;

    /**
     * Reads the bundle produced from the fragment's state, using the keys written by
     * saveExtraState.
     */
    public PublisherTotalLoader(Context context, Bundle state) {
      super(context);
      this.context = context;

      result = null;

      publisherId = state.getLong("idPublisher");
      fullName = state.getString("FullName");
      period = new CalendarDate(state, "");
      option = state.getInt("Option");
    }

    @Override
    public Object loadInBackground() {
      // The result is cached on the loader, so repeated loads return the same bundle without
      // querying again.
      if (result == null) {
        PublisherDatabase helper = new PublisherDatabase(context, true);
        try {
          helper.open(5002);

          result = helper.buildReport(publisherId, fullName, period, option);
        } finally {
          // The helper is closed even if buildReport throws.
          helper.closeHelper();
        }
      }
      return result;
    }
  }

  @Override
  public Loader<PublisherDatabase.ReportBundle> onCreateLoader(int id, Bundle state) {
    // A new loader is built from the bundle each time the loader is created.
    return new PublisherTotalLoader(context, state);
  }

  /**
   * Nothing to show
   */
  @Override
  public void onLoaderReset(Loader loader) {
  }

  /**
   * The host activity implements this to receive the graph item the user tapped.
   */
  public interface OnReportClickListener {
    void onItemClicked(TimeValuePair item);
  }

}
