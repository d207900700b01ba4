/*
 * Keeps this app's blood glucose log and the health data store in step in both directions. The
 * constructor publishes itself, the store and the application through static fields. start
 * registers an observer on the blood glucose type and reads once, and every later change
 * notification repeats that read. Read results arrive asynchronously in _glucoseDataListener,
 * which turns rows written by other apps into GlucoseDataEx records, fills in meal flags and
 * optional GKI values, saves them in one transaction and broadcasts a refresh. The insert, update
 * and delete methods push local records outward, converting time, glucose and event codes, and
 * ignore the store's answers.
 */
package air.SmartLog.android;

import air.SmartLog.android.database.DBProc;
import air.SmartLog.android.datatypes.GlucoseData;
import air.SmartLog.android.datatypes.GlucoseDataEx;
import air.SmartLog.android.datatypes.UNIT;
import air.SmartLog.android.util.Util;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.samsung.android.sdk.healthdata.HealthData;
import com.samsung.android.sdk.healthdata.HealthDataObserver;
import com.samsung.android.sdk.healthdata.HealthDataResolver;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.HealthDevice;
import com.samsung.android.sdk.healthdata.HealthDeviceManager;
import com.samsung.android.sdk.healthdata.HealthResultHolder;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

public class ShareSHealthData {


    /**
     * These fields are static, so constructing a second instance replaces the store and
     * application used by every existing instance.
     */
    private static SmartlogApp _smartLogApp;
    private static HealthDataStore _sHealthStore;
    /**
     * This is null until the constructor has run once. After that it holds the most recently
     * constructed instance, which is what getInstance returns.
     */
    static ShareSHealthData _instance;
    private static ArrayList<GlucoseDataEx> _data_list;
    /**
     * These are the meal_type values exchanged with the store: getMealType maps local event codes
     * to them on writes, and the read listener maps them back to flags.
     */
    private static final int MEAL_TYPE_FASTING = 80001;
    private static final int MEAL_TYPE_AFTER_MEAL = 80002;
    private static final int MEAL_TYPE_BEFORE_BREAKFAST = 80003;
    private static final int MEAL_TYPE_AFTER_BREAKFAST = 80004;
    private static final int MEAL_TYPE_BEFORE_LUNCH = 80005;
    private static final int MEAL_TYPE_AFTER_LUNCH = 80006;
    private static final int MEAL_TYPE_BEFORE_DINNER = 80007;
    private static final int MEAL_TYPE_AFTER_DINNER = 80008;
    private static final int MEAL_TYPE_AFTER_BEDTIME = 80009;
    private static final int MEAL_TYPE_AFTER_SNACK = 80010;
    private static final int MEAL_TYPE_BEFORE_MEAL = 80011;
    private static final int MEAL_TYPE_GENERAL = 80012;
    private static final int MEAL_TYPE_NIGHT = 80013;


    public static ShareSHealthData getInstance(){
        return _instance;
    }

    public static HealthDataStore getSHealthStore(){
        return _sHealthStore;
    }

    public ShareSHealthData(HealthDataStore healthStore, SmartlogApp smartLogApp) {
        _instance = this;
        _sHealthStore = healthStore;
        _smartLogApp = smartLogApp;

    }

    /**
     * Registration and the first read share one try block, so if registration throws, the initial
     * read is skipped and the exception is discarded.
     */
    public void start() {
        try {
            HealthDataObserver.addObserver(_sHealthStore, "com.samsung.health.blood_glucose", _observer);
            readSHealthGlucoseData();
        } catch(Exception e) {
        }
    }

    private final HealthDataObserver _observer = new HealthDataObserver(null) {
        @Override
        public void onChange(String dataTypeName) {
            // Only the blood glucose type triggers a re-read. Each re-read replaces the previously
            // imported list rather than adding to it.
            if ("com.samsung.health.blood_glucose".equals(dataTypeName)) {
                readSHealthGlucoseData();
            }
        }
    };

    public void readSHealthGlucoseData() {
        // Nothing is read without an application reference. The read also needs the "shealth"
        // service agreement for the current locale's country and language pair, so a locale change
        // can turn importing on or off.
        if(null != _smartLogApp){
            DBProc dbProc = _smartLogApp.getDatabase();
            String countryCode = Locale.getDefault().getCountry();
            String languageCode = Locale.getDefault().getLanguage();
            boolean isAggreeToUseService = dbProc.isServiceAgreementAgreed(countryCode, languageCode,"shealth");
            if(isAggreeToUseService){
                final HealthDataResolver resolver = new HealthDataResolver(_sHealthStore, null);

                // The single condition glucose >= 0 matches every record with a non-negative
                // value, so each read asks for the whole history, not only new rows.
                HealthDataResolver.Filter filter = HealthDataResolver.Filter.and(
                        HealthDataResolver.Filter.greaterThanEquals("glucose", 0)
                );

                HealthDataResolver.ReadRequest request = new HealthDataResolver.ReadRequest.Builder()
                        .setDataType("com.samsung.health.blood_glucose")
                        .setFilter(filter)
                        .build();
                try {
                    // The read is asynchronous, and its rows are handled in _glucoseDataListener.
                    // An exception raised while sending the request is dropped without notice.
                    resolver.read(request).setResultListener(_glucoseDataListener);
                } catch (Exception e) {
                    e.getMessage();
                }
            }

        }

    }




    /**
     * Insert data to SHealth.
     * @param data_list
     */
    public void insertSHealthGlucose(ArrayList<GlucoseData> data_list)
    {
        try{
            HealthDataResolver resolver = new HealthDataResolver(_sHealthStore, null);

            int eventFromUI;
            int mealType;
            int cs_flag;
            // All kept records go into one insert request. The call returns before the store
            // answers.
            ArrayList<HealthData> dataList = new ArrayList<HealthData>();
            HealthDataResolver.InsertRequest request = new HealthDataResolver.InsertRequest.Builder()
                    .setDataType("com.samsung.health.blood_glucose")
                    .build();
            for(int j = 0; j < data_list.size();j++)
            {
                /**
                 * The data that was deleted from Shealth is not upload to Shealth.
                 */
                cs_flag=data_list.get(j)._flag_cs ;


                // Only records with _flag_cs of zero or below are uploaded.
                if(cs_flag >0){
                    continue;
                }


                eventFromUI = data_list.get(j)._event;
                mealType = getMealType(eventFromUI);


                HealthData gData = new HealthData();
                // Local dates are counted in seconds and the store fields in milliseconds. The
                // cast applies before the multiply, so the product is computed in long, and 1000
                // seconds becomes 1000000.
                gData.putLong("start_time", (long)data_list.get(j)._createdate *1000);
                // time_offset is the default zone's offset at that record's own instant, so each
                // record gets the offset in force on its date.
                gData.putLong("time_offset", TimeZone.getDefault().getOffset((long)data_list.get(j)._createdate*1000));
                // Local glucose is in mg/dL, as the read listener tells getGKI. Dividing by 18
                // turns 126 into 7.0, and the read listener multiplies by 18 to undo this.
                gData.putDouble("glucose", (double)data_list.get(j)._glucose_data / 18.0d);
                gData.putLong("create_time", (long)data_list.get(j)._createdate *1000);
                gData.putInt("measurement_type", 90001);
                gData.putInt("meal_type", mealType);

                // The local device is looked up again for every record, and its UUID becomes the
                // record's source device.
                HealthDeviceManager smDeviceManager = new HealthDeviceManager(_sHealthStore);
                HealthDevice localDevice = smDeviceManager.getLocalDevice();
                gData.setSourceDevice(localDevice.getUuid());
                dataList.add(gData);

            }

            // If every record was skipped, the request is still sent, with an empty list.
            request.addHealthData(dataList);
            resolver.insert(request).setResultListener(_addSHealthResultListener);

        } catch (Exception e) {
            e.getMessage();
        }
    }




    /**
     * Insert data to SHealth.
     * @param data_list
     */
    public void insertSHealthGlucoseEx(ArrayList<GlucoseDataEx> data_list)
    {
        try{
            HealthDataResolver resolver = new HealthDataResolver(_sHealthStore, null);

            int eventFromUI;
            int mealType;
            int cs_flag;
            ArrayList<HealthData> dataList = new ArrayList<HealthData>();
            // The request is built the same way as the GlucoseData list overload, except that each
            // record also carries its memo in the comment field.
            HealthDataResolver.InsertRequest request = new HealthDataResolver.InsertRequest.Builder()
                    .setDataType("com.samsung.health.blood_glucose")
                    .build();
            for(int j = 0; j < data_list.size();j++)
            {
                /**
                 * The data that was deleted from Shealth is not upload to Shealth.
                 */
                cs_flag=data_list.get(j)._flag_cs ;


                if(cs_flag >0){
                    continue;
                }


                eventFromUI = data_list.get(j)._event;
                mealType = getMealType(eventFromUI);


                HealthData gData = new HealthData();
                gData.putLong("start_time", (long)data_list.get(j)._createdate *1000);
                gData.putLong("time_offset", TimeZone.getDefault().getOffset((long)data_list.get(j)._createdate*1000));
                gData.putDouble("glucose", (double)data_list.get(j)._glucose_data / 18.0d);
                gData.putLong("create_time", (long)data_list.get(j)._createdate *1000);
                gData.putInt("measurement_type", 90001);
                gData.putInt("meal_type", mealType);
                // The memo goes out as "comment". On reading, the store's comment lands in
                // _comment, not _memo.
                gData.putString("comment",data_list.get(j)._memo);

                HealthDeviceManager smDeviceManager = new HealthDeviceManager(_sHealthStore);
                HealthDevice localDevice = smDeviceManager.getLocalDevice();
                gData.setSourceDevice(localDevice.getUuid());
                dataList.add(gData);

            }

            request.addHealthData(dataList);
            resolver.insert(request).setResultListener(_addSHealthResultListener);

        } catch (Exception e) {
            e.getMessage();
        }
    }




    /**
     * Insert EX's data to SHealth.
     * @param data
     */
    public void insertSHealthGlucoseEXdata(GlucoseDataEx data)
    {
        try {
            int cs_flag;

            /**
             * The data that was deleted from Shealth is not upload to Shealth.
             */
            cs_flag= data._flag_cs;


            // A flagged record returns before any store object is created, so nothing is sent.
            if(cs_flag >0){
                return ;
            }
            HealthDataResolver resolver = new HealthDataResolver(_sHealthStore, null);
            int eventFromUI = data._event;
            int mealType = getMealType(eventFromUI);
            HealthData gData = new HealthData();
            gData.putLong("start_time", (long) data._createdate * 1000);
            gData.putLong("time_offset", TimeZone.getDefault().getOffset((long) data._createdate * 1000));
            gData.putDouble("glucose", (double) data._glucose_data / 18.0d);
            gData.putLong("create_time", (long) data._createdate * 1000);
            gData.putInt("measurement_type", 90001);
            gData.putInt("meal_type", mealType);
            gData.putString("comment",data._memo);
            // One request carries this single record, and its result goes to the shared listener.
            HealthDataResolver.InsertRequest request = new HealthDataResolver.InsertRequest.Builder().setDataType("com.samsung.health.blood_glucose").build();
            HealthDeviceManager smDeviceManager = new HealthDeviceManager(_sHealthStore);
            HealthDevice localDevice = smDeviceManager.getLocalDevice();
            gData.setSourceDevice(localDevice.getUuid());
            request.addHealthData(gData);
            resolver.insert(request).setResultListener(_addSHealthResultListener);
        }
        catch (Exception e)
        {
            e.getMessage();
        }
    }


    /**
     * Insert data to SHealth.
     *
     * @param data
     */
    public void insertSHealthGlucose(GlucoseData data) {
        try {
            int cs_flag;

            /**
             * The data that was deleted from Shealth is not upload to Shealth.
             */
            cs_flag= data._flag_cs;


            // The rule matches the other inserts: records flagged above zero are never uploaded.
            // This overload sends no comment field.
            if(cs_flag >0){
                return ;
            }
            HealthDataResolver resolver = new HealthDataResolver(_sHealthStore, null);
            int eventFromUI = data._event;
            int mealType = getMealType(eventFromUI);

            HealthData gData = new HealthData();
            gData.putLong("start_time", (long) data._createdate * 1000);
            gData.putLong("time_offset", TimeZone.getDefault().getOffset((long) data._createdate * 1000));
            gData.putDouble("glucose", (double) data._glucose_data / 18.0d);
            gData.putLong("create_time", (long) data._createdate * 1000);
            gData.putInt("measurement_type", 90001);
            gData.putInt("meal_type", mealType);


            HealthDataResolver.InsertRequest request = new HealthDataResolver.InsertRequest.Builder().setDataType("com.samsung.health.blood_glucose").build();
            HealthDeviceManager smDeviceManager = new HealthDeviceManager(_sHealthStore);
            HealthDevice localDevice = smDeviceManager.getLocalDevice();
            gData.setSourceDevice(localDevice.getUuid());
            request.addHealthData(gData);
            resolver.insert(request).setResultListener(_addSHealthResultListener);
        }
        catch (Exception e)
        {
            e.getMessage();
        }
    }



    /**
     * Start to delete data from SHealth
     *
     * @param createDateTime
     */
    public void deleteSHealthGlucose(long createDateTime) {
        try{
            HealthDataResolver resolver = new HealthDataResolver(_sHealthStore, null);

            // Every glucose record whose start_time equals the given seconds times 1000 is
            // deleted, whichever app wrote it, because the filter has no source condition.
            HealthDataResolver.Filter filter = HealthDataResolver.Filter.eq("start_time", (long)createDateTime * 1000);

            HealthDataResolver.DeleteRequest request = new HealthDataResolver.DeleteRequest.Builder()
                    .setDataType("com.samsung.health.blood_glucose")
                    .setFilter(filter)
                    .build();
            resolver.delete(request).setResultListener(_addSHealthResultListener);

        }catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Start to delete list from SHealth
     *
     * @param list
     */
    public void deleteSHealthGlucose(ArrayList<Long> list){

        try{
            HealthDataResolver resolver = new HealthDataResolver(_sHealthStore, null);

            // The list values are used as start_time values as they are, with no scaling, so the
            // caller must pass milliseconds, unlike the single-value overload, which takes
            // seconds.
            HealthDataResolver.Filter filter = HealthDataResolver.Filter.in("start_time", list.toArray(new Long[list.size()]));

            HealthDataResolver.DeleteRequest request = new HealthDataResolver.DeleteRequest.Builder()
                    .setDataType("com.samsung.health.blood_glucose")
                    .setFilter(filter)
                    .build();
            resolver.delete(request).setResultListener(_addSHealthResultListener);

        }catch (Exception e) {
            e.getMessage();
        }

    }

    /**
     * Start to update data to SHealth
     *
     * @param data
     */
    public void updateSHealthGlucose(GlucoseDataEx data){


        try{
            HealthDataResolver resolver = new HealthDataResolver(_sHealthStore, null);
            // A complete replacement record is built, so every listed field in the matching store
            // records is overwritten with local values.
            HealthData healthData = new HealthData();
            healthData.putLong("start_time", (long)data._createdate * 1000);
            healthData.putLong("time_offset", TimeZone.getDefault().getOffset((long)data._createdate * 1000));
            healthData.putDouble("glucose", (double)data._glucose_data / 18.0d);
            healthData.putLong("create_time", data._createdate * 1000);
            healthData.putString("comment", data._memo);
            healthData.putInt("measurement_type", 90001);
            healthData.putInt("meal_type", getMealType(data._event));


            // start_time to the second is the match key, so every store record at that instant is
            // updated, including records written by other apps.
            HealthDataResolver.Filter filter = HealthDataResolver.Filter.eq("start_time", (long)data._createdate * 1000);

            HealthDataResolver.UpdateRequest request = new HealthDataResolver.UpdateRequest.Builder()
                    .setDataType("com.samsung.health.blood_glucose")
                    .setHealthData(healthData)
                    .setFilter(filter)
                    .build();
            HealthDeviceManager smDeviceManager = new HealthDeviceManager(_sHealthStore);
            HealthDevice localDevice = smDeviceManager.getLocalDevice();
            healthData.setSourceDevice(localDevice.getUuid());
            resolver.update(request).setResultListener(_addSHealthResultListener);

        }catch (Exception e) {
            e.getMessage();
        }
    }




    /**
     * Start to update list to SHealth
     *
     * @param update_data_list
     */
    public void updateSHealthGlucose(ArrayList<GlucoseDataEx> update_data_list){


        try{
            HealthDataResolver resolver = new HealthDataResolver(_sHealthStore, null);
            ArrayList<HealthData> healthDataList = new ArrayList<HealthData>();
            ArrayList<HealthDataResolver.Filter> filter_list = new ArrayList<HealthDataResolver.Filter>();


            // One update request is sent per record, each without waiting for the previous one. An
            // exception partway stops the loop: earlier updates have already been sent, and later
            // ones are not.
            for (int i=0 ; i < update_data_list.size() ; i++ ) {
                HealthData healthData = new HealthData();
                healthData.putLong("start_time", (long) update_data_list.get(i)._createdate * 1000);
                healthData.putLong("time_offset", TimeZone.getDefault().getOffset((long) update_data_list.get(i)._createdate * 1000));
                healthData.putDouble("glucose", (double) update_data_list.get(i)._glucose_data / 18.0d);
                healthData.putLong("create_time", (long) update_data_list.get(i)._createdate * 1000);
                healthData.putInt("measurement_type", 90001);
                healthData.putInt("meal_type", getMealType(update_data_list.get(i)._event));
                healthData.putString("comment", update_data_list.get(i)._memo);

                HealthDeviceManager smDeviceManager = new HealthDeviceManager(_sHealthStore);
                HealthDevice localDevice = smDeviceManager.getLocalDevice();
                healthData.setSourceDevice(localDevice.getUuid());

                // As in the single-record update, the match is on start_time in milliseconds,
                // derived from _createdate seconds.
                HealthDataResolver.Filter filter = HealthDataResolver.Filter.eq("start_time", (long)update_data_list.get(i)._createdate *1000);

                HealthDataResolver.UpdateRequest update_request = new HealthDataResolver.UpdateRequest.Builder()
                        .setDataType("com.samsung.health.blood_glucose")
                        .setHealthData(healthData)
                        .setFilter(filter)
                        .build();
                HealthDeviceManager smDeviceMngr = new HealthDeviceManager(_sHealthStore);
                HealthDevice localDev = smDeviceMngr.getLocalDevice();
                healthData.setSourceDevice(localDev.getUuid());
                resolver.update(update_request).setResultListener(_addSHealthResultListener);

            }

        }catch (Exception e) {
            e.getMessage();
        }
    }



    private final HealthResultHolder.ResultListener<HealthDataResolver.ReadResult> _glucoseDataListener = new HealthResultHolder.ResultListener<HealthDataResolver.ReadResult>() {
        @Override
        public void onResult(HealthDataResolver.ReadResult readResult) {
            Cursor cursor = null;
            try {
                cursor = readResult.getResultCursor();
                if (cursor != null) {
                    // The list is static and reused. Clearing it at the start of each result means
                    // it holds only the rows of the latest read.
                    if (_data_list == null) {
                        _data_list = new ArrayList<GlucoseDataEx>();
                    } else {
                        _data_list.clear();
                    }
                    GlucoseDataEx data = null;
                    while (cursor.moveToNext()) {
                        try {
                            // A null pkg_name makes equals throw inside the inner try, and that
                            // row is skipped.
                            String pkg_name = cursor.getString(cursor.getColumnIndex("pkg_name"));
                            // records written by this app itself are skipped
                            if (!pkg_name.equals(_smartLogApp.getPackageName())) {
                                data = new GlucoseDataEx();
                                // This reverses the upload conversion and rounds to one decimal.
                                // For example, 7.03 times 18 is 126.54, times 10 is 1265.4, which
                                // rounds to 1265, and dividing by 10 stores 126.5.
                                long tmp = Math.round(cursor.getDouble(cursor.getColumnIndex("glucose")) * 18.0d * 10.0d);
                                data._glucose_data = ((double) tmp) / 10.0d;
                                // Milliseconds become seconds by integer division, which drops any
                                // sub-second part.
                                data._createdate = cursor.getLong(cursor.getColumnIndex("start_time")) / 1000;

                                boolean isGKIOn = Util.getPreferenceBool(_smartLogApp, "PREF_IS_GKI_ON", false);
                                boolean shouldAutoGenerateGKI = Util.getPreferenceBool(_smartLogApp, "PREF_IS_GKI_AUTO_GENERATE_ON", false);
                                // A GKI is computed only when both preferences are on and the
                                // glucose lies in 10 to 600 inclusive.
                                if (isGKIOn && shouldAutoGenerateGKI && (10d <= data._glucose_data && data._glucose_data <= 600d)) {
                                    // gki --------------------v
                                    DBProc dbProc = _smartLogApp.getDatabase();
                                    GlucoseData nearKetoneData = null;
                                    try {
                                        // The first element of the ketone query is used. An empty
                                        // result makes get(0) throw, which is caught here, so the
                                        // record is kept without GKI values.
                                        nearKetoneData = (GlucoseData) dbProc.queryGKIKetone(data._createdate, true).get(0);
                                    } catch (Exception e) {
                                        // no data
                                    }
                                    if (null != nearKetoneData) {
                                        data._gki_ketone = nearKetoneData._ketone_data;
                                        data._gki = _smartLogApp.getGKI(data._glucose_data, data._gki_ketone, UNIT.GLUCOSE.MGDL);
                                    }

                                }

                                // Imported records are marked with device id "sHealth", sequence 0
                                // and manual "N".
                                data._device_id = "sHealth";
                                data._seq_number = 0;
                                data._manual = "N";

                                data._comment = cursor.getString(cursor.getColumnIndex("comment"));
                                int eventFromSHealth = cursor.getInt(cursor.getColumnIndex("meal_type"));


                                // GENERAL, AFTER_BEDTIME, NIGHT and unknown codes leave both flags
                                // untouched here.
                                switch (eventFromSHealth) {
                                    case MEAL_TYPE_FASTING:
                                        data._flag_fasting = 1;
                                        break;
                                    case MEAL_TYPE_BEFORE_MEAL:
                                    case MEAL_TYPE_BEFORE_BREAKFAST:
                                    case MEAL_TYPE_BEFORE_LUNCH:
                                    case MEAL_TYPE_BEFORE_DINNER:
                                        data._flag_meal = -1;
                                        break;
                                    case MEAL_TYPE_AFTER_MEAL:
                                    case MEAL_TYPE_AFTER_SNACK:
                                    case MEAL_TYPE_AFTER_BREAKFAST:
                                    case MEAL_TYPE_AFTER_LUNCH:
                                    case MEAL_TYPE_AFTER_DINNER:
                                        data._flag_meal = 1;
                                        break;
                                }

                                // The local event is derived from the time and the flags. The
                                // NIGHT check runs afterwards so it overrides this result. Event 7
                                // maps back to NIGHT in getMealType, so a night reading keeps its
                                // type across a round trip.
                                data._event = _smartLogApp.checkTimeSetting(data._createdate, data._flag_meal, data._flag_fasting);

                                switch (eventFromSHealth) {
                                    case MEAL_TYPE_NIGHT:
                                        data._event = 7;
                                        break;
                                }

                                _data_list.add(data);

                            }
                        } catch (Exception e) {
                            // Any failure while converting a row skips only that row. The
                            // remaining rows are still read.
                            continue;
                        }
                    }
                    // _data_list was assigned above, so saveDB runs and the refresh broadcast is
                    // sent even when no row was kept, for example when every row came from this
                    // app.
                    if (null != _data_list) {


                        saveDB();
                        Intent intent = new Intent("air.SmartLog.android.share.Refresh");
                        _smartLogApp.sendBroadcast(intent);


                    }
                }
            } finally {
                // The cursor is closed on every path, including exceptions thrown by saveDB or the
                // broadcast.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    };

    /**
     * Writes the static _data_list in one transaction. setTransactionSuccessful is reached only
     * when every insert returns without throwing. Ending the transaction and closing the database
     * happen in finally, so they run after a failure as well. The failure message is only logged.
     */
    private static void saveDB(){
        DBProc dbProc = _smartLogApp.getDatabase();
        SQLiteDatabase db = null;
        try {
            db = dbProc.openDatabase();
            if (null != db) {
                dbProc.beginTransaction(db);
                for (int i = 0; i< _data_list.size() ; i++) {

                    dbProc.insert((GlucoseData) _data_list.get(i));

                }
                dbProc.setTransactionSuccessful(db);
            }

        } catch (Exception e) {
            Util.log(e.getMessage());
        } finally {
            dbProc.endTransaction(db);
            dbProc.closeDatabase(db);
        }
    }

    /**
     * Insert, update and delete all share this listener, which ignores the result, so their
     * failures are never reported to callers.
     */
    private final HealthResultHolder.ResultListener<HealthResultHolder.BaseResult> _addSHealthResultListener = new HealthResultHolder.ResultListener<HealthResultHolder.BaseResult>() {
        @Override
        public void onResult(HealthResultHolder.BaseResult result) {
            // No proc required
        }
    };

    /**
     * Events 1, 3 and 5 map to BEFORE_MEAL, and 2, 4 and 6 map to AFTER_MEAL. Event 7 maps to
     * NIGHT, 8 maps to FASTING, and anything else maps to GENERAL. For example, event 4 uploads as
     * AFTER_MEAL, and reading that back sets _flag_meal to 1.
     */
    private int getMealType (int eventFromUI) {
        int mealType;
        // match mealType with event
        switch (eventFromUI) {
            case 1:
                mealType = MEAL_TYPE_BEFORE_MEAL;
                break;
            case 2:
                mealType = MEAL_TYPE_AFTER_MEAL;
                break;
            case 3:
                mealType = MEAL_TYPE_BEFORE_MEAL;
                break;
            case 4:
                mealType = MEAL_TYPE_AFTER_MEAL;
                break;
            case 5:
                mealType = MEAL_TYPE_BEFORE_MEAL;
                break;
            case 6:
                mealType = MEAL_TYPE_AFTER_MEAL;
                break;
            case 7:
                mealType = MEAL_TYPE_NIGHT;
                break;
            case 8:
                mealType = MEAL_TYPE_FASTING;
                break;
            default:
                mealType = MEAL_TYPE_GENERAL;
        }

        return mealType;
    }
}
