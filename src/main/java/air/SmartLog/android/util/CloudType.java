/*
 * Holds only string constants, which look like field names and fixed field values for glucose,
 * ketone, blood pressure, weight, meal, insulin, exercise, agreement, notice and device records.
 * The class has no methods or state. Several constants have identical text, and three take their
 * value from another constant.
 */
package air.SmartLog.android.util;

/**
 * All members are static final Strings set from literals or other constants, so Java inlines them
 * into callers at compile time; changing a value needs callers recompiled.
 */
public class CloudType {

	
	/**
	 * These key names differ from their constant names only in case, except HAS_IOT_METER, whose
	 * text is "has_iot".
	 */
	public static final String DEFAULT_MCC = "default_mcc";
	public static final String HAS_IOT_METER = "has_iot";
	public static final String DEFAULT_VERSION = "default_version";
	public static final String CONNECT_BLUETOOTH_FLAG = "connect_bluetooth_flag";
	public static final String CONNECT_NFC_FLAG = "connect_nfc_flag";
	public static final String CONNECT_CABLE_FLAG = "connect_cable_flag";
	public static final String CONNECT_IOT_FLAG = "connect_iot_flag";

	
	
	/**
	 * INSULIN_NAME and NAME share the text "name", and INSULIN_TYPE shares "type" with TYPE,
	 * AGREE_TYPE and NOTICE_TYPE, so keys of equal text cannot be told apart by value.
	 */
	public static final String INSULIN_NAME = "name";
	public static final String INSULIN_TYPE = "type";
	public static final String INSULIN_AMOUNT = "amount";
	
	public static final String LANGUAGE = "language";
	public static final String CREATE_FROM = "create_from";
	
	/**
	 * AGREE_FLAG, like the other constants, is a separate literal, so renaming one key's text
	 * leaves every constant that shares it unchanged.
	 */
	public static final String AGREEMENTS = "agreements";
	public static final String AGREE_FLAG = "agree_flag";
	

	/**
	 * Constants from DATA_TYPE_METER through DATA_TYPE_MANUAL look like possible values for the
	 * DATA_TYPE key rather than keys themselves.
	 */
	public static final String ID = "id";
	public static final String DATA = "data";
	public static final String DATA_TYPE = "data_type";
	public static final String MEMO = "memo";
	/**
	 * STATUS_DELETED and DELETED both hold "deleted"; editing one does not update the other.
	 */
	public static final String STATUS_DELETED = "deleted";
	public static final String DATA_TYPE_METER = "meter";
	public static final String DATA_TYPE_SHEALTH = "shealth";
	public static final String DATA_TYPE_MANUAL = "manual";
	
	/**
	 * VERSION, AGREE_VERSION and NOTICE_VERSION are three literals with the same text "version".
	 */
	public static final String VERSION = "version";
	public static final String VALUE = "value";
	
	/**
	 * AGREE_IDX, NOTICE_IDX and INSULIN_IDX all equal "idx".
	 */
	public static final String AGREE_IDX = "idx";
	public static final String AGREE_VERSION = "version";
	public static final String COUNTRY = "country";
	/**
	 * AGREE_COUNTRY and NOTICE_COUNTRY reference COUNTRY, so changing COUNTRY changes both, unlike
	 * the literal duplicates elsewhere.
	 */
	public static final String AGREE_COUNTRY = COUNTRY;
	public static final String NOTICE_COUNTRY = COUNTRY;
	
	public static final String AGREE_MCC = "mcc";
	public static final String AGREE_LANGUAGE = "language";
	public static final String AGREE_EFFECTIVE_DATE = "effective_date";
	public static final String AGREE_DATE_TIME = "agreement_date_time";
	public static final String AGREE_TITLE = "title";
	public static final String AGREE_TYPE = "type";
	public static final String AGREE_BODY = "body";
	
	/**
	 * AGREE_REQUIRED through AGREE_TYPE_SYNC look like values that go with keys such as
	 * AGREE_AGREE_TYPE, not key names.
	 */
	public static final String AGREE_SERVICE_CODE = "service_code";
	public static final String AGREE_AGREE_TYPE = "agree_type";
	public static final String AGREE_REQUIRED = "required";
	public static final String AGREE_OPTIONAL = "optional";
	public static final String AGREE_CONFIRM = "confirm";
	public static final String AGREE_TYPE_ALL = "all";
	public static final String AGREE_TYPE_COMMON = "common";
	public static final String AGREE_TYPE_SYNC = "sync";
	
	
	/**
	 * NOTICE_MCC, AGREE_MCC and MCC all hold "mcc", while DEVICE_MCC and DEFAULT_MCC are distinct
	 * keys.
	 */
	public static final String NOTICE_IDX = "idx";
	public static final String NOTICE_VERSION = "version";
	public static final String NOTICE_MCC = "mcc";
	public static final String NOTICE_LANGUAGE = "language";
	public static final String NOTICE_TITLE = "title";
	public static final String NOTICE_BODY = "body";
	public static final String NOTICE_CLIENT = "client";
	public static final String NOTICE_TYPE = "type";
	
	public static final String INSULIN_IDX = "idx";
	
	/**
	 * The short meal codes "bm" and "am" sit beside the full word "fasting".
	 */
	public static final String BEFORE_MEAL = "bm";
	public static final String AFTER_MEAL = "am";
	public static final String FASTING = "fasting";
	public static final String MEAL = "meal";
	
	/**
	 * FLAG_MEAL reuses MEAL, so the meal flag key and the meal field share the text "meal".
	 */
	public static final String FLAG_HILOW = "high_low";
	public static final String FLAG_CS = "control_solution";
	public static final String FLAG_MEAL = MEAL;
	
	/**
	 * These hold flag values, for example "hypo" or "hyper" under the "high_low" key, rather than
	 * further keys.
	 */
	public static final String FLAG_NOMARK = "nomark";
	public static final String FLAG_HILOW_HYPO = "hypo";
	public static final String FLAG_HILOW_HYPER = "hyper";
	public static final String FLAG_CS_VALUE = "cs";
	

	public static final String HBA1C = "hba1c";
	public static final String MEAL_IDX = "meal_idx";
	
	public static final String BLE_TYPE = "ble_type";

	public static final String DEVICE_NAME = "device_name";
	public static final String DEVICE_VERSION = "device_version";
	public static final String DEVICE_ID = "device_id";
	public static final String APP_VERSION = "app_version";
	public static final String MCC = "mcc";
	public static final String PRODUCT_NAME = "product_name";
	
	/**
	 * Glucose value and unit keys are paired the same way as the HbA1c, ketone, weight and
	 * exercise pairs below.
	 */
	public static final String GLUCOSE_VALUE = "glucose_value";
	public static final String GLUCOSE_UNIT = "glucose_unit";
	public static final String MEASURE_TIME = "measurement_date_time";
	public static final String GLUCOSE = "glucose";
	public static final String DEVICE_MCC = "device_mcc";

	public static final String DEVICE_ID_FROM = "device_id_from";

	public static final String REMARKS = "remarks";

	public static final String GKI = "gki";
	public static final String GKI_GLUCOSE = "gki_glucose";
	public static final String GKI_KETONE = "gki_ketone";
	
	/**
	 * Maker name strings pair by suffix with the DEVICE_MAKERSITE constants below, for example the
	 * _OMRON name with the _OMRON site.
	 */
	public static final String DEVICE_MAKER_AND= "A&D ELECTRONICS(SHEN ZHEN)CO., LTD.";
	public static final String DEVICE_MAKER_OMRON= "OMRON HEALTHCARE Co., Ltd.";
	public static final String DEVICE_MAKER_ISENS= "Sample Meter Works Co.";
	
	/**
	 * The site strings are stored as given, and only the first carries a scheme.
	 */
	public static final String DEVICE_MAKERSITE_AND = "http://www.boryungand.co.kr/section/product/product_main.asp";
	public static final String DEVICE_MAKERSITE_OMRON = "www.telehealth.omron.com/telehealth/product/";
	public static final String DEVICE_MAKERSITE_ISENS = "www.meter-maker.example";
	
	public static final String MAKER = "maker";
	public static final String MAKER_SITE = "maker_site";
	
	public static final String SERIAL_PREFIX = "serial_prefix";
	
	/**
	 * DEVICE_GLUCOSE and DEVICE_BP hold short codes, "gl" and "bp", unlike the longer GLUCOSE and
	 * BP keys.
	 */
	public static final String TYPE = "type";
	public static final String NAME = "name";
	public static final String STATUS = "status";
	public static final String DEVICE_GLUCOSE = "gl";
	public static final String DEVICE_BP = "bp";
	public static final String SEQ_NUM = "seq_number";
	
	public static final String TIME_OFFSET = "timeoffset_time";
	
	/**
	 * HBA1C_UNIT_DATA, INSULIN_UNIT_DATA, MEAL_UNIT_DATA and EXERCISE_UNIT_DATA hold fixed unit
	 * texts ("%", "U", "g", "min") that go with the matching unit keys.
	 */
	public static final String HBA1C_VALUE = "hba1c_value";
	public static final String HBA1C_UNIT = "hba1c_unit";
	public static final String HBA1C_UNIT_DATA = "%";
	

	/**
	 * BP_SYSTOLIC and BP_RELAXED form the two readings of one pressure record, with BP_UNIT as
	 * their shared unit key.
	 */
	public static final String BP = "blood_pressure";
	public static final String BP_SYSTOLIC = "blood_pressure_systolic";
	public static final String BP_RELAXED = "blood_pressure_relaxed";
	public static final String BP_UNIT = "blood_pressure_unit";

	public static final String WEIGHT = "weight";
	public static final String WEIGTH_VALUE = "weight_value";
	public static final String WEIGTH_UNIT = "weight_unit";

	
	
	/**
	 * Creation and update times use separate keys from MEASURE_TIME.
	 */
	public static final String CREATE_AT = "create_date_time";
	public static final String UPDATE_AT = "update_date_time";
	
	public static final String CARB_VALUE = "carb_value";
	public static final String UNIT = "unit";
	/**
	 * CREATE_FROM_DATA is a fixed value for the CREATE_FROM key.
	 */
	public static final String CREATE_FROM_DATA = "smartlog_m";
	/**
	 * INSULIN_UNIT and UNIT hold the same text "unit".
	 */
	public static final String INSULIN_UNIT = "unit";
	public static final String INSULIN_UNIT_DATA = "U";
	public static final String MEDICINE_KIND = "medicine_kind";
	
	public static final String MEAL_UNIT = "meal_unit";
	public static final String MEAL_UNIT_DATA = "g";
	public static final String KETONE = "ketone";
	public static final String KETONE_UNIT= "ketone_unit";

	/**
	 * The ketone and pressure data type keys are separate from the general DATA_TYPE key.
	 */
	public static final String KETONE_DATA_TYPE = "ketone_data_type";
	public static final String KETONE_VALUE = "ketone_value";
	
	public static final String PRESSURE_DATA_TYPE = "blood_pressure_data_type";
	
	public static final String EXERCISE = "exercise";
	public static final String EXERCISE_TYPE = "exercise_type";
	public static final String EXERCISE_VALUE = "exercise_value";
	public static final String EXERCISE_UNIT = "exercise_unit";
	public static final String EXERCISE_UNIT_DATA = "min";
	/**
	 * INSULIN holds the plural "insulins", unlike the other record keys.
	 */
	public static final String INSULIN = "insulins";

	/**
	 * NONE, DELETED and STATUS_IGNORE look like status values rather than key names.
	 */
	public static final String NONE = "none";
	public static final String DELETED = "deleted";
	public static final String MEDICINE_IDX = "medicine_idx";
	public static final String MEDICINE = "medicine";


	/**
	 * IMAGE and IMAGE_THUMB are separate keys, so a full image and its thumbnail are stored under
	 * different names.
	 */
	public static final String IMAGE = "image";
	public static final String IMAGE_THUMB = "image_thumb";
	public static final String PHOTO = "photo";
	public static final String SORT = "sort";


	public static final String EVENT = "event";


	/**
	 * STATUS_IGNORE holds "ignore", which is distinct from both deleted constants.
	 */
	public static final String STATUS_IGNORE = "ignore";

	

}
