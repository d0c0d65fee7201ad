/*
 * Names the form layouts a report template can be recognized as.
 */
package app.report;

public enum ReportLanguage {
	normal,
	russian,
	spain1,
	spain2,
	notRecognized,
	normal2019,
	normal2019Al,
	normal2020,
	normal2020PT
}
