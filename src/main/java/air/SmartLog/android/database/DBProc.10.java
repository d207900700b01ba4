package air.SmartLog.android.database;

import air.SmartLog.android.datatypes.GlucoseDataEx;
import air.SmartLog.android.util.Util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class DBProc {
	public static int			FAIL = 0;
	public static int			SUCCESS = 1;		
	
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
}
