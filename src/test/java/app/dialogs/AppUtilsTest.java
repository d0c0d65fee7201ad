/*
 * Checks two helpers with plain data: a one-row cursor is turned into a Bundle and each value's
 * type is read back, and days of a month are mapped to week slots. Months are zero-based, so month
 * 8 is September.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;

import android.database.MatrixCursor;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The row bundles that detail screens read back, and the week slots of the attendance sheets. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // until MyApplication is in the build
public class AppUtilsTest {
    @Test
    public void rowBundleKeepsIdsAsLongAndCoordinatesAsDouble() {
        // Each column holds a value of a different kind, including a null, so the test covers how
        // cursorToBundle picks a Bundle type for each column.
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "idGroup", "Attendance", "dbl_NE_Latitude", "Name", "Notes"});
        cursor.addRow(new Object[] {5L, 3L, 42, 1.5, "Ann", null});
        cursor.moveToFirst();
        Bundle row = AppUtils.cursorToBundle(cursor);
        assertEquals(5L, row.getLong("_id"));
        assertEquals(3L, row.getLong("idGroup"));
        assertEquals(42, row.getInt("Attendance"));
        assertEquals(1.5, row.getDouble("dbl_NE_Latitude"), 0);
        assertEquals("Ann", row.getString("Name"));
        // The null Notes value leaves no key at all rather than a null entry.
        assertEquals(false, row.containsKey("Notes"));
    }

    @Test
    public void eachWeekOfTheMonthGetsItsOwnSlot() {
        // The expected slots follow (day - 1) / 7 + 1: day 7 gives 1, day 8 gives 2, day 29 gives
        // 28 / 7 + 1 = 5, and day 31 still gives 5.
        assertEquals(1, AppUtils.countWeeksInMonth(2024, 8, 1));
        assertEquals(1, AppUtils.countWeeksInMonth(2024, 8, 7));
        assertEquals(2, AppUtils.countWeeksInMonth(2024, 8, 8));
        assertEquals(5, AppUtils.countWeeksInMonth(2024, 8, 29));
        assertEquals(5, AppUtils.countWeeksInMonth(2024, 8, 31));
    }
}
