package app.report;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.service.secretary.PublisherListActivity;

/**
 * Forwards popup menu clicks to the list activity
 */
public class PublisherMenuItemListener implements PopupMenu.OnMenuItemClickListener {

  /**
   * Sends popup clicks to onContextItemSelected so both menus share one handler; its return value
   * passes through.
   */
  public final PublisherListActivity activity;

  /**
   * Initialize the object
   */
  public PublisherMenuItemListener(PublisherListActivity activity) {
    super();

    this.activity = activity;
  }

  @Override
  public boolean onMenuItemClick(MenuItem item) {
    // forward the menu selection to the list activity
    return activity.onContextItemSelected(item);
  }
}
