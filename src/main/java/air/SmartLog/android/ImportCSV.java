/*
 * Imports glucose log rows from a CSV file named by an Intent's data URI into the app database.
 * importCSV opens the URI as EUC-KR text, makeListReadData turns the rows into GlucoseDataEx
 * records held in the static m_data_list, and saveDB then inserts that same list inside one
 * transaction. Because the list is shared static state, parsing must finish before saving, and
 * each import replaces the previous contents. Any parse or database failure makes importCSV return
 * false.
 */
package air.SmartLog.android;

import air.SmartLog.android.database.DBProc;
import air.SmartLog.android.datatypes.GlucoseData;
import air.SmartLog.android.datatypes.GlucoseDataEx;
import air.SmartLog.android.util.Util;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class ImportCSV {
	/**
	 * Holds the rows of the latest import; each parse clears and refills it, and importCSV sets it
	 * to null when a parse fails.
	 */
	private static ArrayList<GlucoseDataEx> m_data_list;
	/**
	 * Returns null when reading throws or when no header row has appeared by the fourth line;
	 * otherwise returns m_data_list itself.
	 */
	static private ArrayList<GlucoseDataEx> makeListReadData(BufferedReader bufread)
	{
		try {
			if (m_data_list == null) {
				m_data_list = new ArrayList<GlucoseDataEx>();
			} else {
				m_data_list.clear();
			}

			String line = null;
			String[] s_array = null, title_array = new String[0];
			// cnt counts every line read, including headers and skipped lines, and only lines from
			// the fourth onward (cnt >= 3) can become records.
			int cnt = 0, pos;
			GlucoseDataEx gdx;
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Calendar date = Calendar.getInstance();

			while ((line = bufread.readLine()) != null) {
				line = line.replaceAll("[\"\u00a0\ufffd]", "");	// BackupCSV 가 값 뒤에 붙이는 no-break space (euc-kr 로 읽으면 U+FFFD)
				// split drops trailing empty fields, so a line of only commas gives length 0 and
				// is skipped here, while an empty line gives one empty field and is skipped later
				// by the length > 1 test.
				s_array = line.split(",");
				if (s_array.length == 0) {
					cnt++;
					continue;
				} else {
					// A header row may appear on any line and replaces the column names for every
					// later row; values are matched to names by position.
					if (s_array[0].equalsIgnoreCase("time") || s_array[0].equalsIgnoreCase("device_id")) {
						title_array = s_array;
						cnt++;
						continue;
					}
				}

				// This test comes after the header check, so a header first seen on the fourth
				// line or later still passes.
				if (cnt >= 3 && title_array.length == 0)
					return null;

				if (cnt >= 3 && title_array.length > 0 && s_array.length > 1) {
					gdx = new GlucoseDataEx();
					try {
						// If a row has more values than the header has names, title_array[i]
						// throws and the catch below keeps the fields parsed so far.
						for (int i = 0; i < s_array.length; i++) {
							switch (title_array[i].trim()) {
							case "device_id":
								gdx._device_id = s_array[i];
								break;
							case "device_id_from":
								gdx._device_id_from = s_array[i];
								break;
							case "seq_num":
								gdx._seq_number = Integer.parseInt(s_array[i]);
								break;
							case "date":
							{
								// Dots become dashes so a date written as yyyy.MM.dd fits the
								// parse pattern used in the time column.
								String tmp=s_array[i];
								if(tmp!=null && tmp.length()>0){
									tmp = tmp.replaceAll("\\.", "-");
								}
								gdx._date = tmp;
							}
								break;
							// When a date column came earlier in the row, it is joined with this
							// time; otherwise the time value must itself hold a full yyyy-MM-dd
							// HH:mm:ss stamp. The result is kept as whole seconds since the epoch.
							case "time":
								if(gdx._date!=null)
								{
									gdx._createtime=s_array[i];
									date.setTime(sdf.parse(gdx._date+" "+gdx._createtime));
								}
								else
									date.setTime(sdf.parse(s_array[i]));
								
								date.set(Calendar.MILLISECOND, 0);
								gdx._createdate = date.getTimeInMillis()/1000L;
								break;
							// Y marks a manual entry with device 0 and sequence 0, and any value
							// other than Y or N is taken as the device id.
							case "manual":
								if (s_array[i].equalsIgnoreCase("Y")) {
									gdx._manual = "Y";
									gdx._device_id = "0";
									gdx._seq_number = 0;
								} else if (s_array[i].equalsIgnoreCase("N")) {
									gdx._manual = "N";
								} else
									gdx._device_id = s_array[i]; // 혈당입력시 기기는 연동이 된 기기임

								break;
							case "cs":
								if (s_array[i].equalsIgnoreCase("cs") || s_array[i].equals("1"))
									gdx._flag_cs = 1;
								else if (s_array[i].equals("2"))
									gdx._flag_cs = 2;
								else
									gdx._flag_cs = 0;
								break;
							case "memo":
								gdx._comment = s_array[i];
								break;
							case "exercise":
								gdx._exercise_name = s_array[i];
								break;
							case "exercise_time":
								gdx._exercise_time = Integer.parseInt(s_array[i]);
								break;
							case "insulin_type":
								// Values containing | hold several entries; they are skipped,
								// leaving the first insulin fields unset.
								if (!s_array[i].contains("|"))
									gdx._insulin_type1_name = s_array[i];
								break;
							case "insulin_amount":
								if (!s_array[i].contains("|"))
									gdx._insulin1_amount = Double.parseDouble(s_array[i]);
								break;
							case "lo":
								// Only a value of 1 sets the flag, so a blank lo or hi cell leaves
								// whatever an earlier column set.
								if (s_array[i].equals("1")) {
									gdx._flag_hilow = -1;
								}
								break;
							case "hi":
								if (s_array[i].equals("1")) {
									gdx._flag_hilow = 1;
								}
								break;
							case "flag_hilo":
								if (s_array[i].equalsIgnoreCase("Lo")) {
									gdx._flag_hilow = -1;
								} else if (s_array[i].equalsIgnoreCase("Hi")) {
									gdx._flag_hilow = 1;
								} else {
									gdx._flag_hilow = 0;
								}
								break;
							case "fasting":
							case "flag_fasting":
								if (s_array[i].equalsIgnoreCase("fs") || s_array[i].equals("1")) {
									gdx._flag_fasting = 1;
								} else {
									gdx._flag_fasting = 0;
								}
								break;
							case "event":
								pos = Integer.parseInt(s_array[i]);
								// Event numbers above 8 are ignored and leave the record's
								// default.
								if (pos <= 8) {
									gdx._event = pos;
								}
								break;
							case "nomark":
								if (s_array[i].equalsIgnoreCase("nm") || s_array[i].equals("1"))
									gdx._flag_nomark = 1;
								else
									gdx._flag_nomark = 0;
								break;
							case "flag_nomark":
								if (s_array[i].equalsIgnoreCase("nm") || s_array[i].equals("1")) {
									gdx._flag_nomark = 1;
								} else {
									gdx._flag_nomark = 0;
								}
								break;
							case "ketone":
							case "flag_ketone":
								// A value of 1 stores ketone data of 1 × 10 = 10 and zeroes the
								// glucose value, while kt sets only the flag; a glucose column
								// later in the row overwrites that zero.
								if (s_array[i].equalsIgnoreCase("kt") || s_array[i].equals("1")) {
									gdx._flag_ketone = 1;
									gdx._glucose_data = 0;
									if (s_array[i].equals("Low"))
										gdx._ketone_data = 205;
									else if (s_array[i].equals("High"))
										gdx._ketone_data = 204.6;
									else if (!s_array[i].equalsIgnoreCase("kt"))
										gdx._ketone_data = Double.parseDouble(s_array[i]) * 10.0f;
								} else {
									gdx._flag_ketone = 0;
								}
								break;
							// Unlike the ketone flag column, this value is stored unscaled, so 1.5
							// stays 1.5.
							case "ketone_value(mmol/L)":
								if (!s_array[i].equals("")) {
									gdx._flag_ketone = 1;
									if (s_array[i].equals("Low"))
										gdx._ketone_data = 205;
									else if (s_array[i].equals("High"))
										gdx._ketone_data = 204.6;
									else
										gdx._ketone_data = Double.parseDouble(s_array[i]);
								}
								break;
							case "glucose(mg/dL)":
							case "org_glucose value(mg/dL)":
								// Low and High are stored as fixed codes rather than readings, and
								// an empty cell gives 0.
								if (s_array[i].equals("Low"))
									gdx._glucose_data = 2050;
								else if (s_array[i].equals("High"))
									gdx._glucose_data = 2046;
								else if (s_array[i].equals(""))
									gdx._glucose_data = 0;
								else
									gdx._glucose_data = Double.parseDouble(s_array[i]);
								break;
							case "premeal":
								if (s_array[i].equals("1")) {
									gdx._flag_meal = -1;
								}
								break;
							case "postmeal":
								if (s_array[i].equals("1")) {
									gdx._flag_meal = 1;
								}
								break;
							case "flag_meal":
								if (s_array[i].equalsIgnoreCase("bf")) {
									gdx._flag_meal = -1;
								} else if (s_array[i].equalsIgnoreCase("af")) {
									gdx._flag_meal = 1;
								} else {
									gdx._flag_meal = 0;
								}
								break;
							case "carbs":
								gdx._carb = Integer.parseInt(s_array[i]);
								break;
							case "medicine":
								gdx._medicine_name = s_array[i];
								break;
							case "weight(lbs)":
								gdx._weight = Double.parseDouble(s_array[i]);
								break;
							case "bp_low(mmHg)":
								gdx._bp_low = Double.parseDouble(s_array[i]);
								break;
							case "bp_high(mmHg)":
								gdx._bp_hi = Double.parseDouble(s_array[i]);
								break;
							}
						}
					} catch (Exception e) {
						// a malformed field ends parsing of this row; the row is still kept
					}
					// Added even when a field failed, so partly filled records are saved too.
					m_data_list.add(gdx);
				}
				cnt++;
			}

			// Reached only when every line was read; an exception skips the close and returns
			// null.
			bufread.close();
		} catch (Exception e) {
			return null;
		}
		return m_data_list;
	}

	/**
	 * Inserts every parsed row in one transaction, so rows commit only if all inserts succeed. A
	 * failure is logged and rethrown unchecked, and importCSV's outer catch turns it into false.
	 * When openDatabase returns null nothing is inserted and no error is raised.
	 */
	private static void saveDB(SmartlogApp app) {
		SQLiteDatabase db = null;
		DBProc dbp = app.getDatabase();
		try {
			// 트랜젝션 시작
			db = dbp.openDatabase();
			if (db != null) {
				dbp.beginTransaction(db);

				for (int i = 0; i < m_data_list.size(); i++) {
					dbp.insert((GlucoseData)m_data_list.get(i));
				}
				dbp.setTransactionSuccessful(db);
			}

		} catch (Exception e) {
			Util.log(e.getMessage());
			throw new RuntimeException(e);
		} finally {
			// Runs on every path, including when db is null.
			dbp.endTransaction(db);
			dbp.closeDatabase(db);
		}
	}

	/**
	 * Only file and content URIs are read; any other scheme returns false, and a URI with no
	 * scheme throws a NullPointerException that the outer catch turns into false.
	 */
	static public boolean importCSV(Intent i, SmartlogApp app) {
		Uri uri = i.getData();
		String scheme = uri.getScheme();
		try {
			if (scheme.equals("file")) {
				BufferedReader bufread = null;
				try {
					File nf = new File(i.getData().getPath());
					FileInputStream fis = new FileInputStream(nf);
					// Both branches decode as EUC-KR, matching the no-break space handling in
					// makeListReadData.
					InputStreamReader isr = new InputStreamReader(fis, "euc-kr");
					bufread = new BufferedReader(isr);

					// Storing the parse result in the static list is what lets saveDB find the
					// rows, and a failed parse leaves the list null.
					m_data_list = makeListReadData(bufread);
					if (m_data_list == null) {
						// csv파일 형식 문제.
						return false;
					}
					// Returns true once saveDB returns, even if nothing was inserted because the
					// database did not open.
					saveDB(app);
					return true;
				} catch (FileNotFoundException e) {
					return false;
				}
			} else if (scheme.equals("content")) {
				BufferedReader bufread = null;

				try {
					InputStream xmlInputStream = app.getContentResolver().openInputStream(uri);
					InputStreamReader isr = new InputStreamReader(xmlInputStream, "euc-kr");
					bufread = new BufferedReader(isr);

					m_data_list = makeListReadData(bufread);
					if (m_data_list == null) {
						// csv파일 형식 문제.
						return false;
					}
					saveDB(app);
					return true;
				} catch (FileNotFoundException | UnsupportedEncodingException e) {
					return false;
				}
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}
}
