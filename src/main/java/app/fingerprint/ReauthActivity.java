/*
 * Makes the user authenticate each time this activity resumes, and restarts it with its own intent
 * when a request 7667 result reports a data reset.
 */
package app.fingerprint;

import androidx.appcompat.app.AppCompatActivity;

import android.content.Intent;
import android.os.Bundle;

import com.service.common.security.AuthenticationActivity;

public class ReauthActivity extends AppCompatActivity
{
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == 7667 && data != null) {
			Bundle b = data.getExtras();
			if (b != null && b.getBoolean("DataReset", false)) {
				// re-open the activity
				Intent i = getIntent();
				// The old instance returns RESULT_OK and finishes before a new one starts from the
				// same intent.
				setResult(RESULT_OK);
				finish();
				startActivity(i);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		AuthenticationActivity.requireAuthentication(this);
	}

}
