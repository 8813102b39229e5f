/*
 * Opens the app's SQLite helper on the Robolectric application and inserts three SpecifiedBook
 * rows. It checks the distinct teacher, department and course counts, then reads one department
 * ordered by scId. Both queries run against AppDatabaseHelper's schema, so the test also shows
 * that the table and its columns exist.
 */
package jaltetix.phone.targettype.hylib;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppDatabaseHelperTest {

    @Test
    public void specifiedBooksAreStoredAndCounted() {
        SQLiteDatabase db = new AppDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.execSQL("INSERT INTO SpecifiedBook(courseName, department, teacherName, numOfBooks) VALUES"
                + " ('Calculus','Math','Lee',3), ('Algebra','Math','Lee',2), ('Poetry','Arts','Chen',5)");

        // The counts the special-class screen shows.
        Cursor c = db.rawQuery("SELECT COUNT(DISTINCT teacherName), COUNT(DISTINCT department),"
                + " COUNT(DISTINCT courseName) FROM SpecifiedBook", null);
        c.moveToFirst();
        // Lee and Chen are two teachers, Math and Arts two departments, and the three course names
        // are all different, giving 2/2/3.
        assertEquals("2/2/3", c.getInt(0) + "/" + c.getInt(1) + "/" + c.getInt(2));
        c.close();

        c = db.rawQuery("SELECT scId, courseName, numOfBooks FROM SpecifiedBook WHERE department=? ORDER BY scId",
                new String[]{"Math"});
        assertEquals(2, c.getCount());
        c.moveToFirst();
        // Each test gets a new empty database, so the first inserted row, Calculus, has scId 1.
        assertEquals("1/Calculus/3", c.getInt(0) + "/" + c.getString(1) + "/" + c.getInt(2));
        c.close();
        db.close();
    }
}
