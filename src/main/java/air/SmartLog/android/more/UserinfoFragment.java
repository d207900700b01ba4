/*
 * A settings screen that edits the user's details. initView fills the fields from mConfig. The
 * birthday is kept as a Long in the label's tag, and the picker dialog updates both the tag and
 * the shown text. Pressing back calls saveConfig, which writes a copy of the config with the
 * edited values. If the write changed a row, the app's config is reloaded from the database, and
 * the fragment goes back in either case.
 */
package air.SmartLog.android.more;

import air.SmartLog.android.BaseContainerFragment;
import air.SmartLog.android.BaseDialog;
import air.SmartLog.android.R;
import air.SmartLog.android.database.DBProc;
import air.SmartLog.android.datatypes.UNIT;
import air.SmartLog.android.datatypes.UserConfig;
import air.SmartLog.android.dialog.DialogDatePicker;
import air.SmartLog.android.util.Util;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

/** The user's name, family name, birthday and gender, kept in user_config (the report shows them). */
public class UserinfoFragment extends BaseContainerFragment implements View.OnClickListener {

	private DBProc mDb;
	private EditText mEdtFamilyName, mEdtName;
	private TextView mTxtBirthday;
	private RadioGroup mRdoGender;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_more_userinfo, container, false);
		layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		mDb = mApp.getDatabase();
		initView(layout);
		return layout;
	}

	private void initView(LinearLayout layout) {
		layout.findViewById(R.id.btn_back).setOnClickListener(this);

		mEdtFamilyName = (EditText) layout.findViewById(R.id.edt_familyname);
		mEdtName = (EditText) layout.findViewById(R.id.edt_name);
		mTxtBirthday = (TextView) layout.findViewById(R.id.txt_birthday);
		mTxtBirthday.setOnClickListener(this);
		mRdoGender = (RadioGroup) layout.findViewById(R.id.rdo_gender);

		// Null names are shown as empty text.
		mEdtFamilyName.setText(mConfig._family_name != null ? mConfig._family_name : "");
		mEdtName.setText(mConfig._name != null ? mConfig._name : "");
		// A birthday of 0 means unset and shows a blank label. The tag, not the text, is the value
		// that gets saved.
		mTxtBirthday.setText(mConfig._birthday != 0 ? Util.getDate(mActivity, mConfig._birthday) : "");
		mTxtBirthday.setTag(Long.valueOf(mConfig._birthday));
		// A gender that matches neither constant leaves no radio button checked.
		if (UNIT.GENDER_MALE.equals(mConfig._gender)) {
			mRdoGender.check(R.id.rdo_male);
		} else if (UNIT.GENDER_FEMALE.equals(mConfig._gender)) {
			mRdoGender.check(R.id.rdo_female);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			saveConfig();
			break;
		case R.id.txt_birthday:
			// The picker starts from the birthday currently held in the tag, which may be 0.
			DialogDatePicker dpd = DialogDatePicker.newInstance((Long) mTxtBirthday.getTag());
			dpd.setOnFinishListener(new BaseDialog.OnDialogFinishListener() {
				@Override
				public void onDialogFinish(BaseDialog dialog, Object obj) {
					// The result is unboxed to a long. A 0 result leaves the previous birthday in
					// place.
					long result = (long) obj;
					if (result != 0) {
						mTxtBirthday.setText(Util.getDate(mActivity, result));
						// Autoboxed to Long, so the (Long) casts in this class keep working.
						mTxtBirthday.setTag(result);
					}
				}
			});
			dpd.show(mActivity.getFragmentManager(), "dialog");
			break;
		}
	}

	private void saveConfig() {
		UserConfig newConfig = mConfig.copy();
		newConfig._family_name = mEdtFamilyName.getText().toString().trim();
		newConfig._name = mEdtName.getText().toString().trim();
		// 0 if no birthday was ever set or picked.
		newConfig._birthday = (Long) mTxtBirthday.getTag();
		// With neither button checked, the copy keeps whatever gender mConfig already had.
		if (mRdoGender.getCheckedRadioButtonId() == R.id.rdo_male) {
			newConfig._gender = UNIT.GENDER_MALE;
		} else if (mRdoGender.getCheckedRadioButtonId() == R.id.rdo_female) {
			newConfig._gender = UNIT.GENDER_FEMALE;
		}

		// The database holds what is shown, so the app's config is re-read from it rather than set
		// to newConfig.
		if (mDb.update(newConfig) > 0) {
			mApp.setUserConfig(mDb.queryConfig());
		}
		backFragment();
	}
}
