/*
 * Builds a small HTML document as text. The constructor opens html and body, the append methods
 * add bold labels, bullet items and breaks to one shared buffer, and toString closes the tags.
 * toString appends the closing tags each time it runs, so it has to be the last call. sectionCount
 * makes each appendBoldText after the first start on a new line.
 */
package app.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.share.AppUtils;

import com.service.secretary.R;

public class HtmlBuilder {

    final static private String NEW_LINE = "<br></br>";

    public Context context;
    public StringBuilder buffer;

    public int sectionCount;

    public HtmlBuilder(Context context) {
        this.buffer = new StringBuilder();
        this.context = context;
        buffer.append("<!DOCTYPE html>").append("<html>").append("<body>");
    }

    /**
     * True only for a visible view with non-empty text; a gone or invisible view counts as empty.
     */
    public final boolean hasVisibleText(TextView view) {
        return view.getVisibility() == View.VISIBLE && !AppUtils.isNullOrEmpty(view.getText().toString());
    }

    @Override
    public String toString() {
        buffer.append("</body>").append("</html>");
        return buffer.toString();
    }

    /**
     * Returns whether a bullet line was added; empty text adds nothing.
     */
    public boolean appendItem(String text) {
        if (!AppUtils.isNullOrEmpty(text)) {
            buffer.append("<small>\u2022 ").append(text).append("</small>");
            appendBreak();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unlike appendItem and appendBoldLine, this writes the line even when value is empty, leaving
     * a bare label.
     */
    public HtmlBuilder appendPair(String label, String value) {
        buffer.append("<b>")
                .append(label).append(context.getResources().getString(R.string.com_colon))
                .append("</b>")
                .append(" ")
                .append(value);
        appendBreak();
        return this;
    }

    public HtmlBuilder appendBoldLine(String text) {
        if (!AppUtils.isNullOrEmpty(text)) {
            buffer.append("<b>").append(text).append("</b>").append(" ");
            appendBreak();
        }
        return this;
    }

    public HtmlBuilder appendBreak() {
        buffer.append(NEW_LINE);
        return this;
    }

    public void appendBoldText(String text, boolean breakBehind) {
        if (sectionCount > 0) {
            appendBreak();
        }
        buffer.append("<b>")
                .append(text).append(context.getResources().getString(R.string.com_colon))
                .append("</b>");
        if (breakBehind) {
            appendBreak();
        }
        sectionCount++;
    }

    public void appendHeading(int resId) {
        final String text = context.getResources().getString(resId);
        appendBoldText(text, true);
    }

    /**
     * Writes the heading only when at least one field is non-empty, then one bullet per non-empty
     * field. Example: ("", "x") gives the heading and one bullet, while ("", "") gives nothing.
     */
    public void appendSection(int labelId, String... fields) {
        boolean hasField = false;
        for (String field : fields) {
            if (!AppUtils.isNullOrEmpty(field)) {
                hasField = true;
                break;
            }
        }
        if (hasField) {
            appendHeading(labelId);
            for (String field : fields) {
                if (!AppUtils.isNullOrEmpty(field)) {
                    this.appendItem(field);
                }
            }
        }
    }

}
