package air.SmartLog.android.database;

import air.SmartLog.android.R;
import air.SmartLog.android.datatypes.GlucoseData;
import air.SmartLog.android.datatypes.UNIT;
import air.SmartLog.android.util.Util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class DBProc {

	public static int FAIL;
	public static int SUCCESS = 1;
	public static int MAX_ROW_UI = 1000;

	private Context mContext;

	/**
	 * 기간 내 최대 운동 시간 조회
	 * 
	 * @param dates
	 *            조회 시작일, 종료일
	 */
	public int queryMaxExercise(final String[] dates) {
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

}
