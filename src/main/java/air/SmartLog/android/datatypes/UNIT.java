/*
 * Holds the app's measurement constants: unit label strings, allowed entry ranges and default
 * targets for glucose, ketone, carbohydrate, exercise, blood pressure, weight, insulin and GKI,
 * plus the factors that convert between paired units. UserConfig divides mg/dL values by
 * GLUCOSE_CONV and stored weights by WEIGHT_CONV. It also maps the label strings to the three
 * enums declared at the end.
 */
package air.SmartLog.android.datatypes;

/**
 * <pre>
 *  air.SmartLog.android.datatypes
 *  File name : UNIT.java
 *  Description : 단위 .
 * </pre>
 */

public class UNIT {

	//혈당
	public static final String GLUCOSE_MMOLL = "mmol/L";
	/**
	 * The mmol/L limits follow the mg/dL ones through GLUCOSE_CONV: 600 / 18.016 is about 33.3,
	 * and 10 / 18.016 is about 0.56, shown as 0.6.
	 */
	public static final double GLUCOSE_MAX_MMOLL = 33.3;
	public static final double GLUCOSE_MIN_MMOLL = 0.6;
	public static final double TARGET_GLUCOSE_MAX_MMOLL = 10.;
	public static final double TARGET_GLUCOSE_MIN_MMOLL = 4.4;

	public static final String GLUCOSE_MGDL = "mg/dL";
	public static final int GLUCOSE_MIN_MGDL = 10;
	public static final int GLUCOSE_MAX_MGDL = 600;
	public static final int TARGET_GLUCOSE_MAX_MGDL = 180;
	public static final int TARGET_GLUCOSE_MIN_MGDL = 80;
	public static final double GLUCOSE_CONV = 18.016;


	//기록기준값 범위
	public static final String GLUCOSE_LO = "Lo ";
	/**
	 * GLUCOSE_LO and GLUCOSE_HI include a trailing space, so any exact comparison against them
	 * must include it too.
	 */
	public static final String GLUCOSE_HI = "Hi ";
	public static final String GLUCOSE_LO_HYPO = "hypo";
	public static final String GLUCOSE_HI_HYPER = "hyper";

	//혈당 cs flag
	public static final String GLUCOSE_FLAG_CS = "cs";

	//케톤
	public static final double KETONE_MAX_MMOL = 8;

	//탄수화물
	public static final int MAX_CARB = 999;
	public static final int MIN_CARB = 1;
	public static final int MAX_CARB_RATIO = 500;
	public static final double CARB_CONV = 0.035274;

	//운동
	public static final int MAX_EXERCISE = 999;
	public static final int MIN_EXERCISE = 1;

	//혈압
	public static final String BP_MMHG = "mmHg";
	public static final int BP_MAX_MMHG = 375;
	public static final int BP_MIN_MMHG = 1;
	public static final String BP_KPA = "kPa";
	/**
	 * The kPa maximum matches the mmHg one through BLOODPRESSURE_CONV, since 50 × 7.50062 is about
	 * 375.
	 */
	public static final double BP_MAX_KPA = 50;
	public static final double BP_MIN_KPA = 0.1;
	public static final double BLOODPRESSURE_CONV = 7.50062;

	//체중
	public static final String WEIGHT_KG = "kg";
	public static final double WEIGHT_MAX_KG = 999.9;
	public static final double WEIGHT_MIN_KG = 0.1;
	public static final String WEIGHT_LBS = "lbs";
	/**
	 * 999.9 kg × 2.2046 is about 2204.4, which gives this pound maximum.
	 */
	public static final int WEIGHT_MAX_LBS = 2204;
	public static final int WEIGHT_MIN_LBS = 1;
	public static final double WEIGHT_CONV = 2.2046;

	//인슐린
	public static final double INSULINE_MAX = 999.9;
	public static final double INSULINE_MIN = 0.1;

	//GKI
	public static final double GKI_MAX = 10;
	public static final double GKI_MIN = 0.1;

	//성별
	public static final String GENDER_MALE = "M";
	public static final String GENDER_FEMALE = "F";

	public static final int DEFAULT_LOW = 80;
	public static final int DEFAULT_HIGH = 180;
	public static final int DEFAULT_HYPO = 70;

	public static final int INSULIN_SENSITIVITY_MGDL = 99;
	public static final double INSULIN_SENSITIVITY_MMOLL = 5.5;

	/**
	 * This second glucose factor differs from GLUCOSE_CONV, so the two give slightly different
	 * results: 180 / 18.0 is 10.0, while 180 / 18.016 is about 9.99.
	 */
	public static final double GLUCOSE_SHEALTH_CONV = 18.0;



	public static enum GLUCOSE {
        MGDL,
        MMOLL,
    }

    public static enum BLOODPRESSURE {
        MMHG,
        KPA,
    }

	public static enum WEIGHT {
        LBS,
        KG,
    }
}
