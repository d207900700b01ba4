/*
 * Carries one permission explanation (index, title, body, necessity flag and image value) as a
 * Parcelable. writeToParcel and readFromParcel move the five fields in the same int, string,
 * string, int, int order, and CREATOR rebuilds instances through the Parcel constructor.
 */
package air.SmartLog.android.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

//
//  PermissionData.java
//  SmartLog
//

public class PermissionData implements Parcelable {

	public int		_idx;
	public String	_title;
	public String	_body;
	public int		_isNecessary;
	public int		_image;
	
	// コンストラクタ
	public PermissionData() {
	}
	
	public PermissionData( Parcel in ) {
		readFromParcel( in );
	}

	public static final Creator CREATOR = new Creator(){
		public PermissionData createFromParcel( Parcel in ){
			return new PermissionData( in );
		}
		public PermissionData[] newArray ( int size ){
			return new PermissionData[size];
		}
	};
	
	// writeToParcel, readFromParcelは順番が一致しないとダメ！
	// インスタンスの値をParcelに書き出す
	@Override
	public void writeToParcel( Parcel dest, int flags ) {
		dest.writeInt( this._idx );
		dest.writeString( this._title );
		dest.writeString( this._body );
		dest.writeInt( this._isNecessary );
		dest.writeInt( this._image );
	}

	// Parcelの中身を取り出す
	private void readFromParcel( Parcel in ) {
		this._idx = in.readInt();
		this._title = in.readString();
		this._body = in.readString();
		this._isNecessary = in.readInt();
		this._image = in.readInt();
	}
	
	@Override
	public int describeContents() {
		// Returns 0 because no field holds a file descriptor.
		return 0;
	}

}
