/*
 * Fragment showing a group's totals for one period: a totals card, an S-10 summary card, an
 * averages card and a combined bar and line chart. Its day, option and group id are kept across
 * state saves. A change through setGroup restarts the loader, whose TotalLoader builds a
 * ChartData2 off the main thread. onLoadFinished spreads that result over the four cards and also
 * asks a receiver in another package for territory counts through an ordered broadcast. Taps on
 * the cards open PublisherListActivity with a list mode, an option code and the current group id.
 */
package app.report;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.BaseDataSet;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.service.secretary.CardAttendanceGraph;
import com.service.secretary.CardAverage;
import com.service.secretary.CardGraphPublisher;
import com.service.secretary.CardGraphTotal;
import com.service.secretary.CardReportCongregationTotal;
import com.service.secretary.CardS10;
import com.service.secretary.PublisherListActivity;
import com.service.secretary.R;

import app.chart.ChartCard;
import app.dialogs.CalendarDate;
import app.dialogs.AppUtils;
import app.dialogs.LoaderBase;
import app.dialogs.LoaderFragmentBase;
import app.dialogs.TimeValuePair;

import java.util.ArrayList;
import java.util.List;

public class TotalFragment extends LoaderFragmentBase implements LoaderManager.LoaderCallbacks
{
  /**
   * Reads the period from the extras with an empty key prefix, plus "Option" and "idGroup". These
   * are the same keys saveExtraState writes.
   */
  public static final class TotalLoader extends LoaderBase
  {
    public final long groupId;
    public final Context context;
    public final CalendarDate day;
    public final int option;
    /**
     * Cached result, null until the first load. Later loadInBackground calls on the same loader
     * return it without opening the database again.
     */
    public PublisherDatabase.ChartData2 data;

    public TotalLoader(Context context, Bundle extras)
    {
      super(context);
      this.context = context;

      this.data = null;
      this.day = new CalendarDate(extras, "");
      this.option = extras.getInt("Option");
      this.groupId = extras.getLong("idGroup");
    }

    @Override
    public Object loadInBackground()
    {
      if (this.data == null)
      {
        PublisherDatabase database = new PublisherDatabase(this.context, true);
        try
        {
          database.open(5002);

          this.data = database.buildReport(this.day, this.option, this.groupId);
        }
        finally
        {
          // In finally, so the helper is closed even when buildReport throws. The exception is not
          // caught here and reaches the loader framework.
          database.closeHelper();
        }
      }

      return this.data;
    }
  }

  public CalendarDate day;
  public long groupId;

  public CardGraphTotal reportGraph;
  public CardAverage reportAverage;
  public CardReportCongregationTotal reportCongregationTotal;
  public CardS10 reportS10;
  /**
   * Default option when no saved state has an "Option" entry.
   */
  public int option = 1;

  /**
   * The day and option are replaced only when their keys are present. groupId is always read, and
   * a missing key gives Bundle's default of 0.
   */
  @Override
  public void restoreExtraState(Bundle state)
  {
    if (state.containsKey("Day"))
      this.day = new CalendarDate(state, "");

    if (state.containsKey("Option"))
      this.option = state.getInt("Option");
    this.groupId = state.getLong("idGroup");
  }

  @Override
  public void saveExtraState(Bundle state)
  {
    this.day.saveToBundle(state, "");
    state.putInt("Option", this.option);
    state.putLong("idGroup", this.groupId);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Set here, before onCreateView calls startLoader, so the base class has callbacks when the
    // first loader is created.
    loaderCallbacks = this;
  }

  /**
   * Restarts the loader only when the day or the group really changes, so repeated calls with the
   * same values don't query the database again. It keeps a copy of the date, not the caller's
   * object.
   */
  public void setGroup(long id, CalendarDate date)
  {
    if (!this.day.isSameAs(date) || this.groupId != id)
    {
      this.day = date.copy();
      this.groupId = id;

      restartLoader(createState());
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View rootView = inflater.inflate(R.layout.main_fragment_total, container, false);

    this.reportCongregationTotal = rootView.findViewById(R.id.ReportTotal);
    this.reportS10 = rootView.findViewById(R.id.ReportS10);
    this.reportGraph = rootView.findViewById(R.id.ReportGraph);
    this.reportAverage = rootView.findViewById(R.id.ReportAvg);

    this.reportCongregationTotal.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(final View v)
      {
        // Opens the list with option 10 for the fragment's current day.
        openPublisherList(TotalFragment.this, day, 10);
      }
    });

    this.reportS10.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // Uses the S-10 card's own date, not the fragment's day.
        openServiceList(reportS10.getDate());
      }
    });

    this.reportGraph.setOnClickDataListener(new ChartCard.OnClickDataListener()
    {
      @Override
      public void onDataClicked(View view, TimeValuePair data, int index)
      {
        // Maps the index reported by the chart: 0 gives option 14, 1 gives option 15, and any
        // other index gives 13. The list opens on the date of the tapped point.
        int option;
        switch (index)
        {
          default:
            option = 13;
            break;
          case 0:
            option = 14;
            break;
          case 1:
            option = 15;
            break;
        }

        openPublisherList(TotalFragment.this, data.first, option);
      }
    });

    startLoader(createState());

    return rootView;
  }

  /**
   * Opens the list in mode 1 with request code 510. The launch is made from the activity, so the
   * result is delivered to the activity, not to this fragment.
   */
  public static void openPublisherList(TotalFragment source, CalendarDate date, int option)
  {
    FragmentActivity activity = source.getActivity();
    Intent activityIntent = new Intent(activity, PublisherListActivity.class);
    activityIntent.putExtra("ListMode", 1);

    date.addToIntent(activityIntent);

    activityIntent.putExtra("Option", option);
    activityIntent.putExtra("idGroup", source.groupId);

    activity.startActivityForResult(activityIntent, 510);
  }

  /**
   * Opens the list in mode 7 with option 60. It uses the same request code 510 as
   * openPublisherList, so the request code alone can't tell the two results apart.
   */
  public void openServiceList(CalendarDate date)
  {
    FragmentActivity activity = getActivity();
    Intent activityIntent = new Intent(activity, PublisherListActivity.class);
    activityIntent.putExtra("ListMode", 7);

    date.addToIntent(activityIntent);

    activityIntent.putExtra("Option", 60);
    activityIntent.putExtra("idGroup", this.groupId);

    activity.startActivityForResult(activityIntent, 510);
  }

  @Override
  public Loader<PublisherDatabase.ChartData2> onCreateLoader(int id, Bundle extras)
  {
    // The loader id is ignored. The extras bundle is handed to TotalLoader as it is.
    return new TotalFragment.TotalLoader(this.context, extras);
  }

  @Override
  public void onLoadFinished(Loader loader, Object object)
  {
    PublisherDatabase.ChartData2 data = (PublisherDatabase.ChartData2)object;

    // Only loader id 0 is handled. Results from any other id are ignored.
    switch (loader.getId())
    {
      case 0:
      {
        PublisherDatabase.ServiceYear reportData = data.period;

        reportS10.reportData = reportData;
        // The card's reportData is assigned before this check, so a missing period also clears
        // what the card holds.
        if (reportData == null)
        {
          reportS10.setVisibility(View.GONE);
        }
        else
        {
          reportS10.setVisibility(View.VISIBLE);

          if (reportData.weekendAverage == null)
            reportS10.weekEndText.setVisibility(View.GONE);
          else
          {
            reportS10.weekEndText.setVisibility(View.VISIBLE);
            reportS10.weekEndText.setText(reportS10.formatText(R.string.report_end_week, reportData.weekendAverage));
          }

          if (reportData.midweekAverage == null)
            reportS10.midWeekText.setVisibility(View.GONE);
          else
          {
            reportS10.midWeekText.setVisibility(View.VISIBLE);
            reportS10.midWeekText.setText(reportS10.formatText(R.string.report_midweek, reportData.midweekAverage));
          }

          reportS10.activePublishersText.setText(reportS10.formatText(R.string.s10_publishers, reportData.activePublishers));
          reportS10.inactivePublishersText.setText(reportS10.formatText(R.string.s10_inactive, reportData.inactivePublishers));
          reportS10.reactivatedPublishersText.setText(reportS10.formatText(R.string.s10_reactivated, reportData.reactivatedPublishers));
          reportS10.deafPublishersText.setText(reportS10.formatText(R.string.s10_disabled, reportData.deafPublishers));
          reportS10.blindPublishersText.setText(reportS10.formatText(R.string.s10_return, reportData.blindPublishers));

          reportS10.notesText.setText(reportData.formatDate());
          // Replaces the text set on the line before.
          reportS10.notesText.setText(app.share.AppUtils.concatResourceString(reportS10.context, R.string.c64_title, reportData.formatDate()));

          // The territory lines start hidden. The ordered broadcast's final receiver,
          // TerritoryCountReceiver, gets the S-10 card to update when the broadcast completes.
          // Android calls that final receiver even when no other app receives the intent.
          reportS10.territoriesTotalText.setVisibility(View.GONE);
          reportS10.territoriesNotWorkedText.setVisibility(View.GONE);

          Intent intent = new Intent();
          intent.setClassName("com.servico.territorios", "com.servico.territorios.AlarmReceiver");
          intent.setAction("com.servico.territorios.S10");
          intent.putExtra("ServiceYear", reportS10.reportData.year);
          intent.setFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);

          reportS10.context.sendOrderedBroadcast(intent, null, new TerritoryCountReceiver(reportS10), null, -1, null, null);
        }
      }

      // Set before setTotals so the card shows the fragment's period text.
      data.totals.periodText = this.day.toDisplayString(this.context);
      CardReportCongregationTotal reportTotal = this.reportCongregationTotal;
      reportTotal.reportData = data;
      reportTotal.groupId = this.groupId;
      reportTotal.setTotals(data.totals);
      reportTotal.updateAverages(data.totals.getSummary());
      reportTotal.activeText.setVisibility(View.VISIBLE);
      reportTotal.activeText.setText(reportTotal.formatLabel(R.string.s10_publishers, data.publisherCount.intValue()));
      // Mirrors the text's visibility, which was set to VISIBLE just above.
      reportTotal.publishersIcon.setVisibility(reportTotal.activeText.getVisibility());
      reportTotal.refresh();
      reportTotal.detailsView.setVisibility(View.GONE);

      // Update average report
      this.reportAverage.showData(data.summary);

      // Show graph
      CardGraphTotal graph = this.reportGraph;
      // Kept on the card because the x-axis formatter below reads these labels.
      graph.date = data.labels;
      graph.index = data.totals.interval;
      graph.titleText.setText(2131624478);
      try
      {
        // Clears any highlight left from the previous data.
        graph.chart.highlightValues(null);
        int primaryColor = AppUtils.getColorCompat(graph.context, R.color.loc_colorTest1);
        int secondaryColor = AppUtils.getColorCompat(graph.context, R.color.loc_colorTest2);
        int lineColor = AppUtils.getColorCompat(graph.context, R.color.loc_accent2);
        ArrayList barSets = new ArrayList<>();
        List<BarEntry> primaryBars = data.primaryBars;
        // The graph is only shown when some series has more than one point
        int visibility;
        if (primaryBars != null && primaryBars.size() > 0)
        {
          BaseDataSet<BarEntry> barSet = new BarDataSet(data.primaryBars, graph.context.getString(2131624640));
          barSet.setColor(primaryColor);
          barSet.setValueTextColor(AppUtils.getColorCompat(graph.context, R.color.com_secundary_text_dark));
          barSet.setValueFormatter(new CardAttendanceGraph.BlankZeroFormatter());
          // Ten or more bars get smaller value text so the labels fit.
          if (data.primaryBars.size() < 10)
            barSet.setValueTextSize(7.0F);
          else
            barSet.setValueTextSize(6.0F);
          barSets.add(barSet);
          if (data.primaryBars.size() > 1)
            visibility = View.VISIBLE;
          else
            visibility = View.GONE;
        }
        else
          visibility = View.GONE;

        List<BarEntry> secondaryBars = data.secondaryBars;
        if (secondaryBars != null && secondaryBars.size() > 0)
        {
          BaseDataSet<BarEntry> barSet = new BarDataSet(data.secondaryBars, graph.context.getString(2131624417));
          barSet.setColor(secondaryColor);
          barSet.setValueTextColor(AppUtils.getColorCompat(graph.context, R.color.com_secundary_text_dark));
          barSet.setValueFormatter(new CardAttendanceGraph.BlankZeroFormatter());
          if (data.secondaryBars.size() < 10)
            barSet.setValueTextSize(7.0F);
          else
            barSet.setValueTextSize(6.0F);
          barSets.add(barSet);
          if (data.secondaryBars.size() > 1)
            visibility = View.VISIBLE;
        }

        List<Entry> lineEntries = data.lineEntries;
        LineDataSet lineSet;
        if (lineEntries != null && lineEntries.size() > 0)
        {
          lineSet = new LineDataSet(data.lineEntries, graph.context.getString(2131624414));
          lineSet.setColor(lineColor);
          lineSet.setLineWidth(2.0F);
          lineSet.setCircleColor(lineColor);
          lineSet.setCircleRadius(4.0F);
          lineSet.setFillColor(lineColor);
          lineSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
          lineSet.setDrawValues(true);
          lineSet.setValueTextSize(7.0F);
          lineSet.setValueTextColor(-5084672);
          lineSet.setValueFormatter(new CardAttendanceGraph.BlankZeroFormatter());
          lineSet.setAxisDependency(YAxis.AxisDependency.LEFT);
          if (data.lineEntries.size() > 1)
            visibility = View.VISIBLE;
        }
        else
          lineSet = null;

        BarData barData;
        if (barSets.size() > 0)
        {
          barData = new BarData(barSets);
          // Two bar sets are drawn side by side. Each group's width is (0.37 + 0.06) × 2 + 0.14 =
          // 1.0, so each group fills exactly one x unit. Starting at -0.5 centres each group on
          // its integer x value.
          if (barSets.size() > 1)
          {
            barData.setBarWidth(0.37F);
            barData.groupBars(-0.5F, 0.14F, 0.06F);
          }
        }
        else
          barData = null;

        if (visibility == View.VISIBLE)
        {
          CombinedData combinedData = new CombinedData();
          if (barData != null)
            combinedData.setData(barData);
          if (lineSet != null)
            combinedData.setData(new LineData(lineSet));
          graph.chart.setData(combinedData);

          // The legend is rearranged only the first time data is shown. The flag is set even when
          // there aren't three entries, so the reorder is not tried again on a later load.
          if (!graph.enabled)
          {
            graph.enabled = true;
            LegendEntry[] entries = graph.chart.getLegend().getEntries();
            // Move the first legend entry to the end, drawn as a circle
            if (entries.length == 3)
            {
              LegendEntry entry = entries[0];
              entry.form = Legend.LegendForm.CIRCLE;
              graph.chart.getLegend().setCustom(new LegendEntry[]{entries[1], entries[2], entry});
            }
          }

          // Rebuilt on each load because the date labels and the width check can change.
          graph.chart.getXAxis().setValueFormatter(new ChartCard.DateAxisFormatter(graph.context, graph.date, graph.overflowsWidth()));
          graph.chart.invalidate();
        }

        // Applied in both cases. When the result is GONE, the chart keeps the data from the
        // previous load.
        graph.setVisibility(visibility);
        // Resets any zoom or pan from earlier data.
        graph.chart.fitScreen();
      }
      catch (Exception ex)
      {
        // On an error the other cards keep what was already set above, and the chart keeps its
        // previous state.
        app.share.AppUtils.showError(ex, graph.context);
      }

      break;
    }
  }

  /**
   * Nothing is cleared on reset, so the cards keep showing the last loaded values.
   */
  @Override
  public void onLoaderReset(Loader objectLoader)
  {
  }
}
