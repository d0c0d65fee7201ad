/*
 * Builds report text from string resources: lettered bullet items, continuation lines,
 * parenthesised notes and colon-ended labels. Each method appends to one shared StringBuilder and
 * returns this for chaining. toString returns the accumulated text, and InfoDialogListener reads
 * expert to choose its message layout.
 */
package app.dialogs;

import android.content.Context;

import com.service.secretary.R;

public class ReportBuilder {
	public Context context;
	public int count;
	public StringBuilder builder;
	public boolean expert = false;

	public ReportBuilder(Context context) {
		this.context=context;
		builder=new StringBuilder();
		count=0;
	}

	public ReportBuilder addLetteredItem(int itemId) {
		String name=context.getString(itemId);
		// count picks the letter from A to Z, so the first item gets A and at most 26 lettered
		// items fit.
		builder.append("\n"+" "+"\u2022"+" ").append(context.getString(R.string.dbLetter,"ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(count))).append(context.getString(R.string.colon)).append(" ").append(name);
		count++;
		return this;
	}

	public ReportBuilder addLine(int itemId) {
		String line=context.getString(itemId);
		// A line closes the previous entry with a semicolon and starts indented on a new line.
		builder.append(";\n"+" "+" "+" ").append(line);
		return this;
	}

	public ReportBuilder addNote(int noteId) {
		builder.append(" ("+context.getString(noteId)+")");
		return this;
	}

	public ReportBuilder addLabel(int labelId) {
		builder.append(context.getString(labelId)).append(context.getString(R.string.colon));
		return this;
	}

	@Override
	public String toString() {
		return builder.toString();
	}
}
