package app.report;

import android.app.Activity;
import android.content.Context;

import com.service.secretary.R;

import app.settings.FileChecker;

/**
 * Field names of an S-21 template, taken from string resources. The layout is told by the fields
 * the template holds. A template may hold several cards (one service year each); cardIndex, from
 * 1, picks the card the month, total and average names belong to.
 */
public class S21FormFields {

    public Context context;
    public FileChecker filler;
    public ReportLanguage scheme;
    public int cardIndex = 1;

    public S21FormFields(Activity context, FileChecker filler) {
        this.context = context;
        this.filler = filler;
        // A single sex field with one state per option marks the second 2019 layout.
        if (filler.hasField(context.getString(R.string.s21f_sex))) {
            scheme = ReportLanguage.normal2019Al;
        } else if (filler.hasField(context.getString(R.string.s21f_name))) {
            scheme = ReportLanguage.normal2019;
        } else {
            scheme = ReportLanguage.notRecognized;
        }
    }

    public boolean isNotRecognized() {
        return scheme == ReportLanguage.notRecognized;
    }

    public boolean hasNextCard() {
        return filler.hasField(context.getString(R.string.s21f_service_year, cardIndex + 1));
    }

    public String getNameField() {
        return context.getString(R.string.s21f_name);
    }

    public String getBirthField() {
        return context.getString(R.string.s21f_birth);
    }

    public String getBaptismField() {
        return context.getString(R.string.s21f_baptism);
    }

    public String getMaleField() {
        return context.getString(scheme == ReportLanguage.normal2019Al ? R.string.s21f_sex : R.string.s21f_male);
    }

    // "" when one field holds both options
    public String getFemaleField() {
        return scheme == ReportLanguage.normal2019Al ? "" : context.getString(R.string.s21f_female);
    }

    public String getAnointedField() {
        return context.getString(R.string.s21f_anointed);
    }

    public String getElderField() {
        return context.getString(R.string.s21f_elder);
    }

    public String getServantField() {
        return context.getString(R.string.s21f_servant);
    }

    public String getPioneerField() {
        return context.getString(R.string.s21f_pioneer);
    }

    public String getServiceYearField() {
        return context.getString(R.string.s21f_service_year, cardIndex);
    }

    /**
     * Rows run from September (month 8, row 1) to August (month 7, row 12). Columns 0-5 are
     * placements, videos, hours, return visits, studies and remarks.
     */
    public String getMonthField(int month, int column) {
        return context.getString(R.string.s21f_month, cardIndex, month >= 8 ? month - 7 : month + 5, column + 1);
    }

    public String getTotalField(int column) {
        return context.getString(R.string.s21f_total, cardIndex, column + 1);
    }

    public String getAverageField(int column) {
        return context.getString(R.string.s21f_average, cardIndex, column + 1);
    }
}
