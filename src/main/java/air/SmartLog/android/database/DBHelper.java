/*
 * Creates, seeds and upgrades the app's local SQLite store through Android's SQLiteOpenHelper. On
 * a fresh install onCreate builds every table, inserts one user_config row with default units and
 * targets, and then copies profile and reading data from an older database file if that file is
 * present. When the stored schema version is lower than DATABASE_VERSION, onUpgrade picks one
 * switch case by the old version, and each case carries its own list of statements instead of
 * falling through to later cases. onOpen runs after onCreate or onUpgrade on each open and turns
 * on foreign keys for writable connections. The migration helpers share no fields;
 * migrateUserConfig passes the old device id to migrateGlucoseData through its return value, so
 * the two must run in that order.
 */
package air.SmartLog.android.database;

import air.SmartLog.android.datatypes.GlucoseDataEx;
import air.SmartLog.android.datatypes.UserConfig;
import air.SmartLog.android.util.Util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Holds no state of its own beyond what SQLiteOpenHelper keeps; the file is only created or
 * upgraded when a caller first asks for a readable or writable database, and that is when onCreate
 * or onUpgrade runs.
 */
public class DBHelper extends SQLiteOpenHelper {

	/**
	 * File name under the app's database directory; with a different name SQLiteOpenHelper finds
	 * no schema version, so onCreate runs again on an empty file.
	 */
	public static final String DATABASE_NAME = "smartlog.db";
	
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade with
	 * the stored value as oldVersion; for example, a file at 9 enters case 9. If this rose to 13
	 * with no case 12 added, installs at 12 would reach default and get no changes. A stored
	 * version above this value goes to SQLiteOpenHelper's default onDowngrade, which throws.
	 */
	public static final int DATABASE_VERSION = 12;

	/**
	 * Absolute path of the older database, read only by migrateDatabase; the file is checked with
	 * File.exists and opened read-only, so nothing here writes to it.
	 */
	private static final String OLD_DATABASE = "/data/data/air.SmartLog.android/SmartLog.android/Local Store/DB/smartlog_android.sqlite";

	public DBHelper(Context context) {
		// The null passes no CursorFactory, so queries get the platform's default cursors.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

	}

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // A read-only connection is skipped and keeps SQLite's default with foreign keys off.
        if (!db.isReadOnly()) {
            // enable constraints
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }
	
	/**
	 * Runs once, when the file has no schema version yet. The order matters: all tables first,
	 * then the single seed row of user_config, then the migration, because migrateUserConfig
	 * updates that existing row instead of inserting one and would change nothing if the seed
	 * insert had not run.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
        Util.log("DBHelper.onCreate(): " + db.getPath());
		// One builder serves every CREATE statement; setLength(0) before each one empties it so
		// text from the previous statement is not carried into the next. On the fresh builder the
		// first call has no effect.
		StringBuilder	sb = new StringBuilder();
		sb.setLength(0);
		// user_config: weight_unit and blood_pressure_unit are not null, so every insert must give
		// both, as the seed row below does. The ketone, GKI and weight targets default to -1, the
		// same value the code writes explicitly when no target is set.
		sb.append("CREATE TABLE ")
			.append("user_config").append(" (")
			.append("idx").append(" integer primary key autoincrement,")
			.append("family_name").append(" text null,")
			.append("name").append(" text null,")
			.append("birthday").append(" integer null,")
			.append("gender").append(" text null,")
			.append("glucose_unit").append(" text,")
			.append("weight_unit").append(" text not null,")
			.append("blood_pressure_unit").append(" text not null,")
			.append("target_glucose_h").append(" integer,")
			.append("target_glucose_l").append(" integer,")
			.append("glucose_l").append(" integer,")
			.append("target_ketone").append(" real default -1,")
			.append("target_gki").append(" real default -1,")
			.append("target_weight").append(" real default -1")
			.append(");");
		db.execSQL(sb.toString());
		
		sb.setLength(0);
		// agreement: the composite key (version, type, language, country) allows one row per
		// document version and type for each language and country; for example, version 3 of one
		// type stored for language "en" and for "ko" makes two rows, while inserting either pair
		// again fails. idx is a plain integer column here, not part of the key.
		sb.append("CREATE TABLE ")
			.append("agreement").append(" (")
			.append("idx").append(" integer,")
			.append("version").append(" integer not null,")
			.append("language").append(" text not null,")
			.append("country").append(" text not null,")
			.append("mcc").append(" text,")
			.append("type").append(" text not null,")
			.append("title").append(" text,")
			.append("body").append(" text,")
			.append("confirm").append(" text,")
			.append("required").append(" text,")
			.append("agree_type").append(" text,")
			.append("service_code").append(" text,")
			.append("effective_date").append(" text not null,")
			.append("agree").append(" integer not null,")
			.append("agreement_date_time").append(" text,")
			.append("sync_flag").append(" integer,")
			.append("new").append(" integer,")
			.append("primary key (")
				.append("version").append(", ")
				.append("type").append(", ")
				.append("language").append(", ")
				.append("country").append("))")
			.append(";");
		db.execSQL(sb.toString());
		
		sb.setLength(0);
		// notice: idx is an integer primary key, so SQLite uses it as the rowid and assigns a
		// value when an insert leaves it out. mcc is not null here, unlike the nullable mcc of
		// agreement.
		sb.append("CREATE TABLE ")
			.append("notice").append(" (")
			.append("idx").append(" integer primary key,")
			.append("version").append(" integer not null,")
			.append("language").append(" text not null,")
			.append("country").append(" text not null,")
			.append("mcc").append(" text not null,")
			.append("type").append(" text not null,")
			.append("title").append(" text,")
			.append("body").append(" text,")
			.append("agree").append(" integer not null")
			.append(");");
		db.execSQL(sb.toString());
		
		sb.setLength(0);
		// device: serial is the key, so each device appears at most once. createdate defaults to
		// current_timestamp, which SQLite stores as text of the form YYYY-MM-DD HH:MM:SS even
		// though the column is declared integer; migrateGlucoseData inserts only serial and relies
		// on this default.
		sb.append("CREATE TABLE ")
			.append("device").append(" (")
			.append("serial").append(" text primary key,")
			.append("createdate").append(" integer not null default current_timestamp,")
			.append("product_id").append(" text,")
			.append("address").append(" text,")
			.append("type").append(" text")
			.append(");");
		db.execSQL(sb.toString());

		sb.setLength(0);
		// supported_device: keyed on (id, type, mcc), so one product id may appear once for each
		// type and mcc value. SQLite allows NULL in a primary key that is not an integer rowid and
		// treats NULLs as distinct, so rows whose mcc is null never collide on the key.
		sb.append("CREATE TABLE ")
			.append("supported_device").append(" (")
			.append("id").append(" text not null,")
			.append("serial_prefix").append(" text,")
			.append("type").append(" text not null,")
			.append("name").append(" text,")
			.append("maker").append(" text,")
			.append("maker_site").append(" text,")
			.append("product_img").append(" blob,")
			.append("product_img_thumb").append(" blob,")
			.append("is_cable").append(" integer,")
			.append("is_nfc").append(" integer,")
			.append("is_ble").append(" integer,")
			.append("is_iot").append(" integer,")
			.append("version").append(" integer,")
			.append("deleted").append(" integer,")
			.append("ble_type").append(" integer,")
			.append("sort_order").append(" integer,")
			.append("mcc").append(" text,")
			.append("primary key (")
				.append("id").append(", ")
				.append("type").append(", ")
				.append("mcc").append("))")
			.append(";");
		db.execSQL(sb.toString());

		sb.setLength(0);
		// glucose_data: the constraint idx_serial_createdate allows one row per (device_id,
		// createdate) pair, so inserting a second reading from the same device with the same
		// createdate fails. seq_number, createdate, glucose_data and manual must be supplied; the
		// ketone and GKI columns default to -1 and flag_deleted, flag_cs, flag_meal, flag_hilow,
		// flag_fasting and flag_nomark default to 0.
		sb.append("CREATE TABLE ")
			.append("glucose_data").append(" (")
			.append("idx").append(" integer primary key autoincrement,")
			.append("device_id").append(" text not null,")
			.append("device_id_bp").append(" text,")
			.append("device_id_from").append(" text,")
			.append("seq_number").append(" integer not null,")
			.append("createdate").append(" integer not null,")
			.append("createdate_iso8601").append(" text,")
			.append("flag_deleted").append(" integer default 0,")
			.append("update_at").append(" text,")
			.append("mendor_update_at").append(" text,")
			.append("smartlog_update_at").append(" text,")
			.append("glucose_data").append(" integer not null,")
			.append("ketone_data").append(" real default -1,")
			.append("gki").append(" real default -1,")
			.append("gki_glucose").append(" integer default -1,")
			.append("gki_ketone").append(" real default -1,")
			.append("flag_cs").append(" integer not null default 0,")
			.append("flag_meal").append(" integer not null default 0,")
			.append("flag_hilow").append(" integer not null default 0,")
			.append("flag_fasting").append(" integer not null default 0,")
			.append("flag_nomark").append(" integer default 0,")
			.append("flag_ext1").append(" integer,")
			.append("flag_ext2").append(" integer,")
			.append("manual").append(" text not null,")
			.append("event").append(" integer,")
			.append("event_name").append(" text,")
			.append("insulin_type").append(" integer,")
			.append("insulin_type_name").append(" text,")
			.append("insulin_amount").append(" real,")
			.append("insulin_type2").append(" integer,")
			.append("insulin_type2_name").append(" text,")
			.append("insulin2_amount").append(" real,")
			.append("medicine").append(" int,")
			.append("medicine_name").append(" text,")
			.append("weight").append(" real,")
			.append("bp_low").append(" integer,")
			.append("bp_hi").append(" integer,")
			.append("photo").append(" blob,")
			.append("exercise").append(" integer,")
			.append("exercise_name").append(" text,")
			.append("memo").append(" text,")
			.append("carb").append(" integer,")
			.append("exercise_time").append(" integer,")
			.append("timeoffset_time").append(" integer,")
			.append("CONSTRAINT ").append("idx_serial_createdate")
				.append(" UNIQUE(")
				.append("device_id").append(", ")
				.append("createdate").append("))")
			.append(";");
		db.execSQL(sb.toString());

		sb.setLength(0);
		// push_message: receivedate defaults to the insertion time, while createdate and friend_id
		// must be supplied by the caller.
		sb.append("CREATE TABLE ")
			.append("push_message").append(" (")
			.append("idx").append(" integer primary key autoincrement,")
			.append("receivedate").append(" integer not null default current_timestamp,")
			.append("createdate").append(" integer not null,")
			.append("friend_id").append(" text not null,")
			.append("friend_name").append(" text,")
			.append("glucose_data").append(" text,")
			.append("message").append(" text")
			.append(");");
		db.execSQL(sb.toString());

		sb.setLength(0);
		// sms_contact: telno is the key, so each number holds exactly one name and inserting a
		// known number again fails.
		sb.append("CREATE TABLE ")
			.append("sms_contact").append(" (")
			.append("telno").append(" text primary key, ")
			.append("name").append(" text not null")
			.append(");");
		db.execSQL(sb.toString());

		sb.setLength(0);
		// clinic_upload: keyed on (ip, port, id), so the same account on another server or port is
		// a separate row; last_upload_time stays null until something writes it.
		sb.append("CREATE TABLE ")
			.append("clinic_upload").append(" (")
			.append("ip").append(" text not null,")
			.append("port").append(" text not null,")
			.append("id").append(" text not null,")
			.append("pw").append(" text not null,")
			.append("last_upload_time").append(" integer,")
			.append("primary key (")
				.append("ip").append(", ")
				.append("port").append(", ")
				.append("id").append("))")
			.append(";");
		db.execSQL(sb.toString());

		// Seed values for the single user_config row. The glucose unit comes from the device's
		// default language at install time only; for example, language "zh", "es" or "pl" gives
		// "mmol/L", and "en" gives "mg/dL". A later change of locale does not touch the stored
		// row.
		ContentValues values = new ContentValues();
		String lang = Locale.getDefault().getLanguage();
		if("zh".equals(lang)||"es".equals(lang)||"pl".equals(lang)){
			values.put("glucose_unit", "mmol/L");
		}else{
			values.put("glucose_unit", "mg/dL");
		}
		values.put("weight_unit", "kg");
		values.put("blood_pressure_unit", "mmHg");
		// The numbers 80, 180 and 70 are stored as they are whatever unit was chosen above, so an
		// install that picks "mmol/L" still stores 80 and 180.
		values.put("target_glucose_l", 80);
		values.put("target_glucose_h", 180);
		values.put("glucose_l", 70);
		// -1 for ketone, GKI and weight matches the column defaults and marks these targets as
		// unset.
		values.put("target_ketone", -1);
		values.put("target_gki", -1);
		values.put("target_weight", -1);
		// insertOrThrow is not caught here, so a failure leaves onCreate before the migration
		// runs.
		db.insertOrThrow("user_config", null, values);

		// Runs last because migrateUserConfig updates the row inserted just above.
		migrateDatabase(db);
	}
	
	/**
	 * 以前利用么sqlite数据库，做了一次数据迁徙
	 */
	private void migrateDatabase(SQLiteDatabase db){
		// The whole migration sits in one try, so any exception, including failure to open the old
		// file, is only logged and onCreate finishes with the seed values and no migrated
		// readings.
		Util.log("DBHelper.migrateDatabase()");
		try{
			File file = new File(OLD_DATABASE);
			// With no old file nothing is migrated; openDatabase throws rather than returning null
			// when a present file cannot be opened, and that lands in the catch below.
			if(file.exists()){
				SQLiteDatabase detaDB = SQLiteDatabase.openDatabase(OLD_DATABASE, null, SQLiteDatabase.OPEN_READONLY);
				if(detaDB!=null){
					// User settings are migrated first because they yield the device id under
					// which the readings are then stored; a null result makes migrateGlucoseData
					// fall back to "default".
					String device_id = migrateUserConfig(db, detaDB);
					migrateGlucoseData(db, detaDB, device_id);
				}
			}
		}catch(Exception e){
			Util.log(e.getMessage());
		}
	}

	/**
	 * Starts from a UserConfig filled with defaults (mg/dL, lbs, mmHg, 80, 180, 70 and -1 for the
	 * other targets), overlays values read from the old USER and SETTING tables, and writes the
	 * result over the existing user_config row. Each query has its own try, so a failure in one
	 * keeps whatever the other copied. Returns the old device_id, or null when USER has no row or
	 * its read fails before reaching that column.
	 */
	private String migrateUserConfig(SQLiteDatabase db,SQLiteDatabase oldDB){
		Util.log("DBHelper.migrateUserConfig()");
		UserConfig config = new UserConfig();
		config.setGlucoseUnit("mg/dL");
		config.setWeightUnit("lbs");
		config.setBloodUnit("mmHg");
		
		config._target_glucose_l = 80;
		config._target_glucose_h = 180;
		config._glucose_l = 70;
		config._target_ketone = -1;
		config._target_gki = -1;
		config._target_weight = -1;
		
		String device_id = null;
		Cursor cur = null;
		try{
			// LIMIT 1 copies only the first user; any other rows in the old USER table are
			// ignored.
			cur = oldDB.rawQuery("SELECT user_name, birthday, sex, device_id FROM USER LIMIT 1 ", null);
			if(cur!=null && cur.moveToNext()){
				// The fields are assigned in order, so if one getter throws, those already
				// assigned stay set and the rest keep their defaults; for example, a throw on the
				// birthday step keeps name and gender but leaves device_id null, and the readings
				// then go under "default".
				config._name = cur.getString(cur.getColumnIndex("user_name"));
				config._gender = cur.getString(cur.getColumnIndex("sex"));
				// The old birthday is text in the "yyyy/MM/dd" pattern and is turned into
				// milliseconds by Util.getTimeMillis before it goes into the integer birthday
				// column.
				config._birthday = Util.getTimeMillis(cur.getString(cur.getColumnIndex("birthday")), "yyyy/MM/dd");
				device_id = cur.getString(cur.getColumnIndex("device_id"));
			}
		}catch(Exception e){
			Util.log(e.getMessage());
		}finally{
			if(cur!=null){
				cur.close();
			}
		}

		// Resetting cur after the first finally means the second finally closes only the cursor
		// opened by the SETTING query.
		cur = null;
		try{
			// hypoglycemia becomes the low target and hyperglycemia the high target. _glucose_l is
			// never read from the old file, so it always stays at 70.
			cur = oldDB.rawQuery("SELECT glucose_unit, hypoglycemia, hyperglycemia FROM SETTING LIMIT 1 ", null);
			if(cur!=null && cur.moveToNext()){
				config.setGlucoseUnit(cur.getString(cur.getColumnIndex("glucose_unit")));
				config._target_glucose_l = cur.getInt(cur.getColumnIndex("hypoglycemia"));
				config._target_glucose_h = cur.getInt(cur.getColumnIndex("hyperglycemia"));
				// These assignments run in order after the unit and the two glucose targets, so if
				// one of them throws, the catch keeps the values already copied and the remaining
				// fields keep -1.
				config._target_ketone= cur.getDouble(cur.getColumnIndex("target_ketone"));
				config._target_gki= cur.getDouble(cur.getColumnIndex("target_gki"));
				config._target_weight= cur.getDouble(cur.getColumnIndex("target_weight"));
			}
		}catch(Exception e){
			Util.log(e.getMessage());
		}finally{
			if(cur!=null){
				cur.close();
			}
		}
		
		// The ContentValues are built from whatever the two reads left in config, so the update
		// runs even when both queries failed and then writes the defaults set at the top.
		ContentValues values = new ContentValues();
		try{
			values.put("name", config._name);
			values.put("gender", config._gender);
			values.put("birthday", config._birthday);
			values.put("glucose_unit", config._s_glucose_unit);
			// weight_unit is written as the literal "lbs" rather than taken from config, which
			// overrides the "kg" set by onCreate.
			values.put("weight_unit", "lbs");
			values.put("blood_pressure_unit", "mmHg");
			values.put("target_glucose_l", config._target_glucose_l);
			values.put("target_glucose_h", config._target_glucose_h);
			values.put("glucose_l", config._glucose_l);
			values.put("target_ketone", config._target_ketone);
			values.put("target_gki", config._target_gki);
			values.put("target_weight", config._target_weight);
			// A null where clause updates every row, which here is the single seed row from
			// onCreate; a failure is logged and device_id is still returned.
			db.update("user_config", values, null, null);
		}catch(Exception e){
			Util.log(e.getMessage());
		}
		return device_id;
	}
	
	/**
	 * Works in two phases: it reads every old reading into memory, then inserts them one at a time
	 * under a single device serial. The old cursor is closed before any write, and each insert has
	 * its own try, so one bad row skips only itself.
	 */
	private void migrateGlucoseData(SQLiteDatabase db, SQLiteDatabase oldDB, String device_id){
		Util.log("DBHelper.migrateGlucoseData()");
		ArrayList<GlucoseDataEx> glucoseDataList = new ArrayList<GlucoseDataEx>();
		Cursor cur = null;
		try{
			// Ordering by the time text follows time order for zero-padded text in the parsed
			// pattern, so rows are inserted oldest first and the autoincrement idx grows with
			// time.
			cur = oldDB.rawQuery("SELECT glucose_data,time,manual,week_of_day,memo,exercise,meal,insulin_type,insulin_amount FROM GLUCOSE_DATA ORDER BY time", null);
			if(cur!=null){
				while(cur.moveToNext()){
					GlucoseDataEx glucoseDataEx = new GlucoseDataEx();
					// The old table has no sequence numbers, so every migrated row gets 1;
					// uniqueness comes from (device_id, createdate) instead.
					glucoseDataEx._seq_number = 1;
					glucoseDataEx._glucose_data = cur.getInt(cur.getColumnIndex("glucose_data"));
					// The old time text in "yyyy-MM-dd HH:mm:ss" becomes milliseconds, so two old
					// rows in the same second map to the same createdate.
					glucoseDataEx._createdate = Util.getTimeMillis(cur.getString(cur.getColumnIndex("time")), "yyyy-MM-dd HH:mm:ss");
					glucoseDataEx._flag_cs = 0;
					glucoseDataEx._flag_ketone = 0;
					// Only the meal flag comes from the old data; the other flags and the time
					// offset are fixed at 0.
					glucoseDataEx._flag_meal = cur.getInt(cur.getColumnIndex("meal"));
					glucoseDataEx._flag_hilow = 0;
					glucoseDataEx._flag_fasting = 0;
					glucoseDataEx._flag_nomark = 0;
					glucoseDataEx._timeoffset_time = 0;
					glucoseDataEx._manual = cur.getString(cur.getColumnIndex("manual"));
					// The old insulin_type and exercise values are stored as names only; the
					// numeric insulin_type and exercise columns of the new row stay null.
					glucoseDataEx._insulin_type1_name = cur.getString(cur.getColumnIndex("insulin_type"));
					glucoseDataEx._insulin1_amount = cur.getFloat(cur.getColumnIndex("insulin_amount"));
					glucoseDataEx._exercise_name = cur.getString(cur.getColumnIndex("exercise"));
					glucoseDataEx._memo = cur.getString(cur.getColumnIndex("memo"));
					
					// The catch sits outside the loop, so rows read before a failure stay in the
					// list and are still inserted below.
					glucoseDataList.add(glucoseDataEx);
				}
			}
		}catch(Exception e){
			Util.log(e.getMessage());
		}finally{
			if(cur!=null){
				cur.close();
			}
		}
		
		// With no readings nothing is written, not even the device row.
		if(glucoseDataList.size()>0){
			// Null or empty ids both become "default"; for example, an old USER row with device_id
			// "" stores every reading under serial "default".
			if(device_id==null||device_id.length()<=0){
				device_id = "default";
			}
			
			// Only serial is given, so createdate takes its current_timestamp default and the
			// other device columns stay null. If the serial already exists the insert throws, the
			// error is logged and the readings are still inserted.
			ContentValues values = new ContentValues();
			try{
				values.put("serial", device_id);
				db.insertOrThrow("device", null, values);
			}catch(Exception e){
				Util.log(e.getMessage());
			}
			
			// The loop runs over the list in its read order, which is the time order from the
			// query.
			for(int i=0; i<glucoseDataList.size(); i++){
				GlucoseDataEx glucoseDataEx = glucoseDataList.get(i);
				// Each row has its own try, so a failed insert skips only that reading; for
				// example, two old readings in the same second share device_id and createdate, so
				// the second one breaks idx_serial_createdate and is dropped.
				try{
					values = new ContentValues();
					values.put("device_id", device_id);
					values.put("seq_number", glucoseDataEx._seq_number);
					values.put("glucose_data", glucoseDataEx._glucose_data);
					values.put("createdate", glucoseDataEx._createdate);
					values.put("manual", glucoseDataEx._manual);
					values.put("flag_cs", glucoseDataEx._flag_cs);
					// _flag_ketone, always 0 here, is stored in flag_ext1.
					values.put("flag_ext1", glucoseDataEx._flag_ketone);
					values.put("flag_meal", glucoseDataEx._flag_meal);
					values.put("flag_hilow", glucoseDataEx._flag_hilow);
					values.put("flag_fasting", glucoseDataEx._flag_fasting);
					values.put("flag_nomark", glucoseDataEx._flag_nomark);
					values.put("insulin_type_name", glucoseDataEx._insulin_type1_name);
					values.put("insulin_amount", glucoseDataEx._insulin1_amount);
					values.put("exercise_name", glucoseDataEx._exercise_name);
					values.put("memo", glucoseDataEx._memo);
					values.put("timeoffset_time", glucoseDataEx._timeoffset_time);
					
					// Columns not put take their defaults: ketone_data, gki, gki_glucose and
					// gki_ketone become -1, flag_deleted becomes 0, and createdate_iso8601 and the
					// update_at columns stay null.
					db.insertOrThrow("glucose_data", null, values);
				}catch(Exception e){
					Util.log(e.getMessage());
				}
			}
		}
	}

	/**
	 * Called with the stored version as oldVersion; newVersion is never read. Exactly one case
	 * runs, and each ends in break except case 11, which falls into default's break with the same
	 * effect. Every case wraps its statements in a transaction: a statement that throws skips
	 * setTransactionSuccessful, so endTransaction does not commit that case's statements, and
	 * since the exception is only logged, onUpgrade still returns normally.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The cases shrink as the version rises: each later case drops the leading steps that the
		// earlier layout lacked, so case 11 holds only the columns new in version 12.
		switch(oldVersion)
		{
		// Version 1 gets the full list: eleven glucose_data columns, a first agreement table,
		// later device and agreement columns, clinic_upload, a rebuilt supported_device, and the
		// ketone, GKI and weight columns.
		case 1: 
			try {
				db.beginTransaction();
				db.execSQL("ALTER TABLE glucose_data add carb integer");
				db.execSQL("ALTER TABLE glucose_data add exercise_time integer");
				db.execSQL("ALTER TABLE glucose_data add timeoffset_time integer");
				db.execSQL("ALTER TABLE glucose_data add insulin_type2 integer");
				db.execSQL("ALTER TABLE glucose_data add insulin_type2_name text");
				db.execSQL("ALTER TABLE glucose_data add insulin2_amount real");
				db.execSQL("ALTER TABLE glucose_data add mendor_update_at text");
				db.execSQL("ALTER TABLE glucose_data add smartlog_update_at text");
				db.execSQL("ALTER TABLE glucose_data add update_at text");
				// Added without a default, so rows that existed before the upgrade read null in
				// flag_deleted, while rows on a fresh install start at 0.
				db.execSQL("ALTER TABLE glucose_data add flag_deleted integer");
				db.execSQL("ALTER TABLE glucose_data add createdate_iso8601 text");
		
				// The agreement created here has 9 columns; the eight ALTERs further down add mcc,
				// required, agree_type, service_code, idx, agreement_date_time, sync_flag and new,
				// giving the same 17 columns as onCreate in a different order.
				StringBuilder	sb = new StringBuilder();
				sb.setLength(0);
				sb.append("CREATE TABLE ")
					.append("agreement").append(" (")
					.append("version").append(" integer not null,")
					.append("language").append(" text not null,")
					.append("country").append(" text not null,")
					.append("type").append(" text not null,")
					.append("title").append(" text,")
					.append("body").append(" text,")
					.append("confirm").append(" text,")
					.append("effective_date").append(" text not null,")
					.append("agree").append(" integer not null,")
					.append("primary key (")
						.append("version").append(", ")
						.append("type").append(", ")
						.append("language").append(", ")
						.append("country").append(") )")
					.append(";");
				db.execSQL(sb.toString());
				
				db.execSQL("ALTER TABLE device add type text");
				db.execSQL("ALTER TABLE device add product_id text");
				db.execSQL("ALTER TABLE glucose_data add device_id_bp text");
				
				sb.setLength(0);
				sb.append("CREATE TABLE ")
					.append("notice").append(" (")
					.append("idx").append(" integer primary key,")
					.append("version").append(" integer not null,")
					.append("language").append(" text not null,")
					.append("country").append(" text not null,")
					.append("mcc").append(" text not null,")
					.append("type").append(" text not null,")
					.append("title").append(" text,")
					.append("body").append(" text,")
					.append("agree").append(" integer not null")
					.append(");");
				db.execSQL(sb.toString());
				
				db.execSQL("ALTER TABLE agreement add mcc text");
				db.execSQL("ALTER TABLE device add address text");
				// The nested try lets the case go on when these ALTERs fail, for example when
				// supported_device is missing or already has the column; a throw on sort_order
				// also skips the is_iot line. The table is dropped and rebuilt below either way.
				try {
					db.execSQL("ALTER TABLE supported_device add sort_order integer");

					db.execSQL("ALTER TABLE supported_device add is_iot integer");
				} catch (Exception e) {
					Util.log(e.getMessage());
				}
                db.execSQL("ALTER TABLE agreement add required text");
                db.execSQL("ALTER TABLE agreement add agree_type text");
                db.execSQL("ALTER TABLE agreement add service_code text");
                db.execSQL("ALTER TABLE agreement add idx integer");
                db.execSQL("ALTER TABLE agreement add agreement_date_time text");
                db.execSQL("ALTER TABLE agreement add sync_flag integer");
				db.execSQL("ALTER TABLE agreement add new integer");
				
				// A plain CREATE TABLE with no IF NOT EXISTS, so it only succeeds when
				// clinic_upload does not exist yet at this version; otherwise the case's
				// statements are not committed.
				db.execSQL("CREATE TABLE clinic_upload (ip text not null,port text not null,id text not null,pw text not null,last_upload_time integer,primary key (ip, port, id));");

				// Dropping and recreating supported_device loses its rows on every path that
				// reaches these lines and leaves the table with the same layout and key as
				// onCreate.
				db.execSQL("DROP TABLE IF EXISTS supported_device");
				db.execSQL("CREATE TABLE supported_device (id text not null,serial_prefix text,type text not null,name text,maker text,maker_site text,product_img blob,product_img_thumb blob,is_cable integer,is_nfc integer,is_ble integer,is_iot integer,version integer,deleted integer,ble_type integer,sort_order integer,mcc text,primary key (id, type, mcc));");

				// ALTER with default -1 makes rows that existed before read -1 in the new columns,
				// the same as rows on a fresh install.
				db.execSQL("ALTER TABLE user_config add target_ketone real default -1");
				db.execSQL("ALTER TABLE user_config add target_gki real default -1");
				db.execSQL("ALTER TABLE user_config add target_weight real default -1");
				
				// The same five glucose_data columns close every case from 1 to 11, so each path
				// ends with the version 12 reading layout.
				db.execSQL("ALTER TABLE glucose_data add ketone_data real default -1");
				db.execSQL("ALTER TABLE glucose_data add gki real default -1");
				db.execSQL("ALTER TABLE glucose_data add gki_glucose integer default -1");
				db.execSQL("ALTER TABLE glucose_data add gki_ketone real default -1");
				db.execSQL("ALTER TABLE glucose_data add device_id_from text");
				
				db.setTransactionSuccessful();
			} catch (Exception e) {
				Util.log(e.getMessage());
			} finally {
				db.endTransaction();				
			}
			break;
			
		// Same as case 1 without carb and exercise_time. It also creates supported_device with the
		// full column list before the nested ALTERs.
		case 2:
			try {
				db.beginTransaction();
				db.execSQL("ALTER TABLE glucose_data add timeoffset_time integer");
				db.execSQL("ALTER TABLE glucose_data add insulin_type2 integer");
				db.execSQL("ALTER TABLE glucose_data add insulin_type2_name text");
				db.execSQL("ALTER TABLE glucose_data add insulin2_amount real");
				db.execSQL("ALTER TABLE glucose_data add mendor_update_at text");
				db.execSQL("ALTER TABLE glucose_data add smartlog_update_at text");
				db.execSQL("ALTER TABLE glucose_data add update_at text");
				db.execSQL("ALTER TABLE glucose_data add flag_deleted integer");
				db.execSQL("ALTER TABLE glucose_data add createdate_iso8601 text");

				StringBuilder	sb = new StringBuilder();
				sb.setLength(0);
				sb.append("CREATE TABLE ")
					.append("agreement").append(" (")
					.append("version").append(" integer not null,")
					.append("language").append(" text not null,")
					.append("country").append(" text not null,")
					.append("type").append(" text not null,")
					.append("title").append(" text,")
					.append("body").append(" text,")
					.append("confirm").append(" text,")
					.append("effective_date").append(" text not null,")
					.append("agree").append(" integer not null,")
					.append("primary key (")
						.append("version").append(", ")
						.append("type").append(", ")
						.append("language").append(", ")
						.append("country").append(") )")
					.append(";");
				db.execSQL(sb.toString());
				
				db.execSQL("ALTER TABLE device add type text");
				db.execSQL("ALTER TABLE device add product_id text");
				db.execSQL("ALTER TABLE glucose_data add device_id_bp text");
		
				// This supported_device already has sort_order and is_iot, so the first nested
				// ALTER below throws and the catch skips both; the DROP and CREATE further down
				// rebuild the table anyway.
				sb.setLength(0);
				sb.append("CREATE TABLE ")
					.append("supported_device").append(" (")
					.append("id").append(" text not null,")
					.append("serial_prefix").append(" text,")
					.append("type").append(" text not null,")
					.append("name").append(" text,")
					.append("maker").append(" text,")
					.append("maker_site").append(" text,")
					.append("product_img").append(" blob,")
					.append("product_img_thumb").append(" blob,")
					.append("is_cable").append(" integer,")
					.append("is_nfc").append(" integer,")
					.append("is_ble").append(" integer,")
					.append("is_iot").append(" integer,")
					.append("version").append(" integer,")
					.append("deleted").append(" integer,")
					.append("ble_type").append(" integer,")
					.append("sort_order").append(" integer,")
					.append("mcc").append(" text,")
					.append("primary key (")
						.append("id").append(", ")
						.append("type").append(", ")
						.append("mcc").append("))")
					.append(";");
				db.execSQL(sb.toString());

				sb.setLength(0);
				sb.append("CREATE TABLE ")
					.append("notice").append(" (")
					.append("idx").append(" integer primary key,")
					.append("version").append(" integer not null,")
					.append("language").append(" text not null,")
					.append("country").append(" text not null,")
					.append("mcc").append(" text not null,")
					.append("type").append(" text not null,")
					.append("title").append(" text,")
					.append("body").append(" text,")
					.append("agree").append(" integer not null")
					.append(");");
				db.execSQL(sb.toString());

				db.execSQL("ALTER TABLE agreement add mcc text");
				db.execSQL("ALTER TABLE device add address text");
				try {
					db.execSQL("ALTER TABLE supported_device add sort_order integer");

					db.execSQL("ALTER TABLE supported_device add is_iot integer");
				} catch (Exception e) {
					Util.log(e.getMessage());
				}
                db.execSQL("ALTER TABLE agreement add required text");
                db.execSQL("ALTER TABLE agreement add agree_type text");
                db.execSQL("ALTER TABLE agreement add service_code text");
                db.execSQL("ALTER TABLE agreement add idx integer");
                db.execSQL("ALTER TABLE agreement add agreement_date_time text");
                db.execSQL("ALTER TABLE agreement add sync_flag integer");
				db.execSQL("ALTER TABLE agreement add new integer");
				
				db.execSQL("CREATE TABLE clinic_upload (ip text not null,port text not null,id text not null,pw text not null,last_upload_time integer,primary key (ip, port, id));");

				db.execSQL("DROP TABLE IF EXISTS supported_device");
				db.execSQL("CREATE TABLE supported_device (id text not null,serial_prefix text,type text not null,name text,maker text,maker_site text,product_img blob,product_img_thumb blob,is_cable integer,is_nfc integer,is_ble integer,is_iot integer,version integer,deleted integer,ble_type integer,sort_order integer,mcc text,primary key (id, type, mcc));");

				db.execSQL("ALTER TABLE user_config add target_ketone real default -1");
				db.execSQL("ALTER TABLE user_config add target_gki real default -1");
				db.execSQL("ALTER TABLE user_config add target_weight real default -1");
				
				db.execSQL("ALTER TABLE glucose_data add ketone_data real default -1");
				db.execSQL("ALTER TABLE glucose_data add gki real default -1");
				db.execSQL("ALTER TABLE glucose_data add gki_glucose integer default -1");
				db.execSQL("ALTER TABLE glucose_data add gki_ketone real default -1");
				db.execSQL("ALTER TABLE glucose_data add device_id_from text");
				
				db.setTransactionSuccessful();
			} catch (Exception e) {
				Util.log(e.getMessage());
			} finally {
				db.endTransaction();				
			}
			break;
		// Same as case 2 without timeoffset_time; the glucose_data ALTERs begin at insulin_type2.
		case 3:
			try {
				db.beginTransaction();
				db.execSQL("ALTER TABLE glucose_data add insulin_type2 integer");
				db.execSQL("ALTER TABLE glucose_data add insulin_type2_name text");
				db.execSQL("ALTER TABLE glucose_data add insulin2_amount real");
				db.execSQL("ALTER TABLE glucose_data add mendor_update_at text");
				db.execSQL("ALTER TABLE glucose_data add smartlog_update_at text");
				db.execSQL("ALTER TABLE glucose_data add update_at text");
				db.execSQL("ALTER TABLE glucose_data add flag_deleted integer");
				db.execSQL("ALTER TABLE glucose_data add createdate_iso8601 text");

				StringBuilder	sb = new StringBuilder();
				sb.setLength(0);
				sb.append("CREATE TABLE ")
					.append("agreement").append(" (")
					.append("version").append(" integer not null,")
					.append("language").append(" text not null,")
					.append("country").append(" text not null,")
					.append("type").append(" text not null,")
					.append("title").append(" text,")
					.append("body").append(" text,")
					.append("confirm").append(" text,")
					.append("effective_date").append(" text not null,")
					.append("agree").append(" integer not null,")
					.append("primary key (")
						.append("version").append(", ")
						.append("type").append(", ")
						.append("language").append(", ")
						.append("country").append(") )")
					.append(";");
				db.execSQL(sb.toString());
				
				db.execSQL("ALTER TABLE device add type text");
				db.execSQL("ALTER TABLE device add product_id text");
				db.execSQL("ALTER TABLE glucose_data add device_id_bp text");
		
				sb.setLength(0);
				sb.append("CREATE TABLE ")
					.append("supported_device").append(" (")
					.append("id").append(" text not null,")
					.append("serial_prefix").append(" text,")
					.append("type").append(" text not null,")
					.append("name").append(" text,")
					.append("maker").append(" text,")
					.append("maker_site").append(" text,")
					.append("product_img").append(" blob,")
					.append("product_img_thumb").append(" blob,")
					.append("is_cable").append(" integer,")
					.append("is_nfc").append(" integer,")
					.append("is_ble").append(" integer,")
					.append("is_iot").append(" integer,")
					.append("version").append(" integer,")
					.append("deleted").append(" integer,")
					.append("ble_type").append(" integer,")
					.append("sort_order").append(" integer,")
					.append("mcc").append(" text,")
					.append("primary key (")
						.append("id").append(", ")
						.append("type").append(", ")
						.append("mcc").append("))")
					.append(";");
				db.execSQL(sb.toString());

				sb.setLength(0);
				sb.append("CREATE TABLE ")
					.append("notice").append(" (")
					.append("idx").append(" integer primary key,")
					.append("version").append(" integer not null,")
					.append("language").append(" text not null,")
					.append("country").append(" text not null,")
					.append("mcc").append(" text not null,")
					.append("type").append(" text not null,")
					.append("title").append(" text,")
					.append("body").append(" text,")
					.append("agree").append(" integer not null")
					.append(");");
				db.execSQL(sb.toString());

				db.execSQL("ALTER TABLE agreement add mcc text");
				db.execSQL("ALTER TABLE device add address text");
				try {
					db.execSQL("ALTER TABLE supported_device add sort_order integer");

					db.execSQL("ALTER TABLE supported_device add is_iot integer");
				} catch (Exception e) {
					Util.log(e.getMessage());
				}
                db.execSQL("ALTER TABLE agreement add required text");
                db.execSQL("ALTER TABLE agreement add agree_type text");
                db.execSQL("ALTER TABLE agreement add service_code text");
                db.execSQL("ALTER TABLE agreement add idx integer");
                db.execSQL("ALTER TABLE agreement add agreement_date_time text");
                db.execSQL("ALTER TABLE agreement add sync_flag integer");
				db.execSQL("ALTER TABLE agreement add new integer");
				
				db.execSQL("CREATE TABLE clinic_upload (ip text not null,port text not null,id text not null,pw text not null,last_upload_time integer,primary key (ip, port, id));");

				db.execSQL("DROP TABLE IF EXISTS supported_device");
				db.execSQL("CREATE TABLE supported_device (id text not null,serial_prefix text,type text not null,name text,maker text,maker_site text,product_img blob,product_img_thumb blob,is_cable integer,is_nfc integer,is_ble integer,is_iot integer,version integer,deleted integer,ble_type integer,sort_order integer,mcc text,primary key (id, type, mcc));");

				db.execSQL("ALTER TABLE user_config add target_ketone real default -1");
				db.execSQL("ALTER TABLE user_config add target_gki real default -1");
				db.execSQL("ALTER TABLE user_config add target_weight real default -1");
				
				db.execSQL("ALTER TABLE glucose_data add ketone_data real default -1");
				db.execSQL("ALTER TABLE glucose_data add gki real default -1");
				db.execSQL("ALTER TABLE glucose_data add gki_glucose integer default -1");
				db.execSQL("ALTER TABLE glucose_data add gki_ketone real default -1");
				db.execSQL("ALTER TABLE glucose_data add device_id_from text");
				
				db.setTransactionSuccessful();
			} catch (Exception e) {
				Util.log(e.getMessage());
			} finally {
				db.endTransaction();				
			}
			break;
		// Runs the same statements as case 3.
		case 4:
			try {
				db.beginTransaction();
				db.execSQL("ALTER TABLE glucose_data add insulin_type2 integer");
				db.execSQL("ALTER TABLE glucose_data add insulin_type2_name text");
				db.execSQL("ALTER TABLE glucose_data add insulin2_amount real");
				db.execSQL("ALTER TABLE glucose_data add mendor_update_at text");
				db.execSQL("ALTER TABLE glucose_data add smartlog_update_at text");
				db.execSQL("ALTER TABLE glucose_data add update_at text");
				db.execSQL("ALTER TABLE glucose_data add flag_deleted integer");
				db.execSQL("ALTER TABLE glucose_data add createdate_iso8601 text");

				StringBuilder	sb = new StringBuilder();
				sb.setLength(0);
				sb.append("CREATE TABLE ")
					.append("agreement").append(" (")
					.append("version").append(" integer not null,")
					.append("language").append(" text not null,")
					.append("country").append(" text not null,")
					.append("type").append(" text not null,")
					.append("title").append(" text,")
					.append("body").append(" text,")
					.append("confirm").append(" text,")
					.append("effective_date").append(" text not null,")
					.append("agree").append(" integer not null,")
					.append("primary key (")
						.append("version").append(", ")
						.append("type").append(", ")
						.append("language").append(", ")
						.append("country").append(") )")
					.append(";");
				db.execSQL(sb.toString());
				
				db.execSQL("ALTER TABLE device add type text");
				db.execSQL("ALTER TABLE device add product_id text");
				db.execSQL("ALTER TABLE glucose_data add device_id_bp text");
		
				sb.setLength(0);
				sb.append("CREATE TABLE ")
					.append("supported_device").append(" (")
					.append("id").append(" text not null,")
					.append("serial_prefix").append(" text,")
					.append("type").append(" text not null,")
					.append("name").append(" text,")
					.append("maker").append(" text,")
					.append("maker_site").append(" text,")
					.append("product_img").append(" blob,")
					.append("product_img_thumb").append(" blob,")
					.append("is_cable").append(" integer,")
					.append("is_nfc").append(" integer,")
					.append("is_ble").append(" integer,")
					.append("is_iot").append(" integer,")
					.append("version").append(" integer,")
					.append("deleted").append(" integer,")
					.append("ble_type").append(" integer,")
					.append("sort_order").append(" integer,")
					.append("mcc").append(" text,")
					.append("primary key (")
						.append("id").append(", ")
						.append("type").append(", ")
						.append("mcc").append("))")
					.append(";");
				db.execSQL(sb.toString());

				sb.setLength(0);
				sb.append("CREATE TABLE ")
					.append("notice").append(" (")
					.append("idx").append(" integer primary key,")
					.append("version").append(" integer not null,")
					.append("language").append(" text not null,")
					.append("country").append(" text not null,")
					.append("mcc").append(" text not null,")
					.append("type").append(" text not null,")
					.append("title").append(" text,")
					.append("body").append(" text,")
					.append("agree").append(" integer not null")
					.append(");");
				db.execSQL(sb.toString());
				
				db.execSQL("ALTER TABLE agreement add mcc text");
				db.execSQL("ALTER TABLE device add address text");
				try {
					db.execSQL("ALTER TABLE supported_device add sort_order integer");

					db.execSQL("ALTER TABLE supported_device add is_iot integer");
				} catch (Exception e) {
					Util.log(e.getMessage());
				}
                db.execSQL("ALTER TABLE agreement add required text");
                db.execSQL("ALTER TABLE agreement add agree_type text");
                db.execSQL("ALTER TABLE agreement add service_code text");
                db.execSQL("ALTER TABLE agreement add idx integer");
                db.execSQL("ALTER TABLE agreement add agreement_date_time text");
                db.execSQL("ALTER TABLE agreement add sync_flag integer");
                db.execSQL("ALTER TABLE agreement add new integer");
				
				db.execSQL("CREATE TABLE clinic_upload (ip text not null,port text not null,id text not null,pw text not null,last_upload_time integer,primary key (ip, port, id));");

				db.execSQL("DROP TABLE IF EXISTS supported_device");
				db.execSQL("CREATE TABLE supported_device (id text not null,serial_prefix text,type text not null,name text,maker text,maker_site text,product_img blob,product_img_thumb blob,is_cable integer,is_nfc integer,is_ble integer,is_iot integer,version integer,deleted integer,ble_type integer,sort_order integer,mcc text,primary key (id, type, mcc));");

				db.execSQL("ALTER TABLE user_config add target_ketone real default -1");
				db.execSQL("ALTER TABLE user_config add target_gki real default -1");
				db.execSQL("ALTER TABLE user_config add target_weight real default -1");
				
				db.execSQL("ALTER TABLE glucose_data add ketone_data real default -1");
				db.execSQL("ALTER TABLE glucose_data add gki real default -1");
				db.execSQL("ALTER TABLE glucose_data add gki_glucose integer default -1");
				db.execSQL("ALTER TABLE glucose_data add gki_ketone real default -1");
				db.execSQL("ALTER TABLE glucose_data add device_id_from text");

				db.setTransactionSuccessful();
			} catch (Exception e) {
				Util.log(e.getMessage());
			} finally {
				db.endTransaction();				
			}
			break;
		// Starts at the device columns type and product_id; agreement is not created here, so the
		// agreement ALTERs further down need the table to exist already.
		case 5:
			try {
				db.beginTransaction();
				db.execSQL("ALTER TABLE device add type text");
				db.execSQL("ALTER TABLE device add product_id text");
				db.execSQL("ALTER TABLE glucose_data add device_id_bp text");
		
				StringBuilder	sb = new StringBuilder();
				sb.setLength(0);
				sb.append("CREATE TABLE ")
					.append("supported_device").append(" (")
					.append("id").append(" text not null,")
					.append("serial_prefix").append(" text,")
					.append("type").append(" text not null,")
					.append("name").append(" text,")
					.append("maker").append(" text,")
					.append("maker_site").append(" text,")
					.append("product_img").append(" blob,")
					.append("product_img_thumb").append(" blob,")
					.append("is_cable").append(" integer,")
					.append("is_nfc").append(" integer,")
					.append("is_ble").append(" integer,")
					.append("is_iot").append(" integer,")
					.append("version").append(" integer,")
					.append("deleted").append(" integer,")
					.append("ble_type").append(" integer,")
					.append("sort_order").append(" integer,")
					.append("mcc").append(" text,")
					.append("primary key (")
						.append("id").append(", ")
						.append("type").append(", ")
						.append("mcc").append("))")
					.append(";");
				db.execSQL(sb.toString());

				sb.setLength(0);
				sb.append("CREATE TABLE ")
					.append("notice").append(" (")
					.append("idx").append(" integer primary key,")
					.append("version").append(" integer not null,")
					.append("language").append(" text not null,")
					.append("country").append(" text not null,")
					.append("mcc").append(" text not null,")
					.append("type").append(" text not null,")
					.append("title").append(" text,")
					.append("body").append(" text,")
					.append("agree").append(" integer not null")
					.append(");");
				db.execSQL(sb.toString());

				db.execSQL("ALTER TABLE agreement add mcc text");
				db.execSQL("ALTER TABLE device add address text");
				try {
					db.execSQL("ALTER TABLE supported_device add sort_order integer");

					db.execSQL("ALTER TABLE supported_device add is_iot integer");
				} catch (Exception e) {
					Util.log(e.getMessage());
				}
                db.execSQL("ALTER TABLE agreement add required text");
                db.execSQL("ALTER TABLE agreement add agree_type text");
                db.execSQL("ALTER TABLE agreement add service_code text");
                db.execSQL("ALTER TABLE agreement add idx integer");
                db.execSQL("ALTER TABLE agreement add agreement_date_time text");
                db.execSQL("ALTER TABLE agreement add sync_flag integer");
				db.execSQL("ALTER TABLE agreement add new integer");
				
				db.execSQL("CREATE TABLE clinic_upload (ip text not null,port text not null,id text not null,pw text not null,last_upload_time integer,primary key (ip, port, id));");

				db.execSQL("DROP TABLE IF EXISTS supported_device");
				db.execSQL("CREATE TABLE supported_device (id text not null,serial_prefix text,type text not null,name text,maker text,maker_site text,product_img blob,product_img_thumb blob,is_cable integer,is_nfc integer,is_ble integer,is_iot integer,version integer,deleted integer,ble_type integer,sort_order integer,mcc text,primary key (id, type, mcc));");

				db.execSQL("ALTER TABLE user_config add target_ketone real default -1");
				db.execSQL("ALTER TABLE user_config add target_gki real default -1");
				db.execSQL("ALTER TABLE user_config add target_weight real default -1");
				
				db.execSQL("ALTER TABLE glucose_data add ketone_data real default -1");
				db.execSQL("ALTER TABLE glucose_data add gki real default -1");
				db.execSQL("ALTER TABLE glucose_data add gki_glucose integer default -1");
				db.execSQL("ALTER TABLE glucose_data add gki_ketone real default -1");
				db.execSQL("ALTER TABLE glucose_data add device_id_from text");

				db.setTransactionSuccessful();
			} catch (Exception e) {
				Util.log(e.getMessage());
			} finally {
				db.endTransaction();				
			}
			break;

		// Starts at device.address. Here the supported_device ALTERs are not in a nested try, so
		// an error on either one leaves the case's statements uncommitted.
		case 6:
			try {
				db.beginTransaction();
				db.execSQL("ALTER TABLE device add address text");
				db.execSQL("ALTER TABLE supported_device add sort_order integer");

				db.execSQL("ALTER TABLE supported_device add is_iot integer");
                db.execSQL("ALTER TABLE agreement add required text");
                db.execSQL("ALTER TABLE agreement add agree_type text");
                db.execSQL("ALTER TABLE agreement add service_code text");
                db.execSQL("ALTER TABLE agreement add idx integer");
                db.execSQL("ALTER TABLE agreement add agreement_date_time text");
                db.execSQL("ALTER TABLE agreement add sync_flag integer");
				db.execSQL("ALTER TABLE agreement add new integer");
				
				db.execSQL("CREATE TABLE clinic_upload (ip text not null,port text not null,id text not null,pw text not null,last_upload_time integer,primary key (ip, port, id));");

				db.execSQL("DROP TABLE IF EXISTS supported_device");
				db.execSQL("CREATE TABLE supported_device (id text not null,serial_prefix text,type text not null,name text,maker text,maker_site text,product_img blob,product_img_thumb blob,is_cable integer,is_nfc integer,is_ble integer,is_iot integer,version integer,deleted integer,ble_type integer,sort_order integer,mcc text,primary key (id, type, mcc));");

				db.execSQL("ALTER TABLE user_config add target_ketone real default -1");
				db.execSQL("ALTER TABLE user_config add target_gki real default -1");
				db.execSQL("ALTER TABLE user_config add target_weight real default -1");
				
				db.execSQL("ALTER TABLE glucose_data add ketone_data real default -1");
				db.execSQL("ALTER TABLE glucose_data add gki real default -1");
				db.execSQL("ALTER TABLE glucose_data add gki_glucose integer default -1");
				db.execSQL("ALTER TABLE glucose_data add gki_ketone real default -1");
				db.execSQL("ALTER TABLE glucose_data add device_id_from text");

				db.setTransactionSuccessful();
			} catch (Exception e) {
				Util.log(e.getMessage());
			} finally {
				db.endTransaction();				
			}
			break;
			
		// Starts at supported_device.sort_order, then adds the agreement columns and everything
		// after them.
		case 7:
			try {
				db.beginTransaction();
				db.execSQL("ALTER TABLE supported_device add sort_order integer");

				db.execSQL("ALTER TABLE supported_device add is_iot integer");
                db.execSQL("ALTER TABLE agreement add required text");
                db.execSQL("ALTER TABLE agreement add agree_type text");
                db.execSQL("ALTER TABLE agreement add service_code text");
                db.execSQL("ALTER TABLE agreement add idx integer");
                db.execSQL("ALTER TABLE agreement add agreement_date_time text");
                db.execSQL("ALTER TABLE agreement add sync_flag integer");
				db.execSQL("ALTER TABLE agreement add new integer");
				
				db.execSQL("CREATE TABLE clinic_upload (ip text not null,port text not null,id text not null,pw text not null,last_upload_time integer,primary key (ip, port, id));");

				db.execSQL("DROP TABLE IF EXISTS supported_device");
				db.execSQL("CREATE TABLE supported_device (id text not null,serial_prefix text,type text not null,name text,maker text,maker_site text,product_img blob,product_img_thumb blob,is_cable integer,is_nfc integer,is_ble integer,is_iot integer,version integer,deleted integer,ble_type integer,sort_order integer,mcc text,primary key (id, type, mcc));");

				db.execSQL("ALTER TABLE user_config add target_ketone real default -1");
				db.execSQL("ALTER TABLE user_config add target_gki real default -1");
				db.execSQL("ALTER TABLE user_config add target_weight real default -1");
				
				db.execSQL("ALTER TABLE glucose_data add ketone_data real default -1");
				db.execSQL("ALTER TABLE glucose_data add gki real default -1");
				db.execSQL("ALTER TABLE glucose_data add gki_glucose integer default -1");
				db.execSQL("ALTER TABLE glucose_data add gki_ketone real default -1");
				db.execSQL("ALTER TABLE glucose_data add device_id_from text");

				db.setTransactionSuccessful();
			} catch (Exception e) {
				Util.log(e.getMessage());
			} finally {
				db.endTransaction();				
			}
			break;

		// Starts at supported_device.is_iot; sort_order is not added again.
		case 8:
			try {
				db.beginTransaction();
				db.execSQL("ALTER TABLE supported_device add is_iot integer");
                db.execSQL("ALTER TABLE agreement add required text");
                db.execSQL("ALTER TABLE agreement add agree_type text");
                db.execSQL("ALTER TABLE agreement add service_code text");
                db.execSQL("ALTER TABLE agreement add idx integer");
                db.execSQL("ALTER TABLE agreement add agreement_date_time text");
                db.execSQL("ALTER TABLE agreement add sync_flag integer");
				db.execSQL("ALTER TABLE agreement add new integer");
				
				db.execSQL("CREATE TABLE clinic_upload (ip text not null,port text not null,id text not null,pw text not null,last_upload_time integer,primary key (ip, port, id));");

				db.execSQL("DROP TABLE IF EXISTS supported_device");
				db.execSQL("CREATE TABLE supported_device (id text not null,serial_prefix text,type text not null,name text,maker text,maker_site text,product_img blob,product_img_thumb blob,is_cable integer,is_nfc integer,is_ble integer,is_iot integer,version integer,deleted integer,ble_type integer,sort_order integer,mcc text,primary key (id, type, mcc));");

				db.execSQL("ALTER TABLE user_config add target_ketone real default -1");
				db.execSQL("ALTER TABLE user_config add target_gki real default -1");
				db.execSQL("ALTER TABLE user_config add target_weight real default -1");
				
				db.execSQL("ALTER TABLE glucose_data add ketone_data real default -1");
				db.execSQL("ALTER TABLE glucose_data add gki real default -1");
				db.execSQL("ALTER TABLE glucose_data add gki_glucose integer default -1");
				db.execSQL("ALTER TABLE glucose_data add gki_ketone real default -1");
				db.execSQL("ALTER TABLE glucose_data add device_id_from text");

				db.setTransactionSuccessful();
			} catch (Exception e) {
				Util.log(e.getMessage());
			} finally {
				db.endTransaction();				
			}
			break;

		// Starts at the seven agreement columns, then clinic_upload, the supported_device rebuild
		// and the version 12 columns.
		case 9:
			try {
				db.beginTransaction();
                db.execSQL("ALTER TABLE agreement add required text");
                db.execSQL("ALTER TABLE agreement add agree_type text");
                db.execSQL("ALTER TABLE agreement add service_code text");
                db.execSQL("ALTER TABLE agreement add idx integer");
                db.execSQL("ALTER TABLE agreement add agreement_date_time text");
                db.execSQL("ALTER TABLE agreement add sync_flag integer");
				db.execSQL("ALTER TABLE agreement add new integer");
				
				db.execSQL("CREATE TABLE clinic_upload (ip text not null,port text not null,id text not null,pw text not null,last_upload_time integer,primary key (ip, port, id));");

				db.execSQL("DROP TABLE IF EXISTS supported_device");
				db.execSQL("CREATE TABLE supported_device (id text not null,serial_prefix text,type text not null,name text,maker text,maker_site text,product_img blob,product_img_thumb blob,is_cable integer,is_nfc integer,is_ble integer,is_iot integer,version integer,deleted integer,ble_type integer,sort_order integer,mcc text,primary key (id, type, mcc));");

				db.execSQL("ALTER TABLE user_config add target_ketone real default -1");
				db.execSQL("ALTER TABLE user_config add target_gki real default -1");
				db.execSQL("ALTER TABLE user_config add target_weight real default -1");
				
				db.execSQL("ALTER TABLE glucose_data add ketone_data real default -1");
				db.execSQL("ALTER TABLE glucose_data add gki real default -1");
				db.execSQL("ALTER TABLE glucose_data add gki_glucose integer default -1");
				db.execSQL("ALTER TABLE glucose_data add gki_ketone real default -1");
				db.execSQL("ALTER TABLE glucose_data add device_id_from text");

				db.setTransactionSuccessful();
			} catch (Exception e) {
				Util.log(e.getMessage());
			} finally {
				db.endTransaction();				
			}
			break;
			
		// Creates clinic_upload and rebuilds supported_device, then adds the ketone, GKI and
		// weight columns.
		case 10:
			try {
				db.beginTransaction();

				db.execSQL("CREATE TABLE clinic_upload (ip text not null,port text not null,id text not null,pw text not null,last_upload_time integer,primary key (ip, port, id));");

				db.execSQL("DROP TABLE IF EXISTS supported_device");
				db.execSQL("CREATE TABLE supported_device (id text not null,serial_prefix text,type text not null,name text,maker text,maker_site text,product_img blob,product_img_thumb blob,is_cable integer,is_nfc integer,is_ble integer,is_iot integer,version integer,deleted integer,ble_type integer,sort_order integer,mcc text,primary key (id, type, mcc));");

				db.execSQL("ALTER TABLE user_config add target_ketone real default -1");
				db.execSQL("ALTER TABLE user_config add target_gki real default -1");
				db.execSQL("ALTER TABLE user_config add target_weight real default -1");
				
				db.execSQL("ALTER TABLE glucose_data add ketone_data real default -1");
				db.execSQL("ALTER TABLE glucose_data add gki real default -1");
				db.execSQL("ALTER TABLE glucose_data add gki_glucose integer default -1");
				db.execSQL("ALTER TABLE glucose_data add gki_ketone real default -1");
				db.execSQL("ALTER TABLE glucose_data add device_id_from text");

				db.setTransactionSuccessful();
			} catch (Exception e) {
				Util.log(e.getMessage());
			} finally {
				db.endTransaction();				
			}
			break;
			
		// Only the user_config targets and the glucose_data ketone, GKI and device_id_from columns
		// added for version 12.
		case 11:
			try {
				
				db.beginTransaction();
				db.execSQL("ALTER TABLE user_config add target_ketone real default -1");
				db.execSQL("ALTER TABLE user_config add target_gki real default -1");
				db.execSQL("ALTER TABLE user_config add target_weight real default -1");
				
				db.execSQL("ALTER TABLE glucose_data add ketone_data real default -1");
				db.execSQL("ALTER TABLE glucose_data add gki real default -1");
				db.execSQL("ALTER TABLE glucose_data add gki_glucose integer default -1");
				db.execSQL("ALTER TABLE glucose_data add gki_ketone real default -1");
				db.execSQL("ALTER TABLE glucose_data add device_id_from text");

				db.setTransactionSuccessful();
			} catch (Exception e) {
				Util.log(e.getMessage());
			} finally {
				db.endTransaction();				
			}

		// Any oldVersion not listed reaches here and changes nothing.
		default:
			break;
		}		
	}
}
