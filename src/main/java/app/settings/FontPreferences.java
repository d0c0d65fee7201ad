/*
 * Builds click listeners for font preference entries. Each listener opens an input dialog, saves
 * the entered text through saveSettings under the preference key and refreshes the summary. The
 * size dialog pairs a text field with an autosize checkbox; an empty or "0" size means autosize,
 * and its summary shows the pdf_autosize string instead of a number. The string dialog saves the
 * text and shows it as the summary. setSummarySize(preferences, key, resId) fills a size summary
 * from stored values.
 */
package app.settings;

import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatCheckBox;

import app.dialogs.AppUtils;

import com.service.common.preferences.PreferenceBase;
import com.service.secretary.R;

public class FontPreferences extends PreferenceBase {
    public FontPreferences(PreferenceFragment fragment) {
        super(fragment);
    }

    public FontPreferences(PreferenceActivity activity) {
        super(activity);
    }

    /**
     * value.equals runs only when isNullOrEmpty returns false; "0" counts as autosize along with
     * whatever that check accepts.
     */
    private boolean isAutosize(String value) {
        return app.share.AppUtils.isNullOrEmpty(value) || value.equals("0");
    }

    private void setSummary(String value, Preference preference) {
        preference.setSummary(value);
    }

    private void setSummarySize(String value, Preference preference) {
        // Example: "12" stays "12", while "" or "0" becomes the autosize label text.
        value = !isAutosize(value) ? value : mContext.getString(R.string.pdf_autosize);
        preference.setSummary(value);
    }

    /**
     * Show the {@link R.layout#pdf_dialog_sizefont} dialog to enter a
     * font size or choose autosize.
     */
    public Preference.OnPreferenceClickListener getSizeClickListener() {
        return new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                // When nothing is stored, the current summary text becomes the starting value. If
                // that text is the autosize label, it is treated as an empty (autosize) value.
                CharSequence summary = preference.getSummary();
                String value = prefs.getString(preference.getKey(), summary == null ? "" : summary.toString());
                if (value.equals(mContext.getString(R.string.pdf_autosize))) {
                    value = "";
                }

                // The inflated layout must contain txtInput and chkAutosize.
                View view = AppUtils.inflateLayout(mActivity, R.layout.pdf_dialog_sizefont);
                final EditText input = (EditText) view.findViewById(R.id.txtInput);
                final AppCompatCheckBox chkAutosize = (AppCompatCheckBox) view.findViewById(R.id.chkAutosize);

                // Autosize checked when the stored size is empty or "0"
                chkAutosize.setChecked(isAutosize(value));
                // Checking autosize clears the field; the cleared text has length 0, so the
                // watcher below does not uncheck the box again.
                chkAutosize.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            input.getText().clear();
                        }
                    }
                });

                // The string handed to onOkClicked is stored as given; an empty one is later read
                // by isAutosize as autosize.
                final AppUtils.OkCallback callback = new AppUtils.OkCallback() {
                    @Override
                    public void onOkClicked(int which, String input) {
                        saveSettings(preference.getKey(), input);
                        setSummarySize(input, preference);
                    }
                };

                String title = mActivity.getString(R.string.app_fontSize);
                int inputType = 0;
                AppUtils.showInputDialog(view, input, value, title, preference.getTitle().toString(), mActivity,
                        inputType, callback);

                // Typing any character unchecks autosize, so a typed size and a checked autosize
                // box are not left together.
                input.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (s.length() > 0) {
                            chkAutosize.setChecked(false);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                return true;
            }
        };
    }

    /**
     * RES_title is a string resource id for the dialog title; the preference's own title is passed
     * as the second text.
     */
    public Preference.OnPreferenceClickListener getStringClickListener(final int RES_title) {
        return new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                // A key with nothing stored starts the dialog with an empty string.
                String value = preferences.getString(preference.getKey(), "");

                AppUtils.OkCallback callback = new AppUtils.OkCallback() {
                    @Override
                    public void onOkClicked(int which, String input) {
                        saveSettings(preference.getKey(), input);
                        setSummary(input, preference);
                    }
                };

                // Text input with word capitalization; maxLengthInput 0 is passed through to
                // showTextInputDialog as is.
                int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS;
                int maxLengthInput = 0;
                AppUtils.showTextInputDialog(inputType, value, mActivity.getString(RES_title), preference.getTitle().toString(), mActivity, maxLengthInput, callback);

                return true;
            }
        };
    }

    /**
     * The default resource text is used when key has nothing stored; findPreference(key) must
     * return a preference for that key, or setSummary is called on null.
     */
    public void setSummarySize(SharedPreferences preferences, String key, int RES_defaultValue) {
        String defaultValueText = mContext.getString(RES_defaultValue);
        setSummarySize(preferences.getString(key, defaultValueText), findPreference(key));
    }
}
