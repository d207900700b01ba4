/*
 * Abstract base for dialog fragments. It stores a listener that receives finish results, reads an
 * optional "resource" int argument, and makes every dialog non-cancelable.
 */
package air.SmartLog.android;

import android.app.DialogFragment;
import android.os.Bundle;

public abstract class BaseDialog extends DialogFragment 
{
	protected OnDialogFinishListener mListener;
	protected int mResource; 
	protected BaseDialog mInstance;
	protected String mExtra;
	
	public void setOnFinishListener(OnDialogFinishListener listener) {mListener = listener;}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mInstance = this;
		// Without arguments, mResource stays 0.
		if(getArguments() != null) mResource = getArguments().getInt("resource");
		setCancelable(false);
	}

	public interface OnDialogFinishListener 
	{
		public void onDialogFinish(BaseDialog dialog, Object data);
	}
}
