/*
 * Picks a ReportLanguage by checking a FileChecker for marker fields whose names come from string
 * resources, and closes the checker's streams when none of them match.
 */
package app.report;

import android.content.Context;

import app.settings.FileChecker;

public class LanguageDetector 
{
	public Context context;

	public LanguageDetector(Context context, FileChecker checker)
	{
		this.context = context;
		
		// The tests run in order and the first match wins; when the third field is present, the
		// fourth field decides between spain1 and spain2.
		language = checker.hasField(context.getString(2131624758)) ? ReportLanguage.normal :
			checker.hasField(context.getString(2131624690)) ? ReportLanguage.russian :
				checker.hasField(context.getString(2131624367)) ?
					checker.hasField(context.getString(2131624369)) ? ReportLanguage.spain1 :
						ReportLanguage.spain2 :
					ReportLanguage.notRecognized;
		
		if (isNotRecognized()) {
			checker.closeStreams();
		}
	}
	
	public boolean isNotRecognized()
	{
		return (language == ReportLanguage.notRecognized);
	}

	public ReportLanguage language;
}
