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


    public ArrayList<GlucoseData> queryTrendKetone(String[] param) {
        Cursor csrMain = null;
        Cursor csrStartup = null;
        SQLiteDatabase db = null;
        ArrayList<GlucoseData> list = new ArrayList<GlucoseData>();
        try {
            db = openDatabase();
            if (db == null) {
                return list;
            }

            // rows with flag_ext1=1 keep the ketone value in glucose_data, scaled by 10
            String query = "SELECT glucose_data,flag_meal,createdate" +
                    " FROM glucose_data" +
                    " WHERE date(createdate, 'unixepoch','localtime') >= ? AND date(createdate, 'unixepoch','localtime') <= ? AND flag_hilow=0 AND flag_cs=0 AND" +
                    " (flag_ext1 is not null and flag_ext1=1)" +
                    " AND (flag_deleted=0 or flag_deleted is null)" +
                    " ORDER BY createdate DESC" +
                    " LIMIT " + MAX_ROW_UI;

            csrMain = db.rawQuery(query, param);
            if (csrMain != null) {
               while (csrMain.moveToNext()) {
                    GlucoseData result = new GlucoseData();
                    int detectKetone = csrMain.getInt(csrMain
                            .getColumnIndex("glucose_data"));
                    result._ketone_data = detectKetone / 10.;
                    result._flag_meal = csrMain.getInt(csrMain
                            .getColumnIndex("flag_meal"));
                    result._createdate = csrMain.getLong(csrMain
                            .getColumnIndex("createdate"));
                    result._date = this.getDate(result._createdate * 1000);
                    result._createtime = this.getTime(result._createdate * 1000);

                    list.add(result);
                }
            }

            query = "SELECT ketone_data,flag_meal,createdate" +
                    " FROM glucose_data" +
                    " WHERE date(createdate, 'unixepoch','localtime') >= ? AND date(createdate, 'unixepoch','localtime') <= ?" +
                    " AND flag_hilow=0 AND flag_cs=0" +
                    " AND ketone_data >= 0" +
                    " AND (flag_ext1 is null or flag_ext1=0)" +
                    " AND (flag_deleted=0 or flag_deleted is null)" +
                    " ORDER BY createdate DESC" +
                    " LIMIT " + MAX_ROW_UI;

            csrStartup = db.rawQuery(query, param);
            if (csrStartup != null) {
                while (csrStartup.moveToNext()) {
                    GlucoseData result = new GlucoseData();
                    result._ketone_data = csrStartup.getDouble(csrStartup
                            .getColumnIndex("ketone_data"));
                    result._flag_meal = csrStartup.getInt(csrStartup
                            .getColumnIndex("flag_meal"));
                    result._createdate = csrStartup.getLong(csrStartup
                            .getColumnIndex("createdate"));

                    result._date = this.getDate(result._createdate * 1000);
                    result._createtime = this.getTime(result._createdate * 1000);

                    list.add(result);
                }
            }


        } catch (Exception e) {
            Util.log(e.getMessage());
        } finally {
            if (csrMain != null) {
                csrMain.close();
            }
            if (csrStartup != null) {
                csrStartup.close();
            }
            if (db != null) {
                closeDatabase(db);
            }
        }

        return list;
    }



    public ArrayList<GlucoseData> queryTrendGKI(String[] param) {
        Cursor csr = null;
        SQLiteDatabase db = null;
        ArrayList<GlucoseData> list = new ArrayList<GlucoseData>();
        try {
            db = openDatabase();
            if (db == null) {
                return list;
            }

            String query = "SELECT gki,createdate" +
                    " FROM glucose_data" +
                    " WHERE date(createdate, 'unixepoch','localtime') >= ? AND date(createdate, 'unixepoch','localtime') <= ?" +
                    " AND flag_hilow=0 AND flag_cs=0" +
                    " AND gki >= 0" +
                    " AND (flag_deleted=0 or flag_deleted is null)" +
                    " ORDER BY createdate DESC" +
                    " LIMIT " + MAX_ROW_UI;
            csr = db.rawQuery(query, param);
            if (csr != null) {
                list = new ArrayList<GlucoseData>();
                while (csr.moveToNext()) {
                    GlucoseData rec = new GlucoseData();
                    rec._createdate = csr.getLong(csr.getColumnIndex("createdate"));
                    rec._gki = csr.getDouble(csr.getColumnIndex("gki"));
                    rec._date = this.getDate(rec._createdate * 1000);
                    rec._createtime = this.getTime(rec._createdate * 1000);
                    list.add(rec);
                }
            }
        } catch (Exception e) {
            Util.log(e.getMessage());
        } finally {
            if (csr != null) {
                csr.close();
            }
            if (db != null) {
                closeDatabase(db);
            }
        }

        return list;
    }






    public ArrayList<GlucoseDataEx> queryTrendWeight(String[] param, UNIT.WEIGHT unitWeight) {
        Cursor csr = null;
        SQLiteDatabase db = null;
        ArrayList<GlucoseDataEx> list = new ArrayList<GlucoseDataEx>();

        try {
            db = openDatabase();
            if (db != null) {
                String query = "SELECT weight,createdate" +
                        " FROM glucose_data" +
                        " WHERE date(createdate, 'unixepoch','localtime') >= ? AND date(createdate, 'unixepoch','localtime') <= ? AND weight > 0" +
                        " AND (flag_deleted=0 or flag_deleted is null)" +
                        " ORDER BY createdate DESC" +
                        " LIMIT " + MAX_ROW_UI;

                csr = db.rawQuery(query, param);
                if (csr != null) {
                    list = new ArrayList<GlucoseDataEx>();
                    while (csr.moveToNext()) {
                        GlucoseDataEx result = new GlucoseDataEx();
                        result._createdate = csr.getLong(csr
                                .getColumnIndex("createdate"));
                        result._weight = csr.getDouble(csr
                                .getColumnIndex("weight"));

                        if (unitWeight == UNIT.WEIGHT.KG) {
                            result._weight = ((result._weight / 2.2046) * 10)
                                    / 10;
                        }

                        result._date = this.getDate(result._createdate * 1000);
                        result._createtime = this
                                .getTime(result._createdate * 1000);
                        list.add(result);
                    }
                }
            }

        } catch (Exception e) {
            Util.log(e.getMessage());
        } finally {
            if (csr != null) {
                csr.close();
            }
            if (db != null) {
                closeDatabase(db);
            }
        }

        return list;
    }

    public ArrayList<GlucoseDataEx> queryInsulin(String[] param) {
        Cursor csr = null;
        SQLiteDatabase db = null;

        ArrayList<GlucoseDataEx> list = null;

        try {
            db = openDatabase();
            if (db != null) {
                String query = "SELECT createdate,insulin_amount "
                        + ",insulin2_amount"
                        + " FROM glucose_data"
                        + " WHERE date(createdate, 'unixepoch','localtime') >= ? AND date(createdate, 'unixepoch','localtime') <= ? AND ( insulin_amount > 0 OR insulin2_amount > 0 )"
                        + " AND (flag_deleted=0 or flag_deleted is null)"
                        + " ORDER BY createdate DESC"
                        + " LIMIT "
                        + MAX_ROW_UI;

                csr = db.rawQuery(query, param);
                if (csr != null) {
                    list = new ArrayList<GlucoseDataEx>();
                    while (csr.moveToNext()) {
                        GlucoseDataEx result = new GlucoseDataEx();
                        result._createdate = csr.getLong(csr
                                .getColumnIndex("createdate"));
                        result._insulin1_amount =  csr.getDouble(csr.getColumnIndex("insulin_amount"));
                        result._insulin2_amount =  csr.getDouble(csr.getColumnIndex("insulin2_amount"));
                        result._date = this.getDate(result._createdate * 1000);
                        result._createtime = this
                                .getTime(result._createdate * 1000);
                        list.add(result);
                    }
                }
            }
        } catch (Exception e) {
            Util.log(e.getMessage());
        } finally {
            if (csr != null) {
                csr.close();
            }
            if (db != null) {
                closeDatabase(db);
            }
        }

        return list;
    }




    public double queryMaxInsulin(String[] param){
        Cursor csr = null;
        SQLiteDatabase db = null;
        double max=0;
        try {
            db = openDatabase();
            if (db != null) {
                String query = "SELECT MAX(insulin_amount) as max_insulin" +
                        " FROM glucose_data" +
                        " WHERE date(createdate, 'unixepoch','localtime') >= ? AND date(createdate, 'unixepoch','localtime') <= ? AND insulin_amount > 0" +
                        " AND (flag_deleted=0 or flag_deleted is null)" +
                        " ORDER BY createdate DESC" +
                        " LIMIT "+ MAX_ROW_UI;

                csr = db.rawQuery(query, param);
                if (csr != null && csr.moveToNext()) {
                    max = csr.getDouble(csr.getColumnIndex("max_insulin"));
                }
            }
        }catch(Exception ex){
            Util.log(ex.getMessage());
        }finally {
            if (csr != null) {
                csr.close();
            }
            if (db != null) {
                closeDatabase(db);
            }
        }

        return max;
    }




    public ArrayList<GlucoseDataEx> queryCarb(String[] param) {
        Cursor csr = null;
        SQLiteDatabase db = null;

        ArrayList<GlucoseDataEx> list = null;

        try {
            db = openDatabase();
            if (db != null) {
                String query = "SELECT createdate,carb" +
                        " FROM glucose_data" +
                        " WHERE date(createdate, 'unixepoch','localtime') >= ? AND date(createdate, 'unixepoch','localtime') <= ? AND carb > 0" +
                        " AND (flag_deleted=0 or flag_deleted is null)" +
                        " ORDER BY createdate DESC" +
                        " LIMIT " + MAX_ROW_UI;

                csr = db.rawQuery(query, param);
                if (csr != null) {
                    list = new ArrayList<GlucoseDataEx>();
                    while (csr.moveToNext()) {
                        GlucoseDataEx result = new GlucoseDataEx();
                        result._createdate = csr.getLong(csr
                                .getColumnIndex("createdate"));
                        result._carb = csr.getInt(csr
                                .getColumnIndex("carb"));
                        result._date = this.getDate(result._createdate * 1000);
                        result._createtime = this.getTime(result._createdate * 1000);
                        list.add(result);
                    }
                }
            }
        } catch (Exception e) {
            Util.log(e.getMessage());
        } finally {
            if (csr != null) {
                csr.close();
            }
            if (db != null) {
                closeDatabase(db);
            }
        }

        return list;
    }



    public int queryMaxCarb(String[] param){
        Cursor csr = null;
        SQLiteDatabase db = null;
        int max=0;
        try {
            db = openDatabase();
            if (db != null) {
                String query = "SELECT MAX(carb) as max_carb" +
                        " FROM glucose_data" +
                        " WHERE date(createdate, 'unixepoch','localtime') >= ? AND date(createdate, 'unixepoch','localtime') <= ? AND carb > 0" +
                        " AND (flag_deleted=0 or flag_deleted is null)" +
                        " ORDER BY createdate DESC" +
                        " LIMIT "+ MAX_ROW_UI;

                csr = db.rawQuery(query, param);
                if (csr != null && csr.moveToNext()) {
                    max = csr.getInt(csr.getColumnIndex("max_carb"));
                }
            }
        }catch(Exception ex){
            Util.log(ex.getMessage());
        }finally {
            if (csr != null) {
                csr.close();
            }
            if (db != null) {
                closeDatabase(db);
            }
        }

        return max;
    }



    public ArrayList<GlucoseDataEx> queryExercise(String[] param) {
        Cursor csr = null;
        SQLiteDatabase db = null;

        ArrayList<GlucoseDataEx> list = null;

        try {
            db = openDatabase();
            if (db != null) {
                String query = "SELECT createdate,exercise_time" +
                        " FROM glucose_data" +
                        " WHERE date(createdate, 'unixepoch','localtime') >= ? AND date(createdate, 'unixepoch','localtime') <= ? AND exercise_time > 0" +
                        " AND (flag_deleted=0 or flag_deleted is null)" +
                        " ORDER BY createdate DESC" +
                        " LIMIT " + MAX_ROW_UI;

                csr = db.rawQuery(query, param);
                if (csr != null) {
                    list = new ArrayList<GlucoseDataEx>();
                    while (csr.moveToNext()) {
                        GlucoseDataEx result = new GlucoseDataEx();
                        result._createdate = csr.getLong(csr
                                .getColumnIndex("createdate"));
                        result._exercise_time = csr.getInt(csr
                                .getColumnIndex("exercise_time"));
                        result._date = this.getDate(result._createdate * 1000);
                        result._createtime = this.getTime(result._createdate * 1000);
                        list.add(result);
                    }
                }
            }
        } catch (Exception e) {
            Util.log(e.getMessage());
        } finally {
            if (csr != null) {
                csr.close();
            }
            if (db != null) {
                closeDatabase(db);
            }
        }

        return list;
    }
}
