package air.SmartLog.android.database;

import air.SmartLog.android.datatypes.GlucoseData;
import air.SmartLog.android.datatypes.GlucoseDataEx;
import air.SmartLog.android.datatypes.SmsInfo;
import air.SmartLog.android.datatypes.UNIT;
import air.SmartLog.android.util.Util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBProc {

	public static int			FAIL;
	public static int		 	MAX_ROW_BASE		= 5000;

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

}
