package air.SmartLog.android.database;
import air.SmartLog.android.datatypes.GlucoseData;
import air.SmartLog.android.datatypes.GlucoseDataEx;
import air.SmartLog.android.datatypes.UNIT;
import air.SmartLog.android.util.Util;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;

public class DBProc 
{
	public static int MAX_ROW_BASE = 5000;
	public static int MAX_ROW_UI   = 1000;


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
					cal.set(Calendar.MINUTE, 30);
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
}
