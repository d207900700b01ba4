/*
 * Holds one user's dated health check record: body measures, hemoglobin, blood pressure bounds,
 * cholesterol and fat values and a note, all kept as text next to their unit strings.
 */
package air.SmartLog.android.datatypes;

public class UserCheckList {
    public int _user_idx;
    public String _create_dt;
    public String _weight;
    public String _weight_unit;
    public String _height;
    public String _height_unit;
    public String _body_mess;
    public String _waist;
    public String _hemoglobin;
    public String _blood_pressure_min;
    public String _blood_pressure_max;
    public String _total_cholesterol;
    public String _neutral_fats;
    public String _ldl_cholesterol;
    public String _hdl_cholesterol;
    public String _note;

    /**
     * Starts every text field as an empty string rather than null and the user index at 0, so
     * callers can read or compare the fields of a fresh record without null checks.
     */
    public UserCheckList() {
        this._user_idx = 0;
        this._create_dt = "";
        this._weight = "";
        this._weight_unit = "";
        this._height = "";
        this._height_unit = "";
        this._body_mess = "";
        this._waist = "";
        this._hemoglobin = "";
        this._blood_pressure_min = "";
        this._blood_pressure_max = "";
        this._total_cholesterol = "";
        this._neutral_fats = "";
        this._ldl_cholesterol = "";
        this._hdl_cholesterol = "";
        this._note = "";
    }
}
