/*
 * Carries one agreement text and its consent state between Android components as a Parcelable.
 * writeToParcel and the Parcel constructor, through readFromParcel, move the same sixteen fields
 * in the same order, and CREATOR ties the two together so the platform can rebuild instances. _mcc
 * and _isOpen are never written, so a copy rebuilt from a Parcel has them as null and false.
 */
package air.SmartLog.android.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

//
//  AgreementData.java
//  SmartLog
//

public class AgreementData implements Parcelable {
	
	public int		_idx;
	public int		_version;
	public String	_language;
	public String	_country;
	public String	_type;
	public String	_title;
	public String	_body;
	public String	_confirm;
	public String	_effective_date;
	public String	_required;
	public String	_agree_type;
	public String	_service_code;
	public String	_agreement_date_time;
	/**
	 * These three flags start at 0 and travel through the Parcel as ints, after the eleven
	 * strings.
	 */
	public int		_agree=0;
	public int		_new=0;
	public int		_sync_flag=0;
	
	public String	_mcc;
	
	public boolean	_isOpen;
	
	// コンストラクタ
	public AgreementData() {
	}
	
	/**
	 * CREATOR calls this constructor, and every field it sets comes from readFromParcel.
	 */
	public AgreementData( Parcel in ) {
		readFromParcel( in );
	}

	/**
	 * The platform calls createFromParcel when unmarshalling, and newArray sizes arrays for bulk
	 * reads. Both depend on the field order that writeToParcel uses.
	 */
	public static final Creator CREATOR = new Creator(){
		public AgreementData createFromParcel( Parcel in ){
			return new AgreementData( in );
		}
		public AgreementData[] newArray ( int size ){
			return new AgreementData[size];
		}
	};
	
	// writeToParcel, readFromParcelは順番が一致しないとダメ！
	// インスタンスの値をParcelに書き出す
	@Override
	public void writeToParcel( Parcel dest, int flags ) {
		dest.writeInt( this._idx );
		dest.writeInt( this._version );
		dest.writeString( this._language );
		dest.writeString( this._country );
		dest.writeString( this._type );
		dest.writeString( this._title );
		dest.writeString( this._body );
		dest.writeString( this._confirm );
		dest.writeString( this._effective_date );
		dest.writeString( this._required );
		dest.writeString( this._agree_type );
		dest.writeString( this._service_code );
		dest.writeString( this._agreement_date_time );
		// Ints and strings are interleaved here. A new field needs its matching read at the same
		// position, or every later field is read into the wrong slot.
		dest.writeInt( this._agree );
		dest.writeInt( this._new );
		dest.writeInt( this._sync_flag );
	}
	
	// Parcelの中身を取り出す
	private void readFromParcel( Parcel in ) {
		this._idx = in.readInt();
		this._version = in.readInt();
		this._language = in.readString();
		this._country = in.readString();
		this._type = in.readString();
		this._title = in.readString();
		this._body = in.readString();
		this._confirm = in.readString();
		this._effective_date = in.readString();
		this._required = in.readString();
		this._agree_type = in.readString();
		this._service_code = in.readString();
		this._agreement_date_time = in.readString();
		this._agree = in.readInt();
		this._new = in.readInt();
		this._sync_flag = in.readInt();
	}
	
	@Override
	public int describeContents() {
		// Returns 0 because no field holds a file descriptor.
		return 0;
	}

}
