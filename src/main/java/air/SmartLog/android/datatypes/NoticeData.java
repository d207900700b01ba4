/*
 * Holds one notice record (version, locale, type, title, body and flags) and lets it pass between
 * Android components as a Parcelable, with CREATOR rebuilding it through the Parcel constructor.
 */
package air.SmartLog.android.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

public class NoticeData implements Parcelable {

    public int _version;
    public int _idx = 0;
    public String _language;
    public String _country;
    public String _mcc;
    public String _type;
    public String _title;
    public String _body;
    public boolean _isOpen;
    public int _confirm = 0;

    public NoticeData() { }

    public NoticeData(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the version and five strings are written. _idx, _mcc, _isOpen and _confirm are not,
        // so a copy read back has them at 0, null, false and 0.
        dest.writeInt(_version);
        dest.writeString(_language);
        dest.writeString(_country);
        dest.writeString(_type);
        dest.writeString(_title);
        dest.writeString(_body);
    }

    private void readFromParcel(Parcel in) {
        // Reads must follow the exact order of writeToParcel, because a Parcel carries no field
        // names.
        _version = in.readInt();
        _language = in.readString();
        _country = in.readString();
        _type = in.readString();
        _title = in.readString();
        _body = in.readString();
    }

    @SuppressWarnings("rawtypes")
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public NoticeData createFromParcel(Parcel in) {
            return new NoticeData(in);
        }

        public NoticeData[] newArray(int size) {
            return new NoticeData[size];
        }
    };

}
