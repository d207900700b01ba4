package air.SmartLog.android.util;

import air.SmartLog.android.database.DBHelper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Common helpers: log, toasts, progress, preferences, dates (Unix seconds, local time), network,
 * bitmaps, backup files.
 */
public class Util {
	private static final String TAG = "SmartLog";
	/** the one preferences file of the app: shared_prefs/smartlog.xml */
	public static final String PREF_NAME = "smartlog";
	private static final String DB_NAME = DBHelper.DATABASE_NAME;
	private static final String BACKUP_DIR = "backup";
	private static final String LOG_FILE = "smartlog_log.txt";
	private static final long LOG_SIZE = 1024 * 1024;
	/** request code of RequestBluetoothPermission */
	public static final int REQUEST_BLUETOOTH_PERMISSION = 100;
	/** the spinner entry "direct input" of R.array.array_insuline */
	private static final int INSULIN_DIRECT_INPUT = 27;
	private static final int TICK_COUNT = 5;
	private static final long TICK_INTERVAL = 1000;

	private static ProgressDialog mProgress;
	private static int mTicks;
	private static long mLastTick;

	// ---------------------------------------------------------------- log

	public static void log(String msg) {
		Log.d(TAG, msg == null ? "null" : msg);
	}

	public static void log(String msg, byte[] data) {
		StringBuilder sb = new StringBuilder(msg == null ? "" : msg);
		if (data != null) {
			for (byte b : data) sb.append(String.format("%02X ", b));
		}
		log(sb.toString());
	}

	/** Appends a timestamped line to the log file beside the exported files (begun again past LOG_SIZE). */
	public static void writeLog(String msg) {
		log(msg);
		try {
			File f = new File(getDownFile(LOG_FILE));
			FileWriter w = new FileWriter(f, f.length() < LOG_SIZE);
			w.write(getToday("yyyy-MM-dd HH:mm:ss") + " " + msg + "\n");
			w.close();
		} catch (Exception e) {
			log(e.toString());
		}
	}

	// ---------------------------------------------------------------- toasts and progress

	public static void showToast(final Context c, final int resId) {
		showToast(c, c.getString(resId));
	}

	/** Short toast, posted to the main thread so that any thread may call it. */
	public static void showToast(final Context c, final String text) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(c, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/** Modal progress spinner; call on the UI thread. One at a time. */
	public static void showProgress(Context c) {
		closeDialog();
		mProgress = new ProgressDialog(c);
		mProgress.setCancelable(false);
		mProgress.show();
	}

	/** Dismisses the progress spinner, from any thread. */
	public static void closeProgress() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				closeDialog();
			}
		});
	}

	private static void closeDialog() {
		try {
			if (mProgress != null && mProgress.isShowing()) mProgress.dismiss();
		} catch (Exception e) {
			log(e.toString());
		}
		mProgress = null;
	}

	/** The progress spinner around a login running in a worker thread. */
	public static void startLoginProgress(final Activity a) {
		if (a == null) return;
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!a.isFinishing()) showProgress(a);
			}
		});
	}

	public static void finishLoginProgress(Activity a) {
		closeProgress();
	}

	// ---------------------------------------------------------------- preferences

	private static SharedPreferences getPrefs(Context c) {
		return c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/** The string under key, or "" when there is none. */
	public static String getPreference(Context c, String key) {
		return getPrefs(c).getString(key, "");
	}

	public static boolean getPreferenceBool(Context c, String key, boolean def) {
		return getPrefs(c).getBoolean(key, def);
	}

	public static int getPreferenceInt(Context c, String key, int def) {
		return getPrefs(c).getInt(key, def);
	}

	public static float getPreferenceFloat(Context c, String key, float def) {
		return getPrefs(c).getFloat(key, def);
	}

	public static void setPreference(Context c, String key, String value) {
		getPrefs(c).edit().putString(key, value).commit();
	}

	public static void setPreference(Context c, String key, boolean value) {
		getPrefs(c).edit().putBoolean(key, value).commit();
	}

	public static void setPreference(Context c, String key, int value) {
		getPrefs(c).edit().putInt(key, value).commit();
	}

	public static void setPreference(Context c, String key, float value) {
		getPrefs(c).edit().putFloat(key, value).commit();
	}

	public static void setPreference(Context c, String key, long value) {
		getPrefs(c).edit().putLong(key, value).commit();
	}

	// ---------------------------------------------------------------- dates (seconds since the epoch, local time)

	private static long sec(Calendar cal) {
		return cal.getTimeInMillis() / 1000;
	}

	private static Calendar today() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	/** 00:00 of a 'yyyy-MM-dd' date */
	private static Calendar day(String date) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(getTimeMillis(date, "yyyy-MM-dd") * 1000);
		return cal;
	}

	/** Parses text with pattern; 0 when it does not parse. */
	public static long getTimeMillis(String text, String pattern) {
		try {
			return new SimpleDateFormat(pattern, Locale.US).parse(text).getTime() / 1000;
		} catch (Exception e) {
			log(e.toString());
			return 0;
		}
	}

	/** 00:00 of a 'yyyy-MM-dd' date */
	public static long getTimeMillis(String date) {
		return getTimeMillis(date, "yyyy-MM-dd");
	}

	/** 00:00 of year, month (1-12), day */
	public static long getTimeMillis(int year, int month, int day) {
		Calendar cal = today();
		cal.set(year, month - 1, day);
		return sec(cal);
	}

	/** today at hour:minute */
	public static long getTimeMillis(int hour, int minute) {
		Calendar cal = today();
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		return sec(cal);
	}

	/** 00:00 of date, plus days and hours */
	public static long getAddMillis(String date, int days, int hours) {
		Calendar cal = day(date);
		cal.add(Calendar.DAY_OF_MONTH, days);
		cal.add(Calendar.HOUR_OF_DAY, hours);
		return sec(cal);
	}

	/** 00:00 today, plus days and hours */
	public static long getAddMillis(int days, int hours) {
		Calendar cal = today();
		cal.add(Calendar.DAY_OF_MONTH, days);
		cal.add(Calendar.HOUR_OF_DAY, hours);
		return sec(cal);
	}

	/** start of the daily chart: one hour before today 00:00 */
	public static long getStartMillis() {
		return getAddMillis(0, -1);
	}

	/** end of the daily chart: one hour after tomorrow 00:00 */
	public static long getEndMillis() {
		return getAddMillis(1, 1);
	}

	/** 'yyyy-MM-dd' of today plus days */
	public static String getAddDate(int days) {
		return getDate(getAddMillis(days, 0));
	}

	/** 'yyyy-MM-dd' of date plus days */
	public static String getAddDate(String date, int days) {
		return getDate(getAddMillis(date, days, 0));
	}

	/** whole days from 'yyyy-MM-dd' from to to */
	public static int daysBetween(String from, String to) {
		return (int) Math.round((getTimeMillis(to) - getTimeMillis(from)) / 86400.0);
	}

	/** 'yyyy-MM-dd' */
	public static String getDate(long sec) {
		return getDate(sec, "yyyy-MM-dd");
	}

	public static String getDate(long sec, String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(new Date(sec * 1000));
	}

	/** the date in the user's format */
	public static String getDate(Context c, long sec) {
		return DateFormat.getDateFormat(c).format(new Date(sec * 1000));
	}

	/** the time of day in the user's 12/24 hour format */
	public static String getTime(Context c, long sec) {
		return DateFormat.getTimeFormat(c).format(new Date(sec * 1000));
	}

	/** 'yyyy-MM-dd HH:mm:ss': shown, and parsed again by the push receivers */
	public static String getDateTime(Context c, long sec) {
		return getDate(sec, "yyyy-MM-dd HH:mm:ss");
	}

	public static String getToday(String pattern) {
		return getDate(System.currentTimeMillis() / 1000, pattern);
	}

	public static String getTodayDate(Context c) {
		return getDate(c, System.currentTimeMillis() / 1000);
	}

	public static String getTodayTime(Context c) {
		return getTime(c, System.currentTimeMillis() / 1000);
	}

	/** a 'yyyy-MM-dd' date in the user's format */
	public static String getLocaleDate(Context c, String date) {
		return getDate(c, getTimeMillis(date));
	}

	/** ISO 8601 with the zone offset, e.g. 2020-05-30T10:10:50+0900 */
	public static String getCloudDate(long sec) {
		return getDate(sec, "yyyy-MM-dd'T'HH:mm:ssZ");
	}

	/** Mendor Balance timestamp, local time */
	public static String getBalanceDate(long sec) {
		return getDate(sec, "yyyy-MM-dd'T'HH:mm:ss");
	}

	/** hour of day, 00-23 */
	public static String getHourStr(long sec) {
		return getDate(sec, "HH");
	}

	// ---------------------------------------------------------------- network and device

	private static NetworkInfo getNetwork(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected() ? info : null;
	}

	public static boolean isAvailableNetwork(Context c) {
		return getNetwork(c) != null;
	}

	public static boolean isWifiConnected(Context c) {
		NetworkInfo info = getNetwork(c);
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** "WIFI", "MOBILE"… or "NONE" */
	public static String availableNetwork(Context c) {
		NetworkInfo info = getNetwork(c);
		return info == null ? "NONE" : info.getTypeName();
	}

	public static String getMccMnc(Context c) {
		TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null ? "" : tm.getNetworkOperator();
	}

	/** 1 when the Bluetooth permissions are granted; else asks for them and returns 0. */
	public static int RequestBluetoothPermission(Activity a) {
		if (Build.VERSION.SDK_INT < 31) return 1;
		String[] perms = {android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT};
		for (String p : perms) {
			if (a.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
				a.requestPermissions(perms, REQUEST_BLUETOOTH_PERMISSION);
				return 0;
			}
		}
		return 1;
	}

	/**
	 * Registers one of the app's own receivers, closed to other apps: RECEIVER_NOT_EXPORTED from Android 13, before
	 * that the app's signature permission (manifest), which only the app holds.
	 */
	public static void registerReceiver(Context c, BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			c.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			c.registerReceiver(receiver, filter, "air.SmartLog.android.permission.RECEIVER", null);
		}
	}

	public static String createDeviceUUID(Context c) {
		return UUID.randomUUID().toString();
	}

	public static void sendSms(String phoneNo, String text) {
		try {
			SmsManager sms = SmsManager.getDefault();
			sms.sendMultipartTextMessage(phoneNo, null, sms.divideMessage(text), null, null);
		} catch (Exception e) {
			log(e.toString());
		}
	}

	// ---------------------------------------------------------------- bitmaps, hashes, JSON, numbers

	public static Bitmap getBitmap(byte[] data) {
		if (data == null || data.length == 0) return null;
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/** PNG bytes for a BLOB column */
	public static byte[] getBytes(Bitmap bmp) {
		if (bmp == null) return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** 32 lower-case hex digits */
	public static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			log(e.toString());
			return "";
		}
	}

	private static Hashtable<String, String> toHashtable(JSONObject obj) {
		Hashtable<String, String> table = new Hashtable<>();
		Iterator<String> keys = obj.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			if (!obj.isNull(key)) table.put(key, obj.optString(key));
		}
		return table;
	}

	/** the members of a JSON object; null when json is not one */
	public static Hashtable<String, String> toHashtable(String json) {
		try {
			return toHashtable(new JSONObject(json));
		} catch (Exception e) {
			log(e.toString());
			return null;
		}
	}

	/** the members of the object under key */
	public static Hashtable<String, String> toHashtable(String json, String key) {
		try {
			return toHashtable(new JSONObject(json).getJSONObject(key));
		} catch (Exception e) {
			log(e.toString());
			return null;
		}
	}

	/** the objects of the array under key */
	public static ArrayList<Hashtable<String, String>> toArrayList(String json, String key) {
		try {
			JSONArray array = new JSONObject(json).getJSONArray(key);
			ArrayList<Hashtable<String, String>> list = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) list.add(toHashtable(array.getJSONObject(i)));
			return list;
		} catch (Exception e) {
			log(e.toString());
			return null;
		}
	}

	/** digits after the decimal point */
	public static int getDecimalDigitsCount(String s) {
		int dot = s.indexOf('.');
		return dot < 0 ? 0 : s.length() - dot - 1;
	}

	/** Compares dotted version names part by part as numbers, so 2.10 is after 2.9; a part without digits counts as 0. */
	public static int compareVersion(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			String p = i < x.length ? x[i].replaceAll("\\D", "") : "", q = i < y.length ? y[i].replaceAll("\\D", "") : "";
			int d = Long.compare(p.length() > 0 ? Long.parseLong(p) : 0, q.length() > 0 ? Long.parseLong(q) : 0);
			if (d != 0) return d;
		}
		return 0;
	}

	/** the Clinic's key of an insulin: its index in R.array.array_insuline, or the typed name */
	public static String getInsulinKey(int type, String directName) {
		return type == INSULIN_DIRECT_INPUT ? directName : String.valueOf(type);
	}

	/** Taps of the hidden menu: true at the TICK_COUNT-th tap, each within TICK_INTERVAL of the one before. */
	public static boolean addTick() {
		long now = System.currentTimeMillis();
		mTicks = now - mLastTick <= TICK_INTERVAL ? mTicks + 1 : 1;
		mLastTick = now;
		if (mTicks < TICK_COUNT) return false;
		mTicks = 0;
		return true;
	}

	// ---------------------------------------------------------------- files: exports, backup

	/** the application, for the file helpers whose callers hand no Context */
	private static Context getApp() {
		try {
			return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			log(e.toString());
			return null;
		}
	}

	/** the app's external files folder (internal when there is none) */
	private static File getFolder(String sub) {
		Context app = getApp();
		File dir = app.getExternalFilesDir(sub);
		if (dir == null) dir = new File(app.getFilesDir(), sub == null ? "" : sub);
		dir.mkdirs();
		return dir;
	}

	/** The path of name in the folder of the files the app shares (CSV, report PNG), ending in '/' for "". */
	public static String getDownFile(String name) {
		return getFolder(null).getAbsolutePath() + "/" + name;
	}

	/** Deletes the shared CSV and PNG files and the backup archives. */
	public static void removeTempFiles() {
		try {
			for (File f : getFolder(null).listFiles()) {
				String n = f.getName();
				if (n.endsWith(".csv") || n.endsWith(".png") || n.endsWith(".zip")) f.delete();
			}
		} catch (Exception e) {
			log(e.toString());
		}
	}

	private static boolean copy(File from, File to) {
		try {
			InputStream in = new FileInputStream(from);
			OutputStream out = new FileOutputStream(to);
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
			in.close();
			out.close();
			return true;
		} catch (Exception e) {
			log(e.toString());
			return false;
		}
	}

	private static File getPrefsFile() {
		return new File(getApp().getFilesDir().getParentFile(), "shared_prefs/" + PREF_NAME + ".xml");
	}

	/** Copies the database into the backup folder. */
	public static boolean sqliteExport() {
		try {
			return copy(getApp().getDatabasePath(DB_NAME), new File(getFolder(BACKUP_DIR), DB_NAME));
		} catch (Exception e) {
			log(e.toString());
			return false;
		}
	}

	/** Copies the preferences file into the backup folder. */
	public static boolean preferenceExport() {
		try {
			return copy(getPrefsFile(), new File(getFolder(BACKUP_DIR), PREF_NAME + ".xml"));
		} catch (Exception e) {
			log(e.toString());
			return false;
		}
	}

	/** Puts the database of the backup folder in place of the app's. */
	public static boolean sqliteImport() {
		try {
			File from = new File(getFolder(BACKUP_DIR), DB_NAME);
			File db = getApp().getDatabasePath(DB_NAME);
			if (!from.exists()) return false;
			for (String s : new String[]{"-journal", "-wal", "-shm"}) new File(db.getPath() + s).delete();
			return copy(from, db);
		} catch (Exception e) {
			log(e.toString());
			return false;
		}
	}

	/** Replaces the preferences with those of the backup folder. */
	public static boolean preferenceImport() {
		try {
			InputStream in = new FileInputStream(new File(getFolder(BACKUP_DIR), PREF_NAME + ".xml"));
			XmlPullParser p = Xml.newPullParser();
			p.setInput(in, "UTF-8");
			SharedPreferences.Editor e = getPrefs(getApp()).edit().clear();
			for (int t = p.getEventType(); t != XmlPullParser.END_DOCUMENT; t = p.next()) {
				if (t != XmlPullParser.START_TAG) continue;
				String tag = p.getName(), key = p.getAttributeValue(null, "name"), v = p.getAttributeValue(null, "value");
				if ("string".equals(tag)) e.putString(key, p.nextText());
				else if ("boolean".equals(tag)) e.putBoolean(key, Boolean.parseBoolean(v));
				else if ("int".equals(tag)) e.putInt(key, Integer.parseInt(v));
				else if ("long".equals(tag)) e.putLong(key, Long.parseLong(v));
				else if ("float".equals(tag)) e.putFloat(key, Float.parseFloat(v));
			}
			in.close();
			return e.commit();
		} catch (Exception e) {
			log(e.toString());
			return false;
		}
	}

	/** Zips the files of the backup folder into name_yyyyMMdd_HHmmss.zip beside the shared files. */
	public static boolean zipFile(String name) {
		try {
			ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(getDownFile(name + "_" + getToday("yyyyMMdd_HHmmss") + ".zip")));
			byte[] buf = new byte[8192];
			for (File f : getFolder(BACKUP_DIR).listFiles()) {
				zip.putNextEntry(new ZipEntry(f.getName()));
				InputStream in = new FileInputStream(f);
				for (int n; (n = in.read(buf)) > 0; ) zip.write(buf, 0, n);
				in.close();
				zip.closeEntry();
			}
			zip.close();
			return true;
		} catch (Exception e) {
			log(e.toString());
			return false;
		}
	}

	/** the archives zipFile made */
	public static ArrayList<File> getZipFile() {
		ArrayList<File> list = new ArrayList<>();
		try {
			for (File f : getFolder(null).listFiles()) {
				if (f.getName().endsWith(".zip")) list.add(f);
			}
		} catch (Exception e) {
			log(e.toString());
		}
		return list;
	}

	/** Deletes the archives (the backup folder stays, for sqliteImport and preferenceImport). */
	public static void clearZipFile() {
		for (File f : getZipFile()) f.delete();
	}
}
