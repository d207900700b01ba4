/*
 * Shows an alarm dialog with the text from the "name" extra and wakes the screen with a wake lock.
 * A Timer releases the lock after 10 seconds. Pressing the single button brings MainActivity
 * forward with a "refresh" extra and closes the dialog. The lock is kept in a static field, so all
 * instances share one lock, and no new lock is taken while one is held.
 */
package air.SmartLog.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class AlarmDialogActivity extends Activity {

	private Button mBtnConfirm;
	private TextView mTxtName;
	/**
	 * Static and shared across instances; null means no lock is held.
	 */
	private static PowerManager.WakeLock mCpuWakeLock;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_push_dialog);
		setLayout(getIntent().getStringExtra("name"));

		final Context context = this;
		acquireCpuWakeLock(context);
		TimerTask mTimerTask = new TimerTask(){
			@Override
			public void run() {	releaseCpuLock(); }
		};
		Timer timer = new Timer();
		// The release runs on the Timer's thread after 10000 ms, whether or not the activity has
		// closed by then.
		timer.schedule(mTimerTask, 10000);

	}

	private void setLayout (String Name) {

		View.OnClickListener mClickListener;

		// The layout's cancel button is reused as the confirm button, and the real confirm button
		// is hidden.
		findViewById(R.id.btn_confirm).setVisibility(View.GONE);
		mBtnConfirm = (Button)findViewById(R.id.btn_cancel);
		mBtnConfirm.setVisibility(View.VISIBLE);
		mBtnConfirm.setText(R.string.CONFIRM);

		mTxtName = (TextView)findViewById(R.id.text_push_content);
		mTxtName.setText(Name);

		mClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				switch (view.getId())
				{
					// 확인
					case R.id.btn_cancel:
						Intent intent = new Intent(AlarmDialogActivity.this, MainActivity.class);
						intent.putExtra("refresh",true);
						// CLEAR_TOP with SINGLE_TOP reuses a MainActivity that is already running
						// and delivers this intent to it, instead of creating a new instance.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
						finish();
						break;
					default:
						break;
				}
			}
		};

		mBtnConfirm.setOnClickListener(mClickListener);
	}

	private void acquireCpuWakeLock(Context context)	{

		if (mCpuWakeLock != null) return;

		PowerManager packageManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

		// FULL_WAKE_LOCK combined with ACQUIRE_CAUSES_WAKEUP turns the screen on as soon as the
		// lock is acquired.
		mCpuWakeLock = packageManager.newWakeLock(PowerManager.FULL_WAKE_LOCK |	PowerManager.ACQUIRE_CAUSES_WAKEUP, "Hello");
		mCpuWakeLock.acquire();
	}

	private void releaseCpuLock()
	{
		if (mCpuWakeLock != null)
		{
			mCpuWakeLock.release();
			// Clearing the field lets a later dialog acquire a fresh lock.
			mCpuWakeLock = null;
		}
	}
}
