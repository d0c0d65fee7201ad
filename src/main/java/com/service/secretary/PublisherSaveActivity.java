/*
 * Edits one publisher record, or creates one when the intent carries no "_id", then returns the
 * saved id, full name and favorite flag to the caller. The intent extras fill the form and are
 * kept as the baseline: confirmExit compares every field with them before discarding changes, and
 * isNotificationNeeded compares the baptism date with them. Groups reach the spinner through
 * loader 0, and onLoadFinished selects the row whose _id equals groupId. groupId is set by
 * readSavedState or onNewGroup. Saving inserts or updates through a lazily opened database helper,
 * which onDestroy closes, and then schedules or cancels the baptism reminder for that publisher
 * id.
 */
package com.service.secretary;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import app.dialogs.ActionReceiver;
import app.dialogs.AppUtils;
import app.dialogs.CalendarDate;
import app.geo.Bounds;
import app.geo.Coordinate;
import app.report.GroupSelectionListener;
import app.report.PublisherDatabase;
import app.report.PublisherLauncher;

import com.service.common.widgets.ButtonContact;
import com.service.common.widgets.EditTextDate;
import com.service.common.widgets.EditTextNumber;
import com.service.placepicker.EditTextPlace;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static app.share.AppUtils.isCharSequenceEmpty;
import static app.share.AppUtils.isEditTextEmpty;
import static app.share.AppUtils.isNullOrEmpty;
import static app.share.AppUtils.showError;
import static app.share.AppUtils.showExceptionToast;
import static app.share.AppUtils.showInfoToast;
import static app.share.AppUtils.showShortToastResource;
import static app.share.AppUtils.stringsEqual;
import static app.dialogs.AppUtils.applyLanguagePreference;
import static app.dialogs.AppUtils.formatNameParts;
import static app.dialogs.AppUtils.isAllPermissionsGranted;
import static app.dialogs.AppUtils.isCheckboxChanged;
import static app.dialogs.AppUtils.isDateChanged;
import static app.dialogs.AppUtils.isIntChanged;
import static app.dialogs.AppUtils.isTextChanged;
import static app.dialogs.AppUtils.isTrueValue;
import static app.dialogs.AppUtils.resolveThemeResourceId;
import static app.dialogs.AppUtils.showDontShowAgainDialog;
import static app.dialogs.AppUtils.validateNotEmpty;

public class PublisherSaveActivity
		extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>, AppUtils.GroupCreateListener
{
		/**
		 * Equal to RESULT_CANCELED; onNewGroup uses it so a caller still receives the
		 * ActionBarRefresh flag when the user leaves without saving.
		 */
		public static final int NO_RESULT = RESULT_CANCELED;
		/**
		 * The activity itself, passed as the Context to formatNameParts when building the result.
		 */
		public Context host;

		public EditText firstName;
		public EditText middleName;
		public EditText lastName;
		public ButtonContact contactButton;
		public Spinner groupSpinner;
		public CheckBox auxPioneer;
		public CheckBox regularPioneer;
		public CheckBox specialPioneer;
		public CheckBox servant;
		public CheckBox elder;
		public CheckBox anointed;
		public CheckBox disfellowshipped;
		public EditTextDate birthDate;
		public EditTextDate baptismDate;
		public EditTextNumber number;
		public RadioButton male;
		public RadioButton female;
		public CheckBox deaf;
		public CheckBox blind;
		public CheckBox disabled;
		public CheckBox report15Increments;
		public CheckBox constructionServant;
		public EditText mobile;
		public EditText home;
		public EditText workPhone;
		public EditText email;
		public EditTextPlace place;
		public EditText notes;

		/**
		 * Created on first use by getDbHelper, which also opens it; onDestroy closes it and sets
		 * it back to null.
		 */
		public PublisherDatabase dbHelper;

		public SimpleCursorAdapter adapter;
		/**
		 * Set in onCreate: true only when the intent had no "_id", so the id stayed at -1.
		 */
		public boolean isNew = false;
		/**
		 * An id of -1 means not yet stored; insertPublisher replaces it after a successful save. A
		 * groupId of 0 means no group, so onLoadFinished leaves the spinner unselected.
		 */
		public long id = -1, groupId = 0;
		/**
		 * The intent extras, or an empty Bundle when the intent had none, so every later getInt,
		 * getLong or getString falls back to its default instead of failing.
		 */
		public Bundle extras;
		/**
		 * actionBarRefresh becomes true once a group is created here and is then sent back in
		 * every result intent.
		 */
		public boolean favorite, actionBarRefresh = false;
		public MenuItem starItem;
		public LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
				super.onCreate(savedInstanceState);

				applyLanguagePreference(this);
				setTitle(R.string.publisher_add);
				setContentView(R.layout.publisher_activity_save);
				this.host = this;

				firstName = findViewById(R.id.txtFirstName);
				middleName = findViewById(R.id.txtMiddleName);
				lastName = findViewById(R.id.txtLastName);
				contactButton = findViewById(R.id.BtnContact);
				groupSpinner = findViewById(R.id.spinnerBox);
				auxPioneer = findViewById(R.id.chkPioneerAux);
				regularPioneer = findViewById(R.id.chkPioneerReg);
				specialPioneer = findViewById(R.id.chkPioneerSpe);
				servant = findViewById(R.id.chkServant);
				elder = findViewById(R.id.chkElder);
				anointed = findViewById(R.id.chkAnointed);
				disfellowshipped = findViewById(R.id.chkDisfellowshipped);
				birthDate = findViewById(R.id.txtDateBirth);
				baptismDate = findViewById(R.id.txtDateBapt);
				number = findViewById(R.id.txtNumber);
				male = findViewById(R.id.rdoMale);
				female = findViewById(R.id.rdoFemale);
				deaf = findViewById(R.id.chkDeaf);
				blind = findViewById(R.id.chkBlind);
				disabled = findViewById(R.id.chkDisabled);
				report15Increments = findViewById(R.id.chkReport15Increments);
				constructionServant = findViewById(R.id.chkConstructionServant);
				mobile = findViewById(R.id.txtMobile);
				home = findViewById(R.id.txtHome);
				workPhone = findViewById(R.id.txtWork);
				email = findViewById(R.id.txtEmail);
				place = findViewById(R.id.editTextPlace);
				notes = findViewById(R.id.TxtNotes);

				constructionServant.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
								showDontShowAgainDialog(PublisherSaveActivity.this, R.string.DialogTitle_Hint, getString(R.string.Msg_ConstructionHelp), "ConsServ");
						}
				});
				// The contact button starts picks from this activity and reports the picked
				// contact through contactCallback, so both must be set before the user can press
				// it.
				contactButton.activity = this;
				contactButton.callback = contactCallback;

				extras = getIntent().getExtras();
				if (extras == null)
						extras = new Bundle();

				id = extras.getLong("_id", id);
				// An empty Bundle also gives -1 here, so a missing intent means a new publisher.
				isNew = id == -1;
				// The form is filled from extras only on first creation; after recreation
				// onRestoreInstanceState restores the values instead.
				if (savedInstanceState == null)
				{
						if (isNew)
						{
								contactButton.setUrisFromStrings(null, null);
								// Extras may prefill a new publisher; missing keys read as 0 or
								// null, which leaves the checkboxes unchecked and the texts empty.
								populateFields(extras);
								favorite = false;
								if (groupId == -2L)
										groupId = 0;
						}
						else
						{
								populateFields(extras);

								// Keep the keyboard hidden when editing an existing publisher
								getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
						}
				}

				try
				{
						//Adapter for groups combo
						String[] fromColumns = {"Name"};
						int[] toViews = {android.R.id.text1};
						// The adapter starts with no cursor; onLoadFinished swaps in the groups
						// cursor once the loader finishes.
						adapter = new SimpleCursorAdapter(this, R.layout.com_spinnerbox_item, null, fromColumns,
								toViews, 0);
						adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
						groupSpinner.setAdapter(adapter);
						groupSpinner.setOnItemSelectedListener(new GroupSelectionListener(this));

						//Load the groups into the adapter
						loaderCallbacks = this;
						// Loader id 0 is the only one used here; onLoadFinished acts only on id 0,
						// onNewGroup restarts it and onDestroy destroys it.
						getSupportLoaderManager().initLoader(0, null, loaderCallbacks);
				}
				catch (Exception ex)
				{
						showExceptionToast(ex, this);
				}

				//servant and elder exclude each other and imply male
				servant.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
						{
								if (isChecked)
								{
										male.setChecked(true);
										elder.setChecked(false);
								}
						}
				});
				elder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
						{
								if (isChecked)
								{
										male.setChecked(true);
										servant.setChecked(false);
								}
						}
				});

				//ensure only one of the checkboxes is checked
				CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
						{
								if (isChecked)
								{
										if(buttonView != auxPioneer)
												auxPioneer.setChecked(false);
										if(buttonView != regularPioneer)
												regularPioneer.setChecked(false);
										if(buttonView != specialPioneer)
												specialPioneer.setChecked(false);
								}
						}
				};
				auxPioneer.setOnCheckedChangeListener(listener);
				regularPioneer.setOnCheckedChangeListener(listener);
				specialPioneer.setOnCheckedChangeListener(listener);

				// For a new publisher the user cannot toggle the disabled box; its state comes
				// only from the extras read by populateFields.
				if (isNew)
				{
						getSupportActionBar().setTitle(R.string.DialogTitle_AddNew);
						disabled.setEnabled(false);
				}
				else
						getSupportActionBar().setSubtitle(getResources().getString(R.string.DialogTitle_Edit, ""));
		}

		/**
		 * This item is added in code next to the inflated save and cancel items, so its id must
		 * not collide with theirs.
		 */
		private static final int MENU_ITEM_STAR = 2;

		@Override
		public boolean onCreateOptionsMenu(Menu menu)
		{
				// Inflate the menu; this adds items to the action bar if it is present.
				getMenuInflater().inflate(R.menu.com_save_cancel, menu);
				starItem = menu.add(Menu.NONE, MENU_ITEM_STAR, Menu.NONE, R.string.menu_favorite);
				starItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				// The icon depends on favorite, which populateFields or readSavedState has already
				// set before the menu is built.
				starItem.setIcon(favorite ? R.drawable.ic_star_white_36px : R.drawable.ic_star_border_white_36px);
				return true;
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item)
		{
				// Handle item selection
				int itemId = item.getItemId();
				switch (itemId)
				{
						case MENU_ITEM_STAR:
								// The flag changes only in memory; it reaches the database only
								// when the record is saved.
								favorite = !favorite;
								starItem.setIcon(favorite ? R.drawable.ic_star_white_36px : R.drawable.ic_star_border_white_36px);
								return true;
						case R.id.com_menu_save:
								boolean success = false;
								try
								{
										// When the first name is empty, success stays false and
										// the user gets the info toast instead of a save.
										if (validateNotEmpty(firstName, this, true))
										{
												long newId;
												// A group id of 0 is stored when the spinner has no
												// selected item.
												ContentValues values = getDbHelper().toContentValues(firstName.getText().toString(),
													middleName.getText().toString(), lastName.getText().toString(),
													contactButton.getContactUri(), contactButton.getThumbnailUri(), groupSpinner.getSelectedItem() == null ? 0 : groupSpinner.getSelectedItemId(),
													favorite ? 1 : 0, getPioneerType(), servant.isChecked() ? 1 : 0, elder.isChecked() ? 1 : 0,
													birthDate.getDate(), male.isChecked(), female.isChecked(),
													deaf.isChecked() ? 1 : 0, blind.isChecked() ? 1 : 0, baptismDate.getDate(),
													anointed.isChecked() ? 1 : 0, disfellowshipped.isChecked() ? 1 : 0,
													disabled.isChecked() ? 1 : 0, report15Increments.isChecked() ? 1 : 0,
													constructionServant.isChecked() ? 1 : 0, mobile.getText().toString(),
													home.getText().toString(), workPhone.getText().toString(),
													email.getText().toString(), place, number.getText().toString(),
													notes.getText().toString());

												if (isNew)
												{
														newId = getDbHelper().insertPublisher(values);
														// An insert result of -1 counts as a failure, and id
														// then becomes -1 as well.
														success = newId != -1;
														// The reminder scheduling and the result intent
														// below both use this id.
														id = newId; //store assigned id; we may need it later
												}
												else
												{
														newId = id;
														PublisherDatabase db = getDbHelper();
														// Clear the turned-off flag so the reminder is active again
														if (isNotificationNeeded())
																values.putNull("TurnedOffNotif");
														// Change listeners are told only after an update
														// that succeeded.
														success = db.updateById("publishers", values, newId);
														if (success)
																db.onDataChanged();
												}
										}
								}
								catch (Exception ex)
								{
										success = false;
										showExceptionToast(ex, this);
								}

								if (success)
								{
										//reschedule the baptism reminder when needed
										if (isNotificationNeeded())
												scheduleNotification(this, id, baptismDate.getDate().copy(), disabled.isChecked());

										// The caller receives the stored id, the formatted full
										// name, favorite as 0 or 1 and the ActionBarRefresh flag.
										Intent result = buildResultIntent();
										result.putExtra("_id", id);
										result.putExtra("FullName",
											formatNameParts(host, firstName.getText().toString(), middleName.getText().toString(), lastName.getText().toString()));
										result.putExtra("Favorite", favorite ? 1 : 0);
										setResult(Activity.RESULT_OK, result);
										finish();
								}
								else
										showInfoToast(this);
								return true;
						case R.id.com_menu_cancel:
							// The cancel item and the back key take the same path through
							// confirmExit.
							confirmExit();
							return true;
				}

				return super.onOptionsItemSelected(item);
		}

		@Override
		public void onRestoreInstanceState(Bundle savedInstanceState)
		{
				super.onRestoreInstanceState(savedInstanceState);
				if (savedInstanceState != null)
				{
						// Restores favorite, groupId and both dates from the keys
						// onSaveInstanceState wrote.
						readSavedState(savedInstanceState);
						contactButton.setUrisFromStrings(savedInstanceState.getString("IdContact"),
								savedInstanceState.getString("thumbnailUri"));
						String string = savedInstanceState.getString("dataResult");
						// The picked data URI is stored only when it was non-null, so a missing or
						// empty string leaves pickedUri unchanged.
						if (!isNullOrEmpty(string))
								contactButton.pickedUri = Uri.parse(string);
						place.restorePlace(savedInstanceState);
						actionBarRefresh = savedInstanceState.getBoolean("ActionBarRefresh", false);
				}
		}

		@Override
		public void onSaveInstanceState(Bundle outState)
		{
				super.onSaveInstanceState(outState);
				outState.putInt("Favorite", favorite ? 1 : 0);
				// The current spinner selection is saved as idGroup, so readSavedState sets
				// groupId and onLoadFinished can select the group again after recreation.
				outState.putLong("idGroup", groupSpinner.getSelectedItem() == null ? 0 : groupSpinner.getSelectedItemId());
				outState.putBoolean("ActionBarRefresh", actionBarRefresh);
				outState.putString("IdContact", contactButton.getContactUri());
				outState.putString("thumbnailUri", contactButton.getThumbnailUri());
				Uri dataUri = contactButton.pickedUri;
				if (dataUri != null)
						outState.putString("dataResult", dataUri.toString());

				Bounds placeGPS = place.placeGPS;
				if(placeGPS != null)
				{
						// The same four keys the place result in onActivityResult reads; start is
						// stored as the SW corner and end as the NE corner.
						outState.putDouble("dbl_NE_Latitude", placeGPS.end.lat);
						outState.putDouble("dbl_NE_Longitude", placeGPS.end.lng);
						outState.putDouble("dbl_SW_Latitude", placeGPS.start.lat);
						outState.putDouble("dbl_SW_Longitude", placeGPS.start.lng);
				}

				// The same "Birth" and "Bapt" keys that readSavedState passes to restoreDate.
				birthDate.date.saveToBundle(outState, "Birth");
				baptismDate.date.saveToBundle(outState, "Bapt");
		}

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
		{
				// Nothing happens unless every requested permission was granted; the request code
				// chooses which contact action to repeat.
				if (isAllPermissionsGranted(this, grantResults))
						switch (requestCode)
						{
								case 78:
										contactButton.refreshContact();
										break;
								case 780:
										contactButton.resolveContactUri();
										break;
						}
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent intent)
		{
				super.onActivityResult(requestCode, resultCode, intent);
				switch (requestCode)
				{
						case 78:
								// The contact button handles the pick result itself, whatever the
								// resultCode.
								contactButton.handlePickResult(resultCode, intent);
								break;
						case 627:
								// A canceled place picker changes nothing.
								if (resultCode == Activity.RESULT_OK)
								{
										try
										{
												Bundle placeExtras = intent.getExtras();
												// Only the SW latitude key is checked; the other
												// three coordinates read as 0.0 when absent.
												if (placeExtras != null && placeExtras.containsKey("dbl_SW_Latitude"))
												{
														Bounds bounds = new Bounds(new Coordinate(placeExtras.getDouble("dbl_SW_Latitude"),
																placeExtras.getDouble("dbl_SW_Longitude")),
																new Coordinate(placeExtras.getDouble("dbl_NE_Latitude"),
																placeExtras.getDouble("dbl_NE_Longitude")));
														// Look up the address at the center of the picked area
														List<Address> addresses = new Geocoder(place.context, Locale.getDefault())
																.getFromLocation(bounds.center().lat, bounds.center().lng, 1);
														if (addresses != null && addresses.size() != 0)
														{
																Address address = addresses.get(0);
																// The first address line becomes the street and the
																// postal code becomes the city part.
																EditTextPlace.AddressParts text = new EditTextPlace.AddressParts(address.getAddressLine(0), address.getPostalCode());
																place.confirmAddress(text.street, text.city, bounds);
														}
														else
																place.lookupAddress(bounds);
												}
												else
														showShortToastResource(place.context, 2131624280);
										}
										catch (Exception ex)
										{
												showError(ex, place.context);
										}
								}
								break;
				}
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event)
		{
				switch (keyCode)
				{
						case KeyEvent.KEYCODE_BACK:
								// The back key never reaches the default handler; confirmExit
								// decides whether the activity closes.
								return confirmExit();
				}

				return super.onKeyDown(keyCode, event);
		}

		public final boolean confirmExit()
		{
				// Each field is compared with its baseline in extras, and the chain stops at the
				// first difference. SexMF uses 1 for male, 0 for female and -1 when absent: with
				// no SexMF key both radio buttons must be unchecked to count as unchanged. The
				// place counts as unchanged when both bounds are null or both are equal.
				boolean changed = isTextChanged(firstName, "FirstName", extras)
					|| isTextChanged(middleName, "MiddleName", extras)
					|| isTextChanged(lastName, "LastName", extras)
					|| !stringsEqual(contactButton.getContactUri(), extras.getString("IdContact"))
					|| !stringsEqual(contactButton.getThumbnailUri(), extras.getString("thumbnailUri"))
					|| isCheckboxChanged(disabled, "Disabled", extras)
			  	|| isCheckboxChanged(report15Increments, "Report15Increments", extras)
			  	|| isCheckboxChanged(constructionServant, "ConstructionServant", extras)
					|| getPioneerType() != extras.getInt("Pioneer")
					|| groupSpinner.getSelectedItemId() != extras.getLong("idGroup", 0)
					|| isCheckboxChanged(servant, "Servant", extras)
					|| isCheckboxChanged(elder, "Elder", extras)
					|| isCheckboxChanged(anointed, "Anointed", extras)
					|| isCheckboxChanged(disfellowshipped, "disfellowshipped", extras)
					|| isDateChanged(birthDate, "Birth", extras)
					|| isDateChanged(baptismDate, "Bapt", extras)
					|| isIntChanged(number, "Number", extras)
					|| male.isChecked() != (extras.getInt("SexMF", -1) == 1)
					|| female.isChecked() != (extras.getInt("SexMF", -1) == 0)
					|| isCheckboxChanged(deaf, "Deaf", extras)
					|| isCheckboxChanged(blind, "Blind", extras)
					|| isTextChanged(mobile, "PhoneMobile", extras)
					|| isTextChanged(home, "PhoneHome", extras)
					|| isTextChanged(workPhone, "PhoneWork", extras)
					|| isTextChanged(email, "Email", extras)
					|| isTextChanged(place.streetText, "Street", extras)
					|| isTextChanged(place.cityText, "City", extras)
					|| !(place.placeGPS == null
						? EditTextPlace.getPlaceFromBundle(extras) == null
						: place.placeGPS.equals(EditTextPlace.getPlaceFromBundle(extras)))
					|| isTextChanged(notes, "Notes", extras);

				// While the dialog is shown the activity stays open and false is returned. Discard
				// finishes with RESULT_CANCELED; Review only closes the dialog.
				if (changed)
				{
						new AlertDialog.Builder(this).setTitle(getTitle())
							.setIcon(resolveThemeResourceId(this, R.attr.com_ic_warning)).setMessage(R.string.DialogMsg_LooseCahanges)
							.setPositiveButton(R.string.DialogButton_Discard, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
											setResult(Activity.RESULT_CANCELED, buildResultIntent());
											finish();
									}
							}).setNegativeButton(R.string.DialogButton_Review, null).show();
						return false;
				}

				// With nothing changed the activity closes at once, still returning the
				// ActionBarRefresh flag.
				setResult(Activity.RESULT_CANCELED, buildResultIntent());
				finish();
				return true;
		}

		public final void populateFields(Bundle bundle)
		{
				readSavedState(bundle);

				contactButton.setUrisFromStrings(bundle.getString("IdContact"),
					bundle.getString("thumbnailUri"));

				firstName.setText(bundle.getString("FirstName"));
				middleName.setText(bundle.getString("MiddleName"));
				lastName.setText(bundle.getString("LastName"));

				// Pioneer 1 means auxiliary, 2 regular and 3 special; any other value, including
				// the default 0, leaves all three unchecked because they are cleared first.
				int state = bundle.getInt("Pioneer");
				auxPioneer.setChecked(false);
				regularPioneer.setChecked(false);
				specialPioneer.setChecked(false);
				switch (state)
				{
						case 1:
								auxPioneer.setChecked(true);
								break;
						case 2:
								regularPioneer.setChecked(true);
								break;
						case 3:
								specialPioneer.setChecked(true);
								break;

				}

				servant.setChecked(isTrueValue(bundle.getInt("Servant")));
				elder.setChecked(isTrueValue(bundle.getInt("Elder")));
				anointed.setChecked(isTrueValue(bundle.getInt("Anointed")));
				disfellowshipped.setChecked(isTrueValue(bundle.getInt("disfellowshipped")));

				// A missing Number key leaves the field empty instead of showing 0.
				if (bundle.containsKey("Number"))
						number.setText(String.valueOf(bundle.getInt("Number")));
				else
						number.getText().clear();

				// The default of -1 leaves both radio buttons unchecked.
				male.setChecked(bundle.getInt("SexMF", -1) == 1);
				female.setChecked(bundle.getInt("SexMF", -1) == 0);

				deaf.setChecked(isTrueValue(bundle.getInt("Deaf")));
				blind.setChecked(isTrueValue(bundle.getInt("Blind")));
				disabled.setChecked(isTrueValue(bundle.getInt("Disabled")));
				report15Increments.setChecked(isTrueValue(bundle.getInt("Report15Increments")));
		  	constructionServant.setChecked(isTrueValue(bundle.getInt("ConstructionServant")));

				mobile.setText(bundle.getString("PhoneMobile"));
				home.setText(bundle.getString("PhoneHome"));
				workPhone.setText(bundle.getString("PhoneWork"));
				email.setText(bundle.getString("Email"));
				place.setText(bundle);
				notes.setText(bundle.getString("Notes"));
		}

		/**
		 * For each field a value from the contact replaces the form's value. When the contact has
		 * no value, the value already typed in the form is copied into ie.
		 */
		final ButtonContact.ContactCallback contactCallback = new ButtonContact.ContactCallback() {
				@Override
				public void onContactPicked(ButtonContact.ContactInfo contactInfo, ButtonContact.ContactInfo ie)
				{
						// Fill the form from the contact; fields already typed here are handed back in ie
						EditText firstName = PublisherSaveActivity.this.firstName;
						EditText middleName = PublisherSaveActivity.this.middleName;
						EditText lastName = PublisherSaveActivity.this.lastName;

						ButtonContact.trimDisplayName(contactInfo, ie, lastName);
						ButtonContact.trimDisplayName(contactInfo, ie, middleName);

						//set name
						if (contactInfo.givenName != null)
								firstName.setText(contactInfo.givenName);
						else if (!isCharSequenceEmpty(firstName.getText()))
								ie.givenName = firstName.getText().toString();

						if (contactInfo.middleName != null)
								middleName.setText(contactInfo.middleName);
						else if (!isCharSequenceEmpty(middleName.getText()))
								ie.middleName = middleName.getText().toString();

						if (contactInfo.familyName != null)
								lastName.setText(contactInfo.familyName);
						else if (!isCharSequenceEmpty(lastName.getText()))
								ie.familyName = lastName.getText().toString();

						//set phones
						if (contactInfo.mobilePhone != null)
								mobile.setText(contactInfo.mobilePhone);
						else if (!isEditTextEmpty(mobile))
								ie.mobilePhone = mobile.getText().toString();

						if (contactInfo.homePhone != null)
								home.setText(contactInfo.homePhone);
						else if (!isEditTextEmpty(home))
								ie.homePhone = home.getText().toString();

						if (contactInfo.workPhone != null)
								workPhone.setText(contactInfo.workPhone);
						else if (!isEditTextEmpty(workPhone))
								ie.workPhone = workPhone.getText().toString();

						//set emails
						if (contactInfo.email != null)
								email.setText(contactInfo.email);
						else if (!isEditTextEmpty(email))
								ie.email = email.getText().toString();

						//set address
						if(!isEditTextEmpty(place.streetText) && !isEditTextEmpty(place.cityText))
						{
								ie.street = place.streetText.getText().toString();
								ie.city = place.cityText.getText().toString();
						}
						else if (!isNullOrEmpty(contactInfo.street) && !isNullOrEmpty(ie.city))
						{
								place.streetText.setText(contactInfo.street);
								place.cityText.setText(contactInfo.city);
						}
						else
						{
							if (contactInfo.street != null)
									place.streetText.setText(contactInfo.street);
							else if (!isEditTextEmpty(place.streetText))
									ie.street = place.streetText.getText().toString();
							if (contactInfo.city == null)
							{
									if (!isEditTextEmpty(place.cityText))
											ie.city = place.cityText.getText().toString();
							}
							else
									place.cityText.setText(contactInfo.city);
						}

						//set birth date
						if (contactInfo.birthDate != null && !contactInfo.birthDate.isEmpty())
								birthDate.setDate(contactInfo.birthDate);
						else if (!birthDate.isDateEmpty())
								ie.birthDate = birthDate.getDate();
				}
		};

		/**
		 * Reads the keys that the intent extras and the saved state share: Favorite as an int
		 * flag, idGroup defaulting to 0, and both dates.
		 */
		public final void readSavedState(Bundle bundle)
		{
				favorite = isTrueValue(bundle.getInt("Favorite"));
				groupId = bundle.getLong("idGroup");
				birthDate.restoreDate(bundle, "Birth");
				baptismDate.restoreDate(bundle, "Bapt");
		}

		/**
		 * Builds a PendingIntent that will link to our AlarmManager receiver
		 */
		public static PendingIntent buildNotifyIntent(Context context, long idContact)
		{
				// The action and category identify the reminder broadcast; extras are not part of
				// PendingIntent matching, so the request code is what tells publishers apart.
				Intent notifyIntent = new Intent(context, AlarmReceiver.class);
				notifyIntent.setAction("com.service.newlybaptized.notify");
				notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);

				notifyIntent.putExtra("idPublisher", idContact);

				int requestCode = PublisherLauncher.requestCodeDetail(idContact);// each publisher gets its own pending intent

				// FLAG_UPDATE_CURRENT reuses an existing PendingIntent for the same publisher, and
				// cancelNotification builds the same one to cancel it.
				return PendingIntent.getBroadcast(context, requestCode, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		/**
		 * Moves baptDate one year and one day ahead. A later date that is still after today, for a
		 * publisher who is not disabled, is scheduled one day before the anniversary; otherwise
		 * any reminder is cancelled. Example: anniversary today gives tomorrow, which passes the
		 * check; minus two days gives yesterday, which lies in the past, so the alarm fires five
		 * seconds from now. If the anniversary was yesterday, the date becomes today, which is not
		 * after today, so the reminder is cancelled.
		 */
		public static void scheduleNotification(Context ct, long idPublisher, CalendarDate baptDate, boolean disabled)
		{
				baptDate.addYears(1);
				baptDate.addDays(1);

				// Only schedule while the date is still ahead and the publisher is enabled
				if (baptDate.isAfter(CalendarDate.getToday()) && !disabled)
				{
						baptDate.addDays(-2);// We want notification time two days before
						long timeToFire = baptDate.toCalendar().getTimeInMillis();
						// Make sure the alarm fires in the future rather than the past
						Calendar now = Calendar.getInstance();
						if (timeToFire < now.getTimeInMillis())
								timeToFire = now.getTimeInMillis() + 5000L;

						// From Lollipop on, `now` is reused to carry the fire time to the job
						// scheduler; older versions use a one-shot RTC alarm.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
						{
								now.setTimeInMillis(timeToFire);
								AlarmReceiver.scheduleReminderJob(ct, now, 360L, idPublisher);
						}
						else
						{
								AlarmManager am = (AlarmManager) ct.getSystemService(Context.ALARM_SERVICE);
								am.set(AlarmManager.RTC, timeToFire, buildNotifyIntent(ct, idPublisher));
						}
				}
				else
						//cancel any notification associated with current publisher
						cancelNotification(ct, idPublisher);
		}

		public static void cancelNotification(Context ct, long idPublisher)
		{
				// Cancels the job or alarm under the same per-publisher request code that
				// scheduleNotification uses.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
						ActionReceiver.getJobScheduler(ct).cancel(PublisherLauncher.requestCodeDetail(idPublisher));
				else
						((AlarmManager) ct.getSystemService(Context.ALARM_SERVICE)).cancel(buildNotifyIntent(ct, idPublisher));
		}

		/**
		 * Checked in a fixed order, aux before regular before special; the shared listener keeps
		 * at most one checked, so the order only matters if that rule is broken.
		 */
		public final int getPioneerType()
		{
				if (auxPioneer.isChecked())
						return 1;
				else if (regularPioneer.isChecked())
						return 2;
				else if (specialPioneer.isChecked())
						return 3;
				else
						return 0;
		}

		public final boolean isNotificationNeeded()
		{
				// A new publisher always needs scheduling; an existing one needs it only when the
				// baptism date differs from the "Bapt" baseline in extras.
				return isNew
					? true
					: !baptismDate.getDate().isSameAs(new CalendarDate(extras, "Bapt"));
		}

		/**
		 * Loader for the groups spinner
		 */
		public static final class GroupsLoader extends CursorLoader
		{
				/**
				 * Passed in by onCreateLoader; the loader does not open or close it.
				 */
				public PublisherDatabase dbHelper;

				public GroupsLoader(Context ctx, PublisherDatabase dbHelper)
				{
						super(ctx);
						this.dbHelper = dbHelper;
				}

				@Override
				public Cursor loadInBackground()
				{
						Cursor c = dbHelper.queryGroups("publishers_groups", false, true, true, false, R.string.none, "", "");
						// Fill the cursor window while still in the background
						if (c != null) c.getCount();
						return c;
				}
		}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args)
		{
				// Every loader request, whatever its id, gets a groups loader built on the shared
				// helper.
				return new GroupsLoader(this, getDbHelper());
		}

		public final PublisherDatabase getDbHelper()
		{
				if (dbHelper == null)
				{
						//instantiate the database access
						dbHelper = new PublisherDatabase(this, false);
						// The helper is opened only once per activity instance, because later
						// calls find dbHelper non-null.
						dbHelper.open(5002);
				}
				return dbHelper;
		}

		@Override
		public void onDestroy()
		{
				if (dbHelper != null)
				{
						// Closing the helper and setting the field to null makes any later
						// getDbHelper call open a new one.
						dbHelper.closeHelper();
						dbHelper = null;
				}
				//we finished with the loader for now
				getSupportLoaderManager().destroyLoader(0);
				// Loader 0 is destroyed before super.onDestroy so it no longer delivers cursors to
				// this activity.
				super.onDestroy();
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data)
		{
				// groupId of 0 means there is nothing to select, so the spinner is set to
				// INVALID_POSITION.
				boolean hasId = groupId != 0;
				if (loader.getId() == 0)
				{
						// The new cursor replaces the old one in the adapter; the rows are then
						// scanned from the first.
						adapter.swapCursor(data);

						// Select the current group if any
						if (hasId && data != null && data.moveToFirst())
								do
								{
										// The first row whose _id matches groupId is selected. If
										// no row matches, the selection is left as the adapter set
										// it.
										if (groupId == data.getLong(data.getColumnIndex("_id")))
										{
												groupSpinner.setSelection(data.getPosition());
												break;
										}
								} while (data.moveToNext());
						else
								groupSpinner.setSelection(Spinner.INVALID_POSITION);
				}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader)
		{
				// Drops the adapter's reference to the cursor before the loader releases it.
				adapter.swapCursor(null);
		}

		@Override
		public long onNewGroup(String group, View anchorView)
		{
				// groupId becomes the new group's row id, so the reloaded cursor selects it in
				// onLoadFinished.
				groupId = getDbHelper().insertGroup(group);
				LoaderManager loaderManager = getSupportLoaderManager();
				if (loaderManager.hasRunningLoaders())
						loaderManager.destroyLoader(0);
				// Restarting loader 0 re-queries the groups so the new group appears in the
				// spinner.
				loaderManager.restartLoader(0, null, loaderCallbacks);
				actionBarRefresh = true;
				// Sets a result now, so the caller learns that groups changed even if the
				// publisher is never saved.
				setResult(NO_RESULT, buildResultIntent());
				return groupId;
		}

		public final Intent buildResultIntent()
		{
				// Every result, whether saved, discarded or canceled, carries the ActionBarRefresh
				// flag.
				Intent result = new Intent();
				result.putExtra("ActionBarRefresh", actionBarRefresh);
				return result;
		}
}
