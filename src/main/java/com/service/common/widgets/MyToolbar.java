/*
 * Toolbar that can hide its title and subtitle without losing them. While they are hidden, the
 * title and subtitle setters store values in the pending fields. Showing them again puts the
 * stored values back.
 */
package com.service.common.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;

@SuppressLint("NewApi")
public class MyToolbar extends Toolbar {
	// informazioni titoli
	public CharSequence pendingTitle;
	public CharSequence pendingSubtitle;

	public boolean showTitle = true;	/// mostra il titolo.

	public MyToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	

	/// mostra o nasconde titolo e sottotitolo, conservandoli per il ripristino.
	public void setDisplayShowTitleEnabled(boolean hasTitle) {
		// Acting only on a real change matters: hiding twice would otherwise save the already
		// cleared null texts over the pending ones.
		if (showTitle!=hasTitle) {
			CharSequence newSubTitle;			

			showTitle = hasTitle;
			if (showTitle) {	
				super.setTitle(pendingTitle);
				newSubTitle = pendingSubtitle;
			}
			else {			
				// The shown texts are captured before clearing, so they can be restored later.
				pendingTitle = getTitle();
				pendingSubtitle = getSubtitle();

				super.setTitle(null);
				newSubTitle = null;
			}
			super.setSubtitle(newSubTitle);
		}
	}


	@Override
	public void setSubtitle(int resId) {
		if (showTitle)	super.setSubtitle(resId);
		else			pendingSubtitle = getContext().getText(resId);
	}
	
	@Override
	public void setSubtitle(CharSequence subtitle) {
		if (showTitle)	super.setSubtitle(subtitle);
		else			pendingSubtitle = subtitle;
	}
	
	@Override
	public void setTitle(int resId) {		
		if (showTitle)	super.setTitle(resId);
		else			pendingTitle = getContext().getText(resId);	// preserva il titolo.
	}
	
	@Override
	public void setTitle(CharSequence title) {
		if (showTitle) 	super.setTitle(title);
		else 			pendingTitle = title;
	}	
	
	
}
