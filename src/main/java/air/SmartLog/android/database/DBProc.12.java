package air.SmartLog.android.database;

import air.SmartLog.android.datatypes.AgreementData;
import air.SmartLog.android.datatypes.PushMessage;
import air.SmartLog.android.datatypes.SmsInfo;
import air.SmartLog.android.util.Util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;


public class DBProc {
    public static int SUCCESS = 1;
	public static int FAIL = 0;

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

}
