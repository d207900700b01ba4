package air.SmartLog.android.database;
import air.SmartLog.android.datatypes.GlucoseData;
import air.SmartLog.android.datatypes.GlucoseDataEx;
import air.SmartLog.android.util.Util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

public class DBProc {
	public static int SUCCESS = 1;
	public static int FAIL;
	public static int MAX_ROW_BASE = 5000;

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


}
