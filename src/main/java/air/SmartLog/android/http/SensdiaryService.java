/*
 * Client for the server's API that keeps one session cookie store in the application object: the
 * constructor installs the stored store on its HttpClient, and every completed request saves the
 * client's store back. The one-argument execute sends the collected params as a multipart form,
 * while the list execute exports glucose records, either as one JSON document when the first
 * element is a GlucoseDataEx or as a single text parameter. Work runs on a new thread and each
 * result reaches the listener through the handler, tagged with the api index.
 */
package air.SmartLog.android.http;

import air.SmartLog.android.R;
import air.SmartLog.android.SmartlogApp;
import air.SmartLog.android.datatypes.GlucoseData;
import air.SmartLog.android.datatypes.GlucoseDataEx;
import air.SmartLog.android.util.HttpUrl;
import air.SmartLog.android.util.Util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SensdiaryService {

    private Context context;
    private HttpClient client;
    private ArrayList<NameValuePair> params;
    private HttpPost request = null;
    protected OnCompleteListener mListener;
    /**
     * Used only by makeExportJSON, as the "id" and "pw" fields of the JSON export.
     */
    private String id_temp = "";
    private String pw_temp = "";
    private SmartlogApp mApp = null;

    public interface OnCompleteListener {
        public void onComplete(int api, String result);
    }

    /**
     * Runs on the Looper of the thread that created this service; msg.obj is null when the worker
     * failed, and mListener is called with no null check.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            String result = (String) msg.obj;
            mListener.onComplete(msg.what, result);
        }
    };

    public SensdiaryService(Context context, String id, String pw) {
        this.context = context;
        client = new DefaultHttpClient();
        params = new ArrayList<NameValuePair>();
        mApp = (SmartlogApp) context.getApplicationContext();
        this.id_temp = id;
        this.pw_temp = pw;

        // 쿠키 설정
        CookieStore cookie = mApp.getCookie();
        // When an earlier request saved a store in the app, it is installed here so the server
        // sees the same session; otherwise the client starts with its own empty store.
        if (cookie != null)
            ((DefaultHttpClient) client).setCookieStore(cookie);
    }

    /**
     * Pairs accumulate until the list-export execute clears them.
     */
    public void addParam(String key, String val) {
        params.add(new BasicNameValuePair(key, val));
    }

    public void abortRequest() {
        if (request != null)
            request.abort();
        return;
    }

    public void execute(final int api, OnCompleteListener listener) {
        Util.log(HttpUrl.API[api] + "(" + params.toString() + ")");

        // The listener is stored before the network check, so the offline path can report the
        // network-error message to this caller.
        mListener = listener;
        if (Util.isAvailableNetwork(context) == false) {
            Util.showToast(mApp, R.string.msg_networkerr);
            if (mListener != null) {
                mListener.onComplete(api, context.getResources().getString(R.string.msg_networkerr));
            }
            return;
        }
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    String result = post(HttpUrl.API[api]);
                    Message msg = handler.obtainMessage();
                    msg.what = api;
                    msg.obj = result;
                    handler.sendMessage(msg);

                } catch (Throwable t) {
                    Message msg = handler.obtainMessage();
                    msg.what = api;
                    handler.sendMessage(msg);
                }

            }
        }).start();

    }

    /**
     * The class of the first element decides the format for the whole list; an empty list makes
     * get(0) throw, which lands in the catch and gives the listener null.
     */
    public void execute(final int api, final ArrayList<? extends GlucoseData> export_list,
                        OnCompleteListener listener) {
        Util.log(HttpUrl.API[api] + "(" + params.toString() + ")");
        mListener = listener;
        if (Util.isAvailableNetwork(context) == false) {
            Util.showToast(mApp, R.string.msg_networkerr);
            if (mListener != null) {
                mListener.onComplete(api, context.getResources().getString(R.string.msg_networkerr));
            }
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuffer journal_data = new StringBuffer();
                    String result = "";

                    // 확장 대용량

                    if (export_list.get(0) instanceof GlucoseDataEx) {
                        // The JSON body carries everything, and earlier params are dropped so a
                        // later post on this instance does not resend them.
                        params.clear();
                        JSONObject json = makeExportJSON(export_list);
                        result = postJSON(HttpUrl.API[api], json);

                    } else if (export_list.get(0) instanceof GlucoseData) {  // 일반 대용량
                        // Text format: a header holding the first record's _manual value, then
                        // each record's toSDString appended with no separator added here.
                        journal_data.append("2");
                        journal_data
                                .append(" " + ((GlucoseData) export_list.get(0))._manual);
                        journal_data.append(" abc");

                        for (int i = 0; i < export_list.size(); i++) {
                            // Clearing on each pass leaves params empty after the loop, so only
                            // smartlog_data is sent.
                            params.clear();
                            // The record in the caller's list is changed in place, so an empty
                            // _device_id becomes "0" for later users of that object too.
                            if (((GlucoseData) export_list.get(i))._device_id.equals(""))
                                ((GlucoseData) export_list.get(i))._device_id = "0";
                            journal_data.append(((GlucoseData) export_list.get(i))
                                    .toSDString());
                        }

                        // 모든 데이터를 하나의 파라미터로 한꺼번에 전송
                        addParam("smartlog_data", journal_data.toString());
                        result = post(HttpUrl.API[api]);

                    }
                    // A null first element matches neither branch, so result stays "" and the
                    // listener gets an empty string.
                    Message msg = handler.obtainMessage();
                    msg.what = api;
                    msg.obj = result;
                    handler.sendMessage(msg);
                } catch (Throwable t) {
                    Message msg = handler.obtainMessage();
                    msg.what = api;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Posts to the bare URL with the JSON text as a UTF-8 body; params are not used here.
     */
    private String postJSON(String url, JSONObject json) {
        try {
            request = new HttpPost(url);
            StringEntity entity = new StringEntity(json.toString(), "UTF-8");
            request.setEntity(entity);
            request.setHeader("Accept", "application/json");
            request.setHeader("Content-type", "application/json");

            HttpResponse response = client.execute(request);

            // 쿠키 저장
            CookieStore cookieStore = ((DefaultHttpClient) client).getCookieStore();
            // Saved after every completed request so the next service built from this app reuses
            // the session cookie.
            mApp.setCookie(cookieStore);
            return EntityUtils.toString(response.getEntity());

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Each param becomes one UTF-8 text part of a multipart body, so duplicate keys are sent as
     * separate parts; returns null on protocol or I/O failure.
     */
    private String post(String url) {

        try {
            request = new HttpPost(url);

            MultipartEntity reqEntity = new MultipartEntity();
            Charset chars = Charset.forName("UTF-8");
            for (int i = 0; i < params.size(); i++) {
                reqEntity.addPart(params.get(i).getName(), new StringBody(params.get(i).getValue(), chars));
            }

            request.setEntity(reqEntity);

            HttpResponse response = client.execute(request);

            // 쿠키 저장
            CookieStore cookieStore = ((DefaultHttpClient) client).getCookieStore();
            mApp.setCookie(cookieStore);

            return EntityUtils.toString(response.getEntity());
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /*
     * JSON 내보내기 형식
     * 1.	ver: 버전(3)
     * 2.	id: 유저 ID
     * 3.	pw: 유저 PW
     * 4.	data : 데이터 목록
     */
    public JSONObject makeExportJSON(final List<? extends GlucoseData> list) {
        // A null or empty list yields {} with no ver, id, pw or data keys.
        JSONObject json = new JSONObject();

        if (list == null || list.size() == 0) {
            Log.d("EXPORT", "makeExportString - list is invalid");
            return json;
        }

        try {
            int ver = 3;
            json.put("ver", ver);
            json.put("id", id_temp);
            json.put("pw", pw_temp);

            JSONArray data = new JSONArray();

            for (int i = 0; i < list.size(); i++) {
                JSONObject row = new JSONObject();
                GlucoseDataEx extData = null;
                GlucoseData glucoseData = null;

                // A null element matches neither branch and stops the loop, so rows already built
                // are kept and later records are dropped.
                if (list.get(i) instanceof GlucoseDataEx) {
                    extData = (GlucoseDataEx) list.get(i);
                    glucoseData = (GlucoseData) list.get(i);
                } else if (list.get(i) instanceof GlucoseData) {
                    glucoseData = (GlucoseData) list.get(i);
                } else
                    break;

                if (glucoseData == null) {
                    Log.d("EXPORT", "glucoseData is null - break");
                    break;
                }

                // 날짜/시간
                glucoseData.insertJSONObjectDateTime(row);

                // 혈당
                glucoseData.makeJSONObjectGLU(row);

                // 확장
                if (extData != null) {
                    // Unit settings are passed as enum ordinals of the user config, read again for
                    // every row.
                    int blood_pressure_unit_type = mApp.getUserConfig()._blood_pressure_unit.ordinal();

                    // 혈압맥박
                    extData.makeJSONObjectBPRSS(row, blood_pressure_unit_type);

                    // 체중
                    int weight_unit_type = mApp.getUserConfig()._weight_unit.ordinal();
                    extData.makeJSONObjectWGHT(row, weight_unit_type);
                }

                // 케톤
                glucoseData.makeJSONObjectKTN(row);

                // 공통
                glucoseData.insertJSONObjectHBA1C(row);

                // 확장
                if (extData != null) {
                    // 인슐린
                    extData.makeJSONArrayINSL(row, mApp);

                    // 식사
                    extData.insertJSONObjectMEAL(row);

                    // 운동
                    extData.makeJSONObjectEXRS(row);
                }

                // 메모
                glucoseData.insertJSONObjectMEMO(row);

                // 해당 날짜 데이터를 JSONArray 에 추가
                data.put(row);
            }

            // Set only after the loop; if any row helper throws, the catch skips this and the
            // returned object holds ver, id and pw but no data key.
            json.put("data", data);

        } catch (Exception e) {
            Util.log("makeExportString(): " + e.getMessage());
        }
        return json;
    }


}
