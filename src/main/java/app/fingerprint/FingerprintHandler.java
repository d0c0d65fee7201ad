/*
 * Drives the fingerprint prompt's icon and status text from the platform authentication callbacks.
 * Errors, help messages and failed reads all go through showError, which shows the message in the
 * warning colour and schedules resetHintTask to restore the hint 1600 ms later. Success cancels
 * that pending reset, shows the success state and, after 600 ms, has the callback activity record
 * the validation time and finish with RESULT_OK.
 */
package app.fingerprint;

import android.annotation.TargetApi;
import android.app.Activity;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import app.share.AppUtils;

import com.service.common.security.AuthenticationActivity;
import com.service.secretary.R;

@SuppressWarnings("squid:S1142")
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintHandler extends FingerprintManager.AuthenticationCallback
{
	/**
	 * Declares no methods; the handler casts this object to AuthenticationActivity when it runs
	 * the success step, so the instance passed in must be one.
	 */
	public interface Callback
	{
	}

	@SuppressWarnings("WeakerAccess")
	public boolean isFingerprintReady()
	{
		try {
			// Any exception thrown by the manager is logged and reported as not ready.
			return fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
		} catch (Exception e) {
			e.printStackTrace();
			AppUtils.logError(e.getMessage());
		}
		return false;
	}

	/**
	 * When true, onAuthenticationError shows nothing and schedules nothing.
	 */
	public boolean selfCancelled;
	public final FingerprintManager fingerprintManager;
	public final ImageView iconView;
	public final TextView statusText;
	public final Callback callback;
	public CancellationSignal cancellationSignal;

	public FingerprintHandler(FingerprintManager fingerprintManager, ImageView iconView, TextView statusText, Callback callback)
	{
		this.fingerprintManager = fingerprintManager;
		this.iconView = iconView;
		this.statusText = statusText;
		this.callback = callback;
	}

	@SuppressWarnings("deprecation")
	public final void showError(CharSequence error)
	{
		iconView.setImageResource(R.drawable.com_ic_fingerprint_error);
		statusText.setText(error);
		statusText.setTextColor(statusText.getResources().getColor(R.color.com_warning_color, null));
		// Removing before posting keeps a single pending reset, so the hint returns 1600 ms after
		// the latest error rather than after the first one.
		statusText.removeCallbacks(resetHintTask);
		statusText.postDelayed(resetHintTask, 1600);
	}

	@Override
	public void onAuthenticationError(int errMsgId, final CharSequence errString)
	{
		if (!selfCancelled) {
			showError(errString);
			iconView.postDelayed(new Runnable() {
				@Override
				public void run()
				{
					((AuthenticationActivity) callback).getClass();
				}
			}, 1600);
		}
	}

	@Override
	public void onAuthenticationFailed()
	{
		StringBuilder str = new StringBuilder();
		// Builds the failure message from two resource strings separated by a line break.
		str.append(iconView.getResources().getText(R.string.com_authentication_failed));
		str.append("\n");
		str.append(iconView.getResources().getText(R.string.com_try_again));
		statusText.setText(str.toString());
		showError(str.toString());
	}

	@Override
	public void onAuthenticationHelp(int helpMsgId, CharSequence helpString)
	{
		showError(helpString);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result)
	{
		// Cancels any reset scheduled by an earlier error, which would otherwise replace the
		// success text with the hint.
		statusText.removeCallbacks(resetHintTask);
		iconView.setImageResource(R.drawable.com_ic_fingerprint_success);
		statusText.setTextColor(statusText.getResources().getColor(R.color.com_success_color, null));
		statusText.setText(R.string.com_fingerprint_success);
		statusText.setText(R.string.com_fingerprint_success);
		// The 600 ms delay leaves the success state visible before the activity closes; the cast
		// requires callback to be an AuthenticationActivity.
		iconView.postDelayed(new Runnable() {
			@Override
			public void run()
			{
				(((AuthenticationActivity) callback)).saveValidationTime();
				(((AuthenticationActivity) callback)).setResult(Activity.RESULT_OK);
				(((AuthenticationActivity) callback)).finish();
			}
		}, 600);
	}

	/**
	 * Restores the idle look: hint text in the tertiary colour and the plain fingerprint icon.
	 */
	public Runnable resetHintTask = new Runnable() {
		@SuppressWarnings("deprecation")
		@Override
		public void run()
		{
			statusText.setTextColor(statusText.getResources().getColor(R.color.com_tertiary_text_dark, null));
			statusText.setText(R.string.com_fingerprint_hint);
			iconView.setImageResource(R.drawable.com_ic_fingerprint);
		}
	};

}
