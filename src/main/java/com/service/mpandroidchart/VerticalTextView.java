/*
 * Shows a TextView's text turned a quarter turn so it runs vertically. onMeasure lays the text out
 * with width and height swapped, and onDraw rotates the canvas before drawing that layout. A
 * bottom vertical gravity picks bottom-to-top reading and is replaced by top gravity, keeping the
 * horizontal part.
 */
package com.service.mpandroidchart;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class VerticalTextView extends TextView {
	public VerticalTextView(Context context, AttributeSet set) {
		super(context, set);
	    
	    final int gravity = getGravity();
	    if (Gravity.isVertical(gravity) && (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
	        setGravity((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.TOP);
	        readTopToBottom = false;
	    } else {
	    	readTopToBottom = true;
	    }
	}
	
	public final boolean readTopToBottom; // false means read from the bottom to the top
	
	@Override
	public void onDraw(Canvas canvas) {
		TextPaint textPaint = getPaint(); 
		textPaint.setColor(getCurrentTextColor());
		textPaint.drawableState = getDrawableState();
		    
	    canvas.save();
	    int rotation;
	    if (readTopToBottom) {
	    	// Turning 90 degrees about the top-right corner, or -90 about the bottom-left corner,
	    	// puts the rotated layout's origin on the edge where reading starts, so the text stays
	    	// inside the view.
	    	canvas.translate(getWidth(), 0); //move
	    	rotation = 90;
	    } else {
	    	canvas.translate(0, getHeight()); //move
	    	rotation = -90;
	    }    
		canvas.rotate(rotation); //rotate
	    canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop()); //move
	    getLayout().draw(canvas);
	    canvas.restore();
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    // The height spec is passed as the width, so the text wraps along the view's long side.
	    // The measured values are then swapped back, so the view's width equals the text's line
	    // height.
	    super.onMeasure(heightMeasureSpec, widthMeasureSpec);
	    setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}
}
