/*
 * Holds a user's diabetes care profile. It covers body measures, diagnosis and treatment details,
 * meal time windows and a set of weekday flags. It also has two parallel sets of eight time-of-day
 * values, one for work days and one for holidays.
 */
package air.SmartLog.android.datatypes;

public class UserHealthManagement {
    // Profile
    public String _height;
    public String _height_unit;
    public String _weight;
    public String _weight_unit;
    public String _body_mess;
    public String _type_of_diabetes;
    public String _time_of_diagnosis;
    public String _hyperglycemia;
    public String _hypoglycemia;
    public String _insulin_product;
    public String _insulin_type;
    public String _insulin_amount;
    public String _is_insulin;
    public String _is_oral_medication;
    public String _is_exercise;
    public String _is_diet;
    public String _begin_pre_meal;
    public String _end_pre_meal;
    public String _begin_post_meal;
    public String _end_post_meal;
    public String _insulin_starting_period;
    public String _oral_starting_period;

    // 요일
    public String _is_mon;
    public String _is_tue;
    public String _is_wed;
    public String _is_thu;
    public String _is_fri;
    public String _is_sat;
    public String _is_sun;

    // 섭취목표(work)
    public String _before_breakfast_work;
    public String _after_breakfast_work;
    public String _before_lunch_work;
    public String _after_lunch_work;
    public String _before_dinner_work;
    public String _after_dinner_work;
    public String _night_work;
    public String _sleep_work;
    // 섭취목표(holiday)
    public String _before_breakfast_holi;
    public String _after_breakfast_holi;
    public String _before_lunch_holi;
    public String _after_lunch_holi;
    public String _before_dinner_holi;
    public String _after_dinner_holi;
    public String _night_holi;
    public String _sleep_holi;

    /**
     * Sets the height and weight units to "cm" and "kg" and every other field it touches to an
     * empty string. The fields from _type_of_diabetes through _oral_starting_period are not set
     * here and stay null, so readers of a fresh object must check them for null.
     */
    public UserHealthManagement() {
        this._height = "";
        this._height_unit = "cm";
        this._weight = "";
        this._weight_unit = "kg";
        this._body_mess = "";
        this._is_mon = "";
        this._is_tue = "";
        this._is_wed = "";
        this._is_thu = "";
        this._is_fri = "";
        this._is_sat = "";
        this._is_sun = "";
        this._before_breakfast_work = "";
        this._after_breakfast_work = "";
        this._before_lunch_work = "";
        this._after_lunch_work = "";
        this._before_dinner_work = "";
        this._after_dinner_work = "";
        this._night_work = "";
        this._sleep_work = "";
        this._before_breakfast_holi = "";
        this._after_breakfast_holi = "";
        this._before_lunch_holi = "";
        this._after_lunch_holi = "";
        this._before_dinner_holi = "";
        this._after_dinner_holi = "";
        this._night_holi = "";
        this._sleep_holi = "";
    }
}
