package air.SmartLog.android.database;
import air.SmartLog.android.datatypes.GlucoseDataEx;
import air.SmartLog.android.datatypes.UNIT;
import air.SmartLog.android.util.Util;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class DBProc {


	 	public ArrayList<Double> queryMinMax(String[] params, UNIT.GLUCOSE glucoseUnit){

	        ArrayList<Double> list = null;
	        Cursor c = null;
	        SQLiteDatabase db = null;

	        try {

	            db = openDatabase();

	            if (db != null) {
	                c = db.rawQuery("SELECT MIN(glucose_data) as min_glucose, MAX(glucose_data) as max_glucose, AVG(glucose_data) as avg_glucose FROM glucose_data WHERE date(createdate, 'unixepoch','localtime') >= ? AND date(createdate, 'unixepoch','localtime') <= ? AND flag_hilow=0 AND flag_cs=0 AND (flag_ext1=0 or flag_ext1 is null) AND glucose_data >= 10 AND glucose_data <= 600 AND (flag_deleted=0 or flag_deleted is null) ", params);

	                if (c != null) {
	                    //list size = 3
	                    if (c.moveToNext()){
	                        double min = c.getDouble(c.getColumnIndex("min_glucose"));
	                        double max = c.getDouble(c.getColumnIndex("max_glucose"));
	                        double avg = c.getDouble(c.getColumnIndex("avg_glucose"));
	                        list = new ArrayList<Double>();

	                        // convert mg/dL to mmol/L
	                        if(glucoseUnit == UNIT.GLUCOSE.MMOLL){
	                            min = min / 18.016;
	                            max = max / 18.016;
	                            avg = avg / 18.016;
	                        }

	                        min = ((double)Math.round(min *10))/10;
	                        max = ((double)Math.round(max *10))/10;
	                        avg = ((double)Math.round(avg *10))/10;

	                        list.add(min);
	                        list.add(max);
	                        list.add(avg);
	                    }

	                }

	            }
	        } catch (Exception e) {
	            Util.log(e.getMessage());
	        } finally {
	            if(c != null) c.close();
	            if(db != null) closeDatabase(db);
	        }

	        return list;

		}
	 	public ArrayList<GlucoseDataEx> queryList(String arg, String[] params, UNIT.GLUCOSE glucoseUnit){

	        ArrayList<GlucoseDataEx> list = null;
	        Cursor c = null;
	        SQLiteDatabase db = null;

	        try {

	            db = openDatabase();

	            if (db != null) {
	                String query = "SELECT idx,device_id,device_id_bp,device_id_from,glucose_data,ketone_data,gki,gki_glucose,gki_ketone,createdate,event,manual,flag_hilow,flag_cs,flag_ext1,flag_meal,flag_fasting,photo "
	                        +",insulin_amount,insulin2_amount,bp_hi,bp_low,weight,medicine,medicine_name,carb "
	                        +",memo "
	                        +",exercise_time "
	                        +",timeoffset_time "
	                        +"FROM glucose_data WHERE ";
	                if(arg != null && arg.length() > 0)
	                    query = query + arg + "AND (flag_deleted=0 or flag_deleted is null) ";
	                else
	                    query = query + "(flag_deleted=0 or flag_deleted is null) ";
	                query = query + "ORDER BY createdate DESC LIMIT ? OFFSET ? ";
	                c = db.rawQuery(query, params);

	                if (c != null) {
	                	list = new ArrayList<GlucoseDataEx>();
	                	
	                    while (c.moveToNext()) {

	                        GlucoseDataEx item = new GlucoseDataEx();
	                        item._idx = c.getInt(c.getColumnIndex("idx"));
	                        item._device_id = c.getString(c.getColumnIndex("device_id"));
	                        item._device_id_bp = c.getString(c.getColumnIndex("device_id_bp"));
	                        item._device_id_from = c.getString(c.getColumnIndex("device_id_from"));
	                        item._createdate = c.getLong(c.getColumnIndex("createdate"));
	                        item._event = c.getInt(c.getColumnIndex("event"));
	                        item._flag_hilow = c.getInt(c.getColumnIndex("flag_hilow"));
	                        item._flag_cs = c.getInt(c.getColumnIndex("flag_cs"));
	                        item._flag_ketone = c.getInt(c.getColumnIndex("flag_ext1"));
	                        item._flag_meal = c.getInt(c.getColumnIndex("flag_meal"));
	                        item._flag_fasting = c.getInt(c.getColumnIndex("flag_fasting"));
	                        item._manual = c.getString(c.getColumnIndex("manual"));

	                        item._glucose_data = c.getInt(c.getColumnIndex("glucose_data"));

	                        if(glucoseUnit == UNIT.GLUCOSE.MMOLL  && item._flag_ketone == 0) {
	                            double doubleval = Math.round(item._glucose_data*10 /18.016);
	                            doubleval = doubleval / 10;
	                            item._glucose_data = doubleval;
	                        }
	                        item._ketone_data = c.getDouble(c.getColumnIndex("ketone_data"));
	                        item._gki = c.getDouble(c.getColumnIndex("gki"));
	                        item._gki_glucose = c.getInt(c.getColumnIndex("gki_glucose"));
	                        item._gki_ketone = c.getDouble(c.getColumnIndex("gki_ketone"));
	                        item._date = getDate(item._createdate * 1000);
	                        item._createtime = getTime(item._createdate * 1000);

	                        item._insulin1_amount = c.getDouble(c.getColumnIndex("insulin_amount"));
	                        item._insulin2_amount = c.getDouble(c.getColumnIndex("insulin2_amount"));
	                        item._bp_hi = c.getDouble(c.getColumnIndex("bp_hi"));
	                        item._bp_low = c.getDouble(c.getColumnIndex("bp_low"));
	                        item._weight = c.getDouble(c.getColumnIndex("weight"));
	                        item._medicine = c.getInt(c.getColumnIndex("medicine"));
	                        item._medicine_name = c.getString(c.getColumnIndex("medicine_name"));
	                        item._carb = c.getInt(c.getColumnIndex("carb"));
	                        item._exercise_time = c.getInt(c.getColumnIndex("exercise_time"));
	                        item._memo =c.getString(c.getColumnIndex("memo")); 
	                        byte[] bytphoto = c.getBlob(c.getColumnIndex("photo"));
	                        if(bytphoto != null){
	                        	item._photo = Util.getBitmap(bytphoto);

	                        }
	                        item._timeoffset_time = c.getInt(c.getColumnIndex("timeoffset_time"));

	                        list.add(item);
	                    }
	                }

	            }
	        } catch (Exception e) {
	            Util.log(e.getMessage());
	        } finally {
	            if(c != null) c.close();
	            if(db != null) closeDatabase(db);
	        }

	        return list;

		}
		public GlucoseDataEx query(int nIdx, UNIT.GLUCOSE glucoseUnit){

	        GlucoseDataEx item = null;
	        Cursor c = null;
	        SQLiteDatabase db = null;

	        try {

	            db = openDatabase();

	            if (db != null) {
	                String query = "SELECT idx,device_id,device_id_bp,device_id_from,seq_number,glucose_data,ketone_data,gki,gki_glucose,gki_ketone,createdate,flag_cs,flag_ext1,flag_meal,flag_hilow,flag_fasting,manual,event,event_name,"
	                		+ "insulin_type,insulin_type_name,insulin_amount,insulin_type2,insulin_type2_name,insulin2_amount,medicine,medicine_name,"
	                		+ "weight,bp_low,bp_hi"
	                        + ",photo ,exercise,exercise_name,memo "
	                        +",carb "
	                        +",exercise_time "
	                        + "FROM glucose_data WHERE idx=? AND (flag_deleted=0 or flag_deleted is null) ";

	                c = db.rawQuery(query, new String[]{String.valueOf(nIdx)});

	                if (c != null) {
	                    if (c.moveToNext()) {

	                        item = new GlucoseDataEx();
	                        item._idx = c.getInt(c.getColumnIndex("idx"));
	                        item._device_id = c.getString(c.getColumnIndex("device_id"));
	                        item._device_id_bp = c.getString(c.getColumnIndex("device_id_bp"));
	                        item._device_id_from = c.getString(c.getColumnIndex("device_id_from"));
	                        item._seq_number = c.getInt(c.getColumnIndex("seq_number"));
	                        item._createdate = c.getInt(c.getColumnIndex("createdate"));
	                        item._date = getDate(item._createdate * 1000);
	                        item._createtime = getTime(item._createdate * 1000);
	                        item._flag_cs = c.getInt(c.getColumnIndex("flag_cs"));
	                        item._flag_ketone = c.getInt(c.getColumnIndex("flag_ext1"));
	                        item._glucose_data = c.getInt(c.getColumnIndex("glucose_data"));
	                        if(glucoseUnit == UNIT.GLUCOSE.MMOLL  && item._flag_ketone == 0) {
	                            double doubleval = Math.round(item._glucose_data*10 /18.016);
	                            doubleval = doubleval / 10;
	                            item._glucose_data = doubleval;
	                        }
	                        item._ketone_data = c.getDouble(c.getColumnIndex("ketone_data"));
	                        item._gki = c.getDouble(c.getColumnIndex("gki"));
	                        item._gki_glucose = c.getInt(c.getColumnIndex("gki_glucose"));
	                        item._gki_ketone = c.getDouble(c.getColumnIndex("gki_ketone"));

	                        item._flag_meal = c.getInt(c.getColumnIndex("flag_meal"));
	                        item._flag_hilow = c.getInt(c.getColumnIndex("flag_hilow"));
	                        item._flag_fasting = c.getInt(c.getColumnIndex("flag_fasting"));
	                        item._manual = c.getString(c.getColumnIndex("manual"));

	                        item._event = c.getInt(c.getColumnIndex("event"));
	                        item._event_name = c.getString(c.getColumnIndex("event_name"));

	                        item._insulin_type1 = c.getInt(c.getColumnIndex("insulin_type"));
	                        item._insulin_type1_name = c.getString(c.getColumnIndex("insulin_type_name"));
	                        item._insulin1_amount = c.getDouble(c.getColumnIndex("insulin_amount"));
	                        
	                        item._insulin_type2 = c.getInt(c.getColumnIndex("insulin_type2"));
	                        item._insulin_type2_name = c.getString(c.getColumnIndex("insulin_type2_name"));
	                        item._insulin2_amount = c.getDouble(c.getColumnIndex("insulin2_amount"));
	                        
	                        item._medicine = c.getInt(c.getColumnIndex("medicine"));
	                        item._medicine_name = c.getString(c.getColumnIndex("medicine_name"));
	                        
	                        item._weight = c.getDouble(c.getColumnIndex("weight"));
	                        item._bp_low = c.getDouble(c.getColumnIndex("bp_low"));
	                        item._bp_hi = c.getDouble(c.getColumnIndex("bp_hi"));
	                        byte[] bytphoto = c.getBlob(c.getColumnIndex("photo"));
	                        if(bytphoto != null){
	                        	item._photo = Util.getBitmap(bytphoto);
	                        }

	                        item._exercise = c.getInt(c.getColumnIndex("exercise"));
	                        item._exercise_name = c.getString(c.getColumnIndex("exercise_name"));
	                        item._memo =  c.getString(c.getColumnIndex("memo")); 
	                        item._carb = c.getInt(c.getColumnIndex("carb"));
	                        item._exercise_time = c.getInt(c.getColumnIndex("exercise_time"));

	                    }
	                }

	            }
	        } catch (Exception e) {
	            Util.log(e.getMessage());
	        } finally {
	        	 if(c != null) c.close();
	            if(db != null) closeDatabase(db);
	        }

	        return item;

		}
		
        public int deleteGlucose(int idx){

            int nRet = 0;
            SQLiteDatabase db = null;

            try {

                db = openDatabase();

                if (db != null) {

                	 nRet = db.delete("glucose_data", "idx = ?", new String[]{String.valueOf(idx)});
                }

            } catch (Exception e) {
                Util.log(e.getMessage());
            } finally {
                if(db != null) closeDatabase(db);
            }

            return nRet;
        }
}
