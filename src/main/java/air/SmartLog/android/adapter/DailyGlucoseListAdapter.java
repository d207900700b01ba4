/*
 * Builds one row per GlucoseDataEx entry for a day's log list, inflating a row only when none is
 * offered for reuse and caching its child views in a holder stored as the view's tag. Each getView
 * call refills the whole row: time label, background, glucose or ketone value with its icon, meal
 * marker, GKI, blood pressure, weight, medicine, insulin, carbs, exercise, photo, memo and import
 * marker. Each section is shown or hidden from that entry's own data, because a recycled row still
 * carries the last entry's state. Tapping the row opens InputFragment for the entry's _idx and
 * switches to the second tab.
 */
package air.SmartLog.android.adapter;

import air.SmartLog.android.InputFragment;
import air.SmartLog.android.MainActivity;
import air.SmartLog.android.R;
import air.SmartLog.android.SmartlogApp;
import air.SmartLog.android.datatypes.GlucoseDataEx;
import air.SmartLog.android.datatypes.UNIT;
import air.SmartLog.android.datatypes.UserConfig;
import air.SmartLog.android.util.Util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 下部リスト表示用のカスタムデータアダプタ
 */
public class DailyGlucoseListAdapter extends ArrayAdapter<GlucoseDataEx> {

	/**
	 * Used to fetch the layout inflater at inflation time; the app object below is taken from this
	 * context's application context.
	 */
	private Context mContext;
	private int mResource;
	/**
	 * Backing list read directly by getItem and getCount, the same list handed to the ArrayAdapter
	 * superclass.
	 */
	private ArrayList<GlucoseDataEx> mData;
	private SmartlogApp mApp;
	/**
	 * Read once at construction; its _glucose_data unit setting decides whether in-range glucose
	 * is shown with one decimal or as a whole number.
	 */
	private UserConfig config;
	
	/**
	 * Cache of the row's child views so findViewById runs only when a row is first inflated, not
	 * on every bind.
	 */
	public class DailyGlucoseListHolder	{
		LinearLayout view_scroll;
		LinearLayout view_glucose;
		LinearLayout view_ketone;
		LinearLayout view_gki;
		LinearLayout view_pressure;
		LinearLayout view_weight;
		LinearLayout view_medicine;
		LinearLayout view_insulin;
		LinearLayout view_carb;
		LinearLayout view_exercise;
		LinearLayout view_photo;
		LinearLayout view_memo;
		TextView txt_time;
		TextView txt_time_unit;
		TextView txt_glucose;
		TextView txt_ketone;
		TextView txt_gki;
		TextView txt_pressure;
		TextView txt_weight;
		TextView txt_medicine;
		TextView txt_insulin;
		TextView txt_carb;
		TextView txt_exercise;
		ImageView img_photo;
		TextView txt_memo;
		ImageView img_meal_flog;
		ImageView img_ketone;
		ImageView img_glucose;
		ImageView img_import;
	}

	public DailyGlucoseListAdapter(Context context, int resource, ArrayList<GlucoseDataEx> objects) {
		super(context, resource, objects);
		mContext = context;
		mResource = resource;
		mData = objects;
		
		mApp = (SmartlogApp)context.getApplicationContext();
		config = mApp.getUserConfig();
	}

	@Override
	public GlucoseDataEx getItem(int position) {
		// Reads the backing list directly, so a position must be within 0 to getCount() minus 1.
		return mData.get(position);
	}
	
	@Override
	public int getCount()	{
		// A null list gives an empty list instead of an exception.
		return (mData != null) ? mData.size() : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)	{

		GlucoseDataEx value;
		DailyGlucoseListHolder holder;
		View view;

		if (convertView == null) {
			LayoutInflater li = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			view = li.inflate(mResource, parent, false);

			holder = new DailyGlucoseListHolder();
			holder.view_scroll = (LinearLayout)view.findViewById(R.id.view_scroll);
			holder.view_glucose = (LinearLayout)view.findViewById(R.id.view_glucose);
			holder.view_ketone = (LinearLayout)view.findViewById(R.id.view_ketone);
			holder.view_gki = (LinearLayout)view.findViewById(R.id.view_gki);
			holder.view_pressure = (LinearLayout)view.findViewById(R.id.view_pressure);
			holder.view_weight = (LinearLayout)view.findViewById(R.id.view_weight);
			holder.view_medicine = (LinearLayout)view.findViewById(R.id.view_medicine);
			holder.view_insulin = (LinearLayout)view.findViewById(R.id.view_insulin);
			holder.view_carb = (LinearLayout)view.findViewById(R.id.view_carb);
			holder.view_exercise = (LinearLayout)view.findViewById(R.id.view_exercise);
			holder.view_photo = (LinearLayout)view.findViewById(R.id.view_photo);
			holder.view_memo = (LinearLayout)view.findViewById(R.id.view_memo);
			holder.txt_time = (TextView)view.findViewById(R.id.txt_time);
			holder.txt_time_unit = (TextView)view.findViewById(R.id.txt_time_unit);
			holder.txt_glucose = (TextView)view.findViewById(R.id.txt_glucose);
			holder.txt_ketone = (TextView)view.findViewById(R.id.txt_ketone);
			holder.txt_gki = (TextView)view.findViewById(R.id.txt_gki);
			holder.txt_pressure = (TextView)view.findViewById(R.id.txt_pressure);
			holder.txt_weight = (TextView)view.findViewById(R.id.txt_weight);
			holder.txt_insulin = (TextView)view.findViewById(R.id.txt_insulin);
			holder.txt_carb = (TextView)view.findViewById(R.id.txt_carb);
			holder.txt_exercise = (TextView)view.findViewById(R.id.txt_exercise);
			holder.img_photo = (ImageView)view.findViewById(R.id.img_photo);
			holder.txt_memo = (TextView)view.findViewById(R.id.txt_memo);
			holder.img_meal_flog = (ImageView)view.findViewById(R.id.img_meal_flog);
			holder.img_ketone = (ImageView)view.findViewById(R.id.img_ketone);
			holder.img_glucose = (ImageView)view.findViewById(R.id.img_glucose);
			holder.img_import = (ImageView)view.findViewById(R.id.img_import);
			// Storing the holder in the tag is what lets the else branch recover the looked-up
			// views from a recycled row.
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (DailyGlucoseListHolder)view.getTag();
		}

		// From here on every section sets both content and visibility, since the row may still
		// show another entry's values.
		value = getItem(position);
		
		//
		// 時刻
		if(value._createtime.length() > 5 && value._createtime.contains(" ")){
			try{
				// Only the first two space-separated parts are used; with no text after the space,
				// index 1 throws and the catch leaves the labels as they were.
				String strDate = value._createtime.split(" ")[0];
				String strTime = value._createtime.split(" ")[1];
				// The part holding ":" is taken as the clock time, so "08:30 PM" puts "08:30" in
				// txt_time and "PM" in txt_time_unit, while "PM 08:30" gives the same result
				// through the else branch.
				if(strDate.contains(":")){
					// 時刻が先頭
					if(MainActivity._isDeveloperMode){
						holder.txt_time_unit.setVisibility(View.GONE);
						holder.txt_time.setText(
								Util.getTime(mContext, value._createdate) + "\n"
								+ value._timeoffset_time);
					}else{
						holder.txt_time_unit.setVisibility(View.VISIBLE);
						holder.txt_time.setText(strDate);
						holder.txt_time_unit.setText(strTime);
					}
				}else{
					// 単位が先頭
					if(MainActivity._isDeveloperMode){
						holder.txt_time_unit.setVisibility(View.GONE);
						holder.txt_time.setText(
								Util.getTime(mContext, value._createdate) + "\n"
								+ value._timeoffset_time);
					}else{
						holder.txt_time_unit.setVisibility(View.VISIBLE);
						holder.txt_time.setText(strTime);
						holder.txt_time_unit.setText(strDate);
					}
				}
			}catch(Exception e){
			}
		}else{
			if(MainActivity._isDeveloperMode){
				holder.txt_time.setText(value._createtime + "\n" + value._timeoffset_time);
			}else{
				holder.txt_time.setText(value._createtime);
			}
			holder.txt_time_unit.setVisibility(View.GONE);
		}
		
		//
		// CS
		if(value._flag_cs == 1 || value._flag_cs == 2){
			// Entries with _flag_cs of 1 or 2 get the grey box; every other value gets the white
			// box.
			view.setBackgroundResource(R.drawable.bg_box_logbook_grey);
		}else{
			view.setBackgroundResource(R.drawable.bg_box_logbook_white);
		}
		
		//
		// 血糖値・ケトン値の表示
		if ( (value._flag_ketone == 0) && (value._glucose_data>0) ) {
			holder.view_glucose.setVisibility(View.VISIBLE);

			// A hi/low flag from the entry takes priority over the app's min/max range checks.
			if(value._flag_hilow == -1){
				holder.txt_glucose.setText("Lo ");
				// Forces the item's stored color to the under color, which also makes the icon
				// check below pick the hypoglycemia icon.
				value._color = mApp.getResources().getColor(R.color.under_text);
			}
			else if(value._flag_hilow == 1){
				holder.txt_glucose.setText("Hi ");
			}
			else if(value._glucose_data < mApp.getMinGlucose()){
				holder.txt_glucose.setText("Lo ");
			}
			else if(value._glucose_data > mApp.getMaxGlucose()){
				holder.txt_glucose.setText("Hi ");
			}
			else
			{
				String valstr = new String();
				// With the mmol/L unit the value keeps one decimal; otherwise the cast truncates,
				// so 120.7 is shown as "120".
				if (config._glucose_unit == UNIT.GLUCOSE.MMOLL) valstr = String.format("%.1f", (double)value._glucose_data);
				else valstr = Integer.toString((int)value._glucose_data);
				holder.txt_glucose.setText(valstr);
			}
			holder.txt_glucose.setTextColor(value._color);
			// The CS glucose icon is used only when _flag_cs is 1 and the entry did not come from
			// the device id "K"; otherwise the icon follows the entry's color.
			if(value._flag_cs == 1 && !(value._device_id_from != null && value._device_id_from.equals("K")) && (value._flag_ketone != 1)){
				holder.img_glucose.setImageResource(R.drawable.ic_logbook_cs_glucose_20);
			}else{
				// The icon is chosen by comparing the item's _color with the four range colors
				// from resources.
				if(value._color == mApp.getResources().getColor(R.color.under_text)){
					holder.img_glucose.setImageResource(R.drawable.ic_logbook_glucose_hypoglycemia_20);
				}else if(value._color == mApp.getResources().getColor(R.color.low_text)){
					holder.img_glucose.setImageResource(R.drawable.ic_logbook_glucose_low_20);
				}else if(value._color == mApp.getResources().getColor(R.color.inbounds_text)){
					holder.img_glucose.setImageResource(R.drawable.ic_logbook_glucose_normal_20);
				}else if(value._color == mApp.getResources().getColor(R.color.exceed_text)){
					holder.img_glucose.setImageResource(R.drawable.ic_logbook_glucose_high_20);
				}
			}
		}
		else {
			holder.view_glucose.setVisibility(View.GONE);
		}
		
		//
		// 食事・空腹マーカーの表示
		holder.img_meal_flog.setVisibility(View.VISIBLE);
		// Fasting is checked before the meal flag, so a fasting entry shows the hunger icon even
		// if _flag_meal is set.
		if ( value._flag_fasting == 1 ) {
			holder.img_meal_flog.setImageResource(R.drawable.ic_meal_hunger_16);
		}
		else if ( value._flag_meal == 1 ) {
			holder.img_meal_flog.setImageResource(R.drawable.ic_meal_after_16);
		}
		else if ( value._flag_meal == -1 ) {
			holder.img_meal_flog.setImageResource(R.drawable.ic_meal_befor_16);
		}
		else if (value._event == 7) {
			holder.img_meal_flog.setImageResource(R.drawable.ic_meal_sleep_16);
		}
		else {
			holder.img_meal_flog.setVisibility(View.GONE);
		}
		
		//
		// ケトンの表示 (ケトン)
		holder.view_ketone.setVisibility(View.GONE);
		if ( value._flag_ketone == 1) {
			holder.view_ketone.setVisibility(View.VISIBLE);
			// Ketone entries carry the reading times ten in _glucose_data, so a stored 15 is shown
			// as "1.5", and any stored value above 80 shows "Hi ".
			double value_ketone = ((double)value._glucose_data) / 10;
			if (value_ketone > 8) holder.txt_ketone.setText("Hi ");
			else holder.txt_ketone.setText(String.format("%.1f", value_ketone));
			// The device flag overrides apply only when _device_id is longer than one character; a
			// hi/low flag of 1 shows "Hi " and -2 shows "Lo ".
			if(value._device_id.length() > 1) {
				if(value._flag_hilow == 1){
					holder.txt_ketone.setText("Hi ");
				}
				else if(value._flag_hilow == -2){
					holder.txt_ketone.setText("Lo ");
				}
				
				if(value._flag_cs == 1){
					holder.img_ketone.setImageResource(R.drawable.ic_logbook_cs_ketone_20);
				}else{
					holder.img_ketone.setImageResource(R.drawable.ic_logbook_ketone_20);
				}
			}
		}
		
		//
		// ケトンの表示 (ケトン値データ)
		if (value._ketone_data >= 0) {
			holder.view_ketone.setVisibility(View.VISIBLE);
			if (value._ketone_data > 8) holder.txt_ketone.setText("Hi ");
			else holder.txt_ketone.setText(String.format("%.1f", (double)value._ketone_data));
			// The hi/low text override and the ketone icon are set here only for entries whose
			// source device id is "K".
			if(value._device_id_from != null && value._device_id_from.equals("K")){

				if(value._flag_hilow == 1){
					holder.txt_ketone.setText("Hi ");
				}
				else if(value._flag_hilow == -2){
					holder.txt_ketone.setText("Lo ");
				}
				
				if(value._flag_cs == 1){
					holder.img_ketone.setImageResource(R.drawable.ic_logbook_cs_ketone_20);
				}else{
					holder.img_ketone.setImageResource(R.drawable.ic_logbook_ketone_20);
				}
			}
		}
		
		//
		// GKIの表示
		if(Util.getPreferenceBool(mContext, "PREF_IS_GKI_ON", false)){
			if(value._gki >= 0){
		        holder.view_gki.setVisibility(View.VISIBLE);
				holder.txt_gki.setText(String.format("%.1f", value._gki));
			}else{
		        holder.view_gki.setVisibility(View.GONE);
			}
		}else{
			holder.view_gki.setVisibility(View.GONE);
		}
		
		//
		// 血圧の表示
		if ((value._bp_hi > 0) || (value._bp_low > 0)) {
			holder.view_pressure.setVisibility(View.VISIBLE);
			holder.txt_pressure.setText(mApp.getBpStr(value._bp_hi) + "/" + mApp.getBpStr(value._bp_low) );
		}
		else {
			holder.view_pressure.setVisibility(View.GONE);
		}

		//
		// 体重の表示
		if (value._weight > 0) {
			holder.view_weight.setVisibility(View.VISIBLE);
			holder.txt_weight.setText(mApp.getWeightStr(value._weight));
		}
		else {
			holder.view_weight.setVisibility(View.GONE);
		}
		
		//
		// 薬の表示
		if (value._medicine > 0) {
			holder.view_medicine.setVisibility(View.VISIBLE);
		}
		else {
			holder.view_medicine.setVisibility(View.GONE);
		}
		
		//
		// インスリンの表示
		double insulin = (double)(value._insulin1_amount + value._insulin2_amount);
		if (insulin > 0) {
			holder.view_insulin.setVisibility(View.VISIBLE);
			holder.txt_insulin.setText( String.format("%.1f", insulin) );
		}
		else {
			holder.view_insulin.setVisibility(View.GONE);
		}

		//
		// 糖質の表示
		if (value._carb > 0) {
			holder.view_carb.setVisibility(View.VISIBLE);
			holder.txt_carb.setText(String.valueOf(value._carb));
		}
		else {
			holder.view_carb.setVisibility(View.GONE);
		}
		
		//
		// 運動の表示
		if (value._exercise_time > 0) {
			holder.view_exercise.setVisibility(View.VISIBLE);
			holder.txt_exercise.setText(String.valueOf(value._exercise_time));
		}
		else {
			holder.view_exercise.setVisibility(View.GONE);
		}
		
		//
		// 写真の表示
		if (value._photo != null)
		{
			holder.view_photo.setVisibility(View.VISIBLE);
			holder.img_photo.setImageBitmap(value._photo);
		}
		else
		{
			holder.view_photo.setVisibility(View.GONE);
		}
		
		//
		// メモの表示
		if ((value._memo == null) || (value._memo.length() <= 0)) {
			holder.view_memo.setVisibility(View.GONE);
		}
		else {
			holder.view_memo.setVisibility(View.VISIBLE);
			holder.txt_memo.setText(value._memo);
		}
		
		//
		// 外部データ取り込み時の表示
		if(value._device_id.equals("sHealth") || value._device_id.equals("SensDiary")){
			holder.img_import.setVisibility(View.VISIBLE);
		}else{
			holder.img_import.setVisibility(View.GONE);
		}

		
		// A new listener is attached on every bind so a recycled row opens the entry it now shows,
		// not the one it showed before.
		holder.view_scroll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					try{
							mApp.getMainActivity().switchContent(InputFragment.newInstance(value._idx));
							mApp.getMainActivity().updateTab(air.SmartLog.android.R.id.tab2);
					}catch(Exception e){
						// A failure while switching screens is only logged; the list stays where
						// it is.
						Util.log(e.getMessage());
					}
				}
			});

		return(view);
	}

	
}
