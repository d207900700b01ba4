/*
 * Builds the "more" menu screen, where each row opens a sub-screen through switchFragment, and
 * keeps three indicators up to date: a new-version badge, a new-news badge and the insulin
 * lock/unlock icons. onCreateView inflates the layout and initView wires the click listeners and
 * caches the indicator views. The three check methods then set visibility, and Refresh reruns the
 * same checks. The insulin_unlock preference is read both by checkInsulinLock and by the
 * insulin-setting click, which asks for a password while it is false. initView must run before any
 * check method, since the checks touch the views it assigns.
 */
package air.SmartLog.android;

import air.SmartLog.android.dialog.DialogPassword;
import air.SmartLog.android.http.PushService;
import air.SmartLog.android.more.AccessoryFragment;
import air.SmartLog.android.more.HelpFragment;
import air.SmartLog.android.more.InulineSettingFragment;
import air.SmartLog.android.more.NewsListFragment;
import air.SmartLog.android.more.PersonalFragment;
import air.SmartLog.android.more.PushFragment;
import air.SmartLog.android.more.ShareFragment;
import air.SmartLog.android.more.TargetFragment;
import air.SmartLog.android.more.VersionFragment;
import air.SmartLog.android.more.WebSyncFragment;
import air.SmartLog.android.util.Util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Hashtable;
import java.util.Locale;

public class MoreFragment extends BaseContainerFragment implements
		View.OnClickListener {

	/**
	 * Badge views shown by checkVersion and checkNews; they stay null until initView assigns them.
	 */
	private ImageView mImgVersion, mImgNews;
	private ImageView _imgInsulinLock, _imgInsulinUnlock;
	/**
	 * Stored last_news value, read in checkNews and compared with the server's news_id inside the
	 * asynchronous callback.
	 */
	private String mLastNewsid;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LinearLayout v = (LinearLayout) inflater.inflate(R.layout.fragment_more, container, false);
		// Returning true consumes every touch that reaches the root layout, so it is not passed on
		// to views beneath this fragment.
		v.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		// initView has to come first because the three checks set visibility on views it looks up.
		initView(v);
		checkVersion();
		checkNews();
		checkInsulinLock();
		return v;
	}

	private void initView(LinearLayout v) {
		LinearLayout mBtnUserinfo = (LinearLayout) v.findViewById(R.id.btn_userinfo);
		mBtnUserinfo.setOnClickListener(this);

		LinearLayout mBtnAccessory = (LinearLayout) v.findViewById(R.id.btn_accessory);
		mBtnAccessory.setOnClickListener(this);

		LinearLayout mBtnMedical = (LinearLayout) v.findViewById(R.id.btn_medical);
		mBtnMedical.setOnClickListener(this);

		LinearLayout mBtnInsulinSetting = (LinearLayout) v.findViewById(R.id.btn_insulin_setting);
		mBtnInsulinSetting.setOnClickListener(this);

		LinearLayout mBtnShare = (LinearLayout) v.findViewById(R.id.btn_share);
		mBtnShare.setOnClickListener(this);

		LinearLayout mBtnPush = (LinearLayout) v.findViewById(R.id.btn_push);
		mBtnPush.setOnClickListener(this);

		LinearLayout mBtnCSS = (LinearLayout) v.findViewById(R.id.btn_caresensmall);
		mBtnCSS.setOnClickListener(this);

		LinearLayout mBtnHelp = (LinearLayout) v.findViewById(R.id.btn_help);
		mBtnHelp.setOnClickListener(this);

		LinearLayout mBtnVersion = (LinearLayout) v.findViewById(R.id.btn_version);
		mBtnVersion.setOnClickListener(this);

		LinearLayout mBtnNewsList = (LinearLayout) v.findViewById(R.id.btn_notice);
		mBtnNewsList.setOnClickListener(this);

		LinearLayout mBtnWebSync = (LinearLayout) v.findViewById(R.id.btn_web_sync);
		mBtnWebSync.setOnClickListener(this);

		// The mall row and its divider appear only when the device language is "ko"; any other
		// language hides both.
		boolean isKorean = "ko".equalsIgnoreCase(Locale.getDefault().getLanguage());
		if(!isKorean) {
			v.findViewById(R.id.btn_caresensmall).setVisibility(View.GONE);
			v.findViewById(R.id.line_caresensmall).setVisibility(View.GONE);
		} else {
			v.findViewById(R.id.btn_caresensmall).setVisibility(View.VISIBLE);
			v.findViewById(R.id.line_caresensmall).setVisibility(View.VISIBLE);
		}
		mImgVersion = (ImageView) v.findViewById(R.id.img_new1);
		mImgNews = (ImageView) v.findViewById(R.id.img_new2);
		
		_imgInsulinLock = (ImageView) v.findViewById(R.id.imgbtn_insulin_lock);
		_imgInsulinUnlock = (ImageView) v.findViewById(R.id.imgbtn_insulin_unlock);
		
		TextView mTextVersion = (TextView) v.findViewById(R.id.txt_current_version);
		String verson;
		// If the package lookup fails, the version text keeps whatever the layout gives it.
		try {
			verson = mActivity.getPackageManager().getPackageInfo(
					mActivity.getPackageName(), 0).versionName;
			mTextVersion.setText(verson);
		} catch (PackageManager.NameNotFoundException e) {
			
		}
	}
	
	@Override
	protected void Refresh() {
		super.Refresh();
		checkVersion();
		checkNews();
		checkInsulinLock();
	}

	@Override
	public void onClick(View button) {
		switch (button.getId()) {
			case R.id.btn_userinfo:
				switchFragment(new PersonalFragment());
				break;
			case R.id.btn_accessory:
				switchFragment(new AccessoryFragment());
				break;
			case R.id.btn_medical:
				switchFragment(new TargetFragment());
				break;
			case R.id.btn_push:
				{
					// A null token means the app has no push registration, so a toast is shown and
					// PushFragment is not opened.
					String token= FirebaseInstanceId.getInstance().getToken();
					if(token!=null){
						switchFragment(new PushFragment());
					}else{
						Util.showToast(mActivity, R.string.now_supported_push);
					}
				}
				break;
			case R.id.btn_help:
				switchFragment(new HelpFragment());
				break;
			case R.id.btn_version:
				switchFragment(new VersionFragment());
				break;
			case R.id.btn_share:
				switchFragment(new ShareFragment());
				break;
			case R.id.btn_notice:
				switchFragment(new NewsListFragment());
				break;
			case R.id.btn_caresensmall:
				// With no network available, only a toast is shown and the browser intent is never
				// sent.
				if(!Util.isAvailableNetwork(getActivity().getApplicationContext())) {
					Util.showToast(mActivity, R.string.msg_networkerr);
					break;
				}
				showCareSensMall();
				break; 
			case R.id.btn_web_sync:
				switchFragment(new WebSyncFragment());
				break;
			case R.id.btn_insulin_setting:
				// While locked, the dialog's finish callback only refreshes the lock icons and
				// dismisses the dialog; it does not open the settings screen, so a second tap is
				// needed after unlocking.
				if(!Util.getPreferenceBool(getActivity(), "insulin_unlock", false)) {
					DialogPassword dlg = DialogPassword.newInstance();
					
					dlg.setOnFinishListener(new BaseDialog.OnDialogFinishListener() {

						@Override
						public void onDialogFinish(BaseDialog dlg, Object arg1) {
							checkInsulinLock();
							dlg.dismiss();
						}
					});
					dlg.show(mActivity.getFragmentManager(), "dialog");
				} else {
					switchFragment(new InulineSettingFragment());
				}
				break;
		}
	}

	private void checkNews() {
		// The preference can be null, and in that case the request sends "0" as last_id.
		mLastNewsid = Util.getPreference(mActivity, "last_news");
		
		PushService service = new PushService(mApp);
		service.addParam("last_id", (mLastNewsid == null) ? "0" : mLastNewsid);
		// request 12: latest news
		service.execute(12, new PushService.OnCompleteListener() {

			@Override
			public void onComplete(int requestCode, String strResult) {
				// A null response, or a result without a status, returns early and leaves the
				// badge as it was.
				if (strResult == null)
					return;

				Hashtable<String, String> result = Util.toHashtable(strResult);
				if (result == null || result.get("status") == null)
					return;
				
				String newsid = result.get("news_id");
				// This is a lexicographic String comparison, not a numeric one. For example,
				// stored "9" against server "10" compares '9' with '1', gives a positive result
				// and hides the badge. Any status other than "completed" shows the badge.
				if (result.get("status").equals("completed") && mLastNewsid.compareTo(newsid) >= 0)
					mImgNews.setVisibility(View.GONE);
				else
					mImgNews.setVisibility(View.VISIBLE);
			}
		});
	}

	private void checkVersion() {
		// Stays empty if the lookup throws, and is still passed to compareVersion.
		String version = "";
		try {
			version = mActivity.getPackageManager().getPackageInfo(
					mActivity.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The latest version comes from the application object; null means it is unknown, and then
		// the badge is hidden.
		String latestVersion = mApp.getVersion();

		if (latestVersion == null) {
			mImgVersion.setVisibility(View.GONE);
		} else if (latestVersion != null
				&& Util.compareVersion(version, latestVersion) >= 0) {
			mImgVersion.setVisibility(View.GONE);
		} else {
			mImgVersion.setVisibility(View.VISIBLE);
		}
	}
	
	private void checkInsulinLock() {
		// Exactly one of the two icons is visible, and it follows the insulin_unlock preference,
		// which defaults to locked.
		if(!Util.getPreferenceBool(getActivity(), "insulin_unlock", false)) {
			_imgInsulinLock.setVisibility(View.VISIBLE);
			_imgInsulinUnlock.setVisibility(View.GONE);
		} else {
			_imgInsulinLock.setVisibility(View.GONE);
			_imgInsulinUnlock.setVisibility(View.VISIBLE);
		}
	}
	
	private void showCareSensMall() {
		// Hands the shop page to whichever app handles ACTION_VIEW. If no app can handle it, the
		// exception is caught and nothing happens.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri
				.parse("http://shop.example/index.php"));
		try {
			startActivity(intent);
		} catch(ActivityNotFoundException e) {

		}
	}
}
