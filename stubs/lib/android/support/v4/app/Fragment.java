/*
 * Stand-in for android.support.v4.app.Fragment (Android Support Library, not served by Maven Central).
 * A plain class that owns a platform android.app.Fragment, its "host": the platform fragment manager adds,
 * shows and restores the host, and the host hands each lifecycle call on to this owner. When the platform
 * re-creates a host (process death, activity re-creation), the host re-instantiates its owner by reflection
 * from the class name it keeps in its arguments.
 */
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {

	Host host = new Host();

	public Fragment() {
		host.owner = this;
		setArguments(new Bundle());
	}

	/** The platform fragment that the platform fragment manager holds for a support Fragment. */
	public static class Host extends android.app.Fragment {
		static final String OWNER = "android.support.v4.app.Fragment.owner";

		Fragment owner;

		Fragment owner() {
			if (owner == null) {
				try {
					owner = (Fragment) Class.forName(getArguments().getString(OWNER)).newInstance();
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException("Unable to re-create fragment " + getArguments().getString(OWNER), e);
				}
				owner.host = this;
			}
			return owner;
		}

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			owner().onAttach(activity);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			owner().onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return owner().onCreateView(inflater, container, savedInstanceState);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			owner().onActivityCreated(savedInstanceState);
		}

		@Override
		public void onResume() {
			super.onResume();
			owner().onResume();
		}

		@Override
		public void onPause() {
			super.onPause();
			owner().onPause();
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			owner().onDestroyView();
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			owner().onSaveInstanceState(outState);
		}

		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
			owner().onConfigurationChanged(newConfig);
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			owner().onActivityResult(requestCode, resultCode, data);
		}

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			owner().onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	public void onAttach(Activity activity) {}

	public void onCreate(Bundle savedInstanceState) {}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	public void onActivityCreated(Bundle savedInstanceState) {}

	public void onResume() {}

	public void onPause() {}

	public void onDestroyView() {}

	public void onSaveInstanceState(Bundle outState) {}

	public void onConfigurationChanged(Configuration newConfig) {}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}

	public final FragmentActivity getActivity() {
		return (FragmentActivity) host.getActivity();
	}

	public final FragmentManager getChildFragmentManager() {
		return new FragmentManager(host.getChildFragmentManager());
	}

	public void setArguments(Bundle args) {
		args.putString(Host.OWNER, getClass().getName());
		host.setArguments(args);
	}

	public final Bundle getArguments() {
		return host.getArguments();
	}

	public final Resources getResources() {
		return host.getResources();
	}

	public final String getString(int resId) {
		return host.getString(resId);
	}

	public final String getString(int resId, Object... formatArgs) {
		return host.getString(resId, formatArgs);
	}

	public View getView() {
		return host.getView();
	}

	public void startActivity(Intent intent) {
		host.startActivity(intent);
	}

	public void startActivityForResult(Intent intent, int requestCode) {
		host.startActivityForResult(intent, requestCode);
	}

	public boolean shouldShowRequestPermissionRationale(String permission) {
		return host.shouldShowRequestPermissionRationale(permission);
	}
}
