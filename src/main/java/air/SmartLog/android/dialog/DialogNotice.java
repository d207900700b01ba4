/*
 * Shows, in a WebView, the first stored notice matching the device's default country and language,
 * with cancel and confirm buttons. The query runs once in onCreateDialog. On confirm, the same
 * list goes back to the database through updateNoticeData. Each button reports its choice to the
 * base dialog's listener when one is set.
 */
package air.SmartLog.android.dialog;

import air.SmartLog.android.BaseDialog;
import air.SmartLog.android.R;
import air.SmartLog.android.SmartlogApp;
import air.SmartLog.android.database.DBProc;
import air.SmartLog.android.datatypes.NoticeData;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public class DialogNotice extends BaseDialog implements View.OnClickListener {


	/**
	 * Static, so all instances share the application reference assigned last in onCreateDialog.
	 */
	static SmartlogApp _app;
	private DBProc _db;

	private ArrayList<NoticeData> _notice;
	
	TextView _tvTitle;
	TextView _tvContent;
	
	private WebView _webView;
	
	public static DialogNotice newInstance(int resouce) {
		DialogNotice newFragment = new DialogNotice();

		Bundle args = new Bundle();
		args.putInt("resource", resouce);
		newFragment.setArguments(args);

		return newFragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
		dialog.setContentView(R.layout.dialog_notice);
		dialog.setCancelable(false);
		
		dialog.findViewById(R.id.btn_cancel).setOnClickListener(this);
		dialog.findViewById(R.id.btn_confirm).setOnClickListener(this);
		
		_tvTitle = (TextView) dialog.findViewById(R.id.tv_title);
		_webView = (WebView) dialog.findViewById(R.id.webview);
		
		_app = (SmartlogApp) getActivity().getApplicationContext();
		_db = _app.getDatabase();
		
		// initDialog needs _db and _webView, so it runs after both are assigned.
		initDialog();
		
		return dialog;
	}

	private void initDialog() {

		_notice = _db.queryNotice(Locale.getDefault().getCountry(), Locale.getDefault().getLanguage(), false);
		
		// With no matching notice the WebView stays empty, but the list is still non-null and
		// confirm still passes it on.
		if(_notice.size() > 0) {
			NoticeData data = _notice.get(0);
			
			String s;
			
			// Content before "<body>" is dropped when the tag appears after index 0. At index 0,
			// or when the tag is absent (-1), the whole body loads.
			int k = data._body.indexOf("<body>");
			if(k > 0) {
				s = data._body.substring(data._body.indexOf("<body>"));
			} else {
				s = data._body;
			}
			_webView.loadData(s, "text/html", "UTF-8");
		}
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.btn_cancel:
			if (mListener != null)
				mListener.onDialogFinish(this, "cancel");
			dismiss();
			break;

		case R.id.btn_confirm:
			// Notices are updated only when a listener is attached; without one, confirm just
			// closes the dialog.
			if (mListener != null) {
				if(_notice != null) _db.updateNoticeData(_notice);
				mListener.onDialogFinish(this, "confirm");
				dismiss();
			} else {
				dismiss();
			}
			break;
		}
	}
}
