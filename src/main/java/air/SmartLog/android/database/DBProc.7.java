package air.SmartLog.android.database;
import air.SmartLog.android.datatypes.GlucoseData;
import air.SmartLog.android.datatypes.GlucoseDataEx;
import air.SmartLog.android.datatypes.UNIT;
import air.SmartLog.android.util.Util;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class DBProc {
    public static int MAX_ROW_UI = 1000;
    public static int MAX_ROW_BASE = 5000;

    public ArrayList<GlucoseDataEx> query(String[] parameters, UNIT.GLUCOSE unit) {
        GlucoseDataEx glucosedata = null;
        ArrayList<GlucoseDataEx> arry = null;

        SQLiteDatabase database = null;
        Cursor cursor = null;

        try {
            database = this.openDatabase();

            if (database != null) {
                String queryString = "";

                queryString = "SELECT idx,device_id,device_id_bp,device_id_from,glucose_data,ketone_data,gki,gki_glucose,gki_ketone,createdate,event,manual,flag_hilow,flag_cs,flag_ext1,flag_meal,flag_fasting,photo "
                        + ",insulin_amount,insulin2_amount,bp_hi,bp_low,weight,medicine,medicine_name,carb "
                        + ",memo "
                        + ",exercise_time "
                        + ",timeoffset_time "
                        + "FROM glucose_data "
                        + "WHERE date(createdate, 'unixepoch','localtime') >= ? AND date(createdate, 'unixepoch','localtime') <= ? "
                        + "AND (flag_deleted=0 or flag_deleted is null) "
                        + "ORDER BY createdate DESC LIMIT ? OFFSET ? ";

                cursor = database.rawQuery(queryString, parameters);

                if (cursor != null) {
                    arry = new ArrayList<GlucoseDataEx>();

                    while (cursor.moveToNext()) {
                        // build GlucoseDataEx
                        glucosedata = new GlucoseDataEx();

                        glucosedata._idx = cursor.getInt(cursor.getColumnIndex("idx"));
                        glucosedata._device_id = cursor.getString(cursor.getColumnIndex("device_id"));
                        glucosedata._device_id_bp = cursor.getString(cursor.getColumnIndex("device_id_bp"));
                        glucosedata._device_id_from = cursor.getString(cursor.getColumnIndex("device_id_from"));

                        glucosedata._createdate = cursor.getInt(cursor.getColumnIndex("createdate"));
                        glucosedata._event = cursor.getInt(cursor.getColumnIndex("event"));
                        glucosedata._flag_hilow = cursor.getInt(cursor.getColumnIndex("flag_hilow"));
                        glucosedata._flag_cs = cursor.getInt(cursor.getColumnIndex("flag_cs"));
                        glucosedata._flag_ketone = cursor.getInt(cursor.getColumnIndex("flag_ext1"));
                        glucosedata._flag_meal = cursor.getInt(cursor.getColumnIndex("flag_meal"));
                        glucosedata._flag_fasting = cursor.getInt(cursor.getColumnIndex("flag_fasting"));
                        glucosedata._manual = cursor.getString(cursor.getColumnIndex("manual"));
                        glucosedata._insulin1_amount = cursor.getDouble(cursor.getColumnIndex("insulin_amount"));
                        glucosedata._insulin2_amount = cursor.getDouble(cursor.getColumnIndex("insulin2_amount"));
                        glucosedata._bp_hi = cursor.getDouble(cursor.getColumnIndex("bp_hi"));
                        glucosedata._bp_low = cursor.getDouble(cursor.getColumnIndex("bp_low"));
                        glucosedata._exercise_time = cursor.getInt(cursor.getColumnIndex("exercise_time"));
                        glucosedata._carb = cursor.getInt(cursor.getColumnIndex("carb"));
                        glucosedata._memo = cursor.getString(cursor.getColumnIndex("memo"));

                        {
                            glucosedata._glucose_data = cursor.getInt(cursor.getColumnIndex("glucose_data"));
                            if (unit == UNIT.GLUCOSE.MMOLL) {
                                if (glucosedata._flag_ketone == 0) {	// 血糖
                                    // mg/dL -> mmol/L, rounded to one decimal
                                    long roundValue_mmoll = Math.round((double) (glucosedata._glucose_data * 10 / 18.016));

                                    glucosedata._glucose_data = (double) roundValue_mmoll;
                                    glucosedata._glucose_data = glucosedata._glucose_data / 10.0;
                                }
                            }
                        }
                        glucosedata._ketone_data = cursor.getDouble(cursor.getColumnIndex("ketone_data"));
                        glucosedata._gki = cursor.getDouble(cursor.getColumnIndex("gki"));
                        glucosedata._gki_glucose = cursor.getInt(cursor.getColumnIndex("gki_glucose"));
                        glucosedata._gki_ketone = cursor.getDouble(cursor.getColumnIndex("gki_ketone"));
                        glucosedata._weight = cursor.getDouble(cursor.getColumnIndex("weight"));

                        glucosedata._medicine = cursor.getInt(cursor.getColumnIndex("medicine"));
                        glucosedata._medicine_name = cursor.getString(cursor.getColumnIndex("medicine_name"));

                        glucosedata._date = getDate((long)glucosedata._createdate * 1000L);
                        glucosedata._createtime = getTime((long)glucosedata._createdate * 1000L);

                        byte blob[] = cursor.getBlob(cursor.getColumnIndex("photo"));
                        if (blob != null) {
                            glucosedata._photo = Util.getBitmap(blob);
                        }

                        glucosedata._timeoffset_time = cursor.getInt(cursor.getColumnIndex("timeoffset_time"));

                        arry.add(glucosedata);
                    }
                }
            }

        }
        catch (Exception e) {
            Util.log(e.getMessage());
        }
        finally {
            if (cursor != null) cursor.close();
            if (database != null) closeDatabase(database);
        }

        return arry;
    }

    public ArrayList<GlucoseData> export(String manual) {
        GlucoseData glucosedata = null;
        ArrayList<GlucoseData> arry = null;

        SQLiteDatabase database = null;
        Cursor cursor = null;

        try {
            database = this.openDatabase();

            if (database != null) {
                String queryString = "";

                queryString = "SELECT glucose_data,createdate "
                        + ",device_id "
                        + ",device_id_bp "
                        + ",date(createdate, 'unixepoch','localtime') sdate "
                        + ",time(createdate, 'unixepoch','localtime') stime "
                        + ",event "
                        + "FROM glucose_data "
                        + "WHERE flag_cs=0  AND (flag_ext1=0 or flag_ext1 is null) "
                        + "AND (flag_deleted=0 or flag_deleted is null) "
                        + "ORDER BY createdate DESC LIMIT " + MAX_ROW_UI;

                cursor = database.rawQuery(queryString, null);

                if (cursor != null) {
                    arry = new ArrayList<GlucoseData>();

                    while (cursor.moveToNext()) {
                        glucosedata = new GlucoseData();

                        glucosedata._device_id = cursor.getString(cursor.getColumnIndex("device_id"));
                        glucosedata._device_id_bp = cursor.getString(cursor.getColumnIndex("device_id_bp"));

                        glucosedata._manual = manual.toString();
                        glucosedata._createdate = cursor.getInt(cursor.getColumnIndex("createdate"));
                        glucosedata._glucose_data = cursor.getInt(cursor.getColumnIndex("glucose_data"));
                        glucosedata._date = cursor.getString(cursor.getColumnIndex("sdate"));
                        glucosedata._createtime = cursor.getString(cursor.getColumnIndex("stime"));
                        glucosedata._createtime.replaceAll("[:]", "");

                        glucosedata._event = cursor.getInt(cursor.getColumnIndex("event"));

                        arry.add(glucosedata);
                    }
                }
            }
        }
        catch (Exception e) {
            Util.log(e.getMessage());
        }
        finally {
            if (cursor != null) cursor.close();
            if (database != null) closeDatabase(database);
        }

        return arry;
    }
    public ArrayList<GlucoseDataEx> export(UNIT.GLUCOSE unit) {
        GlucoseDataEx glucosedata = null;
        ArrayList<GlucoseDataEx> arry = null;

        SQLiteDatabase database = null;
        Cursor cursor = null;
        String queryString = "";
        try {
            database = this.openDatabase();

            if (database != null) {
                queryString = "SELECT glucose_data,ketone_data,gki,gki_glucose,gki_ketone,device_id,device_id_bp,device_id_from,seq_number,createdate "
                        + ",flag_cs,flag_ext1,flag_meal,flag_hilow,flag_fasting,flag_nomark,manual "
                        + ",event,event_name "
                        + ",insulin_type,insulin_type_name,insulin_amount,insulin_type2,insulin_type2_name,insulin2_amount "
                        + ",medicine,medicine_name,weight,bp_low,bp_hi,photo "
                        + ",exercise_name,memo,carb,exercise,exercise_time"
                        + ",timeoffset_time "
                        + "FROM glucose_data "
                        + "WHERE (flag_deleted=0 or flag_deleted is null) "
                        + "ORDER BY createdate DESC LIMIT " + MAX_ROW_BASE;

                cursor = database.rawQuery(queryString, null);
                if (cursor != null) {
                    arry = new ArrayList<GlucoseDataEx>();

                    while (cursor.moveToNext()) {
                        glucosedata = new GlucoseDataEx();

                        glucosedata._device_id = cursor.getString(cursor.getColumnIndex("device_id"));
                        glucosedata._device_id_bp = cursor.getString(cursor.getColumnIndex("device_id_bp"));
                        glucosedata._device_id_from = cursor.getString(cursor.getColumnIndex("device_id_from"));
                        glucosedata._seq_number = cursor.getInt(cursor.getColumnIndex("seq_number"));

                        {
                            glucosedata._glucose_data = cursor.getInt(cursor.getColumnIndex("glucose_data"));
                            glucosedata._ketone_data = cursor.getDouble(cursor.getColumnIndex("ketone_data"));
                            glucosedata._gki = cursor.getDouble(cursor.getColumnIndex("gki"));
                            glucosedata._gki_glucose = cursor.getInt(cursor.getColumnIndex("gki_glucose"));
                            glucosedata._gki_ketone = cursor.getDouble(cursor.getColumnIndex("gki_ketone"));
                        }

                        glucosedata._createdate = cursor.getInt(cursor.getColumnIndex("createdate"));
                        glucosedata._date = getDate((long)glucosedata._createdate * 1000L);
                        glucosedata._createtime = getTime((long)glucosedata._createdate * 1000L);
                        glucosedata._flag_cs = cursor.getInt(cursor.getColumnIndex("flag_cs"));
                        glucosedata._flag_ketone = cursor.getInt(cursor.getColumnIndex("flag_ext1"));
                        glucosedata._flag_meal = cursor.getInt(cursor.getColumnIndex("flag_meal"));
                        glucosedata._flag_hilow = cursor.getInt(cursor.getColumnIndex("flag_hilow"));
                        glucosedata._flag_fasting = cursor.getInt(cursor.getColumnIndex("flag_fasting"));
                        glucosedata._flag_nomark = cursor.getInt(cursor.getColumnIndex("flag_nomark"));
                        glucosedata._manual = cursor.getString(cursor.getColumnIndex("manual"));

                        glucosedata._event = cursor.getInt(cursor.getColumnIndex("event"));
                        glucosedata._event_name = cursor.getString(cursor.getColumnIndex("event_name"));

                        glucosedata._insulin_type1 = cursor.getInt(cursor.getColumnIndex("insulin_type"));
                        glucosedata._insulin_type1_name = cursor.getString(cursor.getColumnIndex("insulin_type_name"));
                        glucosedata._insulin1_amount = cursor.getDouble(cursor.getColumnIndex("insulin_amount"));

                        glucosedata._insulin_type2 = cursor.getInt(cursor.getColumnIndex("insulin_type2"));
                        glucosedata._insulin_type2_name = cursor.getString(cursor.getColumnIndex("insulin_type2_name"));
                        glucosedata._insulin2_amount = cursor.getDouble(cursor.getColumnIndex("insulin2_amount"));

                        glucosedata._medicine = cursor.getInt(cursor.getColumnIndex("medicine"));
                        glucosedata._medicine_name = cursor.getString(cursor.getColumnIndex("medicine_name"));

                        glucosedata._weight = cursor.getDouble(cursor.getColumnIndex("weight"));
                        glucosedata._bp_low = cursor.getDouble(cursor.getColumnIndex("bp_low"));
                        glucosedata._bp_hi = cursor.getDouble(cursor.getColumnIndex("bp_hi"));

                        glucosedata._exercise = cursor.getInt(cursor.getColumnIndex("exercise"));
                        glucosedata._exercise_name = cursor.getString(cursor.getColumnIndex("exercise_name"));

                        glucosedata._memo = cursor.getString(cursor.getColumnIndex("memo"));

                        glucosedata._carb = cursor.getInt(cursor.getColumnIndex("carb"));
                        glucosedata._exercise_time = cursor.getInt(cursor.getColumnIndex("exercise_time"));
                        glucosedata._timeoffset_time = cursor.getInt(cursor.getColumnIndex("timeoffset_time"));

                        arry.add(glucosedata);
                    }
                }
            }
        }
        catch (Exception e) {
            Util.log(e.getMessage());
        }
        finally {
            if (cursor != null) cursor.close();
            if (database != null) closeDatabase(database);
        }

        return arry;
    }
}
