package air.SmartLog.android.database;

import static org.junit.Assert.assertEquals;

import air.SmartLog.android.SmartlogApp;
import air.SmartLog.android.datatypes.GlucoseDataEx;
import air.SmartLog.android.datatypes.UNIT;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DBProcTest {

	/** A reading saved through the app's database comes back from the logbook query, in either unit; deleted, it is gone; stored again in a batch, it is back. */
	@Test
	public void savedReadingComesBackFromTheQueries() {
		DBProc db = ((SmartlogApp) RuntimeEnvironment.getApplication()).getDatabase();
		GlucoseDataEx reading = new GlucoseDataEx();
		reading._glucose_data = 123;
		reading._createdate = System.currentTimeMillis() / 1000;
		reading._manual = "Y";
		assertEquals(DBProc.SUCCESS, db.insert(reading, false));

		ArrayList<GlucoseDataEx> list = db.queryList("", new String[] { "20", "0" }, UNIT.GLUCOSE.MGDL);
		assertEquals(1, list.size());
		assertEquals(123, list.get(0)._glucose_data, 0);
		assertEquals(reading._createdate, list.get(0)._createdate);
		assertEquals(6.8, db.query(list.get(0)._idx, UNIT.GLUCOSE.MMOLL)._glucose_data, 0);

		db.delete(list.get(0)._idx);
		assertEquals(0, db.queryList("", new String[] { "20", "0" }, UNIT.GLUCOSE.MGDL).size());

		ArrayList<GlucoseDataEx> batch = new ArrayList<GlucoseDataEx>();	// the SensDiary import's batch insert
		batch.add(reading);
		assertEquals(DBProc.SUCCESS, db.insertListEx(batch));
		assertEquals(1, db.queryList("", new String[] { "20", "0" }, UNIT.GLUCOSE.MGDL).size());
	}
}
