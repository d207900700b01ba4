package air.SmartLog.android.database;

import air.SmartLog.android.SmartlogApp;
import air.SmartLog.android.datatypes.AgreementData;
import air.SmartLog.android.datatypes.GlucoseData;
import air.SmartLog.android.datatypes.GlucoseDataEx;
import air.SmartLog.android.datatypes.NoticeData;
import air.SmartLog.android.util.Util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class DBProc {

	public static int FAIL = 0;
	public static int SUCCESS = 1;

	private SmartlogApp mApp;

	/** 혈당 데이터 목록 저장하기 (저장된 개수 반환) */
	public int insert(ArrayList<GlucoseData> gdata) {

		int id = FAIL;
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

			setTransactionSuccessful(db);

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

	/** 약관 데이터 존재 여부 확인하기 */
	public int isAgreementExists(AgreementData data){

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
				data._idx = getEventIdx(data);

				if (data._idx == 0 && data._flag_deleted == 0) {
					id = insert(data, true);
					
					String[] dateSet = data._createdate_iso8601.split("T");
					
					if (dateSet[0].equals(Util.getToday("yyyy-MM-dd"))) {
						insertedList.add(data);	
					}
				} else {
					if (data._flag_deleted == 0) {
						id = updateSyncData(data);
						updatedList.add(data);
					} else {
						id = deleteSyncData(data);
						deletedList.add(data._createdate * 1000L);
					}
				}
				
				if (id == FAIL) {
					break;
				}
				
			}

			setTransactionSuccessful(db);

		} catch (Exception e) {
			id = FAIL;
            Util.log(e.getMessage());
		} finally {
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
		
		int id = FAIL;

		if (gdata == null || gdata.size() <= 0) return id;
		
		SQLiteDatabase db = null;

		try {

			db = openDatabase();
			if (db == null) return id;
			
			beginTransaction(db);

			for (int i = 0; i < gdata.size(); i++) {
				insert(gdata.get(i), false);
			}

			setTransactionSuccessful(db);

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

}
