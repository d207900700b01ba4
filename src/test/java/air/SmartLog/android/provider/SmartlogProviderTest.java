/*
 * Drives the alarm table of the app's content provider through the ContentResolver with a plain
 * Application, so none of the app's own startup runs. insert adds an alarm and returns the row id
 * parsed from the returned Uri; names queries a Uri and joins each row's name and hour, ordered by
 * name then creation time, e.g. "evening19 morning7". The test inserts two alarms, reads one row
 * by id, updates it, and deletes it twice.
 */
package air.SmartLog.android.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SmartlogProviderTest {
	private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
	private static final Uri ALARMS = SmartlogMetaData.SmartlogAlarm.CONTENT_URI;

	private long insert(String name, int hour) {
		ContentValues v = new ContentValues();
		v.put("createtime", 1700000000L);
		v.put("hour", hour);
		v.put("minute", 30);
		v.put("name", name);
		v.put("weekly", "Y");
		v.put("dayofweek2", "Y");
		v.put("alive", "Y");
		return ContentUris.parseId(cr.insert(ALARMS, v));
	}

	private String names(Uri uri, String selection) {
		StringBuilder sb = new StringBuilder();
		Cursor c = cr.query(uri, SmartlogMetaData.PROJECTION, selection, null, "name, createtime ASC");
		while (c.moveToNext()) sb.append(c.getString(c.getColumnIndex("name"))).append(c.getInt(c.getColumnIndex("hour"))).append(' ');
		c.close();
		return sb.toString().trim();
	}

	@Test
	public void alarmsInsertQueryUpdateDelete() {
		long morning = insert("morning", 7);
		long evening = insert("evening", 19);
		// Row ids are positive and grow with each insert.
		assertTrue(morning > 0 && evening > morning);
		assertEquals("evening19 morning7", names(ALARMS, null));

		Uri one = ContentUris.withAppendedId(ALARMS, morning);
		Cursor c = cr.query(one, SmartlogMetaData.PROJECTION, null, null, null);
		assertTrue(c.moveToNext());
		assertEquals(morning, c.getInt(c.getColumnIndex("idx")));
		assertEquals("Y", c.getString(c.getColumnIndex("dayofweek2")));
		assertFalse(c.moveToNext());
		c.close();

		// AlarmReceiver turns a one-time alarm off; BootReceiver then no longer sees it
		ContentValues off = new ContentValues();
		off.put("alive", "N");
		// An update through the single-row Uri touches one row; the alive='Y' selection then
		// leaves only the evening alarm.
		assertEquals(1, cr.update(one, off, null, null));
		assertEquals("evening19", names(ALARMS, "alive='Y'"));

		assertEquals(1, cr.delete(one, null, null));
		// A second delete of the same id finds no row and returns 0.
		assertEquals(0, cr.delete(one, null, null));
		assertEquals("evening19", names(ALARMS, null));
	}
}
