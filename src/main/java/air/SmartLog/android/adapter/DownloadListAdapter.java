/*
 * Lists downloaded results in reverse of the list order and lets the user open a row to set the
 * meal flag, carbohydrate and exercise time. Edits go straight into the GlucoseDataEx objects and
 * set _modified. Carbohydrate and exercise are kept as raw strings until validateAddon parses them
 * into _carb and _exercise_time. Listeners are attached once per row view and reach the current
 * item through holder.item, which is null while a row is bound so that binding does not write into
 * the item.
 */
package air.SmartLog.android.adapter;

import air.SmartLog.android.R;
import air.SmartLog.android.SmartlogApp;
import air.SmartLog.android.datatypes.GlucoseDataEx;
import air.SmartLog.android.util.Util;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * ダウンロード結果一覧（新しい順）。行を開くと食事区分・炭水化物・運動時間を入力できる。
 */
public class DownloadListAdapter extends ArrayAdapter<GlucoseDataEx> {

	private Context mContext;
	private int mResource;
	private ArrayList<GlucoseDataEx> mData;
	private SmartlogApp mApp;

	public class DownloadListHolder {
		/**
		 * The item the row shows; null while getView is setting the row's views.
		 */
		GlucoseDataEx item;
		TextView txt_date;
		TextView txt_glucose;
		ImageView img_unfold;
		View layout_detail;
		RadioGroup radiogroup_meal_flag;
		EditText edt_carb;
		EditText edt_exercise;
	}

	public DownloadListAdapter(Context context, int resource, ArrayList<GlucoseDataEx> data) {
		super(context, resource, data);
		mContext = context;
		mResource = resource;
		mData = data;
		mApp = (SmartlogApp) context.getApplicationContext();
	}

	@Override
	public GlucoseDataEx getItem(int position) {
		// Reverses the order: with 5 items, position 0 shows index 4 and position 4 shows index 0.
		return mData.get(mData.size() - position - 1);
	}

	public ArrayList<GlucoseDataEx> getAllItems() {
		return mData;
	}

	/** 入力された炭水化物・運動時間を確認して反映する（範囲外はメッセージを出して false） */
	public boolean validateAddon() {
		// Stops at the first invalid item; items before it have already had their values stored.
		for (GlucoseDataEx item : mData) {
			int carb = parseAddon(item._carb_edit_str);
			if (carb < 0) {
				Util.showToast(mContext, R.string.validation_warning_carb);
				return false;
			}
			int exercise = parseAddon(item._exercise_edit_str);
			if (exercise < 0) {
				Util.showToast(mContext, R.string.validation_warning_exercise);
				return false;
			}
			// Stored only after both values of this item pass.
			item._carb = carb;
			item._exercise_time = exercise;
		}
		return true;
	}

	/** 空欄は 0、1～999 以外は -1 */
	private int parseAddon(String str) {
		if (str.length() == 0) return 0;
		try {
			int value = Integer.parseInt(str);
			return (value >= 1 && value <= 999) ? value : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		final DownloadListHolder holder;

		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(mResource, parent, false);
			holder = new DownloadListHolder();
			holder.txt_date = (TextView) view.findViewById(R.id.txt_date);
			holder.txt_glucose = (TextView) view.findViewById(R.id.txt_glucose);
			holder.img_unfold = (ImageView) view.findViewById(R.id.img_unfold);
			holder.layout_detail = view.findViewById(R.id.layout_detail);
			holder.radiogroup_meal_flag = (RadioGroup) view.findViewById(R.id.radiogroup_meal_flag);
			holder.edt_carb = (EditText) view.findViewById(R.id.edt_carb);
			holder.edt_exercise = (EditText) view.findViewById(R.id.edt_exercise);
			view.setTag(holder);

			// Attached only when the view is created; it uses holder.item, so it always acts on
			// the item last bound to this view.
			view.findViewById(R.id.layout_main).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// CS（コントロール溶液）の結果は入力しない
					if (holder.item._flag_cs != 1) {
						// Only the open state changes; notifyDataSetChanged redraws the row to
						// show or hide the detail.
						holder.item._unfolded = !holder.item._unfolded;
						notifyDataSetChanged();
					}
				}
			});
			holder.radiogroup_meal_flag.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// Changes made by getView's own check or clearCheck arrive while holder.item
					// is null and are ignored.
					if (holder.item == null) return;
					GlucoseDataEx item = holder.item;
					// Pre-meal gives -1, post-meal 1 and any other button 0; fasting and no-mark
					// are 1 only for their own button, so a cleared group would set all three
					// flags to 0.
					item._flag_meal = checkedId == R.id.rdo_premeal ? -1 : (checkedId == R.id.rdo_postmeal ? 1 : 0);
					item._flag_fasting = checkedId == R.id.rdo_fasting ? 1 : 0;
					item._flag_nomark = checkedId == R.id.rdo_nomark ? 1 : 0;
					// The event is computed again from the record time and the new meal and
					// fasting flags.
					item._event = mApp.checkTimeSetting(item._createdate, item._flag_meal, item._flag_fasting);
					item._modified = true;
				}
			});
			// One watcher per field; the flag tells it whether to store the carbohydrate or the
			// exercise string.
			holder.edt_carb.addTextChangedListener(new AddonWatcher(holder, true));
			holder.edt_exercise.addTextChangedListener(new AddonWatcher(holder, false));
		} else {
			holder = (DownloadListHolder) view.getTag();
		}

		GlucoseDataEx item = getItem(position);
		// Disables the listeners during binding, so setting the radio group and the texts below
		// neither writes into this item nor marks it modified.
		holder.item = null;

		holder.txt_date.setText(Util.getDate(item._createdate, "MM.dd HH:mm"));
		if (item._flag_hilow == 1) {
			holder.txt_glucose.setText("Hi");
		} else if (item._flag_hilow == -1) {
			holder.txt_glucose.setText("Lo");
		} else {
			holder.txt_glucose.setText(mApp.getGlucoseStr(item._glucose_data) + " " + mApp.getUserConfig()._s_glucose_unit);
		}

		holder.img_unfold.setSelected(item._unfolded);
		holder.layout_detail.setVisibility(item._unfolded ? View.VISIBLE : View.GONE);
		// The buttons are chosen in this order: fasting, no mark, pre-meal, post-meal, else none.
		if (item._flag_fasting == 1) {
			holder.radiogroup_meal_flag.check(R.id.rdo_fasting);
		} else if (item._flag_nomark == 1) {
			holder.radiogroup_meal_flag.check(R.id.rdo_nomark);
		} else if (item._flag_meal == -1) {
			holder.radiogroup_meal_flag.check(R.id.rdo_premeal);
		} else if (item._flag_meal == 1) {
			holder.radiogroup_meal_flag.check(R.id.rdo_postmeal);
		} else {
			holder.radiogroup_meal_flag.clearCheck();
		}
		// The saved strings are restored on each bind, because a recycled EditText would otherwise
		// show another row's text.
		holder.edt_carb.setText(item._carb_edit_str);
		holder.edt_exercise.setText(item._exercise_edit_str);

		// From here user changes reach this item again.
		holder.item = item;
		return view;
	}

	/**
	 * Copies the typed text into the item's edit string and marks it modified; the number is only
	 * parsed later in validateAddon.
	 */
	private class AddonWatcher implements TextWatcher {
		private DownloadListHolder mHolder;
		private boolean mIsCarb;

		AddonWatcher(DownloadListHolder holder, boolean isCarb) {
			mHolder = holder;
			mIsCarb = isCarb;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (mHolder.item == null) return;
			if (mIsCarb) {
				mHolder.item._carb_edit_str = s.toString();
			} else {
				mHolder.item._exercise_edit_str = s.toString();
			}
			mHolder.item._modified = true;
		}
	}
}
