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

import com.service.secretary.CardReportCongregationDetail;
import com.service.secretary.PublisherListActivity;
import com.service.secretary.R;

import app.dialogs.CalendarDate;
import app.dialogs.LoaderBase;
import app.dialogs.LoaderFragmentBase;

/**
 * Fragment that displays the congregation report totals using a group of cards
 */
public class CongregationDetailFragment extends LoaderFragmentBase implements LoaderManager.LoaderCallbacks {

  // filters
  public CalendarDate period;
  /**
   * Defaults to 1 and keeps that value when the restored state has no "Option".
   */
  public int option = 1;
  public long groupId;
  // cards
  public CardReportCongregationDetail publishersCard;
  public CardReportCongregationDetail pioneerAuxCard;
  public CardReportCongregationDetail pioneerRegCard;
  public CardReportCongregationDetail pioneerSpeCard;
  public CardReportCongregationDetail deafCard;

  /**
   * Period and option keep their current values when their keys are absent. groupId is always read
   * and becomes 0 when missing.
   */
  @Override
  public void restoreExtraState(Bundle state) {
    // settings
    if (state.containsKey("Day"))
      period = new CalendarDate(state, "");
    if (state.containsKey("Option"))
      option = state.getInt("Option");
    groupId = state.getLong("idGroup");
  }

  /**
   * Writes the keys that restoreExtraState and the CongregationDetailLoader constructor read.
   */
  @Override
  public void saveExtraState(Bundle state) {
    // save arguments
    period.saveToBundle(state, "");
    state.putInt("Option", option);
    state.putLong("idGroup", groupId);
  }

  /**
   * Load the group filter into the fragment
   *
   * @param newId
   */
  public void updateGroup(long newId, CalendarDate filter) {

    // check for a change in period or groups
    if (!period.isSameAs(filter) || groupId != newId) {
      period = filter.copy();
      groupId = newId;

      // trigger a reload of all groups
      restartLoader(createState());
    }
  }

  /**
   * Loads the report totals of all groups
   */
  public static final class CongregationDetailLoader extends LoaderBase {
    public final Context context;
    public final CalendarDate period;
    public final int option;
    public final long groupId;
    public PublisherDatabase.ReportGroups result;

    /**
     * Create the object
     */
    public CongregationDetailLoader(Context context, Bundle state) {
      super(context);

      this.context = context;
      result = null;

      // load period
      period = new CalendarDate(state, "");
      option = state.getInt("Option");
      groupId = state.getLong("idGroup");
    }

    /**
     * Load multiple reports
     */
    @Override
    public Object loadInBackground() {

      // Cached for this loader instance; a restart builds a fresh instance.
      if (result == null) {
        PublisherDatabase helper = new PublisherDatabase(context, true);
        try {
          helper.open(5002);

          result = helper.buildReportSet(period, option, groupId, false);
        } finally {
          helper.closeHelper();
        }
      }
      return result;
    }
  }

  /**
   * Create the loader
   */
  @Override
  public Loader<PublisherDatabase.ReportGroups> onCreateLoader(int id, Bundle state) {
    return new CongregationDetailLoader(context, state);
  }

  /**
   * Ignore
   */
  @Override
  public void onLoaderReset(Loader loader) {
    // ignore
  }

  /**
   * Report is finished loading
   */
  @Override
  public void onLoadFinished(Loader loader, Object result) {
    PublisherDatabase.ReportGroups data = (PublisherDatabase.ReportGroups) result;
    switch (loader.getId()) {
      case 0:
        // The five groups of the result map to the five cards in this order.
        publishersCard.showReport(data.publishers);
        pioneerAuxCard.showReport(data.auxiliaryPioneers);
        pioneerRegCard.showReport(data.regularPioneers);
        pioneerSpeCard.showReport(data.specialPioneers);
        deafCard.showReport(data.deafPublishers);
        break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    loaderCallbacks = this;
  }

  /**
   * Initialize the fragment's content and return the view.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {

    // inflate the fragment's layout
    View root = inflater.inflate(R.layout.main_fragment_detail, container, false);

    // get the cards
    publishersCard = (CardReportCongregationDetail) root.findViewById(R.id.ReportPublishers);
    pioneerAuxCard = (CardReportCongregationDetail) root.findViewById(R.id.ReportPioneerAux);
    pioneerRegCard = (CardReportCongregationDetail) root.findViewById(R.id.ReportPioneerReg);
    pioneerSpeCard = (CardReportCongregationDetail) root.findViewById(R.id.ReportPioneerSpe);
    deafCard = (CardReportCongregationDetail) root.findViewById(R.id.ReportDeaf);

    // assign click event
    // detect when user clicks on the assigned view
    publishersCard.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The four upper cards open the list in ListMode 1, with options 13 to 16 in order.
        openPublisherList(CongregationDetailFragment.this, 13);
      }
    });
    // detect when user clicks on the assigned view
    pioneerAuxCard.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        openPublisherList(CongregationDetailFragment.this, 14);
      }
    });
    // detect when user clicks on the assigned view
    pioneerRegCard.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        openPublisherList(CongregationDetailFragment.this, 15);
      }
    });
    // detect when user clicks on the assigned view
    pioneerSpeCard.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        openPublisherList(CongregationDetailFragment.this, 16);
      }
    });
    // detect when user clicks on the assigned view
    deafCard.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        CongregationDetailFragment fragment = CongregationDetailFragment.this;
        FragmentActivity activity = fragment.getActivity();
        Intent intent = new Intent(activity, PublisherListActivity.class);
        // The deaf card opens the list itself, with ListMode 0 and option 40, instead of going
        // through openPublisherList.
        intent.putExtra("ListMode", 0);
        intent.putExtra("Option", 40);
        fragment.period.addToIntent(intent);
        intent.putExtra("idGroup", fragment.groupId);
        // Uses the same request code 510 as openPublisherList.
        activity.startActivityForResult(intent, 510);
      }
    });

    // start the loader
    startLoader(createState());

    return root;
  }

  /**
   * Open the publisher list activity
   *
   * @param fragment fragment that opens the list
   * @param option list option to show
   */
  public static void openPublisherList(CongregationDetailFragment fragment, int option) {
    // Period and group travel in the intent so the list uses the same filter as these cards.
    FragmentActivity activity = fragment.getActivity();
    Intent intent = new Intent(activity, PublisherListActivity.class);
    intent.putExtra("ListMode", 1);
    intent.putExtra("Option", option);
    // date
    fragment.period.addToIntent(intent);
    intent.putExtra("idGroup", fragment.groupId);
    activity.startActivityForResult(intent, 510);
  }

}
