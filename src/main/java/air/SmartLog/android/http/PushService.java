/*
 * Posts parameters to a server endpoint picked by an index into HttpUrl.API, adds the Firebase
 * token, and hands the response text to a listener. Callers add pairs with addParam and then call
 * execute. execute checks the network, runs post on a new thread, and passes the result back
 * through the Handler keyed by the api index. Parameters stay in params for the life of the
 * instance, and request holds the latest POST so abortRequest can cancel it.
 */
package air.SmartLog.android.http;

import air.SmartLog.android.R;
import air.SmartLog.android.SmartlogApp;
import air.SmartLog.android.util.HttpUrl;
import air.SmartLog.android.util.Util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class PushService {

    private Context context;
    private HttpClient client;
    private ArrayList<NameValuePair> params;
    private HttpPost request = null;
    protected OnCompleteListener mListener;
    private SmartlogApp mApp = null;

    public interface OnCompleteListener {
        public void onComplete(int api, String result);
    }

    /**
     * Created with the no-argument constructor, so it binds to the Looper of the thread that
     * builds this object, and onComplete runs there; msg.what is the api index and msg.obj the
     * body.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (mListener != null) {
                String result = (String) msg.obj;
                mListener.onComplete(msg.what, result);
            }
        }
    };

    public PushService(Context context) {
        this.context = context;
        client = new DefaultHttpClient();
        params = new ArrayList<NameValuePair>();
        mApp = (SmartlogApp) context.getApplicationContext();
    }

    public void addParam(String key, String val) {
        params.add(new BasicNameValuePair(key, val));
    }

    /**
     * Does nothing until post has created a request.
     */
    public void abortRequest() {
        if (request != null)
            request.abort();
        return;
    }

    public void execute(final int api, OnCompleteListener listener) {

        Util.log(HttpUrl.API[api] + "(" + params.toString() + ")");
        mListener = listener;
        // When offline the listener is called at once on the caller's thread, with the error
        // message text in place of a response body.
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
                    // No obj is set, so the listener receives a null result after any Throwable.
                    Message msg = handler.obtainMessage();
                    msg.what = api;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Everything goes in the query string and the POST has no body, e.g. key "a", value "b c"
     * gives url?os=android_fcm&token=T&a=b+c; returns null on a protocol or I/O error.
     */
    private String post(String url) {

        StringBuffer sb = new StringBuffer(url);
        sb.append("?os=android_fcm");
        sb.append("&token=");
        sb.append(FirebaseInstanceId.getInstance().getToken());

        try {
            String param = URLEncodedUtils.format(params, "utf-8");
            if (param != null && !param.equals("")) {
                sb.append("&");
                sb.append(param);
            }
            // Kept in a field so abortRequest, called from another thread, can cancel this call.
            request = new HttpPost(sb.toString());

            HttpResponse response = client.execute(request);
            return EntityUtils.toString(response.getEntity());

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
}
