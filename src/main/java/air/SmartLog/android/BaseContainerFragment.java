/*
 * Base for fragments hosted in MainActivity. It gives them the app, the user config and the host
 * activity, plus helpers to replace child fragments, go back, hide the keyboard and switch
 * content. onAttach casts the host to MainActivity, so any other host throws a ClassCastException.
 * mApp and mConfig are set in onCreate, which the framework calls after onAttach. onBackPressed
 * and Refresh do nothing here and are meant to be overridden.
 */
package air.SmartLog.android;

import air.SmartLog.android.datatypes.UserConfig;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class BaseContainerFragment extends Fragment {

	protected MainActivity mActivity;
    protected SmartlogApp mApp;
    protected UserConfig mConfig;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	mApp = (SmartlogApp)getActivity().getApplication();
		mConfig = mApp.getUserConfig();
		
    }
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (MainActivity)activity;
	}
	
	protected void replaceFragment(Fragment fragment, boolean addToBackStack) 
    {
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		if(addToBackStack) transaction.addToBackStack(null);
		transaction.replace(R.id.container_layout, fragment);
		transaction.commit();
		// Runs the commit at once, so the new child fragment is in place when this method returns.
		getChildFragmentManager().executePendingTransactions();
	}
    
    protected boolean backFragment()
    {
    	// Hides the keyboard before handing back navigation to the activity; the method always
    	// returns false.
    	hideKeypad();
    	mActivity.backFragment();
    	return false;
    }
    
    protected void hideKeypad() 
    {
		try {
			View view = mActivity.getCurrentFocus();
	  		if (view != null) {
	  			InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
	            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	        }
		}catch(Exception e) {
			// Any error while hiding the keyboard is ignored.
			return;
		}
  	}
    
    protected void switchFragment(BaseContainerFragment fragment) 
    {
		// Does nothing once the fragment is detached from its activity.
		if (getActivity() == null)
			return;

		MainActivity mainActivity = (MainActivity) getActivity();
		mainActivity.switchContent(fragment);
    }
    
    protected void onBackPressed() {}
    
    protected void Refresh() {}
}
