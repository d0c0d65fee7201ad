/*
 * Pager tab strip whose indicator takes the app's accent colour and whose background and text
 * colours come from resources.
 */
package com.service.common.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerTabStrip;

import app.dialogs.AppUtils;

import com.service.secretary.R;

public class MyPagerTabStrip extends PagerTabStrip {

	public MyPagerTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);		
		// The context must be an Activity, because of the cast.
		setTabIndicatorColor(AppUtils.getAccentColor((Activity)context));	/// imposto l'indicatore con il colore accento.		
		setBackgroundColor(context.getResources().getColor(R.color.com_background_PagerTabStrip));
		setTextColor(context.getResources().getColor(R.color.com_textcolor_PagerTabStrip));
	}
}
