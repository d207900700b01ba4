/*
 * Shows a step-by-step guide for connecting a meter, with the layout picked by the "type"
 * argument: cable, nfc, or one of several ble variants. initView shows one connect container and
 * binds that guide's pages into mLayoutPage. Page buttons, flings, the register button and the
 * type buttons then move between pages by changing visibility. On a final page the register button
 * runs a chain of checks: KitKat or newer, Bluetooth on, location enabled, fine-location
 * permission and the Bluetooth permission from Util. It then opens a scanner dialog filtered by a
 * fixed service UUID. Permission results resume the scan, while refusing Bluetooth or NFC leaves
 * the screen.
 */
package air.SmartLog.android.more;

import air.SmartLog.android.BaseContainerFragment;
import air.SmartLog.android.BaseDialog;
import air.SmartLog.android.R;
import air.SmartLog.android.ble.scanner.ScannerFragment;
import air.SmartLog.android.datatypes.UNIT;
import air.SmartLog.android.dialog.DialogYesNo;
import air.SmartLog.android.util.Const;
import air.SmartLog.android.util.Util;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.UUID;

public class ConnectHelpFragment extends BaseContainerFragment implements View.OnClickListener
{
	/**
	 * Turns horizontal flings into switches between the first two guide pages, using the
	 * density-scaled thresholds below.
	 */
	private GestureDetector mGD;
	private FrameLayout mGuideLayout;
	private LinearLayout mGuideLine;
	/**
	 * Page indicator buttons; the selected one marks whether page slot 0 or 1 is showing.
	 */
	private ImageButton[] mBtnPage = new ImageButton[2];
	/**
	 * Only the container that matches mConnectType is made visible; slot 4 is filled here but no
	 * type branch selects it.
	 */
	private View[] mLayoutConnect = new FrameLayout[10];
	/**
	 * Pages of the active guide. Cable, ble and the two-page ble variants fill slots 0 and 1,
	 * ble_new fills 0 to 3, ble_new_type_2_side fills 0 to 4, and nfc fills none, so unused slots
	 * stay null.
	 */
	private LinearLayout[] mLayoutPage = new LinearLayout[5];
	private Button mBtnRegister;
	/**
	 * Compared against fixed literals in initView and onClick; contains("ble") is also used to
	 * relabel the register button for every ble variant.
	 */
	private String mConnectType;

	/**
	 * Static, so shared by all instances, and recomputed from screen density on each onCreateView.
	 */
	private static int REL_SWIPE_MIN_DISTANCE;
	private static int REL_SWIPE_MAX_OFF_PATH;
	private static int REL_SWIPE_THRESHOLD_VELOCITY;

	private ScannerFragment mDeviceScanningDialog;
	/**
	 * onActivityResult checks only the result code, not this request code.
	 */
	private static final int REQUEST_ENABLE_BT = 2;

	/**
	 * Bound only for ble_new_type_2_side and shown when type 2 is chosen.
	 */
	private ImageView mImageLine;

	private Button mBtnType1;
	private Button mBtnType2;
	private Button mBtnTypeBt;
	/**
	 * Holds the type buttons; hidden at start and shown when register is pressed on page 0 of the
	 * ble_new variants.
	 */
	private LinearLayout mBtTypeLayout;

	/**
	 * Stores the type in the arguments bundle under "type", and onCreate reads it back from there,
	 * so it stays with the fragment when the fragment is recreated.
	 */
	public static final ConnectHelpFragment newInstance(String type)
	{
		ConnectHelpFragment fragment = new ConnectHelpFragment();
		Bundle bundle = new Bundle();
		bundle.putString("type", type);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without arguments mConnectType stays null, so initView matches no branch and binds no
		// pages.
		if (getArguments() != null)
		{
			mConnectType = getArguments().getString("type");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
	{
		LinearLayout mLayout = (LinearLayout) inflater.inflate(R.layout.fragment_more_connect_help, parent, false);
		// Consumes every touch on the root so that touches on empty areas are not passed on to the
		// views behind it.
		mLayout.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});

		Resources r = getResources();
		DisplayMetrics metrics = r.getDisplayMetrics();
		// Converts dp to px as dp × densityDpi / 160, and the + 0.5 rounds the result. At 480 dpi
		// this gives 120 → 360 px, 250 → 750 px and 200 → 600 px.
		REL_SWIPE_MIN_DISTANCE = (int) (120.0f * metrics.densityDpi / 160.0f + 0.5);
		REL_SWIPE_MAX_OFF_PATH = (int) (250.0f * metrics.densityDpi / 160.0f + 0.5);
		REL_SWIPE_THRESHOLD_VELOCITY = (int) (200.0f * metrics.densityDpi / 160.0f + 0.5);

		initView(mLayout);
		return mLayout;
	}

	@Override
	public void onDestroyView()
	{
		// Clears the flag set on page 3 of ble_new_type_2_side and the product fields held on the
		// app object. The scanner is dismissed before the view is torn down.
		Util.setPreference(mActivity, "use_popup_n_plus_bt", false);
		mApp.setProductID(null);
		mApp.setProductSerialPrefix(null);
		hideDeviceScanningDialog();
		super.onDestroyView();
	}

	private void initView(LinearLayout mLayout)
	{
		mGD = new GestureDetector(this.getActivity(), new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				try
				{
					// Rejects a fling whose vertical travel exceeds the minimum distance. The
					// max-off-path value is not used for this check.
					if (Math.abs(e1.getY() - e2.getY()) > REL_SWIPE_MIN_DISTANCE)
					{
						return false;
					}
					// A right-to-left fling moves only from page 0 to page 1, and a left-to-right
					// fling always shows page 0. Both touch only slots 0 and 1, whatever guide is
					// showing.
					if (e1.getX() - e2.getX() > REL_SWIPE_MIN_DISTANCE && Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY)
					{
						if (mBtnPage[0].isSelected())
						{
							mLayoutPage[1].setVisibility(View.VISIBLE);
							mLayoutPage[0].setVisibility(View.GONE);
							mBtnPage[0].setSelected(false);
							mBtnPage[1].setSelected(true);
						}
						Util.log("Right to Left");
					}
					else if (e2.getX() - e1.getX() > REL_SWIPE_MIN_DISTANCE && Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY)
					{
						mLayoutPage[0].setVisibility(View.VISIBLE);
						mLayoutPage[1].setVisibility(View.GONE);
						mBtnPage[0].setSelected(true);
						mBtnPage[1].setSelected(false);
						Util.log("Left to Right");
					}
				}
				catch (Exception e)
				{
					// nothing
				}
				// Any exception in the checks above, such as a null page slot for nfc, is
				// swallowed, and the default fling result is returned.
				return super.onFling(e1, e2, velocityX, velocityY);
			}

			@Override
			public boolean onDown(MotionEvent e)
			{
				// Returning true from onDown lets GestureDetector keep tracking the gesture;
				// without it onFling would not be delivered.
				return true;
			}
		});

		mGuideLayout = (FrameLayout) mLayout.findViewById(R.id.layout_guide);
		mGuideLine = (LinearLayout) mLayout.findViewById(R.id.layout_guide_line);

		mBtnRegister = (Button) mLayout.findViewById(R.id.btn_register);
		mBtnRegister.setOnClickListener(this);

		//bluetooth
		mBtnTypeBt = (Button) mLayout.findViewById(R.id.btn_typeBt);
		mBtnTypeBt.setOnClickListener(this);

		//ler type 1
		mBtnType1 = (Button) mLayout.findViewById(R.id.btn_type1);
		mBtnType1.setOnClickListener(this);

		//ler type 2
		mBtnType2 = (Button) mLayout.findViewById(R.id.btn_type2);
		mBtnType2.setOnClickListener(this);

		//back button
		mLayout.findViewById(R.id.btn_back).setOnClickListener(this);

		mBtnPage[0] = (ImageButton) mLayout.findViewById(R.id.btn_page01);
		mBtnPage[1] = (ImageButton) mLayout.findViewById(R.id.btn_page02);
		mBtnPage[0].setOnClickListener(this);
		mBtnPage[1].setOnClickListener(this);

		// Page 0 starts as the selected indicator, to match the first page shown.
		mBtnPage[0].setSelected(true);

		mLayoutConnect[0] = mLayout.findViewById(R.id.connect_cable);
		mLayoutConnect[1] = mLayout.findViewById(R.id.connect_bt);
		mLayoutConnect[2] = mLayout.findViewById(R.id.connect_nfc);
		mLayoutConnect[3] = mLayout.findViewById(R.id.connect_bt_omron);
		mLayoutConnect[4] = mLayout.findViewById(R.id.connect_bt_uc);
		mLayoutConnect[5] = mLayout.findViewById(R.id.connect_bt_and);
		mLayoutConnect[6] = mLayout.findViewById(R.id.connect_bt_new);
		mLayoutConnect[7] = mLayout.findViewById(R.id.connect_bt_numeric_normal);
		mLayoutConnect[8] = mLayout.findViewById(R.id.connect_bt_numeric_side);
		mLayoutConnect[9] = mLayout.findViewById(R.id.connect_bt_new_type_2_side);

		//Bluetooth connectType
		mBtTypeLayout = (LinearLayout) mLayout.findViewById(R.id.layout_type);
		mBtTypeLayout.setVisibility(View.GONE);

		// Assumes the guide sits in a LinearLayout. The weight is changed on this params object in
		// each branch and applied once at the end.
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) mGuideLayout.getLayoutParams();

		// Each branch sets the weight, the video button, the guide line, the visible container and
		// the page slots. An unknown type matches nothing and leaves the inflated layout as it is.
		if ("cable".equals(mConnectType))
		{
			param.weight = 7.5f;

			mLayout.findViewById(R.id.btn_youtube_guide).setVisibility(View.GONE);
			mGuideLine.setVisibility(View.VISIBLE);

			mLayoutConnect[0].setVisibility(View.VISIBLE);
			mLayoutPage[0] = (LinearLayout) mLayoutConnect[0].findViewById(R.id.cable_01);
			mLayoutPage[1] = (LinearLayout) mLayoutConnect[0].findViewById(R.id.cable_02);

			mBtnRegister.setVisibility(View.VISIBLE);
		}
		else if ("ble".equals(mConnectType))
		{
			param.weight = 7.5f;

			mLayout.findViewById(R.id.btn_youtube_guide).setVisibility(View.VISIBLE);
			mLayout.findViewById(R.id.btn_youtube_guide).setOnClickListener(this);
			mGuideLine.setVisibility(View.VISIBLE);

			mLayoutConnect[1].setVisibility(View.VISIBLE);
			mLayoutPage[0] = (LinearLayout) mLayoutConnect[1].findViewById(R.id.bt_01);
			mLayoutPage[1] = (LinearLayout) mLayoutConnect[1].findViewById(R.id.bt_02);
			mLayoutConnect[1].findViewById(R.id.btn_watch_youtube_video).setOnClickListener(this);

			mBtnRegister.setVisibility(View.VISIBLE);
		}
		else if ("nfc".equals(mConnectType))
		{
			// nfc uses a larger weight of 9.0 against 7.5 elsewhere, because the guide line, next
			// bar and register button are all hidden. No pages are bound; checkNfc prompts
			// instead.
			param.weight = 9.0f;

			mLayout.findViewById(R.id.btn_youtube_guide).setVisibility(View.GONE);
			mGuideLine.setVisibility(View.GONE);

			mLayoutConnect[2].setVisibility(View.VISIBLE);

			LinearLayout mLayoutNext = (LinearLayout) mLayout.findViewById(R.id.next);
			mLayoutNext.setVisibility(View.GONE);

			mBtnRegister.setVisibility(View.GONE);

			checkNfc();
		}
		else if ("ble_omron".equals(mConnectType))
		{
			param.weight = 7.5f;

			mLayout.findViewById(R.id.btn_youtube_guide).setVisibility(View.GONE);
			mGuideLine.setVisibility(View.VISIBLE);

			mLayoutConnect[3].setVisibility(View.VISIBLE);
			mLayoutPage[0] = (LinearLayout) mLayoutConnect[3].findViewById(R.id.bt_01);
			mLayoutPage[1] = (LinearLayout) mLayoutConnect[3].findViewById(R.id.bt_02);

			mBtnRegister.setVisibility(View.VISIBLE);
		}
		else if ("ble_and".equals(mConnectType))
		{
			param.weight = 7.5f;

			mLayout.findViewById(R.id.btn_youtube_guide).setVisibility(View.GONE);
			mGuideLine.setVisibility(View.VISIBLE);

			mLayoutConnect[5].setVisibility(View.VISIBLE);
			mLayoutPage[0] = (LinearLayout) mLayoutConnect[5].findViewById(R.id.bt_01);
			mLayoutPage[1] = (LinearLayout) mLayoutConnect[5].findViewById(R.id.bt_02);

			mBtnRegister.setVisibility(View.VISIBLE);

		}
		else if ("ble_new".equals(mConnectType))
		{
			param.weight = 7.5f;

			mLayout.findViewById(R.id.btn_youtube_guide).setVisibility(View.GONE);
			mGuideLine.setVisibility(View.VISIBLE);

			mLayoutConnect[6].setVisibility(View.VISIBLE);
			mLayoutPage[0] = (LinearLayout) mLayoutConnect[6].findViewById(R.id.bt_01);
			mLayoutPage[1] = (LinearLayout) mLayoutConnect[6].findViewById(R.id.bt_02);
			// This guide has four pages: 0 is the intro, 1 is the type choice, and 2 and 3 are
			// reached through the type 1 and type 2 buttons.
			mLayoutPage[2] = (LinearLayout) mLayoutConnect[6].findViewById(R.id.bt_03);
			mLayoutPage[3] = (LinearLayout) mLayoutConnect[6].findViewById(R.id.bt_04);

			mBtnRegister.setVisibility(View.VISIBLE);

		}
		else if ("ble_numeric_normal".equals(mConnectType))
		{
			param.weight = 7.5f;

			mLayout.findViewById(R.id.btn_youtube_guide).setVisibility(View.GONE);
			mGuideLine.setVisibility(View.VISIBLE);

			mLayoutConnect[7].setVisibility(View.VISIBLE);
			mLayoutPage[0] = (LinearLayout) mLayoutConnect[7].findViewById(R.id.bt_01);
			mLayoutPage[1] = (LinearLayout) mLayoutConnect[7].findViewById(R.id.bt_02);

			mBtnRegister.setVisibility(View.VISIBLE);

		}
		else if ("ble_numeric_side".equals(mConnectType))
		{
			param.weight = 7.5f;

			mLayout.findViewById(R.id.btn_youtube_guide).setVisibility(View.GONE);
			mGuideLine.setVisibility(View.VISIBLE);

			mLayoutConnect[8].setVisibility(View.VISIBLE);
			mLayoutPage[0] = (LinearLayout) mLayoutConnect[8].findViewById(R.id.bt_01);
			mLayoutPage[1] = (LinearLayout) mLayoutConnect[8].findViewById(R.id.bt_02);

			mBtnRegister.setVisibility(View.VISIBLE);

		}
		else if ("ble_new_type_2_side".equals(mConnectType))
		{
			param.weight = 7.5f;

			mLayout.findViewById(R.id.btn_youtube_guide).setVisibility(View.GONE);
			mGuideLine.setVisibility(View.VISIBLE);

			mLayoutConnect[9].setVisibility(View.VISIBLE);
			mLayoutPage[0] = (LinearLayout) mLayoutConnect[9].findViewById(R.id.bt_01);
			mLayoutPage[1] = (LinearLayout) mLayoutConnect[9].findViewById(R.id.bt_02);
			mLayoutPage[2] = (LinearLayout) mLayoutConnect[9].findViewById(R.id.bt_03);
			mLayoutPage[3] = (LinearLayout) mLayoutConnect[9].findViewById(R.id.bt_04);
			// Page 4 is reached only through the Bluetooth type button, which is shown just for
			// this type.
			mLayoutPage[4] = (LinearLayout) mLayoutConnect[9].findViewById(R.id.bt_05);

			mImageLine = (ImageView) mLayout.findViewById(R.id.bg_with_shadow2);

			mBtnRegister.setVisibility(View.VISIBLE);

		}

		mGuideLayout.setLayoutParams(param);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btn_register:
			// For the ble_new variants, register on page 0 opens page 1 with the type chooser and
			// hides itself. On pages 2, 3 or 4 it starts the scan.
			if ("ble_new".equals(mConnectType) || "ble_new_type_2_side".equals(mConnectType))
			{

				// From page 0: show page 1 and the type chooser. The Bluetooth type option is
				// offered only for ble_new_type_2_side.
				if (mLayoutPage[0].getVisibility() == View.VISIBLE)
				{
					mLayoutPage[3].setVisibility(View.GONE);
					mLayoutPage[2].setVisibility(View.GONE);
					mLayoutPage[1].setVisibility(View.VISIBLE);
					mLayoutPage[0].setVisibility(View.GONE);
					mBtTypeLayout.setVisibility(View.VISIBLE);

					if ("ble_new_type_2_side".equals(mConnectType))
					{
						mBtnTypeBt.setVisibility(View.VISIBLE);
					}
					else
					{
						mBtnTypeBt.setVisibility(View.GONE);
					}

					mBtnRegister.setVisibility(View.GONE);
				}
				else if (mLayoutPage[1].getVisibility() == View.VISIBLE)
				{
					// While page 1 is showing, keep it but swap the type chooser back out for the
					// register button.
					mLayoutPage[3].setVisibility(View.GONE);
					mLayoutPage[2].setVisibility(View.GONE);
					mLayoutPage[1].setVisibility(View.VISIBLE);
					mLayoutPage[0].setVisibility(View.GONE);
					mBtnRegister.setVisibility(View.VISIBLE);
					mBtTypeLayout.setVisibility(View.GONE);
				}
				else if (mLayoutPage[4] != null && mLayoutPage[4].getVisibility() == View.VISIBLE)
				{
					// Page 4 exists only for ble_new_type_2_side, which is why slot 4 is
					// null-checked, since ble_new fills only four slots.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					{
						if (isBLEEnabled())
						{
							// The checks short-circuit: the permission request runs only when
							// location is enabled. A false from checkAndRequestPermission means a
							// dialog or request is pending, and onRequestPermissionsResult resumes
							// the scan.
							if (this.mApp.getMainActivity().checkLocationEnable() && checkAndRequestPermission(Manifest.permission.ACCESS_FINE_LOCATION))
							{
								if (Util.RequestBluetoothPermission(mApp.getMainActivity()) > 0)
								{
									showDeviceScanningDialog(getFilterUUID(), true);
								}
							}
						}
						else
						{
							showBLEDialog();
						}
					}
					else
					{
						Util.showToast(mActivity, R.string.ValidationWarningPopup_31);
					}
				}

				else
				{
					// Pages 2 or 3: the same checks as for page 4 before scanning.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					{
						if (isBLEEnabled())
						{
							if (this.mApp.getMainActivity().checkLocationEnable() && checkAndRequestPermission(Manifest.permission.ACCESS_FINE_LOCATION))
							{
								if (Util.RequestBluetoothPermission(mApp.getMainActivity()) > 0)
								{
									// On page 3 of ble_new_type_2_side, a preference flag is set
									// before scanning; onDestroyView clears it again.
									if (mLayoutPage != null && mLayoutPage.length > 3 && mLayoutPage[3].getVisibility() == View.VISIBLE &&
										"ble_new_type_2_side".equals(mConnectType))
									{
										Util.setPreference(mActivity, "use_popup_n_plus_bt", true);
									}

									showDeviceScanningDialog(getFilterUUID(), true);
								}
							}
						}
						else
						{
							showBLEDialog();
						}
					}
					else
					{
						Util.showToast(mActivity, R.string.ValidationWarningPopup_31);
					}
				}

			}
			else
			{
				// Other types have two pages. The first press moves to page 1 and advances the
				// guide line to step 2; a press while page 1 is showing starts the scan checks.
				boolean isBLEConnect = false;

				if (this.mLayoutPage[1].getVisibility() == View.VISIBLE)
				{
					isBLEConnect = true;
				}
				if (!isBLEConnect)
				{
					mGuideLine.setBackground(getResources().getDrawable(R.drawable.guide_step2));
					this.mLayoutPage[1].setVisibility(View.VISIBLE);
					this.mLayoutPage[0].setVisibility(View.GONE);

					if ("cable".equals(mConnectType))
					{
						// For cable, the button disappears on page 1, so that guide ends there
						// with no scan.
						mBtnRegister.setVisibility(View.GONE);
					}
					// Every ble type contains "ble", so from page 1 onward the button reads as a
					// search action.
					if (mConnectType.contains("ble"))
					{
						mBtnRegister.setText(getString(R.string.search));
					}
				}
				else
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					{
						if (isBLEEnabled())
						{
							if (this.mApp.getMainActivity().checkLocationEnable() && checkAndRequestPermission(Manifest.permission.ACCESS_FINE_LOCATION))
							{
								if (Util.RequestBluetoothPermission(this.mApp.getMainActivity()) > 0)
								{
									showDeviceScanningDialog(getFilterUUID(), true);
								}
							}
						}
						else
						{
							showBLEDialog();
						}
					}
					else
					{
						Util.showToast(mActivity, R.string.ValidationWarningPopup_31);
					}
				}
			}
			break;

		case R.id.btn_watch_youtube_video:
			// The video link is a format string whose argument is "mgdl" or "mmol", following the
			// configured glucose unit.
			if (mConfig._glucose_unit == UNIT.GLUCOSE.MGDL)
			{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.youtube_video_link, "mgdl"))));
			}
			else
			{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.youtube_video_link, "mmol"))));
			}
			break;
		// Same link as the in-guide video button, but opened from the header button.
		case R.id.btn_youtube_guide:
			if (mConfig._glucose_unit == UNIT.GLUCOSE.MGDL)
			{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.youtube_video_link, "mgdl"))));
			}
			else
			{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.youtube_video_link, "mmol"))));
			}
			break;
		// The page buttons switch only between slots 0 and 1, and keep the indicators in step with
		// the page shown.
		case R.id.btn_page01:
			this.mLayoutPage[0].setVisibility(View.VISIBLE);
			this.mLayoutPage[1].setVisibility(View.GONE);
			mBtnPage[0].setSelected(true);
			mBtnPage[1].setSelected(false);
			break;

		case R.id.btn_page02:
			this.mLayoutPage[1].setVisibility(View.VISIBLE);
			this.mLayoutPage[0].setVisibility(View.GONE);
			mBtnPage[0].setSelected(false);
			mBtnPage[1].setSelected(true);
			break;

		case R.id.btn_back:
			backFragment();
			break;

		// Runs the same scan checks as the register button's final step, with no page handling.
		case R.id.btn_search:
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				if (isBLEEnabled())
				{
					if (this.mApp.getMainActivity().checkLocationEnable() && checkAndRequestPermission(Manifest.permission.ACCESS_FINE_LOCATION))
					{
						if (Util.RequestBluetoothPermission(mApp.getMainActivity()) > 0)
						{
							showDeviceScanningDialog(getFilterUUID(), true);
						}
					}
				}
				else
				{
					showBLEDialog();
				}
			}
			else
			{
				Util.showToast(mActivity, R.string.ValidationWarningPopup_31);
			}

			break;

		// Type 1 shows page 2 and brings back the register button, which was hidden while the
		// chooser was up.
		case R.id.btn_type1:
			mGuideLine.setBackground(getResources().getDrawable(R.drawable.guide_step2));
			this.mLayoutPage[3].setVisibility(View.GONE);
			this.mLayoutPage[2].setVisibility(View.VISIBLE);
			this.mLayoutPage[1].setVisibility(View.GONE);
			this.mLayoutPage[0].setVisibility(View.GONE);
			mBtnRegister.setVisibility(View.VISIBLE);
			mBtTypeLayout.setVisibility(View.GONE);

			if ("cable".equals(mConnectType))
			{
				mBtnRegister.setVisibility(View.GONE);
			}
			if (mConnectType.contains("ble"))
			{
				mBtnRegister.setText(getString(R.string.search));
			}
			break;

		// Type 2 shows page 3. The extra image line is bound, and shown, only for
		// ble_new_type_2_side.
		case R.id.btn_type2:
			mGuideLine.setBackground(getResources().getDrawable(R.drawable.guide_step2));
			this.mLayoutPage[3].setVisibility(View.VISIBLE);
			this.mLayoutPage[2].setVisibility(View.GONE);
			this.mLayoutPage[1].setVisibility(View.GONE);
			this.mLayoutPage[0].setVisibility(View.GONE);
			mBtnRegister.setVisibility(View.VISIBLE);
			mBtTypeLayout.setVisibility(View.GONE);
			if ("ble_new_type_2_side".equals(mConnectType))
			{
				mImageLine.setVisibility(View.VISIBLE);
			}

			if ("cable".equals(mConnectType))
			{
				mBtnRegister.setVisibility(View.GONE);
			}
			if (mConnectType.contains("ble"))
			{
				mBtnRegister.setText(getString(R.string.search));
			}
			break;

		// The Bluetooth type shows page 4, a slot filled only for ble_new_type_2_side.
		case R.id.btn_typeBt:
			mGuideLine.setBackground(getResources().getDrawable(R.drawable.guide_step2));
			this.mLayoutPage[4].setVisibility(View.VISIBLE);
			this.mLayoutPage[3].setVisibility(View.GONE);
			this.mLayoutPage[2].setVisibility(View.GONE);
			this.mLayoutPage[1].setVisibility(View.GONE);
			this.mLayoutPage[0].setVisibility(View.GONE);
			mBtnRegister.setVisibility(View.VISIBLE);
			mBtTypeLayout.setVisibility(View.GONE);

			if ("cable".equals(mConnectType))
			{
				mBtnRegister.setVisibility(View.GONE);
			}
			if (mConnectType.contains("ble"))
			{
				mBtnRegister.setText(getString(R.string.search));
			}
			break;
		default:
			break;
		}
	}

	private void checkNfc()
	{
		// A null adapter means the device has no NFC, and then no prompt is shown. An adapter that
		// is off gets a yes/no dialog.
		NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(mActivity);
		if (mNfcAdapter != null && !mNfcAdapter.isEnabled())
		{
			DialogYesNo d = DialogYesNo.newInstance(R.string.ValidationWarningPopup_29);
			d.setOnFinishListener(new BaseDialog.OnDialogFinishListener()
			{
				@Override
				public void onDialogFinish(BaseDialog dialog, Object data)
				{
					String result = (String) data;
					// The dialog reports its answer as the string "true"; any other result leaves
					// the screen.
					if ("true".equals(result))
					{
						Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
						startActivity(intent);
					}
					else
					{
						backFragment();
					}
				}
			});
			d.show(mActivity.getFragmentManager(), "dialog");
		}
	}

	private void showDeviceScanningDialog(UUID filter, boolean filterUUIDRequired)
	{
		// The reference is kept so hideDeviceScanningDialog can dismiss it later. The scanner is
		// made non-cancelable, so the user cannot dismiss it by tapping outside or pressing back.
		mDeviceScanningDialog = ScannerFragment.getInstance(mActivity.getApplicationContext(), filter, true);
		mDeviceScanningDialog.setCancelable(false);
		mDeviceScanningDialog.show(mActivity.getFragmentManager(), "scan_fragment");
	}

	private void hideDeviceScanningDialog()
	{
		// Any exception from dismiss is ignored, so onDestroyView always reaches
		// super.onDestroyView.
		try
		{
			if (mDeviceScanningDialog != null)
			{
				mDeviceScanningDialog.dismiss();
			}
		}
		catch (Exception e)
		{
		}
	}

	private UUID getFilterUUID()
	{
		// Every scan filters on this one constant service UUID, whatever the connect type.
		UUID filter = Const.BLE_SERVICE_CUSTOM_TIME_MC;
		return filter;
	}

	/**
	 * Leaves this screen if BLE is not supported on the Android device
	 */
	private void ensureBLESupported()
	{
		if (!mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
		{
			backFragment();
		}
	}

	private boolean isBLEEnabled()
	{
		// Reports false when the device has no Bluetooth adapter as well as when Bluetooth is off.
		final BluetoothManager bluetoothManager = (BluetoothManager) mActivity.getSystemService(Context.BLUETOOTH_SERVICE);
		final BluetoothAdapter adapter = bluetoothManager.getAdapter();
		return adapter != null && adapter.isEnabled();
	}

	private void showBLEDialog()
	{
		final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		// The user's answer comes back through onActivityResult.
		startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any non-OK result leaves the screen. An OK result does nothing here, so the user must
		// press the button again to scan.
		if (resultCode != Activity.RESULT_OK)
		{
			backFragment();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Code 1 is the request code used by checkAndRequestPermission.
		switch (requestCode)
		{
		case 1:
		{
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				//scan api call
				if (Util.RequestBluetoothPermission(mApp.getMainActivity()) > 0)
				{
					showDeviceScanningDialog(getFilterUUID(), true);
				}
			}
			else if (permissions.length > 0)
			{
				// After a denial, a false from shouldShowRequestPermissionRationale is taken to
				// mean asking again will not show a prompt, so the dialog sends the user to the
				// app settings page.
				if (!shouldShowRequestPermissionRationale(permissions[0]))
				{
					//never ask again clicked
					new android.app.AlertDialog.Builder(mActivity).setTitle(mActivity.getApplicationContext().getString(R.string.permission_required))
							.setMessage(mActivity.getString(R.string.forcefully_denied_permission_msg, mActivity.getString(R.string.bluetooth), mActivity.getString(R.string.location)))
							.setPositiveButton(mActivity.getApplicationContext().getString(R.string.settings), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
									Uri uri = Uri.parse("package:" + mActivity.getPackageName());
									intent.setData(uri);
									mActivity.startActivity(intent);
								}
							}).setNegativeButton(mActivity.getApplicationContext().getString(R.string.CANCEL), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									// user cancelled Dialog
								}
							}).setCancelable(false).create().show();
				}
				else
				{
					//denied, can still be asked again
					Util.showToast(mActivity.getApplicationContext(), mActivity.getString(R.string.allow_permission_required, mActivity.getString(R.string.bluetooth), mActivity.getString(R.string.location)));
				}
			}
			return;
		}
		}
	}

	public boolean checkAndRequestPermission(String permission)
	{
		// Returns true only when the permission is already granted. Otherwise it returns false
		// after showing a dialog or starting a request.
		int permissionCheck = PermissionChecker.checkSelfPermission(mActivity.getApplicationContext(), permission);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale is due, this shows a dialog that opens the app settings page
			// instead of asking again.
			if (shouldShowRequestPermissionRationale(permission))
			{
				new android.app.AlertDialog.Builder(mActivity).setTitle(mActivity.getApplicationContext().getString(R.string.permission_required))
						.setMessage(mActivity.getString(R.string.forcefully_denied_permission_msg, mActivity.getString(R.string.bluetooth), mActivity.getString(R.string.PERMISSION_TITLE_LOCATION)))
						.setPositiveButton(mActivity.getApplicationContext().getString(R.string.settings), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								Uri uri = Uri.parse("package:" + mActivity.getPackageName());
								intent.setData(uri);
								mActivity.startActivity(intent);
							}
						}).setNegativeButton(mActivity.getApplicationContext().getString(R.string.CANCEL), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								// user cancelled Dialog
							}
						}).setCancelable(false).create().show();
			}
			else
			{
				// Uses request code 1, the code that onRequestPermissionsResult handles.
				ActivityCompat.requestPermissions(mActivity, new String[] {permission}, 1);
			}
			return false;
		}
		else
		{
			return true;
		}
	}

}
