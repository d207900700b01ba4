/*
 * Holds one user's profile and settings, keeping each unit both as the raw label string and as a
 * UNIT enum. The three set*Unit methods keep each pair in step. The getters use the enums to
 * decide whether stored glucose and weight targets are returned unchanged or converted. Glucose
 * values are held as whole mg/dL numbers and turned into mmol/L with one decimal on demand. copy
 * builds a separate instance with the same field values.
 */
package air.SmartLog.android.datatypes;

/**
 * <pre>
 *  air.SmartLog.android.datatypes
 *  File name : UserConfig.java
 *  Description : 사용자 설정 .
 * </pre>
 */
public class UserConfig {
    public int _idx;
    public String _family_name;
    public String _name;
    public long _birthday;
    public String _gender;
    public String _s_glucose_unit;
    public String _s_weight_unit;
    public String _s_blood_pressure_unit;
    public int _target_glucose_h;
    public int _target_glucose_l;
    public int _glucose_l;
    public double _target_ketone;
    public double _target_gki;
    public double _target_weight;
    public UNIT.GLUCOSE _glucose_unit;
    public UNIT.WEIGHT _weight_unit;
    public UNIT.BLOODPRESSURE _blood_pressure_unit;

    public double getGlucoseL() {
        if (_glucose_unit == UNIT.GLUCOSE.MMOLL) {
            // Converts mg/dL to mmol/L rounded to one decimal: 180 gives 1800 / 18.016 ≈ 99.91,
            // which rounds to 100, so the result is 10.0.
            return (double)Math.round(_glucose_l * 10 / UNIT.GLUCOSE_CONV) / 10;
        } else {
            return _glucose_l;
        }
    }

    public double getTargetL() {
        if (_glucose_unit == UNIT.GLUCOSE.MMOLL) {
            return (double)Math.round(_target_glucose_l * 10 / UNIT.GLUCOSE_CONV) / 10;
        } else {
            return _target_glucose_l;
        }
    }

    public double getTargetH() {
        if (_glucose_unit == UNIT.GLUCOSE.MMOLL) {
            return (double)Math.round(_target_glucose_h * 10 / UNIT.GLUCOSE_CONV) / 10;
        } else {
            return _target_glucose_h;
        }
    }

    /**
     * Unlike getTargetH, this converts to mmol/L whatever unit is chosen; 80 mg/dL gives 800 /
     * 18.016 ≈ 44.4, which rounds to 44, so the result is 4.4.
     */
    public double getSummaryTargetH() {
        return (double)Math.round(_target_glucose_h * 10 / UNIT.GLUCOSE_CONV) / 10;
    }

    public double getSummaryTargetL() {
        return (double)Math.round(_target_glucose_l * 10 / UNIT.GLUCOSE_CONV) / 10;
    }

    public double getTargetKetone() {
        return _target_ketone;
    }

    public double getTargetGKI() {
        return _target_gki;
    }

    public double getTargetWeight() {
        if (_weight_unit == UNIT.WEIGHT.KG) {
            // For kilograms the stored weight is divided by WEIGHT_CONV and rounded to one decimal
            // twice: 150 gives 68.04, then 68.0, and the second pass keeps 68.0.
            return (double)Math.round((double)Math.round(_target_weight / UNIT.WEIGHT_CONV * 10) / 10 * 10) / 10;
        } else {
            return _target_weight;
        }
    }

    public void setGlucoseUnit(String glucose_unit) {
        _s_glucose_unit  = glucose_unit;
        // Any other label, including null, selects mg/dL; the two setters below use the same
        // fallback to give pounds and mmHg.
        if ("mmol/L".equals(glucose_unit)) {
            _glucose_unit = UNIT.GLUCOSE.MMOLL;
        } else {
            _glucose_unit = UNIT.GLUCOSE.MGDL;
        }
    }

    public void setWeightUnit(String weight_unit) {
        _s_weight_unit = weight_unit;
        if ("kg".equals(weight_unit)) {
            _weight_unit = UNIT.WEIGHT.KG;
        } else {
            _weight_unit = UNIT.WEIGHT.LBS;
        }
    }

    public void setBloodUnit(String blood_unit) {
        _s_blood_pressure_unit = blood_unit;
        if ("kPa".equals(blood_unit)) {
            _blood_pressure_unit = UNIT.BLOODPRESSURE.KPA;
        } else {
            _blood_pressure_unit = UNIT.BLOODPRESSURE.MMHG;
        }
    }

    /**
     * Copies field by field without going through the setters, so the label strings and enums are
     * kept exactly as they are, even if they disagree.
     */
    public UserConfig copy() {
        UserConfig user = new UserConfig();
        user._idx = _idx;
        user._family_name = _family_name;
        user._name = _name;
        user._birthday = _birthday;
        user._gender = _gender;
        user._s_glucose_unit = _s_glucose_unit;
        user._s_weight_unit = _s_weight_unit;
        user._s_blood_pressure_unit = _s_blood_pressure_unit;
        user._target_glucose_h = _target_glucose_h;
        user._target_glucose_l = _target_glucose_l;
        user._glucose_l = _glucose_l;
        user._target_ketone = _target_ketone;
        user._target_gki = _target_gki;
        user._target_weight = _target_weight;
        user._glucose_unit = _glucose_unit;
        user._weight_unit = _weight_unit;
        user._blood_pressure_unit = _blood_pressure_unit;

        return user;
    }
}
