/*
 * Exports the user's stored readings to a CSV file and offers the file through a share intent.
 * setData must be called before execute, because every step uses the activity, the database and
 * the config it stores. A progress dialog shows on the UI thread, generateCSV builds the file in
 * the background and returns its path, and onPostExecute closes the dialog, shows a toast and
 * shares the file only when a path came back. The file holds a profile header and row, a blank
 * row, a column header and one row per reading.
 */
package air.SmartLog.android.more;

import air.SmartLog.android.R;
import air.SmartLog.android.database.DBProc;
import air.SmartLog.android.datatypes.GlucoseDataEx;
import air.SmartLog.android.datatypes.UNIT;
import air.SmartLog.android.datatypes.UserConfig;
import air.SmartLog.android.util.Util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class BackupCSV extends AsyncTask<Void, Void, String> {
	
	private UserConfig mConfig = null;
	
	private Activity mActivity;

	private DBProc mDB;

	public void setData(DBProc db, Activity activity, UserConfig config) {
		mActivity = activity;
		mDB	 = db;
		mConfig = config;
	}
	
	@Override
	protected void onPreExecute() {
		Util.showProgress(mActivity);
	}
	
	@Override
	protected String doInBackground(Void... arg0) {

		return generateCSV();
	}
	
	
	@Override
	protected void onPostExecute(String path) {
		Util.closeProgress();

		// The toast is shown whether or not the export succeeded; only the share depends on the
		// path.
		Util.showToast(mActivity, mActivity.getString(R.string.SENSEDIARY_MSG04));

		if(path != null) {
			shareEmail(path);
		}
	}
	
	
	private String generateCSV() {
		CSVWriter csvWrite = null;
		FileOutputStream fileOutputStream = null;
		String path = null;

		// Readings come from DBProc.export, called with the user's glucose unit.
		ArrayList<GlucoseDataEx> results = mDB.export(mConfig._glucose_unit);
		String name = "";
		if(mConfig._family_name != null)
			name = mConfig._family_name;
		if(mConfig._name != null)
			name += mConfig._name;

		// The file name is the name from the config (family name then given name), the Email_2
		// string, "_", the current time as yyyyMMdd_kkmm, and ".csv".
		StringBuffer sb = new StringBuffer(Util.getDownFile(""));
		sb.append(name);
		sb.append(mActivity.getResources().getString(R.string.Email_2));
		sb.append("_");
		sb.append(Util.getToday("yyyyMMdd_kkmm"));
		sb.append(".csv");

		try {

			// UTF-8 byte order mark
			fileOutputStream = new FileOutputStream(sb.toString());
			// These bytes go straight to the stream before the writer wraps it, so they come first
			// in the file, ahead of any CSV text.
			fileOutputStream.write(0xef);
			fileOutputStream.write(0xbb);
			fileOutputStream.write(0xbf);
			csvWrite = new CSVWriter(new OutputStreamWriter(fileOutputStream, "UTF-8"), ',', '"');

			List<String[]> writerList = new ArrayList<>();
			writerList.add(new String[]{"name", "birthday", "gender", "date_format", "from", "version"});
			// A birthday of 0 becomes an empty cell. Looking up the app's version can throw
			// NameNotFoundException, which makes the method return null.
			writerList.add(new String[]{name,
					mConfig._birthday != 0 ? Util.getDate(mConfig._birthday, "yyyy-MM-dd") : null,
					mConfig._gender, "yyyy-MM-dd", "android",
					mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(),0).versionName});

			writerList.add(new String[]{""});

			writerList.add(new String[]{"device_id","seq_num","glucose(mg/dL)","glucose(mmol/L)","ketone_value(mmol/L)",
											"date","time","manual", "cs", "ketone", "lo","hi","premeal",
											"postmeal","nomark","fasting","event", "insulin_type_1","insulin_amount_1(U)",
											"insulin_type_2","insulin_amount_2(U)", "carbs(g)", "medicine","weight","bp_low(mmHg)",
											"bp_high(mmHg)","exercise", "exercise_time(min)","memo", "gki_value",
											"gki_glucose(mg/dL)","gki_ketone(mmol/L)", "device_id_from"
			});

			if(results != null && results.size() > 0) {
				for (int rowcount = 0; rowcount < results.size(); rowcount++) {
					GlucoseDataEx data = results.get(rowcount);
					double weight = data._weight;
					if(mConfig._weight_unit == UNIT.WEIGHT.KG) {
						// With the kilogram unit the stored weight is divided by 2.2046, so a
						// stored 154.32 is written as about 70.0.
						weight = data._weight / 2.2046;
					}

					String gluMg = "", gluMmol = "", ketone = "";

					if(data._glucose_data > 0)
						gluMg = String.format("%.0f", data._glucose_data);

					if(data._glucose_data > 0)
						gluMmol = String.format("%.1f",(Math.round((data._glucose_data * 10) / 18.016) / 10.0));

					
					// A ketone value of -1.0 is written as an empty cell; any other value is
					// written as it is.
					if(data._ketone_data == -1.0f)
						ketone = "";
					else
						ketone += String.valueOf(data._ketone_data);

					// For rows whose source is "G", the high/low flag overwrites both glucose
					// cells. For other rows it overwrites the ketone cell, and a flag of -2 also
					// counts as Low.
					if(data._device_id_from.equals("G")){
						if(data._flag_hilow == 1) {
							gluMg = gluMmol = "High";
						} else if(data._flag_hilow == -1) {
							gluMg = gluMmol = "Low";
						}
					} else {
						if(data._flag_hilow == 1) {
							ketone = "High";
						} else if(data._flag_hilow == -1 || data._flag_hilow == -2) {
                            ketone = "Low";
                        }
					}

					// A non-breaking space is added to all three value cells, so even an empty one
					// is never a zero-length string.
					gluMg += "\u00a0";
					gluMmol += "\u00a0";
					ketone += "\u00a0";


					// The lo column is "1" only for a flag of -1, so a flag of -2 gives "0" there
					// even though its ketone cell says Low.
					String arrStr[] ={
							data._device_id, data._seq_number+"",gluMg , gluMmol, ketone,
							Util.getDate(data._createdate, "yyyy-MM-dd"), Util.getDate(data._createdate, "HH:mm:ss"),
							data._manual, data._flag_cs+"", data._flag_ketone+"", (data._flag_hilow == -1) ? "1" : "0",
							(data._flag_hilow == 1) ? "1" : "0", (data._flag_meal == -1) ? "1" : "0", (data._flag_meal == 1) ? "1" : "0",
							data._flag_nomark+"", data._flag_fasting+"", data._event + "",



							data._insulin_type1_name == null ? mActivity.getString(R.string.SELECT_NONE) + "[0]" : data._insulin_type1_name + "["+
									(data._insulin_type1 == mActivity.getResources().getStringArray(R.array.array_insuline).length - 1 ? "-1":data._insulin_type1) + "]",

							data._insulin1_amount + "",



							data._insulin_type2_name == null ? mActivity.getString(R.string.SELECT_NONE) + "[0]" : data._insulin_type2_name +"["+
									(data._insulin_type2 == mActivity.getResources().getStringArray(R.array.array_insuline).length - 1 ? "-1":data._insulin_type2) + "]",

							data._insulin2_amount + ""
							,data._carb + "", (data._medicine_name == null) ? mActivity.getString(R.string.SELECT_NONE) + "[0]" : data._medicine_name +"["+data._medicine+"]",
							weight+"",
							data._bp_low+"",data._bp_hi+"",
							(data._exercise_name == null) ? mActivity.getString(R.string.SELECT_NONE) + "[0]" : data._exercise_name+"["+data._exercise+"]",
							data._exercise_time+"", (data._memo == null) ? "" : data._memo, (data._gki == -1.0f) ? "" : String.valueOf(data._gki),
                            (data._gki_glucose == -1.0f ) ? "" : String.valueOf(data._gki_glucose), (data._gki_ketone == -1.0f ) ? "" : String.valueOf(data._gki_ketone),
							data._device_id_from
					};
					writerList.add(arrStr);
				}
			}

			
			csvWrite.writeAll(writerList);

			// The path is set only after writeAll succeeds, so any earlier failure leaves it null.
			path = sb.toString();

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if(csvWrite != null){
				try {
					// Closing the CSV writer also closes the stream it wraps; an error while
					// closing is ignored.
					csvWrite.close();
				} catch (IOException e) {

				}
			}
		}
		return path;
	}


	public void shareEmail(String path) {
		
		String name = "";
		if(mConfig._family_name != null)
			name = mConfig._family_name;
		if(mConfig._name != null)
			name += mConfig._name;
		
		// The subject is the user's name in parentheses, followed by the Email_2 string.
		StringBuffer sb = new StringBuffer("");
		sb.append("(");
		sb.append(name);
		sb.append(")");
		sb.append(mActivity.getResources().getString(R.string.Email_2));
		Intent i = new Intent(Intent.ACTION_SEND);
		i.putExtra(Intent.EXTRA_SUBJECT, sb.toString());
		
		File file = new File(path);
		
		// The file is attached only when it exists and can be read; if not, the intent is sent
		// with a subject and no attachment.
		if(file.exists()) {
			if (file.canRead()) {
				// From API 24 the file is shared through the FileProvider with authority
				// "<package>.fileprovider"; older versions use a plain file URI.
				if(Build.VERSION.SDK_INT >= 24){
					Uri uri = FileProvider.getUriForFile(mActivity,mActivity.getPackageName() + ".fileprovider", file);
					i.putExtra(Intent.EXTRA_STREAM, uri);
				} else {
					Uri uri = Uri.fromFile(file);
					i.putExtra(Intent.EXTRA_STREAM, uri);
				}

			}
		}
		
		i.setType("text/csv");
		try
		{
			// A failure to start the chooser target, such as no app handling ACTION_SEND, is only
			// printed.
			mActivity.startActivity(i);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	

}
