package air.SmartLog.android;

import air.SmartLog.android.database.DBProc;
import air.SmartLog.android.datatypes.GlucoseData;
import air.SmartLog.android.datatypes.NoticeData;
import air.SmartLog.android.ble.GlucoseBleService;
import air.SmartLog.android.dialog.DialogLocationConfirm;
import air.SmartLog.android.dialog.DialogNotice;
import air.SmartLog.android.more.AccessoryFragment;
import air.SmartLog.android.more.UserinfoFragment;
import air.SmartLog.android.nfc.ANFCCommand;
import air.SmartLog.android.util.SmartLogCloud;
import air.SmartLog.android.util.Util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.samsung.android.sdk.healthdata.HealthConnectionErrorResult;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.HealthPermissionManager;
import com.samsung.android.sdk.healthdata.HealthResultHolder;
import com.welsaza.library.nfc.service.SIC43xxActivity;
import com.welsaza.library.nfc.tech.chip.sic431x.SIC431x;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * 메인 화면: 네 개의 탭 (요약, 입력, 리포트, 더보기), 탭마다 자신의 화면 스택을 가진다.
 * 스택의 화면은 getSupportFragmentManager() 에 "tab<n>_<깊이>" 태그로 올라가고,
 * 백스택 항목의 이름은 그 화면이 덮은 화면의 태그이다.
 */
public class MainActivity extends SIC43xxActivity implements View.OnClickListener {

	/** 개발자 모드 (설정하는 곳 없음) */
	public static boolean _isDeveloperMode = false;

	private static final int[] TAB_IDS = { R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4 };

	private SmartlogApp mApp;
	private View mLayoutMenu;
	/** 탭별 화면 스택 (0: 탭의 첫 화면) */
	private final ArrayList<ArrayList<BaseContainerFragment>> mStacks = new ArrayList<ArrayList<BaseContainerFragment>>();
	/** 현재 탭 (0~3) */
	private int mTab = -1;
	/** 강조된 탭 버튼 */
	private HealthDataStore mSHealthStore;

	/** Samsung Health, 클라우드에서 들어온 기록: 보이는 화면을 다시 그린다 */
	private final BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			getCurrentFragment().Refresh();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 화면 스택은 탭마다 새로 만든다 (저장된 fragment 는 되살리지 않음)
		super.onCreate(null, NFC_IC.SIC431X);
		setContentView(R.layout.activity_main);

		mApp = (SmartlogApp) getApplication();
		mApp.setMainActivity(this);

		mLayoutMenu = findViewById(R.id.layout_menu);
		for (int id : TAB_IDS) {
			findViewById(id).setOnClickListener(this);
			mStacks.add(new ArrayList<BaseContainerFragment>());
		}
		setMenu(0);

		// 권한 안내 (확인할 때까지)
		if (!Util.getPreferenceBool(this, "permission_check", false)) {
			startActivity(new Intent(this, PermissionActivity.class));
		}

		// SmartLog 클라우드: 앱 인증 정보 (AgreementActivity 가 약관에 쓰는 값), 통신사 MCC
		Util.setPreference(this, "app_id", "apple00002");
		Util.setPreference(this, "app_secret", "ib2kajsdn8");
		String mccMnc = Util.getMccMnc(this);
		if (mccMnc.length() > 2) Util.setPreference(this, "mcc", mccMnc.substring(0, 3));
		// 자동 동기화와 IoT 측정기의 동기화
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(new Intent(this, SmartLogSyncService.class));
		} else {
			startService(new Intent(this, SmartLogSyncService.class));
		}
		// 새 공지사항과 지원 측정기 목록
		new Thread(new Runnable() {
			@Override
			public void run() {
				DBProc db = mApp.getDatabase();
				String appId = Util.getPreference(MainActivity.this, "app_id");
				String appSecret = Util.getPreference(MainActivity.this, "app_secret");
				db.insertNoticeList(SmartLogCloud.getNotice(MainActivity.this, appId, appSecret));
				db.insertSupportedDevice(SmartLogCloud.getDevice(MainActivity.this, appId, appSecret));
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showNotice();
					}
				});
			}
		}).start();

		IntentFilter refresh = new IntentFilter("air.SmartLog.android.share.Refresh");
		Util.registerReceiver(this, mRefreshReceiver, refresh);

		handleIntent(getIntent());
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mRefreshReceiver);
		super.onDestroy();
	}

	/** 블루투스 측정기 서비스는 화면이 떠 있는 동안 돈다 (측정기 등록 메시지도 받는다) */
	@Override
	public void onResume() {
		super.onResume();
		GlucoseBleService._isActivityForeground = true;
		startService(new Intent(this, GlucoseBleService.class));
	}

	@Override
	public void onPause() {
		GlucoseBleService._isActivityForeground = false;
		super.onPause();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent);
	}

	/** 다른 화면/알림이 보낸 요청 */
	private void handleIntent(Intent intent) {
		if ("android.intent.action.SETUP_USER".equals(intent.getAction())) {
			// 사용자 정보 설정: 더보기 탭의 사용자 정보 화면
			setMenu(3);
			switchContent(new UserinfoFragment());
		}
		if (intent.getStringExtra("msg") != null) {
			// 알림으로 받은 푸시 메시지 / 친구 요청
			Intent push = new Intent(this, PushDialogActivity.class);
			push.putExtra("isPushReqFriend", intent.getBooleanExtra("isPushReqFriend", false));
			push.putExtra("msg", intent.getStringExtra("msg"));
			push.putExtra("fid", intent.getStringExtra("fid"));
			intent.removeExtra("msg");
			startActivity(push);
		}
		if (Intent.ACTION_VIEW.equals(intent.getAction()) || Intent.ACTION_SEND.equals(intent.getAction())) {
			// 이 앱으로 연 CSV 파일 (SEND 는 EXTRA_STREAM 으로 온다): 기록으로 가져온다
			if (intent.getData() == null) intent.setData(intent.getParcelableExtra(Intent.EXTRA_STREAM));
			if (intent.getData() != null) {
				boolean imported = ImportCSV.importCSV(intent, mApp);
				Util.showToast(this, imported ? R.string.CheckListDataSavePopup_3 : R.string.DataSaveSuccessPopup_15);
				if (imported) getCurrentFragment().Refresh();
			}
		}
		if (intent.getBooleanExtra("refresh", false)) {
			intent.removeExtra("refresh");
			getCurrentFragment().Refresh();
		}
	}

	/** 읽지 않은 공지사항 ("다시 보지 않기" 까지 실행할 때마다) */
	private void showNotice() {
		ArrayList<NoticeData> notice = mApp.getDatabase().queryNotice(Locale.getDefault().getCountry(), Locale.getDefault().getLanguage(), false);
		if (isFinishing() || notice == null || notice.size() == 0) return;
		DialogNotice dialog = DialogNotice.newInstance(R.layout.dialog_notice);
		dialog.setOnFinishListener(new BaseDialog.OnDialogFinishListener() {
			@Override
			public void onDialogFinish(BaseDialog dialog, Object data) {
			}
		});
		dialog.show(getFragmentManager(), "notice");
	}

	/** NFC 측정기 다운로드: 시간을 맞추고 시리얼, 혈당을 읽어 케이블과 같이 저장하고 결과 화면을 연다 */
	@Override
	protected void onTagDetected() {
		SIC431x tag = (SIC431x) mNfc;
		ANFCCommand.onClear();
		int result = ANFCCommand.Anfc_doTimeSync(tag) ? 0 : -2;
		// 0: 측정기의 응답을 기다린다 (최대 2초)
		for (int wait = 0; result >= 0 && result < 4 && wait < 20; wait = (result == 0) ? wait + 1 : 0) {
			if (result == 0) SystemClock.sleep(100);
			result = ANFCCommand.Anfc_readData(mApp, tag);
		}
		if (result != 4) {
			Util.showToast(this, result == -3 ? R.string.ValidationWarningPopup_36 : R.string.MeterErrorMessage_09);
			return;
		}

		ArrayList<GlucoseData> saved = new ArrayList<GlucoseData>();
		if (ANFCCommand.getANFCList() != null) {
			DBProc db = mApp.getDatabase();
			SQLiteDatabase database = db.openDatabase();
			db.beginTransaction(database);
			for (GlucoseData data : ANFCCommand.getANFCList()) {
				if (db.insert(database, data) > 0) saved.add(data);
			}
			db.setTransactionSuccessful(database);
			db.endTransaction(database);
			db.closeDatabase(database);
		}
		Util.setPreference(this, "last_sync", System.currentTimeMillis() / 1000);
		// Samsung Health 에는 결과 화면에서 저장할 때 보낸다
		mApp.shareAndSyncList(saved, true, false);
		mApp.setDownloadDataList(saved, saved.isEmpty() ? null : saved.get(saved.size() - 1));
		startActivity(new Intent(this, DownloadResultActivity.class));
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < TAB_IDS.length; i++) {
			if (v.getId() == TAB_IDS[i]) setMenu(i);
		}
	}

	/** 현재 보이는 화면 */
	public BaseContainerFragment getCurrentFragment() {
		ArrayList<BaseContainerFragment> stack = mStacks.get(mTab);
		return stack.get(stack.size() - 1);
	}

	/** 탭의 첫 화면 */
	private BaseContainerFragment newTabFragment(int index) {
		switch (index) {
			case 0: return new SummaryFragment();
			case 1: return new InputFragment();
			case 2: return new ReportFragment();
			case 3: return new MoreFragment();
			default: return null;
		}
	}

	private String tag(int depth) {
		return "tab" + (mTab + 1) + "_" + depth;
	}

	/** 스택의 depth 번째 화면이 아직 올라가 있는지 (스스로 내려간 화면은 false) */
	private boolean isShowing(int depth) {
		return getSupportFragmentManager().findFragmentByTag(tag(depth)) == mStacks.get(mTab).get(depth);
	}

	/**
	 * index 번째 탭 (0부터) 을 보인다. 떠나는 탭의 화면들은 내려놓고 (스택은 보관), 들어가는 탭의 스택을 다시 올린다.
	 */
	public void setMenu(int index) {
		FragmentManager fm = getSupportFragmentManager();
		// 입력 탭은 들어올 때마다 새 기록 (InputFragment 는 data == null 을 새 입력으로 본다)
		if (index == 1 && index != mTab) mStacks.get(index).clear();
		if (mStacks.get(index).isEmpty()) {
			BaseContainerFragment root = newTabFragment(index);
			if (root == null) return;
			mStacks.get(index).add(root);
		}
		if (index != mTab) {
			if (mTab >= 0) {
				ArrayList<BaseContainerFragment> stack = mStacks.get(mTab);
				for (int i = stack.size() - 1; i > 0; i--) {
					if (!isShowing(i)) stack.remove(i);
				}
				while (fm.getBackStackEntryCount() > 0) fm.popBackStackImmediate();
				fm.beginTransaction().remove(stack.get(0)).commit();
			}
			mTab = index;
			ArrayList<BaseContainerFragment> stack = mStacks.get(index);
			fm.beginTransaction().add(R.id.contents_container, stack.get(0), tag(0)).commit();
			for (int i = 1; i < stack.size(); i++) {
				fm.beginTransaction().add(R.id.contents_container, stack.get(i), tag(i)).addToBackStack(tag(i - 1)).commit();
			}
			fm.executePendingTransactions();
		} else {
			getCurrentFragment().Refresh();
		}
		updateTab();
	}

	/** 현재 탭에 화면을 올린다 */
	public void switchContent(BaseContainerFragment fragment) {
		switchContent(fragment, true);
	}

	/**
	 * @param addToBackStack false 이면 현재 탭의 스택을 비우고 fragment 를 탭의 첫 화면으로 한다
	 */
	public void switchContent(BaseContainerFragment fragment, boolean addToBackStack) {
		FragmentManager fm = getSupportFragmentManager();
		ArrayList<BaseContainerFragment> stack = mStacks.get(mTab);
		if (!addToBackStack) {
			while (fm.getBackStackEntryCount() > 0) fm.popBackStackImmediate();
			fm.beginTransaction().remove(stack.get(0)).add(R.id.contents_container, fragment, tag(0)).commit();
			stack.clear();
		} else {
			fm.beginTransaction().add(R.id.contents_container, fragment, tag(stack.size())).addToBackStack(tag(stack.size() - 1)).commit();
		}
		stack.add(fragment);
		fm.executePendingTransactions();
	}

	/** 이전 화면으로 (탭의 첫 화면이면 그대로). 다시 보이는 화면은 Refresh() 된다 */
	public void backFragment() {
		FragmentManager fm = getSupportFragmentManager();
		ArrayList<BaseContainerFragment> stack = mStacks.get(mTab);
		if (stack.size() <= 1) return;
		do {
			fm.popBackStackImmediate();
			stack.remove(stack.size() - 1);
		} while (stack.size() > 1 && !isShowing(stack.size() - 1));
		updateTab();
		getCurrentFragment().Refresh();
	}

	/** 측정기 화면으로: 더보기 탭의 첫 화면 위에 측정기 화면(AccessoryFragment)을, 그 위에 fragment 를 올린다 */
	public void switchAccessoryList(BaseContainerFragment fragment) {
		setMenu(3);
		ArrayList<BaseContainerFragment> stack = mStacks.get(mTab);
		while (stack.size() > 1) backFragment();
		if (!(fragment instanceof AccessoryFragment)) switchContent(new AccessoryFragment());
		switchContent(fragment);
	}

	/** 탭 버튼을 현재 탭에 맞춘다 */
	public void updateTab() {
		updateTab(TAB_IDS[mTab]);
	}

	/** tabId 의 탭 버튼을 강조한다 (화면은 그대로) */
	public void updateTab(int tabId) {
		for (int id : TAB_IDS) {
			findViewById(id).setSelected(id == tabId);
		}
	}

	/** 하단 탭 메뉴 보이기/숨기기 (가로 화면의 그래프) */
	public void setMenuVisibility(int visibility) {
		mLayoutMenu.setVisibility(visibility);
	}

	/** 그래프 글자/선 크기 배율 (화면 밀도 × 글꼴 크기) */
	public double getFontScale() {
		return getResources().getDisplayMetrics().scaledDensity;
	}

	/** 위치 서비스가 꺼져 있으면 설정으로 안내하고 false */
	public boolean checkLocationEnable() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			return true;
		}
		DialogLocationConfirm dialog = DialogLocationConfirm.newInstance(getString(R.string.location_enable_msg));
		dialog.setOnFinishListener(new BaseDialog.OnDialogFinishListener() {
			@Override
			public void onDialogFinish(BaseDialog dialog, Object data) {
				if ("true".equals(data)) {
					startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				}
			}
		});
		dialog.show(getFragmentManager(), "dialog");
		return false;
	}

	/** Samsung Health 에 연결하고, 혈당 읽기/쓰기 권한을 (없으면 Samsung Health 에서) 받은 뒤 혈당 공유를 시작한다 */
	public void connectSHealth() {
		mSHealthStore = new HealthDataStore(this, new HealthDataStore.ConnectionListener() {
			@Override
			public void onConnected() {
				HealthPermissionManager pMgr = new HealthPermissionManager(mSHealthStore);
				Set<HealthPermissionManager.PermissionKey> pKeySet = new HashSet<HealthPermissionManager.PermissionKey>();
				pKeySet.add(new HealthPermissionManager.PermissionKey("com.samsung.health.blood_glucose", HealthPermissionManager.PermissionType.READ));
				pKeySet.add(new HealthPermissionManager.PermissionKey("com.samsung.health.blood_glucose", HealthPermissionManager.PermissionType.WRITE));
				if (pMgr.isPermissionAcquired(pKeySet).containsValue(false)) {
					pMgr.requestPermissions(pKeySet, MainActivity.this).setResultListener(new HealthResultHolder.ResultListener<HealthPermissionManager.PermissionResult>() {
						@Override
						public void onResult(HealthPermissionManager.PermissionResult result) {
							new ShareSHealthData(mSHealthStore, mApp).start();
						}
					});
				} else {
					new ShareSHealthData(mSHealthStore, mApp).start();
				}
			}

			@Override
			public void onConnectionFailed(HealthConnectionErrorResult error) {
				Util.log("Samsung Health connection failed");
			}

			@Override
			public void onDisconnected() {
			}
		});
		mSHealthStore.connectService();
	}

	@Override
	public void onBackPressed() {
		BaseContainerFragment top = getCurrentFragment();
		int depth = mStacks.get(mTab).size();
		top.onBackPressed();
		if (top != getCurrentFragment() || depth != mStacks.get(mTab).size()) return;
		if (depth > 1)
			backFragment();
		else if (mTab != 0)
			setMenu(0);
		else
			super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		getCurrentFragment().onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		getCurrentFragment().onActivityResult(requestCode, resultCode, data);
	}
}
