package air.SmartLog.android.http;

import air.SmartLog.android.util.Util;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP request; execute(...) returns the response body, or null when the request failed.
 * execute(url, method, body): a POST with a JSON body; for a GET the third value is an access token (Authorization: Bearer).
 * execute(url, method, authorization, body): the whole Authorization value, then the body ("" for none).
 * execute(url, method, body, accessToken, appId, appSecret): the cloud's JSON body and its three credential headers.
 */
public class WebSyncHttp extends AsyncTask<String, Integer, String> {
	private static final int TIMEOUT = 10000;

	public interface AsyncCallback {
		void onResult(WebSyncHttp task, Object resultObj);
	}

	private Activity mActivity;
	private AsyncCallback mCallback;

	public WebSyncHttp() {
	}

	/** Shows the progress spinner while the request runs, then hands the body to callback. */
	public WebSyncHttp(Activity activity, AsyncCallback callback) {
		mActivity = activity;
		mCallback = callback;
	}

	@Override
	protected void onPreExecute() {
		if (mActivity != null) Util.showProgress(mActivity);
	}

	@Override
	protected String doInBackground(String... params) {
		HttpURLConnection conn = null;
		try {
			String body = "";
			conn = (HttpURLConnection) new URL(params[0]).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod(params[1]);
			if (params.length == 3) {
				if ("GET".equals(params[1])) {
					if (params[2].length() > 0) header(conn, "Authorization", "Bearer " + params[2]);
				} else {
					body = params[2];
				}
			} else if (params.length == 4) {
				header(conn, "Authorization", params[2]);
				body = params[3];
			} else if (params.length == 6) {
				body = params[2];
				header(conn, "access_token", params[3]);
				header(conn, "app_id", params[4]);
				header(conn, "app_secret", params[5]);
			}
			if (body != null && body.length() > 0) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream res = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0; ) res.write(buf, 0, n);
				in.close();
			}
			return res.toString("UTF-8");
		} catch (Exception e) {
			Util.log(e.toString());
			return null;
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

	/** Base64.DEFAULT values end in (and may hold) line breaks, which a header cannot carry. */
	private static void header(HttpURLConnection conn, String name, String value) {
		if (value != null && value.length() > 0) conn.setRequestProperty(name, value.replace("\n", "").trim());
	}

	@Override
	protected void onPostExecute(String result) {
		if (mCallback != null) mCallback.onResult(this, result);
	}
}
