/*
 * Keeps app-wide state in the one Application object and supplies helpers that format and bound
 * glucose, weight and blood pressure values in the user's chosen units. At startup it registers
 * for push messages, opens the database, purges expired messages and loads the user configuration
 * that the range and formatting helpers read. Meter readings come in as raw values plus flag
 * codes; the checkXxx methods decode those codes into meal, fasting, Hi/Lo, control-solution and
 * ketone flags, then set an event type from the reading's hour. Readings are shared by SMS, push,
 * the health-data store, MendorBalance and the clinic upload. SMS and push sends stop at 100 per
 * count, kept in preferences that resetSmsCount zeroes when the date changes.
 */
package air.SmartLog.android;

import air.SmartLog.android.database.DBProc;
import air.SmartLog.android.datatypes.GlucoseData;
import air.SmartLog.android.datatypes.GlucoseDataEx;
import air.SmartLog.android.datatypes.SmsInfo;
import air.SmartLog.android.datatypes.UNIT;
import air.SmartLog.android.datatypes.UserConfig;
import air.SmartLog.android.http.PushService;
import air.SmartLog.android.util.Const;
import air.SmartLog.android.util.MendorBalance;
import air.SmartLog.android.util.SmartLogClinic;
import air.SmartLog.android.util.SmartLogCloud;
import air.SmartLog.android.util.Util;

import android.app.Activity;
import android.app.Application;
import android.nfc.Tag;

import com.google.android.gcm.GCMRegistrar;
import com.samsung.android.sdk.healthdata.HealthPermissionManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.CookieStore;

/**
 * Most helpers read mUserConfig without a null check, so they need onCreate or getUserConfig to
 * have loaded it first.
 */
public class SmartlogApp extends Application {
	
	/**
	 * Set in the constructor, so getInstance returns null only before the platform has built the
	 * Application; the sharing methods pass it as their preferences context.
	 */
	static SmartlogApp    mInstance=null;
	/**
	 * The three change lists and the download list/item are plain holders passed between screens;
	 * setters store the caller's list reference.
	 */
	private ArrayList<GlucoseDataEx>	insertedList;
	private ArrayList<GlucoseDataEx>	updatedList;
	private ArrayList<Long>		deletedList;
	private ArrayList<GlucoseData>	mGlucoseList;
	private GlucoseData    		mGlucose;

	private DBProc				mDb;
	private UserConfig			mUserConfig;
	private CookieStore			sessionCookie;
	private String				mAppVersion;
	private MainActivity		mActivity;
//  NFC 標籤資訊
// ***************************
	private Tag               	currentTag;
	private String		uid;
	private String		serial;
	private String		productID;
	private String		productType;
	private String		techno;
   	private String		manufacturer;
	private String		productName;
	private String		serialPrefix;
	private String      dsfid;
	private String      afi;
	private String      memorySize;
	private String		blockSize;
	private String		icReference;    
	private boolean		basedOnTwoBytesAddress;
	private boolean		MultipleReadSupported;
	private boolean		MemoryExceed2048bytesSize;
    private Object	mLineData;
    private Object	mScatterData;

	/**
	 * The platform builds the Application once per process, so this assignment publishes that
	 * instance to static callers.
	 */
	public SmartlogApp(){
		mInstance=this;
	}
	public static SmartlogApp getInstance(){
		return mInstance;
	}
	/**
	 * 初始化共用實例物件
	 */
    @Override  
    public void onCreate() {  
        // The base onCreate must run before any of this work.
        super.onCreate(); 
        Util.log("Application.onCreate()");
		// A fresh UserConfig stands in until queryConfig returns the stored one at the end of
		// onCreate.
		sessionCookie	= null;
		mUserConfig	= new UserConfig();

		//推播訊息登錄
		try {
			// checkDevice and checkManifest throw when push messaging is not usable; the empty
			// catch lets startup go on without push.
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
			final String regId = GCMRegistrar.getRegistrationId(this);
			// An empty id means the device has no registration yet, so a registration request
			// starts and nothing is saved to preferences this time.
			if (regId.equals("")) {
				GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
			} else {
				if (GCMRegistrar.isRegisteredOnServer(this)) {
					Util.log("GCM is already registered: " + regId);
				} else {
					// Only marks the registration as known to the server locally; no server call
					// is made here.
					GCMRegistrar.setRegisteredOnServer(this, true);
					Util.log("GCM is registered now: " + regId);
				}
				// The current id is saved under "gcm_id" on every start that already has an id.
				// The database is then opened, expired messages deleted and the stored user config
				// loaded, in that order, because queryConfig needs mDb.
				Util.setPreference(getApplicationContext(), "gcm_id", regId);
			}
		}catch(Exception e){
		}
		
		//建立資料庫實例
        mDb=new DBProc(this);
		//刪除過期訊息
		mDb.deleteExpiredMsg();
		//建立目前使用者實例
        mUserConfig=mDb.queryConfig();
    }  
    
    @Override
    public void onTerminate() {
    	// Unregistration errors are swallowed so super.onTerminate still runs.
    	try{
			GCMRegistrar.onDestroy(this);	//推播訊息取消登錄
    	}catch(Exception e){
    	}
        super.onTerminate();  
    }

    /** User information */
    public UserConfig getUserConfig(){
    	// Lazily builds the database and loads the config when onCreate has not set it or it was
    	// cleared; the result can still be null if queryConfig returns null.
    	if(mUserConfig==null){
        	if(mDb==null){
        		mDb=new DBProc(this);
        	}
        	if(mDb!=null){
        		mUserConfig=mDb.queryConfig();
        	}
    	}
		return mUserConfig;
	}
    /**
     * When a config already exists its fields are copied in place, so code holding the old
     * UserConfig object sees the new values; fields not listed here, such as the unit strings left
     * out of the copy, keep their old values.
     */
    public void setUserConfig(UserConfig UserConfig){
    	if(mUserConfig==null){
            mUserConfig=UserConfig;
    	}else{
    		mUserConfig._birthday			=UserConfig._birthday;
    		mUserConfig._blood_pressure_unit=UserConfig._blood_pressure_unit;
    		mUserConfig._family_name		=UserConfig._family_name;
    		mUserConfig._gender				=UserConfig._gender;
    		mUserConfig._glucose_l			=UserConfig._glucose_l;
    		mUserConfig._glucose_unit		=UserConfig._glucose_unit;
    		mUserConfig._idx				=UserConfig._idx;
    		mUserConfig._name				=UserConfig._name;
    		mUserConfig._s_blood_pressure_unit=UserConfig._s_blood_pressure_unit;
    		mUserConfig._s_glucose_unit		=UserConfig._s_glucose_unit;
    		mUserConfig._s_weight_unit		=UserConfig._s_weight_unit;
    		mUserConfig._target_glucose_h	=UserConfig._target_glucose_h;
    		mUserConfig._target_glucose_l	=UserConfig._target_glucose_l;
    		mUserConfig._weight_unit		=UserConfig._weight_unit;
        	mUserConfig._target_ketone		=UserConfig._target_ketone;
        	mUserConfig._target_gki			=UserConfig._target_gki;
        	mUserConfig._target_weight		=UserConfig._target_weight;
    	}
    }
    
    /** DB information，多個目標可共用 */
    public DBProc getDatabase(){
    	// Recreates the database helper if it is missing; callers share one DBProc.
    	if(mDb==null){
    		mDb=new DBProc(this);
    	}
		return mDb;
	}
    
    /** 使用者 session cookie */
    public CookieStore getCookie(){
		// Null until a login stores a store through setCookie.
		return sessionCookie;
	}
    public void setCookie(CookieStore cookie){
    	// Passing null clears the old store before dropping it, so a holder of the previous
    	// reference sees no cookies either.
    	if(cookie==null && sessionCookie!=null){
            sessionCookie.clear();
    	}
		this.sessionCookie	= cookie;
    }
    
    /** 目前主Activity */
    public void setMainActivity(Activity act){
		// The cast throws ClassCastException if the Activity is not a MainActivity.
		mActivity=(MainActivity)act;
    }
    public MainActivity getMainActivity(){
		return mActivity;
    }
    
	/** 目前App版本 */
	public void setVersion(String version){
		// A null version throws NullPointerException from toString.
		mAppVersion=version.toString();
	}
    public String getVersion(){
    	return mAppVersion;
    }

//  NFC 標籤資訊************************************************************************************************************************************
	public void setCurrentTag(Tag currentTag) {	this.currentTag = currentTag; }
	/**
	 * The NFC accessors below only store and return what a tag reader sets; nothing here checks or
	 * derives them.
	 */
	public Tag getCurrentTag() { return currentTag; }
	public void setUid(String uid) {	this.uid = uid; }
    public String getUid() { return uid; }
	public void setSerial(String serial) {	this.serial = serial; }
    public String getSerial() { return serial; }
	public void setProductID(String productID) { this.productID = productID; }
    public String getProductID() { return productID; }
	public void setProductType(String productType) { this.productType = productType; }
    public String getProductType() { return productType; }
	public void setTechno(String techno) {	this.techno = techno; }
    public String getTechno() {	return techno; }
	public void setManufacturer(String manufacturer) {	this.manufacturer = manufacturer; }
   	public String getManufacturer() { return manufacturer; }
    public void setProductName(String productName) {	this.productName = productName; }
    public String getProductName() { return productName; }
    public void setProductSerialPrefix(String serialPrefix) { this.serialPrefix = serialPrefix; }
    public String getProductSerialPrefix() { return serialPrefix; }
    public void setDsfid(String dsfid) { this.dsfid = dsfid; }
    public String getDsfid() { return dsfid; }
    public void setAfi(String afi) { this.afi = afi; }
    public String getAfi() { return afi; }
	public void setMemorySize(String memorySize) { this.memorySize = memorySize; }
    public String getMemorySize() { return memorySize; }
    public void setBlockSize(String blockSize) { this.blockSize = blockSize; }
    public String getBlockSize() { return blockSize; }
    public void setIcReference(String icReference) {	this.icReference = icReference; }
    public String getIcReference() { return icReference; }
    public void setBasedOnTwoBytesAddress(boolean basedOnTwoBytesAddress) {	this.basedOnTwoBytesAddress = basedOnTwoBytesAddress; }
    public boolean isBasedOnTwoBytesAddress() {	return basedOnTwoBytesAddress; }
	public void setMultipleReadSupported(boolean MultipleReadSupported) { this.MultipleReadSupported = MultipleReadSupported; }
    public boolean isMultipleReadSupported() { return MultipleReadSupported; }
    public void setMemoryExceed2048bytesSize(boolean MemoryExceed2048bytesSize) {	this.MemoryExceed2048bytesSize = MemoryExceed2048bytesSize; }
    public boolean isMemoryExceed2048bytesSize() { return MemoryExceed2048bytesSize; }
	/**
	 * Chart data is kept as Object; callers must cast it back to the type they stored.
	 */
	public void setLineData(Object lineData) {	this.mLineData = lineData; }
    public Object getLineData() { return mLineData; }
	public void setScatterData(Object scatterData) {	this.mScatterData = scatterData; }
    public Object getScatterData() { return mScatterData; }
//*********************************************************************************************************************************************

    /** 取得血糖最小範圍 */
    public double getMinYRange(double minValue){
        // Lower chart bound: 30 mg/dL (or 2 mmol/L) below the smaller of the data minimum and the
        // low glucose setting. Example in mg/dL with _glucose_l 70: minValue 85 gives 40, minValue
        // 55 gives 25.
        if(mUserConfig._glucose_unit==UNIT.GLUCOSE.MGDL){
            if(minValue>mUserConfig._glucose_l)
            	return (mUserConfig._glucose_l-30);
            else
        		return (minValue - 30);
        }else{
        	// The low setting is stored in mg/dL and divided by 18.016 for mmol/L; 70 becomes
        	// about 3.885, so minValue 5 gives about 1.885.
        	double v=mUserConfig._glucose_l/18.016;
            if(minValue>v)
            	return (v-2.0f);
            else
        		return (minValue - 2.0f);
        }
    }
        
    /**
     * 取得摘要圖血糖最小範圍（mmol/L）
     * @param minValue
     * @return
     */
    public double getSummaryMinYRange(double minValue){
    	// Always works in mmol/L whatever the user's unit, so minValue must already be in mmol/L.
    	double v=mUserConfig._glucose_l/18.016;
    	if(minValue>v)
    		return (v-2.0f);
    	else
    		return (minValue - 2.0f);
    }
    
    /**
     * Upper chart bound: 30 mg/dL (or 2 mmol/L) above the larger of the data maximum and the high
     * target. Example in mg/dL with target 180: maxValue 150 gives 210, maxValue 250 gives 280.
     */
    public double getMaxYRange(double maxValue){
        if(mUserConfig._glucose_unit==UNIT.GLUCOSE.MGDL){
            if(maxValue<mUserConfig._target_glucose_h)
            	return (mUserConfig._target_glucose_h+30);
            else
        		return (maxValue+30.0f);
        }else{
            // The high target is converted from mg/dL before it is compared with an mmol/L
            // maximum.
            double v=mUserConfig._target_glucose_h/18.016;
            if(maxValue<v)
            	return (v+2.0f);
            else
        		return (maxValue+2.0f);
        }
    }
    
    /**
     * 取得摘要圖血糖最大範圍（mmol/L）
     * @param maxValue
     * @return
     */
    public double getSummaryMaxYRange(double maxValue){
        // Like getSummaryMinYRange, this ignores the user's unit and expects maxValue in mmol/L.
        double v=mUserConfig._target_glucose_h/18.016;
    	if(maxValue<v)
    		return (v+2.0f);
    	else
    		return (maxValue+2.0f);
    }

    /**
	 * 取得設定血糖值最小值
     */
    public double getMinGlucose(){
    	// Input limits for glucose entry: 10 to 600 in mg/dL, 0.6 to 33.3 in mmol/L.
    	if (mUserConfig._glucose_unit == UNIT.GLUCOSE.MGDL) {
    		return 10.0;
    	} else {
    		return 0.6;
    	}
    }

    /** 取得設定血糖值最大值 */
    public double getMaxGlucose(){
    	if (mUserConfig._glucose_unit == UNIT.GLUCOSE.MGDL) {
    		return 600.0;
    	} else {
    		return 33.3;
    	}
    }
	/**
	 * Upper limit for insulin sensitivity, in the user's glucose unit.
	 */
	public double getMaxInsulinSensitivity(){
		if (mUserConfig._glucose_unit == UNIT.GLUCOSE.MGDL) {
			return 99;
		} else {
			return 5.5;
		}
	}

	/**
	 * Limits for the target glucose setting: 80 to 180 mg/dL or 4.4 to 10.0 mmol/L.
	 */
	public double getMinTargetGlucose() {
		if (mUserConfig._glucose_unit == UNIT.GLUCOSE.MGDL) {
			return 80;
		} else {
			return 4.4;
		}
	}

	public double getMaxTargetGlucose() {
		if (mUserConfig._glucose_unit == UNIT.GLUCOSE.MGDL) {
			return 180;
		} else {
			return 10.0;
		}
	}

    /** 取得設定體重值最小值 */
    public double getMinWeight(){
    	// Weight entry limits: 0.1 to 999.9 in kg, 1.0 to 2204.0 otherwise.
    	if (mUserConfig._weight_unit == UNIT.WEIGHT.KG) {
    		return 0.1;
    	} else {
    		return 1.0;
    	}
    }

    /** 取得設定體重值最大值 */
    public double getMaxWeight(){
    	if (mUserConfig._weight_unit == UNIT.WEIGHT.KG) {
    		return 999.9;
    	} else {
    		return 2204.0;
    	}
    }

    /** 取得設定血壓值最小值，KPa or mmHg */
    public double getMinBp(){
    	// Blood pressure entry limits: 0.1 to 50.0 in kPa, 1.0 to 375.0 otherwise.
    	if (mUserConfig._blood_pressure_unit == UNIT.BLOODPRESSURE.KPA) {
    		return 0.1;
    	} else {
    		return 1.0;
    	}
    }

    /** 取得設定血壓值最大值，KPa or mmHg */
    public double getMaxBp(){
    	if (mUserConfig._blood_pressure_unit == UNIT.BLOODPRESSURE.KPA) {
    		return 50.0;
    	} else {
    		return 375.0;
    	}
    }

    /** 血糖格式化處理 */
    public String getGlucoseStr(double glucose){
		//資料庫取出值，所有資料均為 mg/dL單位
    	if(glucose==0.0f)
    		return "";
		// A zero reading yields an empty string, so callers can show no value.
		if (mUserConfig._glucose_unit == UNIT.GLUCOSE.MMOLL) {
    		// Converts mg/dL to mmol/L rounded to one decimal; 180 mg/dL gives round(99.91) = 100,
    		// so "10.0". String.format uses the default locale, so the decimal mark may be a
    		// comma.
    		return String.format("%.1f", Math.round(glucose*10/18.016)/10.0);
		} else {
    		// In mg/dL the value is rounded to a whole number; 123.6 gives "124".
    		return String.valueOf(Math.round(glucose));
		}
    }
    
    /** 血糖格式化處理 */
    public String getGlucoseStrFormat(double glucose){
		//資料庫取出值，所有資料均為 mg/dL單位
    	if(glucose==0.0f)
    		return "";
		// Unlike getGlucoseStr, no conversion is done: in mmol/L the value is only formatted to
		// one decimal, so the caller must pass it already in mmol/L.
		if (mUserConfig._glucose_unit == UNIT.GLUCOSE.MMOLL) {
    		return String.format("%.1f", glucose);
		} else {
    		return String.valueOf(Math.round(glucose));
    	}
    }

	/** 血糖格式化處理 */
	public double getGlucose(double glucose){
		//資料庫取出值，所有資料均為 mg/dL單位
		if(glucose==0.0f)
			return 0.0f;
		// Numeric form of getGlucoseStr: mmol/L rounded to one decimal, mg/dL unchanged, zero
		// stays zero.
		if (mUserConfig._glucose_unit == UNIT.GLUCOSE.MMOLL) {
			return Math.round(glucose*10/18.016)/10.0;
		} else {
			return glucose;
		}
	}

    /** 體重格式化處理 */
    public String getWeightStr(double weight){
		//資料庫取出值，所有資料均為 磅單位
		if(weight==0.0f)
			return "";
		// The stored weight is divided by 2.2046 for kg; 154 gives 69.85…, shown as "69.9". Other
		// units drop the fraction by int cast.
		if (mUserConfig._weight_unit == UNIT.WEIGHT.KG) {
    		return String.format("%.1f", weight/2.2046*10.0/10.0);
    	} else {
    		return String.valueOf((int)weight);
    	}
    }

    /** 血壓格式化處理 */
    public String getBpStr(double bp){
		//資料庫取出值，所有資料均為 mmHg單位
		if (mUserConfig._blood_pressure_unit == UNIT.BLOODPRESSURE.KPA) {
    		// There is no zero check here, unlike the glucose and weight formatters. 120 mmHg
    		// gives round(159.99) = 160, shown as "16.0" kPa; mmHg is truncated to an int.
    		return String.valueOf(Math.round(bp/7.50062*10)/10.0);
    	} else {
    		return String.valueOf((int)bp);
    	}
    }

	/** 計算 GKI（血糖值 mmol/L ÷ 酮體值） */
	public double getGKI(double glucose, double ketone, UNIT.GLUCOSE unit) {
		//血糖值換算為 mmol/L
		if (unit == UNIT.GLUCOSE.MGDL) {
			// An mg/dL glucose is converted and rounded to one decimal first; 90 mg/dL becomes
			// 5.0.
			glucose = Math.round(glucose * 10 / 18.016) / 10.0;
		}
		double retval = 0;
		// A ketone of zero or below leaves the result at 0, which also avoids dividing by zero.
		if (ketone > 0) {
			try {
				// The ratio is rounded to one decimal; glucose 5.0 with ketone 0.6 gives
				// round(83.33) = 83, so 8.3.
				long l = Math.round(glucose * 10 / ketone);
				retval = l / 10.0;
			} catch (Exception ex) {
			}
		}
		return retval;
	}

	/** 使用簡訊進行分享 */
	public boolean shareBySMS(ArrayList<GlucoseData> array){
		// A null list sends nothing and reports false.
		if(array==null)
			return false;
		// sms_count counts messages across all recipients and readings; resetSmsCount zeroes it
		// when the date changes.
		int sms_count=Util.getPreferenceInt(mInstance, "sms_count", 0);
		boolean sms_share=Util.getPreferenceBool(mInstance, "sms_share", false);

		// Returns false with no sends when sharing is off or the count has already reached 100.
		if(sms_count<100 && sms_share){
			ArrayList<SmsInfo>	list	=mDb.querySms();

			// With no stored recipients it returns false; with recipients it returns true even if
			// every send fails or the cap stops it.
			if(list!=null && list.size()>0){
				String stemp;
				// Readings are walked from the end of the list to the start, one message per
				// reading per recipient. Example: count 98, two recipients, three readings: the
				// last reading goes to both, the count hits 100 and nothing more is sent.
				for (int ii=array.size()-1;ii>=0;ii--){
					if(sms_count>=100) break;

					try{
						// The glucose text is set first and may be replaced below by the ketone
						// value or Lo/Hi.
						stemp= mInstance.getGlucoseStr(array.get(ii)._glucose_data);
						// For ketone readings the stored value is divided by 10 and shown
						// unrounded, not passed through the unit conversion.
						if (array.get(ii)._flag_ketone == 1) {
							// 酮體特殊處理，MMOLL直接除與10
							stemp = Double.toString(array.get(ii)._glucose_data / 10);
						}
						// 超出範圍顯示 Lo/Hi
						if (array.get(ii)._flag_ketone == 0 && array.get(ii)._flag_hilow == -1 || array.get(ii)._flag_ketone == 1 && array.get(ii)._flag_hilow == -2) {
							// Lo is chosen for a glucose reading with hilow -1 or a ketone reading
							// with hilow -2; otherwise hilow 1 means Hi for both kinds. The &&
							// binds tighter than ||, which gives this grouping.
							stemp = "Lo ";
						} else if (array.get(ii)._flag_hilow == 1) {
							stemp = "Hi ";
						}

						// The text is name, date-time and value on three lines; ketone readings
						// always carry "mmol/L (K)", glucose readings the user's unit string.
						StringBuffer sb;
						if (array.get(ii)._flag_ketone == 1) {
							sb = new StringBuffer(mUserConfig._family_name != null ? mUserConfig._family_name : "");
							sb.append(mUserConfig._name != null ? mUserConfig._name : "");
							sb.append("\n");
							sb.append(Util.getDateTime(mInstance, array.get(ii)._createdate));
							sb.append("\n");
							sb.append("" + stemp);
							sb.append("mmol/L");
							sb.append(" (K)");

						} else {
							sb = new StringBuffer(mUserConfig._family_name != null ? mUserConfig._family_name : "");
							sb.append(mUserConfig._name != null ? mUserConfig._name : "");
							sb.append("\n");
							sb.append(Util.getDateTime(mInstance, array.get(ii)._createdate));
							sb.append("\n");
							sb.append("" + stemp);
							sb.append(mUserConfig._s_glucose_unit);
						}

						// The inner loop checks the cap too, so a reading can reach only some
						// recipients.
						for (int jj = 0; jj < list.size(); jj++) {
							if(sms_count >= 100) break;

							// A send that throws skips the rest of this reading's recipients, but
							// the loop goes on with the next reading.
							Util.sendSms(list.get(jj).telno, sb.toString());
							sms_count++;
						}
					}catch(Exception ex){
						Util.log(ex.getMessage());
					}
				}

				// The new count is stored once after the loop, so a process kill mid-loop loses
				// the increments.
				Util.setPreference(mInstance, "sms_count", sms_count);
				return true;
			}else{
				return false;
			}
		}
		return false;
	}

	/** 使用推播傳送訊息 */
	public void shareByPush(ArrayList<GlucoseData> array){
		// Push sharing needs the switch on, a client id in preferences and a count under 100.
		if(array==null)return;
		int push_count=Util.getPreferenceInt(mInstance, "push_count", 0);
		boolean push_on=Util.getPreferenceBool(mInstance, "push_on", false);	//預設為關閉

		// The count is shared with shareByPushEx and shareAndSyncData under the same "push_count"
		// key.
		if(push_count<100 && push_on==true && Util.getPreference(mInstance,"push_clientid").length()>0){
			StringBuffer sb;
			// Newest-first order as in shareBySMS; the count rises only when sendPushMsg returns
			// true.
			for (int ii=array.size()-1;ii>=0;ii--){
				if(push_count>=100) break;

				try{
					if(array.get(ii)._flag_ketone==1){
						sb = new StringBuffer(Util.getCloudDate(array.get(ii)._createdate));
						sb.append("\n");
						sb.append(Double.toString(array.get(ii)._glucose_data / 10));
						sb.append("mmol/L");
						sb.append(" (K)");
					}else{
						sb = new StringBuffer(Util.getCloudDate(array.get(ii)._createdate));
						sb.append("\n");
						sb.append("" + mInstance.getGlucoseStr(array.get(ii)._glucose_data));
						sb.append(mUserConfig._s_glucose_unit);
					}

					// sendPushMsg builds its own Lo/Hi glucose field; the text built here goes in
					// as the message field.
					if(sendPushMsg(array.get(ii), sb.toString()))
						push_count++;
				}catch(Exception ex){
					Util.log(ex.getMessage());
				}
			}

			// Saved once after the loop, as in shareBySMS.
			Util.setPreference(mInstance, "push_count", push_count);
		}
	}

	/** 使用推播傳送訊息 */
	public void shareByPushEx(ArrayList<GlucoseDataEx> array){
		// Same flow as shareByPush for the extended reading type.
		if(array==null)return;
		int push_count=Util.getPreferenceInt(mInstance, "push_count", 0);
		boolean push_on=Util.getPreferenceBool(mInstance, "push_on", false);	//預設為關閉

		// The check is the same as in shareByPush, so both methods stop at the shared limit.
		if(push_count<100 && push_on==true && Util.getPreference(mInstance,"push_clientid").length()>0){
			int ii;
			StringBuffer sb;
			for (ii=array.size()-1;ii>=0;ii--){
				if(push_count>=100) break;

				try{
					if(array.get(ii)._flag_ketone==1){
						sb = new StringBuffer(Util.getCloudDate(array.get(ii)._createdate));
						sb.append("\n");
						sb.append(Double.toString(array.get(ii)._glucose_data / 10));
						sb.append("mmol/L");
						sb.append(" (K)");
					}else{
						sb = new StringBuffer(Util.getCloudDate(array.get(ii)._createdate));
						sb.append("\n");
						sb.append("" + mInstance.getGlucoseStr(array.get(ii)._glucose_data));
						sb.append(mUserConfig._s_glucose_unit);
					}

					if(sendPushMsg(array.get(ii), sb.toString()))
						push_count++;
				}catch(Exception ex){
					Util.log(ex.getMessage());
				}
			}

			Util.setPreference(mInstance, "push_count", push_count);
		}
	}

	/** 傳送推播訊息 */
	public boolean sendPushMsg(GlucoseData data,String message){
		// Lo/Hi for the glucose field follows the same rule as in shareBySMS.
		String stemp;
		try{
			// getGlucoseStr uses the user's unit; for ketone readings this text is unused, since
			// the glucose field is rebuilt below.
			stemp= mInstance.getGlucoseStr(data._glucose_data);
			// 超出範圍顯示 Lo/Hi
			if (data._flag_ketone == 0 && data._flag_hilow == -1 || data._flag_ketone == 1 && data._flag_hilow == -2) {
				stemp = "Lo ";
			} else if (data._flag_hilow == 1) {
				stemp = "Hi ";
			}

			// The request carries user_id, message, glucose and datetime parameters, then starts
			// with execute.
			PushService service;
			service= new PushService(this);
			service.addParam("user_id", Util.getPreference(mInstance,"push_clientid"));
			service.addParam("message", message);

			// Readings with _flag_ketone other than 0 get the value divided by 10 with "mmol/L
			// (K)".
			if(data._flag_ketone==0){
				service.addParam("glucose", stemp + mUserConfig._s_glucose_unit);
			}else{
				service.addParam("glucose", Double.toString(data._glucose_data / 10) + "mmol/L (K)");
			}
			service.addParam("datetime", Util.getCloudDate(data._createdate));
			// The meaning of the first argument is defined by PushService.
			service.execute(6, null);

			// True means no exception was raised while building and starting the request; it does
			// not report what the server answered.
			return true;
		}catch(Exception ex){
			ex.getMessage();
			return false;
		}
	}

	/**
	 * 重置簡訊&推播傳送計數（每日一次）
	 */
	public void resetSmsCount(){
		// Counters reset once per calendar day in local format; until this runs, yesterday's
		// counts still apply.
		String sms_date=Util.getPreference(mInstance, "sms_date");
		String curr_date=Util.getToday("yyyy-MM-dd");
		// A missing stored date also differs from today, so the first call sets the date and
		// zeroes both counters.
		if(!curr_date.equals(sms_date)){
			Util.setPreference(mInstance, "sms_date",curr_date);
			Util.setPreference(mInstance, "sms_count",0);
			Util.setPreference(mInstance, "push_count",0);
		}
	}


	/**
	 * 血糖資料轉換（依擴充碼設定各旗標）
	 * @param origData
	 * @param extendData
	 * @param repHighLow
	 */
	public void checkExtGlucoseData(GlucoseData origData,int extendData,boolean repHighLow){
		// Meal starts at -1 and event at 0; the bit steps below overwrite them.
		origData._flag_meal=-1;
		origData._event	=0;
		// Bit 128 set means the code already carries Hi/Lo bits: it is removed and the value check
		// is skipped. Example: 130 becomes 2, which marks after-meal only.
		if(extendData>=128){
			extendData-=128;
		}else{
			// Without bit 128 and when Hi/Lo is not reported, the value decides it: 1 or 10 adds
			// the Lo bit and 700 the Hi bit.
			if(!repHighLow){	//依血糖值判定 Hi/Lo
				int i=(int)origData._glucose_data;
				if(i==1 || i==10){
					extendData|=4;	//Lo
				}else if(i==700){
					extendData|=8;	//Hi
				}

				// Keeps only the low 8 bits, so larger codes lose their upper bits before
				// decoding.
				extendData&=0xFF;
			}
		}

		// Bits are decoded from highest to lowest by subtraction, which works only for values
		// under 128 at this point; ketone, no-mark and fasting also reset the meal flag to 0.
		if(extendData>=64){					//酮體
			origData._flag_ketone	=1;
			origData._flag_meal		=0;
			extendData-=64;
		}
		if(extendData>=32){				//未標記食事
			origData._flag_nomark	=1;
			origData._flag_meal		=0;
			extendData-=32;
		}
		if(extendData>=16){					//空腹
			origData._flag_fasting	=1;
			origData._flag_meal		=0;
			origData._event			=8;
			extendData-=16;
		}
		// If both Hi and Lo bits are set, Lo is tested later and wins, leaving hilow -1.
		if(extendData>=8){					//Hi
			origData._flag_hilow	=1;
			extendData-=8;
		}
		// Other bits are not cleared, so flags set earlier on origData stay when their bit is
		// absent.
		if(extendData>=4){					//Lo
			origData._flag_hilow	=-1;
			extendData-=4;
		}
		if(extendData>=2){					//食後
			origData._flag_meal		=1;
			extendData-=2;
		}
		// The lowest bit is not subtracted because nothing is tested after it.
		if(extendData>=1){					//CS
			origData._flag_cs		=1;
			origData._flag_meal		=0;
		}
		// The event set inside the fasting step is recomputed here; checkTimeSetting returns 8
		// whenever fasting is 1.
		origData._event				=checkTimeSetting(origData._createdate
				,origData._flag_meal
				,origData._flag_fasting);
	}


	/**
	 * 血糖資料轉換（依血糖值的位移量設定各旗標）
	 * @param origData
	 * @param repHighLow
	 * @return 是否有效（超出範圍為無效，略過不儲存）
	 */
	public boolean checkExtGlucoseData(GlucoseData origData,boolean repHighLow){
		// Here the flags are packed into the value as offsets of 10000 and up instead of a
		// separate code.
		origData._flag_meal=-1;
		origData._event	=0;

		// The checks go from the largest offset down, and the else-if chain lets at most one of
		// h1, h2, h3 apply after the optional e1 step.
		int e1 =40000;
		int h1 =30000;
		int h2 =20000;
		int h3 =10000;
		// The e1 offset is only honoured when Hi/Lo is reported; it marks no-mark and leaves the
		// rest for the next checks. Example: 40095 becomes 95 with no-mark set.
		if(repHighLow){
			if(origData._glucose_data>e1){
				origData._glucose_data-=e1;
				origData._flag_nomark=1;
				origData._flag_meal	=0;
			}
		}
		// Above 30000 means fasting when Hi/Lo is reported and control solution otherwise; 30120
		// with repHighLow false becomes 120 with cs set.
		if(origData._glucose_data>h1){
			if(repHighLow){
				origData._flag_fasting=1;
				origData._event		=8;
			}else{
				origData._flag_cs	=1;
			}
			origData._glucose_data-=h1;
			origData._flag_meal		=0;
		}else if(origData._glucose_data>h2){
			origData._glucose_data-=h2;
			origData._flag_cs	=1;
			origData._flag_meal	=0;
		}else if(origData._glucose_data>h3){
			origData._glucose_data-=h3;
			origData._flag_meal	=1;
		}
		origData._event	=checkTimeSetting(origData._createdate
				,origData._flag_meal
				,origData._flag_fasting);
		// Anything still over 700 after removing the offsets is rejected so the caller can skip
		// it.
		if(origData._glucose_data>700)
			return false;

		// After the offsets, 1 or 10 marks Lo and 700 marks Hi; other values leave hilow
		// unchanged.
		int i=(int)origData._glucose_data;
		if(i==1 || i==10){
			origData._flag_hilow=-1;
		}else if(i==700){
			origData._flag_hilow=1;
		}
		return true;
	}

	/**
	 * 血糖資料轉換（適用 ANFC)
	 * @param origData
	 * @param anfcCode
	 */
	public void checkANFCGlucoseData(GlucoseData origData, int anfcCode) {
		// Six bits, tested from 32 down by subtraction; the code is expected to stay under 64.
		origData._flag_meal=-1;
		origData._event	=0;
		// Hi is tested first and Lo second, so a code with both bits ends with hilow -1. Example:
		// 40 is Hi (32) plus after-meal (8).
		if(anfcCode>=32){					//Hi
			origData._flag_hilow	=1;
			anfcCode-=32;
		}
		if(anfcCode>=16){					//Lo
			origData._flag_hilow	=-1;
			anfcCode-=16;
		}
		if(anfcCode>=8){					//食後
			origData._flag_meal	=1;
			anfcCode-=8;
		}
		if(anfcCode>=4){					//CS
			origData._flag_cs	=1;
			origData._flag_meal	=0;
			anfcCode-=4;
		}
		if(anfcCode>=2){					//空腹
			origData._flag_fasting	=1;
			origData._flag_meal=0;
			origData._event=8;
			anfcCode-=2;
		}
		if(anfcCode>=1){						//未標示
			origData._flag_nomark=1;
			origData._flag_meal=0;
		}
		origData._event=checkTimeSetting(origData._createdate
				,origData._flag_meal
				,origData._flag_fasting);
	}


	/**
	 * 血糖資料轉換（適用 SensDiary)
	 * @param origData	回傳血糖資料（將依即時值判定食事別）
	 * @param sensCode	SensDiary 定義的時間碼
	 */
	public void checkSensDiaryGlucoseData(GlucoseData origData,String sensCode){
		// Meal starts at 0 here, not -1 as in the other decoders.
		origData._flag_meal=0;

		int h1=30000;
		int h2=20000;
		int h3=10000;
		// Both the 30000 and 20000 offsets mean control solution; above 10000 means after-meal.
		if(origData._glucose_data>h1){
			origData._glucose_data-=h1;
			origData._flag_cs	=1;
			origData._flag_meal	=0;
		}else if(origData._glucose_data >h2){
			origData._glucose_data-=h2;
			origData._flag_cs	=1;
			origData._flag_meal	=0;
		}else if(origData._glucose_data>h3){
			origData._glucose_data-=h3;
			origData._flag_meal	=1;
		}

		// An empty code derives the event from the hour; otherwise the code letter sets meal and
		// event directly.
		if("".equals(sensCode)){
			origData._event=checkTimeSetting(origData._createdate
					,origData._flag_meal
					,origData._flag_fasting);
		}else{
			// Before-meal codes set meal -1 and after-meal codes set meal 1; "h" leaves meal as
			// the offsets set it, "i" marks fasting, and any other letter clears meal, fasting and
			// event.
			switch (sensCode) {
				case "b":
					origData._flag_meal=-1; origData._event=1;	//sbefore;
					break;
				case "c":
					origData._flag_meal=1; origData._event=2;		//sbreakfast;
					break;
				case "d":
					origData._flag_meal=-1; origData._event=3;	//sbeforeLunch;
					break;
				case "e":
					origData._flag_meal=1; origData._event=4;		//slunch;
					break;
				case "f":
					origData._flag_meal=-1; origData._event=5;	//sbeforeDinner;
					break;
				case "g":
					origData._flag_meal=1; origData._event=6;		//sdinner;
					break;
				case "h":
					origData._event=7; 				  //sbeforeSleep
					break;
				case "i":
					origData._flag_fasting=1; origData._event=8;//sfasting;
					break;
				default:
					origData._flag_meal=0; origData._flag_fasting=0; origData._event = 0;
					break;
			}

		}

		// Range here uses values below 10 for Lo and above 600 for Hi, not the exact 1, 10 and 700
		// used by the other decoders.
		if(origData._glucose_data<10){
			origData._flag_hilow=-1;
		}else if(origData._glucose_data>600){
			origData._flag_hilow=1;
		}
	}


	/**
	 * 取得度量時間型態
	 * @param curDate		唯有食事者有作用，空腹傳0值
	 * @param isMeal		食事別，唯有食事者有作用
	 * @param isFasting		空腹
	 * @return
	 */
	public int checkTimeSetting(long curDate,int isMeal,int isFasting){
		// Event types: 1 before breakfast, 2 after breakfast, 3 before lunch, 4 after lunch, 5
		// before dinner, 6 after dinner, 8 fasting, 0 unknown.
		int type=0;
		// Fasting wins over meal and time, so no date is needed for it.
		if(isFasting==1)	return 8;		//空腹
		// Meal 0 or a zero date means no usable time, giving 0.
		if(isMeal==0 || curDate==0)		return type;	//無時間資訊
		// Util.getHourStr must return a whole number, or parseInt throws NumberFormatException.
		String	s=Util.getHourStr(curDate);
		int h=Integer.parseInt(s);
		// Hours 7 to 20 are split into windows; isMeal 1 picks the after-meal type and any other
		// nonzero value the before-meal one. Example: hour 13 with meal 1 gives 4, hour 10 with
		// meal -1 gives 3.
		if(h>6 && h<=20){
			if(h>6 && h<=8){				//6-8	before breakfast
				if(isMeal==1) type=2;	//after breakfast
				else type=1;			//before breakfast
			}else if(h>8 && h<=12){			//8-12	after breakfast
				if(isMeal==1) type=2;	//after breakfast
				else type=3;			//before lunch
			}else if(h>12 && h<=14){		//12-14 after lunch
				if(isMeal==1) type=4;	//after lunch
				else type=3;			//before lunch
			}else if(h>14 && h<=18){		//14-18	after lunch
				if(isMeal==1) type=4;	//after lunch
				else type=5;			//before dinner
			}else if(h>18 && h<=20){		//18-20 after dinner
				if(isMeal==1) type=6;	//after dinner
				else type=5;			//before dinner
			}
		}else{								//20-6
			// Hours 21 to 23 and 0 to 6 land here: after-meal gives 6, before-meal gives 1; hour
			// 22 with meal 1 gives 6.
			if(isMeal==1) type=6;		//after dinner
			else type=1;				//before breakfast
		}
		return type;
	}

	/** 是否允許使用Samsung Health */
	public boolean allowSHealth(){
		// All three must hold: the shared store exists, the agreement for the current country and
		// language is recorded, and write permission for blood glucose is granted.
		if(ShareSHealthData.getInstance()!=null){
			// Reads mDb directly, so it relies on onCreate having created the database.
			if(mDb.isServiceAgreementAgreed(Locale.getDefault().getCountry(),Locale.getDefault().getLanguage(),"shealth")==false)
				return false;
			// Only one permission key is checked, so any false value in the result map means that
			// write permission is missing.
			HealthPermissionManager pMgr = new HealthPermissionManager(ShareSHealthData.getSHealthStore());
			Set<HealthPermissionManager.PermissionKey> pKeySet = new HashSet<HealthPermissionManager.PermissionKey>();
			pKeySet.add(new HealthPermissionManager.PermissionKey("com.samsung.health.blood_glucose",
					HealthPermissionManager.PermissionType.WRITE));
			try {
				Map<HealthPermissionManager.PermissionKey, Boolean> rjResultMap = pMgr.isPermissionAcquired(pKeySet);
				// An exception from the permission check is treated as not allowed.
				if (rjResultMap.containsValue(false))
					return false;
				else
					return true;
			} catch (Exception e) {
				return false;
			}
		}else{
			return false;
		}
	}

	/**
	 * 推播血糖資料並同步Smartlog Clinic及Samsung Health
	 */
	public void shareAndSyncData(GlucoseDataEx ex,String message){
		// Sends at most one push for this reading, under the same daily cap as the list methods.
		int push_count=Util.getPreferenceInt(mInstance, "push_count", 0);
		boolean push_on=Util.getPreferenceBool(mInstance, "push_on", false);	//預設為關閉

		// The count rises whatever sendPushMsg returns, unlike shareByPush, which counts only true
		// results.
		if(push_count<100 && push_on && Util.getPreference(mInstance,"push_clientid").length()>0){
			sendPushMsg(ex, message);
			push_count++;

			Util.setPreference(mInstance, "push_count", push_count);
		}

		// The health-store write runs even when push was skipped, and the clinic upload runs last
		// in every case.
		if(allowSHealth()){
			ShareSHealthData.getInstance().insertSHealthGlucoseEXdata(ex);
		}

		//同步Smartlog Clinic
		uploadClinicData();
	}

	/**
	 * 目前資料上傳至Smartlog Clinic
	 */
	public void uploadClinicData(){
		// Upload needs auto-upload on and a non-empty clinic token; with the Wi-Fi-only option on,
		// it also needs a Wi-Fi connection.
		boolean is_auto_upload_clinic_smartlog = Util.getPreferenceBool(mInstance, "PREF_IS_AUTO_UPLOAD_SMARTLOG_CLINIC", false);
		String access_token_clinic = Util.getPreference(mInstance, "PREF_ACCESS_TOKEN_SMARTLOG_CLINIC");
		boolean is_wifi_upload_clinic_smartlog = Util.getPreferenceBool(getApplicationContext(), "PREF_IS_WIFI_UPLOAD_SMARTLOG_CLINIC", false);

		if(is_auto_upload_clinic_smartlog && access_token_clinic.length() > 0) {
			// Without the Wi-Fi option any connection is allowed; with it, the upload waits for a
			// later call made on Wi-Fi.
			if(!is_wifi_upload_clinic_smartlog || Util.isWifiConnected(getApplicationContext())) {
				//上傳至 Smartlog Clinic
				SmartLogClinic.uploadData(mInstance, null);
			}
		}
	}

	/**
	 * Samsung Health 血糖資料更新
	 */
	public void updateSHealthData(GlucoseDataEx ex){
		// Each health-store wrapper below does nothing unless allowSHealth returns true.
		if(allowSHealth()){
			ShareSHealthData.getInstance().updateSHealthGlucose(ex);
		}
	}

	/**
	 * Samsung Health 血糖資料更新
	 */
	public void updateSHealthData(ArrayList<GlucoseDataEx> array){
		if(allowSHealth()){
			ShareSHealthData.getInstance().updateSHealthGlucose(array);
		}
	}

	/**
	 * Samsung Health資料刪除血糖值
	 */
	public void deleteSHealthData(long seq){
		if(allowSHealth()){
			ShareSHealthData.getInstance().deleteSHealthGlucose(seq);
		}
	}

	/**
	 * Samsung Health資料刪除血糖值
	 */
	public void deleteSHealthData(ArrayList<Long> array){
		if(allowSHealth()){
			ShareSHealthData.getInstance().deleteSHealthGlucose(array);
		}
	}

	/**
	 * Samsung Health資料新增血糖值
	 */
	public void insertSHealthData(GlucoseDataEx ex){
		if(allowSHealth()){
			ShareSHealthData.getInstance().insertSHealthGlucose(ex);
		}
	}

	/**
	 * Samsung Health資料新增血糖值
	 */
	public void insertSHealthData(ArrayList<GlucoseDataEx> array){
		if(allowSHealth()){
			ShareSHealthData.getInstance().insertSHealthGlucoseEx(array);
		}
	}

	/**
	 * 推播整個血糖列表並同步Samsung Health、MendorBalance及Smartlog Clinic
	 * @param isSync	是否需要同步到 MendorBalance
	 */
	public void shareAndSyncList(ArrayList<GlucoseData> array,boolean isSync){
		// Defaults to writing to the health store.
		shareAndSyncList(array,isSync,true);
	}

	/**
	 * 推播整個血糖列表並同步Samsung Health、MendorBalance及Smartlog Clinic
	 * @param isSync	是否需要同步到 MendorBalance
	 * @param isSHealth	是否需要同步到三星健康
	 */
	public void shareAndSyncList(ArrayList<GlucoseData> array,boolean isSync,boolean isSHealth){
		//推播資料
		shareByPush(array);

		//儲存到Shealth
		if(isSHealth && allowSHealth()){
			// The health store is written right after the push loop and before the MendorBalance
			// and clinic steps.
			ShareSHealthData.getInstance().insertSHealthGlucose(array);
		}

		//同步 MendorBalance
		String id = Util.getPreference(mInstance, "mendor_auto_save_id");
		String pwd = Util.getPreference(mInstance, "mendor_auto_save_pw");
		Boolean check = Util.getPreferenceBool(mInstance, "mendor_auto_check", false);
		// Boolean is auto-unboxed here; getPreferenceBool returns a boolean, so it is never null.
		if(check && isSync) MendorBalance.login(mInstance, id, pwd);

		//同步Smartlog Clinic
		uploadClinicData();
	}

	/** 使用推播傳送訊息 */
	public void shareListByPush(ArrayList<GlucoseDataEx> array){
		// Thin alias that keeps the list-sharing name for the extended reading type.
		shareByPushEx(array);
	}

	/** 同步資料到雲端 */
	public Const.SyncResult syncSmartLogCloud(boolean is_manual){

		//WiFi上傳限制
		if(Util.getPreferenceBool(getApplicationContext(), "cloud_wifi_check", false)){
			// With Wi-Fi-only sync on and no Wi-Fi, the sync is skipped and reported as none.
			if(!Util.isWifiConnected(getApplicationContext()))
				return Const.SyncResult.none;
		}

		// Token and app credentials come from preferences on each call;
		// SmartLogCloud.checkAccessToken decides the result.
		String token = Util.getPreference(mInstance, "access_token");
		String app_id = Util.getPreference(mInstance, "app_id");
		String app_secret = Util.getPreference(mInstance, "app_secret");

		return SmartLogCloud.checkAccessToken(mInstance, token, app_id, app_secret, is_manual);
	}

	/**
	 * The lists are stored by reference, so later changes by the caller show through the getters.
	 */
	public void setInsertedList(ArrayList<GlucoseDataEx> mInsertedList){
		this.insertedList = mInsertedList;
	}

	public ArrayList<GlucoseDataEx> getInsertedList(){
		return insertedList;
	}

	public void setUpdatedList(ArrayList<GlucoseDataEx> mUpdatedList){
		this.updatedList = mUpdatedList;
	}

	public ArrayList<GlucoseDataEx> getUpdatedList(){
		return updatedList;
	}

	public void setDeletedList(ArrayList<Long> mDeletedList){
		this.deletedList = mDeletedList;
	}

	public ArrayList<Long> getDeletedList(){
		return deletedList;
	}

	/**
	 * The list and the single reading are replaced together; either may be null.
	 */
	public void setDownloadDataList(ArrayList<GlucoseData> mGlucoseList,GlucoseData mGlucose){
		this.mGlucoseList = mGlucoseList;
		this.mGlucose = mGlucose;
	}

	public ArrayList<GlucoseData> getDownloadDataList(){
		return mGlucoseList;
	}

	public GlucoseData getDownloadData(){
		return mGlucose;
	}
}
