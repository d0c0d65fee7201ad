package app.share;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The month labels of report lists, sheets and pickers (months counted from 0). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // until MyApplication is in the build
public class AppUtilsTest {
    @Test
    public void monthLabelsNameTheZeroBasedMonth() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("January", AppUtils.getMonthName(context, 0));
        assertEquals("September 2024", AppUtils.getMonthYearLabel(context, 8, 2024));
    }
}
