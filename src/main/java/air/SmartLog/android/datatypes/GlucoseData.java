/*
 * Represents one glucose and ketone reading and turns it into text and JSON fragments. The
 * Parcelable side carries only _idx, _glucose_data, _ketone_data and _comment, so every other
 * field is at its constructor default after a round trip. The JSON helpers each add one section to
 * an object the caller supplies, and they log errors rather than throw them. getEventString maps
 * _event to the one-letter code that both toSDString and the glu section use.
 */
package air.SmartLog.android.datatypes;

import air.SmartLog.android.util.Util;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;

import org.json.JSONObject;

//
//  GlucoseData.java
//  SmartLog
//

public class GlucoseData implements Parcelable {
	public int _idx;
	public String _device_id;
	public String _device_id_bp;
	public String _device_id_from;
	public int _seq_number;
	public double _glucose_data;
	public double _ketone_data;
	public double _gki;
	public double _gki_glucose;
	public double _gki_ketone;
	public long _createdate;			// Unix Time
	public String _createdate_iso8601;	// ISO8601 Date String
	public String _mendor_date;
	public String _smartlog_date;
	public String _date;				// 日付(yyyy-MM-dd)
	public String _createtime;			// 時間
	public int _flag_deleted;			// 削除Flag
	public int _flag_cs;				// CSFlag(0:通常データ,1:CSデータ)
	public int _flag_ketone;			// KetoneFlag
	public int _flag_meal;				// 食事区分Flag
	public int _flag_hilow;				// 上下限Flag(1:Hi,-1:Lo,それ以外:普通)
	public int _flag_fasting;			// 空腹Flag
	public int _flag_nomark;			// 未記入Flag
	public int _timeoffset_time;		// 時差
	public String _manual;				// 手入力Flag
	public int _event;					// 状況ID
	public int _color;					// 血糖値範囲色コード
	public String _comment;				// コメント
	public String	_update_at;
	
	// コンストラクタ
	public GlucoseData() {
		this._idx=0;
		this._device_id="0";
		this._device_id_bp="0";
		this._device_id_from="";
		this._seq_number=0;
		this._glucose_data=0.0;
		// Ketone starts at -1.0 and glucose at 0.0, and the > 0 checks in makeJSONObjectKTN and
		// makeJSONObjectGLU treat both starting values as no reading.
		this._ketone_data=-1.0;
		this._gki=-1.0;
		this._gki_glucose=-1.0;
		this._gki_ketone=-1.0;
		this._flag_deleted=0;
		this._flag_cs=0;
		this._flag_ketone=0;
		this._flag_meal=0;
		this._flag_hilow=0;
		this._flag_fasting=0;
		this._flag_nomark=0;
		this._timeoffset_time=0;
		// _manual defaults to the string N.
		this._manual="N";
		this._event = 0;
	}

	/**
	 * Builds a default-constructed instance and overwrites only the four fields that writeToParcel
	 * sends, read in the same int, double, double, String order.
	 */
	public static final Creator CREATOR = new Creator(){
		public GlucoseData createFromParcel( Parcel in ){
			GlucoseData data = new GlucoseData();
			data._idx = in.readInt();
			data._glucose_data = in.readDouble();
			data._ketone_data = in.readDouble();
			data._comment = in.readString();
			return data;
		}
		public GlucoseData[] newArray ( int size ){
			return new GlucoseData[size];
		}
	};
	
	// インスタンスの値をParcelに書き出す
	@Override
	public void writeToParcel( Parcel dest, int flags ) {
		dest.writeInt( this._idx );
		dest.writeDouble( this._glucose_data );
		dest.writeDouble( this._ketone_data );
		dest.writeString( this._comment );
	}

	public String toString() {
		StringBuffer sb=new StringBuffer();

		sb.append( "idx="+this._idx );
		sb.append( ", device_id="+(( this._device_id==null ) ? "" : this._device_id) );
		sb.append( ", seq_number="+this._seq_number );
		sb.append( ", glucose_data="+this._glucose_data );
		sb.append( ", createdate="+this._createdate );
		// Falls back to formatting _createdate when _date was never set.
		sb.append( ", date="+(( this._date==null ) ? DateFormat.format( "yyyy-MM-dd", this._createdate ) : this._date) );
		sb.append( ", createtime="+(( this._createtime==null ) ? "" : this._createtime) );
		sb.append( ", flag_cs="+this._flag_cs );
		sb.append( ", ketone="+this._flag_ketone );
		sb.append( ", flag_meal="+this._flag_meal );
		sb.append( ", flag_hilow="+this._flag_hilow );
		sb.append( ", flag_fasting="+this._flag_fasting );
		sb.append( ", flag_nomark="+this._flag_nomark );
		sb.append( ", manual="+this._manual );
		sb.append( ", event="+this._event );
		sb.append( ", color="+this._color );

		return sb.toString();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	public String toSDString() {
		StringBuffer sb=new StringBuffer();
		sb.append( " "+this._glucose_data );
		sb.append( " "+(( this._date==null ) ? DateFormat.format( "yyyy-MM-dd", this._createdate ) : this._date) );
		// Unlike toString, a missing time prints here as the literal text null.
		sb.append( " "+(( this._createtime==null ) ? "null" : this._createtime) );
		sb.append( " "+this.getEventString() );
		sb.append( " "+this._device_id );
		return sb.toString();
	}

	// 状況IDをイベント文字に変換
	public String getEventString() {
		String str;
		
		// Events 1 to 8 map to the letters b to i. Both 0 and any out-of-range value give z, so an
		// unknown event reads the same as event 0. For example, _event 3 gives d.
		switch ( this._event ) {
		case 0:
			str="z";
			break;
		case 1:
			str="b";
			break;
		case 2:
			str="c";
			break;
		case 3:
			str="d";
			break;
		case 4:
			str="e";
			break;
		case 5:
			str="f";
			break;
		case 6:
			str="g";
			break;
		case 7:
			str="h";
			break;
		case 8:
			str="i";
			break;
		default:
			str="z";
			break;
		}
		
		return str;
	}

	// date, time
	public void insertJSONObjectDateTime( JSONObject Json ) {
		try {
			// A null target is ignored rather than thrown.
			if ( Json==null ) {
				return;
			}

			// Multiplies by 1000 because DateFormat.format takes milliseconds and this method
			// treats _createdate as seconds. For example, 1 becomes 1000 ms.
			Json.put( "date", DateFormat.format( "yyyy-MM-dd", this._createdate*1000 ) );
			Json.put( "time", DateFormat.format( "HH:mm:ss", this._createdate*1000 ) );
		}
		catch ( Exception e ) {
			Util.log( "insertJSONObjectDateTime(): "+e.getMessage() );
		}
	}
	
	// glu
	public JSONObject makeJSONObjectGLU( JSONObject Json ) {
		JSONObject	glu_Json=new JSONObject();
		
		try {
			// Only a positive reading produces content. Otherwise an empty object is returned and
			// Json is left untouched.
			if ( this._glucose_data>0 ) {
				glu_Json.put( "sno", this._device_id );
				glu_Json.put( "val", String.valueOf( this._glucose_data ) );
				glu_Json.put( "eat_g", getEventString() );
				
				// high_low
				if ( this._flag_hilow==-1 ) {			// Low
					glu_Json.put( "high_low", "hypo" );
				}
				else if ( this._flag_hilow==1 ) {	// High
					glu_Json.put( "high_low", "hyper" );
				}
				else {								// 上記以外
					// In org.json, put with a null value removes the key, so high_low stays absent
					// for normal readings. control_solution below works the same way.
					glu_Json.put( "high_low", null );
				}
				
				// cs
				if ( this._flag_cs==1 ) {
					glu_Json.put( "control_solution", "cs" );
				}
				else {
					glu_Json.put( "control_solution", null );
				}
				
				// The glu object is returned whether or not it was attached, so a caller that
				// passes null still gets it.
				if ( Json!=null ) {
					Json.put( "glu", glu_Json );
				}
			}
		}
		catch ( Exception e ) {
			Util.log( "makeJSONObjectGLU(): "+e.getMessage() );
		}
		
		return glu_Json;
	}

	public JSONObject makeJSONObjectKTN( JSONObject Json ) {
		JSONObject	ktn_Json=new JSONObject();
		
		try {
			// The -1.0 default and zero are both skipped, which leaves an empty object and no ktn
			// key.
			if ( this._ketone_data>0 ) {
				ktn_Json.put( "sno", this._device_id );
				ktn_Json.put( "val", String.valueOf( this._ketone_data ) );
				
				// cs
				if ( this._flag_cs==1 ) {
					ktn_Json.put( "control_solution", "cs" );
				}
				else {
					ktn_Json.put( "control_solution", null );
				}

				if ( Json!=null ) {
					Json.put( "ktn", ktn_Json );
				}
			}
		}
		catch ( Exception e ) {
			Util.log( "makeJSONObjectKTN(): "+e.getMessage() );
		}
		
		return ktn_Json;
	}

	// hba1c
	public void insertJSONObjectHBA1C( JSONObject Json ) {
	}

	// memo
	public void insertJSONObjectMEMO( JSONObject Json ) {
		try {
			// A null or empty comment adds nothing.
			if ( this._comment!=null && !this._comment.isEmpty() ){
				if ( Json!=null ) {
					Json.put( "memo", this._comment );
				}
			}
		}
		catch ( Exception e ) {
			Util.log( "insertJSONObjectMEMO(): "+e.getMessage() );
		}
	}

}
