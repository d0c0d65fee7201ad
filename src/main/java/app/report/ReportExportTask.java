/*
 * Builds a spreadsheet of the congregation report and hands it to the file exporter. run first
 * requires the write-storage permission, then writes a title row, a header row at index 3, one row
 * per group accumulator, a totals row of sum formulas over those rows, an active-publisher count,
 * and a second header followed by per-group average rows. The workbook is written to a file named
 * after the title, and exportXlsx is called with a request id built from the report date and time.
 * Errors and exceptions are both caught and shown as toasts.
 */
package app.report;

import android.app.Activity;

import com.service.secretary.CardReportCongregationTotal;
import com.service.secretary.R;

import java.io.File;

import app.data.Workbook;
import app.dialogs.CalendarDate;
import app.export.FileExporter;
import app.share.AppUtils;

/**
 * This class is responsible for exporting the report to a workbook file.
 */
public class ReportExportTask implements Runnable {
	public final CardReportCongregationTotal report;

	public ReportExportTask(CardReportCongregationTotal report) {
		this.report = report;
	}

	/**
	 * @see Runnable#run()
	 */
	@Override
	public void run() {
		try {
			// A false result ends the run here, before any file is built; 6429 is the request code
			// passed with the permission name.
			if (!app.dialogs.AppUtils.requestPermissions(
					report.activity,
					6429,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				// permissions have not been granted yet
				return;
			}

			// create sheet
			final String title = report.accumulator.date.formatDate(report.context);
			final Workbook workbook = new Workbook();
			final Workbook.Sheet sheet = workbook.addSheet();
			sheet.addTitleRow(title);

			// Seven headings; index 0 is blank because column 0 holds each row's group label. The
			// same array is reused further down for the averages header.
			String[] label = new String[]{
					"",
					report.activity.getString(2131624433),
					report.activity.getString(2131624422),
					report.activity.getString(2131624456),
					report.activity.getString(2131624332),
					report.activity.getString(2131624436),
					report.activity.getString(2131624392)};

			// Widths pair with labels by index, and the loop below indexes width with
			// label.length, so both arrays must keep the same length. Each width is a factor times
			// 8, e.g. the first column is 2.4 * 8 = 19.2.
			float[] width = new float[]{
					2.4f * 8,
					0.8f * 8,
					1.3f * 8,
					1.3f * 8,
					1.1f * 8,
					1.3f * 8,
					1.3f * 8};

			// create cell styles
			final Workbook.CellStyle headerStyle = sheet.getHeaderStyle();

			// The header sits at row index 3, so the first data row is written at index 4; later
			// rows are always placed relative to line.index.
			Workbook.Sheet.Row line = sheet.addRowAt(3);

			// create columns and cells
			for (int i = 0; i < label.length; i++) {
				// set column width
				sheet.addColumn(width[i]);

				// set heading
				line.setCellText(i, label[i]).style = headerStyle;
			}

			final PublisherDatabase.ReportGroups groupSummary = report.loadSummary();
			final PublisherDatabase.Accumulator[] summary = new PublisherDatabase.Accumulator[]{
					groupSummary.publishers,
					groupSummary.auxiliaryPioneers,
					groupSummary.regularPioneers,
					groupSummary.specialPioneers,
					groupSummary.deafPublishers};

			// Each written row reassigns line, so after the loop line points at the last data row,
			// which the totals row below builds on.
			for (PublisherDatabase.Accumulator acc : summary) {
				// enumerate each summary
				if (acc == null) {
					continue;
				}
				// entries without reports are only listed when not flagged as active
				if (acc.count <= 0 && acc.active) {
					continue;
				}

				// add a row the report
				line = sheet.addRowAt(line.index + 1);
				line.setCellText(0, acc.label);
				line.addIntCell(1, acc.count);
				line.addIntCell(2, acc.placements);
				line.addIntCell(3, acc.videos);
				line.setCellText(4, acc.time.format(report.activity));
				line.addIntCell(5, acc.returnVisits);
				line.addIntCell(6, acc.bibleStudies);
			}

			final Workbook.CellStyle totalStyle = sheet.getBoldBorderStyle();

			line = sheet.addRowAt(line.index + 1);
			line.setCellText(0, report.activity.getString(2131624657)).style = totalStyle;
			// Each sum spans from index 4, the first row after the header, up to line.index - 1,
			// the row just above the totals.
			line.addSumCell(1, 4, line.index - 1).style = totalStyle;
			line.addSumCell(2, 4, line.index - 1).style = totalStyle;
			line.addSumCell(3, 4, line.index - 1).style = totalStyle;
			// The time column is not summed as a formula; it takes the already formatted total
			// time from report.accumulator, since time cells are written as text.
			line.setCellText(4, report.accumulator.time.format(report.activity)).style = totalStyle;
			line.addSumCell(5, 4, line.index - 1).style = totalStyle;
			line.addSumCell(6, 4, line.index - 1).style = totalStyle;

			// Adding 2 leaves one blank row before the active-publisher count; the +3 below leaves
			// two blank rows before the averages header.
			line = sheet.addRowAt(line.index + 2);
			line.setCellText(0, report.activity.getString(2131624426));
			line.addIntCell(1, report.report.activePublishers);

			// The heading array is reused: column 0 gets a new title and column 1 is blanked,
			// because average rows never fill the count column.
			label[0] = report.context.getString(2131624478);
			label[1] = "";

			line = sheet.addRowAt(line.index + 3);

			// create columns and cells
			for (int i = 0; i < label.length; i++) {
				// set heading
				line.setCellText(i, label[i]).style = headerStyle;
			}

			// A separate style whose number format is set from "0.0", so the average cells show
			// one decimal place.
			final Workbook.CellStyle avgStyle = sheet.addCellStyleNew();
			avgStyle.numFormat = sheet.addFont("0.0");

			// Unlike the summary list, this one ends with the overall total; any null accumulator,
			// or one whose toSummary returns null, gets no row.
			final PublisherDatabase.Accumulator[] averages = new PublisherDatabase.Accumulator[]{
					groupSummary.publishers,
					groupSummary.auxiliaryPioneers,
					groupSummary.regularPioneers,
					groupSummary.specialPioneers,
					groupSummary.deafPublishers,
					this.report.report.total};
			for (PublisherDatabase.Accumulator acc : averages) {
				// enumerate each summary
				if (acc == null) {
					continue;
				}

				final PublisherDatabase.ReportSummary summaryAvg = acc.toSummary();
				if (summaryAvg == null) {
					continue;
				}

				line = sheet.addRowAt(line.index + 1);
				line.setCellText(0, summaryAvg.label);
				line.addDoubleCell(2, summaryAvg.averagePlacements).style = avgStyle;
				line.addDoubleCell(3, summaryAvg.averageVideos).style = avgStyle;
				line.setCellText(4, summaryAvg.averageTime.format(this.report.activity));
				line.addDoubleCell(5, summaryAvg.averageReturnVisits).style = avgStyle;
				line.addDoubleCell(6, summaryAvg.averageBibleStudies).style = avgStyle;
			}

			// create new file output stream
			final File outputFile = FileExporter.getXlsxFile(report.activity, title);
			workbook.write(outputFile);

			final FileExporter.ExportCallback callback = FileExporter.ExportCallback.Export;
			final Activity activity = report.activity;
			final String subject = activity.getString(2131624657);
			final long time = report.reportTime;
			final CalendarDate date = report.accumulator.date;
			// Worked example: year 10, month 3 and time 7 give 1000 + 500000 + 3 + 7 = 501010. The
			// cast keeps only the low 32 bits of the long time value.
			final int requestId = (date.year * 100) + 500000 + date.month + (int) time;
			PublisherLauncher.secretaryTabName(report.activity);

			FileExporter.exportXlsx(callback, outputFile, activity, subject,
					title, requestId, R.drawable.ic_group_white_24px, null, "secretary");

		} catch (Error e) {
			// Catching Error as well as Exception means failures of either kind while building or
			// writing the workbook are reported by toast.
			AppUtils.showErrorToast(e, report.activity);

		} catch (Exception ex) {
			AppUtils.showExceptionToast(ex, report.activity);
		}
	}
}
