package air.SmartLog.android.database;

import air.SmartLog.android.datatypes.GlucoseData;
import air.SmartLog.android.datatypes.GlucoseDataEx;
import air.SmartLog.android.datatypes.UNIT;
import air.SmartLog.android.datatypes.UserConfig;
import air.SmartLog.android.util.Util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class DBProc {

    public static int MAX_ROW_UI   = 1000;
    public static int SUCCESS      = 1;
    public static int FAIL;

    /**
     * Update downloaded glucose data.
     * @param list. list of glucose data.
     * @return status of update data
     */
    public int updateDownload(ArrayList<GlucoseDataEx> list){
        int retcode=FAIL;
        SQLiteDatabase db = null;

        try{
            db = openDatabase();
            if (db != null) {
                beginTransaction(db);
                for (int ix=0; ix<list.size(); ix++) {
                    GlucoseDataEx glucoseData = list.get(ix);
                    if (glucoseData._modified) {
                        int        rows=0;
                        ContentValues contentValues;
                        if (glucoseData._flag_meal != 0) {
                            glucoseData._flag_nomark = 0;
                        }
                        contentValues = new ContentValues();
                        contentValues.put("device_id"          , glucoseData._device_id);
                        contentValues.put( "glucose_data"       , Math.round(glucoseData._glucose_data) );
                        contentValues.put( "ketone_data"        , glucoseData._ketone_data );
                        contentValues.put( "createdate"         , glucoseData._createdate );
                        contentValues.put( "update_at"          , getNow() );
                        contentValues.put( "flag_meal"          , glucoseData._flag_meal );
                        contentValues.put( "flag_fasting"       , glucoseData._flag_fasting );
                        contentValues.put( "flag_nomark"        , glucoseData._flag_nomark );
                        contentValues.put( "flag_cs"            , glucoseData._flag_cs );

                        contentValues.put( "event"              , glucoseData._event );
                        contentValues.put( "event_name"         , glucoseData._event_name );
                        contentValues.put( "insulin_type"       , glucoseData._insulin_type1 );
                        contentValues.put( "insulin_type_name"  , glucoseData._insulin_type1_name );
                        contentValues.put( "insulin_amount"     , glucoseData._insulin1_amount );
                        contentValues.put( "insulin_type2"      , glucoseData._insulin_type2 );
                        contentValues.put( "insulin_type2_name" , glucoseData._insulin_type2_name );
                        contentValues.put( "insulin2_amount"    , glucoseData._insulin2_amount );
                        contentValues.put( "exercise"           , glucoseData._exercise );
                        contentValues.put( "exercise_name"      , glucoseData._exercise_name );
                        contentValues.put( "carb"               , glucoseData._carb );
                        contentValues.put( "exercise_time"      , glucoseData._exercise_time );

                        rows = db.update("glucose_data", contentValues, "createdate=? and device_id=?",
                                new String[] {String.valueOf(glucoseData._createdate), glucoseData._device_id});
                        if (rows > 0 ) {
                            retcode = SUCCESS;
                        }
                    }
                }
                setTransactionSuccessful(db);
            }
        }catch(SQLiteConstraintException e){
            Util.log(e.getMessage());
        }catch(Exception e){
            Util.log(e.getMessage());
        }finally {
            if (db != null) {
                endTransaction(db);
                closeDatabase(db);
            }
        }
        return retcode;
    }

    /**
     * Update user configuration data.
     * @param config. user configuration data.
     * @return status of update data
     */
    public int update(UserConfig config) {
        SQLiteDatabase db = null;
        int     rows = 0;
        int     retcode = FAIL;
        try{
            db = openDatabase();
            if(db != null){
                ContentValues contentValues = new ContentValues();
                contentValues.put("family_name", config._family_name);
                contentValues.put("name", config._name);
                contentValues.put("birthday", config._birthday);
                contentValues.put("gender", config._gender);
                contentValues.put("glucose_unit", config._s_glucose_unit);
                contentValues.put("weight_unit", config._s_weight_unit);
                contentValues.put("blood_pressure_unit", config._s_blood_pressure_unit);
                contentValues.put("target_glucose_l", config._target_glucose_l);
                contentValues.put("target_glucose_h", config._target_glucose_h);
                contentValues.put("glucose_l", config._glucose_l);
                contentValues.put("target_ketone", config._target_ketone);
                contentValues.put("target_gki", config._target_gki);
                contentValues.put("target_weight", config._target_weight);
                rows = db.update("user_config", contentValues, "idx=" + config._idx, null);
                if (rows > 0) {
                    retcode = SUCCESS;
                }
            }
        }catch(SQLiteConstraintException e){
            Util.log(e.getMessage());
        }catch(Exception e){
            Util.log(e.getMessage());
        }finally {
            if (db != null) {
                closeDatabase(db);
            }
        }
        return retcode;
    }

    /**
     * Query glucose without high low value
     *
     * @param arg       Argument.
     * @param unit      Glucose unit (not used; values are always returned in mmol/L)
     * @return             Return the list of glucose time
     */
    public ArrayList<GlucoseData> queryWithoutHilow(String[] arg, UNIT.GLUCOSE unit){
        SQLiteDatabase  db = null;
        ArrayList<GlucoseData> list = null;
        Cursor cursor =  null;
        try{
            db = openDatabase();
            if(db != null){
                cursor = db.rawQuery("SELECT glucose_data,createdate FROM glucose_data WHERE date(createdate, 'unixepoch','localtime') >= ? AND date(createdate, 'unixepoch','localtime') <= ? AND flag_hilow=0 AND flag_cs=0 AND (flag_ext1=0 or flag_ext1 is null) AND glucose_data >= 10 AND glucose_data <= 600 AND (flag_deleted=0 or flag_deleted is null) ORDER BY createdate DESC LIMIT " + MAX_ROW_UI, arg);
                if(cursor != null){
                    list = new ArrayList<>();
                    while(cursor.moveToNext()){
                        GlucoseData data = new GlucoseData();
                        data._glucose_data = cursor.getInt(cursor.getColumnIndex("glucose_data"));
                        long tmp = Math.round(data._glucose_data*10/18.016);
                        data._glucose_data = (double) tmp/10.0;
                        data._createdate  = cursor.getLong(cursor.getColumnIndex("createdate"));
                        data._date = getDate(data._createdate*1000);
                        data._createtime = getTime(data._createdate*1000);
                        list.add(data);
                        Util.log("--db avg data2: " + data._glucose_data);
                    }
                }
            }
        }catch(Exception e){
            Util.log(e.getMessage());
        }finally {
            if(cursor != null){
                cursor.close();
            }
            if(db != null){
                closeDatabase(db);
            }
        }
        return list;
    }
    /**
     * Query ketone without high low value
     *
     * @param arg       Argument.
     * @return             Return the list of glucose time
     */
    public ArrayList<GlucoseData> queryKetoneWithoutHilow(String[] arg){
        SQLiteDatabase  db = null;
        ArrayList<GlucoseData> list = new ArrayList<>();
        Cursor cursor =  null;
        Cursor cur2 =  null;
        try{
            db = openDatabase();
            if(db != null){
                cursor = db.rawQuery("SELECT ketone_data ,createdate ,flag_ext1 FROM glucose_data WHERE date(createdate, 'unixepoch','localtime') >= ? AND date(createdate, 'unixepoch','localtime') <= ? AND flag_hilow=0 AND flag_cs=0 AND (flag_ext1 is null or flag_ext1=0) AND ketone_data >= 0 AND ketone_data <= 8.0 AND (flag_deleted=0 or flag_deleted is null) ORDER BY createdate DESC LIMIT " + MAX_ROW_UI, arg);
                if(cursor != null){
                    while(cursor.moveToNext()){
                        GlucoseData data = new GlucoseData();
                        data._ketone_data   = cursor.getDouble(cursor.getColumnIndex("ketone_data"));
                        data._createdate    = cursor.getLong(cursor.getColumnIndex("createdate"));
                        data._flag_ketone   = cursor.getInt(cursor.getColumnIndex("flag_ext1"));
                        data._date          = getDate(data._createdate*1000);
                        data._createtime    = getTime(data._createdate*1000);
                        list.add(data);
                    }
                }
                cur2 = db.rawQuery("SELECT glucose_data ,createdate ,flag_ext1 FROM glucose_data WHERE date(createdate, 'unixepoch','localtime') >= ? AND date(createdate, 'unixepoch','localtime') <= ? AND flag_hilow=0 AND flag_cs=0 AND (flag_ext1 is not null and flag_ext1=1) AND glucose_data <= 80 AND (flag_deleted=0 or flag_deleted is null) ORDER BY createdate DESC LIMIT " + MAX_ROW_UI, arg);
                if(cur2 != null){
                    while(cur2.moveToNext()){
                        GlucoseData data = new GlucoseData();
                        data._glucose_data  = cur2.getInt(cur2.getColumnIndex("glucose_data"));
                        data._ketone_data   = data._glucose_data / 10.0; // ketone kept in tenths in the glucose_data column
                        data._createdate    = cur2.getLong(cur2.getColumnIndex("createdate"));
                        data._flag_ketone   = cur2.getInt(cur2.getColumnIndex("flag_ext1"));
                        data._date          = getDate(data._createdate*1000);
                        data._createtime    = getTime(data._createdate*1000);
                        list.add(data);
                    }
                }
            }
        }catch(Exception e){
            Util.log(e.getMessage());
        }finally {
            if(cursor != null){
                cursor.close();
            }
            if(cur2 != null){
                cur2.close();
            }
            if(db != null){
                closeDatabase(db);
            }
        }

        return list;
    }
    /**
     * Query GKI without high low value
     *
     * @param arg       Argument.
     * @return             Return the list of glucose time
     */
    public ArrayList<GlucoseData> queryGKIWithoutHilow(String[] arg){
        SQLiteDatabase  db = null;
        ArrayList<GlucoseData> list = null;
        Cursor cursor =  null;
        try{
            db = openDatabase();
            if(db != null){
                cursor = db.rawQuery("SELECT gki,createdate FROM glucose_data WHERE date(createdate, 'unixepoch','localtime') >= ? AND date(createdate, 'unixepoch','localtime') <= ? AND flag_hilow=0 AND flag_cs=0 AND gki >= 0 AND (flag_deleted=0 or flag_deleted is null) ORDER BY createdate DESC LIMIT " + MAX_ROW_UI, arg);
                if(cursor != null){
                    list = new ArrayList<>();
                    while(cursor.moveToNext()){
                        GlucoseData data = new GlucoseData();
                        data._gki           = cursor.getDouble(cursor.getColumnIndex("gki"));
                        data._createdate    = cursor.getLong(cursor.getColumnIndex("createdate"));
                        data._date          = getDate(data._createdate*1000);
                        data._createtime    = getTime(data._createdate*1000);
                        list.add(data);
                    }
                }
            }
        }catch(Exception e){
            Util.log(e.getMessage());
        }finally {
            if(cursor != null){
                cursor.close();
            }
            if(db != null){
                closeDatabase(db);
            }
        }
        return list;
    }

    /**
     * Query trend data
     *
     * @param arg       Argument.
     * @param unit      Glucose unit.
     * @return             Return the list of glucose time
     */
    public ArrayList<GlucoseData> queryTrend(String[] arg, UNIT.GLUCOSE unit){
        ArrayList<GlucoseData> list = null;
        SQLiteDatabase  db = null;
        Cursor cursor =  null;
        try{
            list = new ArrayList<>();
            db = openDatabase();
            if(db != null){
                cursor = db.rawQuery("SELECT glucose_data,flag_meal,createdate FROM glucose_data WHERE date(createdate, 'unixepoch','localtime') >= ? AND date(createdate, 'unixepoch','localtime') <= ? AND flag_hilow=0 AND flag_cs=0 AND (flag_ext1=0 or flag_ext1 is null) AND glucose_data >= 10 AND glucose_data <= 600 AND (flag_deleted=0 or flag_deleted is null) ORDER BY createdate DESC LIMIT " + MAX_ROW_UI, arg);
                if(cursor != null){
                    while(cursor.moveToNext()){
                        GlucoseData data = new GlucoseData();
                        data._glucose_data  = cursor.getInt(cursor.getColumnIndex("glucose_data"));
                        if (unit == UNIT.GLUCOSE.MMOLL) {
                            long tmp = Math.round(data._glucose_data*10/18.016);
                            data._glucose_data = (double) tmp/10.0;

                        }
                        data._flag_meal     = cursor.getInt(cursor.getColumnIndex("flag_meal"));
                        data._createdate    = cursor.getLong(cursor.getColumnIndex("createdate"));
                        data._date          = getDate(data._createdate*1000);
                        data._createtime    = getTime(data._createdate*1000);
                        list.add(data);
                    }
                }
            }
        }catch(Exception e){
            Util.log(e.getMessage());
        }finally {
            if(cursor != null){
                cursor.close();
            }
            if(db != null){
                closeDatabase(db);
            }
        }
        return list;
    }

}
