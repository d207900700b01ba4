/*
 * Shows the details of one accessory and runs its register, delete and disconnect actions.
 * newInstance packs the flags into the fragment arguments. onCreateView reads them and loads an
 * AccessoryData row from the local database: from the supported-device catalogue when the device
 * is unregistered, or from the registered devices otherwise. initView then picks one of three
 * layouts: IoT detail, IoT register or normal. onClick sends each button to another fragment, a
 * confirmation dialog or a database delete. The camera permission gates the QR scan, whose result
 * returns in onActivityResult, and a background task fetches how many other services are linked to
 * a registered IoT device.
 */
package air.SmartLog.android.more;

import air.SmartLog.android.BaseContainerFragment;
import air.SmartLog.android.BaseDialog;
import air.SmartLog.android.QRCodeActivity;
import air.SmartLog.android.R;
import air.SmartLog.android.database.DBProc;
import air.SmartLog.android.datatypes.AccessoryData;
import air.SmartLog.android.dialog.DialogConfirm;
import air.SmartLog.android.dialog.DialogMessage;
import air.SmartLog.android.util.SmartLogCloud;
import air.SmartLog.android.util.Util;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.client.android.IntentIntegrator;
import com.google.zxing.client.android.IntentResult;

import java.util.Locale;

public class AccessoryDetailFragment extends BaseContainerFragment implements View.OnClickListener {

	/**
	 * Kept as a field because the registered branch of initView picks between the stored product
	 * bitmap and the generic one.
	 */
	private ImageView _img_product;
	/**
	 * One button with two roles: Delete for a registered device, Register for an unregistered one
	 * with fewer than two connection methods.
	 */
	private Button _btn_register_delete;
	private Button _btn_disconnect_other_services;
	/**
	 * Set only in the IoT detail branch of initView; the background task writes the
	 * connected-services count into it, so that branch must run before the task finishes.
	 */
	private TextView _txtIotConnectedServicesCnt;
	private DBProc mDb;
	/**
	 * Picks both the query that loads _data and the layout branch in initView; stays false when
	 * the fragment has no arguments.
	 */
	private boolean _isRegistered = false;
	private String _type;
	private String _mcc;
	private String _serial_id;
	/**
	 * Loaded once in onCreateView and read by initView, Refresh, every click handler and the
	 * background task, all without a null check.
	 */
	private AccessoryData _data;
	/**
	 * Each disconnect click replaces this with a new dialog, so only the latest confirmation's
	 * listener is kept here.
	 */
	private DialogConfirm _dialogConfirm;
	/**
	 * Created on first success, then reused, so its back-navigation listener is attached only
	 * once.
	 */
	private DialogMessage _dialogUserDisconnectionSuccess;
	private DialogMessage _dialogOtherServicesDisconnectionSuccess;
	/**
	 * Created lazily on the first failed cloud unregister and shown again on later failures.
	 */
	private DialogMessage _dialogDisconnectionFail;

	/**
	 * Set only by the back button in this file; being static, it is shared by every instance and
	 * outlives this fragment.
	 */
	public static boolean _isBackFragment = false;

	/**
	 * The argument keys here must match the keys read back in onCreateView.
	 */
	public static final AccessoryDetailFragment newInstance(boolean isRegistered, String serial_id, String type, String mcc) {
		AccessoryDetailFragment fragment = new AccessoryDetailFragment();
		Bundle args = new Bundle();
		args.putBoolean("isRegistered", isRegistered);
		args.putString("serial_id", serial_id);
		args.putString("type", type);
		args.putString("mcc", mcc);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LinearLayout v = (LinearLayout) inflater.inflate(R.layout.fragment_more_accessory_detail, container, false);
		// Returning true consumes every touch on the root layout, so touches do not reach views
		// behind this fragment.
		v.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}

		});

		// Without arguments the fields keep their defaults: unregistered, with null serial, type
		// and mcc passed to the catalogue query.
		if (getArguments() != null) {
			_isRegistered = getArguments().getBoolean("isRegistered");
			_serial_id = getArguments().getString("serial_id");
			_type = getArguments().getString("type");
			_mcc = getArguments().getString("mcc");
		}

		mDb = mApp.getDatabase();
		// An unregistered device is looked up by serial, type and mcc, while a registered device
		// is looked up by serial alone.
		if (!_isRegistered) {
			_data = mDb.querySupportedDevice(_serial_id, _type, _mcc);
		} else {
			_data = mDb.queryRegisteredDevice(_serial_id);
		}

		// Any exception thrown while binding is swallowed, and the partly bound view is still
		// returned.
		try {
			initView(v);
		} catch (Exception e) {
			e.getMessage();
		}

		return v;
	}

	@Override
	protected void Refresh() {
		super.Refresh();
		// Only a registered IoT device has a connected-services count to re-fetch; every other
		// case stops after the base refresh.
		if(!_isRegistered || _data._is_iot != 1)
		{
			return;
		}
		new GetIoTConnectedServicesCntTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Binds the header and maker texts, then shows exactly one of the three layouts, depending on
	 * the registration flag and the IoT flag.
	 */
	private void initView(LinearLayout v) {
		v.findViewById(R.id.btn_back).setOnClickListener(this);
		((TextView) v.findViewById(R.id.btn_back))
				.setText(_data._product_name == null ? getString(R.string.unknown_device) : _data._product_name);

		((TextView) v.findViewById(R.id.txt_product_name))
				.setText(_data._product_name == null ? getString(R.string.unknown_device) : _data._product_name);

		((TextView) v.findViewById(R.id.txt_maker)).setText(_data._maker);

		((TextView) v.findViewById(R.id.txt_maker_site)).setText(_data._maker_site);

		_img_product = (ImageView) v.findViewById(R.id.img_product);

		_btn_register_delete = (Button) v.findViewById(R.id.btn_register_delete);
		_btn_register_delete.setOnClickListener(this);

		// 既等録の装置
		if (_isRegistered) {

			// A registered IoT device shows only the detail layout, and the early return skips all
			// of the normal-layout setup below.
			if(_data._is_iot == 1)
			{
				_txtIotConnectedServicesCnt = (TextView) v.findViewById(R.id.txt_connected_other_services_cnt);

				v.findViewById(R.id.layout_iot_detail).setVisibility(View.VISIBLE);
				v.findViewById(R.id.layout_normal).setVisibility(View.GONE);
				v.findViewById(R.id.layout_iot_register).setVisibility(View.GONE);

				v.findViewById(R.id.btn_disconnect_all).setOnClickListener(this);
				v.findViewById(R.id.btn_disconnect_current_user).setOnClickListener(this);
				v.findViewById(R.id.btn_diconnect_other_services).setOnClickListener(this);


				// Stored because both the logged-out branch below and the background task change
				// this button's enabled state and colour.
				_btn_disconnect_other_services = (Button)v.findViewById(R.id.btn_diconnect_other_services);

				((TextView)v.findViewById(R.id.txt_serial_iot_detail)).setText(_data._serial);

				// A non-empty stored access token counts as logged in; the label shows "--" until
				// the task replaces it with the fetched count.
				if(Util.getPreference(getActivity(), "access_token").length() > 0)
				{
					_txtIotConnectedServicesCnt.setText(mActivity.getString(R.string.connected_other_services, "--"));
					new GetIoTConnectedServicesCntTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}else
				{
					// ログインしていない場合は他サービスとの接続解除はできない
					_btn_disconnect_other_services.setEnabled(false);
					_btn_disconnect_other_services.setBackgroundColor(mActivity.getResources().getColor(R.color.pinkish_grey_two));
					_txtIotConnectedServicesCnt.setText(mActivity.getString(R.string.connected_other_services, String.valueOf(0)));
				}


				return;
			}

			// A registered non-IoT device shows its serial and hides the connection-method row.
			v.findViewById(R.id.layout_iot_detail).setVisibility(View.GONE);
			v.findViewById(R.id.layout_normal).setVisibility(View.VISIBLE);
			v.findViewById(R.id.layout_iot_register).setVisibility(View.GONE);

			v.findViewById(R.id.txt_serial).setVisibility(View.VISIBLE);
			((TextView) v.findViewById(R.id.txt_serial)).setText(_data._serial);
			v.findViewById(R.id.layout_communication).setVisibility(View.GONE);

			_btn_register_delete.setText(getString(R.string.delete));
			_btn_register_delete.setBackground(getResources().getDrawable(R.drawable.btn_delete_red));

			// With no stored product id, the generic image is shown, the maker lines are hidden,
			// and a select-device button opens the accessory list for this type and serial.
			if (_data._product_id == null) {
				_img_product.setImageBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.product_img_device)).getBitmap());
				v.findViewById(R.id.txt_maker).setVisibility(View.GONE);
				v.findViewById(R.id.txt_maker_site).setVisibility(View.GONE);
				v.findViewById(R.id.btn_select_device).setVisibility(View.VISIBLE);
				v.findViewById(R.id.btn_select_device).setOnClickListener(this);
			} else {
				_img_product.setImageBitmap(_data._product_img);
				v.findViewById(R.id.txt_maker).setVisibility(View.VISIBLE);
				v.findViewById(R.id.txt_maker_site).setVisibility(View.VISIBLE);
				v.findViewById(R.id.btn_select_device).setVisibility(View.GONE);
			}

		}
		// 未等録の装置
		else {
			// IoTデバイスの場合
			if(_data._is_iot == 1)
			{
				// For an unregistered IoT device, only the register and QR-activation buttons are
				// wired, and the early return skips the method setup.
				v.findViewById(R.id.layout_iot_register).setVisibility(View.VISIBLE);
				v.findViewById(R.id.layout_normal).setVisibility(View.GONE);
				v.findViewById(R.id.layout_iot_detail).setVisibility(View.GONE);


				v.findViewById(R.id.btn_register).setOnClickListener(this);
				v.findViewById(R.id.btn_activate_with_qrcode).setOnClickListener(this);

				return;
			}


			v.findViewById(R.id.layout_iot_register).setVisibility(View.GONE);
			v.findViewById(R.id.layout_normal).setVisibility(View.VISIBLE);
			v.findViewById(R.id.layout_iot_detail).setVisibility(View.GONE);


			// Uses the generic device bitmap whenever the catalogue row carries no image.
			_img_product.setImageBitmap((
					_data._product_img == null ?
							((BitmapDrawable) getResources().getDrawable(R.drawable.product_img_device)).getBitmap() :
							_data._product_img));
			v.findViewById(R.id.btn_select_device).setVisibility(View.GONE);

			v.findViewById(R.id.btn_register_ble).setOnClickListener(this);
			v.findViewById(R.id.btn_register_nfc).setOnClickListener(this);
			v.findViewById(R.id.btn_register_cable).setOnClickListener(this);

			v.findViewById(R.id.txt_serial).setVisibility(View.GONE);
			v.findViewById(R.id.layout_communication).setVisibility(View.VISIBLE);

			// Counts the supported connection methods. With ble=1, nfc=1 and cable=0 the count is
			// 2, so the shared register button hides and the user picks a method button. With all
			// three set, each method button gets weight 3.3, giving equal thirds. With 0 or 1, the
			// shared button shows as Register.
			int widget_count = 0;
			if (_data._is_ble == 1) {
				v.findViewById(R.id.btn_register_ble).setVisibility(View.VISIBLE);
				v.findViewById(R.id.img_ble).setVisibility(View.VISIBLE);
				widget_count++;
			} else {
				v.findViewById(R.id.btn_register_ble).setVisibility(View.GONE);
				v.findViewById(R.id.img_ble).setVisibility(View.GONE);
			}
			if (_data._is_nfc == 1) {
				v.findViewById(R.id.btn_register_nfc).setVisibility(View.VISIBLE);
				v.findViewById(R.id.img_nfc).setVisibility(View.VISIBLE);
				widget_count++;
			} else {
				v.findViewById(R.id.btn_register_nfc).setVisibility(View.GONE);
				v.findViewById(R.id.img_nfc).setVisibility(View.GONE);
			}
			if (_data._is_cable == 1) {
				v.findViewById(R.id.btn_register_cable).setVisibility(View.VISIBLE);
				v.findViewById(R.id.img_cable).setVisibility(View.VISIBLE);
				widget_count++;
			} else {
				v.findViewById(R.id.btn_register_cable).setVisibility(View.GONE);
				v.findViewById(R.id.img_cable).setVisibility(View.GONE);
			}
			if (widget_count >= 2) {
				_btn_register_delete.setVisibility(View.GONE);
				// 3個の場合
				if (widget_count >= 3) {
					((android.widget.LinearLayout.LayoutParams)v.findViewById(R.id.btn_register_cable).getLayoutParams()).weight = 3.3f;
					((android.widget.LinearLayout.LayoutParams)v.findViewById(R.id.btn_register_nfc).getLayoutParams()).weight = 3.3f;
					((android.widget.LinearLayout.LayoutParams)v.findViewById(R.id.btn_register_ble).getLayoutParams()).weight = 3.3f;
					v.refreshDrawableState();
				}
			} else {
				_btn_register_delete.setVisibility(View.VISIBLE);
				_btn_register_delete.setText(getString(R.string.register));
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Stays empty unless one of the BLE branches below maps _ble_type to a guide name.
		String type = "";

		switch (v.getId()) {
		case R.id.btn_back:
			_isBackFragment = true;
			backFragment();
			break;

		case R.id.btn_select_device:
			switchFragment(AccessoryListFragment.newInstance(_data._type, _data._serial));
			break;

		// SKT接続契約に同意するまで登録しない
		case R.id.btn_register:
			// Registration is refused until the service agreement stored under this key is
			// accepted for the current locale's country and language.
			if(!mDb.isServiceAgreementAgreed(Locale.getDefault().getCountry(), Locale.getDefault().getLanguage(), "skt")) {
				Util.showToast(mApp, mApp.getString(R.string.required_skt_agreement_msg));
				return;
			}

			// ログインしているかないかで判断する
			if(Util.getPreference(getActivity(), "access_token").length() > 0)
			{
				// When logged in, registration goes straight to meter verification with mode 0.
				switchFragment(VerifyIoTMeterFragment.newInstance(0));
			}else
			{
				// When logged out, the user goes to the cloud agreement screen if any agreement
				// rows exist under the "sync" key for this locale, and to the login screen
				// otherwise.
				if(mDb.queryAgreement(Locale.getDefault().getCountry(), Locale.getDefault().getLanguage(), "sync").size() > 0)
				{
					switchFragment(SmartLogCloudAgreeFragment.newInstance(true, false));
				}else
				{
					switchFragment(SmartLogLoginFragment.newInstance(false));
				}
			}
			break;

		// SKT接続契約に同意するまで登録(QRコード読取)しない
		case R.id.btn_activate_with_qrcode:
			// The same agreement gate as plain registration applies before the camera is used.
			if(!mDb.isServiceAgreementAgreed(Locale.getDefault().getCountry(), Locale.getDefault().getLanguage(), "skt")) {
				Util.showToast(mApp, mApp.getString(R.string.required_skt_agreement_msg));
				return;
			}

			// A false return means a permission request is now pending, and the scan then starts
			// from onRequestPermissionsResult instead.
			if(checkAndRequestPermission(Manifest.permission.CAMERA))
			{
				startQRCodeActivity();
			}

			break;

		// 接続解除：全て
		case R.id.btn_disconnect_all:
			// After confirmation, the serial is saved in preferences and meter verification starts
			// with mode 2. Only the string "true" counts as confirmation, so any other dialog
			// result does nothing.
			if(Util.getPreference(getActivity(), "access_token").length() > 0)
			{
				_dialogConfirm = DialogConfirm.newInstance(mActivity.getString(R.string.confirm_disconnect_all_connections));
				_dialogConfirm.setOnFinishListener(new BaseDialog.OnDialogFinishListener() {
					@Override
					public void onDialogFinish(BaseDialog dialog, Object result) {
						if("true".equals((String)result))
						{
							// SharedPreferencesに保存するのはIoTシリアル番号が必要
							Util.setPreference(mActivity, "iot_device_serial_number", _data._serial);
							switchFragment(VerifyIoTMeterFragment.newInstance(2));
						}
					}
				});
				_dialogConfirm.show(mActivity.getFragmentManager(), "dialog");
			}else
			{
				// ログインしない場合ログインへ行く
				switchFragment(SmartLogLoginFragment.newInstance(true));
			}

			break;
		// 接続解除：該当ユーザ
		case R.id.btn_disconnect_current_user:
			if(Util.getPreference(getActivity(), "access_token").length() > 0)
			{
				_dialogConfirm = DialogConfirm.newInstance(mActivity.getString(R.string.confirm_disconnect_current_user));
				_dialogConfirm.setOnFinishListener(new BaseDialog.OnDialogFinishListener() {
					@Override
					public void onDialogFinish(BaseDialog dialog, Object result) {
						// On confirmation, the cloud unregister runs directly inside the dialog
						// callback. On success the local row is deleted, a broadcast is sent if no
						// registered IoT device remains, and the success dialog is shown. On
						// failure only the failure dialog is shown.
						if("true".equals((String)result))
						{
							// 解除できた場合
							if(SmartLogCloud.unRegisterIoTDevice(mActivity, _data._serial))
							{
								// 該当ユーザとIoTデバイスとの接続が解除できた場合、ローカルDBから該当デバイスを削除
								mDb.deleteDevice(_serial_id);
								// 登録しているセンサーが一つもない場合
								if(!mDb.hasRegisteredIoTDevice())
								{
									// 登録IoTデバイスが無いことを通知
									Intent i = new Intent("air.SmartLog.android.INTENT_IOT_DEVICE_UNEXIST");
									mActivity.sendBroadcast(i);
								}
								if(_dialogUserDisconnectionSuccess == null)
								{
									_dialogUserDisconnectionSuccess = DialogMessage.newInstance(mActivity.getString(R.string.disconnect_current_user_success), true);
									_dialogUserDisconnectionSuccess.setOnFinishListener(new BaseDialog.OnDialogFinishListener() {
										@Override
										public void onDialogFinish(BaseDialog dialog, Object result) {
											// Leaves this screen only after the user closes the
											// success message, since the device row is gone by
											// then.
											backFragment();
										}
									});
								}
								_dialogUserDisconnectionSuccess.show(mActivity.getFragmentManager(), "dialog");
							}else {
								// 解除できなかった場合
								if(_dialogDisconnectionFail == null)
								{
									_dialogDisconnectionFail = DialogMessage.newInstance(mActivity.getString(R.string.disconnection_fail), false);
								}
								_dialogDisconnectionFail.show(mActivity.getFragmentManager(), "dialog");
							}
						}
					}
				});
				_dialogConfirm.show(mActivity.getFragmentManager(), "dialog");
			}else
			{
				// ログインしない場合ログインへ行く
				switchFragment(SmartLogLoginFragment.newInstance(true));
			}

			break;
		// 接続解除：他サービス
		case R.id.btn_diconnect_other_services:
			// Same flow as disconnect-all, but meter verification starts with mode 1.
			if(Util.getPreference(getActivity(), "access_token").length() > 0)
			{
				_dialogConfirm = DialogConfirm.newInstance(mActivity.getString(R.string.confirm_disconnect_other_services));
				_dialogConfirm.setOnFinishListener(new BaseDialog.OnDialogFinishListener() {
					@Override
					public void onDialogFinish(BaseDialog dialog, Object result) {
						if("true".equals((String)result))
						{
							// SharedPreferencesに保存するのはIoTシリアル番号が必要
							Util.setPreference(mActivity, "iot_device_serial_number", _data._serial);
							switchFragment(VerifyIoTMeterFragment.newInstance(1));
						}
					}
				});
				_dialogConfirm.show(mActivity.getFragmentManager(), "dialog");
			}else
			{
				// ログインしない場合ログインへ行く
				switchFragment(SmartLogLoginFragment.newInstance(true));
			}

			break;

		case R.id.btn_register_ble:
			// Maps _ble_type to a guide name, so 5 gives ble_new, 6 ble_numeric_normal, 7
			// ble_numeric_side, 8 ble_new_type_2_side, and any other value plain ble. The same
			// mapping is repeated in the register branch below, so keep the two in step.
			if (_data._ble_type == 5) {
				type = "ble_new";
			} else if (_data._ble_type == 6) {
				type = "ble_numeric_normal";
			} else if (_data._ble_type == 7) {
				type = "ble_numeric_side";
			} else if (_data._ble_type == 8) {
				type = "ble_new_type_2_side";
			} else {
				type = "ble";
			}

			// ID＆名前を設定
			mApp.setProductSerialPrefix(_data._serial);
			// ConnectHelpFragment receives only the type string, so the product name, id and
			// serial prefix travel through the application object and must be set before the
			// switch.
			mApp.setProductName(_data._product_name);
			mApp.setProductID(_data._product_id);

			// 接続方法の選択に移動
			switchFragment(ConnectHelpFragment.newInstance(type));

			break;

		case R.id.btn_register_nfc:
			// ID＆名前を設定
			mApp.setProductSerialPrefix(_data._serial);
			// Same product hand-off as the BLE button, with the fixed nfc guide.
			mApp.setProductName(_data._product_name);
			mApp.setProductID(_data._product_id);

			// 接続方法の選択に移動
			switchFragment(ConnectHelpFragment.newInstance("nfc"));
			break;

		case R.id.btn_register_cable:
			// ID＆名前を設定
			mApp.setProductSerialPrefix(_data._serial);
			// Same product hand-off, with the fixed cable guide.
			mApp.setProductName(_data._product_name);
			mApp.setProductID(_data._product_id);

			// 接続方法の選択に移動
			switchFragment(ConnectHelpFragment.newInstance("cable"));
			break;

		case R.id.btn_register_delete:
			// The confirmation text differs depending on whether the device has a stored address.
			if (_isRegistered) {
				DialogConfirm alert = DialogConfirm.newInstance(
						getString((_data._address != null ? R.string.ask_ble_device_delete : R.string.ask_device_delete)));
				alert.setOnFinishListener(new BaseDialog.OnDialogFinishListener() {
					@Override
					public void onDialogFinish(BaseDialog dialog, Object result) {
						if ("true".equals((String) result)) {
							// deleteDevice returns a row count, and zero is treated as failure. On
							// success the unpair broadcast carries the device address, which may
							// be null for a device that has none.
							if (mDb.deleteDevice(_serial_id) > 0) {
								Util.showToast(mActivity, R.string.delete_success);
								backFragment();

								Intent i = new Intent("air.SmartLog.android.INTENT_UNPAIR_DEVICE");
								i.putExtra("air.SmartLog.android.ble.BLE_EXTRA_DATA", _data._address);
								mActivity.sendBroadcast(i);
							} else {
								Util.showToast(mActivity, R.string.delete_fail);
							}
						}
					}
				});
				alert.show(mActivity.getFragmentManager(), "dialog");
			} else {
				// 機種を一括登録するための情報
				mApp.setProductName(_data._product_name);
				// For an unregistered device, initView shows this button only when fewer than two
				// of the three connection flags are set, so normally at most one of the switches
				// below runs.
				mApp.setProductID(_data._product_id);
				mApp.setProductSerialPrefix(_data._serial);
				if (_data._is_ble == 1) {
					// BLE Link(現時点では血圧計のみに対応)
					if (_data._type.equals("bp")) {
						// only support A&D and Omron
						if (_data._maker.contains("A&D")) {
							// Blood-pressure devices with BLE use one of two BLE guides, chosen by
							// a text match on the maker string, which must be non-null here.
							switchFragment(ConnectHelpFragment.newInstance("ble_and"));
						} else {
							switchFragment(ConnectHelpFragment.newInstance("ble_omron"));
						}
					} else {
						if (_data._ble_type == 5) {
							type = "ble_new";
						} else if (_data._ble_type == 6) {
							type = "ble_numeric_normal";
						} else if (_data._ble_type == 7) {
							type = "ble_numeric_side";
						} else if (_data._ble_type == 8) {
							type = "ble_new_type_2_side";
						} else {
							type = "ble";
						}
						// BLE(IEEE)
						switchFragment(ConnectHelpFragment.newInstance(type));
					}
				}
				// NFC registration opens the NFC guide with the same product hand-off set just
				// above.
				if (_data._is_nfc == 1) {
					// NFC
					switchFragment(ConnectHelpFragment.newInstance("nfc"));
				}
				// Cable registration opens the cable guide in the same way.
				if (_data._is_cable == 1) {
					// 直等
					switchFragment(ConnectHelpFragment.newInstance("cable"));
				}
			}
			break;

		default:
			break;
		}
	}

	private void startQRCodeActivity() {
		// Sets up the scanner with the app's own capture activity, QR formats only, no beep and
		// the scanned image kept; the result returns through onActivityResult.
		IntentIntegrator scanIntegrator = new IntentIntegrator(mActivity);
		scanIntegrator.setCaptureActivity(QRCodeActivity.class);

		//読み取るコードの種類
		scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);

		// コード読み取りの音を無効にするか
		scanIntegrator.setBeepEnabled(false);

		// 読み取ったバーコード画像を表示するか
		scanIntegrator.setBarcodeImageEnabled(true);

		// 読み取り開始
		scanIntegrator.initiateScan();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// parseActivityResult yields null for unrelated request codes, and a cancelled scan has
		// null contents, so neither case leads anywhere. A non-empty code starts activation with
		// mode 1; an empty one uses mode 2.
		IntentResult scan = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		// QRコードは機器の認証番号: 開通の結果から登録(VerifyIoTMeterFragment)へ
		if (scan != null && scan.getContents() != null) {
			Util.setPreference(mActivity, "iot_verification_number", scan.getContents());
			switchFragment(ActivateIoTMeterFragment.newInstance(scan.getContents().length() > 0 ? 1 : 2));
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request code 1 matches the code used in checkAndRequestPermission.
		if(requestCode == 1)
		{
			// If the first result is granted, the scan starts. A denial with no rationale to show
			// means further prompts are suppressed, so a dialog offers the app settings page. Any
			// other denial gets a toast.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// パーミションを許可した場合
				startQRCodeActivity();
			} else if (permissions.length > 0) {
				// パーミションを拒否した場合、"今後このダイアログを表示しない" をチェックされたか
				if (!shouldShowRequestPermissionRationale(permissions[0]))
				{
					// 設定画面から許可できるようにする
					new AlertDialog.Builder(mActivity).setTitle(mActivity.getApplicationContext().getString(R.string.permission_required))
							.setMessage(mActivity.getString(R.string.forcefully_denied_permission_msg, mActivity.getString(R.string.activate_with_qrcode), mActivity.getString(R.string.camera)))
							.setPositiveButton(mActivity.getApplicationContext().getString(R.string.settings), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
									i.setData(Uri.parse("package:" + mActivity.getPackageName()));
									mActivity.startActivity(i);
								}
							})
							.setNegativeButton(mActivity.getApplicationContext().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							})
							.setCancelable(false)
							.create().show();
				} else
					{
					// 単純なパーミション「許可」の要求で拒否された場合
					Util.showToast(mActivity.getApplicationContext(), mActivity.getString(R.string.allow_permission_required, mActivity.getString(R.string.activate_with_qrcode), mActivity.getString(R.string.camera)));
                }
			}
		}
	}

	/**
	 * 権限を確認および権限のリクエスト
	 **/
	public boolean checkAndRequestPermission(String permission) {
		// Both branches send the same request with code 1. The method returns false whenever the
		// permission is not yet granted, so callers must wait for onRequestPermissionsResult.
		if (PermissionChecker.checkSelfPermission(mActivity.getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED)
		{
			// そのままで、一回拒否くされたのか、一発で許可されなかった権限
			if (shouldShowRequestPermissionRationale(permission)) {
				// rationaleを説明
				ActivityCompat.requestPermissions(mActivity, new String[] { permission }, 1);
			}
			// その権限は初めてのリクエストの場合
			else {
				ActivityCompat.requestPermissions(mActivity, new String[] { permission }, 1);
			}

			return false;
		} else {
			// 許可済み
			return true;
		}
	}


	/**
	 * Fetches the connected-services count off the main thread, then shows it. Started only for a
	 * registered IoT device, which is the same case where initView sets the button and label
	 * fields it uses.
	 */
	class GetIoTConnectedServicesCntTask extends AsyncTask<String, String, Integer>
	{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... arg0) {
			// Queries the cloud by the device serial, the same value stored for the disconnect
			// flows.
			return SmartLogCloud.getIoTConnectedServicesCnt(mActivity, _data._serial);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			// A result of 0 or less disables the other-services button with grey; a result of 2
			// enables it with blue, and the label shows "2".
			if(result <= 0)
			{
				// 0の場合は他のサービス接続解除ができない
				_btn_disconnect_other_services.setEnabled(false);
				_btn_disconnect_other_services.setBackgroundColor(mActivity.getResources().getColor(R.color.pinkish_grey_two));

			}else
			{
				_btn_disconnect_other_services.setEnabled(true);
				_btn_disconnect_other_services.setBackgroundColor(mActivity.getResources().getColor(R.color.clear_blue));
			}
			_txtIotConnectedServicesCnt.setText(mActivity.getString(R.string.connected_other_services, String.valueOf(result)));
		}
	}
}
