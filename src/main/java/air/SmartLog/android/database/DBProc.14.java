package air.SmartLog.android.database;
import air.SmartLog.android.datatypes.AccessoryData;
import air.SmartLog.android.util.Util;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;

import java.util.ArrayList;

public class DBProc {
	private Context mContext;

	// 등록된 기기 조회
	public ArrayList<AccessoryData> queryRegisteredDevice() {
		ArrayList<AccessoryData> alData = null;
		String sql = "SELECT DISTINCT d.product_id, d.serial, d.type"
				+ ", sd.name, sd.type, sd.maker, sd.maker_site, sd.is_cable, sd.is_nfc, sd.is_ble, sd.is_iot"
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
									.getColumnIndex("sd.type"));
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
		ArrayList<AccessoryData> alData = null;

		String mcc = Util.getPreference(mContext, "mcc");

		if (mcc.length() <= 0)
			mcc = "310";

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

	private String getDate(long currentTimeMillis) {
		java.text.DateFormat formatter = DateFormat.getDateFormat(mContext);
		return formatter.format(currentTimeMillis);
	}

	private String getTime(long currentTimeMillis) {
		java.text.DateFormat formatter = DateFormat.getTimeFormat(mContext);
		return formatter.format(currentTimeMillis);
	}

	public synchronized void beginTransaction(SQLiteDatabase db) {
		db.beginTransaction();
	}

	public synchronized void setTransactionSuccessful(SQLiteDatabase db) {
		db.setTransactionSuccessful();
	}

	public synchronized void endTransaction(SQLiteDatabase db) {
		db.endTransaction();
	}

}
