/*
 * Caption view that inflates a layout holding a text view. The first styled attribute sets its
 * text, and a true second attribute removes its margins. The setTitle overloads do nothing when
 * the layout has no such text view.
 */
package com.service.common.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.dialogs.StyleableAttrs;

import com.service.secretary.R;

public class ViewCaption extends RelativeLayout
{	
	public TextView captionView = null;
	
	public ViewCaption(Context context, AttributeSet attrs) {
		// The default style argument is 0, so no default style attribute is applied.
		super(context, attrs, 0);		
		
		LayoutInflater.from(context).inflate(R.layout.com_view_caption, this, true);
		captionView = (TextView)findViewById(R.id.txtCaption);
		if (attrs!=null) {
			TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.pairAttrs);
			if (captionView!=null) {
				captionView.setText(a.getString(0));
				if (a.getBoolean(1, false)) {
					// The cast assumes the text view's layout params support margins, which holds
					// inside the RelativeLayout parent.
					MarginLayoutParams mlp = (MarginLayoutParams)captionView.getLayoutParams();
					mlp.setMargins(0, 0, 0, 0);
					captionView.setLayoutParams(mlp);
				}
			}
			a.recycle();
        }			
	}

	/// overload risorsa.
	public void setTitle(int resId) {
		if (captionView!=null) captionView.setText(resId);
	}

	/// overload stringa.
	public void setTitle(String title) {
		if (captionView!=null) captionView.setText(title);
	}	
	
}
