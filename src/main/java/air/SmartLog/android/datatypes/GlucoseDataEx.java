/*
 * Extends a reading with insulin doses, medicine, weight, blood pressure, exercise, carbs, a
 * photo, a memo, four edit strings and two boolean flags. Each makeJSON or insertJSON method adds
 * one section to an object the caller supplies. Where a unit setting is passed, the method
 * converts units, and it leaves the section out when its value is zero or absent. Unit settings
 * are compared against UNIT enum ordinals, so the ints passed in must come from those ordinals.
 */
package air.SmartLog.android.datatypes;

import air.SmartLog.android.R;
import air.SmartLog.android.SmartlogApp;
import air.SmartLog.android.util.Util;

import android.graphics.Bitmap;
import android.text.format.DateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

//
//  GlucoseDataEx.java
//  SmartLog
//

public class GlucoseDataEx extends GlucoseData {
	public String _event_name;	// イベント名
	public int _insulin_type1;			// インスリン1種類
	public String _insulin_type1_name;	// インスリン1種類
	public int _insulin_type2;			// インスリン2種類
	public String _insulin_type2_name;	// インスリン2種類
	public double _insulin1_amount;
	public double _insulin2_amount;
	public int _medicine;
	public String _medicine_name;
	public double _weight;	// 体重(lbs)
	public double _bp_low;
	public double _bp_hi;
	public int _exercise;
	public String _exercise_name;
	public int _carb;
	public int _exercise_time;
	public Bitmap _photo;
	public String _memo;

	public String _insulin1_edit_str;
	public String _insulin2_edit_str;
	public String _exercise_edit_str;
	public String _carb_edit_str;
	
	public boolean _modified;
	public boolean _unfolded;

	// コンストラクタ
	public GlucoseDataEx() {

		_insulin_type1=0;
		_insulin_type2=0;
		_insulin1_amount=0.0;
		_insulin2_amount=0.0;
		_medicine=0;
		_weight=0.0;
		_bp_low=0.0;
		_bp_hi=0.0;
		_exercise=0;
		_carb=0;
		_exercise_time=0;
		
		// The edit strings start empty rather than null.
		_insulin1_edit_str="";
		_insulin2_edit_str="";
		_exercise_edit_str="";
		_carb_edit_str="";
		
		_modified=false;
		_unfolded=false;
		
	}

	/**
	 * Repeats the base fields, labelling ketone as flag_ketone, and then the extras. Only the
	 * first insulin dose is listed.
	 */
	public String toString() {
		StringBuffer sb=new StringBuffer();

		sb.append( "idx="+this._idx );
		sb.append( ", device_id="+(( this._device_id==null ) ? "" : this._device_id) );
		sb.append( ", seq_number="+this._seq_number );
		sb.append( ", glucose_data="+this._glucose_data );
		sb.append( ", createdate="+this._createdate );
		sb.append( ", date="+(( this._date==null ) ? DateFormat.format( "yyyy-MM-dd", this._createdate ) : this._date) );
		sb.append( ", createtime="+(( this._createtime==null ) ? "" : this._createtime) );
		sb.append( ", flag_cs="+this._flag_cs );
		sb.append( ", flag_ketone="+this._flag_ketone );
		sb.append( ", flag_meal="+this._flag_meal );
		sb.append( ", flag_hilow="+this._flag_hilow );
		sb.append( ", flag_fasting="+this._flag_fasting );
		sb.append( ", flag_nomark="+this._flag_nomark );
		sb.append( ", manual="+this._manual );
		sb.append( ", event="+this._event );
		sb.append( ", event_name="+(( this._event_name==null ) ? "" : this._event_name) );
		sb.append( ", insulin_type="+this._insulin_type1 );
		sb.append( ", insulin_type_name="+(( this._insulin_type1_name==null ) ? "" : this._insulin_type1_name) );
		sb.append( ", insulin_amount="+this._insulin1_amount );
		sb.append( ", medicine="+this._medicine );
		sb.append( ", medicine_name="+(( this._medicine_name==null ) ? "" : this._medicine_name) );
		sb.append( ", weight="+this._weight );
		sb.append( ", bp_low="+this._bp_low );
		sb.append( ", bp_hi="+this._bp_hi );
		sb.append( ", exercise="+this._exercise );
		sb.append( ", exercise_name="+(( this._exercise_name==null ) ? "" : this._exercise_name) );
		sb.append( ", memo="+(( this._memo==null ) ? "" : this._memo) );
		sb.append( ", color="+this._color );
		sb.append( ", carb="+this._carb );
		sb.append( ", exercise_time="+this._exercise_time );

		return sb.toString();
	}

	// BP, RSS
	public JSONObject makeJSONObjectBPRSS( JSONObject Json, int bp_range_unit ) {
		JSONObject	bprss_Json=new JSONObject();
		Number	val1, val2;
		String	unit;

		// kPa is rounded to one decimal: mmHg divided by 7.50062, times 10, rounded, then divided
		// by 10.0. For example, 120 mmHg gives 159.987, which rounds to 160 and becomes 16.0.
		if ( bp_range_unit==UNIT.BLOODPRESSURE.KPA.ordinal() ) {	// kPa
			val1=Math.round( (double)this._bp_hi/7.50062*10 )/10.0;
			val2=Math.round( (double)this._bp_low/7.50062*10 )/10.0;
			unit="kPa";
		}
		else {																		// それ以外
			// mmHg values are truncated to int. For example, 120.7 becomes 120.
			val1=(int)this._bp_hi;
			val2=(int)this._bp_low;
			unit="mmHg";
		}
		
		try {
			// The section is added when either value is positive, so a reading with only one value
			// still sends both val1 and val2.
			if ( this._bp_hi>0 || this._bp_low>0 ) {
				bprss_Json.put( "val1", String.valueOf( val1 ) );			// 高い
				bprss_Json.put( "val2", String.valueOf( val2 ) );			// 低い
				bprss_Json.put( "unit", unit );
				
				if ( Json!=null ) {
					Json.put( "bprss", bprss_Json );
				}
			}
		}
		catch ( Exception e ) {
			Util.log( "makeJSONObjectBPRSS(): "+e.getMessage() );
		}
		
		// Unlike the other JSON methods, this returns the caller's object, which is null when Json
		// was null.
		return Json;
	}

	// WGHT
	public JSONObject makeJSONObjectWGHT( JSONObject Json, int weight_unit ) {
		JSONObject	wght_Json=new JSONObject();
		Double	val;
		String	unit;

		if ( weight_unit==UNIT.WEIGHT.KG.ordinal() ) {	// kg
			// Converts pounds to kilograms by dividing by 2.2046. For example, 150 lbs gives about
			// 68.04 at full double precision.
			val=((double)this._weight/2.2046*10)/10.0;
			unit="kg";
		}
		else {															// lbs
			val=(double)this._weight;
			unit="lbs";
		}
		
		try {
			// Any nonzero weight is written, including a negative one.
			if ( this._weight!=0 ) {
				wght_Json.put( "val", String.valueOf( val ) );
				wght_Json.put( "unit", unit );
				
				if ( Json!=null ) {
					Json.put( "wght", wght_Json );
				}
			}
		}
		catch ( Exception e ) {
			Util.log( "makeJSONObjectWGHT(): "+e.getMessage() );
		}
		
		return wght_Json;
	}

	// insl
	public JSONArray makeJSONArrayINSL( JSONObject Json, SmartlogApp app ) {
		JSONArray	insl_array=new JSONArray();
		
		// With no positive dose, the empty array is returned before Json is touched. When a dose
		// is present, a null Json makes the final put throw, the catch logs it, and the array is
		// still returned.
		if ( this._insulin1_amount<=0 && this._insulin2_amount<=0 ) {
			return insl_array;
		}
		
		try {
			if ( this._insulin1_amount>0 ) {
				JSONObject	insl_Json=new JSONObject();
				
				// _insulin_type1 indexes both the kind and the type string-array resources. An
				// index past either array's end writes unknown for that key only.
				if ( this._insulin_type1<app.getResources().getStringArray( R.array.array_insuline_kind ).length ) {
					insl_Json.put( "kind", app.getResources().getStringArray( R.array.array_insuline_kind )[this._insulin_type1] );
				}
				else {
					insl_Json.put( "kind", "unknown" );
				}

				insl_Json.put( "name", this._insulin_type1_name );

				if ( this._insulin_type1<app.getResources().getStringArray( R.array.array_insuline_type ).length ) {
					insl_Json.put( "type", app.getResources().getStringArray( R.array.array_insuline_type )[this._insulin_type1] );
				}
				else {
					insl_Json.put( "type", "unknown" );
				}

				// amt is stored as a number, unlike the string values in the other sections.
				insl_Json.put( "amt", this._insulin1_amount );
				insl_Json.put( "unit", "U" );

				insl_array.put( insl_Json );
			}
			
			// The second dose follows the same steps with the type2 fields, so the array holds one
			// or two entries in dose order.
			if ( this._insulin2_amount>0 ) {
				JSONObject	insl_Json=new JSONObject();
				
				if ( this._insulin_type2<app.getResources().getStringArray( R.array.array_insuline_kind ).length ) {
					insl_Json.put( "kind", app.getResources().getStringArray( R.array.array_insuline_kind )[this._insulin_type2] );
				}
				else {
					insl_Json.put( "kind", "unknown" );
				}

				insl_Json.put( "name", this._insulin_type2_name );

				if ( this._insulin_type2<app.getResources().getStringArray( R.array.array_insuline_type ).length ) {
					insl_Json.put( "type", app.getResources().getStringArray( R.array.array_insuline_type )[this._insulin_type2] );
				}
				else {
					insl_Json.put( "type", "unknown" );
				}

				insl_Json.put( "amt", this._insulin2_amount );
				insl_Json.put( "unit", "U" );

				insl_array.put( insl_Json );
			}
			
			Json.put( "insl", insl_array );
		}
		catch ( Exception e ) {
			Util.log( "makeJSONArrayINSL(): "+e.getMessage() );
		}
		
		return insl_array;
	}

	// meal
	public void insertJSONObjectMEAL( JSONObject Json ) {
		if ( Json==null ) {
			return;
		}

		try {
			// meal is a plain string on Json, not a nested object. Zero or negative carbs add
			// nothing.
			if ( this._carb>0 ) {
				Json.put( "meal", String.valueOf( this._carb ) );
			}
		}
		catch ( Exception e ) {
			Util.log( "insertJSONObjectMEAL(): "+e.getMessage() );
		}
	}

	// exrs
	public JSONObject makeJSONObjectEXRS( JSONObject Json ) {
		JSONObject	exrs_Json=new JSONObject();
		
		try {
			// Exercise is sent only when a positive duration is set. Levels 1 to 3 map to low,
			// medium and high, and any other value, including 0, maps to manual.
			if ( this._exercise_time>0 ) {
				// type
				switch ( this._exercise ) {
				case 1:
					exrs_Json.put( "type", "low" );
					break;
				case 2:
					exrs_Json.put( "type", "medium" );
					break;
				case 3:
					exrs_Json.put( "type", "high" );
					break;

				default:
					exrs_Json.put( "type", "manual" );
					break;
				}
				
				// val
				exrs_Json.put( "val", String.valueOf( this._exercise_time ) );
				
				if ( Json!=null ) {
					Json.put( "exrs", exrs_Json );
				}
			}
		}
		catch ( Exception e ) {
			Util.log( "makeJSONObjectEXRS(): "+e.getMessage() );
		}
		
		return exrs_Json;
	}

}
