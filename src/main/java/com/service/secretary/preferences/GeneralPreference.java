/*
 * Drives the general settings screen and offers static readers for the values it keeps in the
 * default shared preferences. LoadPreferences, called from both constructors, binds the distance
 * unit popup menu, the publisher groups dialog, the editable reminder message and the second
 * attendance title checkbox, and fills each summary on load and after a change. The groups dialog
 * can start a publisher list for result with request code 1016, and onActivityResult passes that
 * result to PublisherLauncher. Writes go through the inherited saveSettings, while the static
 * getters apply their own defaults.
 */
package com.service.secretary.preferences;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import app.dialogs.AppUtils;
import app.image.BaseDatabase;
import app.report.PublisherDatabase;
import app.report.PublisherLauncher;

import com.service.common.preferences.PreferenceBase;
import com.service.common.preferences.SimpleMenuPreference;
import com.service.secretary.PublisherListActivity;
import com.service.secretary.R;

public class GeneralPreference extends PreferenceBase{
	private static final String KEY_prefAttendance2 = "prefAttendance2";
	private static final String KEY_prefAttendance2Title = "prefAttendance2Title";
	private static final String KEY_prefDistance = "prefDistance";
	private static final String KEY_prefMessageRemind = "prefMessageRemind";
	
	/**
	 * These ids are saved as the int value of prefDistance and are also the popup menu item ids,
	 * so a chosen item's id is stored as is; 0 is the default when nothing is saved.
	 */
	public static final int DONT_USE_ID = 0;
	public static final int USE_MILES_ID = 1;
	public static final int USE_KM_ID = 2;
	
	private CheckBoxPreference prefAttendance2;
	private SimpleMenuPreference prefDistance;
	private PreferenceScreen prefMessageRemind;

	/**
	 * Shows the list of publisher groups, allowing to add, edit and delete groups
	 * and to select the publishers of a group
	 * @param context Activity that receives the publisher selection result
	 */
	public static void OpenListGroupsService(final Activity context){	
		//Initialize
		PublisherLauncher.pendingListIds = ""; 

		// pendingListIds is cleared before the dialog opens. This database only supplies the
		// groups cursor; each callback that touches data opens its own PublisherDatabase, and
		// every one is closed in a finally block even when an exception is shown as a toast.
		PublisherDatabase publisherDb = new PublisherDatabase(context,true);
		try{
			publisherDb.open(5002);// Open the publisher groups list 
																						
			AppUtils.showCursorListDialog(publisherDb.getPublisherGroupsCursor(),R.string.title_displayPublishersGroups //Show list of publishers groups
					,R.string.menu_select, context, new AppUtils.GroupSearchListener() {
						
						@Override
						public long onNewGroup(String name,View selectListView){								
							// Returns what assignPublisherGroup gives for the new name, and -1
							// only when opening or inserting throws.
							PublisherDatabase publisherDb = new PublisherDatabase(context, false);
							try {
								publisherDb.open(5002);

								//Add New Group
								return PublisherLauncher.assignPublisherGroup(name,publisherDb);
							} catch (Exception e) {
								app.share.AppUtils.showExceptionToast(e, context);
							} finally{
								publisherDb.closeHelper();
							}
							return -1;
						}
						
						@Override
						public void onSearchClick(long groupId) {
							//Search returns a list of publishers which the user is able to select
							Intent i = new Intent(context, PublisherListActivity.class); //Creates list of publishers intent
							i.putExtra("ForMultiSelection", true); //Display the selection icon
							i.putExtra("IdParent", groupId);
							// Request code 1016 must match the case in onActivityResult, which is
							// where the publishers selected for this group are handled.
							context.startActivityForResult(i, 1016); //Open publishers list
						}
						
						@Override
						public boolean onEditGroup(long groupId, String name, View selectListView) {
							BaseDatabase publisherDb = new PublisherDatabase(context, false);
							try {
								publisherDb.open(5002);

								//Update
								ContentValues cv = new ContentValues();
								cv.put("Name", name);
								// Renames the row with this id in publishers_groups; false covers
								// both a failed update and an exception.
								boolean success = publisherDb.updateById("publishers_groups", cv, groupId);
								
								return success;
							} catch (Exception e) {
								app.share.AppUtils.showExceptionToast(e, context);
							} finally{
								publisherDb.closeHelper();
							}
							return false;
						}
						
						@Override
						public boolean onDeleteGroup(long groupId){
							BaseDatabase publisherDb = new PublisherDatabase(context, false);
							try {
								publisherDb.open(5002);
								// Deletes the row whose _id matches groupId; if opening or
								// deleting throws, a toast is shown and false is returned.
								return publisherDb.deleteWhereId("publishers_groups", "_id", groupId);//Delete id from table
							} catch (Exception e1) {
								app.share.AppUtils.showExceptionToast(e1, context);
							} finally{
								publisherDb.closeHelper();
							}
							return false;
						}
					});			
		} catch (Exception e) {
			app.share.AppUtils.showExceptionToast(e, context);
		} finally{
			publisherDb.closeHelper();
		}
	}
	
	public GeneralPreference(PreferenceActivity prefActivity){
		super(prefActivity);
		LoadPreferences();
	}
	public GeneralPreference(PreferenceFragment prefFragment){
		super(prefFragment);
		LoadPreferences();
	}
	
	public static String GetMessageRemind(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Falls back to the message_remind_default string while the user has never saved a
		// message.
		return prefs.getString(KEY_prefMessageRemind, context.getString(R.string.message_remind_default));
	}
	
	private void LoadPreferences(){	
		//Get Preference
		prefDistance = (SimpleMenuPreference) findPreference(KEY_prefDistance);
		// The summary comes from the stored int before any listener is attached; with nothing
		// saved it is DONT_USE_ID, which shows the "don't use" text.
		setDistanceSummary(getPrefDistance(mContext));
		
		// Listener on distance unit
		prefDistance.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {			
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				// Item ids equal the values saved below; for example, choosing the kilometer item
				// saves USE_KM_ID = 2 and sets the kilometer summary.
				Menu menu = prefDistance.getSimpleMenu();
				
				menu.add(Menu.NONE, DONT_USE_ID, Menu.NONE,R.string.menu_dontUse);
				menu.add(Menu.NONE, USE_MILES_ID, Menu.NONE,R.string.menu_to_miles);
				menu.add(Menu.NONE, USE_KM_ID, Menu.NONE,R.string.menu_to_kilometer);
				 
				prefDistance.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {					 
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Get id
						int id = item.getItemId();				
						// Save id and set summary
						setDistanceSummary(id);
						savePrefDistance(id);
						return true;
					}
				});
				prefDistance.showSimpleMenu();
				 
				return true;}
		});
		
		// OnClick: Display list of groups
		final PreferenceScreen prefPublisherGroups  = (PreferenceScreen) findPreference("prefConfPublisherGroups");
		prefPublisherGroups.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {			
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				// mActivity is passed because the publisher list is started for result from it, so
				// the selection comes back to that activity.
				OpenListGroupsService(mActivity);
				
				return true;
			}
		});
		
		//Message Remind
		prefMessageRemind = (PreferenceScreen) findPreference(KEY_prefMessageRemind);
		SetSummaryMessageRemind();
		
		prefMessageRemind.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {			
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				// The stored message, or the resource default, pre-fills the multi-line input
				// dialog, and OK saves the edited text and updates the summary.
				final String preferenceValue = GetMessageRemind(mContext);
				
				AppUtils.OkCallback okCallback = new AppUtils.OkCallback() {						
					@Override
					public void onOkClicked(int code, String input){						
						//Save the edited
						saveMessageRemind(input);
					}};
				
				//Multi-line text input with the current message
				AppUtils.showTextInputDialog(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE|InputType.TYPE_TEXT_FLAG_MULTI_LINE
						,preferenceValue
						,mActivity.getString(R.string.pref_PrefMessageRemind_title)
						,mActivity.getString(R.string.pref_PrefMessageRemind_dialogMessage)
						,mActivity, 0, okCallback);
				
				return true;
			}
		});
		
		// Allows the use of 2nd title in attendance dialog
		// Get preference control
		prefAttendance2 = (CheckBoxPreference) findPreference(KEY_prefAttendance2);
		setSummaryAttendance2();
		prefAttendance2.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object value) {
				// Checking the box is refused by returning false, and the box becomes checked only
				// in the title dialog's OK handler, so cancelling leaves it unchecked. Unchecking
				// is accepted directly and keeps the stored title.
				if (value.equals(true)){
					// Title Input dialog
					AppUtils.showSimpleInputDialog(getAttendance2TitlePref(), R.string.pref_prefAttendance2Title_title, R.string.pref_prefAttendance2Title_default, mActivity, 0, new AppUtils.OkCallback() {						
						@Override
						public void onOkClicked(int code, String input) {
							// Save and set title
							saveSettings(KEY_prefAttendance2Title, input);
							// The title is saved before the box is checked, and it becomes the
							// summary shown while the box is checked.
							prefAttendance2.setChecked(true);				
							setSummaryAttendance2(input);
						}
					});		
						
					// Do not change attendance option, change from dialog
					return false;
				} else {
					// Change the option
					return true;
				}
			}
		});	
	}
	
	private void SetSummaryMessageRemind(){
		prefMessageRemind.setSummary( GetMessageRemind(mContext) );
	}

	/**
	 * Both overloads read prefAttendance2 with false as the default, so the second title stays off
	 * until a title has been confirmed.
	 */
	public static boolean getAttendance2Enabled(Context  aContext){
		return getAttendance2Enabled(PreferenceManager.getDefaultSharedPreferences(aContext));
	}
	
	public static boolean getAttendance2Enabled(SharedPreferences prefs){
		return prefs.getBoolean(KEY_prefAttendance2, false);
	}
	
	/**Get Attendance 2 title default preference
	 * @param aContext
	 * @return Attendance 2 title default preference
	 */
	public static String getAttendance2Title(Context aContext){
		// Get shared preferences & return Attendance 2 title value
		return PreferenceManager.getDefaultSharedPreferences(aContext)
				.getString(KEY_prefAttendance2Title, aContext.getString(R.string.pref_prefAttendance2Title_default));
	}
	
	/**Get Attendance 2 title PREFERENCE 
	 * @return Attendance 2 title PREFERENCE
	 */
	private String getAttendance2TitlePref(){
		// Get shared preferences & return Attendance 2 title value
		return PreferenceManager.getDefaultSharedPreferences(mContext).getString(KEY_prefAttendance2Title, "");
	}
	
	/**
	 * Returns the stored unit id, or DONT_USE_ID when unset; the overloads accept either a context
	 * or an already fetched SharedPreferences.
	 */
	public static int getPrefDistance(Context aContext){
		return getPrefDistance(PreferenceManager.getDefaultSharedPreferences(aContext));
	}
	
	public static int getPrefDistance(SharedPreferences prefs){
		return prefs.getInt(KEY_prefDistance, DONT_USE_ID);
	}
	/**
	 * Only USE_MILES_ID maps to the miles string; any other value, DONT_USE_ID and USE_KM_ID
	 * included, gives distance_kilometer, so 0 yields the kilometer text.
	 */
	public static int getPrefDistanceTitle(int pref_distance){
		if(pref_distance == USE_MILES_ID){
			return R.string.distance_miles;
		} else {
			return R.string.distance_kilometer;
		}
	}
	
	public static int getPrefDistanceTitle(Context context){
		return getPrefDistanceTitle(getPrefDistance(PreferenceManager.getDefaultSharedPreferences(context)));
	}
	
	/**
	 * The summary is set from the dialog input at once, and the value is then stored under
	 * prefMessageRemind through the inherited saveSettings.
	 */
	private void saveMessageRemind(String message){		
		//Save and set summary
		prefMessageRemind.setSummary(message);
		saveSettings(KEY_prefMessageRemind, message);
	}
	
	private void savePrefDistance(int distance_id){			
		saveSettings(KEY_prefDistance, distance_id);
	}
	
	/**
	 * Ids other than the three constants match no case and leave the current summary as it is.
	 */
	private void setDistanceSummary(int distance_id){
		switch (distance_id) {
		case DONT_USE_ID:
			prefDistance.setSummary(R.string.menu_dontUse);
			break;
		case USE_MILES_ID:
			prefDistance.setSummary(R.string.menu_to_miles);
			break;		
		case USE_KM_ID:
			prefDistance.setSummary(R.string.menu_to_kilometer);
			break;
		}
	}
		
	/**
	 * Uses the stored title with an empty default, unlike the static getAttendance2Title, which
	 * falls back to the resource default, so an unset title gives an empty checked summary.
	 */
	private void setSummaryAttendance2(){
		setSummaryAttendance2(getAttendance2TitlePref());
	}

	private void setSummaryAttendance2(String title){
		prefAttendance2.setSummaryOn(title);
	}
	
	@Override
	public void close() {
		dispose();		
	}
	
	/**
	 * Results other than RESULT_OK are dropped before the request code is checked, and only 1016,
	 * the publisher selection started from the groups dialog, is handled; failures are shown as a
	 * toast.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode,Intent data) {
        // Requested data not received correctly, then do nothing
        if(resultCode != Activity.RESULT_OK) return;
        switch(requestCode){
        case 1016: // Publisher selection of a group
        	try {
				PublisherLauncher.handleListResult(requestCode, data, mActivity);
			} catch (Exception e) {
				app.share.AppUtils.showExceptionToast(e, mActivity);
			}
        	break;
        }
    } 
}
