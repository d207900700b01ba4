/*
 * Stand-in for android.support.v4.app.FragmentTransaction (Android Support Library, not served by Maven Central).
 * Wraps a platform android.app.FragmentTransaction, handing it the platform fragment that hosts each support
 * Fragment.
 */
package android.support.v4.app;

public class FragmentTransaction {

	private final android.app.FragmentTransaction ft;

	FragmentTransaction(android.app.FragmentTransaction ft) {
		this.ft = ft;
	}

	public FragmentTransaction add(int containerViewId, Fragment fragment) {
		ft.add(containerViewId, fragment.host);
		return this;
	}

	public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
		ft.add(containerViewId, fragment.host, tag);
		return this;
	}



	public FragmentTransaction replace(int containerViewId, Fragment fragment) {
		ft.replace(containerViewId, fragment.host);
		return this;
	}

	public FragmentTransaction remove(Fragment fragment) {
		ft.remove(fragment.host);
		return this;
	}



	public FragmentTransaction addToBackStack(String name) {
		ft.addToBackStack(name);
		return this;
	}

	public int commit() {
		return ft.commit();
	}

}
