/*
 * Card that inflates a fixed layout and caches its text views in public fields for callers to
 * fill. It holds a ServiceYear in reportData, and getDate returns that year's endDate. formatText
 * forwards to the shared integer-label formatter with the card's context.
 */
package com.service.secretary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dialogs.CalendarDate;
import app.report.PublisherDatabase;
import app.report.AccumulatorCardView;

public class CardS10 extends LinearLayout {
    public Context context;
    public TextView activePublishersText;
    public TextView blindPublishersText;
    public TextView deafPublishersText;
    public TextView inactivePublishersText;
    public TextView midWeekText;
    public TextView notesText;
    public TextView reactivatedPublishersText;
    public TextView territoriesNotWorkedText;
    public TextView territoriesTotalText;
    public TextView weekEndText;
    /**
     * Stays null until a caller assigns it. getDate reads endDate from it, so it must be set
     * first.
     */
    public PublisherDatabase.ServiceYear reportData = null;

    public CardS10(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout is attached to this view first, so the findViewById calls below can find its
        // children.
        LayoutInflater.from(context).inflate(R.layout.main_card_s10, this, true);
        this.context = context;
        this.weekEndText = (TextView) findViewById(R.id.txtWeekEnd);
        this.midWeekText = (TextView) findViewById(R.id.txtMidWeek);
        this.activePublishersText = (TextView) findViewById(R.id.txtPublishersActive);
        this.inactivePublishersText = (TextView) findViewById(R.id.txtPublishersInactive);
        this.reactivatedPublishersText = (TextView) findViewById(R.id.txtPublishersReactivated);
        this.deafPublishersText = (TextView) findViewById(R.id.txtPublishersDeaf);
        this.blindPublishersText = (TextView) findViewById(R.id.txtPublishersBlind);
        this.territoriesTotalText = (TextView) findViewById(R.id.txtTerritoriesTotal);
        this.territoriesNotWorkedText = (TextView) findViewById(R.id.txtTerritoriesNotWorked);
        TextView titleView = (TextView) findViewById(R.id.txtTitle);
        this.notesText = (TextView) findViewById(R.id.txtNotes);
    }

    /**
     * Uses the context stored at construction, so callers pass only the caption id and the value.
     */
    public final String formatText(int id, int value) {
        return AccumulatorCardView.formatIntLabel(this.context, id, value);
    }

    public CalendarDate getDate() {
        return reportData.endDate;
    }
}
