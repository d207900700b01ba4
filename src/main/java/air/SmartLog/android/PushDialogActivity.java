/*
 * Shows a push message as a dialog and wakes the screen with a static wake lock that a timer
 * releases after ten seconds. Intent extras supply the message, a friend id and whether the push
 * is a friend request. A friend request shows confirm and deny buttons; otherwise only a single
 * button labelled confirm is shown. Confirm sends an add-friend request with this activity as
 * listener, and onComplete shows a toast for the result status. The other button reopens
 * MainActivity with a refresh flag.
 */
package air.SmartLog.android;

import air.SmartLog.android.http.PushService;
import air.SmartLog.android.util.Util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class PushDialogActivity extends Activity implements View.OnClickListener,
		PushService.OnCompleteListener {

	private Button mBtnConfirm;
	private Button mBtnDeny;
	private TextView mTextMsg;

	/**
	 * Becomes null when the intent has no fid extra; onClick checks for that before adding a
	 * friend.
	 */
	private String mFriendId = "";
	/**
	 * Static, so one lock is shared across instances; acquireCpuWakeLock does nothing while a lock
	 * is already held.
	 */
	private static PowerManager.WakeLock mCpuWakeLock;

	private boolean isPushReqFriend;

	@Override
	public void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);

		setContentView(R.layout.activity_push_dialog);

		mFriendId = getIntent().getStringExtra("fid");
		String msg = getIntent().getStringExtra("msg");
		isPushReqFriend = getIntent().getBooleanExtra("isPushReqFriend", false);
		
		setLayout(msg);

		acquireCpuWakeLock(this);

		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				// when Time is up!
				releaseCpuLock();
			}
		};
		Timer timer = new Timer();
		// The timer fires once after 10000 ms (ten seconds) and releases the lock whether or not
		// this dialog is still open.
		timer.schedule(task, 10000);
	}

	private void setLayout(String msg) {
		mBtnConfirm = (Button) findViewById(R.id.btn_confirm);
		mBtnDeny = (Button) findViewById(R.id.btn_cancel);
		mTextMsg = (TextView) findViewById(R.id.text_push_content);
		
		mTextMsg.setText(msg);
		
		// For other pushes, the cancel button is relabelled as confirm and is the only visible
		// button, so it closes the dialog by returning to MainActivity.
		if(isPushReqFriend){
			mBtnConfirm.setVisibility(View.VISIBLE);
			mBtnDeny.setVisibility(View.VISIBLE);
			mBtnDeny.setText(R.string.DENY);
		}else{
			mBtnConfirm.setVisibility(View.GONE);
			mBtnDeny.setVisibility(View.VISIBLE);
			mBtnDeny.setText(R.string.CONFIRM);
		}
		
		mBtnConfirm.setOnClickListener(this);
		mBtnDeny.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_confirm:
				if (mFriendId != null && mFriendId.length() > 0)
					addFriend();
				break;
			case R.id.btn_cancel:
				Intent intent = new Intent(PushDialogActivity.this,
						MainActivity.class);
				intent.putExtra("refresh", true);
				// CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task and
				// delivers the refresh extra to it rather than creating a new instance.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				break;
		}
	}

	private void addFriend() {
		// user_id comes from the push_clientid preference; any exception while building or
		// starting the request is swallowed, and no toast appears.
		try {
			PushService mPushService = new PushService(
					getApplicationContext());

			mPushService.addParam("user_id",
					Util.getPreference(this, "push_clientid"));
			mPushService.addParam("friend_id", mFriendId);
			
			// request 3: add friend
			mPushService.execute(3, this);
		} catch (Exception e) {
		}
	}
	
	private void acquireCpuWakeLock(Context context) {

		if (mCpuWakeLock != null) {
			return;
		}

		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);

		// ACQUIRE_CAUSES_WAKEUP with FULL_WAKE_LOCK turns the screen on as soon as the lock is
		// acquired.
		mCpuWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP, "Hello");
		mCpuWakeLock.acquire();
	}
	
	private void releaseCpuLock()
	{
		if (mCpuWakeLock != null) {
			mCpuWakeLock.release();
			// Clearing the field lets a later dialog acquire a fresh lock.
			mCpuWakeLock = null;
		}
	}

	@Override
	public void onComplete(int requestCode, String strResult) {
		if (strResult == null)
			return;

		Util.log("RESULT: " + strResult);

		Hashtable<String, String> result = Util.toHashtable(strResult);
		if (result == null || result.get("status") == null)
			return;

		// "completed", "exceeded_4" and "exceeded_3" each show their own toast and close the
		// dialog; any other status shows a warning toast and keeps the dialog open.
		if (result.get("status").equals("completed")) {
			Util.showToast(this, R.string.PUSH_MSG02);
			finish();
		} else if (result.get("status").equals("exceeded_4")) {
			Util.showToast(this, R.string.PUSH_MSG17);
			finish();
		} else if (result.get("status").equals("exceeded_3")) {
			Util.showToast(this, R.string.PUSH_MSG18);
			finish();
		} else
			Util.showToast(this, R.string.ValidationWarningPopup_34);
	}
}
