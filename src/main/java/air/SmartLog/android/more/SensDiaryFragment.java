/*
 * Shows a screen with back, import, export and Q&A buttons. Import and export each open a
 * DialogSensdiaryLogin created with the mode string "import" or "export". The Q&A button opens a
 * web page in an external viewer. All three actions first check for a network connection and show
 * an error toast instead when there is none.
 */
package air.SmartLog.android.more;

import air.SmartLog.android.BaseContainerFragment;
import air.SmartLog.android.BaseDialog;
import air.SmartLog.android.R;
import air.SmartLog.android.dialog.DialogSensdiaryLogin;
import air.SmartLog.android.util.Util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class SensDiaryFragment extends BaseContainerFragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_more_sensdiary, container, false);

		// Returning true consumes every touch that reaches the root layout, so those touches are
		// not passed on to views behind this screen.
		layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		initView(layout);

		return layout;
	}

	private void initView(LinearLayout layout) {

		layout.findViewById(R.id.btn_back).setOnClickListener(this);
		layout.findViewById(R.id.btn_import).setOnClickListener(this);
		layout.findViewById(R.id.btn_export).setOnClickListener(this);
		layout.findViewById(R.id.btn_qna).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_back:
			backFragment();
			break;

		case R.id.btn_import:
			// The dialog is only created when a network is available; otherwise the user just gets
			// the network-error toast.
			if(Util.isAvailableNetwork(getActivity().getApplicationContext())) {
				// The mode string is the only thing that tells the shared login dialog whether to
				// import or export. The finish listener only dismisses the dialog and ignores its
				// returned values.
				DialogSensdiaryLogin dialog = DialogSensdiaryLogin.newInstance("import");
				dialog.setOnFinishListener(new BaseDialog.OnDialogFinishListener() {

					@Override
					public void onDialogFinish(BaseDialog dialog, Object values) {
						dialog.dismiss();
					}
				});

				dialog.show( mActivity.getFragmentManager(), "dialog");
			} else {
				Util.showToast(mActivity, R.string.msg_networkerr);
			}
			break;

		case R.id.btn_export:
			if(Util.isAvailableNetwork(getActivity().getApplicationContext())) {
				DialogSensdiaryLogin dialog = DialogSensdiaryLogin.newInstance("export");

				dialog.setOnFinishListener(new BaseDialog.OnDialogFinishListener() {

					@Override
					public void onDialogFinish(BaseDialog dialog, Object values) {
						dialog.dismiss();
					}
				});

				dialog.show( mActivity.getFragmentManager(), "dialog");
			} else {
				Util.showToast(mActivity, R.string.msg_networkerr);
			}
			break;

		case R.id.btn_qna: {
			if(Util.isAvailableNetwork(getActivity().getApplicationContext())) {
				showQnA();
			} else {
				Util.showToast(mActivity, R.string.msg_networkerr);
			}
		}
			break;
		}
	}

	/**
	 * Sends a VIEW intent for the Q&A URL. If no app can handle it, the ActivityNotFoundException
	 * is caught and nothing is shown to the user.
	 */
	private void showQnA(){
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("http://qna.example/"));

		try {
			startActivity(intent);

		} catch (ActivityNotFoundException ex) {
		}
	}
}
