/*
 * Spinner listener that opens the group input dialog when the entry with id -2 is picked, then
 * changes the spinner selection; any other pick is ignored.
 */
package app.report;

import android.view.View;
import android.widget.AdapterView;

import app.dialogs.AppUtils;

import com.service.secretary.PublisherSaveActivity;

public class GroupSelectionListener implements AdapterView.OnItemSelectedListener 
{
	public final PublisherSaveActivity activity;

	public GroupSelectionListener(PublisherSaveActivity activity) 
	{
		this.activity = activity;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
	{
		// The dialog is given empty starting text and the same -2 id.
		if (id == -2L) {
			AppUtils.showGroupInputDialog(
					"", -2L, activity, 
					activity.getString(2131624053), activity);			
			activity.groupSpinner.setSelection(-1);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) { }
}
