/*
 * Drives GCMIntentService under Robolectric from two directions. One test runs the registration
 * intent that app start fires until its id is stored in the gcm_id preference. The other hands an
 * intent to runIntentInService and requires the started service to post a foreground notification.
 * Both tests read intents from the application shadow's list of started services.
 */
package air.SmartLog.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.SmartLog.android.util.Util;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

	/** The app registers with GCM as it starts; GCM's answer reaches GCMIntentService, which keeps the id. */
	@Test
	public void theRegistrationAtStartIsKept() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Takes the first service intent the app started while launching; the assertion below
		// requires it to be the GCM registration.
		Intent registration = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
		Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);
		// The id is stored off this thread, so the loop polls every 20 ms until gcm_id is
		// non-empty and fails once 5 seconds have passed.
		for (long end = System.currentTimeMillis() + 5000; Util.getPreference(app, "gcm_id").length() == 0; Thread.sleep(20))
			assertTrue("timed out", System.currentTimeMillis() < end);
		assertEquals(registration.getStringExtra("registration_id"), Util.getPreference(app, "gcm_id"));
	}

	/** From Android 8 a GCM intent starts the service as a foreground service, which must then show its notification. */
	@Test
	public void theServiceStartedForAGcmIntentGoesToTheForeground() {
		Application app = RuntimeEnvironment.getApplication();
		// Drops the intents left over from app start, so the next started service read below is
		// the one that runIntentInService starts.
		shadowOf(app).clearStartedServices();
		GCMIntentService.runIntentInService(app, new Intent("com.google.android.c2dm.intent.RECEIVE"));
		Intent start = shadowOf(app).getNextStartedService();
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class, start).create().startCommand(0, 1).get();
		assertNotNull(shadowOf(service).getLastForegroundNotification());
	}
}
