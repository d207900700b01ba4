/*
 * A settings screen with three unit choices. The radio groups are seeded from mConfig in initView,
 * and nothing is saved until back is pressed. Then a copy of the config gets the three units and
 * is written to the database. If a row was updated, the app's config is reloaded from the
 * database. The fragment goes back whether or not the update changed anything.
 */
package air.SmartLog.android.more;

import air.SmartLog.android.BaseContainerFragment;
import air.SmartLog.android.R;
import air.SmartLog.android.database.DBProc;
import air.SmartLog.android.datatypes.UNIT;
import air.SmartLog.android.datatypes.UserConfig;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

/** Glucose, weight and blood-pressure units, kept in user_config; values stay stored in mg/dL, lbs and mmHg. */
public class UnitFragment extends BaseContainerFragment implements View.OnClickListener {

	private DBProc mDb;
	private RadioGroup mRdoGlucose, mRdoWeight, mRdoBp;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_more_unit, container, false);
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

		mRdoGlucose = (RadioGroup) layout.findViewById(R.id.rdo_glucose_unit);
		mRdoWeight = (RadioGroup) layout.findViewById(R.id.rdo_weight_unit);
		mRdoBp = (RadioGroup) layout.findViewById(R.id.rdo_bp_unit);

		// Any glucose unit other than MMOLL checks mg/dL. Likewise, anything but KG checks lbs,
		// and anything but KPA checks mmHg.
		mRdoGlucose.check(mConfig._glucose_unit == UNIT.GLUCOSE.MMOLL ? R.id.rdo_mmol : R.id.rdo_mgdl);
		mRdoWeight.check(mConfig._weight_unit == UNIT.WEIGHT.KG ? R.id.rdo_kg : R.id.rdo_lbs);
		mRdoBp.check(mConfig._blood_pressure_unit == UNIT.BLOODPRESSURE.KPA ? R.id.rdo_kpa : R.id.rdo_mmhg);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			// Changes go to a copy, so mConfig stays as it was if the update fails.
			UserConfig newConfig = mConfig.copy();
			newConfig.setGlucoseUnit(mRdoGlucose.getCheckedRadioButtonId() == R.id.rdo_mmol ? UNIT.GLUCOSE_MMOLL : UNIT.GLUCOSE_MGDL);
			newConfig.setWeightUnit(mRdoWeight.getCheckedRadioButtonId() == R.id.rdo_kg ? UNIT.WEIGHT_KG : UNIT.WEIGHT_LBS);
			newConfig.setBloodUnit(mRdoBp.getCheckedRadioButtonId() == R.id.rdo_kpa ? UNIT.BP_KPA : UNIT.BP_MMHG);

			// The app takes the config as re-read from the database, not newConfig, so it holds
			// exactly what was stored.
			if (mDb.update(newConfig) > 0) {
				mApp.setUserConfig(mDb.queryConfig());
			}
			backFragment();
		}
	}
}
