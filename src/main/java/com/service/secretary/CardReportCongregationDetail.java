/*
 * Detail card built on ReportAveragesCard. It hides itself when the report is null, or when it is
 * active with a zero count, because && binds tighter than ||; otherwise it binds the report and
 * its averages. Nothing here makes the card visible again.
 */
package com.service.secretary;

import android.content.Context;
import android.util.AttributeSet;

import app.report.ReportAveragesCard;
import app.report.PublisherDatabase;

public class CardReportCongregationDetail extends ReportAveragesCard {
    public CardReportCongregationDetail(Context context, AttributeSet attrs) {
        super(context, attrs);
        bindViews(R.layout.main_card_detail);
    }

    public void showReport(PublisherDatabase.Accumulator rep){
        if(rep == null || rep.active && rep.count == 0)
            setVisibility(GONE);
        else {
            bindReport(rep);
            updateAverages(rep.toSummary());
        }
    }
}
