package com.service.secretary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.service.common.widgets.MyToolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The start path: the app's resources load and the main toolbar keeps its title while hidden. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // until MyApplication is in the build
public class StartTest {
    @Test
    public void toolbarHidesAndRestoresTitle() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MyToolbar toolbar = new MyToolbar(activity, null);
        toolbar.setTitle(R.string.app_name);
        toolbar.setDisplayShowTitleEnabled(false);
        assertNull(toolbar.getTitle());
        toolbar.setDisplayShowTitleEnabled(true);
        assertEquals("Secretary", toolbar.getTitle().toString());
    }
}
