package air.SmartLog.android.database;

import air.SmartLog.android.R;
import air.SmartLog.android.SmartlogApp;
import air.SmartLog.android.datatypes.AccessoryData;
import air.SmartLog.android.datatypes.AgreementData;
import air.SmartLog.android.datatypes.GlucoseData;
import air.SmartLog.android.datatypes.GlucoseDataEx;
import air.SmartLog.android.datatypes.NoticeData;
import air.SmartLog.android.datatypes.PushMessage;
import air.SmartLog.android.datatypes.SmsInfo;
import air.SmartLog.android.datatypes.UNIT;
import air.SmartLog.android.datatypes.UserConfig;
import air.SmartLog.android.util.Util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBProc {

	/**
	 * Row cap for the sync, export and balance queries, which read newest first; queries that feed
	 * screens use MAX_ROW_UI instead. Both are public and not final, so a change made elsewhere
	 * alters every query string built after it, because the number is concatenated into the SQL
	 * text at call time.
	 */
	public static int MAX_ROW_BASE = 5000;
	public static int MAX_ROW_UI = 1000;
	/**
	 * Status codes returned by most write methods. Because FAIL is 0, the methods that count rows
	 * (the list insert, updateCloudGlucoseData, updateBalanceGlucoseData, deleteSyncData of a
	 * list) start from FAIL and return the count, so 0 means nothing was written and a count of 1
	 * cannot be told apart from SUCCESS.
	 */
	public static int SUCCESS = 1;
	public static int FAIL = 0;

	/**
	 * Helper that owns the schema; its getWritableDatabase hands back the same open connection
	 * while it stays open, which is why nested openDatabase calls from inside a transaction write
	 * into that same transaction on the same thread.
	 */
	public DBHelper mHelper;

	/**
	 * Application singleton: read for the current product id and type when a device row is
	 * written, and given the inserted, updated and deleted lists at the end of insertList.
	 */
	private SmartlogApp mApp = null;
	/**
	 * Used for the locale date and time formats, for string resources in the GKI labels, and for
	 * preferences such as the GKI window index and the stored mcc.
	 */
	private Context mContext = null;

	/**
	 * Building a DBProc does not open the database file; the first openDatabase call does, so
	 * construction is cheap and cannot fail on disk errors.
	 */
	public DBProc(Context context) {
		mHelper = new DBHelper(context);
		mContext = context;
		mApp = SmartlogApp.getInstance();
	}

	/**
	 * Number of openDatabase calls not yet matched by closeDatabase. It is only changed inside the
	 * synchronized open and close methods and is shared by every thread using this instance, so
	 * all of them see one count for one connection.
	 */
	private int mDatabaseCount = 0;

	/**
	 * Returns the helper's writable database and counts the open. Each caller must pass the result
	 * to closeDatabase exactly once, normally in a finally block: a missed close keeps the count
	 * above zero so the connection is never closed, and an extra close can shut it while another
	 * caller still uses it. Example: insertList opens (count 1), calls insert which opens (2) and
	 * closes (1), and only insertList's own close brings the count to 0.
	 */
	public synchronized SQLiteDatabase openDatabase() {
		SQLiteDatabase database = null;

		// The count is raised only after getWritableDatabase returns; if it throws, the caller's
		// variable stays null, its finally skips closeDatabase, and the count stays balanced.
		database = mHelper.getWritableDatabase();
		mDatabaseCount++;

		return database;
	}

	/**
	 * Releases one open. The connection is closed only when the count drops to zero and the handle
	 * is still open, so the inner close of a nested call leaves the outer caller's connection and
	 * any transaction on it untouched.
	 */
	public synchronized void closeDatabase(SQLiteDatabase database) {
		mDatabaseCount--;
		if ((0 == mDatabaseCount) && (null != database) && (database.isOpen())) {
			database.close();
		}
	}

	/**
	 * Reads the profile from the first row of user_config; any further rows are ignored. Returns
	 * null when the table is empty, the database cannot be opened or the query fails, so every
	 * caller has to check for null before reading fields.
	 */
	public UserConfig queryConfig() {

		UserConfig config = null;
		SQLiteDatabase database = null;
		final String sql = "SELECT * FROM user_config;";

		Cursor cursor = null;
		try {
			database = openDatabase();

			if (database == null) {
				return null;
			}

			cursor = database.rawQuery(sql, null);

			if (cursor != null) {
				if (cursor.moveToNext()) {
					config = new UserConfig();
					config._idx = cursor.getInt(cursor.getColumnIndex("idx"));
					config._family_name = cursor.getString(cursor.getColumnIndex("family_name"));
					config._name = cursor.getString(cursor.getColumnIndex("name"));
					config._birthday = cursor.getLong(cursor.getColumnIndex("birthday"));
					config._gender = cursor.getString(cursor.getColumnIndex("gender"));
					config._s_glucose_unit = cursor.getString(cursor.getColumnIndex("glucose_unit"));
					// Each unit is stored as text; the raw string is kept in its _s_ field and
					// also handed to its setter so the typed unit field is filled from the same
					// value. update(UserConfig) writes only the _s_ strings back.
					config.setGlucoseUnit(config._s_glucose_unit);

					config._s_weight_unit = cursor.getString(cursor.getColumnIndex("weight_unit"));
					config.setWeightUnit(config._s_weight_unit);

					config._s_blood_pressure_unit = cursor.getString(cursor.getColumnIndex("blood_pressure_unit"));
					config.setBloodUnit(config._s_blood_pressure_unit);

					// Targets and the low limit are read as integers, while the ketone, GKI and
					// weight targets are doubles, matching how update(UserConfig) writes them.
					config._target_glucose_l = cursor.getInt(cursor.getColumnIndex("target_glucose_l"));
					config._target_glucose_h = cursor.getInt(cursor.getColumnIndex("target_glucose_h"));
					config._glucose_l = cursor.getInt(cursor.getColumnIndex("glucose_l"));

					config._target_ketone = cursor.getDouble(cursor.getColumnIndex("target_ketone"));
					config._target_gki = cursor.getDouble(cursor.getColumnIndex("target_gki"));
					config._target_weight = cursor.getDouble(cursor.getColumnIndex("target_weight"));
				}
			}
		} catch (java.lang.Exception e) {
			// A failure part way, for example a missing column making getColumnIndex return -1 and
			// the getter throw, is only logged; the config object already created above is then
			// returned with the fields read so far.
			Util.log(e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}

			if (null != database) {
				closeDatabase(database);
			}
		}

		return config;
	}

	/**
	 * Makes sure a meter with this serial is registered. A null serial gives false at once. When
	 * the serial is already stored, it returns true if a product id is present, and otherwise lets
	 * updateDevice fill product id and type from the app. An unknown serial is inserted with its
	 * type, the app's current product id and the address. Any insert failure returns false.
	 */
	public boolean availDevice(String serial, String type, String address) {
		SQLiteDatabase database = null;
		if (null == serial) return false;

		String[] check_params = {serial};
		Cursor c = null;

		try {
			database = openDatabase();

			if (null == database) return false;

			// A known device only gets its product id refreshed; an unknown one is inserted below.
			try {
				// getDeviceProductID and updateDevice below each open the database again while
				// this method holds it; the open count keeps the shared connection alive through
				// their closes.
				c = database.rawQuery("SELECT serial FROM device WHERE serial=? ", check_params);
				if (null != c) {
					if (c.moveToNext()) {
						if (null != getDeviceProductID(serial))
						 return true;
						else
						 return updateDevice(serial);
					}
				}
			} catch (java.lang.Exception e) {
				e.printStackTrace();
			} finally {
				c.close();
			}

			// Reached only when no device row matched the serial, or when the lookup above threw
			// and was logged.
			try{
				ContentValues values = new ContentValues();
				values.put("serial", serial);
				values.put("type", type);
				values.put("product_id", mApp.getProductID());
				values.put("address", address);

				// insertOrThrow raises an exception for a constraint conflict rather than
				// returning -1, so such a conflict ends in the catch below and yields false.
				if (database.insertOrThrow("device", null, values) == -1) {
					return false;
				}
				Util.log("insert");

			} catch(java.lang.Exception e) {
				e.printStackTrace();
				return false;
			}

			return true;
		} catch (java.lang.Exception e) {
			Util.log("availDevice(): " + e.getMessage());
			return false;
		} finally {
			if (null != database) {
				closeDatabase(database);
			}
		}
	}

	/**
	 * Sets the type column of the device row for this serial. Returns true only if at least one
	 * row changed, so an unknown serial gives false. queryRegisteredDevice calls it while its own
	 * open is still counted.
	 */
	public boolean updateDeviceType(String serial, String type) {
		boolean bRet = false;
		SQLiteDatabase database = null;

		try {
			database = openDatabase();

			if (null != database) {
				ContentValues val = new ContentValues();
				val.put("type", type);
				int count = database.update("device", val, "serial=?", new String[] { serial });
				if (count > 0) {
					bRet = true;
				}
			}
		} catch (SQLiteConstraintException sqe) {
			Util.log(sqe.getMessage());
		} catch (Exception e) {
			Util.log(e.getMessage());
		} finally {
			if (null != database) {
				closeDatabase(database);
			}
		}

		return bRet;
	}

	/**
	 * Overwrites product_id and type of the device row for this serial with the values the app
	 * currently reports; true only when a row was updated.
	 */
	public boolean updateDevice(String serial) {

		boolean bRet = false;
		SQLiteDatabase database = null;

		try {
			database = openDatabase();

			if (null != database) {
				ContentValues val = new ContentValues();
				val.put("product_id", mApp.getProductID());
				val.put("type", mApp.getProductType());
				int count = database.update("device", val, "serial=?", new String[] { serial });
				if (count > 0) {
					bRet = true;
				}
			}
		} catch (SQLiteConstraintException sqe) {
			Util.log(sqe.getMessage());
		} catch (Exception e) {
			Util.log(e.getMessage());
		} finally {
			if (null != database) {
				closeDatabase(database);
			}
		}

		return bRet;
	}

	/**
	 * Returns the stored product_id for the serial, or null when no row exists, the column is null
	 * or the query fails; availDevice treats null as a row that still needs its product id.
	 */
	public String getDeviceProductID(String serial) {

		String ret = null;
		Cursor c = null;
		SQLiteDatabase database = null;
		final String sql = "SELECT product_id FROM device WHERE serial=?";

		try {
			database = openDatabase();
			if (database == null) {
				return null;
			}

			c = database.rawQuery(sql, new String[] { serial });
			if (c != null) {
				if (c.moveToNext()) {
					ret = c.getString(c.getColumnIndex("product_id"));
				}
			}
		} catch (java.lang.Exception e) {
			Util.log(e.getMessage());
		} finally {
			if (null != c) {
				c.close();
			}

			if (null != database) {
				closeDatabase(database);
			}

		}
		return ret;
	}

	/**
	 * Inserts one full logbook entry, including event, both insulins, medicine, weight, blood
	 * pressure, photo, exercise and memo. With fromSmartlog the row gets the server sync date in
	 * smartlog_update_at and no update_at, so the upload queries do not treat it as a local edit;
	 * otherwise update_at is stamped with the database's UTC time. On a constraint conflict the
	 * entry is handed to updateItem, which only revives a soft-deleted row with the same
	 * createdate.
	 */
	public int insert(GlucoseDataEx glucoseData, boolean fromSmartlog) {

		// Starts at SUCCESS, so without an exception the method reports SUCCESS; only the
		// non-constraint catch sets FAIL, and a constraint conflict returns updateItem's result.
		int ret = SUCCESS;
		SQLiteDatabase database = null;

		try {
			database = openDatabase();

			if (null != database) {
				ContentValues values = new ContentValues();
					values.put("device_id", glucoseData._device_id);
					values.put("device_id_bp", glucoseData._device_id_bp);
					values.put("device_id_from", glucoseData._device_id_from);
					values.put("seq_number", glucoseData._seq_number);
					// The value is rounded to a whole number before storage, e.g. 123.6 becomes
					// 124; readers use getInt, so no fraction survives.
					values.put("glucose_data", Math.round(glucoseData._glucose_data));
					values.put("ketone_data", glucoseData._ketone_data);
					values.put("gki", glucoseData._gki);
					values.put("gki_glucose", glucoseData._gki_glucose);
					values.put("gki_ketone", glucoseData._gki_ketone);
					values.put("createdate", glucoseData._createdate);
					values.put("createdate_iso8601", glucoseData._createdate_iso8601);

					if (fromSmartlog) {
						values.put("smartlog_update_at", glucoseData._smartlog_date);
					} else {
						// getNow opens the database again inside this open; the nested count keeps
						// this handle valid after getNow closes its own.
						values.put("update_at", getNow());
					}

					values.put("flag_cs", glucoseData._flag_cs);
					// The ketone flag lives in the column flag_ext1; the readers in this class map
					// it back to _flag_ketone.
					values.put("flag_ext1", glucoseData._flag_ketone);
					values.put("flag_meal", glucoseData._flag_meal);
					values.put("flag_hilow", glucoseData._flag_hilow);
					values.put("flag_fasting", glucoseData._flag_fasting);
					values.put("flag_nomark", glucoseData._flag_nomark);
					values.put("manual", glucoseData._manual);
					values.put("event", glucoseData._event);
					values.put("event_name", glucoseData._event_name);
					values.put("insulin_type", glucoseData._insulin_type1);
					values.put("insulin_type_name", glucoseData._insulin_type1_name);
					values.put("insulin_amount", glucoseData._insulin1_amount);
					values.put("insulin_type2", glucoseData._insulin_type2);
					values.put("insulin_type2_name", glucoseData._insulin_type2_name);
					values.put("insulin2_amount", glucoseData._insulin2_amount);
					values.put("medicine", glucoseData._medicine);
					values.put("medicine_name", glucoseData._medicine_name);
					values.put("weight", glucoseData._weight);
					values.put("bp_low", glucoseData._bp_low);
					values.put("bp_hi", glucoseData._bp_hi);
					// The bitmap is stored as a blob via Util.getBytes; query, queryList and the
					// upload queries turn it back with Util.getBitmap.
					values.put("photo", Util.getBytes(glucoseData._photo));
					values.put("exercise", glucoseData._exercise);
					values.put("exercise_name", glucoseData._exercise_name);
					values.put("memo", glucoseData._memo);
					values.put("carb", glucoseData._carb);
					values.put("exercise_time", glucoseData._exercise_time);
					values.put("timeoffset_time", glucoseData._timeoffset_time);
					values.put("flag_deleted", glucoseData._flag_deleted);

					if (database.insertOrThrow("glucose_data", null, values) != -1) {
						ret = SUCCESS;
					}
			}
		} catch (SQLiteConstraintException sqe) {
			// A duplicate key is not treated as an error: the result becomes SUCCESS when
			// updateItem revived a deleted row with the same createdate and FAIL when the existing
			// row is live.
			ret = updateItem(glucoseData);
		} catch (Exception e) {
			ret = FAIL;
			Util.log(e.getMessage());
		} finally {
			if (null != database) closeDatabase(database);
		}
		return ret;
	}


	/**
	 * Inserts a basic meter reading with device ids, sequence number, values, flags, event and the
	 * comment stored as memo, stamping update_at with now. FAIL is the default, SUCCESS once a row
	 * is written, and a constraint conflict takes the result of updateItem(GlucoseData).
	 */
	public int insert(GlucoseData glucoseData) {
		SQLiteDatabase database = null;
		int ret = FAIL;

		try {
			database = openDatabase();
			if (null != database) {
				ContentValues values = new ContentValues();
				values.put("device_id", glucoseData._device_id);
				values.put("device_id_bp", glucoseData._device_id_bp);
				values.put("device_id_from", glucoseData._device_id_from);
				values.put("seq_number", glucoseData._seq_number);
				values.put("glucose_data", Math.round(glucoseData._glucose_data));
				values.put("ketone_data", glucoseData._ketone_data);
				values.put("gki", glucoseData._gki);
				values.put("gki_glucose", glucoseData._gki_glucose);
				values.put("gki_ketone", glucoseData._gki_ketone);
				values.put("createdate", glucoseData._createdate);
				values.put("createdate_iso8601", glucoseData._createdate_iso8601);
				values.put("update_at", getNow());
				values.put("flag_cs", glucoseData._flag_cs);
				values.put("flag_ext1", glucoseData._flag_ketone);
				values.put("flag_meal", glucoseData._flag_meal);
				values.put("flag_hilow", glucoseData._flag_hilow);
				values.put("flag_fasting", glucoseData._flag_fasting);
				values.put("flag_nomark", glucoseData._flag_nomark);
				values.put("timeoffset_time", glucoseData._timeoffset_time);
				values.put("manual", glucoseData._manual);
				values.put("event", glucoseData._event);
				values.put("memo", glucoseData._comment);

				if (database.insertOrThrow("glucose_data", null, values) != -1) {
					ret = SUCCESS;
				}
			}
		} catch (SQLiteConstraintException sqe) {
			ret = updateItem(glucoseData);
		}  catch (Exception e) {
			Util.log(e.getMessage());
		} finally {

			if (null != database) {
				closeDatabase(database);
			}
		}
		return ret;
	}

	/**
	 * For callers that already hold an open database, for instance inside their own transaction:
	 * this method neither opens nor closes it and returns FAIL for a null database or reading.
	 * Unlike insert(GlucoseData) no memo is written. getNow and updateItem still open the database
	 * themselves, which the open count allows.
	 */
	public int insert(SQLiteDatabase database, GlucoseData glucoseData) {
		int ret = FAIL;

		if ((null != database) && (null != glucoseData)) {
			try {
				ContentValues values = new ContentValues();
				values.put("device_id", glucoseData._device_id);
				values.put("device_id_bp", glucoseData._device_id_bp);
				values.put("device_id_from", glucoseData._device_id_from);
				values.put("seq_number", glucoseData._seq_number);
				values.put("glucose_data", Math.round(glucoseData._glucose_data));
				values.put("ketone_data", glucoseData._ketone_data);
				values.put("gki", glucoseData._gki);
				values.put("gki_glucose", glucoseData._gki_glucose);
				values.put("gki_ketone", glucoseData._gki_ketone);
				values.put("createdate", glucoseData._createdate);
				values.put("createdate_iso8601", glucoseData._createdate_iso8601);
				values.put("update_at", getNow());
				values.put("flag_cs", glucoseData._flag_cs);
				values.put("flag_ext1", glucoseData._flag_ketone);
				values.put("flag_meal", glucoseData._flag_meal);
				values.put("flag_hilow", glucoseData._flag_hilow);
				values.put("flag_fasting", glucoseData._flag_fasting);
				values.put("flag_nomark", glucoseData._flag_nomark);
				values.put("timeoffset_time", glucoseData._timeoffset_time);
				values.put("manual", glucoseData._manual);
				values.put("event", glucoseData._event);

				if (database.insertOrThrow("glucose_data", null, values) != -1) {
					ret = SUCCESS;
				}
			} catch (SQLiteConstraintException sqe) {
				// Returns from the catch; updateItem opens its own handle, counted next to the
				// caller's.
				return updateItem(glucoseData);
			}  catch (Exception e) {
				Util.log(e.getMessage());
			}
		}
		return ret;
	}

	/** 혈당 데이터 목록 저장하기 (저장된 개수 반환) */
	public int insert(ArrayList<GlucoseData> gdata) {

		// Writes all readings in one transaction and returns how many were inserted, starting from
		// FAIL (0): three new readings and one duplicate give 3. Each row's exception is caught
		// inside the loop, so one bad row is skipped without affecting the rest. Unlike the
		// single-row inserts it sets mendor_update_at from the reading and writes neither
		// createdate_iso8601 nor update_at.
		int id = FAIL;
		// A null or empty list returns 0 without opening the database.
		if (gdata == null || gdata.size() <= 0) return id;
		
		SQLiteDatabase db = null;
		try {
			db = openDatabase();
			if (db == null) return id;
			
			beginTransaction(db);

			GlucoseData data = null;

			for (int i = 0; i < gdata.size(); i++) {

				data = gdata.get(i);

				try {

					ContentValues values = new ContentValues();
					values.put("device_id", data._device_id);
					values.put("device_id_bp", data._device_id_bp);
					values.put("device_id_from", data._device_id_from);
					values.put("seq_number", data._seq_number);
					values.put("glucose_data", Math.round(data._glucose_data));
					values.put("ketone_data", data._ketone_data);
					values.put("gki", data._gki);
					values.put("gki_glucose", data._gki_glucose);
					values.put("gki_ketone", data._gki_ketone);
					values.put("createdate", data._createdate);
					values.put("mendor_update_at", data._mendor_date);
					values.put("event", data._event);
					values.put("flag_cs", data._flag_cs);
					values.put("flag_ext1", data._flag_ketone);
					values.put("flag_meal", data._flag_meal);
					values.put("flag_hilow", data._flag_hilow);
					values.put("flag_fasting", data._flag_fasting);
					values.put("flag_nomark", data._flag_nomark);
					values.put("timeoffset_time", data._timeoffset_time);
					values.put("manual", data._manual);

					if (db.insertOrThrow("glucose_data", null, values) != -1)
						id++;

				} catch (SQLiteConstraintException e) {
					Util.log(e.getMessage());
				} catch (Exception e) {
					Util.log(e.getMessage());
				}
			}

			// Marked successful after the loop even when rows were skipped, so every row that did
			// insert is committed.
			setTransactionSuccessful(db);

		} catch (Exception e) {
			Util.log(e.getMessage());
		} finally {
			if (db != null) {
				// endTransaction must run before the close; if an exception escaped the loop the
				// marking above was skipped and every insert of this call is rolled back.
				endTransaction(db);
				closeDatabase(db);
			}
		}

		return id;
	}

	/** 약관 데이터 존재 여부 확인하기 */
	public int isAgreementExists(AgreementData data){

		// Counts agreement rows matching version, type, language and country. The count is 0 when
		// none match, when the database cannot be opened, or when the query fails, so a failure
		// looks the same as absence.
		int count = 0;

		SQLiteDatabase db = null;
		Cursor cursor = null;

		try {

			db = openDatabase();

            if(db != null) {

			String sql = "SELECT count(*) as count FROM agreement WHERE version=? AND type=? AND language=? AND country=?";
			cursor = db.rawQuery(sql, new String[]{String.valueOf(data._version), data._type, data._language, data._country});

			if(cursor != null && cursor.moveToNext()) {
				count = cursor.getInt(cursor.getColumnIndex("count"));
			}
            }
		} catch (Exception e) {
            Util.log(e.getMessage());
		} finally {

			if(cursor != null) cursor.close();
			if(db != null) closeDatabase(db);
		}

		return count;
	}

	/** 약관 데이터 저장하기 */
	public int insertAgreementList(ArrayList<AgreementData> list) {

		// Inserts each agreement with new=1 in one transaction, so queryAgreement offers it until
		// updateAgreementData clears the flag. One failing insert throws out of the loop, sets
		// FAIL and skips the commit, so the whole list is stored or none of it. SUCCESS otherwise,
		// once at least one row was inserted.
		int id = FAIL;

		if(list == null || list.size() <= 0) return id;

		SQLiteDatabase db = null;

		try {

			db = openDatabase();
			if(db == null) return id;
			beginTransaction(db);

			for(int i = 0; i < list.size(); i++) {

				ContentValues values = new ContentValues();
				AgreementData data = list.get(i);

				values.put("idx", data._idx);
				values.put("version", data._version);
				values.put("language", data._language);
				values.put("country", data._country);
				values.put("mcc", data._mcc);
				values.put("type", data._type);
				values.put("title", data._title);
				values.put("body", data._body);
				values.put("confirm", data._confirm);
				values.put("effective_date", data._effective_date);
				values.put("agree", data._agree);
				values.put("required", data._required);
				values.put("agree_type", data._agree_type);
				values.put("service_code", data._service_code);
				values.put("sync_flag", data._sync_flag);
				// new=1 marks an agreement not yet answered in this app; queryAgreement selects on
				// it and updateAgreementData sets it to 0.
				values.put("new", 1);

				if(db.insertOrThrow("agreement", null, values) != -1) {
					id = SUCCESS;
				}
			}

			setTransactionSuccessful(db);

		} catch (Exception e) {

			id = FAIL;

            Util.log(e.getMessage());
		} finally {

			if(db != null){
				endTransaction(db);
				closeDatabase(db);
			}
		}

		return id;
	}

	/** 공지사항 저장하기 */
	public int insertNoticeList(ArrayList<NoticeData> list){

		// Stores downloaded notices in one transaction with the same all-or-nothing rule as
		// insertAgreementList. The notice's _confirm goes into the agree column, which queryNotice
		// reads back into _confirm and updateNoticeData sets to 1 once the notice is read.
		int id = FAIL;

		if(list == null || list.size() <= 0) return id;

		SQLiteDatabase db = null;

		try {

			db = openDatabase();
			if(db == null) return id;
			beginTransaction(db);

			for(int i = 0; i < list.size(); i++) {

				ContentValues values = new ContentValues();
				NoticeData data = list.get(i);

				values.put("idx", data._idx);
				values.put("version", data._version);
				values.put("language", data._language);
				values.put("country", data._country);
				values.put("type", data._type);
				values.put("title", data._title);
				values.put("body", data._body);
				values.put("agree", data._confirm);
				values.put("mcc", data._mcc);

				if(db.insertOrThrow("notice", null, values) != -1) {
					id = SUCCESS;
				}
			}

			setTransactionSuccessful(db);

		} catch (Exception e) {

			id = FAIL;

            Util.log(e.getMessage());
		} finally {

			if(db != null){
				endTransaction(db);
				closeDatabase(db);
			}
		}

		return id;
	}

	/** 공지사항의 최대 버전 가져오기 */
	public int getMaxNoticeVersion(String country, String language) {

		// Highest stored notice version for the country and language. The aggregate always yields
		// one row; with no matching notices max() is NULL, which getInt reads as 0, so 0 stands
		// for nothing stored and any downloaded version counts as newer.
		int version = 0;

		SQLiteDatabase db = null;
		Cursor cursor = null;

		try {

			db = openDatabase();

			if(db != null){

				String sql = "SELECT max(version) as version FROM notice WHERE country=? and language=?";
				cursor = db.rawQuery(sql, new String[]{country, language});

				if(cursor != null && cursor.moveToLast()){

					version = cursor.getInt(cursor.getColumnIndex("version"));
				}
			}

		} catch (Exception e) {
            Util.log(e.getMessage());
		} finally {

			if(cursor != null) cursor.close();
			if(db != null) closeDatabase(db);
		}

	   return version;
	}

	/** 공지사항 가져오기 */
	public ArrayList<NoticeData> queryNotice(String country, String language, boolean isAll){

		// With isAll every notice for the country and language is returned; otherwise at most one:
		// the unread (agree=0) type 'S' notice with the highest idx. The list is empty when
		// nothing matches and null only when the database cannot be opened or the query throws
		// before the list exists.
		ArrayList<NoticeData> list = null;

		SQLiteDatabase db = null;
		Cursor cursor = null;

		try {

			db = openDatabase();

			if(db != null){

				String sql;

				if(isAll) {
					sql = "SELECT * FROM notice WHERE country=? and language=?";
				} else {
					sql = "SELECT * FROM notice WHERE country=? and language=? and agree=0 and type='S' order by idx desc limit 1;";
				}


				cursor = db.rawQuery(sql, new String[]{country, language});

				if(cursor != null) {

					list = new ArrayList<>();

					while (cursor.moveToNext()) {

						NoticeData data = new NoticeData();
						data._version = cursor.getInt(cursor.getColumnIndex("version"));
						data._title = cursor.getString(cursor.getColumnIndex("title"));
						data._body = cursor.getString(cursor.getColumnIndex("body"));
						data._type = cursor.getString(cursor.getColumnIndex("type"));
						data._language = cursor.getString(cursor.getColumnIndex("language"));
						data._country = cursor.getString(cursor.getColumnIndex("country"));
						data._confirm = cursor.getInt(cursor.getColumnIndex("agree"));

						list.add(data);
					}
				}
			}

		} catch (Exception e) {
            Util.log(e.getMessage());
		} finally {

			if(cursor != null) cursor.close();
			if(db != null) closeDatabase(db);
		}

		return list;
	}

	/** 공지사항을 읽었다고 설정하기 */
	public int updateNoticeData(ArrayList<NoticeData> list){

		// Marks each given notice as read by setting agree=1, matched on version, type, language
		// and country. There is no transaction, so an exception midway leaves the earlier notices
		// marked. SUCCESS if at least one row changed; a null list throws into the catch and gives
		// FAIL.
		int id = FAIL;
		SQLiteDatabase db = null;

		try {

			db = openDatabase();
			if(db != null){

				for(int i = 0; i < list.size(); i++){

					NoticeData data = list.get(i);

					String[] whereArg = new String[4];
					whereArg[0] = String.valueOf(data._version);
					whereArg[1] = data._type;
					whereArg[2] = data._language;
					whereArg[3] = data._country;

					ContentValues values = new ContentValues();
					values.put("agree", 1);

					if(db.update("notice", values, "version=? and type=? and language=? and country=?", whereArg) > 0){

						id = SUCCESS;
					}
				}
			}

		} catch (SQLiteConstraintException e) {

            Util.log(e.getMessage());

		} catch (Exception e) {

            Util.log(e.getMessage());

		} finally {

			if(db != null) closeDatabase(db);
		}

		return id;
	}

	/** 동기화 데이터 저장/수정/삭제하기 (첫 실패에서 중단) */
	public int insertList(ArrayList<GlucoseDataEx> gdata) {

		// Starts at SUCCESS, so a null or empty list and a database that cannot be opened both
		// report success. Each server entry is matched to a local row by createdate: unmatched
		// live entries are inserted with the server date, matched live entries go through
		// updateSyncData, and deleted entries through deleteSyncData. Because getEventIdx, insert,
		// updateSyncData and deleteSyncData open the database again on this thread, their writes
		// join this transaction.
		int id = SUCCESS;

		ArrayList<GlucoseDataEx> insertedList = new ArrayList<>();
		ArrayList<GlucoseDataEx> updatedList = new ArrayList<>();
		ArrayList<Long> deletedList = new ArrayList<>();

		if (gdata == null || gdata.size() <= 0) return id;
		
		SQLiteDatabase db = null;

		try {
			db = openDatabase();
			if (db == null) return id;
			
			beginTransaction(db);

			GlucoseDataEx data = null;

			for (int i = 0; i < gdata.size(); i++) {
				data = gdata.get(i);
				// getEventIdx returns 0 when no local row has this createdate; the idx is stored
				// back into the entry so updateSyncData and deleteSyncData target that row. A
				// deleted entry with no local row also goes to deleteSyncData, where idx 0 matches
				// nothing yet SUCCESS is returned.
				data._idx = getEventIdx(data);

				if (data._idx == 0 && data._flag_deleted == 0) {
					id = insert(data, true);
					
					// For a value shaped like YYYY-MM-DDThh:mm:ss the part before T is the
					// calendar date, compared with today's date in the same pattern; only entries
					// dated today are reported as inserted. A null ISO string throws here and ends
					// the batch with FAIL.
					String[] dateSet = data._createdate_iso8601.split("T");
					
					if (dateSet[0].equals(Util.getToday("yyyy-MM-dd"))) {
						insertedList.add(data);	
					}
				} else {
					if (data._flag_deleted == 0) {
						id = updateSyncData(data);
						// Updated and deleted entries are listed whether or not a row actually
						// changed, since those calls report SUCCESS even when their update_at
						// guard matched nothing.
						updatedList.add(data);
					} else {
						id = deleteSyncData(data);
						// The deleted list carries times in milliseconds: a createdate of 1000
						// seconds is listed as 1000000.
						deletedList.add(data._createdate * 1000L);
					}
				}
				
				// Only insert can yield FAIL without an exception; updateSyncData and
				// deleteSyncData return FAIL only when they throw. The first FAIL stops the loop.
				if (id == FAIL) {
					break;
				}
				
			}

			// Also reached after the break, so entries handled before the failing one stay
			// committed.
			setTransactionSuccessful(db);

		} catch (Exception e) {
			id = FAIL;
            Util.log(e.getMessage());
		} finally {
			// The lists are published in finally, so they are set even after an error or after the
			// early return for an unavailable database, holding only the entries processed so far.
			mApp.setInsertedList(insertedList);
			mApp.setUpdatedList(updatedList);
			mApp.setDeletedList(deletedList);
			if (db != null) {
				endTransaction(db);
				closeDatabase(db);
			}
		}

		return id;
	}
	
	/** 동기화 데이터 일괄 저장하기 */
	public int insertListEx(ArrayList<GlucoseDataEx> gdata) {
		
		// Inserts every entry through insert(data, false) in one transaction, so each gets
		// update_at set to now and a duplicate falls back to updateItem. Per-entry results are
		// ignored: SUCCESS means the loop ran to the end without an exception escaping, not that
		// every row was stored.
		int id = FAIL;

		if (gdata == null || gdata.size() <= 0) return id;
		
		SQLiteDatabase db = null;

		try {

			db = openDatabase();
			if (db == null) return id;
			
			beginTransaction(db);

			for (int i = 0; i < gdata.size(); i++) {
				// insert opens and closes its own handle; with the count above zero the connection
				// and this transaction survive each inner close.
				insert(gdata.get(i), false);
			}

			setTransactionSuccessful(db);
			id = SUCCESS;

		} catch (Exception e) {
            Util.log(e.getMessage());
		} finally {

			if (db != null) {
				endTransaction(db);
				closeDatabase(db);
			}
		}

		return id;
	}

	/**
	 * Overwrites local row idx with the server copy, including smartlog_update_at, but never
	 * writes update_at. Both update_at and _smartlog_date are text, so the guard compares them in
	 * string order, which matches time order only while both use one layout such as getNow's
	 * YYYY-MM-DD HH:MM:SS. The result stays SUCCESS when the guard lets nothing through; only an
	 * exception yields FAIL.
	 */
	public int updateSyncData(GlucoseDataEx data) {
		SQLiteDatabase db = null;
		int result = DBProc.SUCCESS;
		try {
			db = openDatabase();
			if(db != null) {
				ContentValues values = new ContentValues();
				values.put("device_id", data._device_id);
				values.put("device_id_bp", data._device_id_bp);
				values.put("device_id_from", data._device_id_from);
				values.put("seq_number", data._seq_number);
				values.put("glucose_data", Math.round(data._glucose_data));
				values.put("ketone_data", data._ketone_data);
				values.put("gki", data._gki);
				values.put("gki_ketone", data._gki_ketone);
				values.put("gki_glucose", data._gki_glucose);
				values.put("createdate", data._createdate);
				values.put("createdate_iso8601", data._createdate_iso8601);
				values.put("smartlog_update_at", data._smartlog_date);
				values.put("flag_cs", data._flag_cs);
				values.put("flag_ext1", data._flag_ketone);
				values.put("flag_meal", data._flag_meal);
				values.put("flag_hilow", data._flag_hilow);
				values.put("flag_fasting", data._flag_fasting);
				values.put("flag_nomark", data._flag_nomark);
				values.put("manual", data._manual);

				values.put("event", data._event);
				values.put("event_name", data._event_name);
				values.put("insulin_type", data._insulin_type1);
				values.put("insulin_type_name", data._insulin_type1_name);
				values.put("insulin_amount", data._insulin1_amount);
				values.put("insulin_type2", data._insulin_type2);
				values.put("insulin_type2_name", data._insulin_type2_name);
				values.put("insulin2_amount", data._insulin2_amount);
				values.put("medicine", data._medicine);
				values.put("medicine_name", data._medicine_name);
				values.put("weight", data._weight);
				values.put("bp_low", data._bp_low);
				values.put("bp_hi", data._bp_hi);
				values.put("photo", Util.getBytes(data._photo));
				values.put("exercise", data._exercise);
				values.put("exercise_name", data._exercise_name);
				values.put("memo", data._memo);
				values.put("carb", data._carb);
				values.put("exercise_time", data._exercise_time);
				values.put("timeoffset_time", data._timeoffset_time);
				values.put("flag_deleted", data._flag_deleted);

				// only rows not changed locally after the sync date are overwritten
				int ret = db.update("glucose_data", values, "idx = ?" + " and (" + "(update_at is not null and update_at < ?)" + " or update_at is null"  + ")", new String[] { String.valueOf(data._idx), data._smartlog_date });
				if(0 < ret)
					result = DBProc.SUCCESS;
			}
		}
		catch(SQLiteConstraintException ex) {
			result = DBProc.FAIL;
			Util.log(ex.getMessage());
		}
		catch(Exception ex) {
			result = DBProc.FAIL;
			Util.log(ex.getMessage());
		}
		finally {
			if(db != null) {
				closeDatabase(db);
			}
		}
		return result;
	}

	/**
	 * Hard-deletes local row idx under the same guard as updateSyncData, so a row edited locally
	 * after the server's sync date is kept. Zero deleted rows still returns SUCCESS; only an
	 * exception returns FAIL.
	 */
	public int deleteSyncData(GlucoseDataEx data) {
		SQLiteDatabase db = null;
		int result = DBProc.SUCCESS;
		try {
			db = openDatabase();
			if(db != null) {
				int ret = db.delete("glucose_data", "idx = ?" + " and (" + "(update_at is not null and update_at < ?)" + " or update_at is null" + ")",
								new String[] { String.valueOf(data._idx), data._smartlog_date } );
				if(0 < ret)
					result = DBProc.SUCCESS;
			}
		}
		catch(Exception ex) {
			result = DBProc.FAIL;
			Util.log(ex.getMessage());
		}
		finally {
			if(db != null) {
				closeDatabase(db);
			}
		}
		return result;
	}

	/**
	 * Uses the same pending set as queryBalanceGlucoseData: rows whose manual value contains N,
	 * that updateBalanceGlucoseData has not stamped, and that are not ketone-flagged, newest first
	 * up to MAX_ROW_BASE. Returns the device_id of the last row in that order, or an empty string
	 * when nothing matches or the query fails.
	 */
	public String getMendorLastDeviceId() {
		String result = "";
		SQLiteDatabase db = null;
		String sql = "";
		Cursor cursor = null;
		try {
			db = openDatabase();
			if(db != null) {

				sql = "SELECT " + "device_id" + " FROM " + "glucose_data" + " WHERE manual like '%N%' AND mendor_update_at is null AND (flag_ext1=0 or flag_ext1 is null) ORDER BY createdate DESC LIMIT " + MAX_ROW_BASE;

				cursor = db.rawQuery(sql, null);

				if(cursor != null) {
					// moveToLast takes the final row of a createdate DESC list, so with pending
					// rows at 300, 200 and 100 seconds the device of the row at 100, the oldest,
					// is returned.
					if(cursor.moveToLast()) {
						result = cursor.getString(cursor.getColumnIndex("device_id"));
					}
				}
			}
		}
		catch(Exception ex) {
			Util.log(ex.getMessage());
		}
		finally {
			if(cursor != null) {
				cursor.close();
				cursor = null;
			}

			if(db != null) {
				closeDatabase(db);
			}
		}

		return result;
	}


	/**
	 * Finds the local row whose createdate, in seconds, equals the entry's and returns its idx, or
	 * 0 when there is none or the query fails; insertList treats 0 as not stored yet. Soft-deleted
	 * rows match too. With several rows at the same createdate, the one the cursor returns last
	 * wins.
	 */
	public int getEventIdx(GlucoseDataEx data) {
		int result = 0;
		SQLiteDatabase db = null;
		String sql = "";
		Cursor cursor = null;
		try {
			db = openDatabase();
			if(db != null) {

				sql = "SELECT " + "idx" + " FROM " + "glucose_data" + " WHERE createdate = ?";

				cursor = db.rawQuery(sql, new String[] {String.valueOf(data._createdate)});
				if(cursor != null) {
					if(cursor.moveToLast()) {
						result = cursor.getInt(cursor.getColumnIndex("idx"));
					}
				}
			}
		}
		catch(Exception ex) {
			Util.log(ex.getMessage());
		}
		finally {
			if(cursor != null) {
				cursor.close();
				cursor = null;
			}

			if(db != null) {
				closeDatabase(db);
			}
		}

		return result;
	}


	/**
	 * Soft delete: the row stays with flag_deleted=1 and a fresh update_at, so screens and charts
	 * skip it while the update_at based upload queries still send it. The idx int is concatenated
	 * into the where clause. SUCCESS only when a row changed.
	 */
	public int delete(int idx) {
		SQLiteDatabase db = null;
		int result = DBProc.FAIL;
		try {
			db = openDatabase();
			if(db != null) {
				ContentValues values = new ContentValues();
				values.put("flag_deleted", 1);
				values.put("update_at", getNow());

				if(db.update("glucose_data", values, "idx=" + idx, null) > 0)
					result = DBProc.SUCCESS;
			}
		}
		catch(SQLiteConstraintException ex) {
			Util.log(ex.getMessage());
		}
		catch(Exception ex) {
			Util.log(ex.getMessage());
		}
		finally {
			if(db != null) {
				closeDatabase(db);
			}
		}
		return result;
	}

	/**
	 * Fallback for insert(GlucoseDataEx) after a constraint conflict: it revives only a
	 * soft-deleted row (flag_deleted=1) with the same createdate, clearing the flag, stamping
	 * update_at and copying values and detail fields. A live row with that createdate is left
	 * alone and FAIL is returned. Device ids, sequence number, timeoffset and the server sync date
	 * are not rewritten.
	 */
	public int updateItem(GlucoseDataEx data) {
		SQLiteDatabase db = null;
		int result = DBProc.FAIL;
		try {
			db = openDatabase();
			if(db != null) {
				ContentValues values = new ContentValues();
				values.put("glucose_data", Math.round(data._glucose_data));
				values.put("ketone_data", data._ketone_data);
				values.put("gki", data._gki);
				values.put("gki_ketone", data._gki_ketone);
				values.put("gki_glucose", data._gki_glucose);
				values.put("createdate", data._createdate);
				values.put("createdate_iso8601", data._createdate_iso8601);
				values.put("update_at", getNow());
				values.put("flag_deleted", 0);

				values.put("flag_cs", data._flag_cs);
				values.put("flag_ext1", data._flag_ketone);
				values.put("flag_meal", data._flag_meal);
				values.put("flag_hilow", data._flag_hilow);
				values.put("flag_fasting", data._flag_fasting);

				values.put("flag_nomark", data._flag_nomark);

				values.put("manual", data._manual);

				values.put("event", data._event);
				values.put("event_name", data._event_name);
				values.put("insulin_type", data._insulin_type1);
				values.put("insulin_type_name", data._insulin_type1_name);
				values.put("insulin_amount", data._insulin1_amount);
				values.put("insulin_type2", data._insulin_type2);
				values.put("insulin_type2_name", data._insulin_type2_name);
				values.put("insulin2_amount", data._insulin2_amount);
				values.put("medicine", data._medicine);
				values.put("medicine_name", data._medicine_name);
				values.put("weight", data._weight);
				values.put("bp_low", data._bp_low);
				values.put("bp_hi", data._bp_hi);
				values.put("photo", Util.getBytes(data._photo));
				values.put("exercise", data._exercise);
				values.put("exercise_name", data._exercise_name);
				values.put("memo", data._memo);
				values.put("carb", data._carb);
				values.put("exercise_time", data._exercise_time);

				if(db.update("glucose_data", values, "createdate="
							+ data._createdate
							+ " and flag_deleted=1", null) > 0)
					result = DBProc.SUCCESS;
			}
		}
		catch(SQLiteConstraintException ex) {
			result = DBProc.FAIL;
			Util.log(ex.getMessage());
		}
		catch(Exception ex) {
			result = DBProc.FAIL;
			Util.log(ex.getMessage());
		}
		finally {
			if(db != null) {
				closeDatabase(db);
			}
		}
		return result;
	}

	/**
	 * Same revival rule for a basic reading: only a soft-deleted row with the same createdate is
	 * reused. This one does rewrite device ids, sequence number and timeoffset, but none of the
	 * logbook detail fields such as insulin or memo.
	 */
	public int updateItem(GlucoseData data) {
		SQLiteDatabase db = null;
		int result = DBProc.FAIL;
		try {
			db = openDatabase();
			if(db != null) {
				ContentValues values = new ContentValues();
				values.put("device_id", data._device_id);
				values.put("device_id_bp", data._device_id_bp);
				values.put("device_id_from", data._device_id_from);
				values.put("seq_number", data._seq_number);
				values.put("glucose_data", Math.round(data._glucose_data));
				values.put("ketone_data", data._ketone_data);
				values.put("gki", data._gki);
				values.put("gki_ketone", data._gki_ketone);
				values.put("gki_glucose", data._gki_glucose);
				values.put("createdate", data._createdate);
				values.put("createdate_iso8601", data._createdate_iso8601);
				values.put("update_at", getNow());
				values.put("flag_deleted", 0);
				values.put("flag_cs", data._flag_cs);
				values.put("flag_ext1", data._flag_ketone);
				values.put("flag_meal", data._flag_meal);
				values.put("flag_hilow", data._flag_hilow);
				values.put("flag_fasting", data._flag_fasting);
				values.put("flag_nomark", data._flag_nomark);

				values.put("timeoffset_time", data._timeoffset_time);

				values.put("manual", data._manual);
				values.put("event", data._event);

				if(db.update("glucose_data", values, "createdate="
							+ data._createdate
							+ " and flag_deleted=1", null) > 0)
					result = DBProc.SUCCESS;
			}
		}
		catch(SQLiteConstraintException ex) {
			result = DBProc.FAIL;
			Util.log(ex.getMessage());
		}
		catch(Exception ex) {
			result = DBProc.FAIL;
			Util.log(ex.getMessage());
		}
		finally {
			if(db != null) {
				closeDatabase(db);
			}
		}
		return result;
	}

	/**
	 * Edits the row with this idx in place and stamps update_at, so the edit is sent by the
	 * uploads and protected from older server copies by updateSyncData's guard. device_id,
	 * device_id_bp, seq_number and timeoffset_time stay as stored; only device_id_from is
	 * rewritten among the device ids.
	 */
	public int update(GlucoseDataEx data)
	{
		SQLiteDatabase db = null;
		int result = DBProc.FAIL;
		try {
			db = openDatabase();
			if(db != null) {
				ContentValues values = new ContentValues();
				values.put("device_id_from", data._device_id_from);
				values.put("glucose_data", Math.round(data._glucose_data));
				values.put("ketone_data", data._ketone_data);
				values.put("gki", data._gki);
				values.put("gki_ketone", data._gki_ketone);
				values.put("gki_glucose", data._gki_glucose);
				values.put("createdate", data._createdate);
				values.put("createdate_iso8601", data._createdate_iso8601);
				values.put("update_at", getNow());

				values.put("flag_cs", data._flag_cs);
				values.put("flag_ext1", data._flag_ketone);
				values.put("flag_meal", data._flag_meal);
				values.put("flag_hilow", data._flag_hilow);
				values.put("flag_fasting", data._flag_fasting);

				values.put("flag_nomark", data._flag_nomark);

				values.put("manual", data._manual);
				values.put("event", data._event);
				values.put("event_name", data._event_name);
				values.put("insulin_type", data._insulin_type1);
				values.put("insulin_type_name", data._insulin_type1_name);
				values.put("insulin_amount", data._insulin1_amount);
				values.put("insulin_type2", data._insulin_type2);
				values.put("insulin_type2_name", data._insulin_type2_name);
				values.put("insulin2_amount", data._insulin2_amount);
				values.put("medicine", data._medicine);
				values.put("medicine_name", data._medicine_name);
				values.put("weight", data._weight);
				values.put("bp_low", data._bp_low);
				values.put("bp_hi", data._bp_hi);
				values.put("photo", Util.getBytes(data._photo));
				values.put("exercise", data._exercise);
				values.put("exercise_name", data._exercise_name);
				values.put("memo", data._memo);
				values.put("carb", data._carb);
				values.put("exercise_time", data._exercise_time);

				if(db.update("glucose_data", values, "idx=" + data._idx, null) > 0)
					result = DBProc.SUCCESS;
			}
		}
		catch(SQLiteConstraintException ex) {
			result = DBProc.FAIL;
			Util.log(ex.getMessage());
		}
		catch(Exception ex) {
			result = DBProc.FAIL;
			Util.log(ex.getMessage());
		}
		finally {
			if(db != null) {
				closeDatabase(db);
			}
		}
		return result;
	}

    /**
     * Update downloaded glucose data.
     * @param list. list of glucose data.
     * @return status of update data
     */
    public int updateDownload(ArrayList<GlucoseDataEx> list){
        // Only entries with _modified set are written; the rest are skipped. Rows are located by
        // createdate together with device_id, not by idx, so an entry whose device id differs from
        // the stored one matches nothing. All updates share one transaction, and an exception
        // inside the loop skips the commit and rolls every update of the batch back. The code is
        // SUCCESS once any row changed.
        int retcode=FAIL;
        SQLiteDatabase db = null;

        try{
            db = openDatabase();
            if (db != null) {
                beginTransaction(db);
                for (int ix=0; ix<list.size(); ix++) {
                    GlucoseDataEx glucoseData = list.get(ix);
                    if (glucoseData._modified) {
                        int        rows=0;
                        ContentValues contentValues;
                        // A meal flag other than 0 forces _flag_nomark to 0 on the entry object
                        // itself, so the caller's list is changed as well as the stored row.
                        if (glucoseData._flag_meal != 0) {
                            glucoseData._flag_nomark = 0;
                        }
                        contentValues = new ContentValues();
                        contentValues.put("device_id"          , glucoseData._device_id);
                        contentValues.put( "glucose_data"       , Math.round(glucoseData._glucose_data) );
                        contentValues.put( "ketone_data"        , glucoseData._ketone_data );
                        contentValues.put( "createdate"         , glucoseData._createdate );
                        contentValues.put( "update_at"          , getNow() );
                        contentValues.put( "flag_meal"          , glucoseData._flag_meal );
                        contentValues.put( "flag_fasting"       , glucoseData._flag_fasting );
                        contentValues.put( "flag_nomark"        , glucoseData._flag_nomark );
                        contentValues.put( "flag_cs"            , glucoseData._flag_cs );

                        contentValues.put( "event"              , glucoseData._event );
                        contentValues.put( "event_name"         , glucoseData._event_name );
                        contentValues.put( "insulin_type"       , glucoseData._insulin_type1 );
                        contentValues.put( "insulin_type_name"  , glucoseData._insulin_type1_name );
                        contentValues.put( "insulin_amount"     , glucoseData._insulin1_amount );
                        contentValues.put( "insulin_type2"      , glucoseData._insulin_type2 );
                        contentValues.put( "insulin_type2_name" , glucoseData._insulin_type2_name );
                        contentValues.put( "insulin2_amount"    , glucoseData._insulin2_amount );
                        contentValues.put( "exercise"           , glucoseData._exercise );
                        contentValues.put( "exercise_name"      , glucoseData._exercise_name );
                        contentValues.put( "carb"               , glucoseData._carb );
                        contentValues.put( "exercise_time"      , glucoseData._exercise_time );

                        // The createdate is bound as text next to the device id; SQLite compares
                        // it against the stored number.
                        rows = db.update("glucose_data", contentValues, "createdate=? and device_id=?",
                                new String[] {String.valueOf(glucoseData._createdate), glucoseData._device_id});
                        if (rows > 0 ) {
                            retcode = SUCCESS;
                        }
                    }
                }
                setTransactionSuccessful(db);
            }
        }catch(SQLiteConstraintException e){
            Util.log(e.getMessage());
        }catch(Exception e){
            Util.log(e.getMessage());
        }finally {
            if (db != null) {
                endTransaction(db);
                closeDatabase(db);
            }
        }
        return retcode;
    }

    /**
     * Update user configuration data.
     * @param config. user configuration data.
     * @return status of update data
     */
    public int update(UserConfig config) {
        // Writes every profile field back to the user_config row whose idx came from queryConfig;
        // an idx that is not present changes nothing and gives FAIL. Only the string forms of the
        // units are stored, so the _s_ fields must be in step with the typed units before this
        // call.
        SQLiteDatabase db = null;
        int     rows = 0;
        int     retcode = FAIL;
        try{
            db = openDatabase();
            if(db != null){
                ContentValues contentValues = new ContentValues();
                contentValues.put("family_name", config._family_name);
                contentValues.put("name", config._name);
                contentValues.put("birthday", config._birthday);
                contentValues.put("gender", config._gender);
                contentValues.put("glucose_unit", config._s_glucose_unit);
                contentValues.put("weight_unit", config._s_weight_unit);
                contentValues.put("blood_pressure_unit", config._s_blood_pressure_unit);
                contentValues.put("target_glucose_l", config._target_glucose_l);
                contentValues.put("target_glucose_h", config._target_glucose_h);
                contentValues.put("glucose_l", config._glucose_l);
                contentValues.put("target_ketone", config._target_ketone);
                contentValues.put("target_gki", config._target_gki);
                contentValues.put("target_weight", config._target_weight);
                rows = db.update("user_config", contentValues, "idx=" + config._idx, null);
                if (rows > 0) {
                    retcode = SUCCESS;
                }
            }
        }catch(SQLiteConstraintException e){
            Util.log(e.getMessage());
        }catch(Exception e){
            Util.log(e.getMessage());
        }finally {
            if (db != null) {
                closeDatabase(db);
            }
        }
        return retcode;
    }

    /**
     * Query glucose without high low value
     *
     * @param arg       Argument.
     * @param unit      Glucose unit (not used; values are always returned in mmol/L)
     * @return             Return the list of glucose time
     */
    public ArrayList<GlucoseData> queryWithoutHilow(String[] arg, UNIT.GLUCOSE unit){
        // Returns valid glucose readings in the date range with flag_hilow and flag_cs both 0, no
        // ketone flag, values from 10 to 600 and not deleted, newest first and at most MAX_ROW_UI.
        // Values always come back in mmol/L with one decimal. Null only when the database cannot
        // be opened or the query throws before the list is created.
        SQLiteDatabase  db = null;
        ArrayList<GlucoseData> list = null;
        Cursor cursor =  null;
        try{
            db = openDatabase();
            if(db != null){
                // Both bounds are inclusive and compared as text with the local calendar date of
                // createdate, so arg must hold two YYYY-MM-DD strings; giving the same day twice
                // returns that day only.
                cursor = db.rawQuery("SELECT glucose_data,createdate FROM glucose_data WHERE date(createdate, 'unixepoch','localtime') >= ? AND date(createdate, 'unixepoch','localtime') <= ? AND flag_hilow=0 AND flag_cs=0 AND (flag_ext1=0 or flag_ext1 is null) AND glucose_data >= 10 AND glucose_data <= 600 AND (flag_deleted=0 or flag_deleted is null) ORDER BY createdate DESC LIMIT " + MAX_ROW_UI, arg);
                if(cursor != null){
                    list = new ArrayList<>();
                    while(cursor.moveToNext()){
                        GlucoseData data = new GlucoseData();
                        data._glucose_data = cursor.getInt(cursor.getColumnIndex("glucose_data"));
                        // Example: 180 gives 1800 / 18.016 = 99.91, rounded to 100, so 10.0
                        // mmol/L; 100 gives 55.51, rounded to 56, so 5.6.
                        long tmp = Math.round(data._glucose_data*10/18.016);
                        data._glucose_data = (double) tmp/10.0;
                        data._createdate  = cursor.getLong(cursor.getColumnIndex("createdate"));
                        data._date = getDate(data._createdate*1000);
                        data._createtime = getTime(data._createdate*1000);
                        list.add(data);
                        Util.log("--db avg data2: " + data._glucose_data);
                    }
                }
            }
        }catch(Exception e){
            Util.log(e.getMessage());
        }finally {
            if(cursor != null){
                cursor.close();
            }
            if(db != null){
                closeDatabase(db);
            }
        }
        return list;
    }
    /**
     * Query ketone without high low value
     *
     * @param arg       Argument.
     * @return             Return the list of glucose time
     */
    public ArrayList<GlucoseData> queryKetoneWithoutHilow(String[] arg){
        // Collects ketone values for the date range from two kinds of rows. First unflagged rows
        // with ketone_data from 0 to 8.0, then ketone-flagged rows whose glucose_data holds tenths
        // up to 80, e.g. a stored 35 becomes 3.5. The second group is appended after the first, so
        // the list is newest first only within each group and can hold up to twice MAX_ROW_UI
        // entries. The list is never null.
        SQLiteDatabase  db = null;
        ArrayList<GlucoseData> list = new ArrayList<>();
        Cursor cursor =  null;
        Cursor cur2 =  null;
        try{
            db = openDatabase();
            if(db != null){
                cursor = db.rawQuery("SELECT ketone_data ,createdate ,flag_ext1 FROM glucose_data WHERE date(createdate, 'unixepoch','localtime') >= ? AND date(createdate, 'unixepoch','localtime') <= ? AND flag_hilow=0 AND flag_cs=0 AND (flag_ext1 is null or flag_ext1=0) AND ketone_data >= 0 AND ketone_data <= 8.0 AND (flag_deleted=0 or flag_deleted is null) ORDER BY createdate DESC LIMIT " + MAX_ROW_UI, arg);
                if(cursor != null){
                    while(cursor.moveToNext()){
                        GlucoseData data = new GlucoseData();
                        data._ketone_data   = cursor.getDouble(cursor.getColumnIndex("ketone_data"));
                        data._createdate    = cursor.getLong(cursor.getColumnIndex("createdate"));
                        data._flag_ketone   = cursor.getInt(cursor.getColumnIndex("flag_ext1"));
                        data._date          = getDate(data._createdate*1000);
                        data._createtime    = getTime(data._createdate*1000);
                        list.add(data);
                    }
                }
                cur2 = db.rawQuery("SELECT glucose_data ,createdate ,flag_ext1 FROM glucose_data WHERE date(createdate, 'unixepoch','localtime') >= ? AND date(createdate, 'unixepoch','localtime') <= ? AND flag_hilow=0 AND flag_cs=0 AND (flag_ext1 is not null and flag_ext1=1) AND glucose_data <= 80 AND (flag_deleted=0 or flag_deleted is null) ORDER BY createdate DESC LIMIT " + MAX_ROW_UI, arg);
                if(cur2 != null){
                    while(cur2.moveToNext()){
                        GlucoseData data = new GlucoseData();
                        data._glucose_data  = cur2.getInt(cur2.getColumnIndex("glucose_data"));
                        data._ketone_data   = data._glucose_data / 10.0; // ketone kept in tenths in the glucose_data column
                        data._createdate    = cur2.getLong(cur2.getColumnIndex("createdate"));
                        data._flag_ketone   = cur2.getInt(cur2.getColumnIndex("flag_ext1"));
                        data._date          = getDate(data._createdate*1000);
                        data._createtime    = getTime(data._createdate*1000);
                        list.add(data);
                    }
                }
            }
        }catch(Exception e){
            Util.log(e.getMessage());
        }finally {
            if(cursor != null){
                cursor.close();
            }
            if(cur2 != null){
                cur2.close();
            }
            if(db != null){
                closeDatabase(db);
            }
        }

        return list;
    }
    /**
     * Query GKI without high low value
     *
     * @param arg       Argument.
     * @return             Return the list of glucose time
     */
    public ArrayList<GlucoseData> queryGKIWithoutHilow(String[] arg){
        // GKI values of 0 or more in the date range, excluding flag_hilow and flag_cs rows and
        // deleted rows, newest first. Unlike the glucose queries there is no flag_ext1 filter.
        // Null only when the database cannot be opened or the query throws before the list exists.
        SQLiteDatabase  db = null;
        ArrayList<GlucoseData> list = null;
        Cursor cursor =  null;
        try{
            db = openDatabase();
            if(db != null){
                cursor = db.rawQuery("SELECT gki,createdate FROM glucose_data WHERE date(createdate, 'unixepoch','localtime') >= ? AND date(createdate, 'unixepoch','localtime') <= ? AND flag_hilow=0 AND flag_cs=0 AND gki >= 0 AND (flag_deleted=0 or flag_deleted is null) ORDER BY createdate DESC LIMIT " + MAX_ROW_UI, arg);
                if(cursor != null){
                    list = new ArrayList<>();
                    while(cursor.moveToNext()){
                        GlucoseData data = new GlucoseData();
                        data._gki           = cursor.getDouble(cursor.getColumnIndex("gki"));
                        data._createdate    = cursor.getLong(cursor.getColumnIndex("createdate"));
                        data._date          = getDate(data._createdate*1000);
                        data._createtime    = getTime(data._createdate*1000);
                        list.add(data);
                    }
                }
            }
        }catch(Exception e){
            Util.log(e.getMessage());
        }finally {
            if(cursor != null){
                cursor.close();
            }
            if(db != null){
                closeDatabase(db);
            }
        }
        return list;
    }

    /**
     * Query trend data
     *
     * @param arg       Argument.
     * @param unit      Glucose unit.
     * @return             Return the list of glucose time
     */
    public ArrayList<GlucoseData> queryTrend(String[] arg, UNIT.GLUCOSE unit){
        // Like queryWithoutHilow but also returns the meal flag and converts to mmol/L only when
        // unit is MMOLL; in mg/dL the stored integer comes back unchanged. The list is created
        // before opening, so an unavailable database yields an empty list, not null.
        ArrayList<GlucoseData> list = null;
        SQLiteDatabase  db = null;
        Cursor cursor =  null;
        try{
            list = new ArrayList<>();
            db = openDatabase();
            if(db != null){
                cursor = db.rawQuery("SELECT glucose_data,flag_meal,createdate FROM glucose_data WHERE date(createdate, 'unixepoch','localtime') >= ? AND date(createdate, 'unixepoch','localtime') <= ? AND flag_hilow=0 AND flag_cs=0 AND (flag_ext1=0 or flag_ext1 is null) AND glucose_data >= 10 AND glucose_data <= 600 AND (flag_deleted=0 or flag_deleted is null) ORDER BY createdate DESC LIMIT " + MAX_ROW_UI, arg);
                if(cursor != null){
                    while(cursor.moveToNext()){
                        GlucoseData data = new GlucoseData();
                        data._glucose_data  = cursor.getInt(cursor.getColumnIndex("glucose_data"));
                        if (unit == UNIT.GLUCOSE.MMOLL) {
                            // e.g. 126 mg/dL: 1260 / 18.016 = 69.94, rounded 70, so 7.0.
                            long tmp = Math.round(data._glucose_data*10/18.016);
                            data._glucose_data = (double) tmp/10.0;

                        }
                        data._flag_meal     = cursor.getInt(cursor.getColumnIndex("flag_meal"));
                        data._createdate    = cursor.getLong(cursor.getColumnIndex("createdate"));
                        data._date          = getDate(data._createdate*1000);
                        data._createtime    = getTime(data._createdate*1000);
                        list.add(data);
                    }
                }
            }
        }catch(Exception e){
            Util.log(e.getMessage());
        }finally {
            if(cursor != null){
                cursor.close();
            }
            if(db != null){
                closeDatabase(db);
            }
        }
        return list;
    }

    /**
     * Builds the ketone trend for the date range in two passes: ketone-flagged rows with no upper
     * bound (unlike the 80 limit in queryKetoneWithoutHilow), then unflagged rows with ketone_data
     * of 0 or more. Each pass is newest first and capped at MAX_ROW_UI, and the second is appended
     * after the first. param must hold the start and end local dates.
     */
    public ArrayList<GlucoseData> queryTrendKetone(String[] param) {
        Cursor csrMain = null;
        Cursor csrStartup = null;
        SQLiteDatabase db = null;
        ArrayList<GlucoseData> list = new ArrayList<GlucoseData>();
        try {
            db = openDatabase();
            if (db == null) {
                return list;
            }

            // rows with flag_ext1=1 keep the ketone value in glucose_data, scaled by 10
            String query = "SELECT glucose_data,flag_meal,createdate" +
                    " FROM glucose_data" +
                    " WHERE date(createdate, 'unixepoch','localtime') >= ? AND date(createdate, 'unixepoch','localtime') <= ? AND flag_hilow=0 AND flag_cs=0 AND" +
                    " (flag_ext1 is not null and flag_ext1=1)" +
                    " AND (flag_deleted=0 or flag_deleted is null)" +
                    " ORDER BY createdate DESC" +
                    " LIMIT " + MAX_ROW_UI;

            csrMain = db.rawQuery(query, param);
            if (csrMain != null) {
               while (csrMain.moveToNext()) {
                    GlucoseData result = new GlucoseData();
                    int detectKetone = csrMain.getInt(csrMain
                            .getColumnIndex("glucose_data"));
                    // Dividing by the double literal avoids integer division: a stored 12 becomes
                    // 1.2, not 1.
                    result._ketone_data = detectKetone / 10.;
                    result._flag_meal = csrMain.getInt(csrMain
                            .getColumnIndex("flag_meal"));
                    result._createdate = csrMain.getLong(csrMain
                            .getColumnIndex("createdate"));
                    result._date = this.getDate(result._createdate * 1000);
                    result._createtime = this.getTime(result._createdate * 1000);

                    list.add(result);
                }
            }

            // Unflagged rows keep their ketone reading in ketone_data as a double, so no scaling
            // is applied in this pass.
            query = "SELECT ketone_data,flag_meal,createdate" +
                    " FROM glucose_data" +
                    " WHERE date(createdate, 'unixepoch','localtime') >= ? AND date(createdate, 'unixepoch','localtime') <= ?" +
                    " AND flag_hilow=0 AND flag_cs=0" +
                    " AND ketone_data >= 0" +
                    " AND (flag_ext1 is null or flag_ext1=0)" +
                    " AND (flag_deleted=0 or flag_deleted is null)" +
                    " ORDER BY createdate DESC" +
                    " LIMIT " + MAX_ROW_UI;

            csrStartup = db.rawQuery(query, param);
            if (csrStartup != null) {
                while (csrStartup.moveToNext()) {
                    GlucoseData result = new GlucoseData();
                    result._ketone_data = csrStartup.getDouble(csrStartup
                            .getColumnIndex("ketone_data"));
                    result._flag_meal = csrStartup.getInt(csrStartup
                            .getColumnIndex("flag_meal"));
                    result._createdate = csrStartup.getLong(csrStartup
                            .getColumnIndex("createdate"));

                    result._date = this.getDate(result._createdate * 1000);
                    result._createtime = this.getTime(result._createdate * 1000);

                    list.add(result);
                }
            }


        } catch (Exception e) {
            Util.log(e.getMessage());
        } finally {
            if (csrMain != null) {
                csrMain.close();
            }
            if (csrStartup != null) {
                csrStartup.close();
            }
            if (db != null) {
                closeDatabase(db);
            }
        }

        return list;
    }



    /**
     * GKI points with date and time labels for the range; the list is empty, never null, when
     * nothing matches or the database is unavailable.
     */
    public ArrayList<GlucoseData> queryTrendGKI(String[] param) {
        Cursor csr = null;
        SQLiteDatabase db = null;
        ArrayList<GlucoseData> list = new ArrayList<GlucoseData>();
        try {
            db = openDatabase();
            if (db == null) {
                return list;
            }

            String query = "SELECT gki,createdate" +
                    " FROM glucose_data" +
                    " WHERE date(createdate, 'unixepoch','localtime') >= ? AND date(createdate, 'unixepoch','localtime') <= ?" +
                    " AND flag_hilow=0 AND flag_cs=0" +
                    " AND gki >= 0" +
                    " AND (flag_deleted=0 or flag_deleted is null)" +
                    " ORDER BY createdate DESC" +
                    " LIMIT " + MAX_ROW_UI;
            csr = db.rawQuery(query, param);
            if (csr != null) {
                list = new ArrayList<GlucoseData>();
                while (csr.moveToNext()) {
                    GlucoseData rec = new GlucoseData();
                    rec._createdate = csr.getLong(csr.getColumnIndex("createdate"));
                    rec._gki = csr.getDouble(csr.getColumnIndex("gki"));
                    rec._date = this.getDate(rec._createdate * 1000);
                    rec._createtime = this.getTime(rec._createdate * 1000);
                    list.add(rec);
                }
            }
        } catch (Exception e) {
            Util.log(e.getMessage());
        } finally {
            if (csr != null) {
                csr.close();
            }
            if (db != null) {
                closeDatabase(db);
            }
        }

        return list;
    }






    /**
     * Weights above 0 in the date range, newest first. For KG each stored value is divided by
     * 2.2046, the pounds-per-kilogram factor, e.g. 154.0 becomes about 69.85; for any other unit
     * the stored number is returned. The list is empty, not null, when the database is
     * unavailable.
     */
    public ArrayList<GlucoseDataEx> queryTrendWeight(String[] param, UNIT.WEIGHT unitWeight) {
        Cursor csr = null;
        SQLiteDatabase db = null;
        ArrayList<GlucoseDataEx> list = new ArrayList<GlucoseDataEx>();

        try {
            db = openDatabase();
            if (db != null) {
                String query = "SELECT weight,createdate" +
                        " FROM glucose_data" +
                        " WHERE date(createdate, 'unixepoch','localtime') >= ? AND date(createdate, 'unixepoch','localtime') <= ? AND weight > 0" +
                        " AND (flag_deleted=0 or flag_deleted is null)" +
                        " ORDER BY createdate DESC" +
                        " LIMIT " + MAX_ROW_UI;

                csr = db.rawQuery(query, param);
                if (csr != null) {
                    list = new ArrayList<GlucoseDataEx>();
                    while (csr.moveToNext()) {
                        GlucoseDataEx result = new GlucoseDataEx();
                        result._createdate = csr.getLong(csr
                                .getColumnIndex("createdate"));
                        result._weight = csr.getDouble(csr
                                .getColumnIndex("weight"));

                        if (unitWeight == UNIT.WEIGHT.KG) {
                            result._weight = ((result._weight / 2.2046) * 10)
                                    / 10;
                        }

                        result._date = this.getDate(result._createdate * 1000);
                        result._createtime = this
                                .getTime(result._createdate * 1000);
                        list.add(result);
                    }
                }
            }

        } catch (Exception e) {
            Util.log(e.getMessage());
        } finally {
            if (csr != null) {
                csr.close();
            }
            if (db != null) {
                closeDatabase(db);
            }
        }

        return list;
    }

    /**
     * Rows in the range where either insulin amount is above 0, with both amounts, newest first. A
     * row with only the second insulin still appears, its first amount read as 0 when zero or
     * empty. Null when the database cannot be opened.
     */
    public ArrayList<GlucoseDataEx> queryInsulin(String[] param) {
        Cursor csr = null;
        SQLiteDatabase db = null;

        ArrayList<GlucoseDataEx> list = null;

        try {
            db = openDatabase();
            if (db != null) {
                String query = "SELECT createdate,insulin_amount "
                        + ",insulin2_amount"
                        + " FROM glucose_data"
                        + " WHERE date(createdate, 'unixepoch','localtime') >= ? AND date(createdate, 'unixepoch','localtime') <= ? AND ( insulin_amount > 0 OR insulin2_amount > 0 )"
                        + " AND (flag_deleted=0 or flag_deleted is null)"
                        + " ORDER BY createdate DESC"
                        + " LIMIT "
                        + MAX_ROW_UI;

                csr = db.rawQuery(query, param);
                if (csr != null) {
                    list = new ArrayList<GlucoseDataEx>();
                    while (csr.moveToNext()) {
                        GlucoseDataEx result = new GlucoseDataEx();
                        result._createdate = csr.getLong(csr
                                .getColumnIndex("createdate"));
                        result._insulin1_amount =  csr.getDouble(csr.getColumnIndex("insulin_amount"));
                        result._insulin2_amount =  csr.getDouble(csr.getColumnIndex("insulin2_amount"));
                        result._date = this.getDate(result._createdate * 1000);
                        result._createtime = this
                                .getTime(result._createdate * 1000);
                        list.add(result);
                    }
                }
            }
        } catch (Exception e) {
            Util.log(e.getMessage());
        } finally {
            if (csr != null) {
                csr.close();
            }
            if (db != null) {
                closeDatabase(db);
            }
        }

        return list;
    }




    /**
     * Largest first-insulin amount above 0 in the range; insulin2_amount is not considered. The
     * aggregate yields a single row, so the ordering and limit do not change the answer, and an
     * empty range gives NULL, read as 0.
     */
    public double queryMaxInsulin(String[] param){
        Cursor csr = null;
        SQLiteDatabase db = null;
        double max=0;
        try {
            db = openDatabase();
            if (db != null) {
                String query = "SELECT MAX(insulin_amount) as max_insulin" +
                        " FROM glucose_data" +
                        " WHERE date(createdate, 'unixepoch','localtime') >= ? AND date(createdate, 'unixepoch','localtime') <= ? AND insulin_amount > 0" +
                        " AND (flag_deleted=0 or flag_deleted is null)" +
                        " ORDER BY createdate DESC" +
                        " LIMIT "+ MAX_ROW_UI;

                csr = db.rawQuery(query, param);
                if (csr != null && csr.moveToNext()) {
                    max = csr.getDouble(csr.getColumnIndex("max_insulin"));
                }
            }
        }catch(Exception ex){
            Util.log(ex.getMessage());
        }finally {
            if (csr != null) {
                csr.close();
            }
            if (db != null) {
                closeDatabase(db);
            }
        }

        return max;
    }




    /**
     * Carbohydrate entries above 0 in the range, newest first, read as whole numbers. Null when
     * the database cannot be opened.
     */
    public ArrayList<GlucoseDataEx> queryCarb(String[] param) {
        Cursor csr = null;
        SQLiteDatabase db = null;

        ArrayList<GlucoseDataEx> list = null;

        try {
            db = openDatabase();
            if (db != null) {
                String query = "SELECT createdate,carb" +
                        " FROM glucose_data" +
                        " WHERE date(createdate, 'unixepoch','localtime') >= ? AND date(createdate, 'unixepoch','localtime') <= ? AND carb > 0" +
                        " AND (flag_deleted=0 or flag_deleted is null)" +
                        " ORDER BY createdate DESC" +
                        " LIMIT " + MAX_ROW_UI;

                csr = db.rawQuery(query, param);
                if (csr != null) {
                    list = new ArrayList<GlucoseDataEx>();
                    while (csr.moveToNext()) {
                        GlucoseDataEx result = new GlucoseDataEx();
                        result._createdate = csr.getLong(csr
                                .getColumnIndex("createdate"));
                        result._carb = csr.getInt(csr
                                .getColumnIndex("carb"));
                        result._date = this.getDate(result._createdate * 1000);
                        result._createtime = this.getTime(result._createdate * 1000);
                        list.add(result);
                    }
                }
            }
        } catch (Exception e) {
            Util.log(e.getMessage());
        } finally {
            if (csr != null) {
                csr.close();
            }
            if (db != null) {
                closeDatabase(db);
            }
        }

        return list;
    }



    /**
     * Largest carb value above 0 in the range, or 0 when none exists; the single aggregate row
     * makes the ordering and limit irrelevant to the result.
     */
    public int queryMaxCarb(String[] param){
        Cursor csr = null;
        SQLiteDatabase db = null;
        int max=0;
        try {
            db = openDatabase();
            if (db != null) {
                String query = "SELECT MAX(carb) as max_carb" +
                        " FROM glucose_data" +
                        " WHERE date(createdate, 'unixepoch','localtime') >= ? AND date(createdate, 'unixepoch','localtime') <= ? AND carb > 0" +
                        " AND (flag_deleted=0 or flag_deleted is null)" +
                        " ORDER BY createdate DESC" +
                        " LIMIT "+ MAX_ROW_UI;

                csr = db.rawQuery(query, param);
                if (csr != null && csr.moveToNext()) {
                    max = csr.getInt(csr.getColumnIndex("max_carb"));
                }
            }
        }catch(Exception ex){
            Util.log(ex.getMessage());
        }finally {
            if (csr != null) {
                csr.close();
            }
            if (db != null) {
                closeDatabase(db);
            }
        }

        return max;
    }



    /**
     * Exercise times above 0 in the range, newest first, read as whole numbers. Null when the
     * database cannot be opened.
     */
    public ArrayList<GlucoseDataEx> queryExercise(String[] param) {
        Cursor csr = null;
        SQLiteDatabase db = null;

        ArrayList<GlucoseDataEx> list = null;

        try {
            db = openDatabase();
            if (db != null) {
                String query = "SELECT createdate,exercise_time" +
                        " FROM glucose_data" +
                        " WHERE date(createdate, 'unixepoch','localtime') >= ? AND date(createdate, 'unixepoch','localtime') <= ? AND exercise_time > 0" +
                        " AND (flag_deleted=0 or flag_deleted is null)" +
                        " ORDER BY createdate DESC" +
                        " LIMIT " + MAX_ROW_UI;

                csr = db.rawQuery(query, param);
                if (csr != null) {
                    list = new ArrayList<GlucoseDataEx>();
                    while (csr.moveToNext()) {
                        GlucoseDataEx result = new GlucoseDataEx();
                        result._createdate = csr.getLong(csr
                                .getColumnIndex("createdate"));
                        result._exercise_time = csr.getInt(csr
                                .getColumnIndex("exercise_time"));
                        result._date = this.getDate(result._createdate * 1000);
                        result._createtime = this.getTime(result._createdate * 1000);
                        list.add(result);
                    }
                }
            }
        } catch (Exception e) {
            Util.log(e.getMessage());
        } finally {
            if (csr != null) {
                csr.close();
            }
            if (db != null) {
                closeDatabase(db);
            }
        }

        return list;
    }

	/**
	 * 기간 내 최대 운동 시간 조회
	 * 
	 * @param dates
	 *            조회 시작일, 종료일
	 */
	public int queryMaxExercise(final String[] dates) {
		// dates must be start and end as YYYY-MM-DD local dates; the result is 0 when no exercise
		// is logged in the range, since max over no rows is NULL and reads as 0.
		int maxValue = 0;
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = this.openDatabase();
			if (db != null) {
				c = db.rawQuery("SELECT MAX(exercise_time) as max_exercise"
						+ " FROM glucose_data"
						+ " WHERE date(createdate, 'unixepoch','localtime') >= ?"
						+ " AND date(createdate, 'unixepoch','localtime') <= ?"
						+ " AND exercise_time > 0"
						+ " AND (flag_deleted=0 or flag_deleted is null)"
						+ " ORDER BY createdate DESC LIMIT " + MAX_ROW_UI, dates);
				if (c != null && c.moveToNext()) {
					maxValue = c.getInt(c.getColumnIndex("max_exercise"));
				}

			}
		} catch (Exception ex) {
			Util.log(ex.getMessage());
		} finally {
			if (c != null)
				c.close();
			if (db != null)
				this.closeDatabase(db);
		}
		return maxValue;
	}

	/**
	 * glucose data 에서 가장 과거, 최근 일자
	 */
	public String[] queryFirstLast() {
		// Only readings the charts would show count (10 to 600, no hilow, cs or ketone flag, not
		// deleted), so the two dates bound the range a chart can display. Both entries stay null
		// when no such row exists, because min and max over nothing are NULL and getString returns
		// null for them.
		String firstLastDate[] = { null, null };
		SQLiteDatabase database = null;
		Cursor cursor = null;
		try {
			database = this.openDatabase();
			if (database != null) {
				cursor = database.rawQuery("SELECT min(date(createdate, 'unixepoch','localtime')) first,"
						+ "max(date(createdate, 'unixepoch','localtime')) last FROM glucose_data"
						+ " WHERE flag_hilow=0 AND glucose_data >= 10 AND glucose_data <= 600"
						+ " AND flag_cs=0 AND (flag_ext1=0 or flag_ext1 is null)"
						+ " AND (flag_deleted=0 or flag_deleted is null) ", null);
				if (cursor != null & cursor.moveToNext()) {
					firstLastDate[0] = cursor.getString(cursor
							.getColumnIndex("first"));
					firstLastDate[1] = cursor.getString(cursor
							.getColumnIndex("last"));
				}
			}
		} catch (Exception ex) {
			Util.log(ex.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
			if (database != null)
				this.closeDatabase(database);
		}
		return firstLastDate;
	}

	/**
	 * 
	 * @param previousCreateDate
	 *            혈당기록 time (current, later ...sec)
	 * @param bCurrent
	 *            true 이면 조회 구간이 혈당기록 time 에서 끝남
	 */
	public ArrayList<GlucoseData> queryGKIKetone(final long previousCreateDate,
			boolean bCurrent) {
		// Gathers ketone readings around a glucose record time for the GKI calculation. Unflagged
		// ketone_data values from 0 to 8.0 come first and ketone-flagged glucose_data tenths up to
		// 80 are appended after them, each pass newest first. Every row is labelled with whole
		// minutes before or after the record.
		ArrayList<GlucoseData> gkiData = new ArrayList<GlucoseData>();
		// Default window is 300 seconds either side. Example with index 2 and a record at t: the
		// window is t-1800 to t+1800 seconds, or t-1800 to t when bCurrent is set.
		long fmCreateDate = previousCreateDate - 300;// sec
		long toCreateDate = previousCreateDate + 300;// sec
		int calculateTime = Util.getPreferenceInt(mContext,
				"PREF_GKI_CALCULATE_TIME_IDX", 0);
		switch (calculateTime) {
		case 1:// 10분
			fmCreateDate = previousCreateDate - 600;// sec
			toCreateDate = previousCreateDate + 600;// sec
			break;
		case 2:// 30분
			fmCreateDate = previousCreateDate - 1800;// sec
			toCreateDate = previousCreateDate + 1800;// sec
			break;
		case 3:// 60분
			fmCreateDate = previousCreateDate - 3600;// sec
			toCreateDate = previousCreateDate + 3600;// sec
			break;
		default:
			break;
		}
		// bCurrent ends the window at the record itself, so only earlier or simultaneous ketone
		// readings are used.
		if (bCurrent)
			toCreateDate = previousCreateDate;

		long currentTime = System.currentTimeMillis() / 1000;
		// Clamping to now keeps the window out of the future: for a record made 2 minutes ago with
		// the default window, the end becomes now rather than 3 minutes ahead.
		toCreateDate = toCreateDate > currentTime ? currentTime : toCreateDate;
		String[] dates = { String.valueOf(fmCreateDate),
				String.valueOf(toCreateDate) };
		SQLiteDatabase database = null;
		Cursor keton_cursor = null;
		Cursor glucose_cursor = null;
		try {
			database = this.openDatabase();
			if (database != null) {
				keton_cursor = database.rawQuery("SELECT ketone_data,createdate"
						+ " FROM glucose_data"
						+ " WHERE createdate >= ? AND createdate <= ?"
						+ " AND flag_hilow=0"// 범위이탈 제외
						+ " AND flag_cs=0"// 데이터 변경 제외
						+ " AND (flag_ext1=0 or flag_ext1 is null)"
						+ " AND ketone_data >= 0 AND ketone_data <= 8.0"
						+ " AND (flag_deleted=0 or flag_deleted is null)"
						+ " ORDER BY createdate DESC LIMIT " + MAX_ROW_UI,
						dates);

				if (keton_cursor != null) {
					while (keton_cursor.moveToNext()) {
						GlucoseData row = new GlucoseData();

						row._ketone_data = keton_cursor.getDouble(keton_cursor
								.getColumnIndex("ketone_data"));
						row._createdate = keton_cursor.getLong(keton_cursor
								.getColumnIndex("createdate"));
						// 지금과의 시간 차이(minute)
						int _diff = (int) (row._createdate - previousCreateDate);
						// Minutes are truncated toward zero: a row 450 seconds after the record
						// gives 7 with the later string, one 30 seconds before gives 0 with the
						// ago string. A row at exactly the record time counts as ago.
						int diff = Math.abs(_diff) / 60;
						if (_diff <= 0)
							row._comment = diff
									+ mContext
											.getString(R.string.minutes_ago);
						else
							row._comment = diff
									+ mContext
											.getString(R.string.minutes_later);

						gkiData.add(row);
					}
				}
				// 혈당데이터에서 asit( ex_flag1은 아세톤 데이터를 의미)
				glucose_cursor = database.rawQuery("SELECT glucose_data,createdate"
						+ " FROM glucose_data"
						+ " WHERE createdate >= ? AND createdate <= ?"
						+ " AND flag_hilow=0"// 범위이탈 제외
						+ " AND flag_cs=0"// 데이터 변경 제외
						+ " AND (flag_ext1 is not null and flag_ext1=1)"
						+ " AND glucose_data <= 80"
						+ " AND (flag_deleted=0 or flag_deleted is null)"
						+ " ORDER BY createdate DESC LIMIT " + MAX_ROW_UI,
						dates);
				if (glucose_cursor != null) {
					while (glucose_cursor.moveToNext()) {
						GlucoseData row = new GlucoseData();
						row._glucose_data = glucose_cursor.getInt(glucose_cursor
								.getColumnIndex("glucose_data"));
						// e.g. a stored 35 becomes 3.5.
						row._ketone_data = row._glucose_data / 10.0;

						row._createdate = glucose_cursor.getLong(glucose_cursor
								.getColumnIndex("createdate"));
						// 지금과의 시간 차이(minute)
						int _diff = (int) (row._createdate - previousCreateDate);
						int diff = Math.abs(_diff) / 60;
						if (_diff <= 0)
							row._comment = diff
									+ mContext
											.getString(R.string.minutes_ago);
						else
							row._comment = diff
									+ mContext
											.getString(R.string.minutes_later);

						gkiData.add(row);
					}
				}
			}
		} catch (Exception ex) {
			Util.log(ex.getMessage());
		} finally {
			if (keton_cursor != null)
				keton_cursor.close();
			if (glucose_cursor != null)
				glucose_cursor.close();
			if (database != null)
				this.closeDatabase(database);
		}
		return gkiData;
	}

	/**
	 * 
	 * @param previousCreateDate
	 *            혈당기록 time (current, later ...sec)
	 * @param bCurrent
	 *            true 이면 조회 구간이 혈당기록 time 에서 끝남
	 */
	public ArrayList<GlucoseData> queryGKIGlucose(final long previousCreateDate,
			boolean bCurrent) {
		// Same window rules as queryGKIKetone, but for ordinary glucose readings from 10 to 600.
		// The unit is taken from the stored profile instead of a parameter: queryConfig runs once
		// per row and opens the database again inside this open, which the count allows. Rows are
		// labelled with minutes before or after the record the same way.
		ArrayList<GlucoseData> gkiData = new ArrayList<GlucoseData>();
		long fmCreateDate = previousCreateDate - 300;// sec
		long toCreateDate = previousCreateDate + 300;// sec

		int calculateTime = Util.getPreferenceInt(mContext,
				"PREF_GKI_CALCULATE_TIME_IDX", 0);
		switch (calculateTime) {
		case 1:// 10분
			fmCreateDate = previousCreateDate - 600;// sec
			toCreateDate = previousCreateDate + 600;// sec
			break;
		case 2:// 30분
			fmCreateDate = previousCreateDate - 1800;// sec
			toCreateDate = previousCreateDate + 1800;// sec
			break;
		case 3:// 60분
			fmCreateDate = previousCreateDate - 3600;// sec
			toCreateDate = previousCreateDate + 3600;// sec
			break;
		default:
			break;
		}
		if (bCurrent)
			toCreateDate = previousCreateDate;

		long currentTime = System.currentTimeMillis() / 1000;
		toCreateDate = toCreateDate > currentTime ? currentTime : toCreateDate;
		String[] dates = { String.valueOf(fmCreateDate),
				String.valueOf(toCreateDate) };

		SQLiteDatabase database = null;
		Cursor cursor = null;
		try {
			database = this.openDatabase();
			if (database != null) {
				cursor = database.rawQuery(
						"SELECT glucose_data,createdate"
								+ " FROM glucose_data"
								+ " WHERE createdate >= ? AND createdate <= ?"
								+ " AND flag_hilow=0"// 범위이탈 제외
								+ " AND flag_cs=0"// 데이터 변경 제외
								+ " AND (flag_ext1=0 or flag_ext1 is null)"
								+ " AND glucose_data >= 10 AND glucose_data <= 600"
								+ " AND (flag_deleted=0 or flag_deleted is null)"
								+ " ORDER BY createdate DESC LIMIT " + MAX_ROW_UI, dates);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						GlucoseData row = new GlucoseData();
						row._glucose_data = cursor.getInt(cursor
								.getColumnIndex("glucose_data"));
						// 사용자 userconfig 직접적용.
						if (queryConfig()._glucose_unit == UNIT.GLUCOSE.MMOLL) {
							long temp = Math
									.round((row._glucose_data * 10.0 / 18.016));
							row._glucose_data = temp / 10.0;
						}
						row._createdate = cursor.getLong(cursor
								.getColumnIndex("createdate"));
						// 지금과의 시간 차이(minute)
						int _diff = (int) (row._createdate - previousCreateDate);
						int diff = Math.abs(_diff) / 60;
						if (_diff <= 0)
							row._comment = diff
									+ mContext
											.getString(R.string.minutes_ago);
						else
							row._comment = diff
									+ mContext
											.getString(R.string.minutes_later);
						gkiData.add(row);
					}
				}
			}
		} catch (Exception ex) {
			Util.log(ex.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
			if (database != null)
				this.closeDatabase(database);
		}
		return gkiData;
	}

	/**
	 * Highest seq_number stored for the device id; 0 when the device has no readings, since max
	 * over nothing is NULL and reads as 0, and also 0 on any error.
	 */
	public int getLastSequence(String deviceValue) {
		int nMaxSeq = 0;
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = this.openDatabase();
			if (db != null) {
				c = db.rawQuery(
						"SELECT max(seq_number) as seq_number FROM glucose_data WHERE device_id = ? ",
						new String[] { deviceValue });
				if (c != null && c.moveToNext()) {
					nMaxSeq = c.getInt(c.getColumnIndex("seq_number"));
				}
			}
		} catch (Exception ex) {
			Util.log(ex.getMessage());
			return 0;
		} finally {
			if (c != null)
				c.close();
			if (db != null)
				this.closeDatabase(db);
		}
		return nMaxSeq;
	}

	/**
	 * Resets seq_number to 0 for every reading of the given device_id and stamps update_at, so the
	 * update_at based uploads pick those rows up again and getLastSequence then returns 0 for that
	 * device. SUCCESS when at least one row changed.
	 */
	public int updateSequence(String where) {
		int result = FAIL;
		SQLiteDatabase db = null;
		try {
			db = this.openDatabase();
			if (db != null) {
				ContentValues cv = new ContentValues();
				cv.put("seq_number", Integer.valueOf(0));
				cv.put("update_at", this.getNow());
				long value = db.update("glucose_data", cv,
						"device_id = ? ", new String[] { where });
				if (value > 0) {
					result = SUCCESS;
				}
			}
		} catch (Exception ex) {
			Util.log("----update sequence error: " + ex.getMessage());
		} finally {
			if (db != null)
				this.closeDatabase(db);
		}
		return result;
	}

    /**
     * Pages through non-deleted entries for the list screen. parameters must hold four values in
     * placeholder order: start and end date as YYYY-MM-DD local dates, then page size and offset,
     * e.g. start, end, 20 and 40 give the third page of 20. Glucose values are converted to mmol/L
     * only for rows without the ketone flag; ketone rows keep their stored tenths. Null when the
     * database cannot be opened or the query throws before the list exists.
     */
    public ArrayList<GlucoseDataEx> query(String[] parameters, UNIT.GLUCOSE unit) {
        GlucoseDataEx glucosedata = null;
        ArrayList<GlucoseDataEx> arry = null;

        SQLiteDatabase database = null;
        Cursor cursor = null;

        try {
            database = this.openDatabase();

            if (database != null) {
                String queryString = "";

                queryString = "SELECT idx,device_id,device_id_bp,device_id_from,glucose_data,ketone_data,gki,gki_glucose,gki_ketone,createdate,event,manual,flag_hilow,flag_cs,flag_ext1,flag_meal,flag_fasting,photo "
                        + ",insulin_amount,insulin2_amount,bp_hi,bp_low,weight,medicine,medicine_name,carb "
                        + ",memo "
                        + ",exercise_time "
                        + ",timeoffset_time "
                        + "FROM glucose_data "
                        + "WHERE date(createdate, 'unixepoch','localtime') >= ? AND date(createdate, 'unixepoch','localtime') <= ? "
                        + "AND (flag_deleted=0 or flag_deleted is null) "
                        + "ORDER BY createdate DESC LIMIT ? OFFSET ? ";

                cursor = database.rawQuery(queryString, parameters);

                if (cursor != null) {
                    arry = new ArrayList<GlucoseDataEx>();

                    while (cursor.moveToNext()) {
                        // build GlucoseDataEx
                        glucosedata = new GlucoseDataEx();

                        glucosedata._idx = cursor.getInt(cursor.getColumnIndex("idx"));
                        glucosedata._device_id = cursor.getString(cursor.getColumnIndex("device_id"));
                        glucosedata._device_id_bp = cursor.getString(cursor.getColumnIndex("device_id_bp"));
                        glucosedata._device_id_from = cursor.getString(cursor.getColumnIndex("device_id_from"));

                        // createdate is read with getInt and widened to long before multiplying by
                        // 1000, so the millisecond value does not overflow int: 1,000,000,000
                        // seconds times 1000 needs a long.
                        glucosedata._createdate = cursor.getInt(cursor.getColumnIndex("createdate"));
                        glucosedata._event = cursor.getInt(cursor.getColumnIndex("event"));
                        glucosedata._flag_hilow = cursor.getInt(cursor.getColumnIndex("flag_hilow"));
                        glucosedata._flag_cs = cursor.getInt(cursor.getColumnIndex("flag_cs"));
                        glucosedata._flag_ketone = cursor.getInt(cursor.getColumnIndex("flag_ext1"));
                        glucosedata._flag_meal = cursor.getInt(cursor.getColumnIndex("flag_meal"));
                        glucosedata._flag_fasting = cursor.getInt(cursor.getColumnIndex("flag_fasting"));
                        glucosedata._manual = cursor.getString(cursor.getColumnIndex("manual"));
                        glucosedata._insulin1_amount = cursor.getDouble(cursor.getColumnIndex("insulin_amount"));
                        glucosedata._insulin2_amount = cursor.getDouble(cursor.getColumnIndex("insulin2_amount"));
                        glucosedata._bp_hi = cursor.getDouble(cursor.getColumnIndex("bp_hi"));
                        glucosedata._bp_low = cursor.getDouble(cursor.getColumnIndex("bp_low"));
                        glucosedata._exercise_time = cursor.getInt(cursor.getColumnIndex("exercise_time"));
                        glucosedata._carb = cursor.getInt(cursor.getColumnIndex("carb"));
                        glucosedata._memo = cursor.getString(cursor.getColumnIndex("memo"));

                        {
                            glucosedata._glucose_data = cursor.getInt(cursor.getColumnIndex("glucose_data"));
                            if (unit == UNIT.GLUCOSE.MMOLL) {
                                if (glucosedata._flag_ketone == 0) {	// 血糖
                                    // mg/dL -> mmol/L, rounded to one decimal
                                    long roundValue_mmoll = Math.round((double) (glucosedata._glucose_data * 10 / 18.016));

                                    // e.g. 100 mg/dL: 1000 / 18.016 = 55.51, rounded to 56, then
                                    // divided by 10 gives 5.6.
                                    glucosedata._glucose_data = (double) roundValue_mmoll;
                                    glucosedata._glucose_data = glucosedata._glucose_data / 10.0;
                                }
                            }
                        }
                        glucosedata._ketone_data = cursor.getDouble(cursor.getColumnIndex("ketone_data"));
                        glucosedata._gki = cursor.getDouble(cursor.getColumnIndex("gki"));
                        glucosedata._gki_glucose = cursor.getInt(cursor.getColumnIndex("gki_glucose"));
                        glucosedata._gki_ketone = cursor.getDouble(cursor.getColumnIndex("gki_ketone"));
                        glucosedata._weight = cursor.getDouble(cursor.getColumnIndex("weight"));

                        glucosedata._medicine = cursor.getInt(cursor.getColumnIndex("medicine"));
                        glucosedata._medicine_name = cursor.getString(cursor.getColumnIndex("medicine_name"));

                        glucosedata._date = getDate((long)glucosedata._createdate * 1000L);
                        glucosedata._createtime = getTime((long)glucosedata._createdate * 1000L);

                        // A null blob leaves _photo at its default.
                        byte blob[] = cursor.getBlob(cursor.getColumnIndex("photo"));
                        if (blob != null) {
                            glucosedata._photo = Util.getBitmap(blob);
                        }

                        glucosedata._timeoffset_time = cursor.getInt(cursor.getColumnIndex("timeoffset_time"));

                        arry.add(glucosedata);
                    }
                }
            }

        }
        catch (Exception e) {
            Util.log(e.getMessage());
        }
        finally {
            if (cursor != null) cursor.close();
            if (database != null) closeDatabase(database);
        }

        return arry;
    }

    /**
     * Exports up to MAX_ROW_UI non-deleted glucose readings without the ketone flag, newest first,
     * with date and time strings produced by SQLite in local time instead of the locale formats
     * the other readers use. The given manual string is copied into every row in place of the
     * stored value. Null when the database cannot be opened or the query throws before the list
     * exists.
     */
    public ArrayList<GlucoseData> export(String manual) {
        GlucoseData glucosedata = null;
        ArrayList<GlucoseData> arry = null;

        SQLiteDatabase database = null;
        Cursor cursor = null;

        try {
            database = this.openDatabase();

            if (database != null) {
                String queryString = "";

                queryString = "SELECT glucose_data,createdate "
                        + ",device_id "
                        + ",device_id_bp "
                        + ",date(createdate, 'unixepoch','localtime') sdate "
                        + ",time(createdate, 'unixepoch','localtime') stime "
                        + ",event "
                        + "FROM glucose_data "
                        + "WHERE flag_cs=0  AND (flag_ext1=0 or flag_ext1 is null) "
                        + "AND (flag_deleted=0 or flag_deleted is null) "
                        + "ORDER BY createdate DESC LIMIT " + MAX_ROW_UI;

                cursor = database.rawQuery(queryString, null);

                if (cursor != null) {
                    arry = new ArrayList<GlucoseData>();

                    while (cursor.moveToNext()) {
                        glucosedata = new GlucoseData();

                        glucosedata._device_id = cursor.getString(cursor.getColumnIndex("device_id"));
                        glucosedata._device_id_bp = cursor.getString(cursor.getColumnIndex("device_id_bp"));

                        glucosedata._manual = manual.toString();
                        glucosedata._createdate = cursor.getInt(cursor.getColumnIndex("createdate"));
                        glucosedata._glucose_data = cursor.getInt(cursor.getColumnIndex("glucose_data"));
                        glucosedata._date = cursor.getString(cursor.getColumnIndex("sdate"));
                        glucosedata._createtime = cursor.getString(cursor.getColumnIndex("stime"));
                        glucosedata._createtime.replaceAll("[:]", "");

                        glucosedata._event = cursor.getInt(cursor.getColumnIndex("event"));

                        arry.add(glucosedata);
                    }
                }
            }
        }
        catch (Exception e) {
            Util.log(e.getMessage());
        }
        finally {
            if (cursor != null) cursor.close();
            if (database != null) closeDatabase(database);
        }

        return arry;
    }
    /**
     * Reads up to MAX_ROW_BASE non-deleted rows, newest first, with every logbook field except idx
     * and photo filled, for a full export. Glucose values are returned as stored, with no unit
     * conversion, and date and time labels use the locale formats.
     */
    public ArrayList<GlucoseDataEx> export(UNIT.GLUCOSE unit) {
        GlucoseDataEx glucosedata = null;
        ArrayList<GlucoseDataEx> arry = null;

        SQLiteDatabase database = null;
        Cursor cursor = null;
        String queryString = "";
        try {
            database = this.openDatabase();

            if (database != null) {
                queryString = "SELECT glucose_data,ketone_data,gki,gki_glucose,gki_ketone,device_id,device_id_bp,device_id_from,seq_number,createdate "
                        + ",flag_cs,flag_ext1,flag_meal,flag_hilow,flag_fasting,flag_nomark,manual "
                        + ",event,event_name "
                        + ",insulin_type,insulin_type_name,insulin_amount,insulin_type2,insulin_type2_name,insulin2_amount "
                        + ",medicine,medicine_name,weight,bp_low,bp_hi,photo "
                        + ",exercise_name,memo,carb,exercise,exercise_time"
                        + ",timeoffset_time "
                        + "FROM glucose_data "
                        + "WHERE (flag_deleted=0 or flag_deleted is null) "
                        + "ORDER BY createdate DESC LIMIT " + MAX_ROW_BASE;

                cursor = database.rawQuery(queryString, null);
                if (cursor != null) {
                    arry = new ArrayList<GlucoseDataEx>();

                    while (cursor.moveToNext()) {
                        glucosedata = new GlucoseDataEx();

                        glucosedata._device_id = cursor.getString(cursor.getColumnIndex("device_id"));
                        glucosedata._device_id_bp = cursor.getString(cursor.getColumnIndex("device_id_bp"));
                        glucosedata._device_id_from = cursor.getString(cursor.getColumnIndex("device_id_from"));
                        glucosedata._seq_number = cursor.getInt(cursor.getColumnIndex("seq_number"));

                        {
                            glucosedata._glucose_data = cursor.getInt(cursor.getColumnIndex("glucose_data"));
                            glucosedata._ketone_data = cursor.getDouble(cursor.getColumnIndex("ketone_data"));
                            glucosedata._gki = cursor.getDouble(cursor.getColumnIndex("gki"));
                            glucosedata._gki_glucose = cursor.getInt(cursor.getColumnIndex("gki_glucose"));
                            glucosedata._gki_ketone = cursor.getDouble(cursor.getColumnIndex("gki_ketone"));
                        }

                        glucosedata._createdate = cursor.getInt(cursor.getColumnIndex("createdate"));
                        glucosedata._date = getDate((long)glucosedata._createdate * 1000L);
                        glucosedata._createtime = getTime((long)glucosedata._createdate * 1000L);
                        glucosedata._flag_cs = cursor.getInt(cursor.getColumnIndex("flag_cs"));
                        glucosedata._flag_ketone = cursor.getInt(cursor.getColumnIndex("flag_ext1"));
                        glucosedata._flag_meal = cursor.getInt(cursor.getColumnIndex("flag_meal"));
                        glucosedata._flag_hilow = cursor.getInt(cursor.getColumnIndex("flag_hilow"));
                        glucosedata._flag_fasting = cursor.getInt(cursor.getColumnIndex("flag_fasting"));
                        glucosedata._flag_nomark = cursor.getInt(cursor.getColumnIndex("flag_nomark"));
                        glucosedata._manual = cursor.getString(cursor.getColumnIndex("manual"));

                        glucosedata._event = cursor.getInt(cursor.getColumnIndex("event"));
                        glucosedata._event_name = cursor.getString(cursor.getColumnIndex("event_name"));

                        glucosedata._insulin_type1 = cursor.getInt(cursor.getColumnIndex("insulin_type"));
                        glucosedata._insulin_type1_name = cursor.getString(cursor.getColumnIndex("insulin_type_name"));
                        glucosedata._insulin1_amount = cursor.getDouble(cursor.getColumnIndex("insulin_amount"));

                        glucosedata._insulin_type2 = cursor.getInt(cursor.getColumnIndex("insulin_type2"));
                        glucosedata._insulin_type2_name = cursor.getString(cursor.getColumnIndex("insulin_type2_name"));
                        glucosedata._insulin2_amount = cursor.getDouble(cursor.getColumnIndex("insulin2_amount"));

                        glucosedata._medicine = cursor.getInt(cursor.getColumnIndex("medicine"));
                        glucosedata._medicine_name = cursor.getString(cursor.getColumnIndex("medicine_name"));

                        glucosedata._weight = cursor.getDouble(cursor.getColumnIndex("weight"));
                        glucosedata._bp_low = cursor.getDouble(cursor.getColumnIndex("bp_low"));
                        glucosedata._bp_hi = cursor.getDouble(cursor.getColumnIndex("bp_hi"));

                        glucosedata._exercise = cursor.getInt(cursor.getColumnIndex("exercise"));
                        glucosedata._exercise_name = cursor.getString(cursor.getColumnIndex("exercise_name"));

                        glucosedata._memo = cursor.getString(cursor.getColumnIndex("memo"));

                        glucosedata._carb = cursor.getInt(cursor.getColumnIndex("carb"));
                        glucosedata._exercise_time = cursor.getInt(cursor.getColumnIndex("exercise_time"));
                        glucosedata._timeoffset_time = cursor.getInt(cursor.getColumnIndex("timeoffset_time"));

                        arry.add(glucosedata);
                    }
                }
            }
        }
        catch (Exception e) {
            Util.log(e.getMessage());
        }
        finally {
            if (cursor != null) cursor.close();
            if (database != null) closeDatabase(database);
        }

        return arry;
    }

	/**
	 * Incremental export: rows whose update_at text sorts after whereArgs[0], plus rows never
	 * edited locally whose update_at is null and that are not deleted, up to MAX_ROW_BASE newest
	 * first. Values are returned as stored. Null when the database cannot be opened.
	 */
	public ArrayList<GlucoseDataEx> export(UNIT.GLUCOSE unit, String[] whereArgs)
	{
		SQLiteDatabase db = null;
		Cursor c = null;
		// on an error the rows read so far are returned
		ArrayList<GlucoseDataEx> clist = null;
		try
		{
			db = openDatabase();
			if(db == null)
				return null;
			
			c = db.rawQuery("SELECT glucose_data,ketone_data,gki,gki_glucose,gki_ketone,device_id,device_id_bp,device_id_from,seq_number,createdate,flag_cs,flag_ext1,flag_meal,flag_hilow,flag_fasting,flag_nomark,manual,event,event_name,insulin_type,insulin_type_name,insulin_amount,insulin_type2,insulin_type2_name,insulin2_amount,medicine,medicine_name,weight,bp_low,bp_hi,photo "+",exercise_name,memo"+",carb,exercise,exercise_time,timeoffset_time"+" FROM glucose_data WHERE (update_at IS NOT NULL AND update_at > ?) OR update_at IS NULL AND (flag_deleted=0 or flag_deleted is null) ORDER BY createdate DESC LIMIT "+MAX_ROW_BASE, whereArgs);
			if (c != null)
			{
				clist = new ArrayList<GlucoseDataEx>();
				while(c.moveToNext())
				{
					GlucoseDataEx data = new GlucoseDataEx();

					data._device_id = c.getString(c.getColumnIndex("device_id"));
					data._device_id_bp = c.getString(c.getColumnIndex("device_id_bp"));
					data._device_id_from = c.getString(c.getColumnIndex("device_id_from"));
					data._seq_number = c.getInt(c.getColumnIndex("seq_number"));
					data._glucose_data = c.getInt(c.getColumnIndex("glucose_data"));
					data._ketone_data = c.getDouble(c.getColumnIndex("ketone_data"));
					data._gki = c.getDouble(c.getColumnIndex("gki"));
					data._gki_glucose = c.getInt(c.getColumnIndex("gki_glucose"));
					data._gki_ketone = c.getDouble(c.getColumnIndex("gki_ketone"));
					data._createdate = c.getInt(c.getColumnIndex("createdate"));
					data._date = getDate(data._createdate * 1000L);
					data._createtime = getTime(data._createdate * 1000L);
					data._flag_cs = c.getInt(c.getColumnIndex("flag_cs"));
					data._flag_ketone = c.getInt(c.getColumnIndex("flag_ext1"));
					data._flag_meal = c.getInt(c.getColumnIndex("flag_meal"));
					data._flag_hilow = c.getInt(c.getColumnIndex("flag_hilow"));
					data._flag_fasting = c.getInt(c.getColumnIndex("flag_fasting"));
					data._flag_nomark = c.getInt(c.getColumnIndex("flag_nomark"));
					data._manual = c.getString(c.getColumnIndex("manual"));
					data._event = c.getInt(c.getColumnIndex("event"));
					data._event_name = c.getString(c.getColumnIndex("event_name"));
					data._insulin_type1 = c.getInt(c.getColumnIndex("insulin_type"));
					data._insulin_type1_name = c.getString(c.getColumnIndex("insulin_type_name"));
					data._insulin1_amount = c.getDouble(c.getColumnIndex("insulin_amount"));
					data._insulin_type2 = c.getInt(c.getColumnIndex("insulin_type2"));
					data._insulin_type2_name = c.getString(c.getColumnIndex("insulin_type2_name"));
					data._insulin2_amount = c.getDouble(c.getColumnIndex("insulin2_amount"));
					data._medicine = c.getInt(c.getColumnIndex("medicine"));
					data._medicine_name = c.getString(c.getColumnIndex("medicine_name"));
					data._weight = c.getDouble(c.getColumnIndex("weight"));
					data._bp_low = c.getDouble(c.getColumnIndex("bp_low"));
					data._bp_hi = c.getDouble(c.getColumnIndex("bp_hi"));
					data._exercise = c.getInt(c.getColumnIndex("exercise"));
					data._exercise_name = c.getString(c.getColumnIndex("exercise_name"));
					data._memo = c.getString(c.getColumnIndex("memo"));
					data._carb = c.getInt(c.getColumnIndex("carb"));
					data._exercise_time = c.getInt(c.getColumnIndex("exercise_time"));
					data._timeoffset_time = c.getInt(c.getColumnIndex("timeoffset_time"));
					clist.add(data);
				}
			}
			return clist;
		}
		catch (Exception e)
		{
			Util.log(e.getMessage());
		}
		finally
		{
			if (c != null)
				c.close();
			if (db != null)
				closeDatabase(db);
		}
		return clist;
	}


	/**
	 * Returns single readings in the date range moved onto today's date at their own hour, minute
	 * and second, so many days can be drawn on one 24-hour axis. type 0 takes all valid readings,
	 * 1 those with flag_meal -1, 2 those with flag_meal 1 and 3 those with flag_fasting 1. Rows
	 * are ordered by hour only, descending.
	 */
	public ArrayList<GlucoseData> queryByTime(String[] whereArgs, int type, UNIT.GLUCOSE unit)
	{
		Cursor cursor = null;

		SQLiteDatabase db = null;
		// on an error the rows read so far are returned
		ArrayList<GlucoseData> list = null;
		try {
			db = openDatabase();
			if (db == null)
				return null;

			String sqlquery_graph="";
			switch (type)
			{
				case 0:
					sqlquery_graph = "SELECT glucose_data,strftime('%H', createdate, 'unixepoch','localtime') as hour ,strftime('%M', createdate, 'unixepoch','localtime') as minutes ,strftime('%S', createdate, 'unixepoch','localtime') as seconds FROM glucose_data WHERE date(createdate, 'unixepoch','localtime') >= ? AND date(createdate, 'unixepoch','localtime') <= ? AND flag_hilow=0 AND flag_cs=0 AND (flag_ext1=0 or flag_ext1 is null) AND glucose_data >= 10 AND glucose_data <= 600 AND (flag_deleted=0 or flag_deleted is null) ORDER BY strftime('%H', createdate, 'unixepoch','localtime') DESC LIMIT "+MAX_ROW_UI;
					break;

				case 1:
					sqlquery_graph = "SELECT glucose_data,strftime('%H', createdate, 'unixepoch','localtime') as hour ,strftime('%M', createdate, 'unixepoch','localtime') as minutes ,strftime('%S', createdate, 'unixepoch','localtime') as seconds FROM glucose_data WHERE date(createdate, 'unixepoch','localtime') >= ? AND date(createdate, 'unixepoch','localtime') <= ? AND flag_hilow=0 AND flag_cs=0 AND (flag_ext1=0 or flag_ext1 is null) AND flag_meal=-1 AND glucose_data >= 10 AND glucose_data <= 600 AND (flag_deleted=0 or flag_deleted is null) ORDER BY strftime('%H', createdate, 'unixepoch','localtime') DESC LIMIT "+MAX_ROW_UI;
					break;

				case 2:
					sqlquery_graph = "SELECT glucose_data,strftime('%H', createdate, 'unixepoch','localtime') as hour ,strftime('%M', createdate, 'unixepoch','localtime') as minutes ,strftime('%S', createdate, 'unixepoch','localtime') as seconds FROM glucose_data WHERE date(createdate, 'unixepoch','localtime') >= ? AND date(createdate, 'unixepoch','localtime') <= ? AND flag_hilow=0 AND flag_cs=0 AND (flag_ext1=0 or flag_ext1 is null) AND flag_meal=1 AND glucose_data >= 10 AND glucose_data <= 600 AND (flag_deleted=0 or flag_deleted is null) ORDER BY strftime('%H', createdate, 'unixepoch','localtime') DESC LIMIT "+MAX_ROW_UI;
					break;

				case 3:
					sqlquery_graph = "SELECT glucose_data,strftime('%H', createdate, 'unixepoch','localtime') as hour ,strftime('%M', createdate, 'unixepoch','localtime') as minutes ,strftime('%S', createdate, 'unixepoch','localtime') as seconds FROM glucose_data WHERE date(createdate, 'unixepoch','localtime') >= ? AND date(createdate, 'unixepoch','localtime') <= ? AND flag_hilow=0 AND flag_cs=0 AND (flag_ext1=0 or flag_ext1 is null) AND flag_fasting=1 AND glucose_data >= 10 AND glucose_data <= 600 AND (flag_deleted=0 or flag_deleted is null) ORDER BY strftime('%H', createdate, 'unixepoch','localtime') DESC LIMIT "+MAX_ROW_UI;
					break;
			}

			cursor = db.rawQuery(sqlquery_graph, whereArgs);
			if (cursor != null)
			{
				list = null;
				// One calendar, started from now, is reused for every row and only its time of day
				// is set, so each point lands on today's date; a reading taken at 07:45:10 on any
				// day becomes today 07:45:10.
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);

				list = new ArrayList<GlucoseData>();
				while (cursor.moveToNext())
				{
					GlucoseData data = new GlucoseData();
					data._glucose_data = cursor.getInt(cursor.getColumnIndex("glucose_data"));
					if (unit == UNIT.GLUCOSE.MMOLL)
					{
						long round = Math.round((data._glucose_data * 10) / 18.016);
						double round2 = (double)round;
						round2 = round2 / 10;
						data._glucose_data = round2;
					}

					// A part that cannot be parsed leaves the calendar's previous values, so the
					// point reuses the time of the row before it.
					try {
						String s_hour = cursor.getString(cursor.getColumnIndex("hour"));
						String s_min = cursor.getString(cursor.getColumnIndex("minutes"));
						String s_sec = cursor.getString(cursor.getColumnIndex("seconds"));

						cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(s_hour));
						cal.set(Calendar.MINUTE, Integer.parseInt(s_min));
						cal.set(Calendar.SECOND, Integer.parseInt(s_sec));
					} catch (NumberFormatException e) {}

					data._createdate = cal.getTimeInMillis()/1000L;
					data._date = getDate(data._createdate*1000L);
					data._createtime = getTime(data._createdate*1000L);
					list.add(data);
				}
			}
			return list;
		}
		catch (Exception e) {
			Util.log(e.getMessage());
		}
		finally
		{
			if (cursor != null)
				cursor.close();
			if (db != null)
				closeDatabase(db);
		}

		return list;
	}


	/**
	 * Averages valid readings per local hour over the date range, using the same type filters as
	 * queryByTime, and places each average at half past that hour today, e.g. the 14 bucket
	 * becomes today 14:30:00. Returns null for a type outside 0 to 3.
	 */
	public ArrayList<GlucoseData> queryAvgByTime(String[] whereArgs, int type, UNIT.GLUCOSE unit)
	{
		Cursor cursor = null;

		SQLiteDatabase db = null;
		// on an error the rows read so far are returned
		ArrayList<GlucoseData> list = null;
		try
		{
			db = openDatabase();
			if (db != null)
			{
				String sqlquery_graph ="";
				switch (type)
				{
					case 0:
						sqlquery_graph = "SELECT avg(glucose_data) as glucose_data,strftime('%H',createdate, 'unixepoch','localtime') as createdate FROM glucose_data WHERE date(createdate, 'unixepoch','localtime') >= ? AND date(createdate, 'unixepoch','localtime') <= ? AND flag_hilow=0 AND flag_cs=0 AND (flag_ext1=0 or flag_ext1 is null) AND glucose_data >= 10 AND glucose_data <= 600 AND (flag_deleted=0 or flag_deleted is null) GROUP BY strftime('%H', createdate, 'unixepoch','localtime') ORDER BY strftime('%H', createdate, 'unixepoch','localtime') DESC LIMIT "+MAX_ROW_UI;
						break;
					case 1:
						sqlquery_graph="SELECT avg(glucose_data) as glucose_data,strftime('%H',createdate, 'unixepoch','localtime') as createdate FROM glucose_data WHERE date(createdate, 'unixepoch','localtime') >= ? AND date(createdate, 'unixepoch','localtime') <= ? AND flag_hilow=0 AND flag_cs=0 AND (flag_ext1=0 or flag_ext1 is null) AND flag_meal=-1 AND glucose_data >= 10 AND glucose_data <= 600 AND (flag_deleted=0 or flag_deleted is null) GROUP BY strftime('%H', createdate, 'unixepoch','localtime') ORDER BY strftime('%H', createdate, 'unixepoch','localtime') DESC LIMIT "+MAX_ROW_UI;
						break;
					case 2:
						sqlquery_graph="SELECT avg(glucose_data) as glucose_data,strftime('%H',createdate, 'unixepoch','localtime') as createdate FROM glucose_data WHERE date(createdate, 'unixepoch','localtime') >= ? AND date(createdate, 'unixepoch','localtime') <= ? AND flag_hilow=0 AND flag_cs=0 AND (flag_ext1=0 or flag_ext1 is null) AND flag_meal=1 AND glucose_data >= 10 AND glucose_data <= 600 AND (flag_deleted=0 or flag_deleted is null) GROUP BY strftime('%H', createdate, 'unixepoch','localtime') ORDER BY strftime('%H', createdate, 'unixepoch','localtime') DESC LIMIT "+MAX_ROW_UI;
						break;
					case 3:
						sqlquery_graph="SELECT avg(glucose_data) as glucose_data,strftime('%H',createdate, 'unixepoch','localtime') as createdate FROM glucose_data WHERE date(createdate, 'unixepoch','localtime') >= ? AND date(createdate, 'unixepoch','localtime') <= ? AND flag_hilow=0 AND flag_cs=0 AND (flag_ext1=0 or flag_ext1 is null) AND flag_fasting=1 AND glucose_data >= 10 AND glucose_data <= 600 AND (flag_deleted=0 or flag_deleted is null) GROUP BY strftime('%H', createdate, 'unixepoch','localtime') ORDER BY strftime('%H', createdate, 'unixepoch','localtime') DESC LIMIT "+MAX_ROW_UI;
						break;
				}

				if (sqlquery_graph.length() == 0)
				{
					return null;
				}

				cursor = db.rawQuery(sqlquery_graph, whereArgs);
				if (cursor != null)
				{
					list = null;
					Calendar cal = Calendar.getInstance();
					// The minute is fixed at 30 and never changed in the loop; only the hour is
					// set per row.
					cal.set(Calendar.MINUTE, 30);
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MILLISECOND, 0);

					list = new ArrayList<GlucoseData>();
					while (cursor.moveToNext())
					{
						GlucoseData data = new GlucoseData();
						// getInt keeps the integer part of the SQL average, e.g. 123.7 gives 123,
						// before any unit conversion.
						data._glucose_data = cursor.getInt(cursor.getColumnIndex("glucose_data"));
						if (unit == UNIT.GLUCOSE.MMOLL)
						{
							long round = Math.round((data._glucose_data * 10) / 18.016);
							double round2 = (double)round;
							round2 = round2 / 10;
							data._glucose_data = round2;
						}

						try {
							String s_hour = cursor.getString(cursor.getColumnIndex("createdate"));
							cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(s_hour));
						} catch (NumberFormatException e) {}

						data._createdate = cal.getTimeInMillis()/1000L;
						data._date = getDate(data._createdate*1000L);
						data._createtime = getTime(data._createdate*1000L);
						list.add(data);
						Util.log("--db avg data: "+data._glucose_data);
					}
				}
				return list;
			}
		}
		catch (Exception e)
		{
			Util.log(e.getMessage());
		}
		finally
		{
			if (cursor != null)
				cursor.close();
			if (db != null)
				closeDatabase(db);
		}

		return list;
	}

	 	/**
	 	 * Returns min, max and average of valid readings in the date range in that order, each
	 	 * rounded to one decimal, after converting to mmol/L when asked. Example in mmol/L with
	 	 * min 72, max 180 and average 126.5: 4.0, 10.0 and 7.0. With no matching rows the
	 	 * aggregates are NULL and read as 0, giving three zeros. Null when opening or the query
	 	 * fails.
	 	 */
	 	public ArrayList<Double> queryMinMax(String[] params, UNIT.GLUCOSE glucoseUnit){

	        ArrayList<Double> list = null;
	        Cursor c = null;
	        SQLiteDatabase db = null;

	        try {

	            db = openDatabase();

	            if (db != null) {
	                c = db.rawQuery("SELECT MIN(glucose_data) as min_glucose, MAX(glucose_data) as max_glucose, AVG(glucose_data) as avg_glucose FROM glucose_data WHERE date(createdate, 'unixepoch','localtime') >= ? AND date(createdate, 'unixepoch','localtime') <= ? AND flag_hilow=0 AND flag_cs=0 AND (flag_ext1=0 or flag_ext1 is null) AND glucose_data >= 10 AND glucose_data <= 600 AND (flag_deleted=0 or flag_deleted is null) ", params);

	                if (c != null) {
	                    //list size = 3
	                    if (c.moveToNext()){
	                        double min = c.getDouble(c.getColumnIndex("min_glucose"));
	                        double max = c.getDouble(c.getColumnIndex("max_glucose"));
	                        double avg = c.getDouble(c.getColumnIndex("avg_glucose"));
	                        list = new ArrayList<Double>();

	                        // convert mg/dL to mmol/L
	                        if(glucoseUnit == UNIT.GLUCOSE.MMOLL){
	                            min = min / 18.016;
	                            max = max / 18.016;
	                            avg = avg / 18.016;
	                        }

	                        // Rounding happens for both units, so an mg/dL average of 123.456
	                        // becomes 123.5.
	                        min = ((double)Math.round(min *10))/10;
	                        max = ((double)Math.round(max *10))/10;
	                        avg = ((double)Math.round(avg *10))/10;

	                        list.add(min);
	                        list.add(max);
	                        list.add(avg);
	                    }

	                }

	            }
	        } catch (Exception e) {
	            Util.log(e.getMessage());
	        } finally {
	            if(c != null) c.close();
	            if(db != null) closeDatabase(db);
	        }

	        return list;

		}
	 	/**
	 	 * Same paging and columns as query(parameters, unit), but the caller supplies the filter.
	 	 * arg is raw SQL placed right after WHERE and directly before AND, so it must end with a
	 	 * space, e.g. 'event=1 '; params must give arg's placeholders first, then page size and
	 	 * offset. A null or empty arg leaves only the deletion filter.
	 	 */
	 	public ArrayList<GlucoseDataEx> queryList(String arg, String[] params, UNIT.GLUCOSE glucoseUnit){

	        ArrayList<GlucoseDataEx> list = null;
	        Cursor c = null;
	        SQLiteDatabase db = null;

	        try {

	            db = openDatabase();

	            if (db != null) {
	                String query = "SELECT idx,device_id,device_id_bp,device_id_from,glucose_data,ketone_data,gki,gki_glucose,gki_ketone,createdate,event,manual,flag_hilow,flag_cs,flag_ext1,flag_meal,flag_fasting,photo "
	                        +",insulin_amount,insulin2_amount,bp_hi,bp_low,weight,medicine,medicine_name,carb "
	                        +",memo "
	                        +",exercise_time "
	                        +",timeoffset_time "
	                        +"FROM glucose_data WHERE ";
	                if(arg != null && arg.length() > 0)
	                    query = query + arg + "AND (flag_deleted=0 or flag_deleted is null) ";
	                else
	                    query = query + "(flag_deleted=0 or flag_deleted is null) ";
	                query = query + "ORDER BY createdate DESC LIMIT ? OFFSET ? ";
	                c = db.rawQuery(query, params);

	                if (c != null) {
	                	list = new ArrayList<GlucoseDataEx>();
	                	
	                    while (c.moveToNext()) {

	                        GlucoseDataEx item = new GlucoseDataEx();
	                        item._idx = c.getInt(c.getColumnIndex("idx"));
	                        item._device_id = c.getString(c.getColumnIndex("device_id"));
	                        item._device_id_bp = c.getString(c.getColumnIndex("device_id_bp"));
	                        item._device_id_from = c.getString(c.getColumnIndex("device_id_from"));
	                        item._createdate = c.getLong(c.getColumnIndex("createdate"));
	                        item._event = c.getInt(c.getColumnIndex("event"));
	                        item._flag_hilow = c.getInt(c.getColumnIndex("flag_hilow"));
	                        item._flag_cs = c.getInt(c.getColumnIndex("flag_cs"));
	                        item._flag_ketone = c.getInt(c.getColumnIndex("flag_ext1"));
	                        item._flag_meal = c.getInt(c.getColumnIndex("flag_meal"));
	                        item._flag_fasting = c.getInt(c.getColumnIndex("flag_fasting"));
	                        item._manual = c.getString(c.getColumnIndex("manual"));

	                        item._glucose_data = c.getInt(c.getColumnIndex("glucose_data"));

	                        // Ketone-flagged rows are returned as stored, without conversion.
	                        if(glucoseUnit == UNIT.GLUCOSE.MMOLL  && item._flag_ketone == 0) {
	                            double doubleval = Math.round(item._glucose_data*10 /18.016);
	                            doubleval = doubleval / 10;
	                            item._glucose_data = doubleval;
	                        }
	                        item._ketone_data = c.getDouble(c.getColumnIndex("ketone_data"));
	                        item._gki = c.getDouble(c.getColumnIndex("gki"));
	                        item._gki_glucose = c.getInt(c.getColumnIndex("gki_glucose"));
	                        item._gki_ketone = c.getDouble(c.getColumnIndex("gki_ketone"));
	                        item._date = getDate(item._createdate * 1000);
	                        item._createtime = getTime(item._createdate * 1000);

	                        item._insulin1_amount = c.getDouble(c.getColumnIndex("insulin_amount"));
	                        item._insulin2_amount = c.getDouble(c.getColumnIndex("insulin2_amount"));
	                        item._bp_hi = c.getDouble(c.getColumnIndex("bp_hi"));
	                        item._bp_low = c.getDouble(c.getColumnIndex("bp_low"));
	                        item._weight = c.getDouble(c.getColumnIndex("weight"));
	                        item._medicine = c.getInt(c.getColumnIndex("medicine"));
	                        item._medicine_name = c.getString(c.getColumnIndex("medicine_name"));
	                        item._carb = c.getInt(c.getColumnIndex("carb"));
	                        item._exercise_time = c.getInt(c.getColumnIndex("exercise_time"));
	                        item._memo =c.getString(c.getColumnIndex("memo")); 
	                        byte[] bytphoto = c.getBlob(c.getColumnIndex("photo"));
	                        if(bytphoto != null){
	                        	item._photo = Util.getBitmap(bytphoto);

	                        }
	                        item._timeoffset_time = c.getInt(c.getColumnIndex("timeoffset_time"));

	                        list.add(item);
	                    }
	                }

	            }
	        } catch (Exception e) {
	            Util.log(e.getMessage());
	        } finally {
	            if(c != null) c.close();
	            if(db != null) closeDatabase(db);
	        }

	        return list;

		}
		/**
		 * Loads one non-deleted entry with every detail field for editing; null when the idx does
		 * not exist, is soft-deleted or the query fails. timeoffset_time is not selected here, so
		 * that field of the result is not filled.
		 */
		public GlucoseDataEx query(int nIdx, UNIT.GLUCOSE glucoseUnit){

	        GlucoseDataEx item = null;
	        Cursor c = null;
	        SQLiteDatabase db = null;

	        try {

	            db = openDatabase();

	            if (db != null) {
	                String query = "SELECT idx,device_id,device_id_bp,device_id_from,seq_number,glucose_data,ketone_data,gki,gki_glucose,gki_ketone,createdate,flag_cs,flag_ext1,flag_meal,flag_hilow,flag_fasting,manual,event,event_name,"
	                		+ "insulin_type,insulin_type_name,insulin_amount,insulin_type2,insulin_type2_name,insulin2_amount,medicine,medicine_name,"
	                		+ "weight,bp_low,bp_hi"
	                        + ",photo ,exercise,exercise_name,memo "
	                        +",carb "
	                        +",exercise_time "
	                        + "FROM glucose_data WHERE idx=? AND (flag_deleted=0 or flag_deleted is null) ";

	                c = db.rawQuery(query, new String[]{String.valueOf(nIdx)});

	                if (c != null) {
	                    if (c.moveToNext()) {

	                        item = new GlucoseDataEx();
	                        item._idx = c.getInt(c.getColumnIndex("idx"));
	                        item._device_id = c.getString(c.getColumnIndex("device_id"));
	                        item._device_id_bp = c.getString(c.getColumnIndex("device_id_bp"));
	                        item._device_id_from = c.getString(c.getColumnIndex("device_id_from"));
	                        item._seq_number = c.getInt(c.getColumnIndex("seq_number"));
	                        item._createdate = c.getInt(c.getColumnIndex("createdate"));
	                        item._date = getDate(item._createdate * 1000);
	                        item._createtime = getTime(item._createdate * 1000);
	                        item._flag_cs = c.getInt(c.getColumnIndex("flag_cs"));
	                        item._flag_ketone = c.getInt(c.getColumnIndex("flag_ext1"));
	                        item._glucose_data = c.getInt(c.getColumnIndex("glucose_data"));
	                        if(glucoseUnit == UNIT.GLUCOSE.MMOLL  && item._flag_ketone == 0) {
	                            double doubleval = Math.round(item._glucose_data*10 /18.016);
	                            doubleval = doubleval / 10;
	                            item._glucose_data = doubleval;
	                        }
	                        item._ketone_data = c.getDouble(c.getColumnIndex("ketone_data"));
	                        item._gki = c.getDouble(c.getColumnIndex("gki"));
	                        item._gki_glucose = c.getInt(c.getColumnIndex("gki_glucose"));
	                        item._gki_ketone = c.getDouble(c.getColumnIndex("gki_ketone"));

	                        item._flag_meal = c.getInt(c.getColumnIndex("flag_meal"));
	                        item._flag_hilow = c.getInt(c.getColumnIndex("flag_hilow"));
	                        item._flag_fasting = c.getInt(c.getColumnIndex("flag_fasting"));
	                        item._manual = c.getString(c.getColumnIndex("manual"));

	                        item._event = c.getInt(c.getColumnIndex("event"));
	                        item._event_name = c.getString(c.getColumnIndex("event_name"));

	                        item._insulin_type1 = c.getInt(c.getColumnIndex("insulin_type"));
	                        item._insulin_type1_name = c.getString(c.getColumnIndex("insulin_type_name"));
	                        item._insulin1_amount = c.getDouble(c.getColumnIndex("insulin_amount"));
	                        
	                        item._insulin_type2 = c.getInt(c.getColumnIndex("insulin_type2"));
	                        item._insulin_type2_name = c.getString(c.getColumnIndex("insulin_type2_name"));
	                        item._insulin2_amount = c.getDouble(c.getColumnIndex("insulin2_amount"));
	                        
	                        item._medicine = c.getInt(c.getColumnIndex("medicine"));
	                        item._medicine_name = c.getString(c.getColumnIndex("medicine_name"));
	                        
	                        item._weight = c.getDouble(c.getColumnIndex("weight"));
	                        item._bp_low = c.getDouble(c.getColumnIndex("bp_low"));
	                        item._bp_hi = c.getDouble(c.getColumnIndex("bp_hi"));
	                        byte[] bytphoto = c.getBlob(c.getColumnIndex("photo"));
	                        if(bytphoto != null){
	                        	item._photo = Util.getBitmap(bytphoto);
	                        }

	                        item._exercise = c.getInt(c.getColumnIndex("exercise"));
	                        item._exercise_name = c.getString(c.getColumnIndex("exercise_name"));
	                        item._memo =  c.getString(c.getColumnIndex("memo")); 
	                        item._carb = c.getInt(c.getColumnIndex("carb"));
	                        item._exercise_time = c.getInt(c.getColumnIndex("exercise_time"));

	                    }
	                }

	            }
	        } catch (Exception e) {
	            Util.log(e.getMessage());
	        } finally {
	        	 if(c != null) c.close();
	            if(db != null) closeDatabase(db);
	        }

	        return item;

		}
		
        /**
         * Removes the row for good, unlike delete(int) which only flags it; a row removed this way
         * has no update_at left for the uploads to send. Returns the number of rows removed, 0
         * when none matched or on error.
         */
        public int deleteGlucose(int idx){

            int nRet = 0;
            SQLiteDatabase db = null;

            try {

                db = openDatabase();

                if (db != null) {

                	 nRet = db.delete("glucose_data", "idx = ?", new String[]{String.valueOf(idx)});
                }

            } catch (Exception e) {
                Util.log(e.getMessage());
            } finally {
                if(db != null) closeDatabase(db);
            }

            return nRet;
        }

	/**
	 * Records the last upload time for the clinic account identified by ip, port and id: an
	 * existing row gets the new time, otherwise a new row with the password is inserted. The
	 * password is written only on that insert and not refreshed by later updates.
	 */
	public int updateClinicUploadTime(String ip, String port, String id, String pw, long uploadtime) {
		int ret = FAIL;
		SQLiteDatabase db = null;
		try {
			db = openDatabase();

			if ( db != null ) {
				String sql = "ip=? and port=? and id=?";
				String[] selection = { ip, port, id };

				ContentValues values = new ContentValues();
				values.put("last_upload_time", uploadtime);
				
				// The update is tried first; an update count of 0 is what selects the insert
				// branch.
				if ( db.update("clinic_upload", values, sql, selection) > 0 ) {
					ret = SUCCESS;
				} else {
					values = new ContentValues();
					values.put("ip", ip);
					values.put("port", port);
					values.put("id", id);
					values.put("pw", pw);
					values.put("last_upload_time", uploadtime);

					long idx = db.insertOrThrow("clinic_upload", null, values);
					if ( idx != -1 )
						ret = SUCCESS;								
				}
			}			
		} catch ( SQLiteConstraintException e ) {
			Util.log(e.getMessage());
		} catch ( Exception e ) {
			Util.log(e.getMessage());
		} finally {
			if ( db != null )
				closeDatabase(db);
		}
		
		return ret;
	}	

	/**
	 * last_upload_time of the matching clinic account, 0 when there is none; with several matches
	 * the row the cursor returns last wins.
	 */
	public long queryClinicLastUploadTime(String ip, String port, String id) {
		long		uploadtime = 0;
		SQLiteDatabase db = null;
		Cursor cursor = null;

		String[] selection = { ip, port, id };
		
		try {
			db = openDatabase();

			if ( db != null ) {
				cursor = db.rawQuery("SELECT last_upload_time FROM clinic_upload WHERE ip=? AND port=? AND id=?", selection);

				if ( cursor != null && cursor.moveToLast() )
					uploadtime = cursor.getLong(cursor.getColumnIndex("last_upload_time"));
			}
		} catch (Exception e) {
			Util.log(e.getMessage());
		} finally {
			if( cursor!=null )
				cursor.close();
			if ( db != null )
				closeDatabase(db);
		}

		return uploadtime;			
	}	
	
	/**
	 * Returns rows, deleted ones included, whose update_at text sorts after lastTime, newest first
	 * with no row limit, so soft deletions are sent too. Every field is returned as stored,
	 * including _update_at and the server sync date.
	 */
	public ArrayList<GlucoseDataEx> queryClinicUploadData(String lastTime) {
		ArrayList<GlucoseDataEx> arr = null;
		
		String[] selection = { String.valueOf(lastTime) };
		
		SQLiteDatabase db = null;
		Cursor cursor = null;
		
		try {
			db = openDatabase();
			
			if ( db != null ) {			
				String query = "SELECT idx ,device_id ,device_id_bp ,device_id_from,seq_number ,glucose_data ,ketone_data,gki,gki_glucose,gki_ketone,createdate ,createdate_iso8601 ,update_at ,flag_deleted ,smartlog_update_at ,flag_cs ,flag_ext1 ,flag_meal ,flag_hilow ,flag_fasting ,flag_nomark ,flag_deleted ,manual ,event ,event_name ,insulin_type ,insulin_type_name ,insulin_amount ,insulin_type2 ,insulin_type2_name ,insulin2_amount ,medicine ,medicine_name ,weight ,bp_low ,bp_hi ,photo ,exercise ,exercise_name ,memo ,carb ,exercise_time ,timeoffset_time FROM glucose_data WHERE (update_at IS NOT NULL AND update_at > ?) ORDER BY createdate DESC";
				// An epoch time stamp also takes the rows that have no update_at yet
				if ( lastTime.contains("1970")) {
					query = "SELECT idx ,device_id ,device_id_bp ,device_id_from,seq_number ,glucose_data ,ketone_data,gki,gki_glucose,gki_ketone,createdate ,createdate_iso8601 ,update_at ,flag_deleted ,smartlog_update_at ,flag_cs ,flag_ext1 ,flag_meal ,flag_hilow ,flag_fasting ,flag_nomark ,flag_deleted ,manual ,event ,event_name ,insulin_type ,insulin_type_name ,insulin_amount ,insulin_type2 ,insulin_type2_name ,insulin2_amount ,medicine ,medicine_name ,weight ,bp_low ,bp_hi ,photo ,exercise ,exercise_name ,memo ,carb ,exercise_time ,timeoffset_time FROM glucose_data WHERE (update_at IS NOT NULL AND update_at > ?) OR update_at IS NULL ORDER BY createdate DESC";
				}
				cursor = db.rawQuery(query, selection);
				if ( cursor != null ) {
					arr = new ArrayList<GlucoseDataEx>();
					
					while ( cursor.moveToNext() ) {						
						GlucoseDataEx d = new GlucoseDataEx();
						
						d._idx = cursor.getInt(cursor.getColumnIndex("idx"));
						d._device_id = cursor.getString(cursor.getColumnIndex("device_id"));
						d._device_id_bp = cursor.getString(cursor.getColumnIndex("device_id_bp"));
						d._device_id_from = cursor.getString(cursor.getColumnIndex("device_id_from"));
						
						d._seq_number = cursor.getInt(cursor.getColumnIndex("seq_number"));
						d._createdate = cursor.getInt(cursor.getColumnIndex("createdate"));
						d._createdate_iso8601 = cursor.getString(cursor.getColumnIndex("createdate_iso8601"));
						d._update_at = cursor.getString(cursor.getColumnIndex("update_at"));
						d._date = getDate((long)d._createdate * 1000);
						d._createtime = getTime((long)d._createdate * 1000);
						
						d._flag_deleted = cursor.getInt(cursor.getColumnIndex("flag_deleted"));
						d._smartlog_date = cursor.getString(cursor.getColumnIndex("smartlog_update_at"));
						d._flag_cs = cursor.getInt(cursor.getColumnIndex("flag_cs"));
						d._flag_ketone = cursor.getInt(cursor.getColumnIndex("flag_ext1"));
						d._glucose_data = cursor.getInt(cursor.getColumnIndex("glucose_data"));
						d._ketone_data = cursor.getDouble(cursor.getColumnIndex("ketone_data"));
						d._gki = cursor.getDouble(cursor.getColumnIndex("gki"));
						d._gki_glucose = cursor.getInt(cursor.getColumnIndex("gki_glucose"));
						d._gki_ketone = cursor.getDouble(cursor.getColumnIndex("gki_ketone"));
						d._flag_meal = cursor.getInt(cursor.getColumnIndex("flag_meal"));
						d._flag_hilow = cursor.getInt(cursor.getColumnIndex("flag_hilow"));
						d._flag_fasting = cursor.getInt(cursor.getColumnIndex("flag_fasting"));
						d._flag_nomark = cursor.getInt(cursor.getColumnIndex("flag_nomark"));
						d._flag_deleted = cursor.getInt(cursor.getColumnIndex("flag_deleted"));
						
						d._manual = cursor.getString(cursor.getColumnIndex("manual"));
						d._event = cursor.getInt(cursor.getColumnIndex("event"));
						d._event_name = cursor.getString(cursor.getColumnIndex("event_name"));
						d._insulin_type1 = cursor.getInt(cursor.getColumnIndex("insulin_type"));
						d._insulin_type1_name = cursor.getString(cursor.getColumnIndex("insulin_type_name"));
						d._insulin1_amount = cursor.getDouble(cursor.getColumnIndex("insulin_amount"));
						d._insulin_type2 = cursor.getInt(cursor.getColumnIndex("insulin_type2"));
						d._insulin_type2_name = cursor.getString(cursor.getColumnIndex("insulin_type2_name"));
						d._insulin2_amount = cursor.getDouble(cursor.getColumnIndex("insulin2_amount"));
						d._medicine = cursor.getInt(cursor.getColumnIndex("medicine"));
						d._medicine_name = cursor.getString(cursor.getColumnIndex("medicine_name"));
						d._weight = cursor.getDouble(cursor.getColumnIndex("weight"));
						d._bp_low = cursor.getDouble(cursor.getColumnIndex("bp_low"));
						d._bp_hi = cursor.getDouble(cursor.getColumnIndex("bp_hi"));
						d._exercise = cursor.getInt(cursor.getColumnIndex("exercise"));
						d._exercise_name = cursor.getString(cursor.getColumnIndex("exercise_name"));
						d._memo = cursor.getString(cursor.getColumnIndex("memo"));
						d._carb = cursor.getInt(cursor.getColumnIndex("carb"));
						d._exercise_time = cursor.getInt(cursor.getColumnIndex("exercise_time"));
						d._timeoffset_time = cursor.getInt(cursor.getColumnIndex("timeoffset_time"));
						
						byte[] photo = cursor.getBlob(cursor.getColumnIndex("photo"));
						if ( photo != null )
							d._photo = Util.getBitmap(photo);
						
						arr.add(d);
					}
				}
			}
		} catch (Exception e) {
			Util.log(e.getMessage());
		} finally {
			if( cursor!=null )
				cursor.close();
			if ( db != null )
				closeDatabase(db);
		}
		
		return arr;	
	}	
	
	/**
	 * Same selection as queryClinicUploadData for the cloud sync, except that an empty lastTime,
	 * rather than a 1970 time stamp, triggers including never-edited rows. A null lastTime throws
	 * on length() inside the try and gives null.
	 */
	public ArrayList<GlucoseDataEx> queryCloudGlucoseData(String lastTime) {
		ArrayList<GlucoseDataEx> arr = null;
		
		String[] selection = { lastTime };
		
		SQLiteDatabase db = null;
		Cursor cursor = null;
		
		try {
			db = openDatabase();
			
			if ( db != null ) {			
				String query = "SELECT idx ,device_id ,device_id_bp ,device_id_from,seq_number ,glucose_data ,ketone_data,gki,gki_glucose,gki_ketone,createdate ,createdate_iso8601 ,update_at ,flag_deleted ,smartlog_update_at ,flag_cs ,flag_ext1 ,flag_meal ,flag_hilow ,flag_fasting ,flag_nomark ,manual ,event ,event_name ,insulin_type ,insulin_type_name ,insulin_amount ,insulin_type2 ,insulin_type2_name ,insulin2_amount ,medicine ,medicine_name ,weight ,bp_low ,bp_hi ,photo ,exercise ,exercise_name ,memo ,carb ,exercise_time ,timeoffset_time FROM glucose_data WHERE (update_at IS NOT NULL AND update_at > ?) ORDER BY createdate DESC";
				// Without a last time the rows that have no update_at yet are taken too
				if ( lastTime.length() <= 0 ) {
					query = "SELECT idx ,device_id ,device_id_bp ,device_id_from,seq_number ,glucose_data ,ketone_data,gki,gki_glucose,gki_ketone,createdate ,createdate_iso8601 ,update_at ,flag_deleted ,smartlog_update_at ,flag_cs ,flag_ext1 ,flag_meal ,flag_hilow ,flag_fasting ,flag_nomark ,manual ,event ,event_name ,insulin_type ,insulin_type_name ,insulin_amount ,insulin_type2 ,insulin_type2_name ,insulin2_amount ,medicine ,medicine_name ,weight ,bp_low ,bp_hi ,photo ,exercise ,exercise_name ,memo ,carb ,exercise_time ,timeoffset_time FROM glucose_data WHERE (update_at IS NOT NULL AND update_at > ?) OR update_at IS NULL ORDER BY createdate DESC";
				}
				cursor = db.rawQuery(query, selection);
				if ( cursor != null ) {
					arr = new ArrayList<GlucoseDataEx>();
					
					while ( cursor.moveToNext() ) {						
						GlucoseDataEx d = new GlucoseDataEx();
						
						d._idx = cursor.getInt(cursor.getColumnIndex("idx"));
						d._device_id = cursor.getString(cursor.getColumnIndex("device_id"));
						d._device_id_bp = cursor.getString(cursor.getColumnIndex("device_id_bp"));
						d._device_id_from = cursor.getString(cursor.getColumnIndex("device_id_from"));
						
						d._seq_number = cursor.getInt(cursor.getColumnIndex("seq_number"));
						d._createdate = cursor.getInt(cursor.getColumnIndex("createdate"));
						d._createdate_iso8601 = cursor.getString(cursor.getColumnIndex("createdate_iso8601"));
						d._update_at = cursor.getString(cursor.getColumnIndex("update_at"));
						d._date = getDate((long)d._createdate * 1000);
						d._createtime = getTime((long)d._createdate * 1000);
						
						d._flag_deleted = cursor.getInt(cursor.getColumnIndex("flag_deleted"));
						d._smartlog_date = cursor.getString(cursor.getColumnIndex("smartlog_update_at"));
						d._flag_cs = cursor.getInt(cursor.getColumnIndex("flag_cs"));
						d._flag_ketone = cursor.getInt(cursor.getColumnIndex("flag_ext1"));
						d._glucose_data = cursor.getInt(cursor.getColumnIndex("glucose_data"));
						d._ketone_data = cursor.getDouble(cursor.getColumnIndex("ketone_data"));
						d._gki = cursor.getDouble(cursor.getColumnIndex("gki"));
						d._gki_glucose = cursor.getInt(cursor.getColumnIndex("gki_glucose"));
						d._gki_ketone = cursor.getDouble(cursor.getColumnIndex("gki_ketone"));
						d._flag_meal = cursor.getInt(cursor.getColumnIndex("flag_meal"));
						d._flag_hilow = cursor.getInt(cursor.getColumnIndex("flag_hilow"));
						d._flag_fasting = cursor.getInt(cursor.getColumnIndex("flag_fasting"));
						d._flag_nomark = cursor.getInt(cursor.getColumnIndex("flag_nomark"));
						
						d._manual = cursor.getString(cursor.getColumnIndex("manual"));
						d._event = cursor.getInt(cursor.getColumnIndex("event"));
						d._event_name = cursor.getString(cursor.getColumnIndex("event_name"));
						d._insulin_type1 = cursor.getInt(cursor.getColumnIndex("insulin_type"));
						d._insulin_type1_name = cursor.getString(cursor.getColumnIndex("insulin_type_name"));
						d._insulin1_amount = cursor.getDouble(cursor.getColumnIndex("insulin_amount"));
						d._insulin_type2 = cursor.getInt(cursor.getColumnIndex("insulin_type2"));
						d._insulin_type2_name = cursor.getString(cursor.getColumnIndex("insulin_type2_name"));
						d._insulin2_amount = cursor.getDouble(cursor.getColumnIndex("insulin2_amount"));
						d._medicine = cursor.getInt(cursor.getColumnIndex("medicine"));
						d._medicine_name = cursor.getString(cursor.getColumnIndex("medicine_name"));
						d._weight = cursor.getDouble(cursor.getColumnIndex("weight"));
						d._bp_low = cursor.getDouble(cursor.getColumnIndex("bp_low"));
						d._bp_hi = cursor.getDouble(cursor.getColumnIndex("bp_hi"));
						d._exercise = cursor.getInt(cursor.getColumnIndex("exercise"));
						d._exercise_name = cursor.getString(cursor.getColumnIndex("exercise_name"));
						d._memo = cursor.getString(cursor.getColumnIndex("memo"));
						d._carb = cursor.getInt(cursor.getColumnIndex("carb"));
						d._exercise_time = cursor.getInt(cursor.getColumnIndex("exercise_time"));
						d._timeoffset_time = cursor.getInt(cursor.getColumnIndex("timeoffset_time"));
						
						byte[] photo = cursor.getBlob(cursor.getColumnIndex("photo"));
						if ( photo != null ) {
							d._photo = Util.getBitmap(photo);
						}
						
						arr.add(d);
					}
				}
			}
		} catch (Exception e) {
			Util.log(e.getMessage());
		} finally {
			if( cursor!=null )
				cursor.close();
			if ( db != null )
				closeDatabase(db);
		}
		
		return arr;	
	}

	/**
	 * After an upload, writes sync_id into smartlog_update_at for each uploaded idx in one
	 * transaction, leaving update_at alone. Putting idx in the values rewrites it with the same
	 * number. Returns how many rows were stamped; per-row errors are logged and skipped while the
	 * rest still commit.
	 */
	public int updateCloudGlucoseData( ArrayList<GlucoseDataEx> glucose_data, String sync_id ) {
		
		int updated = FAIL;

		if( glucose_data == null || glucose_data.size() <= 0 ) return updated;
		SQLiteDatabase db = null;
		try {
			db = openDatabase();
			if( db != null )
			{
				beginTransaction( db );
				for( int i=0; i < glucose_data.size() ; i++ )
				{
					GlucoseDataEx data = glucose_data.get( i );

					try
					{
						ContentValues createMap = new ContentValues();
						createMap.put("idx"					, data._idx );
						createMap.put("smartlog_update_at"	, sync_id);
						int rid = 0;
						rid = db.update("glucose_data", createMap , "idx="+data._idx , null);
						if( rid > 0 ){
							updated++;
						}
					}
					catch (SQLiteConstraintException e) {
						Util.log( e.getMessage() );
					} catch (Exception e) {
						Util.log( e.getMessage() );
					}
				}
				setTransactionSuccessful( db );
			}
		} catch (Exception e) {
			Util.log( e.getMessage() );
		} finally {
			if( db != null ) {
				endTransaction( db );
				closeDatabase( db );
			}
		}

		return updated;
	}

	/**
	 * Hard-deletes local rows for entries flagged deleted, each looked up again by createdate
	 * through getEventIdx rather than by the entry's own idx. Entries not flagged deleted are
	 * skipped. Unlike the single-entry deleteSyncData there is no update_at guard. Returns the
	 * number of rows removed.
	 */
	public int deleteSyncData( ArrayList<GlucoseDataEx> glucose_data ) {

		int resultcount = FAIL;
		int result = FAIL;
		if( glucose_data == null || glucose_data.size() <= 0 ) return FAIL;
		SQLiteDatabase db = null;
		try {
			db = openDatabase();
			if( db != null )
			{
				beginTransaction( db );

				// 삭제 데이터는 한개씩 삭제를 수행한다.
				for( int i=0; i < glucose_data.size(); i++ )
				{
					GlucoseDataEx data = glucose_data.get( i );
					try
					{
						if( data._flag_deleted == 1 ){				// 데이터 삭제
	                		// getEventIdx opens the database again inside this transaction; a
	                		// createdate with no local row gives idx 0, which deletes nothing.
	                		result = db.delete("glucose_data", "idx = ?", new String[] { String.valueOf(getEventIdx(data)) });
		                    if( result > 0 ) {
		                    	resultcount++;
		                    }
		                }
					} catch (SQLiteConstraintException e) {
						Util.log( e.getMessage() );
					} catch (Exception e) {
						Util.log( e.getMessage() );
					}	
				}
				setTransactionSuccessful( db );
			}
		} catch ( Exception e ) {
			Util.log( e.getMessage() );
		} finally {
			if( db != null ) {
				endTransaction( db );
				closeDatabase( db );
			}
		}
		
		return resultcount;
	}

	

	/**
	 * Returns the pending balance rows: manual value containing N, mendor_update_at still null, no
	 * ketone flag, newest first up to MAX_ROW_BASE. Values stay in stored units, and only idx,
	 * value, time, event, the cs, hilow and ketone flags and the device ids are filled. Null when
	 * the database cannot be opened.
	 */
	public ArrayList<GlucoseData> queryBalanceGlucoseData(){

		SQLiteDatabase db = null;
		Cursor cursor = null;

		ArrayList<GlucoseData> balance_glucose_data  = null;


		try {
			db = openDatabase();

			if (db != null){

				StringBuilder sql = new StringBuilder();
				sql.append( "SELECT idx,device_id ,device_id_bp ,seq_number ,createdate ,glucose_data ,timeoffset_time ,event,flag_cs ,flag_meal ,flag_hilow ,flag_fasting ,flag_nomark ,flag_ext1" );
				sql.append( " FROM glucose_data WHERE" );
				sql.append( " manual like '%N%' AND mendor_update_at is null AND (flag_ext1=0 or flag_ext1 is null)" );

				sql.append( " ORDER BY createdate DESC" );
				sql.append( " LIMIT " + (MAX_ROW_BASE) );

				cursor = db.rawQuery( sql.toString(), null );

				if( cursor != null ){

					GlucoseData data = null;

					balance_glucose_data = new ArrayList<GlucoseData>();

					while (cursor.moveToNext()) {

						data = new GlucoseData();

						data._idx						= cursor.getInt( cursor.getColumnIndex("idx"));
						data._glucose_data 				= cursor.getInt( cursor.getColumnIndex("glucose_data") );
						data._createdate 				= cursor.getLong(cursor.getColumnIndex("createdate"));
						data._event 					= cursor.getInt( cursor.getColumnIndex("event"));
						data._flag_cs 					= cursor.getInt(cursor.getColumnIndex("flag_cs"));

						data._flag_hilow 				= cursor.getInt(cursor.getColumnIndex("flag_hilow"));
						data._flag_ketone 				= cursor.getInt(cursor.getColumnIndex("flag_ext1"));

						data._device_id 				= cursor.getString(cursor.getColumnIndex("device_id"));
						data._device_id_bp 				= cursor.getString(cursor.getColumnIndex("device_id_bp"));

						balance_glucose_data.add( data );

						Util.log("--db avg data2: "+data._glucose_data);
					}
				}
			}
		} catch (Exception e) {
			Util.log( e.getMessage() );
		} finally {

			if( cursor != null ) {
				cursor.close();
			}

			if( db != null ) {
				closeDatabase( db );
			}
		}
		return balance_glucose_data;
	}


	/**
	 * Writes sync_id into mendor_update_at for each given idx in one transaction, which removes
	 * those rows from queryBalanceGlucoseData and getMendorLastDeviceId. Returns how many rows
	 * were stamped; failing rows are logged and skipped.
	 */
	public int updateBalanceGlucoseData( ArrayList<GlucoseData> balance_glucose_data, String sync_id ) {

		int updated = FAIL;

		if( balance_glucose_data == null || balance_glucose_data.size() <= 0 ) return updated;
		SQLiteDatabase db = null;
		try {
			db = openDatabase();
			if( db != null )
			{
				beginTransaction( db );
				for( int i=0; i < balance_glucose_data.size() ; i++ )
				{
					GlucoseData data = balance_glucose_data.get( i );

					try
					{
						ContentValues createMap = new ContentValues();
						createMap.put("idx"					, data._idx );
						createMap.put("mendor_update_at"	, sync_id);
						int rid = 0;
						rid = db.update("glucose_data", createMap , "idx="+data._idx , null);
						if( rid > 0 ){
							updated++;
						}
					}
					catch (SQLiteConstraintException e) {
						Util.log( e.getMessage() );
					} catch (Exception e) {
						Util.log( e.getMessage() );
					}
				}
				setTransactionSuccessful( db );
			}
		} catch (Exception e) {
			Util.log( e.getMessage() );
		} finally {
			if( db != null ) {
				endTransaction( db );
				closeDatabase( db );
			}
		}

		return updated;
	}


	/**
	 * Builds the JSON upload for the same pending rows as the list overload: one object per
	 * reading with Timestamp, one value field, the other value field set to the text null, Tags
	 * and a validity flag. Tags join C for flag_cs 1, a two-letter code for events 1 to 6, and L
	 * or H for flag_hilow -1 or 1, comma separated; flag_cs 1, event 2 and flag_hilow 1 give
	 * C,AF,H. Always returns an array, empty on failure.
	 */
	public JSONArray queryBalanceGlucoseData( UNIT.GLUCOSE mgdl_unit ){
		SQLiteDatabase db = null;

		JSONArray arrayObject = new JSONArray();

		Cursor cursor = null;

		JSONObject data = null;
		double ketone_mmol = 0;
		int temp_ketone = 0;

		try {
			db = openDatabase();

			if (db != null){

				StringBuilder sql = new StringBuilder();
				sql.append( "SELECT device_id ,device_id_bp ,seq_number ,createdate ,glucose_data ,timeoffset_time ,event,flag_cs ,flag_meal ,flag_hilow ,flag_fasting ,flag_nomark ,flag_ext1" );
				sql.append( " FROM glucose_data WHERE" );
				sql.append( " manual like '%N%' AND mendor_update_at is null AND (flag_ext1=0 or flag_ext1 is null)" );

				sql.append( " ORDER BY createdate DESC" );
				sql.append( " LIMIT " + (MAX_ROW_BASE) );

				cursor = db.rawQuery( sql.toString(), null );

				if( cursor != null ){

					while (cursor.moveToNext()) {

						data = new JSONObject();

						data.put("Timestamp", ""+Util.getBalanceDate(cursor.getLong(cursor.getColumnIndex("createdate"))));

						// tags are joined into one comma separated string
						String event = "";

						// The separator is only added before a later tag, so a single tag produces
						// no leading comma.
						if( cursor.getInt(cursor.getColumnIndex("flag_cs")) == 1 ){
							event += "C";
						}

						switch (cursor.getInt(cursor.getColumnIndex("event"))) {
							case 0: break;
							case 1:
								if( event != "" ) event += ",";
								event += "BF";
								break;
							case 2:
								if( event != "" ) event += ",";
								event += "AF";
								break;
							case 3:
								if( event != "" ) event += ",";
								event += "BS";
								break;
							case 4:
								if( event != "" ) event += ",";
								event += "AS";
								break;
							case 5:
								if( event != "" ) event += ",";
								event += "BT";
								break;
							case 6:
								if( event != "" ) event += ",";
								event += "AT";
								break;
						}


						if( cursor.getInt(cursor.getColumnIndex("flag_hilow")) == -1 ){
							if( event != "" ) event += ",";
							event += "L";
						}else if( cursor.getInt(cursor.getColumnIndex("flag_hilow")) == 1 ){
							if( event != "" ) event += ",";
							event += "H";
						}

						temp_ketone = cursor.getInt(cursor.getColumnIndex("flag_ext1"));
						if( temp_ketone == 1 ){ //ketone
							if( event != "" ) event += ",";
							event += "K";

							ketone_mmol = cursor.getInt(cursor.getColumnIndex("glucose_data")) / 10.0;

							data.put("ValueMmol",ketone_mmol+"");
							data.put("ValueMg","null");
						}else{
							if( mgdl_unit == UNIT.GLUCOSE.MMOLL && temp_ketone == 0){
								// MMOLL example: 180 gives 1800 / 18.016 = 99.91, rounded to 100,
								// sent as 10.0; in mg/dL the stored integer is sent as text.
								data.put("ValueMmol",Math.round(cursor.getInt(cursor.getColumnIndex("glucose_data")) *10 /  18.016 )/10.0+"");
								data.put("ValueMg","null");
							}else{
								data.put("ValueMg",cursor.getInt(cursor.getColumnIndex("glucose_data"))+"");
								data.put("ValueMmol","null");
							}
						}


						data.put("Tags", event);

						data.put("IsTimestampValid", true);

						arrayObject.put(data);
					}

					Log.d("--db data--", arrayObject.toString() );

				}
			}

		} catch (Exception e) {
			Util.log("getWEBSyncData(): " + e.getMessage() );
		} finally {
			if( cursor != null ) {
				cursor.close();
			}
			if( db != null ) {
				closeDatabase( db );
			}
		}


		return arrayObject;
	}

	//--------------------------------------------------------------------------------------------------------------------------
	// device
	//--------------------------------------------------------------------------------------------------------------------------
	//디바이스 조회
	public ArrayList<String> queryDevice() {

		// Serial numbers of all registered devices in table order; null only if the database
		// cannot be opened or the query fails.
		SQLiteDatabase db = null;
		Cursor cursor = null;

		ArrayList<String> device	  = null;

		try {
			db = openDatabase();

			if (db != null){

				StringBuilder sql = new StringBuilder();
				sql.append( "SELECT serial FROM device;" );

				cursor = db.rawQuery( sql.toString(), null );

				if( cursor != null ){
					device = new ArrayList<String>();
					while (cursor.moveToNext()) {
						device.add( cursor.getString( cursor.getColumnIndex("serial") ) );

					}
				}
			}
		} catch (Exception e) {
			Util.log( e.getMessage() );

		} finally {

			if( cursor != null ) {
				cursor.close();
			}

			if( db != null ) {
				closeDatabase( db );
			}
		}
		return device;
	}

	//디바이스 삭제
	public int deleteDevice(String serial){

		// Removes the device rows with this serial and returns how many went; readings recorded
		// from that device stay in glucose_data.
		SQLiteDatabase db = null;
		int result = 0;
		try {
			db = openDatabase();

			if (db != null){

				result = db.delete("device","serial = ?", new String[] { serial });

			}
		} catch (Exception e) {
			Util.log( e.getMessage() );
		} finally {
			if( db != null ) {
				closeDatabase( db );
			}
		}
		return result;
	}

	//--------------------------------------------------------------------------------------------------------------------------
	// sms
	//--------------------------------------------------------------------------------------------------------------------------
	public ArrayList<SmsInfo> querySms(){

		// All saved SMS contacts as phone number and name pairs, in table order; null only when
		// opening or the query fails.
		SQLiteDatabase db = null;
		Cursor cursor = null;

		ArrayList<SmsInfo> smsinfo	  = null;

		try {
			db = openDatabase();

			if (db != null){

				StringBuilder sql = new StringBuilder();
				sql.append( "SELECT telno, name FROM sms_contact;" );

				cursor = db.rawQuery( sql.toString(), null );

				if( cursor != null ){
					smsinfo = new ArrayList<SmsInfo>();
					while (cursor.moveToNext()) {
						smsinfo.add( new SmsInfo( cursor.getString( cursor.getColumnIndex("telno") ),cursor.getString( cursor.getColumnIndex("name") ) )  );

					}
				}
			}
		} catch (Exception e) {
			Util.log( e.getMessage() );

		} finally {

			if( cursor != null ) {
				cursor.close();
			}

			if( db != null ) {
				closeDatabase( db );
			}
		}
		return smsinfo;
	}

	/**
	 * Adds a contact only while fewer than 5 exist; at 5 or more FAIL is returned without
	 * inserting. An insert that breaks a table constraint is logged and also gives FAIL.
	 */
	public int insert(SmsInfo data) {
		SQLiteDatabase db = null;
		int rv = FAIL;

		try {
			db = openDatabase();
			if (db != null) {
				long lToTal = 0;

				// at most 5 SMS contacts are kept
				Cursor countCursor = db.rawQuery("SELECT count(*) as count FROM sms_contact;", null);
				if (countCursor != null) {
					if(countCursor.moveToNext()) {
						lToTal = countCursor.getInt(countCursor.getColumnIndex("count"));
						countCursor.close();
						if(lToTal >= 5) {
							return rv;
						}
					}
				}

				ContentValues values = new ContentValues();
				values.put("telno", data.telno);
				values.put("name", data.name);

				long id = db.insertOrThrow("sms_contact", null, values);
				if (id != -1) {
					rv = SUCCESS;
				}
			}
		} catch (SQLiteConstraintException e) {
			Util.log(e.getMessage());
		} catch (Exception e) {
			Util.log(e.getMessage());
		} finally {
			if (db != null) {
				closeDatabase(db);
			}
		}
		return rv;
	}

	/**
	 * Removes every contact with this phone number and returns the count removed.
	 */
	public int deleteSms(String telno) {
		SQLiteDatabase db = null;
		int rv = 0;
		try {
			db = openDatabase();
			if (db != null) {
				rv = db.delete("sms_contact", "telno = ?", new String[] { telno });
			}
		} catch (Exception e) {
			Util.log(e.getMessage());
		} finally {
			if (db != null) {
				closeDatabase(db);
			}
		}
		return rv;
	}

	/**
	 * All stored push messages sorted by sender name and then createdate, both compared as stored
	 * text.
	 */
	public ArrayList<PushMessage> queryPush() {
		SQLiteDatabase db = null;
		Cursor c = null;
		ArrayList<PushMessage> rv = null;
		try {
			db = openDatabase();
			if (db != null) {
				c = db.rawQuery("SELECT * FROM push_message ORDER BY friend_name, createdate;", null);
				if (c != null) {
					rv = new ArrayList<PushMessage>();
					while (c.moveToNext()) {
						PushMessage msg = new PushMessage();
						msg._idx = c.getInt(c.getColumnIndex("idx"));
						msg.from_id = c.getString(c.getColumnIndex("friend_id"));
						msg.from_name = c.getString(c.getColumnIndex("friend_name"));
						msg.createdate = c.getString(c.getColumnIndex("createdate"));
						msg.glucose = c.getString(c.getColumnIndex("glucose_data"));
						msg.message = c.getString(c.getColumnIndex("message"));
						rv.add(msg);
					}
				}
			}
		} catch (Exception e) {
			Util.log(e.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				closeDatabase(db);
			}
		}
		return rv;
	}

	/**
	 * Stores a received message with sender, time, glucose text and body; receivedate is not set
	 * by this insert.
	 */
	public int insertPush(PushMessage push) {
		SQLiteDatabase db = null;
		int rv = FAIL;

		try {
			db = openDatabase();
			if (db != null) {
				ContentValues values = new ContentValues();
				values.put("friend_id", push.from_id);
				values.put("friend_name", push.from_name);
				values.put("createdate", push.createdate);
				values.put("glucose_data", push.glucose);
				values.put("message", push.message);

				long id = db.insertOrThrow("push_message", null, values);
				if (id != -1) {
					rv = SUCCESS;
				}
			}
		} catch (SQLiteConstraintException e) {
			Util.log(e.getMessage());
		} catch (Exception e) {
			Util.log(e.getMessage());
		} finally {
			if (db != null) {
				closeDatabase(db);
			}
		}
		return rv;
	}

	/**
	 * Removes one message by idx and returns the count removed.
	 */
	public int deletePush(int idx) {
		SQLiteDatabase db = null;
		int rv = 0;
		try {
			db = openDatabase();
			if (db != null) {
				rv = db.delete("push_message", "idx = ?",
						new String[] { String.valueOf(idx) });
			}
		} catch (Exception e) {
			Util.log(e.getMessage());
		} finally {
			if (db != null) {
				closeDatabase(db);
			}
		}
		return rv;
	}

	/**
	 * Removes every message from one sender and returns the count removed.
	 */
	public int deletePush(String friend_id) {
		SQLiteDatabase db = null;
		int rv = 0;
		try {
			db = openDatabase();
			if (db != null) {
				rv = db.delete("push_message", "friend_id = ?",
						new String[] { friend_id });
			}
		} catch (Exception e) {
			Util.log(e.getMessage());
		} finally {
			if (db != null) {
				closeDatabase(db);
			}
		}
		return rv;
	}

	/**
	 * Deletes messages whose receivedate, epoch seconds turned into a local date, is 7 or more
	 * days before today: on day D everything received on D-7 or earlier goes. Rows with a null
	 * receivedate never match and are kept.
	 */
	public int deleteExpiredMsg() {
		SQLiteDatabase db = null;
		int rv = 0;
		try {
			String WHERE_CLAUSE = "date(receivedate,'unixepoch','localtime')<=date('now','localtime', '-7 days')";
			db = openDatabase();
			if (db != null) {
				rv = db.delete("push_message", WHERE_CLAUSE, null);
			}
		} catch (Exception e) {
			Util.log(e.getMessage());
		} finally {
			if (db != null) {
				closeDatabase(db);
			}
		}
		return rv;
	}

	/**
	 * Sets sync_flag=1 for each agreement idx so they drop out of queryAgreementToUpload. There is
	 * no transaction; SUCCESS if any row changed.
	 */
	public int updateAgreementSyncFlag(ArrayList<AgreementData> list) {
		int rv = FAIL;
		SQLiteDatabase db = null;
		try {
			db = openDatabase();
			if (db != null) {
				for (int i = 0; i < list.size(); i++) {
					String idx = String.valueOf(list.get(i)._idx);
					String[] where = new String[1];
					where[0] = idx;

					ContentValues values = new ContentValues();
					values.put("sync_flag", 1);

					if (db.update("agreement", values, "idx=?", where) > 0) {
						rv = SUCCESS;
					}
				}
			}
		} catch (SQLiteConstraintException e) {
			Util.log(e.getMessage());
		} catch (Exception e) {
			Util.log(e.getMessage());
		} finally {
			if (db != null) {
				closeDatabase(db);
			}
		}
		return rv;
	}

	/**
	 * Stores the user's answer for one agreement identified by version, type, language and
	 * country: agree and its time are written, sync_flag=0 queues it for queryAgreementToUpload,
	 * and new=0 stops queryAgreement offering it again.
	 */
	public int updateAgreementData(AgreementData data) {
		int rv = FAIL;
		SQLiteDatabase db = null;
		try {
			db = openDatabase();
			if (db != null) {
				String[] where = new String[4];
				where[0] = String.valueOf(data._version);
				where[1] = data._type;
				where[2] = data._language;
				where[3] = data._country;

				ContentValues values = new ContentValues();
				values.put("agree", data._agree);
				values.put("agreement_date_time", data._agreement_date_time);
				values.put("sync_flag", 0);
				values.put("new", 0);

				if (db.update("agreement", values,
						"version=? and type=? and language=? and country=?"
						, where) > 0) {
					rv = SUCCESS;
				}

			}
		} catch (SQLiteConstraintException e) {
			Util.log(e.getMessage());
		} catch (Exception e) {
			Util.log(e.getMessage());
		} finally {
			if (db != null) {
				closeDatabase(db);
			}
		}
		return rv;
	}

	/**
	 * Applies the single-entry update to each agreement in turn without a transaction; SUCCESS if
	 * any entry matched a row.
	 */
	public int updateAgreementData(ArrayList<AgreementData> agreementDataList) {
		int rv = FAIL;
		SQLiteDatabase db = null;
		try {
			db = openDatabase();
			if (db != null) {
				for (int i = 0; i < agreementDataList.size(); i++) {
					AgreementData data = agreementDataList.get(i);
					String[] where = new String[4];
					where[0] = String.valueOf(data._version);
					where[1] = data._type;
					where[2] = data._language;
					where[3] = data._country;
					ContentValues values = new ContentValues();
					values.put("agree", data._agree);
					values.put("agreement_date_time", data._agreement_date_time);
					values.put("sync_flag", 0);
					values.put("new", 0);

					if (db.update("agreement", values,
							"version=? and type=? and language=? and country=?"
							, where) > 0) {
						rv = SUCCESS;
					}

				}
			}
		} catch (SQLiteConstraintException e) {
			Util.log(e.getMessage());
		} catch (Exception e) {
			Util.log(e.getMessage());
		} finally {
			if (db != null) {
				closeDatabase(db);
			}
		}
		return rv;
	}

	/**
	 * Answered agreements (agreement_date_time set) still waiting with sync_flag=0, with only idx,
	 * time and agree filled. Always returns a list, empty when nothing waits or on error.
	 */
	public ArrayList<AgreementData> queryAgreementToUpload() {
		ArrayList<AgreementData> rv = new ArrayList<AgreementData>();
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = openDatabase();
			if (db != null) {
				c = db.rawQuery("SELECT * FROM agreement WHERE sync_flag=0 and agreement_date_time is not null;", null);
				if (c != null) {
					rv = new ArrayList<AgreementData>();
					while (c.moveToNext()) {
						AgreementData data = new AgreementData();
						data._idx = c.getInt(c.getColumnIndex("idx"));
						data._agreement_date_time = c.getString(c.getColumnIndex("agreement_date_time"));
						data._agree = c.getInt(c.getColumnIndex("agree"));
						rv.add(data);
					}
				}
			}
		} catch (Exception e) {
			Util.log(e.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				closeDatabase(db);
			}
		}
		return rv;
	}

	/**
	 * Looks only at the newest S3 agreement for the country and language. No stored S3 agreement,
	 * or a failed query, counts as agreed; only agree=0 on that newest row gives false.
	 */
	public boolean isThirdPartyAgreementAgreed(String country, String language) {
		SQLiteDatabase db = null;
		Cursor c = null;
		boolean agree = true;
		try {
			db = openDatabase();
			if (db != null) {
				String QUERY = "SELECT * FROM agreement WHERE country=? and language=? and type='S3' ORDER BY version DESC LIMIT 1";

				String[] where = new String[2];
				where[0] = country;
				where[1] = language;

				c = db.rawQuery(QUERY, where);
				if (c != null) {
					while (c.moveToNext()) {
						AgreementData data = new AgreementData();
						data._agree = c.getInt(c.getColumnIndex("agree"));
						if (data._agree == 0) {
							agree = false;
						}
					}
				}
			}
		} catch (Exception e) {
			Util.log(e.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				closeDatabase(db);
			}
			return agree;
		}
	}

	/**
	 * Same rule for the newest agreement whose service_code contains the given code as a
	 * substring, so code AB also matches a stored XABY; percent and underscore inside the code act
	 * as wildcards because LIKE is used.
	 */
	public boolean isServiceAgreementAgreed(String country, String language, String service_code) {
		SQLiteDatabase db = null;
		Cursor c = null;
		boolean agree = true;
		try {
			db = openDatabase();
			if (db != null) {
				String QUERY = "SELECT * FROM agreement WHERE country=? and language=? and service_code like ? ORDER BY version DESC LIMIT 1";

				String[] where = new String[3];
				where[0] = country;
				where[1] = language;
				where[2] = "%" + service_code + "%";

				c = db.rawQuery(QUERY, where);
				if (c != null) {
					while (c.moveToNext()) {
						AgreementData data = new AgreementData();
						data._agree = c.getInt(c.getColumnIndex("agree"));
						if (data._agree == 0) {
							agree = false;
						}
					}
				}
			}
		} catch (Exception e) {
			Util.log(e.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				closeDatabase(db);
			}
			return agree;
		}
	}

	/**
	 * Agreements the user can review: optional ones, and required ones, or ones with no required
	 * value, that were agreed. GROUP BY type keeps one row per type, sorted by type and then
	 * version descending. Always returns a list.
	 */
	public ArrayList<AgreementData> queryAllAgreement(String country, String language)
	{
		Cursor cursor = null;
		SQLiteDatabase database = null;
		ArrayList<AgreementData> arrAgreement = new ArrayList<AgreementData>();

		final String query = "SELECT * FROM (SELECT * FROM agreement WHERE agreement.country=? and agreement.language=? and " +
				"(agreement.required='optional' or ((agreement.required='required' or agreement.required is null) and agreement.agree=1)) " +
				"GROUP BY agreement.type) as t_agreement ORDER BY t_agreement.type ASC, t_agreement.version DESC";

		String[] arrQueryValue =
		{ country, language };

		try
		{
			database = openDatabase();

			if (database != null)
			{
				cursor = database.rawQuery(query, arrQueryValue);
				if (cursor != null)
				{
					arrAgreement = new ArrayList<AgreementData>();
					while (cursor.moveToNext())
					{
						AgreementData agreement = new AgreementData();
						agreement._idx = cursor.getInt(cursor.getColumnIndex("idx"));
						agreement._version = cursor.getInt(cursor.getColumnIndex("version"));
						agreement._title = cursor.getString(cursor.getColumnIndex("title"));
						agreement._language = cursor.getString(cursor.getColumnIndex("language"));
						agreement._country = cursor.getString(cursor.getColumnIndex("country"));
						agreement._body = cursor.getString(cursor.getColumnIndex("body"));
						agreement._type = cursor.getString(cursor.getColumnIndex("type"));
						agreement._required = cursor.getString(cursor.getColumnIndex("required"));
						agreement._agree_type = cursor.getString(cursor.getColumnIndex("agree_type"));
						agreement._service_code = cursor.getString(cursor.getColumnIndex("service_code"));
						agreement._agree = cursor.getInt(cursor.getColumnIndex("agree"));
						agreement._isOpen = false;

						arrAgreement.add(agreement);
					}
				}
			}
		} catch (Exception e)
		{
			Util.log(e.getMessage());
		} finally
		{
			if (cursor != null)
				cursor.close();
			if (database != null)
				closeDatabase(database);
		}

		return arrAgreement;
	}

	/**
	 * Unanswered new agreements (agree=0 and new=1) for display, limited to agree_type common or
	 * sync when type is that word and otherwise all types, one row per type. type must not be
	 * null, since equals is called on it before the try.
	 */
	public ArrayList<AgreementData> queryAgreement(String country, String language, String type)
	{
		Cursor cursor = null;
		SQLiteDatabase database = null;
		ArrayList<AgreementData> arrAgreement = new ArrayList<AgreementData>();

		final String commonQuery = "SELECT * FROM (SELECT * FROM agreement WHERE agreement.country=? and agreement.language=? and agreement.agree=0 and agreement.agree_type='common' and agreement.new=1 GROUP BY agreement.type) as t_agreement ORDER BY t_agreement.type ASC, t_agreement.version DESC;";
		final String syncToSNSQuery = "SELECT * FROM (SELECT * FROM agreement WHERE agreement.country=? and agreement.language=? and agreement.agree=0 and agreement.agree_type='sync' and agreement.new=1  GROUP BY agreement.type) as t_agreement ORDER BY t_agreement.type ASC, t_agreement.version DESC;";
		final String allQuery = "SELECT * FROM (SELECT * FROM agreement WHERE agreement.country=? and agreement.language=? and agreement.agree=0 and agreement.new=1 GROUP BY agreement.type) as t_agreement ORDER BY t_agreement.type ASC, t_agreement.version DESC;";

		String query = "";
		String[] arrQueryValue =
		{ country, language };

		if (type.equals("common"))
			query = commonQuery;
		else if (type.equals("sync"))
			query = syncToSNSQuery;
		else
			query = allQuery;

		try
		{
			database = openDatabase();

			if (database != null)
			{
				cursor = database.rawQuery(query, arrQueryValue);
				if (cursor != null)
				{
					arrAgreement = new ArrayList<AgreementData>();
					while (cursor.moveToNext())
					{
						AgreementData agreement = new AgreementData();
						agreement._idx = cursor.getInt(cursor.getColumnIndex("idx"));
						agreement._version = cursor.getInt(cursor.getColumnIndex("version"));
						agreement._title = cursor.getString(cursor.getColumnIndex("title"));
						agreement._body = cursor.getString(cursor.getColumnIndex("body"));
						agreement._type = cursor.getString(cursor.getColumnIndex("type"));
						agreement._language = cursor.getString(cursor.getColumnIndex("language"));
						agreement._country = cursor.getString(cursor.getColumnIndex("country"));
						agreement._effective_date = cursor.getString(cursor.getColumnIndex("effective_date"));
						agreement._required = cursor.getString(cursor.getColumnIndex("required"));
						agreement._agree_type = cursor.getString(cursor.getColumnIndex("agree_type"));
						agreement._service_code = cursor.getString(cursor.getColumnIndex("service_code"));
						agreement._agree = cursor.getInt(cursor.getColumnIndex("agree"));
						agreement._isOpen = false;

						arrAgreement.add(agreement);
					}
				}
			}
		} catch (Exception e)
		{
			Util.log(e.getMessage());
		} finally
		{
			if (cursor != null)
				cursor.close();
			if (database != null)
				closeDatabase(database);
		}

		return arrAgreement;
	}

	/**
	 * True when supported_device already has a row for this product id, type and mcc.
	 * insertSupportedDevice calls it to pick update or insert, opening the database again inside
	 * its transaction.
	 */
	public boolean isAccessoryDeviceExist(AccessoryData data)
	{
		Cursor cursor = null;
		SQLiteDatabase database = null;
		int count = 0;
		String query = "SELECT count(*) as count FROM supported_device WHERE id=? AND type=? AND mcc=?";
		String[] arrQueryValue =
		{
			data._product_id,
			data._type,
			data._mcc
		};
		boolean result = false;

		try
		{
			database = openDatabase();

			if (database != null)
			{
				cursor = database.rawQuery(query, arrQueryValue);
				if (cursor != null && cursor.moveToNext())
					count = cursor.getInt(cursor.getColumnIndex("count"));
			}
		} catch (Exception e)
		{
			Util.log(e.getMessage());
		} finally
		{
			if (cursor != null)
				cursor.close();
			if (database != null)
				closeDatabase(database);
		}

		if (count > 0)
			result = true;

		return result;
	}

	/**
	 * True when some registered device has this address; false when none does or the query fails.
	 */
	public boolean isDeviceExist(String address)
	{
		Cursor cursor = null;
		SQLiteDatabase database = null;
		int count = 0;
		String query = "SELECT count(*) as count FROM device WHERE address = ?";
		String[] arrQueryValue =
		{ address };
		boolean result = false;

		try
		{
			database = openDatabase();

			if (database != null)
			{
				cursor = database.rawQuery(query, arrQueryValue);
				if (cursor != null && cursor.moveToNext())
					count = cursor.getInt(cursor.getColumnIndex("count"));
			}
		} catch (Exception e)
		{
			Util.log(e.getMessage());
		} finally
		{
			if (cursor != null)
				cursor.close();
			if (database != null)
				closeDatabase(database);
		}

		if (count > 0)
			result = true;

		return result;
	}

	/**
	 * Empties the supported device catalogue; registered devices in the device table are not
	 * touched.
	 */
	public void deleteSupportedDevice()
	{
		SQLiteDatabase database = null;
		try
		{
			database = openDatabase();
			if (database != null)
			{
				database.execSQL("delete from supported_device");
			}
		} catch (SQLiteConstraintException e)
		{
			e.getMessage();
		} catch (Exception e)
		{
			e.getMessage();
		} finally
		{
			if (database != null)
				closeDatabase(database);
		}
	}

	/**
	 * Highest catalogue version stored for the mcc saved in preferences, or for 310 when
	 * isUnknownMcc is set; 0 when nothing is stored, so any downloaded version counts as newer.
	 */
	public int getMaxAccessoryVersion(boolean isUnknownMcc)
	{
		Cursor cursor = null;
		SQLiteDatabase database = null;
		int version = 0;

		String mcc = Util.getPreference(mContext, "mcc");

		if (isUnknownMcc)
			mcc = "310";

		String query = "SELECT max(version) as version FROM supported_device WHERE mcc=?";
		String[] arrQueryValue =
		{ mcc };

		try
		{
			database = openDatabase();

			if (database != null)
			{
				cursor = database.rawQuery(query, arrQueryValue);
				if (cursor != null)
				{
					// The aggregate gives one row, so the loop body runs once at most before the
					// break.
					while (cursor.moveToLast())
					{
						version = cursor.getInt(cursor.getColumnIndex("version"));
						break;
					}
				}
			}
		} catch (Exception e)
		{
			Util.log(e.getMessage());
		} finally
		{
			if (cursor != null)
				cursor.close();
			if (database != null)
				closeDatabase(database);
		}

		return version;
	}

	/**
	 * Merges a downloaded catalogue in one transaction: an entry already stored for the same id,
	 * type and mcc is updated only when its stored version is lower, and new entries are inserted.
	 * An insert error throws out of the loop, sets FAIL and rolls the whole batch back.
	 */
	public int insertSupportedDevice(ArrayList<AccessoryData> arrData)
	{
		SQLiteDatabase database = null;
		int result = FAIL;

		if (arrData == null || arrData.size() <= 0)
			return result;

		try
		{
			database = openDatabase();

			if (database != null)
			{
				beginTransaction(database);

				for (int i = 0; i < arrData.size(); i++)
				{
					AccessoryData data = arrData.get(i);
					ContentValues values = new ContentValues();
					values.put("id", data._product_id);
					values.put("serial_prefix", data._serial);
					values.put("type", data._type);
					values.put("name", data._product_name);
					values.put("maker", data._maker);
					values.put("maker_site", data._maker_site);
					values.put("product_img", Util.getBytes(data._product_img));
					values.put("product_img_thumb", Util.getBytes(data._product_img_thumb));
					values.put("is_cable", data._is_cable);
					values.put("is_nfc", data._is_nfc);
					values.put("is_ble", data._is_ble);
					values.put("is_iot", data._is_iot);
					values.put("version", data._version);
					values.put("deleted", data._deleted);
					values.put("ble_type", data._ble_type);
					values.put("sort_order", data._sort_order);
					values.put("mcc", data._mcc);

					if (isAccessoryDeviceExist(data))
					{
						// e.g. stored version 3 and incoming 4 updates the row; incoming 3 or
						// lower leaves it as it is.
						if (database.update("supported_device", values, "id=? AND type=? and mcc=? and version<?",
								new String[]
								{ String.valueOf(data._product_id), data._type, data._mcc, String.valueOf(data._version) }) != -1)
							result = SUCCESS;
					} else
					{
						if (database.insertOrThrow("supported_device", null, values) != -1)
							result = SUCCESS;
					}
				}

				setTransactionSuccessful(database);
			}
		} catch (Exception e)
		{
			result = FAIL;
			Util.log(e.getMessage());
		} finally
		{
			if (database != null)
			{
				endTransaction(database);
				closeDatabase(database);
			}
		}
		return result;
	}

	/**
	 * Registers one device by serial, product id and type, without an address; a constraint
	 * conflict is logged and gives FAIL.
	 */
	public int insertDevice(AccessoryData data)
	{
		SQLiteDatabase database = null;
		int result = FAIL;

		try
		{
			database = openDatabase();

			if (database != null)
			{
				ContentValues values = new ContentValues();
				values.put("serial", data._serial);
				values.put("product_id", data._product_id);
				values.put("type", data._type);

				if (database.insertOrThrow("device", null, values) != -1)
					result = SUCCESS;
			}
		} catch (SQLiteConstraintException e)
		{
			Util.log(e.getMessage());
		} catch (Exception e)
		{
			Util.log(e.getMessage());
		} finally
		{
			if (database != null)
				closeDatabase(database);
		}

		return result;
	}

	/**
	 * Stores a list of devices in one transaction; a single failing insert rolls back all of them
	 * and returns FAIL.
	 */
	public int insertRegisteredDevice(ArrayList<AccessoryData> arrData)
	{
		SQLiteDatabase database = null;
		int result = FAIL;

		if (arrData == null || arrData.size() <= 0)
			return result;

		try
		{
			database = openDatabase();

			if (database != null)
			{
				beginTransaction(database);

				for (int i = 0; i < arrData.size(); i++)
				{
					AccessoryData data = arrData.get(i);
					ContentValues values = new ContentValues();
					values.put("serial", data._serial);
					values.put("product_id", data._product_id);
					values.put("type", data._type);

					if (database.insertOrThrow("device", null, values) != -1)
						result = SUCCESS;
				}

				setTransactionSuccessful(database);
			}
		} catch (Exception e)
		{
			result = FAIL;
			Util.log(e.getMessage());
		} finally
		{
			if (database != null)
			{
				endTransaction(database);
				closeDatabase(database);
			}
		}
		return result;
	}

	// 등록된 기기 조회
	public ArrayList<AccessoryData> queryRegisteredDevice() {
		// Joins each registered device with its catalogue entry by product id; a device with no
		// catalogue match still appears with empty catalogue fields. GROUP BY keeps one row per
		// serial, product id and type even when the catalogue lists that id for several mcc
		// values. Newest registration first; null when the database cannot be opened.
		ArrayList<AccessoryData> alData = null;
		String sql = "SELECT DISTINCT d.product_id, d.serial, d.type"
				+ ", sd.name, sd.type AS sd_type, sd.maker, sd.maker_site, sd.is_cable, sd.is_nfc, sd.is_ble, sd.is_iot"
				+ ", sd.product_img, sd.product_img_thumb"
				+ " FROM device d"
				+ " LEFT OUTER JOIN supported_device sd"
				+ " ON d.product_id = sd.id"
				+ " GROUP BY d.serial, d.product_id, d.type"
				+ " ORDER BY d.createdate DESC";

		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = openDatabase();
			if (db != null) {
				cursor = db.rawQuery(sql, null);
				if (cursor != null) {
					alData = new ArrayList<AccessoryData>();
					while (cursor.moveToNext()) {
						AccessoryData data = new AccessoryData();
						data._product_id = cursor.getString(cursor
								.getColumnIndex("d.product_id"));
						data._serial = cursor.getString(cursor
								.getColumnIndex("d.serial"));
						data._type = cursor.getString(cursor
								.getColumnIndex("d.type"));

						// 기기 타입이 없으면 지원 디바이스의 타입으로 채우고 저장
						if ((data._product_id != null) && (data._type == null)) {
							data._type = cursor.getString(cursor
									.getColumnIndex("sd_type"));
							// The filled-in type is saved at once through updateDeviceType, which
							// opens the database again while this cursor is open, so later reads
							// find it stored.
							updateDeviceType(data._serial, data._type);
						}

						data._product_name = cursor.getString(cursor
								.getColumnIndex("sd.name"));
						data._maker = cursor.getString(cursor
								.getColumnIndex("sd.maker"));
						data._maker_site = cursor.getString(cursor
								.getColumnIndex("sd.maker_site"));
						data._is_cable = cursor.getInt(cursor
								.getColumnIndex("sd.is_cable"));
						data._is_nfc = cursor.getInt(cursor
								.getColumnIndex("sd.is_nfc"));
						data._is_ble = cursor.getInt(cursor
								.getColumnIndex("sd.is_ble"));
						data._is_iot = cursor.getInt(cursor
								.getColumnIndex("sd.is_iot"));

						data._product_img = Util.getBitmap(cursor
								.getBlob(cursor
										.getColumnIndex("sd.product_img")));
						data._product_img_thumb = Util
								.getBitmap(cursor.getBlob(cursor
										.getColumnIndex("sd.product_img_thumb")));
						alData.add(data);
					}
				}
			}
		} catch (Exception e) {
			Util.log(e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				closeDatabase(db);
			}
		}

		return alData;
	}

	// 지원 디바이스 조회
	public ArrayList<AccessoryData> querySupportedDevice(String type) {
		// Catalogue entries of one type for the stored mcc; an empty stored mcc is replaced by
		// 310.
		ArrayList<AccessoryData> alData = null;

		String mcc = Util.getPreference(mContext, "mcc");

		if (mcc.length() <= 0)
			mcc = "310";

		// IS NOT 1 also keeps rows whose deleted column is NULL, which a plain != 1 would drop.
		String sql = "SELECT * FROM supported_device WHERE deleted is not 1"
				+ " AND type=? AND mcc=?";
		String sql_us = "SELECT * FROM supported_device WHERE deleted is not 1"
				+ " AND type=? AND mcc=?";
		String[] values = { type, mcc };
		String[] values_us = { type, "310" };

		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = openDatabase();
			if (db != null) {
				cursor = db.rawQuery(sql, values);

				// 해당 mcc의 기기가 없으면 미국(310) 목록으로 대체 (525, 510 제외)
				if (!mcc.equals("525") && !mcc.equals("510")
						&& cursor != null && cursor.getCount() <= 0) {
					cursor.close();
					cursor = db.rawQuery(sql_us, values_us);
				}

				if (cursor != null) {
					alData = new ArrayList<AccessoryData>();
					while (cursor.moveToNext()) {
						AccessoryData data = new AccessoryData();
						data._product_id = cursor.getString(cursor
								.getColumnIndex("id"));
						data._type = cursor.getString(cursor
								.getColumnIndex("type"));
						data._product_name = cursor.getString(cursor
								.getColumnIndex("name"));
						data._serial = cursor.getString(cursor
								.getColumnIndex("serial_prefix"));
						data._maker = cursor.getString(cursor
								.getColumnIndex("maker"));
						data._maker_site = cursor.getString(cursor
								.getColumnIndex("maker_site"));
						data._is_cable = cursor.getInt(cursor
								.getColumnIndex("is_cable"));
						data._is_nfc = cursor.getInt(cursor
								.getColumnIndex("is_nfc"));
						data._is_ble = cursor.getInt(cursor
								.getColumnIndex("is_ble"));
						data._is_iot = cursor.getInt(cursor
								.getColumnIndex("is_iot"));
						data._product_img = Util.getBitmap(cursor
								.getBlob(cursor
										.getColumnIndex("product_img")));
						data._product_img_thumb = Util
								.getBitmap(cursor.getBlob(cursor
										.getColumnIndex("product_img_thumb")));
						data._sort_order = cursor.getInt(cursor
								.getColumnIndex("sort_order"));
						data._mcc = cursor.getString(cursor
								.getColumnIndex("mcc"));

						alData.add(data);
					}
				}
			}
		} catch (Exception e) {
			Util.log(e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				closeDatabase(db);
			}
		}

		return alData;
	}

	// 지원 디바이스 조회
	public AccessoryData querySupportedDevice(String id, String type, String mcc) {
		// One catalogue entry by exact id, type and mcc, including its BLE type; entries marked
		// deleted are returned too. Null when missing.
		AccessoryData data = null;
		String sql = "SELECT * FROM supported_device WHERE id=? AND type=? AND mcc=?";
		String[] values = { id, type, mcc };

		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = openDatabase();
			if (db != null) {
				cursor = db.rawQuery(sql, values);
				if (cursor != null && cursor.moveToNext()) {
					data = new AccessoryData();
					data._product_id = cursor.getString(cursor
							.getColumnIndex("id"));
					data._type = cursor.getString(cursor
							.getColumnIndex("type"));
					data._product_name = cursor.getString(cursor
							.getColumnIndex("name"));
					data._serial = cursor.getString(cursor
							.getColumnIndex("serial_prefix"));
					data._maker = cursor.getString(cursor
							.getColumnIndex("maker"));
					data._maker_site = cursor.getString(cursor
							.getColumnIndex("maker_site"));
					data._is_cable = cursor.getInt(cursor
							.getColumnIndex("is_cable"));
					data._is_nfc = cursor
							.getInt(cursor.getColumnIndex("is_nfc"));
					data._is_ble = cursor
							.getInt(cursor.getColumnIndex("is_ble"));
					data._is_iot = cursor
							.getInt(cursor.getColumnIndex("is_iot"));
					data._ble_type = cursor.getInt(cursor
							.getColumnIndex("ble_type"));
					data._product_img = Util.getBitmap(cursor.getBlob(cursor
							.getColumnIndex("product_img")));
					data._product_img_thumb = Util.getBitmap(cursor
							.getBlob(cursor
									.getColumnIndex("product_img_thumb")));
					data._mcc = cursor.getString(cursor.getColumnIndex("mcc"));
				}
			}
		} catch (Exception e) {
			Util.log(e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				closeDatabase(db);
			}
		}

		return data;
	}

	// 등록된 기기 조회 (시리얼)
	public AccessoryData queryRegisteredDevice(String serial) {
		// One registered device with its address and catalogue details; catalogue fields stay
		// empty when the product id has no catalogue entry. Null when the serial is unknown.
		AccessoryData data = null;
		String sql = "SELECT d.product_id, d.serial, d.type, d.address, sd.name"
				+ ", sd.maker, sd.maker_site, sd.is_cable, sd.is_nfc, sd.is_ble, sd.is_iot"
				+ ", sd.product_img, sd.product_img_thumb, sd.ble_type"
				+ " FROM device d LEFT OUTER JOIN supported_device sd ON d.product_id=sd.id"
				+ " WHERE d.serial=?";
		String[] values = { serial };

		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = openDatabase();
			if (db != null) {
				cursor = db.rawQuery(sql, values);
				if (cursor != null && cursor.moveToNext()) {
					data = new AccessoryData();
					data._product_id = cursor.getString(cursor
							.getColumnIndex("d.product_id"));
					data._serial = cursor.getString(cursor
							.getColumnIndex("d.serial"));
					data._type = cursor.getString(cursor
							.getColumnIndex("d.type"));
					data._address = cursor.getString(cursor
							.getColumnIndex("d.address"));
					data._product_name = cursor.getString(cursor
							.getColumnIndex("sd.name"));
					data._maker = cursor.getString(cursor
							.getColumnIndex("sd.maker"));
					data._maker_site = cursor.getString(cursor
							.getColumnIndex("sd.maker_site"));
					data._is_cable = cursor.getInt(cursor
							.getColumnIndex("sd.is_cable"));
					data._is_nfc = cursor
							.getInt(cursor.getColumnIndex("sd.is_nfc"));
					data._is_ble = cursor
							.getInt(cursor.getColumnIndex("sd.is_ble"));
					data._is_iot = cursor
							.getInt(cursor.getColumnIndex("sd.is_iot"));
					data._ble_type = cursor.getInt(cursor
							.getColumnIndex("sd.ble_type"));
					data._product_img = Util.getBitmap(cursor.getBlob(cursor
							.getColumnIndex("sd.product_img")));
					data._product_img_thumb = Util.getBitmap(cursor
							.getBlob(cursor
									.getColumnIndex("sd.product_img_thumb")));
				}
			}
		} catch (Exception e) {
			Util.log(e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				closeDatabase(db);
			}
		}

		return data;
	}

	// IoT 디바이스 지원 판단
	public boolean hasSupportedIoTDevice() {
		// True when the catalogue has any entry with the fixed IoT product id, for any type or
		// mcc.
		int count = 0;

		String sql = "SELECT count(*) as count FROM supported_device WHERE id=?";
		String[] values = { "caresens_n_iot" };

		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = openDatabase();
			if (db != null) {
				cursor = db.rawQuery(sql, values);
				if (cursor != null && cursor.moveToNext()) {
					count = cursor.getInt(cursor.getColumnIndex("count"));
				}
			}
		} catch (Exception e) {
			Util.log(e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				closeDatabase(db);
			}
		}

		return count > 0;
	}

	// IoT 디바이스 등록여부 판단
	public boolean hasRegisteredIoTDevice() {
		// True when a registered device carries that same fixed IoT product id.
		int count = 0;

		String sql = "SELECT count(*) as count FROM device WHERE product_id=?";
		String[] values = { "caresens_n_iot" };

		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = openDatabase();
			if (db != null) {
				cursor = db.rawQuery(sql, values);
				if (cursor != null && cursor.moveToNext()) {
					count = cursor.getInt(cursor.getColumnIndex("count"));
				}
			}
		} catch (Exception e) {
			Util.log(e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				closeDatabase(db);
			}
		}

		return count > 0;
	}

	// DB의 현재 시간 반환 - UTC 시간값임.
	public String getNow() {
		// The text has the form YYYY-MM-DD HH:MM:SS; this is what update_at holds, so the sync
		// guards and upload selections compare it with other times as plain strings and need the
		// same layout. Null if the database cannot be opened.
		String sql = "SELECT datetime('now')";
		String result = null;

		SQLiteDatabase db = null;
		Cursor cursor = null;

		try {
			db = openDatabase();
			if (db != null) {
				cursor = db.rawQuery(sql, null);
				if (cursor != null && cursor.moveToFirst()) {
					result = cursor.getString(0);
				}
			}
		} catch (Exception e) {
			Util.log(e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				closeDatabase(db);
			}
		}

		return result;
	}

	/**
	 * Formats milliseconds with the device's date format for the current locale; readers pass
	 * createdate seconds times 1000.
	 */
	private String getDate(long currentTimeMillis) {
		java.text.DateFormat formatter = DateFormat.getDateFormat(mContext);
		return formatter.format(currentTimeMillis);
	}

	/**
	 * Formats the time of day with the locale time format, which follows the device's 12 or 24
	 * hour setting.
	 */
	private String getTime(long currentTimeMillis) {
		java.text.DateFormat formatter = DateFormat.getTimeFormat(mContext);
		return formatter.format(currentTimeMillis);
	}

	/**
	 * Synchronized like openDatabase, which only orders the calls; the transaction belongs to the
	 * calling thread's connection. Each begin must be paired with endTransaction, which the batch
	 * methods do in finally.
	 */
	public synchronized void beginTransaction(SQLiteDatabase db) {
		db.beginTransaction();
	}

	/**
	 * Marks the current transaction so that endTransaction commits it instead of rolling back.
	 */
	public synchronized void setTransactionSuccessful(SQLiteDatabase db) {
		db.setTransactionSuccessful();
	}

	/**
	 * Commits when setTransactionSuccessful ran since beginTransaction, otherwise rolls back every
	 * write made in between, including writes from nested calls on the same thread.
	 */
	public synchronized void endTransaction(SQLiteDatabase db) {
		db.endTransaction();
	}
}
