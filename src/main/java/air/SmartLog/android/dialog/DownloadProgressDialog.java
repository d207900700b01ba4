/*
 * A ProgressDialog with its own layout that has two panes: a progress pane and a result pane.
 * While a transfer runs, the caller feeds setProgress. At the end it calls setList and then
 * setResultView(true) to list what was downloaded. init switches back to a zeroed progress pane
 * for the next run. The views are looked up in onCreate, so setProgress, init and setResultView
 * only work once the dialog has been shown.
 */
package air.SmartLog.android.dialog;

import air.SmartLog.android.R;
import air.SmartLog.android.SmartlogApp;
import air.SmartLog.android.datatypes.GlucoseData;
import air.SmartLog.android.util.Util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * ケーブル転送の進捗。終わるとダウンロードした結果を一覧し、確認ボタンで OnDialogFinishListener に渡す。
 */
public class DownloadProgressDialog extends ProgressDialog implements View.OnClickListener {

	/**
	 * Separate from BaseDialog's listener, because this class extends ProgressDialog and passes
	 * itself as a ProgressDialog.
	 */
	public interface OnDialogFinishListener {
		void onDialogFinish(ProgressDialog dialog, Object object);
	}

	private OnDialogFinishListener mListener;
	/**
	 * Filled by setList; setResultView(true) iterates it and onClick hands it to the listener.
	 */
	private ArrayList<GlucoseData> mList;
	private ProgressBar mProgress;
	private TextView mTxtProgress;

	public DownloadProgressDialog(Context context) {
		super(context);
	}

	public void setOnFinishListener(OnDialogFinishListener listener) {
		mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_sync_result);
		mProgress = (ProgressBar) findViewById(R.id.progress);
		mTxtProgress = (TextView) findViewById(R.id.txt_progress);
		findViewById(R.id.btn_ok).setOnClickListener(this);
	}

	/** 進捗表示に戻す */
	public void init() {
		setProgress(0);
		setResultView(false);
	}

	@Override
	public void setProgress(int value) {
		// Replaces ProgressDialog's own bar: 42 sets the bar to 42 and the label to "42%".
		// mProgress is null until onCreate has run.
		mProgress.setProgress(value);
		mTxtProgress.setText(value + "%");
	}

	public void setList(ArrayList<GlucoseData> list) {
		mList = list;
	}

	public void setResultView(boolean isResult) {
		findViewById(R.id.layout_progress).setVisibility(isResult ? View.GONE : View.VISIBLE);
		findViewById(R.id.layout_result).setVisibility(isResult ? View.VISIBLE : View.GONE);
		// The progress pane stops here without touching mList, so init works before any list is
		// set.
		if (!isResult) return;

		SmartlogApp app = (SmartlogApp) getContext().getApplicationContext();
		ArrayList<String> rows = new ArrayList<String>();
		// setList must come before setResultView(true); a null list fails in this loop.
		for (GlucoseData data : mList) {
			rows.add(Util.getDate(data._createdate, "yyyy.MM.dd HH:mm") + "   " + app.getGlucoseStr(data._glucose_data)
					+ " " + app.getUserConfig()._s_glucose_unit);
		}
		((TextView) findViewById(R.id.txt_count)).setText(getContext().getString(R.string.DOWNLOAD_COUNT) + " " + rows.size());
		((ListView) findViewById(R.id.list_result)).setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, rows));
	}

	@Override
	public void onClick(View v) {
		if (mListener != null) {
			// With a listener, the dialog is not dismissed here; closing it is left to the
			// listener. Without one, the OK button just closes it.
			mListener.onDialogFinish(this, mList);
		} else {
			dismiss();
		}
	}
}
