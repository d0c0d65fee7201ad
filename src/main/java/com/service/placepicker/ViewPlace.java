/*
 * Read-only counterpart of EditTextPlace. It shows street and city from a bundle and opens an
 * external map when the street, the city or the picker button is tapped. setText loads the bounds
 * through EditTextPlace.getPlaceFromBundle and shows the picker and attribution only when bounds
 * exist. It hides empty text views and hides the caption when nothing is shown. openMapsApp builds
 * a geo URI from the bounds' center, the address text, or both.
 */
package com.service.placepicker;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.share.AppUtils;
import app.geo.Bounds;

import com.service.common.widgets.ViewCaption;
import com.service.secretary.R;

public class ViewPlace extends RelativeLayout {
    public ViewCaption captionView;
	public TextView streetView;
	public TextView cityView;
	public ImageButton pickerButton;
	public View poweredByGoogleView;
	public Bounds place = null;
	public Context context;

	public ViewPlace(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.com_view_placepicker, this, true);
        captionView = (ViewCaption) findViewById(R.id.ViewAddressCaption);
        streetView = (TextView) findViewById(R.id.txtStreet);
        cityView = (TextView) findViewById(R.id.txtCity);
        pickerButton = (ImageButton) findViewById(R.id.btnPicker);
    	poweredByGoogleView = findViewById(R.id.viewPoweredByGoogle);
    	View.OnClickListener clickListener = new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				openMapsApp(ViewPlace.this);
			}
		};
		streetView.setOnClickListener(clickListener);
		cityView.setOnClickListener(clickListener);
		pickerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openMapsApp(ViewPlace.this);
			}
		});
	}
	
	/**
	 * Street and city are joined by a newline and trimmed, so two empty fields give an empty
	 * address. With a place and an address, a center of 48.1,11.5 and "Main St" gives
	 * geo:48.1,11.5?q=48.1,11.5(Main%20St). Without a place the URI is geo:0,0?q= plus the
	 * address. With neither, the builder stays empty and nothing is started.
	 */
	public static void openMapsApp(ViewPlace vp) {
		try {
		    String address = vp.streetView.getText().toString().concat("\n").concat(vp.cityView.getText().toString()).trim();
			StringBuilder builder = new StringBuilder();
			if (vp.place != null) {
				builder.append("geo:");
				builder.append(String.valueOf(vp.place.center().lat));
				builder.append(",");
				builder.append(String.valueOf(vp.place.center().lng));
				if (!AppUtils.isNullOrEmpty(address)) {
					builder.append("?q=");
					builder.append(String.valueOf(vp.place.center().lat));
					builder.append(",");
					builder.append(String.valueOf(vp.place.center().lng));
					builder.append("(");
					builder.append(Uri.encode(address));
					builder.append(")");
				}
			} else {
				if (!AppUtils.isNullOrEmpty(address)) {
					builder.append("geo:0,0");
					builder.append("?q=");
					builder.append(Uri.encode(address));
				}
			}
			if (builder.length() > 0) {
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(builder.toString()));
			    vp.context.startActivity(intent);
			}		        
        } catch (Error e) {
        	AppUtils.showErrorToast(e, vp.context);
        } catch (Exception e) {
        	AppUtils.showError(e, vp.context);
        }
	}

	/**
	 * Requires place to be non-null. Both center coordinates pass through roundDouble with 6
	 * digits.
	 */
	public final String buildMapsUrl() {
		return new StringBuilder("https://maps.google.com/maps?q=").append(app.dialogs.AppUtils.roundDouble(place.center().lat, 6)).append(",").append(app.dialogs.AppUtils.roundDouble(place.center().lng, 6)).toString();
	}

	public void setText(Bundle extras) {
		place = EditTextPlace.getPlaceFromBundle(extras);
    	pickerButton.setVisibility(place == null ? View.GONE : View.VISIBLE);
    	poweredByGoogleView.setVisibility(place == null ? View.GONE : View.VISIBLE);

		boolean filledFields = app.dialogs.AppUtils.setTextOrHide(streetView, extras.getString("Street"));
		// setTextOrHide for the city runs first, so the OR never skips it when the street already
		// filled.
		filledFields = app.dialogs.AppUtils.setTextOrHide(cityView, extras.getString("City")) || filledFields;
		// With both texts empty but bounds present, the street view shows a fixed resource string,
		// so there is still visible text carrying the map click listener.
		if (!filledFields && place != null) {
			streetView.setText(2131624383);
			streetView.setVisibility(View.VISIBLE);
			filledFields = true;
		}
        captionView.setVisibility(filledFields ? View.VISIBLE : View.GONE);
	}
}
