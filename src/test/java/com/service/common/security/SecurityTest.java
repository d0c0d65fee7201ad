/*
 * Exercises the PIN lock in two places: the security settings screen that sets, removes and
 * extends the PIN, and the AuthenticationActivity that MainActivity starts on resume. PINs are
 * entered by clicking keypad buttons found by their text. When the lock finishes, its result is
 * handed back to the caller by hand. Defining a PIN takes it typed twice in a row, so setPin sends
 * the PIN doubled. A wrong entry shows a progress dialog for a real delay, which waitDelay waits
 * out. The time of the last check is rewritten in preferences to test the timeout.
 */
package com.service.common.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.dialogs.AppUtils;

import com.service.common.preferences.MainPreferencesBase;
import com.service.secretary.MainActivity;
import com.service.secretary.R;
import com.service.secretary.TestData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowProgressDialog;

import java.time.Duration;

/** Security: the settings screen (C7) and the lock every ReauthActivity shows on resume (M2). */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle() {
        // Runs all work queued on the main looper, such as dialog changes and posted results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the digits on the keypad of the lock screen. */
    private static void type(Activity lock, String digits) {
        for (char digit : digits.toCharArray())
            press(lock.findViewById(R.id.LayoutKeyboard), String.valueOf(digit));
        idle();
    }

    /**
     * Searches the view tree depth-first and clicks the first Button whose text matches. Returning
     * true stops the search after one click.
     */
    private static boolean press(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text))
            return view.performClick();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (press(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    /** Waits out the real delay of a wrong PIN until its dialog closes. */
    private static void waitDelay() throws InterruptedException {
        // Waits at most 200 rounds of 50 ms, about 10 seconds, while the progress dialog is
        // showing. Idling between rounds lets its dismissal run.
        for (int i = 0; i < 200 && ShadowProgressDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    private static AuthenticationActivity lock(Intent intent) {
        return Robolectric.buildActivity(AuthenticationActivity.class, intent).setup().get();
    }

    /** Opens the lock screen the activity started and hands its result back. */
    private static AuthenticationActivity answer(Activity caller, String pin) {
        // The lock is built from the intent the caller started, so the result can be matched to
        // that request.
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        AuthenticationActivity lock = lock(started.intent);
        type(lock, pin);
        // Only a finished lock has a result. After a wrong entry the lock stays open and nothing
        // is sent back.
        if (lock.isFinishing())
            shadowOf(caller).receiveResult(started.intent, shadowOf(lock).getResultCode(), shadowOf(lock).getResultIntent());
        idle();
        return lock;
    }

    private MainPreferencesBase securityScreen() {
        return TestData.settings(app, "PREFS_SECURITY");
    }

    private static CheckBoxPreference click(MainPreferencesBase screen, String key) {
        return (CheckBoxPreference) TestData.click(screen.mPreference, key);
    }

    private MainPreferencesBase setPin(String pin) {
        MainPreferencesBase screen = securityScreen();
        click(screen, "prefSecurityPin");
        // The PIN and its confirmation are typed in one go, so "1234" becomes "12341234".
        answer(screen, pin + pin);
        return screen;
    }

    @Test
    public void pinIsSetAndRemovedOnTheSecurityScreen() throws Exception {
        MainPreferencesBase screen = securityScreen();
        // without a sensor the fingerprint switch is left out, and without a PIN the rest is off
        assertNull(screen.mPreference.findPreference("prefSecurityFingerprint"));
        assertFalse(screen.mPreference.findPreference("prefSecurityTimeout").isEnabled());
        CheckBoxPreference pin = click(screen, "prefSecurityPin");
        // a confirmation that differs stores nothing and starts the definition again
        AuthenticationActivity define = answer(screen, "12345678");
        // The mismatch triggers the delay dialog, which must close before more typing.
        waitDelay();
        assertFalse(AuthenticationActivity.isPinSet(app));
        // The same lock is reused, since after a mismatch it starts the definition again.
        type(define, "12341234");
        // Only the result code is passed back; no data intent is needed.
        shadowOf(screen).receiveResult(define.getIntent(), shadowOf(define).getResultCode(), null);
        idle();
        assertTrue(pin.isChecked());
        assertTrue(screen.mPreference.findPreference("prefSecurityTimeout").isEnabled());
        // The stored PIN is the first half of the 8-digit entry "12341234".
        assertEquals("1234", AuthenticationActivity.getStoredPin(app));

        // Clicking the checked box again asks for the current PIN; the right one clears it.
        click(screen, "prefSecurityPin");
        answer(screen, "1234");
        assertFalse(pin.isChecked());
        assertFalse(AuthenticationActivity.isPinSet(app));
    }

    @Test
    public void lockOnResumeLetsOnlyTheRightPinThroughWithAGrowingDelay() throws Exception {
        setPin("1234");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The lock is started with request code 7667, the code the timeout test checks again.
        assertEquals(7667, started.requestCode);
        assertEquals(AuthenticationActivity.class.getName(), started.intent.getComponent().getClassName());
        AuthenticationActivity lock = lock(started.intent);
        type(lock, "1111");
        assertFalse(lock.isFinishing());
        assertTrue(ShadowProgressDialog.getLatestDialog().isShowing());
        waitDelay();
        // After one wrong entry, the lock's delay field reads 3500 ms.
        assertEquals(3500, lock.timeoutMillis);
        // Back does not close the lock; it sends the user to the home screen instead.
        lock.onBackPressed();
        assertFalse(lock.isFinishing());
        assertTrue(shadowOf(lock).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // The right PIN finishes the lock with RESULT_OK.
        type(lock, "1234");
        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
    }

    private void lastCheckSecondsAgo(long seconds) {
        // validateLastTime is kept in seconds. Storing now minus seconds makes the last check look
        // that long ago.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("validateLastTime", AppUtils.getCurrentTimeSeconds() - seconds).commit();
    }

    @Test
    public void timeoutChosenOnTheScreenDecidesWhenTheLockComesBack() {
        MainPreferencesBase screen = setPin("1234");
        ListPreference timeout = (ListPreference) screen.mPreference.findPreference("prefSecurityTimeout");
        timeout.performClick(screen.mPreference.getPreferenceScreen());
        idle();
        ((AlertDialog) timeout.getDialog()).getListView().performItemClick(null, 3, 3);
        idle();
        assertEquals("60", timeout.getValue());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The first launch asks for the PIN, and answering it records a check.
        answer(main.get(), "1234");
        main.pause();
        lastCheckSecondsAgo(50);
        main.resume();
        // After 50 of 60 seconds no lock starts. At 60 seconds it comes back, so reaching the
        // limit counts as expired.
        assertNull(shadowOf(main.get()).getNextStartedActivityForResult());
        main.pause();
        lastCheckSecondsAgo(60);
        main.resume();
        assertEquals(7667, shadowOf(main.get()).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void fingerprintEnabledWithThePinOpensTheLock() {
        // Robolectric's fingerprint shadow reports hardware and one enrolled finger, so the switch
        // appears on the screen.
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        MainPreferencesBase screen = setPin("1234");
        CheckBoxPreference fingerprint = click(screen, "prefSecurityFingerprint");
        // Turning fingerprint on must be confirmed with the PIN.
        answer(screen, "1234");
        assertTrue(fingerprint.isChecked());
        // the default 30 seconds have passed since the PIN confirmed the switch
        lastCheckSecondsAgo(30);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AuthenticationActivity lock = lock(shadowOf(main).getNextStartedActivityForResult().intent);
        // Once the switch is on, the lock shows the fingerprint image.
        assertEquals(View.VISIBLE, lock.findViewById(R.id.ImgFingerprint).getVisibility());
        // A failed match leaves the lock open.
        sensor.authenticationFails();
        idle();
        assertFalse(lock.isFinishing());
        sensor.authenticationSucceeds();
        // The finish after a successful match is delayed, so 600 ms of looper time is advanced
        // first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
    }

    @Test
    public void dataResetPinClearsTheDataAndRestarts() {
        // A positive id shows the publisher was stored before the reset.
        assertTrue(TestData.withDatabase(app, db -> db.insertPublisher("Ann Lee")) > 0);
        MainPreferencesBase screen = setPin("1234");
        // The reset option asks for confirmation, then defines a second PIN, "9999".
        CheckBoxPreference reset = click(screen, "prefDataResetPin");
        TestData.press((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        answer(screen, "99999999");
        assertTrue(reset.isChecked());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Entering the reset PIN instead of the normal one finishes main and relaunches it. It
        // also removes the PIN and the publisher data.
        answer(main, "9999");
        assertTrue(main.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(AuthenticationActivity.isPinSet(app));
        assertEquals(-1, TestData.withDatabase(app, db -> db.findPublisherId("Ann Lee")));
    }
}
