package air.SmartLog.android.database;

import air.SmartLog.android.SmartlogApp;
import air.SmartLog.android.datatypes.GlucoseData;
import air.SmartLog.android.datatypes.GlucoseDataEx;
import air.SmartLog.android.datatypes.UserConfig;
import air.SmartLog.android.util.Util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

public class DBProc {

	public static int MAX_ROW_BASE = 5000;
	public static int MAX_ROW_UI = 1000;
	public static int SUCCESS = 1;
	public static int FAIL = 0;

	public DBHelper mHelper;

	private SmartlogApp mApp = null;
	private Context mContext = null;

	public DBProc(Context context) {
		mHelper = new DBHelper(context);
		mContext = context;
		mApp = SmartlogApp.getInstance();
	}

	private int mDatabaseCount = 0;

	public synchronized SQLiteDatabase openDatabase() {
		SQLiteDatabase database = null;

		database = mHelper.getWritableDatabase();
		mDatabaseCount++;

		return database;
	}

	public synchronized void closeDatabase(SQLiteDatabase database) {
		mDatabaseCount--;
		if ((0 == mDatabaseCount) && (null != database) && (database.isOpen())) {
			database.close();
		}
	}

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
					config.setGlucoseUnit(config._s_glucose_unit);

					config._s_weight_unit = cursor.getString(cursor.getColumnIndex("weight_unit"));
					config.setWeightUnit(config._s_weight_unit);

					config._s_blood_pressure_unit = cursor.getString(cursor.getColumnIndex("blood_pressure_unit"));
					config.setBloodUnit(config._s_blood_pressure_unit);

					config._target_glucose_l = cursor.getInt(cursor.getColumnIndex("target_glucose_l"));
					config._target_glucose_h = cursor.getInt(cursor.getColumnIndex("target_glucose_h"));
					config._glucose_l = cursor.getInt(cursor.getColumnIndex("glucose_l"));

					config._target_ketone = cursor.getDouble(cursor.getColumnIndex("target_ketone"));
					config._target_gki = cursor.getDouble(cursor.getColumnIndex("target_gki"));
					config._target_weight = cursor.getDouble(cursor.getColumnIndex("target_weight"));
				}
			}
		} catch (java.lang.Exception e) {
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

			try{
				ContentValues values = new ContentValues();
				values.put("serial", serial);
				values.put("type", type);
				values.put("product_id", mApp.getProductID());
				values.put("address", address);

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

	public int insert(GlucoseDataEx glucoseData, boolean fromSmartlog) {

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
						values.put("update_at", getNow());
					}

					values.put("flag_cs", glucoseData._flag_cs);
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
			ret = updateItem(glucoseData);
		} catch (Exception e) {
			ret = FAIL;
			Util.log(e.getMessage());
		} finally {
			if (null != database) closeDatabase(database);
		}
		return ret;
	}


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
				return updateItem(glucoseData);
			}  catch (Exception e) {
				Util.log(e.getMessage());
			}
		}
		return ret;
	}




}
