package air.SmartLog.android.http;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric for the tests of PushService and SensdiaryService: their DefaultHttpClient is loaded whole from the
 * Apache httpclient jar, not beside android-all's leftover org.apache.http classes, whose SSLSocketFactory breaks https.
 */
public class ApacheHttpTestRunner extends RobolectricTestRunner {
	public ApacheHttpTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// the class too: Robolectric tells its cached sandboxes apart by classes, not packages
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.").doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory").build();
	}
}
