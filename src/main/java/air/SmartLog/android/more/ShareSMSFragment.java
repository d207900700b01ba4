/*
 * A settings screen with a checkbox and a contact list. The checkbox writes the "sms_share"
 * preference on every toggle, with nothing to save on exit. Adding or deleting a contact goes
 * straight to the database, then showContacts rebuilds the whole list from querySms.
 */
package air.SmartLog.android.more;

import air.SmartLog.android.BaseContainerFragment;
import air.SmartLog.android.R;
import air.SmartLog.android.database.DBProc;
import air.SmartLog.android.datatypes.SmsInfo;
import air.SmartLog.android.util.Util;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;

/** Sharing new readings by SMS (SmartlogApp.shareBySMS): on or off, and the recipients in sms_contact. */
public class ShareSMSFragment extends BaseContainerFragment implements View.OnClickListener {

	private DBProc mDb;
	private EditText mEdtName, mEdtTelno;
	private LinearLayout mLayoutContact;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_more_sms, container, false);
		// Returning true consumes every touch on this layout, so touches don't fall through to
		// views lying beneath it.
		layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		mDb = mApp.getDatabase();

		layout.findViewById(R.id.btn_back).setOnClickListener(this);
		layout.findViewById(R.id.btn_add).setOnClickListener(this);
		mEdtName = (EditText) layout.findViewById(R.id.edt_name);
		mEdtTelno = (EditText) layout.findViewById(R.id.edt_telno);
		mLayoutContact = (LinearLayout) layout.findViewById(R.id.layout_contact);

		CheckBox chkSms = (CheckBox) layout.findViewById(R.id.chk_sms);
		// Off when the preference has never been written.
		chkSms.setChecked(Util.getPreferenceBool(mActivity, "sms_share", false));
		chkSms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Util.setPreference(mActivity, "sms_share", isChecked);
			}
		});

		showContacts();
		return layout;
	}

	private void showContacts() {
		// The old rows are removed first; without this, each refresh would append duplicates.
		mLayoutContact.removeAllViews();
		ArrayList<SmsInfo> list = mDb.querySms();
		// A null result leaves the contact section empty.
		if (list == null) return;
		for (SmsInfo info : list) {
			mLayoutContact.addView(new ContactListView(mActivity, null, info, this));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			backFragment();
			break;
		case R.id.btn_add: {
			// Only the number is required, and the name may be empty. Both are trimmed, so a
			// number of only spaces counts as empty.
			String telno = mEdtTelno.getText().toString().trim();
			if (telno.length() == 0) {
				Util.showToast(mActivity, R.string.SMS_MSG01);
				break;
			}
			// Any result other than DBProc.SUCCESS keeps the typed text, so the user can correct
			// it and try again.
			if (mDb.insert(new SmsInfo(telno, mEdtName.getText().toString().trim())) != DBProc.SUCCESS) {
				Util.showToast(mActivity, R.string.SMS_MSG02);
				break;
			}
			// The fields are cleared only after a successful insert.
			mEdtName.setText("");
			mEdtTelno.setText("");
			showContacts();
		}
			break;
		// btn_delete is not registered in onCreateView. Its clicks come from the contact rows,
		// which are built with this fragment, and each row's tag is cast to String to pick the
		// entry to delete.
		case R.id.btn_delete:
			mDb.deleteSms((String) v.getTag());
			showContacts();
			break;
		}
	}
}
