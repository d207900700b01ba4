package air.SmartLog.android.database;
import air.SmartLog.android.datatypes.AccessoryData;
import air.SmartLog.android.datatypes.AgreementData;
import air.SmartLog.android.util.Util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class DBProc
{
	public static int FAIL;
	public static int SUCCESS = 1;
	private Context mContext;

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
}
