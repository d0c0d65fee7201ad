/*
 * Shows editable street and city fields with a picker button and stores a chosen place as Bounds
 * in placeGPS. The button is wired to PlaceMenuClickListener only for an Activity context;
 * otherwise it is hidden. handlePickerAction clears the place or starts an external maps app for a
 * result, passing the current bounds as extras. Places arrive through bundles read by
 * getPlaceFromBundle, or through lookupAddress, which reverse-geocodes the bounds' center on a
 * PlaceLookupTask and then asks, in confirmAddress, before replacing a differing street.
 * AddressParts splits one address line into street and city.
 */
package com.service.placepicker;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import app.share.AppUtils;
import app.dialogs.GeocodeUtils;
import app.report.export.PlaceChoiceListener;
import app.report.export.PlaceMenuClickListener;
import app.geo.Bounds;
import app.geo.Coordinate;

import com.service.secretary.R;

import org.json.JSONArray;

public class EditTextPlace extends RelativeLayout {
	/**
	 * Null means no place. setPlaceGPS shows poweredByGoogleView only while this is non-null, so
	 * changes should go through it.
	 */
	public Bounds placeGPS = null;
	public EditText streetText;
	public EditText cityText;
	public ImageButton pickerButton;
	public View poweredByGoogleView;
	public Context context;
	/**
	 * Non-null only when the picker button is enabled, which requires an Activity context.
	 */
	public Activity activity;
	
	public EditTextPlace(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.com_edittext_placepicker, this, true);
        streetText = (EditText) findViewById(R.id.txtStreet);
        cityText = (EditText) findViewById(R.id.txtCity);
        pickerButton = (ImageButton) findViewById(R.id.btnPicker);

    	poweredByGoogleView = findViewById(R.id.viewPoweredByGoogle);
        
    	// The picker needs an activity and OpenGL ES 2.0
    	boolean ExportButtonSupported = false;
		if ((context instanceof Activity)){
			final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
			ExportButtonSupported = (configurationInfo.reqGlEsVersion >= 0x20000);
		}
		
		if (ExportButtonSupported) {
			activity = (Activity) context;
        	pickerButton.setOnClickListener(new PlaceMenuClickListener(this));			
		} else
			pickerButton.setVisibility(View.GONE);
	}
    
	/**
	 * Returns false on every path. With onlyOnFirstExport set and no network, it only shows a
	 * warning whose OK button passes etPlace and menuIdentifier to PlaceChoiceListener. Otherwise
	 * identifier 3 clears the place with a toast and identifier 1 starts the maps app for result
	 * code 627. Any other identifier does nothing. Exceptions are reported through showError.
	 */
	public static boolean handlePickerAction(final EditTextPlace etPlace, final int menuIdentifier, boolean onlyOnFirstExport) {
		try {
			// Ask before going on when no data connection is available
			if (onlyOnFirstExport && (!app.dialogs.AppUtils.isNetworkAvailable(etPlace.context, false))) {
				new AlertDialog.Builder(etPlace.context)
				.setTitle(2131624383)
				.setIcon(app.dialogs.AppUtils.resolveThemeResourceId(etPlace.context, R.attr.com_ic_warning))
				.setMessage(AppUtils.concatResourceStringLines(etPlace.context, 2131624069, 2131624165))
				.setPositiveButton(android.R.string.ok, new PlaceChoiceListener(etPlace, menuIdentifier))
				.setNegativeButton(android.R.string.cancel, null).show();
	            return false;
			} else {
				if (menuIdentifier == 3) {
					AppUtils.showShortToastResource(etPlace.context, 2131624385);
					etPlace.setPlaceGPS(null);
				} else if (menuIdentifier == 1) {
					Intent intent = getMapsIntent(etPlace.activity, 2131624383);
		            if (intent == null)
		            	return false;

		            AppUtils.showShortToastResource(etPlace.context, 2131624239);
			        intent.putExtra("PLACEPICKER", true);
			        // The corner extras use the keys getPlaceFromBundle reads. They are sent only
			        // when a place exists, so an empty field starts the maps app with just the
			        // PLACEPICKER flag.
			        if (etPlace.placeGPS != null) {
			        	intent.putExtra("dbl_SW_Latitude", etPlace.placeGPS.start.lat);
			        	intent.putExtra("dbl_SW_Longitude", etPlace.placeGPS.start.lng);
			        	intent.putExtra("dbl_NE_Latitude", etPlace.placeGPS.end.lat);
			        	intent.putExtra("dbl_NE_Longitude", etPlace.placeGPS.end.lng);
			        }
		        	etPlace.activity.startActivityForResult(intent, 627);
					return false;					
				}	
			}
		} catch (Exception e) {
			AppUtils.showError(e, etPlace.context);
		}
		return false;
	}

	/**
	 * Only the presence of dbl_NE_Latitude decides whether a place exists. The other three values
	 * then come from getDouble, which yields 0.0 for a missing key. For example, a bundle with
	 * only dbl_NE_Latitude 48.1 gives bounds from (0,0) to (48.1,0).
	 */
	public static Bounds getPlaceFromBundle(Bundle extras) {
		Bounds place;
		if ((!extras.containsKey("dbl_NE_Latitude")))
			place = null;
		else {
			Coordinate start = new Coordinate(extras.getDouble("dbl_SW_Latitude"), extras.getDouble("dbl_SW_Longitude"));
			Coordinate end = new Coordinate(extras.getDouble("dbl_NE_Latitude"), extras.getDouble("dbl_NE_Longitude"));
			place = new Bounds(start, end);
		}
		return place;
	}

	public static void applyPlace(EditTextPlace etPlace, Bounds place) {
		etPlace.setPlaceGPS(place);
	}

	/**
	 * Same as applyPlace but also shows a short toast.
	 */
	public static void applyPlaceGpsOnly(EditTextPlace etPlace, Bounds place) {
		etPlace.setPlaceGPSOnly(place);
	}

	// Returns null and offers the store page when the maps app is not installed
	public static Intent getMapsIntent(final Activity activity, final int titleId) {
		String mapsPackageName = "com.service.fullscreenmaps";
		Intent intent = activity.getPackageManager().getLaunchIntentForPackage(mapsPackageName);
		if (intent == null) {
			new AlertDialog.Builder(activity)
			.setTitle(titleId)
			.setIcon(app.dialogs.AppUtils.resolveThemeResourceId(activity, R.attr.com_ic_info))
			.setMessage(AppUtils.concatResourceStringLines(activity, 2131624382, 2131624165))
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					app.dialogs.AppUtils.openPlayStorePage(activity, "com.service.fullscreenmaps");
				}
			}).setNegativeButton(android.R.string.cancel, null).show();
			return null;
		} else
	    	intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return intent;
	}

	private void setPlaceGPS(Bounds place) {
		this.placeGPS = place;
		poweredByGoogleView.setVisibility(place == null ? View.GONE : View.VISIBLE);
	}

	private void setPlaceGPSOnly(Bounds place) {
		setPlaceGPS(place);
		AppUtils.showShortToastResource(context, 2131624386);
	}

	/**
	 * A bundle without dbl_NE_Latitude clears the place and hides the attribution view.
	 */
	public void restorePlace(Bundle extras) {
		setPlaceGPS(getPlaceFromBundle(extras));
	}
	
	/**
	 * Without a network the bounds are stored as they are, with the toast. Otherwise the query
	 * asks for rooftop-precision street addresses at the bounds' center, so place must not be null
	 * on that path. The place is applied later, in the task's onPostExecute on the main thread.
	 */
	public void lookupAddress(Bounds place) {
        try {
			if (!app.dialogs.AppUtils.isNetworkAvailable(context, false)) 
				setPlaceGPSOnly(place);
			else {
				StringBuilder urlBuilder = new StringBuilder("?latlng=");
				urlBuilder.append(place.center().lat);
				urlBuilder.append(",");
				urlBuilder.append(place.center().lng);
				urlBuilder.append("&location_type=ROOFTOP");
				urlBuilder.append("&result_type=street_address");
				PlaceLookupTask task = new PlaceLookupTask(place);
				task.execute(GeocodeUtils.buildGeocodeUrl(urlBuilder).toString());
			}
        } catch (Exception e) {
        	AppUtils.showError(e, context);
        }
	}
	
	public final void confirmAddress(final String streetName, final String cityName, final Bounds place) {
		// An empty street field, or one already equal to streetName, is overwritten at once.
		// Otherwise the user chooses between the typed text (index 0) and the looked-up street
		// (index 1, preselected).
		if (AppUtils.isEditTextEmpty(streetText) || AppUtils.stringsEqual(streetName, streetText.getText().toString()))
			setFields(streetName, cityName, place);
		else {
			String[] addresses = {streetText.getText().toString(), streetName};
	        AlertDialog.Builder dialog = 
	        	new AlertDialog.Builder(context)
	                .setTitle(2131624149)
	    			.setIcon(app.dialogs.AppUtils.resolveThemeResourceId(context, R.attr.com_ic_info))
	                .setSingleChoiceItems(addresses, 1, null)
		            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		            	{
		                    @Override
			                public void onClick(DialogInterface dialog, int which) {
			                	// OK always applies the place but replaces street and city only
			                	// when index 1 is checked. Cancel leaves fields and place
			                	// unchanged.
			                	applyPlace(EditTextPlace.this, place);
			                    if (app.dialogs.AppUtils.getCheckedItemPosition2(dialog) == 1) {
			                    	streetText.setText(streetName);
			                    	cityText.setText(cityName);
			                    }
		                	}
		            	}
		        	)
		            .setNegativeButton(android.R.string.cancel, null);
		    dialog.show();
		}
	}

	private void setFields(String streetName, String cityName, Bounds place) {
			
		streetText.setText(streetName);
		cityText.setText(cityName);
		setPlaceGPS(place);
	}

	public void setText(Bundle extras) {
		streetText.setText(extras.getString("Street"));
		cityText.setText(extras.getString("City"));
		setPlaceGPS(getPlaceFromBundle(extras));
	}
    
    /**
     * Fetches the geocode response off the main thread; a failed fetch yields null. onPostExecute
     * sends the first result to confirmAddress. When parsing gives no results or throws, it falls
     * back to storing the bounds alone with the toast.
     */
    public class PlaceLookupTask extends AsyncTask<String, Void, String> {
    	public Bounds place;
		@Override
		protected String doInBackground(String... params) {
			String geocode = null;
			try {
				geocode = GeocodeUtils.fetchUrl(params[0]);
			} catch (Exception e) {
				AppUtils.showError(e, context);
			}
			return geocode;
		}
	
		@Override
		protected void onPostExecute(String geocode){
		    JSONArray results;
		    try {
				results = GeocodeUtils.parseResults(context, geocode);
			    if ((results != null)) {
			    	app.dialogs.geo.AddressParts parts = GeocodeUtils.parseAddress(results.getJSONObject(0));
			    	confirmAddress(parts.street, parts.city, place);
			    	// Skips the bounds-only fallback below once an address was offered.
			    	return;
			    }
			} catch (Exception e) {
				AppUtils.showError(e, context);
			}
			applyPlaceGpsOnly(EditTextPlace.this, place);
		}
			
	    public PlaceLookupTask(Bounds place) {
	    	this.place = place;
	    }
    }

    /**
     * Empty or null input leaves street as the input and city empty. A " - " after position 0
     * splits there, so "Baker St 5 - Town" gives street "Baker St 5" and city "Town". Otherwise
     * the split tries the given pattern, then 5-digit, 4-digit and NN-NNN postal codes, keeping
     * the first that yields more than one part. nLength records the matched code's length.
     */
    public static class AddressParts {
		public String street;
		public String city;
		    	
		public AddressParts(String formattedAddress, String pattern) {
			street = formattedAddress;
			city = "";
		    if (!AppUtils.isNullOrEmpty(formattedAddress)) {
		    	String streetName = formattedAddress;
		    	String cityName = "";
		    	int PostalCodeStart = -1;
		    	
		    	int pos = formattedAddress.indexOf(" - ");
		    	if (pos > 0) {
		    		streetName = formattedAddress.substring(0, pos).trim();
		    		cityName = formattedAddress.substring(pos + 3);
		    	} else {
		    		// Split at the given pattern first, then at common postal code formats
			    	String[] parts = null;
			    	int nLength = 5;
			    	if (!AppUtils.isNullOrEmpty(pattern)) {
				    	parts = formattedAddress.split(pattern);
				    	nLength = pattern.length();
			    	}
			    	if (parts == null || parts.length == 1) {
				    	parts = formattedAddress.split("\\d{5}");
				    	nLength = 5;
			    	}
			    	if (parts.length == 1) {
				    	parts = formattedAddress.split("\\d{4}");
				    	nLength = 4;
			    	}
			    	if (parts.length == 1) {
				    	parts = formattedAddress.split("\\d{2}-\\d{3}");
				    	nLength = 6;
			    	}
			    	if (parts.length > 1) {
			    		if (parts.length == 2 && formattedAddress.substring(parts[0].length()).length() <= nLength) {
			    			String[] digitParts = formattedAddress.split("\\d{1}");
			    			if (digitParts.length > 1)
			    				PostalCodeStart = formattedAddress.indexOf(",", digitParts.length + 1);
			    		}
		    		
			    		// The last comma before the postal code marks the city start. For "Baker
			    		// St 5, Town 12345 Country", the comma sits at index 10 and "Town" is not
			    		// an integer, so the street is "Baker St 5" and the city is "Town 12345
			    		// Country". If the text after that comma is a whole number, the split
			    		// falls at the postal code instead.
			    		if (PostalCodeStart <= 0)
			    			PostalCodeStart = parts[0].lastIndexOf(",");
				    	if (PostalCodeStart > 0){
				    		if  (!AppUtils.isInteger(parts[0].substring(PostalCodeStart + 1).trim())) {
				    			streetName = formattedAddress.substring(0, PostalCodeStart).trim();
				    			cityName = formattedAddress.substring(PostalCodeStart+1);
				    		} else {
				    			streetName = parts[0].trim();
				    			cityName = formattedAddress.substring(parts[0].length());
				    		}
						} else {
			    			streetName = parts[0].trim();
			    			cityName = formattedAddress.substring(parts[0].length());
			    		}
			    	}
		    	}
		    	// city is always trimmed. street was trimmed on every split path but stays the raw
		    	// input when no split matched.
		    	street = streetName;
		    	city = cityName.trim();
		    }
		}
    }
}
