/*
 * Checks that the application object created for the test is the singleton, that its database file
 * exists and that a fresh database yields the default user config: mg/dL with a target range of 80
 * to 180.
 */
package air.SmartLog.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import air.SmartLog.android.database.DBHelper;
import air.SmartLog.android.datatypes.UNIT;
import air.SmartLog.android.datatypes.UserConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmartlogAppTest {

	/** The manifest's application class starts with the program: database opened, user config loaded from it. */
	@Test
	public void onCreateOpensTheDatabaseAndLoadsTheUserConfig() {
		// Robolectric creates the manifest's application class before the test, so no explicit
		// start is needed.
		SmartlogApp app = (SmartlogApp) RuntimeEnvironment.getApplication();
		assertSame(app, SmartlogApp.getInstance());
		assertTrue(app.getDatabasePath(DBHelper.DATABASE_NAME).exists());

		UserConfig config = app.getUserConfig();
		assertEquals(UNIT.GLUCOSE.MGDL, config._glucose_unit);
		assertEquals(80, config._target_glucose_l);
		assertEquals(180, config._target_glucose_h);
	}
}
