/*
 * Share row that, each time its checked state is set, hides the export button when checked and
 * shows it when unchecked.
 */
package com.service.secretary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class PublisherRowShareExportClickable extends PublisherRowShareClickable {
    public PublisherRowShareExportClickable(Context context, AttributeSet attrs) { super(context, attrs); }

    public View exportButton = null;
    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // The button is looked up on the first call only and then reused from exportButton.
        if (exportButton == null) {
            exportButton = findViewById(R.id.BtnExport);
        }
        exportButton.setVisibility(checked ? View.GONE : View.VISIBLE);
    }
}
