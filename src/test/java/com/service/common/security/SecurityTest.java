package com.service.common.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.service.secretary.MainActivity;
import com.service.secretary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Security: the PIN lock (M2) and its settings (C7). */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Types the digits on the keypad of the lock screen. */
    private static void type(Activity lock, String digits) {
        for (char digit : digits.toCharArray())
            press(lock.findViewById(R.id.LayoutKeyboard), String.valueOf(digit));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean press(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text))
            return view.performClick();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (press(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    private AuthenticationActivity lock(Intent intent) {
        return Robolectric.buildActivity(AuthenticationActivity.class, intent).setup().get();
    }

    @Test
    public void explore() {
        AuthenticationActivity define = lock(new Intent(app, AuthenticationActivity.class).putExtra("operation", 1));
        type(define, "1234");
        type(define, "1234");
        System.out.println("finished=" + define.isFinishing() + " result=" + shadowOf(define).getResultCode());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
        System.out.println("next=" + next);
        AuthenticationActivity gate = lock(next);
        type(gate, "1111");
        System.out.println("wrong finished=" + gate.isFinishing() + " t=" + gate.timeoutMillis);
        long end = System.currentTimeMillis() + 5000;
        while (gate.timeoutMillis == 2000 && System.currentTimeMillis() < end) { try { Thread.sleep(50);} catch (Exception e) {} shadowOf(Looper.getMainLooper()).idle(); }
        System.out.println("after delay t=" + gate.timeoutMillis);
        type(gate, "1234");
        System.out.println("right finished=" + gate.isFinishing() + " result=" + shadowOf(gate).getResultCode());
    }
}
