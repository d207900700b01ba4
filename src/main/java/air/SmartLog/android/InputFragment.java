/*
 * Provides the screen for entering a new log record or editing a stored one, covering glucose,
 * ketone, GKI, carbs, insulin, exercise, weight, blood pressure, a memo and a photo. onCreate
 * loads the record for a positive index through DBProc into data. onCreateView wires every view in
 * initView, then fills the fields with setData or, for a new entry, only sets unit labels with
 * setUnit. onClick switches among three panels held in mLayoutInput (main entry, insulin
 * calculator, calculator settings) by toggling visibility. Saving runs validate, a yes/no dialog
 * and then saveData, which converts the shown units to stored ones, writes the record and
 * broadcasts a sync reset.
 */
package air.SmartLog.android;

import air.SmartLog.android.adapter.SpinnerAdapter;
import air.SmartLog.android.database.DBProc;
import air.SmartLog.android.datatypes.GlucoseDataEx;
import air.SmartLog.android.datatypes.UNIT;
import air.SmartLog.android.dialog.DialogDatePicker;
import air.SmartLog.android.dialog.DialogGKIDefinition;
import air.SmartLog.android.dialog.DialogInsulinInfo;
import air.SmartLog.android.dialog.DialogPhoto;
import air.SmartLog.android.dialog.DialogSelectGKIValue;
import air.SmartLog.android.dialog.DialogTimePicker;
import air.SmartLog.android.dialog.DialogYesNo;
import air.SmartLog.android.http.PushService;
import air.SmartLog.android.util.Util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.ParseException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Acts as the click listener for every button and tappable layout on the screen, and all clicks go
 * through the one onClick switch. As the PushService completion listener it only returns the
 * activity to menu 0.
 */
public class InputFragment extends BaseContainerFragment implements View.OnClickListener, PushService.OnCompleteListener {
    private static final int REPEAT_DELAY = 100;
    private ImageButton _insulinInfo;
    private DBProc mDb;
    /**
     * Holds the record being edited. It is null for a new entry until saveData builds a fresh
     * GlucoseDataEx. Many enable and disable rules read its device id and flags.
     */
    private GlucoseDataEx data;
    private ImageView mPhoto;
    private TextView mTxtDate, mTxtTime, mTxtGlucoseUnit, mTxtWeightUnit, mTxtBpUnit;
    private TextView mTxtGKI, mTxtTitle, mTxtTitleEdit, mTxtDelete, mTxtSave;
    private TextView mTxtGKIGlucose, mTxtGKIKetone;
    private EditText mEdtGlucose, mEdtKetone, mEdtCarb, mEdtWeight, mEdtExerciseTime, mEdtMemo, mEdtBlood1, mEdtBlood2;
    private RelativeLayout mLayoutGKIGlucose, mLayoutGKIKetone;
    private Spinner mSpinEvent, mSpinExercise, mSpinMedicine;
    private FrameLayout mLayoutPhoto;
    private Button mBtnBack;
    private CheckBox mChkMyData;
    /**
     * Database index taken from the fragment arguments. Zero means a new entry and a positive
     * value means an existing record. The same value decides whether delete is offered and whether
     * saveData updates or inserts.
     */
    private int mIdx;
    private ImageView mImgGKIGlucose, mImgGKIKetone, mImgCalculator;
    private Handler mHandler;
    /**
     * Stays true for 200 ms after the view is built. Spinner callbacks fired by the initial
     * setSelection calls then only set enabled states, without clearing text or moving focus.
     */
    private boolean mIsInitView;

    private static final int PHOTO_GALLERY_REQUEST_ID = 2001;
    private static final int PHOTO_CAMERA_REQUEST_ID = 2002;
    /**
     * Content URI of the picked gallery image. It is cleared when the photo is deleted.
     */
    private Uri mImageCaptureUri;
    /**
     * Bitmap shown in the photo slot and copied into data._photo on save. It is recycled and set
     * to null when the user deletes the photo.
     */
    private Bitmap mThumbnail;

    private TextView _txtInsulin, _txtGlucoseUnit1, _txtGlucoseUnit2;
    private ImageView mImgInsulinSetting;
    private EditText _edtInsulin1, _edtInsulin2, _edtInsulinName1, _edtInsulinName2, _editTargetGlucose, mEdtGlucoseSub, mEdtCarbSub;
    private Spinner _spinInsulin1, _spinInsulin2;

    private EditText _edit_carb_ratio, _edit_sensitivity;
    private TextView _text_glucose_unit, _txt_setting_glucose_unit;

    /**
     * Number of panels and preview slots. mLayoutInput is sized from _inputCount, so the three
     * panel indexes below must stay within it.
     */
    private int _inputCount = 3, _previewCount = 3;
    /**
     * Panel 0 is the main entry form, 1 is the insulin calculator and 2 is the calculator
     * settings. onClick shows one at a time by changing visibility.
     */
    private View[] mLayoutInput = new View[_inputCount];
    /**
     * Timestamp of the loaded record in epoch seconds, copied in setData before the user can
     * change date or time. saveData compares it with the new timestamp to choose between an update
     * and a delete followed by an insert.
     */
    private long _createdate;
    /**
     * Shared by several text watchers. Each watcher sets it just before restoring its previous
     * text, so the nested afterTextChanged raised by that setText returns early and clears it. It
     * starts true, so the first guarded callback also returns early, and setData sets it false
     * before filling fields.
     */
    private boolean disabledChange = true;

    /**
     * Gives the event time used to look up GKI candidate values. For a new record it merges the
     * date tag with the hour and minute of the time tag and zeroes seconds, for example a date tag
     * on some day and a time tag of 14:35:20 give that day at 14:35:00. For an existing record it
     * returns the stored creation time.
     */
    private long getEventTimeSeconds() {
        long ret;
        // A positive index whose query returned null is handled like a new entry.
        if (mIdx == 0 || data == null) {
            Calendar old = Calendar.getInstance();
            // Both tags hold epoch seconds as a boxed Long, so they are unboxed and multiplied by
            // 1000 to get Calendar milliseconds.
            old.setTimeInMillis((long) mTxtDate.getTag() * 1000l);

            // The clone keeps the same time zone, so the hour and minute read from the time tag
            // match what the time field displays.
            Calendar now = (Calendar) old.clone();
            now.setTimeInMillis((long) mTxtTime.getTag() * 1000l);
            old.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
            old.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
            // Zeroing seconds and milliseconds makes equal picks give equal timestamps, which the
            // createdate comparison in saveData depends on.
            old.set(Calendar.SECOND, 0);
            old.set(Calendar.MILLISECOND, 0);
            ret = old.getTimeInMillis() / 1000l;
        } else {
            // An existing record keeps its stored time here, even when the date or time fields
            // have been changed.
            ret = data._createdate;
        }
        return ret;
    }

    public InputFragment() {
    }

    /**
     * Stores the index in the arguments Bundle so the fragment can be recreated with the same
     * record.
     */
    public static final InputFragment newInstance(int idx) {
        InputFragment f = new InputFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("idx", idx);
        f.setArguments(bundle);
        return f;
    }

    /**
     * Runs before onCreateView, so data is already loaded when initView and setData need it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mApp and mConfig come from the base fragment class. The configured glucose unit is
        // passed to the query together with the index.
        mDb = mApp.getDatabase();
        if (getArguments() != null) {
            int idx = getArguments().getInt("idx");
            mIdx = idx;
            // Only a positive index loads a record. Index 0 leaves data null, which selects the
            // new-entry path everywhere else.
            if (mIdx > 0) {
                data = mDb.query(mIdx, mConfig._glucose_unit);
            }
        }
    }

    /**
     * Builds the view tree, chooses between filling it from the record or only setting units, and
     * starts the timer that ends initial setup.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restores only the index. The record itself was reloaded in onCreate from the arguments.
        if (savedInstanceState != null) {
            mIdx = savedInstanceState.getInt("idx");
        }

        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.fragment_input, container, false);
        // Returning true consumes touches that no child view handles, so they stop at this layout.
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Set before initView so the spinner listeners attached there treat the selections made
        // during setup as initial ones.
        mIsInitView = true;
        initView(root);

        // setData sets the unit labels and input types itself, so setUnit is needed only when
        // there is no record.
        if (data != null) {
            setData();
        } else {
            setUnit();
        }

        // The handler runs on the main thread. saveData and the delete flow also post
        // background-free follow-up work to it.
        mHandler = new Handler(Looper.getMainLooper());
        // The delay lets the selection callbacks queued during setup arrive while mIsInitView is
        // still true. Later selections are then treated as user choices that move focus and clear
        // fields.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mIsInitView = false;
            }
        }, 200);

        return root;
    }

    /**
     * Looks up every view, installs input filters, text watchers and spinner adapters, and loads
     * calculator defaults from preferences. Watchers that read other fields, such as the systolic
     * watcher reading mEdtBlood2, run only on later text changes, so those fields are assigned by
     * then.
     */
    private void initView(LinearLayout root) {
        ((ScrollView) root.findViewById(R.id.scrollView)).fling(0);
        ((ScrollView) root.findViewById(R.id.scrollView)).smoothScrollTo(0, 0);
        mBtnBack = (Button) root.findViewById(R.id.btn_back);
        // Edit mode uses the edit title and shows the back button. A new entry hides back, so
        // onBackPressed is what leaves the screen.
        if (mIdx > 0 && data != null) {
            mTxtTitle = (TextView) root.findViewById(R.id.txt_title_edit);
            mTxtTitle.setVisibility(View.VISIBLE);
            mBtnBack.setVisibility(View.VISIBLE);
        } else {
            mTxtTitle = (TextView) root.findViewById(R.id.txt_title);
            mTxtTitle.setVisibility(View.VISIBLE);
            mBtnBack.setVisibility(View.GONE);
        }

        mBtnBack.setOnClickListener(this);

        // The GKI block appears only when this preference is on. calculateGKI checks the same
        // preference before writing a result.
        if (Util.getPreferenceBool(mActivity, "PREF_IS_GKI_ON", false)) {
            root.findViewById(R.id.layout_gki).setVisibility(View.VISIBLE);
            root.findViewById(R.id.layout_what_is_gki).setVisibility(View.VISIBLE);
        } else {
            root.findViewById(R.id.layout_gki).setVisibility(View.GONE);
            root.findViewById(R.id.layout_what_is_gki).setVisibility(View.GONE);
        }

        // These three assignments set the panel order that every visibility switch in onClick
        // relies on.
        mLayoutInput[0] = root.findViewById(R.id.input1);
        mLayoutInput[1] = root.findViewById(R.id.input_insulin);
        mLayoutInput[2] = root.findViewById(R.id.input_insulin_setting);
        mLayoutGKIGlucose = (RelativeLayout) root.findViewById(R.id.layout_gki_glucose);
        mLayoutGKIKetone = (RelativeLayout) root.findViewById(R.id.layout_gki_ketone);
        mImgGKIGlucose = (ImageView) root.findViewById(R.id.img_gki_glucose);
        mImgGKIKetone = (ImageView) root.findViewById(R.id.img_gki_ketone);
        ((TextView) mLayoutInput[2].findViewById(R.id.txt_glucose_unit)).setText(mConfig._s_glucose_unit);

        root.findViewById(R.id.layout_what_is_gki).setOnClickListener(this);
        mLayoutGKIGlucose.setOnClickListener(this);
        mLayoutGKIKetone.setOnClickListener(this);

        mTxtSave = (TextView) root.findViewById(R.id.txt_save);
        mTxtSave.setOnClickListener(this);
        mTxtDelete = (TextView) root.findViewById(R.id.txt_delete);
        mTxtDelete.setOnClickListener(this);

        mImgInsulinSetting = (ImageView) root.findViewById(R.id.img_insulin_setting);
        mImgInsulinSetting.setOnClickListener(this);

        // The button that opens the insulin calculator appears only when this preference is set.
        // The btn_insulin click checks it again.
        if (!Util.getPreferenceBool(getActivity(), "insulin_unlock", false)) {
            root.findViewById(R.id.imgbtn_insulin_next).setVisibility(View.GONE);
        } else {
            root.findViewById(R.id.imgbtn_insulin_next).setVisibility(View.VISIBLE);
        }

        mTxtGlucoseUnit = (TextView) mLayoutInput[0].findViewById(R.id.txt_glucose_unit);
        mTxtGKIGlucose = (TextView) root.findViewById(R.id.txt_gki_glucose);
        mTxtGKIKetone = (TextView) root.findViewById(R.id.txt_gki_ketone);
        mTxtGKI = (TextView) root.findViewById(R.id.txt_gki);
        root.findViewById(R.id.btn_gallery).setOnClickListener(this);
        root.findViewById(R.id.btn_camera).setOnClickListener(this);
        root.findViewById(R.id.btn_insulin).setOnClickListener(this);
        root.findViewById(R.id.img_photo).setOnClickListener(this);

        mTxtDate = (TextView) root.findViewById(R.id.txt_date);
        mTxtTime = (TextView) root.findViewById(R.id.txt_time);
        mEdtGlucose = (EditText) root.findViewById(R.id.edt_glucose);
        // In mmol/L, glucose takes a decimal with one fractional digit through
        // DecimalDigitsInputFilter. In mg/dL it takes a whole number of at most four characters.
        if (mConfig._glucose_unit == UNIT.GLUCOSE.MMOLL) {
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new DecimalDigitsInputFilter(1);
            mEdtGlucose.setFilters(filterArray);
            mTxtGlucoseUnit.setText("mmol/L");
            mEdtGlucose.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else {
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(4);
            mEdtGlucose.setFilters(filterArray);
            mTxtGlucoseUnit.setText("mg/dL");
            mEdtGlucose.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        // Keeps a typed glucose and a GKI glucose picked from the list mutually exclusive. It also
        // rolls back values over the maximum and recomputes GKI after each accepted change.
        mEdtGlucose.addTextChangedListener(new TextWatcher() {
            private String beforeText;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Snapshot of the text before the edit, used to restore it when the new value
                // exceeds the limit.
                beforeText = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mConfig._glucose_unit == UNIT.GLUCOSE.MMOLL) {
                    // In mmol/L, a value with more than one decimal digit, such as a pasted 5.55,
                    // clears the whole field instead of being trimmed.
                    if (!(Util.getDecimalDigitsCount(s.toString()) <= 1)) {
                        mEdtGlucose.setText("");
                        return;
                    }
                }

                // Skips the callback raised by this watcher's own restore below, and clears the
                // flag so the next edit is checked normally.
                if (disabledChange) {
                    disabledChange = false;
                    return;
                }

                String str = s.toString();
                if (str.length() > 0) {
                    double glucose;
                    try {
                        glucose = Double.parseDouble(str);
                        // A value above mApp.getMaxGlucose() restores the previous text and puts
                        // the caret at its end. The flag is set first so the nested callback
                        // returns before any GKI logic runs.
                        if (glucose > mApp.getMaxGlucose()) {
                            disabledChange = true;
                            mEdtGlucose.setText(beforeText);
                            mEdtGlucose.setSelection(mEdtGlucose.length());
                        }
                    } catch (NumberFormatException e) {
                        // Text that does not parse, such as the Hi or Lo marker written by
                        // setData, disables the ketone picker and returns without recomputing GKI.
                        mLayoutGKIKetone.setEnabled(false);
                        mImgGKIKetone.setEnabled(false);
                        return;
                    }

                    // A typed glucose replaces any picked GKI glucose, so the picked text is
                    // cleared and its picker disabled.
                    if (mEdtGlucose.getText().toString().trim().length() > 0) {
                        mTxtGKIGlucose.setText("");
                        mLayoutGKIGlucose.setEnabled(false);
                        mImgGKIGlucose.setEnabled(false);
                    }


                    // For device records, meaning a device id longer than one character, the
                    // ketone picker stays disabled when the record carries the ketone flag or a
                    // ketone value of at least zero.
                    if (data != null) {

                        if (data._device_id.length() > 1) {
                            if (data._flag_ketone == 1) {
                                mLayoutGKIKetone.setEnabled(false);
                                mImgGKIKetone.setEnabled(false);
                            } else {
                                if (data._ketone_data >= 0.0) {
                                    mLayoutGKIKetone.setEnabled(false);
                                    mImgGKIKetone.setEnabled(false);
                                }
                            }

                        }

                    }

                } else {
                    // When the field is emptied, the glucose picker comes back unless a GKI ketone
                    // is already picked, because a picked ketone disables the glucose picker.
                    if (mTxtGKIKetone.getText().toString().trim().length() > 0) {
                        mLayoutGKIGlucose.setEnabled(false);
                        mImgGKIGlucose.setEnabled(false);
                    } else {
                        mLayoutGKIGlucose.setEnabled(true);
                        mImgGKIGlucose.setEnabled(true);
                    }
                }

                // Runs for every accepted edit, including the emptied field, so the GKI text
                // clears when either input is missing.
                calculateGKI();
            }
        });

        mEdtKetone = (EditText) root.findViewById(R.id.edt_ketone);

        mEdtKetone.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        InputFilter[] ketoneItem = new InputFilter[1];
        ketoneItem[0] = new DecimalDigitsInputFilter(1);
        mEdtKetone.setFilters(ketoneItem);
        // Mirrors the glucose watcher for ketone, with a fixed upper limit of 8.0 and the pickers'
        // roles swapped.
        mEdtKetone.addTextChangedListener(new TextWatcher() {

            private String beforeText;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeText = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Ketone always allows one decimal digit, and more digits clear the field.
                if (!(Util.getDecimalDigitsCount(s.toString()) <= 1)) {
                    mEdtKetone.setText("");
                    return;
                }

                // Uses the same shared flag as the other watchers to ignore the callback from its
                // own restore.
                if (disabledChange) {
                    disabledChange = false;
                    return;
                }

                String str = s.toString();
                if (str.length() > 0) {
                    double ketone;
                    try {
                        ketone = Double.parseDouble(str);
                        // A value above 8.0, for example 8.1, restores the previous text.
                        if (ketone > 8.0) {
                            disabledChange = true;
                            mEdtKetone.setText(beforeText);
                            mEdtKetone.setSelection(mEdtKetone.length());
                        }
                    } catch (NumberFormatException e) {
                        // Non-numeric ketone text disables the glucose picker and skips the GKI
                        // update.
                        mLayoutGKIGlucose.setEnabled(false);
                        mImgGKIGlucose.setEnabled(false);
                        return;
                    }

                    // A typed ketone replaces any picked GKI ketone and disables the ketone
                    // picker.
                    if (mEdtKetone.getText().toString().trim().length() > 0) {
                        mTxtGKIKetone.setText("");
                        mLayoutGKIKetone.setEnabled(false);
                        mImgGKIKetone.setEnabled(false);
                    }

                    // For device records with neither the ketone flag nor a stored ketone value,
                    // or with the particular device id also checked in setData, the glucose picker
                    // is disabled.
                    if (data != null) {
                        if (data._device_id.length() > 1) {
                            if (data._flag_ketone != 1 && data._ketone_data < 0.0) {
                                mLayoutGKIGlucose.setEnabled(false);
                                mImgGKIGlucose.setEnabled(false);
                            }
                            if (data._device_id.equals("sHealth")) {
                                mLayoutGKIGlucose.setEnabled(false);
                                mImgGKIGlucose.setEnabled(false);
                            }
                        }
                    }
                } else {

                    // When emptied, the ketone picker is re-enabled unless a GKI glucose has been
                    // picked.
                    if (mTxtGKIGlucose.getText().toString().trim().length() > 0) {
                        mLayoutGKIKetone.setEnabled(false);
                        mImgGKIKetone.setEnabled(false);
                    } else {
                        mLayoutGKIKetone.setEnabled(true);
                        mImgGKIKetone.setEnabled(true);
                    }
                }

                calculateGKI();
            }
        });

        mEdtCarb = (EditText) root.findViewById(R.id.edt_carb);
        mEdtCarb.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Carbs are whole numbers. Values above 999 are rolled back under the shared flag.
        mEdtCarb.addTextChangedListener(new TextWatcher() {

            private String beforeText;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeText = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

                if (disabledChange) {
                    disabledChange = false;
                    return;
                }

                String str = s.toString();
                if (str.length() > 0) {
                    int carb;
                    try {
                        // A digit string too long for an int throws here, and the text is left as
                        // typed. validateAddon later checks the 1 to 999 range.
                        carb = Integer.parseInt(str);
                        if (carb > 999) {
                            disabledChange = true;
                            mEdtCarb.setText(beforeText);
                            mEdtCarb.setSelection(mEdtCarb.length());
                        }
                    } catch (NumberFormatException e) {
                    }
                }
            }
        });

        mSpinEvent = (Spinner) root.findViewById(R.id.spin_event);

        _insulinInfo = (ImageButton) root.findViewById(R.id.btn_insulin_info);
        _insulinInfo.setOnClickListener(this);

        mLayoutPhoto = (FrameLayout) root.findViewById(R.id.layout_photo);
        mPhoto = (ImageView) root.findViewById(R.id.img_photo);

        View btnDeletePhoto = root.findViewById(R.id.btn_delete_photo);
        btnDeletePhoto.setOnClickListener(this);

        mImgCalculator = (ImageView) root.findViewById(R.id.img_calculator);
        mImgCalculator.setOnClickListener(this);

        if (MainActivity._isDeveloperMode) {
            mImgCalculator.setVisibility(View.VISIBLE);
        } else {
            mImgCalculator.setVisibility(View.GONE);
        }

        Drawable d1 = mActivity.getResources().getDrawable(R.drawable.adjustment2);
        Drawable drawables[] = new Drawable[1];
        drawables[0] = d1;
        LayerDrawable ld = new LayerDrawable(drawables);
        ld.setId(0, android.R.id.background);

        mTxtDate.setText(Util.getTodayDate(mActivity));
        mTxtDate.setTag(System.currentTimeMillis() / 1000l);
        mTxtTime.setText(Util.getTodayTime(mActivity));
        mTxtTime.setTag(System.currentTimeMillis() / 1000l);
        mTxtDate.setOnClickListener(this);
        mTxtTime.setOnClickListener(this);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.array_events, R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinEvent.setAdapter(adapter);

        mTxtWeightUnit = (TextView) root.findViewById(R.id.txt_weight_unit);
        mTxtBpUnit = (TextView) root.findViewById(R.id.txt_bp_unit);

        _spinInsulin1 = (Spinner) root.findViewById(R.id.spin_insuline1);
        _spinInsulin2 = (Spinner) root.findViewById(R.id.spin_insuline2);
        mSpinMedicine = (Spinner) root.findViewById(R.id.spin_medicine);
        mSpinExercise = (Spinner) root.findViewById(R.id.spin_exercise);

        _edtInsulinName1 = (EditText) root.findViewById(R.id.edt_insuline1_name);
        _edtInsulinName2 = (EditText) root.findViewById(R.id.edt_insuline2_name);

        _edtInsulin1 = (EditText) root.findViewById(R.id.edt_insuline1);
        _edtInsulin1.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(1)});

        // Caps the first insulin amount at 999.9, but only while an insulin type other than
        // position 0 is selected. This watcher does not use the shared flag, and the restored text
        // is at most 999.9, so its nested callback changes nothing.
        _edtInsulin1.addTextChangedListener(new TextWatcher() {

            private String beforeText;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeText = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // More than one decimal digit clears the field, as with glucose.
                if (!(Util.getDecimalDigitsCount(s.toString()) <= 1)) {
                    _edtInsulin1.setText("");
                    return;
                }

                // Position 0 of the insulin spinner disables the amount field in the spinner
                // listener, so no limit is applied then.
                int pos = _spinInsulin1.getSelectedItemPosition();
                String str = s.toString();
                if (pos > 0) {
                    try {
                        if (str.length() > 0 && Double.parseDouble(str) > 0.0) {
                            if (Double.parseDouble(str) > 999.9) {
                                _edtInsulin1.setText(beforeText);
                                _edtInsulin1.setSelection(_edtInsulin1.length());
                            }
                        }
                    } catch (NumberFormatException e) {
                    }
                }
            }
        });

        _edtInsulin2 = (EditText) root.findViewById(R.id.edt_insuline2);
        _edtInsulin2.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(1)});
        _edtInsulin2.addTextChangedListener(new TextWatcher() {

            private String beforeText;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeText = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!(Util.getDecimalDigitsCount(s.toString()) <= 1)) {
                    _edtInsulin2.setText("");
                    return;
                }

                int pos = _spinInsulin2.getSelectedItemPosition();
                String str = s.toString();
                if (pos > 0) {
                    try {
                        if (str.length() > 0 && Double.parseDouble(str) > 0.0) {
                            if (Double.parseDouble(str) > 999.9) {
                                _edtInsulin2.setText(beforeText);
                                _edtInsulin2.setSelection(_edtInsulin2.length());
                            }
                        }
                    } catch (NumberFormatException e) {
                    }
                }
            }
        });
        // Caps weight at mApp.getMaxWeight() and checks decimals only in kilograms. In pounds the
        // field is integer-only through setUnit and setData.
        mEdtWeight = (EditText) root.findViewById(R.id.edt_weight);
        mEdtWeight.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(1)});
        mEdtWeight.addTextChangedListener(new TextWatcher() {
            private String beforeText;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeText = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mConfig._weight_unit == UNIT.WEIGHT.KG) {
                    if (!(Util.getDecimalDigitsCount(s.toString()) <= 1)) {
                        mEdtWeight.setText("");
                        return;
                    }
                }

                String str = s.toString();
                if (str.length() > 0) {
                    double weight;
                    try {
                        weight = Double.parseDouble(str);
                        // A value above the maximum restores the previous text. The lower bound is
                        // checked only in validateAddon.
                        if (weight > mApp.getMaxWeight()) {
                            mEdtWeight.setText(beforeText);
                            mEdtWeight.setSelection(mEdtWeight.length());
                            return;
                        } else if (weight > 0.0) {
                            if (mConfig._weight_unit == UNIT.WEIGHT.KG) {
                                Double.parseDouble(str);
                            } else {
                                Integer.parseInt(str);
                            }
                        }
                    } catch (NumberFormatException e) {
                    }
                }
            }
        });

        // Caps systolic pressure at mApp.getMaxBp(). In kPa it also allows one decimal digit. The
        // diastolic text is read at change time to decide whether either field holds data.
        mEdtBlood1 = (EditText) root.findViewById(R.id.edt_blood1);

        mEdtBlood1.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(1)});
        mEdtBlood1.addTextChangedListener(new TextWatcher() {
            private String beforeText;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeText = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mConfig._blood_pressure_unit == UNIT.BLOODPRESSURE.KPA) {
                    if (!(Util.getDecimalDigitsCount(s.toString()) <= 1)) {
                        mEdtBlood1.setText("");
                        return;
                    }
                }

                String strSys = s.toString();
                String strDia = mEdtBlood2.getText().toString();

                // When systolic is empty but diastolic is not, parsing the empty string throws and
                // is caught, so nothing changes.
                if (strSys.length() > 0 || strDia.length() > 0) {
                    double sys;
                    try {
                        sys = Double.parseDouble(strSys);
                        if (sys > mApp.getMaxBp()) {
                            mEdtBlood1.setText(beforeText);
                            mEdtBlood1.setSelection(mEdtBlood1.length());
                            return;
                        } else if (strSys.length() > 0 && Double.parseDouble(strSys) > 0 ||
                                strDia.length() > 0 && Double.parseDouble(strDia) > 0) {
                            if (mConfig._blood_pressure_unit == UNIT.BLOODPRESSURE.MMHG) {
                                int sysTemp = Integer.parseInt(strSys);
                                int diaTemp = Integer.parseInt(strDia);
                            } else {
                                double sysTemp = Double.parseDouble(strSys);
                                double diaTemp = Double.parseDouble(strDia);
                            }
                        }
                    } catch (NumberFormatException e) {
                    }
                }

            }
        });

        // Same rules as the systolic watcher, applied to the diastolic field.
        mEdtBlood2 = (EditText) root.findViewById(R.id.edt_blood2);

        mEdtBlood2.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(1)});
        mEdtBlood2.addTextChangedListener(new TextWatcher() {
            private String beforeText;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeText = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mConfig._blood_pressure_unit == UNIT.BLOODPRESSURE.KPA) {
                    if (!(Util.getDecimalDigitsCount(s.toString()) <= 1)) {
                        mEdtBlood2.setText("");
                        return;
                    }
                }

                String strSys = mEdtBlood1.getText().toString();
                String strDia = s.toString();
                if (strSys.length() > 0 || strDia.length() > 0) {
                    double dia;
                    try {
                        dia = Double.parseDouble(strDia);
                        if (dia > mApp.getMaxBp()) {
                            mEdtBlood2.setText(beforeText);
                            mEdtBlood2.setSelection(mEdtBlood2.length());
                            return;
                        } else if (strSys.length() > 0 && Double.parseDouble(strSys) > 0 ||
                                strDia.length() > 0 && Double.parseDouble(strDia) > 0) {
                            if (mConfig._blood_pressure_unit == UNIT.BLOODPRESSURE.MMHG) {
                                int sysTemp = Integer.parseInt(strSys);
                                int diaTemp = Integer.parseInt(strDia);
                            } else {
                                double sysTemp = Double.parseDouble(strSys);
                                double diaTemp = Double.parseDouble(strDia);
                            }
                        }
                    } catch (NumberFormatException e) {
                    }
                }

            }
        });

        mEdtExerciseTime = (EditText) root.findViewById(R.id.edt_exercise_time);
        mEdtExerciseTime.setInputType(InputType.TYPE_CLASS_NUMBER);
        mEdtMemo = (EditText) root.findViewById(R.id.edt_memo);
        // While a finger is down on the memo, the parent is asked not to intercept touches, so the
        // memo can scroll inside the ScrollView. ACTION_UP hands control back, and returning false
        // lets the EditText still handle the event.
        mEdtMemo.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.edt_memo) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                return false;
            }
        });
        // Both insulin spinners share one adapter, so the last position, which enables the
        // free-text insulin name, is the same for both.
        final String[] insulin_items = getResources().getStringArray(R.array.array_insuline);
        final SpinnerAdapter insulin_adapter = new SpinnerAdapter(getActivity(), R.layout.simple_spinner_item, insulin_items);

        // Preselects the types saved by saveData on the previous save. Default 0 means no insulin.
        int pos1 = Util.getPreferenceInt(getActivity(), "insulin_type1", 0);
        int pos2 = Util.getPreferenceInt(getActivity(), "insulin_type2", 0);

        _spinInsulin1.setAdapter(insulin_adapter);
        _spinInsulin1.setSelection(pos1);
        // Position 0 disables and, after setup, clears the amount. Any other position enables the
        // amount, and the last position also enables the free-text name.
        _spinInsulin1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, final long id) {
                // During setup only the enabled states are applied, so the restored name and
                // amount text stay in place.
                if (mIsInitView) {
                    _edtInsulinName1.setEnabled(false);
                    if (position > 0) {
                        _edtInsulin1.setEnabled(true);
                        // The last adapter entry stands for a user-typed insulin name, which
                        // validateAddon then requires.
                        if (position == insulin_adapter.getCount() - 1) {
                            _edtInsulinName1.setEnabled(true);
                        } else {
                            _edtInsulinName1.setText("");
                        }
                    } else {
                        _edtInsulin1.setEnabled(false);
                    }
                } else {
                    int pos = _spinInsulin1.getSelectedItemPosition();
                    _edtInsulinName1.setEnabled(false);
                    if (pos > 0) {
                        _edtInsulin1.setEnabled(true);
                        if (position == insulin_adapter.getCount() - 1) {
                            _edtInsulinName1.setEnabled(true);
                            _edtInsulinName1.requestFocus();
                        } else {
                            _edtInsulin1.requestFocus();
                            _edtInsulinName1.setText("");
                        }
                    } else {
                        // Choosing no insulin clears the amount so it is saved as 0.0.
                        _edtInsulin1.setText("");
                        _edtInsulin1.setEnabled(false);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        _spinInsulin2.setAdapter(insulin_adapter);
        _spinInsulin2.setSelection(pos2);
        // Identical logic for the second insulin slot, using its own amount and name fields.
        _spinInsulin2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (mIsInitView) {
                    _edtInsulinName2.setEnabled(false);
                    if (position > 0) {
                        _edtInsulin2.setEnabled(true);
                        if (position == insulin_adapter.getCount() - 1) {
                            _edtInsulinName2.setEnabled(true);
                        } else {
                            _edtInsulinName2.setText("");
                        }
                    } else {
                        _edtInsulin2.setEnabled(false);
                    }
                } else {
                    int pos = _spinInsulin2.getSelectedItemPosition();
                    _edtInsulinName2.setEnabled(false);
                    if (pos > 0) {
                        _edtInsulin2.setEnabled(true);
                        if (position == insulin_adapter.getCount() - 1) {
                            _edtInsulinName2.setEnabled(true);
                            _edtInsulinName2.requestFocus();
                        } else {
                            _edtInsulin2.requestFocus();
                            _edtInsulinName2.setText("");
                        }
                    } else {
                        _edtInsulin2.setText("");
                        _edtInsulin2.setEnabled(false);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Restores the typed insulin name saved in preferences for this position. saveData writes
        // that preference when the selected position is 27.
        if (pos1 == 27) {
            _edtInsulinName1.setText(Util.getPreference(getActivity(), "insulin_type1_direct_input"));
        }

        if (pos2 == 27) {
            _edtInsulinName2.setText(Util.getPreference(getActivity(), "insulin_type2_direct_input"));
        }

        ArrayAdapter<CharSequence> adapter3 = ArrayAdapter.createFromResource(getActivity(), R.array.array_medicine, R.layout.simple_spinner_item);
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinMedicine.setAdapter(adapter3);

        ArrayAdapter<CharSequence> adapter4 = ArrayAdapter.createFromResource(getActivity(), R.array.array_exercise, R.layout.simple_spinner_item);
        adapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinExercise.setAdapter(adapter4);
        // An exercise selection above 0 enables the time field. Position 0 clears and disables it.
        // validateAddon requires a time whenever an exercise is chosen.
        mSpinExercise.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The initial selection only sets enabled state, leaving a loaded exercise time
                // untouched.
                if (mIsInitView) {
                    if (position > 0) {
                        mEdtExerciseTime.setEnabled(true);
                    } else {
                        mEdtExerciseTime.setEnabled(false);
                    }
                } else {
                    int pos = mSpinExercise.getSelectedItemPosition();
                    if (pos > 0) {
                        mEdtExerciseTime.setEnabled(true);
                        mEdtExerciseTime.requestFocus();
                    } else {
                        mEdtExerciseTime.setText("");
                        mEdtExerciseTime.setEnabled(false);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        _editTargetGlucose = (EditText) root.findViewById(R.id.edt_target_glucose);

        TextView txt = ((TextView) root.findViewById(R.id.txt_target_glucose));
        // Shows the suggested target range with 80 and 180 mg/dL formatted through
        // mApp.getGlucoseStr for the current unit.
        txt.setText(mActivity.getString(R.string.TARGET_GLUCOSE_VALUE, mApp.getGlucoseStr(80.0), mApp.getGlucoseStr(180.0)));
        {
            // The stored target is in mg/dL. mg/dL shows it truncated to an int. mmol/L divides by
            // 18.016 and rounds to one decimal, for example 100 gives 100 × 10 / 18.016 = 55.5,
            // which rounds to 56 and shows as 5.6. The default 0 shows as 0 or 0.0.
            float targetValue = Util.getPreferenceFloat(getActivity(), "insulin_target_glucose", 0);
            String val;
            if (mConfig._glucose_unit == UNIT.GLUCOSE.MGDL)
                val = String.valueOf((int) targetValue);
            else
                val = String.valueOf((double) Math.round(targetValue * 10 / 18.016) / 10);

            _editTargetGlucose.setText(val);
        }
        // Recomputes the insulin dose on every keystroke, before the range check, and rolls back
        // values above mApp.getMaxTargetGlucose(). The text is set before this watcher is
        // attached, so loading it runs no calculation.
        _editTargetGlucose.addTextChangedListener(new TextWatcher() {
            private String beforeText;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                calculateInsulin();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeText = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (disabledChange) {
                    disabledChange = false;
                    return;
                }

                String str = s.toString();
                if (str.length() > 0) {
                    double glucose;
                    try {
                        glucose = Double.parseDouble(str);
                        if (glucose > mApp.getMaxTargetGlucose()) {
                            disabledChange = true;
                            _editTargetGlucose.setText(beforeText);
                            _editTargetGlucose.setSelection(_editTargetGlucose.length());
                        }
                    } catch (NumberFormatException e) {
                    }
                }
            }
        });

        mEdtGlucoseSub = (EditText) root.findViewById(R.id.edt_glucose_sub);
        // The calculator's glucose copy. Each change recomputes the dose, and values above the
        // glucose maximum are rolled back.
        mEdtGlucoseSub.addTextChangedListener(new TextWatcher() {

            private String beforeText;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                calculateInsulin();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeText = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (disabledChange) {
                    disabledChange = false;
                    return;
                }

                String str = s.toString();
                if (str.length() > 0) {
                    double glucose;
                    try {
                        glucose = Double.parseDouble(str);
                        if (glucose > mApp.getMaxGlucose()) {
                            disabledChange = true;
                            mEdtGlucoseSub.setText(beforeText);
                            mEdtGlucoseSub.setSelection(mEdtGlucoseSub.length());
                        }
                    } catch (NumberFormatException e) {
                    }
                }
            }
        });

        mEdtCarbSub = (EditText) root.findViewById(R.id.edt_carb_sub);
        // The calculator's carb copy. Each change recomputes the dose, and values above 999 are
        // rolled back.
        mEdtCarbSub.addTextChangedListener(new TextWatcher() {

            private String beforeText;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                calculateInsulin();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeText = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (disabledChange) {
                    disabledChange = false;
                    return;
                }

                String str = s.toString();
                if (str.length() > 0) {
                    int carb;
                    try {
                        carb = Integer.parseInt(str);
                        if (carb > 999) {
                            disabledChange = true;
                            mEdtCarbSub.setText(beforeText);
                            mEdtCarbSub.setSelection(mEdtCarbSub.length());
                        }
                    } catch (NumberFormatException e) {
                    }
                }
            }
        });

        _txtInsulin = (TextView) root.findViewById(R.id.txt_insulin_dose);

        _txtGlucoseUnit1 = (TextView) root.findViewById(R.id.txt_glucose_unit_1);
        _txtGlucoseUnit2 = (TextView) root.findViewById(R.id.txt_glucose_unit_2);
        mChkMyData = (CheckBox) root.findViewById(R.id.chk_my_data);

        _edit_carb_ratio = (EditText) root.findViewById(R.id.edt_insulin_setting_carb);
        _edit_sensitivity = (EditText) root.findViewById(R.id.edt_insulin_setting_ratio);

        _text_glucose_unit = (TextView) root.findViewById(R.id.txt_glucose_unit);
        _txt_setting_glucose_unit = (TextView) root.findViewById(R.id.txt_setting_ratio);


        {
            // The carb ratio is stored as text. An empty preference shows 10, the same default
            // calculateInsulin uses.
            String val = Util.getPreference(getActivity(), "insulin_cal_carb_ratio");

            if (val.length() <= 0)
                val = "10";

            _edit_carb_ratio.setText(val);
        }
        // Rolls back carb ratios above 500. checkCarbRatioRange also requires at least 1 before
        // the settings panel can close.
        _edit_carb_ratio.addTextChangedListener(new TextWatcher() {

            private String beforeText;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeText = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (disabledChange) {
                    disabledChange = false;
                    return;
                }

                String str = s.toString();
                if (str.length() > 0) {
                    double ratio;
                    try {
                        ratio = Double.parseDouble(str);
                        if (ratio > 500) {
                            disabledChange = true;
                            _edit_carb_ratio.setText(beforeText);
                            _edit_carb_ratio.setSelection(_edit_carb_ratio.length());
                        }
                    } catch (NumberFormatException e) {
                    }
                }
            }
        });

        {
            // Sensitivity is stored in mg/dL with a default of 10.0 and converted like the target.
            // For example, 10 in mmol/L gives 10 × 10 / 18.016 = 5.55, which rounds to 6 and shows
            // as 0.6.
            float targetValue = Util.getPreferenceFloat(getActivity(), "insulin_cal_sensitivity", (float) 10.0);
            String val;
            if (mConfig._glucose_unit == UNIT.GLUCOSE.MGDL)
                val = String.valueOf((int) targetValue);
            else
                val = String.valueOf((double) Math.round(targetValue * 10 / 18.016) / 10);

            _edit_sensitivity.setText(val);
        }
        // Rolls back sensitivities above mApp.getMaxInsulinSensitivity(). The value is stored only
        // when the settings panel is closed.
        _edit_sensitivity.addTextChangedListener(new TextWatcher() {

            private String beforeText;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeText = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (disabledChange) {
                    disabledChange = false;
                    return;
                }

                String str = s.toString();
                if (str.length() > 0) {
                    double value;
                    try {
                        value = Double.parseDouble(str);
                        if (value > mApp.getMaxInsulinSensitivity()) {
                            disabledChange = true;
                            _edit_sensitivity.setText(beforeText);
                            _edit_sensitivity.setSelection(_edit_sensitivity.length());
                        }
                    } catch (NumberFormatException e) {
                    }
                }
            }
        });

        // The unit shown next to the sensitivity follows the configured glucose unit.
        _text_glucose_unit.setText(mConfig._s_glucose_unit);
        _txt_setting_glucose_unit.setText(getResources().getString(R.string.INSULIN_SETTING_RATIO_CONTENTS, mConfig._s_glucose_unit));

        // The carb ratio takes whole numbers only, matching the Integer.parseInt in
        // checkCarbRatioRange.
        _edit_carb_ratio.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Sensitivity allows decimals only in mmol/L, where converted values such as 0.6 need
        // them.
        if (mConfig._glucose_unit == UNIT.GLUCOSE.MMOLL)
            _edit_sensitivity.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        else
            _edit_sensitivity.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    /**
     * Computes the GKI from glucose and ketone through mApp.getGKI with the current unit. A picked
     * GKI value takes priority over the typed field. If either value is missing the result is
     * blanked, and text that does not parse, such as Hi, is caught and leaves the previous result.
     */
    private void calculateGKI() {
        String glucose = mEdtGlucose.getText().toString();
        // A non-empty picked glucose replaces the typed one for this calculation.
        if (mTxtGKIGlucose.getText().toString().length() > 0)
            glucose = mTxtGKIGlucose.getText().toString();
        String ketone = mEdtKetone.getText().toString();
        if (mTxtGKIKetone.getText().toString().length() > 0)
            ketone = mTxtGKIKetone.getText().toString();
        try {
            // With GKI off, the result text is left as it is.
            if (Util.getPreferenceBool(mActivity, "PREF_IS_GKI_ON", false)) {

                if (glucose.length() > 0 && ketone.length() > 0) {

                    double glucoseAmount = Double.parseDouble(glucose);
                    double ketoneAmount = Double.parseDouble(ketone);
                    double GKIValue = 0.0;

                    // The glucose unit is passed along so the helper can interpret the glucose
                    // amount in the unit it was entered in.
                    GKIValue = mApp.getGKI(glucoseAmount, ketoneAmount, mConfig._glucose_unit);

                    mTxtGKI.setText(String.valueOf(GKIValue));
                } else {
                    mTxtGKI.setText("");
                }
            }


        } catch (Exception e) {
        }
    }

    /**
     * Handles every button and tappable layout on the screen, dispatching on the view id.
     */
    @Override
    public void onClick(View v) {
        // Hides the soft keyboard before any action so dialogs and panel switches are not covered.
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEdtGlucose.getWindowToken(), 0);

        switch (v.getId()) {
            // Opens the settings panel over the calculator. The back handling restores the
            // calculator after saving the settings.
            case R.id.img_insulin_setting:
                mImgInsulinSetting.setVisibility(View.GONE);
                mLayoutInput[1].setVisibility(View.GONE);
                mLayoutInput[2].setVisibility(View.VISIBLE);
                break;

            // Opens a dialog listing stored glucose values near the event time. A result of -1
            // clears the pick, a result above -2 sets it, and any result of -2 or less changes
            // nothing.
            case R.id.layout_gki_glucose: {
                // Uses getEventTimeSeconds, so a new entry searches around the date and time
                // currently chosen in the form.
                DialogSelectGKIValue gkiDialog = DialogSelectGKIValue.newInstance(0, mDb.queryGKIGlucose(getEventTimeSeconds(), false));
                gkiDialog.setOnFinishListener(new BaseDialog.OnDialogFinishListener() {
                    @Override
                    public void onDialogFinish(BaseDialog dialog, Object obj) {
                        // The dialog delivers a boxed Double, which the cast unboxes.
                        double GKIGlucoseValue = (double) obj;

                        if (GKIGlucoseValue > -2) {
                            if (GKIGlucoseValue == -1) {
                                mTxtGKIGlucose.setText("");

                                // After clearing, the ketone picker is re-enabled unless the
                                // record itself already carries a ketone reading.
                                if (data != null && data._device_id.length() > 1) {
                                    if (data._flag_ketone == 1) {
                                        mLayoutGKIKetone.setEnabled(false);
                                        mImgGKIKetone.setEnabled(false);
                                    } else {
                                        if (data._ketone_data >= 0.0) {
                                            mLayoutGKIKetone.setEnabled(false);
                                            mImgGKIKetone.setEnabled(false);
                                        } else {
                                            mLayoutGKIKetone.setEnabled(true);
                                            mImgGKIKetone.setEnabled(true);
                                        }
                                    }
                                } else {
                                    mLayoutGKIKetone.setEnabled(true);
                                    mImgGKIKetone.setEnabled(true);
                                }
                            } else {
                                // A picked glucose disables the ketone picker and clears the typed
                                // glucose. That clearing runs the glucose watcher, which may
                                // re-enable the glucose picker before GKI is recomputed.
                                try {
                                    mTxtGKIGlucose.setText(String.valueOf(GKIGlucoseValue));
                                    mLayoutGKIKetone.setEnabled(false);
                                    mImgGKIKetone.setEnabled(false);
                                    mEdtGlucose.setText("");
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }

                            calculateGKI();
                        }

                    }

                });
                gkiDialog.show(mActivity.getFragmentManager(), "dialog");
                break;
            }

            // Ketone counterpart of the glucose picker, with the same result codes.
            case R.id.layout_gki_ketone: {
                DialogSelectGKIValue gkiDialog = DialogSelectGKIValue.newInstance(1, mDb.queryGKIKetone(getEventTimeSeconds(), false));
                gkiDialog.setOnFinishListener(new BaseDialog.OnDialogFinishListener() {
                    @Override
                    public void onDialogFinish(BaseDialog dialog, Object obj) {
                        double GKIKetoneValue = (double) obj;

                        // Results of -2 or less leave the fields unchanged.
                        if (GKIKetoneValue > -2) {
                            if (GKIKetoneValue == -1) {
                                mTxtGKIKetone.setText("");

                                // After clearing, device records re-enable the glucose picker only
                                // when they carry the ketone flag or a ketone value. Otherwise it
                                // stays disabled, the reverse of the glucose case.
                                if (data != null && data._device_id.length() > 1) {
                                    if (data._flag_ketone == 1) {
                                        mLayoutGKIGlucose.setEnabled(true);
                                        mImgGKIGlucose.setEnabled(true);
                                    } else {
                                        if (data._ketone_data >= 0.0) {
                                            mLayoutGKIGlucose.setEnabled(true);
                                            mImgGKIGlucose.setEnabled(true);
                                        } else {
                                            mLayoutGKIGlucose.setEnabled(false);
                                            mImgGKIGlucose.setEnabled(false);
                                        }
                                    }
                                } else {
                                    mLayoutGKIGlucose.setEnabled(true);
                                    mImgGKIGlucose.setEnabled(true);
                                }
                            } else {

                                // A picked ketone disables the glucose picker and clears the typed
                                // ketone, which runs the ketone watcher.
                                mTxtGKIKetone.setText(String.valueOf(GKIKetoneValue));
                                mLayoutGKIGlucose.setEnabled(false);
                                mImgGKIGlucose.setEnabled(false);
                                mEdtKetone.setText("");
                            }

                            calculateGKI();
                        }

                    }

                });
                gkiDialog.show(mActivity.getFragmentManager(), "dialog");

                break;
            }
            case R.id.layout_what_is_gki:
                new DialogGKIDefinition().show(mActivity.getFragmentManager(), "dialog");
                break;
            // Field validation runs first, and the record is written only when the confirmation
            // dialog returns the string true.
            case R.id.txt_save:
                if (validate(mEdtGlucose, mEdtKetone)) {
                    try {
                        // Any exception while building or showing the dialog is swallowed, and
                        // nothing is saved.
                        DialogYesNo dlg = DialogYesNo.newInstance(R.string.CheckListDataSavePopup_1);
                        dlg.setOnFinishListener(new BaseDialog.OnDialogFinishListener() {
                            @Override
                            public void onDialogFinish(BaseDialog dialog, Object obj) {
                                String result = (String) obj;
                                // The yes/no dialog reports its answer as a string, not a Boolean.
                                if ("true".equals(result)) {
                                    saveData();
                                }
                            }
                        });
                        dlg.show(mActivity.getFragmentManager(), "dialog");

                    } catch (Exception e) {
                    }
                }
                break;
            // Delete is handled only for stored records. After confirmation the row is removed and
            // the app is told there is data to sync.
            case R.id.txt_delete:
                if (mIdx > 0) {
                    DialogYesNo dlg = DialogYesNo.newInstance(R.string.DataDeleteSuccessPopup_4);
                    dlg.setOnFinishListener(new BaseDialog.OnDialogFinishListener() {
                        @Override
                        public void onDialogFinish(BaseDialog dialog, Object obj) {
                            String result = (String) obj;
                            if ("true".equals(result)) {
                                // A result of 0 or less is treated as a failed delete, and nothing
                                // else happens.
                                int rs = mDb.delete(mIdx);
                                if (rs > 0) {
                                    // This broadcast is sent after both a successful save and a
                                    // successful delete, so listeners restart their sync timer.
                                    Intent intent = new Intent("air.SmartLog.android.RESET_SYNC_TIMER");
                                    intent.putExtra("has_sync_data", true);
                                    mActivity.sendBroadcast(intent);
                                    Util.showToast(mActivity, R.string.DataDeleteSuccessPopup_6);
                                    mActivity.backFragment();

                                    // The call to mApp.deleteSHealthData is posted to the main
                                    // looper so it runs after the fragment starts closing. Its
                                    // exceptions are ignored.
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                mApp.deleteSHealthData(data._createdate);
                                            } catch (Exception e) {
                                            }
                                        }
                                    });

                                    // Called directly after the posted delete is queued.
                                    mApp.uploadClinicData();
                                }
                            }
                        }
                    });
                    dlg.show(mActivity.getFragmentManager(), "dialog");
                }
                break;
            // Back from the calculator copies its glucose and carbs into the main form after range
            // checks. Back from settings saves them and returns to the calculator. Back from the
            // main panel leaves the fragment.
            case R.id.btn_back:
                // An out-of-range target or glucose keeps the calculator open, with focus on the
                // bad field.
                if (mLayoutInput[1].getVisibility() == View.VISIBLE) {
                    if (!checkTargetGlucoseRange())
                        return;

                    if (!validateGlucose(mEdtGlucoseSub))
                        return;

                    // Copies the calculator values back to the main form, which runs the main
                    // glucose watcher and updates GKI.
                    mEdtGlucose.setText(mEdtGlucoseSub.getText());
                    mEdtCarb.setText(mEdtCarbSub.getText());
                } else if (mLayoutInput[2].getVisibility() == View.VISIBLE) {
                    // A carb ratio outside 1 to 500 keeps the settings panel open.
                    if (!checkCarbRatioRange())
                        return;

                    // Saves the settings before switching back, so the next calculateInsulin reads
                    // the new values from preferences.
                    saveInsulinCalSetting();

                    mLayoutInput[2].setVisibility(View.GONE);
                    mLayoutInput[1].setVisibility(View.VISIBLE);
                    mImgInsulinSetting.setVisibility(View.VISIBLE);
                    return;
                }

                // Checks panel 0 after the calculator branch has fallen through, which then goes
                // on to restore the main panel.
                if (mLayoutInput[0].getVisibility() == View.VISIBLE) {
                    backFragment();
                } else {
                    // Insulin, weight, blood pressure and similar fields are checked before
                    // returning to the main form.
                    if (!validateAddon())
                        return;

                    mLayoutInput[0].setVisibility(View.VISIBLE);
                    mLayoutInput[1].setVisibility(View.GONE);
                    mLayoutInput[2].setVisibility(View.GONE);
                    mTxtSave.setVisibility(View.VISIBLE);
                    mImgInsulinSetting.setVisibility(View.GONE);

                    // Delete reappears only for edited records marked manual, the same rule
                    // setData uses for manual records.
                    if (mIdx > 0 && data != null) {
                        mTxtTitle.setVisibility(View.VISIBLE);
                        mBtnBack.setVisibility(View.VISIBLE);
                        if ("Y".equals(data._manual)) {
                            mTxtDelete.setVisibility(View.VISIBLE);
                        }
                    } else {
                        mTxtTitle.setVisibility(View.VISIBLE);
                        mBtnBack.setVisibility(View.GONE);
                    }
                }

                break;

            // Shows a date picker seeded with the tag in epoch seconds. A result of 0 keeps the
            // current date, and the selected state highlights the field while the dialog is open.
            case R.id.txt_date:
                mTxtDate.setSelected(true);

                // A missing tag passes 0 to the picker.
                DialogDatePicker dpd = DialogDatePicker.newInstance(mTxtDate.getTag() != null ? (Long) mTxtDate.getTag() : 0);
                dpd.setOnFinishListener(new BaseDialog.OnDialogFinishListener() {
                    @Override
                    public void onDialogFinish(BaseDialog dialog, Object obj) {
                        // A non-zero result is stored as the new tag, which getEventTimeSeconds
                        // and saveData read.
                        long result = (long) obj;
                        if (result != 0) {
                            mTxtDate.setText(Util.getDate(mActivity, result));
                            mTxtDate.setTag(result);
                        }
                        mTxtDate.setSelected(false);
                    }
                });
                dpd.show(getActivity().getFragmentManager(), "dialog");
                break;

            case R.id.txt_time:
                mTxtTime.setSelected(true);

                DialogTimePicker tpd = DialogTimePicker.newInstance(mTxtTime.getTag() != null ? (Long) mTxtTime.getTag() : 0);
                tpd.setOnFinishListener(new BaseDialog.OnDialogFinishListener() {
                    @Override
                    public void onDialogFinish(BaseDialog dialog, Object obj) {
                        long result = (long) obj;
                        if (result != 0) {
                            mTxtTime.setText(Util.getTime(mActivity, result));
                            mTxtTime.setTag(result);
                        }
                        mTxtTime.setSelected(false);
                    }
                });
                tpd.show(getActivity().getFragmentManager(), "dialog");
                break;

            // Opens the gallery, asking for storage permission first only below API level 29.
            case R.id.btn_gallery:
                // From API level 29 the picker is launched without requesting storage permission.
                if (Build.VERSION.SDK_INT >= 29) {
                    launchGallery();
                } else {
                    if (checkAndRequestPermission(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})) {
                        launchGallery();
                    }
                }
                break;

            // If permission is not yet granted, the request result in onRequestPermissionsResult
            // launches the camera instead.
            case R.id.btn_camera:
                if (checkAndRequestPermission(new String[]{Manifest.permission.CAMERA})) {
                    launchCamera();
                }
                break;

            // Opens the insulin calculator only when it is unlocked, the first insulin type is at
            // positions 1 to 3, and the record is not a flagged reading.
            case R.id.btn_insulin: {
                // Repeats the unlock check because the button's visibility is set only once in
                // initView.
                if (!Util.getPreferenceBool(getActivity(), "insulin_unlock", false))
                    return;

                int pos1 = _spinInsulin1.getSelectedItemPosition();

                // Position 0, meaning no insulin, and positions above 3 show an insulin type
                // error.
                if (pos1 == 0 || pos1 > 3) {
                    Util.showToast(mActivity, R.string.ERROR_INSULIN_TYPE);
                    return;
                }

                // Records with _flag_cs 1, a non-zero _flag_hilow or _flag_ketone 1 are refused
                // with a range error.
                if (data != null) {
                    if (data._flag_cs == 1 || data._flag_hilow != 0 || data._flag_ketone == 1) {
                        Util.showToast(mActivity, R.string.ERROR_INSULIN_GLUCOSE_RANGE);
                        return;
                    }
                }

                mLayoutInput[1].setVisibility(View.VISIBLE);
                mLayoutInput[0].setVisibility(View.GONE);
                mTxtDelete.setVisibility(View.GONE);
                mTxtSave.setVisibility(View.GONE);
                mImgInsulinSetting.setVisibility(View.VISIBLE);

                if (mIdx > 0 && data != null) {
                    mTxtTitle.setVisibility(View.GONE);
                    mBtnBack.setVisibility(View.VISIBLE);
                } else {
                    mTxtTitle.setVisibility(View.GONE);
                    mBtnBack.setVisibility(View.VISIBLE);
                }

                // Each setText runs the sub-field watchers, which already recompute the dose. The
                // explicit call also covers the case where both copies are unchanged.
                mEdtGlucoseSub.setText(mEdtGlucose.getText());
                mEdtCarbSub.setText(mEdtCarb.getText());
                calculateInsulin();
                break;
            }

            // Developer-mode entry to the calculator. It skips the unlock and type checks, and
            // opens the settings panel first when no carb ratio has been saved yet.
            case R.id.img_calculator: {
                if (data != null) {
                    if (data._flag_cs == 1 || data._flag_hilow != 0 || data._flag_ketone == 1) {
                        Util.showToast(mActivity, R.string.ERROR_INSULIN_GLUCOSE_RANGE);
                        return;
                    }
                }

                mLayoutInput[1].setVisibility(View.VISIBLE);
                mLayoutInput[0].setVisibility(View.GONE);
                mTxtDelete.setVisibility(View.GONE);
                mTxtSave.setVisibility(View.GONE);
                mImgInsulinSetting.setVisibility(View.VISIBLE);

                if (mIdx > 0 && data != null) {
                    mTxtTitle.setVisibility(View.GONE);
                    mBtnBack.setVisibility(View.VISIBLE);
                } else {
                    mTxtTitle.setVisibility(View.GONE);
                    mBtnBack.setVisibility(View.VISIBLE);
                }

                mEdtGlucoseSub.setText(mEdtGlucose.getText());
                mEdtCarbSub.setText(mEdtCarb.getText());
                calculateInsulin();

                {
                    // An empty saved ratio means the calculator has not been configured, so
                    // settings are shown instead.
                    String val = Util.getPreference(getActivity(), "insulin_cal_carb_ratio");

                    // The break inside the block leaves the switch, the same as the break after
                    // it.
                    if (val.length() <= 0) {
                        mImgInsulinSetting.setVisibility(View.GONE);
                        mLayoutInput[1].setVisibility(View.GONE);
                        mLayoutInput[2].setVisibility(View.VISIBLE);
                        break;
                    }
                }
                break;
            }
            // Opens the full-size viewer only when a photo exists. The bitmap is passed as JPEG
            // bytes at quality 100 in a Bundle.
            case R.id.img_photo: {
                if (mThumbnail == null)
                    return;

                // Compressing the bitmap into a byte array lets it travel in the Bundle.
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                mThumbnail.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                Bundle bundle = new Bundle();
                bundle.putByteArray("photo", byteArray);

                DialogPhoto photoDialog = new DialogPhoto(mActivity, bundle);
                photoDialog.show();
                break;
            }
            // Puts the placeholder image back and drops the URI and bitmap, so saveData stores a
            // null photo.
            case R.id.btn_delete_photo: {
                mPhoto.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.img_pic_128));
                mImageCaptureUri = null;
                if (mThumbnail != null) {
                    // Recycling frees the bitmap memory, so mThumbnail must be set to null before
                    // anything can draw it again.
                    mThumbnail.recycle();
                    mThumbnail = null;
                }
                break;
            }
            // Passes the current target, glucose and carb text to the explanation dialog, which
            // this listener dismisses when it finishes.
            case R.id.btn_insulin_info:
                DialogInsulinInfo dlg = DialogInsulinInfo.newInstance(
                        _editTargetGlucose.getText().toString(),
                        mEdtGlucoseSub.getText().toString(),
                        mEdtCarbSub.getText().toString());
                dlg.setOnFinishListener(new BaseDialog.OnDialogFinishListener() {
                    @Override
                    public void onDialogFinish(BaseDialog dialog, Object obj) {
                        dialog.dismiss();
                    }
                });

                dlg.show(mActivity.getFragmentManager(), "dialog");
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Drawable d1 = mActivity.getResources().getDrawable(R.drawable.adjustment2);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            d1 = mActivity.getResources().getDrawable(R.drawable.adjustment2_land);
        }

        Drawable drawables[] = new Drawable[1];
        drawables[0] = d1;
        LayerDrawable ld = new LayerDrawable(drawables);
        ld.setId(0, android.R.id.background);
    }

    /**
     * Receives the gallery or camera result and shows the returned thumbnail. The Intent parameter
     * named data hides the record field inside this method.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick leaves the current photo unchanged.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }

        switch (requestCode) {
            case PHOTO_GALLERY_REQUEST_ID: {
                // The picked content URI is kept and turned into a rotated thumbnail by getPath.
                mImageCaptureUri = data.getData();
                // A null result, from any failure inside getPath, shows the thumbnail error toast.
                mThumbnail = getPath(mImageCaptureUri);
                if (mThumbnail != null) {
                    mLayoutPhoto.setVisibility(View.VISIBLE);
                    mPhoto.setImageBitmap(mThumbnail);
                    mPhoto.setVisibility(View.VISIBLE);
                } else {
                    Util.showToast(mApp, R.string.ERROR_THUMBNAIL);
                }

                break;
            }

            case PHOTO_CAMERA_REQUEST_ID: {
                // ACTION_IMAGE_CAPTURE without an output URI returns a small bitmap in the data
                // extra.
                Bundle extras = data.getExtras();
                mThumbnail = (Bitmap) extras.get("data");

                try {
                    // Passes 0 degrees, so no rotation is applied. A failure leaves the unrotated
                    // bitmap in place.
                    mThumbnail = getRotatedBitmap(mThumbnail, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (mThumbnail != null) {
                    mLayoutPhoto.setVisibility(View.VISIBLE);
                    mPhoto.setImageBitmap(mThumbnail);
                    mPhoto.setVisibility(View.VISIBLE);
                } else {
                    Util.showToast(mApp, R.string.ERROR_THUMBNAIL);
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * The system back key leaves the screen only when the on-screen back button is hidden. In
     * every other state it does nothing here, and the visible button has to be used.
     */
    @Override
    protected void onBackPressed() {
        // The button is hidden only on the main panel of a new entry.
        if (mBtnBack.getVisibility() == View.GONE) {
            backFragment();
        }
    }

    /**
     * Keeps the index across recreation. onCreateView reads it back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("idx", mIdx);
    }

    /**
     * Starts the system image picker on external media images. The result arrives in
     * onActivityResult with the gallery request id.
     */
    private void launchGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
        intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, PHOTO_GALLERY_REQUEST_ID);
    }

    /**
     * Starts the camera app. The result arrives with the camera request id.
     */
    private void launchCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, PHOTO_CAMERA_REQUEST_ID);
    }

    /**
     * Returns the supported preview size whose aspect ratio is closest to w/h among those no
     * larger than w by h, or null when none fits. For example, with 1280×720 requested, 1280×720
     * has a difference of 0 and beats 640×480 with 0.445. On ties the earlier list entry is kept.
     */
    private Camera.Size getBestPreviewSize(Camera.Parameters parameters, int w, int h) {
        Camera.Size size = null;

        // Target aspect ratio computed in float to avoid integer division.
        float bestRatio = (float) w / h;
        float diff = Float.MAX_VALUE;

        List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
        for (Camera.Size previewSize : previewSizes) {
            // The ratio difference is compared before the size bound, so a closer ratio that does
            // not fit does not reduce diff.
            float newDiff = Math.abs((float) previewSize.width / previewSize.height - bestRatio);
            if (newDiff < diff) {
                if (previewSize.width <= w && previewSize.height <= h) {
                    size = previewSize;
                    diff = newDiff;
                }
            }
        }

        return size;
    }

    /**
     * Turns a gallery URI into a rotated thumbnail. It reads the image id, loads the MINI_KIND
     * thumbnail for that id, and rotates it by the EXIF orientation of the file. Any exception
     * returns null, and the cursor is closed in every case.
     */
    private Bitmap getPath(Uri uri) {
        String[] proj = {MediaStore.Images.Media._ID, MediaStore.Images.Media.ORIENTATION};
        Cursor cursor = null;
        try {
            // A null cursor or an empty result falls through to return null.
            cursor = getActivity().getContentResolver().query(uri, proj, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                int imageId = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                int orientationId = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION);

                int orientation = 0;

                imageId = cursor.getInt(imageId);
                orientationId = cursor.getInt(orientationId);

                Bitmap resizedBitmap = null;
                // The thumbnail is loaded by media id, not from the full file, which keeps the
                // bitmap small.
                Bitmap originalBitmap = MediaStore.Images.Thumbnails.getThumbnail(mApp.getContentResolver(), imageId, MediaStore.Images.Thumbnails.MINI_KIND, null);
                // The file path comes from the _data column and the rotation from its EXIF tag.
                orientation = getOrientationOfImage(getPathFromUri(uri));
                resizedBitmap = getRotatedBitmap(originalBitmap, orientation);

                return resizedBitmap;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the cursor on both the success and the error path.
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Reads the _data column from the first row for the given URI. getOrientationOfImage needs the
     * file path.
     */
    public String getPathFromUri(Uri uri) {
        Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
        cursor.moveToNext();
        // getColumnIndex returns -1 when the provider has no _data column.
        String path = cursor.getString(cursor.getColumnIndex("_data"));
        cursor.close();

        return path;
    }

    /**
     * Returns a copy rotated about its centre by the given degrees, for example 640×480 rotated by
     * 90 becomes 480×640. A null bitmap returns null.
     */
    public Bitmap getRotatedBitmap(Bitmap bitmap, int degrees) throws Exception {
        if (bitmap == null)
            return null;

        // A 90-degree request on a bitmap that is already taller than wide returns the bitmap
        // unchanged.
        if (degrees == 90 && bitmap.getWidth() < bitmap.getHeight()) {
            return bitmap;
        }

        Matrix m = new Matrix();
        // Rotating about the centre, with filtering on, lets createBitmap size the result to the
        // rotated bounds.
        m.setRotate(degrees, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
    }

    /**
     * Maps the EXIF orientation tag to 90, 180 or 270 degrees. Any other or missing tag gives 0,
     * and an unreadable file gives -1.
     */
    public int getOrientationOfImage(String filepath) {
        ExifInterface exif = null;

        try {
            exif = new ExifInterface(filepath);
        } catch (IOException e) {
            e.printStackTrace();
            // -1 reports an unreadable file, as distinct from the 0 used for no rotation.
            return -1;
        }
        // -1 is the default when the tag is absent.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

        if (orientation != -1) {
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;

            }
        }
        // Flip and transpose orientations also fall through to 0 here.
        return 0;
    }

    /**
     * For new entries only, sets the unit labels and keyboard types for glucose, weight and blood
     * pressure from the configuration.
     */
    private void setUnit() {
        if (mConfig._glucose_unit == UNIT.GLUCOSE.MMOLL) {
            mTxtGlucoseUnit.setText("mmol/L");
            _txtGlucoseUnit1.setText("mmol/L");
            _txtGlucoseUnit2.setText("mmol/L");
            mEdtGlucose.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            _editTargetGlucose.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            mEdtGlucoseSub.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else {
            mTxtGlucoseUnit.setText("mg/dL");
            _txtGlucoseUnit1.setText("mg/dL");
            _txtGlucoseUnit2.setText("mg/dL");
            mEdtGlucose.setInputType(InputType.TYPE_CLASS_NUMBER);
            _editTargetGlucose.setInputType(InputType.TYPE_CLASS_NUMBER);
            mEdtGlucoseSub.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        // Kilograms allow decimals, while pounds take whole numbers.
        if (mConfig._weight_unit == UNIT.WEIGHT.KG) {
            mTxtWeightUnit.setText("kg");
            mEdtWeight.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else {
            mTxtWeightUnit.setText("lbs");
            mEdtWeight.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        // kPa allows decimals, while mmHg takes whole numbers.
        if (mConfig._blood_pressure_unit == UNIT.BLOODPRESSURE.KPA) {
            mTxtBpUnit.setText("kPa");
            mEdtBlood1.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            mEdtBlood2.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else {
            mTxtBpUnit.setText("mmHg");
            mEdtBlood1.setInputType(InputType.TYPE_CLASS_NUMBER);
            mEdtBlood2.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }

    /**
     * Fills the form from the loaded record and decides what may be edited. Manual records are
     * fully editable. Device records lock date and time and open either glucose or ketone
     * depending on the kind of reading. Blood-pressure device records lock the pressure fields
     * instead.
     */
    private void setData() {
        // Records from this device id are treated as not manual, whatever their stored flag.
        if (data._device_id.equals("sHealth")) {
            data._manual = "N";
        }

        // Manual records get delete and editable date, time, glucose, ketone and pressure.
        if ("Y".equals(data._manual)) {
            mTxtDelete.setVisibility(View.VISIBLE);
            mTxtDate.setEnabled(true);
            mTxtTime.setEnabled(true);
            mEdtGlucose.setEnabled(true);
            mEdtKetone.setEnabled(true);
            mEdtGlucoseSub.setEnabled(true);
            mEdtBlood1.setEnabled(true);
            mEdtBlood2.setEnabled(true);
        } else {
            // Delete is offered for these two named sources only. Other device records hide it.
            if (data._device_id.equals("sHealth") || data._device_id.equals("SensDiary")) {
                mTxtDelete.setVisibility(View.VISIBLE);
            } else {
                mTxtDelete.setVisibility(View.GONE);
            }
            // Device timestamps stay fixed unless the blood-pressure rule below unlocks them.
            mTxtDate.setEnabled(false);
            mTxtTime.setEnabled(false);
            // A device id longer than one character marks a meter reading, while saveData gives
            // manual entries the id 0.
            if (data._device_id.length() > 1) {
                // A ketone reading is recognised by the K source marker, the ketone flag or a
                // stored ketone value. It keeps the measured ketone fixed and lets the user add
                // glucose, and the reverse applies for glucose readings.
                if ((data._device_id_from != null && data._device_id_from.equals("K")) || data._flag_ketone == 1 || data._ketone_data >= 0.0) {
                    mEdtKetone.setEnabled(false);
                    mEdtGlucose.setEnabled(true);
                    mLayoutGKIKetone.setEnabled(false);
                    mImgGKIKetone.setEnabled(false);
                    mLayoutGKIGlucose.setEnabled(true);
                    mImgGKIGlucose.setEnabled(true);
                } else {
                    mEdtKetone.setEnabled(true);
                    mEdtGlucose.setEnabled(false);
                    mLayoutGKIKetone.setEnabled(true);
                    mImgGKIKetone.setEnabled(true);
                    mLayoutGKIGlucose.setEnabled(false);
                    mImgGKIGlucose.setEnabled(false);
                }
                mEdtGlucoseSub.setEnabled(false);
                mEdtBlood1.setEnabled(true);
                mEdtBlood2.setEnabled(true);
                if (data != null) {
                    // Records with _flag_cs 1 or a non-zero _flag_hilow also lock glucose, ketone
                    // and both GKI pickers.
                    if (data._flag_cs == 1 || data._flag_hilow != 0) {
                        mLayoutGKIGlucose.setEnabled(false);
                        mLayoutGKIKetone.setEnabled(false);
                        mImgGKIGlucose.setEnabled(false);
                        mImgGKIKetone.setEnabled(false);
                        mEdtGlucose.setEnabled(false);
                        mEdtKetone.setEnabled(false);
                    }
                }
            }

            // Records from a blood-pressure device lock the pressure values and open glucose and
            // ketone for typing.
            if (data._device_id_bp != null && data._device_id_bp.length() > 1) {
                // Sequence number 1 also unlocks date and time. saveData then recomputes the
                // timestamp under the same condition.
                if (data._seq_number == 1) {
                    mTxtDate.setEnabled(true);
                    mTxtTime.setEnabled(true);
                }
                mEdtGlucose.setEnabled(true);
                mEdtKetone.setEnabled(true);
                mEdtGlucoseSub.setEnabled(true);
                mEdtBlood1.setEnabled(false);
                mEdtBlood2.setEnabled(false);
            }
        }

        // The stored free-text insulin name is shown only when the stored type is the last spinner
        // entry.
        if (data._insulin_type1 == _spinInsulin1.getCount() - 1) {
            _edtInsulinName1.setText(data._insulin_type1_name);
        }

        if (data._insulin_type2 == _spinInsulin2.getCount() - 1) {
            _edtInsulinName2.setText(data._insulin_type2_name);
        }

        // Captured before any user edit, so saveData can tell whether the timestamp changed.
        _createdate = data._createdate;
        mTxtDate.setText(data._date);
        mTxtDate.setTag(data._createdate);
        mTxtTime.setText(data._createtime);
        // Both tags hold the same epoch seconds. The date picker uses the day and the time picker
        // uses the hour and minute.
        mTxtTime.setTag(data._createdate);
        // Zero means no exercise time and shows as an empty field. The same rule applies to carbs
        // and insulin below.
        mEdtExerciseTime.setText(data._exercise_time > 0 ? "" + data._exercise_time : "");
        mEdtMemo.setText(data._memo);

        // A stored photo becomes the current thumbnail, so saving again keeps it unless it is
        // deleted.
        if (data._photo != null) {
            mLayoutPhoto.setVisibility(View.VISIBLE);
            mPhoto.setImageBitmap(data._photo);
            mThumbnail = data._photo;
        }

        try {
            // The fasting flag maps to event position 8, the same position saveData turns back
            // into the fasting flag.
            if (data._flag_fasting == 1) {
                mSpinEvent.setSelection(8);
            } else {
                // Each selection is applied only when the stored position is within the adapter's
                // count.
                if (mSpinEvent.getAdapter().getCount() > data._event)
                    mSpinEvent.setSelection(data._event);
            }

            // Selecting the insulin types here queues spinner callbacks, which run under
            // mIsInitView and so leave the amounts set below untouched.
            if (_spinInsulin1.getAdapter().getCount() > data._insulin_type1)
                _spinInsulin1.setSelection(data._insulin_type1);
            if (_spinInsulin2.getAdapter().getCount() > data._insulin_type2)
                _spinInsulin2.setSelection(data._insulin_type2);
            if (mSpinMedicine.getAdapter().getCount() > data._medicine)
                mSpinMedicine.setSelection(data._medicine);
            if (mSpinExercise.getAdapter().getCount() > data._exercise)
                mSpinExercise.setSelection(data._exercise);
        } catch (Exception e) {
        }

        // Amounts of 0 or less show empty.
        _edtInsulin1.setText(data._insulin1_amount > 0 ? "" + data._insulin1_amount : "");
        _edtInsulin2.setText(data._insulin2_amount > 0 ? "" + data._insulin2_amount : "");

        // Glucose labels and keyboards follow the unit. High and low readings switch the glucose
        // fields away from numeric input.
        if (mConfig._glucose_unit == UNIT.GLUCOSE.MMOLL) {
            mTxtGlucoseUnit.setText("mmol/L");
            _txtGlucoseUnit1.setText("mmol/L");
            _txtGlucoseUnit2.setText("mmol/L");
            // A zero _flag_hilow means a normal numeric reading.
            if (data._flag_hilow == 0) {
                mEdtGlucose.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                mEdtGlucoseSub.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            } else {
                mEdtGlucose.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                _editTargetGlucose.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                mEdtGlucoseSub.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            }
        } else {
            mTxtGlucoseUnit.setText("mg/dL");
            _txtGlucoseUnit1.setText("mg/dL");
            _txtGlucoseUnit2.setText("mg/dL");
            if (data._flag_hilow == 0) {
                mEdtGlucose.setInputType(InputType.TYPE_CLASS_NUMBER);
                _editTargetGlucose.setInputType(InputType.TYPE_CLASS_NUMBER);
                mEdtGlucoseSub.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else {
                mEdtGlucose.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                _editTargetGlucose.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                mEdtGlucoseSub.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            }

        }

        if (mConfig._weight_unit == UNIT.WEIGHT.KG) {
            mTxtWeightUnit.setText("kg");
            mEdtWeight.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else {
            mTxtWeightUnit.setText("lbs");
            mEdtWeight.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        if (mConfig._blood_pressure_unit == UNIT.BLOODPRESSURE.KPA) {
            mTxtBpUnit.setText("kPa");
            mEdtBlood1.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            mEdtBlood2.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else {
            mTxtBpUnit.setText("mmHg");
            mEdtBlood1.setInputType(InputType.TYPE_CLASS_NUMBER);
            mEdtBlood2.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        // Cleared so that the setText calls below run the watchers fully, which updates the GKI
        // picker states.
        disabledChange = false;
        // For ketone readings, the ketone field is first filled from _glucose_data divided by 10,
        // for example 15 gives 1.5. Above 8.0 or with _flag_hilow 1 it shows Hi, and with -2 it
        // shows Lo. The block further down overwrites this when _ketone_data is at least zero.
        if (data._flag_ketone == 1 || data._ketone_data >= 0.0) {
            if (data._flag_hilow == 1 || data._glucose_data / 10 > 8.0)
                mEdtKetone.setText("Hi ");
            else if (data._flag_hilow == -2)
                mEdtKetone.setText("Lo ");
            else {
                mEdtKetone.setText(String.valueOf(data._glucose_data / 10));
            }
        }

        // Normal readings show empty when 0 or less, Lo below mApp.getMinGlucose(), Hi above
        // mApp.getMaxGlucose(), and otherwise the value, truncated to an int in mg/dL.
        if (data._flag_hilow == 0) {
            if (data._glucose_data <= 0)
                mEdtGlucose.setText("");
            else if (data._glucose_data < mApp.getMinGlucose())
                mEdtGlucose.setText("Lo ");
            else if (data._glucose_data > mApp.getMaxGlucose())
                mEdtGlucose.setText("Hi ");
            else {
                if (mConfig._glucose_unit == UNIT.GLUCOSE.MGDL)
                    mEdtGlucose.setText(String.valueOf((int) data._glucose_data));
                else
                    mEdtGlucose.setText(String.valueOf(data._glucose_data));
            }

        } else {
            // With a non-zero _flag_hilow, -1 shows Lo and any other value shows Hi.
            if (data._flag_hilow == -1)
                mEdtGlucose.setText("Lo ");
            else
                mEdtGlucose.setText("Hi ");
        }

        // A stored ketone of at least zero is shown, with values above 8.0 shown as Hi.
        if (data._ketone_data >= 0.0) {
            if (data._device_id_from != null && data._device_id_from.equals("K")) {
                // For K-sourced records, _flag_hilow 1 also means Hi and -2 means Lo.
                if (data._flag_hilow == 1 || data._ketone_data > 8.0) {
                    mEdtKetone.setText("Hi ");
                } else if (data._flag_hilow == -2) {
                    mEdtKetone.setText("Lo ");
                } else {
                    mEdtKetone.setText(String.valueOf(data._ketone_data));
                }
            } else {
                if (data._ketone_data > 8.0)
                    mEdtKetone.setText("Hi ");
                else
                    mEdtKetone.setText(String.valueOf(data._ketone_data));
            }
        }

        // Negative GKI values mean none stored. saveData writes -1 for blanks.
        if (data._gki >= 0.0) {
            mTxtGKI.setText(String.valueOf(data._gki));
        }


        if (data._gki_glucose >= 0.0) {
            mTxtGKIGlucose.setText(mApp.getGlucoseStr(data._gki_glucose));
        }

        if (data._gki_ketone >= 0.0) {
            mTxtGKIKetone.setText(String.valueOf(data._gki_ketone));
        }

        // A stored picked glucose disables the ketone picker and a picked ketone disables the
        // glucose picker, matching the onClick dialog handlers.
        if (data._gki_glucose >= 0.0) {
            mLayoutGKIKetone.setEnabled(false);
            mImgGKIKetone.setEnabled(false);
        }

        if (data._gki_ketone >= 0.0) {
            mLayoutGKIGlucose.setEnabled(false);
            mImgGKIGlucose.setEnabled(false);
        }

        // Logs the stored weight next to its display conversion.
        Util.log("saved data = " + data._weight + ", conv data = " + mApp.getWeightStr(data._weight));
        String kgKey = mApp.getWeightStr(data._weight);
        // Comma decimal separators become dots so the parse in saveData and validateAddon accepts
        // the value, for example 70,5 becomes 70.5.
        String kgValue = kgKey.replaceAll(",", "\\.");
        mEdtWeight.setText(kgValue);

        // Pressure is shown only when at least one side is stored as positive.
        if (data._bp_hi > 0 || data._bp_low > 0) {
            mEdtBlood1.setText(mApp.getBpStr(data._bp_hi));
            mEdtBlood2.setText(mApp.getBpStr(data._bp_low));
        }

        try {
            mEdtCarb.setText(data._carb > 0 ? "" + data._carb : "");
            // The calculator copies are refreshed only when that panel is already visible.
            if (mLayoutInput[1].getVisibility() == View.VISIBLE) {
                mEdtGlucoseSub.setText(mEdtGlucose.getText());
                mEdtCarbSub.setText(mEdtCarb.getText());
            }
        } catch (Exception e) {
        }
        // _flag_cs 0 checks the box and _flag_cs 1 disables it. saveData writes the box back only
        // while it is enabled.
        mChkMyData.setChecked(data._flag_cs == 0);
        mChkMyData.setEnabled(data._flag_cs != 1);
    }

    /**
     * Accepts an empty or non-numeric target. A number outside the min and max target range shows
     * a unit-specific toast, focuses the field and returns false.
     */
    private boolean checkTargetGlucoseRange() {
        String str = _editTargetGlucose.getText().toString().trim();
        if (str.length() > 0) {
            try {
                double targetGlucose = Double.parseDouble(str);
                // Both limits come from mApp, so they are in the unit the user typed.
                if (targetGlucose < mApp.getMinTargetGlucose() || targetGlucose > mApp.getMaxTargetGlucose()) {
                    if (mConfig._glucose_unit == UNIT.GLUCOSE.MGDL)
                        Util.showToast(mActivity, R.string.invalid_range_target_glucose_mgdl_insulin_cal);
                    else
                        Util.showToast(mActivity, R.string.invalid_range_target_glucose_mmoll_insulin_cal);

                    _editTargetGlucose.requestFocus();
                    return false;
                }
            } catch (NumberFormatException e) {
            }
        }
        return true;
    }

    /**
     * Requires a whole number from 1 to 500. An empty field also fails, with the same toast and
     * focus.
     */
    private boolean checkCarbRatioRange() {
        String str = _edit_carb_ratio.getText().toString().trim();
        if (str.length() > 0) {
            // The field takes integers only, set in initView, so the text here is digits.
            int carbRatio = Integer.parseInt(str);
            if (carbRatio >= 1 && carbRatio <= 500) {
                return true;
            } else {
                Util.showToast(mActivity, R.string.invalid_range_carb_ratio_insulin_cal);
                _edit_carb_ratio.requestFocus();
            }
        } else {
            Util.showToast(mActivity, R.string.invalid_range_carb_ratio_insulin_cal);
            _edit_carb_ratio.requestFocus();
        }
        return false;
    }

    /**
     * Checks for saving the main form. It tests the glucose range and ketone at most 8.0, requires
     * the other value whenever a GKI glucose or ketone is picked, then runs validateAddon. Text
     * that does not parse, such as Hi, passes the range checks.
     */
    private boolean validate(EditText edtGlucose, EditText editKetone) {
        String str = edtGlucose.getText().toString().trim();
        String str2 = editKetone.getText().toString().trim();

        if (str.length() > 0) {
            try {
                if (Double.parseDouble(str) < mApp.getMinGlucose() || Double.parseDouble(str) > mApp.getMaxGlucose()) {
                    if (mConfig._glucose_unit == UNIT.GLUCOSE.MGDL)
                        Util.showToast(mActivity, R.string.DataSaveSuccessPopup_10);
                    else
                        Util.showToast(mActivity, R.string.DataSaveSuccessPopup_11);

                    edtGlucose.requestFocus();
                    return false;
                }
            } catch (Exception e) {
            }
        }

        // Ketone above 8.0 blocks the save with a toast and focus.
        if (str2.length() > 0) {
            try {
                double ketone = Double.parseDouble(str2);
                if (ketone > 8.0) {
                    Util.showToast(mActivity, R.string.out_of_range_ketone_value);
                    editKetone.requestFocus();
                    return false;
                }
            } catch (Exception e) {
            }
        }
        // A picked GKI glucose needs a typed ketone before saving.
        if (mTxtGKIGlucose.getText().toString().trim().length() > 0 && str2.length() <= 0) {
            Util.showToast(mActivity, R.string.enter_ketone_value);
            return false;
        }

        // A picked GKI ketone needs a typed glucose.
        if (mTxtGKIKetone.getText().toString().trim().length() > 0 && str.length() <= 0) {
            Util.showToast(mActivity, R.string.enter_glucose_value);
            return false;
        }

        // The remaining fields are checked only after glucose and ketone pass.
        return validateAddon();
    }

    /**
     * Range check used for the calculator's glucose copy. It uses the same limits and toasts as
     * validate.
     */
    private boolean validateGlucose(EditText editGlucose) {
        String str = editGlucose.getText().toString().trim();

        if (str.length() > 0) {
            try {
                if (Double.parseDouble(str) < mApp.getMinGlucose() || Double.parseDouble(str) > mApp.getMaxGlucose()) {
                    if (mConfig._glucose_unit == UNIT.GLUCOSE.MGDL)
                        Util.showToast(mActivity, R.string.DataSaveSuccessPopup_10);
                    else
                        Util.showToast(mActivity, R.string.DataSaveSuccessPopup_11);

                    editGlucose.requestFocus();
                    return false;
                }
            } catch (Exception e) {
            }
        }
        return true;
    }

    /**
     * Checks the secondary fields in order and stops at the first failure with a toast. Insulin
     * amounts must be 0.1 to 999.9, custom insulin names must be filled, weight must be in range,
     * an exercise choice needs a time, pressure must be a valid pair, and carbs and exercise time
     * must be 1 to 999.
     */
    private boolean validateAddon() {
        String str = _edtInsulin1.getText().toString().trim();
        if (str.length() > 0) {
            try {
                if (Double.parseDouble(str) < 0.1 || Double.parseDouble(str) > 999.9) {
                    Util.showToast(mActivity, R.string.DataSaveSuccessPopup_16);
                    _edtInsulin1.requestFocus();
                    return false;
                }
            } catch (NumberFormatException e) {
            }
        }

        str = _edtInsulin2.getText().toString().trim();
        if (str.length() > 0) {
            try {
                if (Double.parseDouble(str) < 0.1 || Double.parseDouble(str) > 999.9) {
                    Util.showToast(mActivity, R.string.DataSaveSuccessPopup_16);
                    _edtInsulin2.requestFocus();
                    return false;
                }
            } catch (NumberFormatException e) {
            }
        }

        // The last spinner entry requires a typed insulin name.
        if (_spinInsulin1.getSelectedItemPosition() == _spinInsulin1.getCount() - 1) {
            if (_edtInsulinName1.getText().toString().trim().length() <= 0) {
                Util.showToast(mActivity, R.string.enter_insulin_name);
                _edtInsulinName1.requestFocus();
                return false;
            }
        }

        if (_spinInsulin2.getSelectedItemPosition() == _spinInsulin2.getCount() - 1) {
            if (_edtInsulinName2.getText().toString().trim().length() <= 0) {
                Util.showToast(mActivity, R.string.enter_insulin_name);
                _edtInsulinName2.requestFocus();
                return false;
            }
        }

        // Weight limits come from mApp for the configured unit, and the toast names pounds or
        // kilograms.
        str = mEdtWeight.getText().toString().trim();
        if (str.length() > 0) {
            try {
                if (Double.parseDouble(str) < mApp.getMinWeight() || Double.parseDouble(str) > mApp.getMaxWeight()) {
                    if (mConfig._weight_unit == UNIT.WEIGHT.LBS)
                        Util.showToast(mActivity, R.string.ValidationWarningPopup_7);
                    else
                        Util.showToast(mActivity, R.string.ValidationWarningPopup_5);

                    mEdtWeight.requestFocus();
                    return false;
                }
            } catch (NumberFormatException e) {
            }
        }

        // Any exercise other than position 0 needs a time.
        if (mSpinExercise.getSelectedItemPosition() > 0) {
            if (mEdtExerciseTime.getText().toString().trim().length() <= 0) {
                Util.showToast(mActivity, R.string.enter_exercise_amount);
                mEdtExerciseTime.requestFocus();
                return false;
            }
        }

        // -1 marks an empty pressure field for the pairing check below.
        str = mEdtBlood1.getText().toString().trim();
        double sys = -1;
        if (str.length() > 0) {
            try {
                sys = Double.parseDouble(str);
                if (sys < mApp.getMinBp() || sys > mApp.getMaxBp()) {
                    if (mConfig._blood_pressure_unit == UNIT.BLOODPRESSURE.MMHG)
                        Util.showToast(mActivity, R.string.ValidationWarningPopup_13);
                    else
                        Util.showToast(mActivity, R.string.ValidationWarningPopup_14);

                    mEdtBlood1.requestFocus();
                    return false;
                }
            } catch (NumberFormatException e) {
            }
        }

        str = mEdtBlood2.getText().toString().trim();
        double dia = -1;
        if (str.length() > 0) {
            try {
                dia = Double.parseDouble(str);
                if (dia < mApp.getMinBp() || dia > mApp.getMaxBp()) {
                    if (mConfig._blood_pressure_unit == UNIT.BLOODPRESSURE.MMHG)
                        Util.showToast(mActivity, R.string.ValidationWarningPopup_13);
                    else
                        Util.showToast(mActivity, R.string.ValidationWarningPopup_14);

                    mEdtBlood1.requestFocus();
                    return false;
                }
            } catch (NumberFormatException e) {
            }
        }

        // Both pressures must be present or both absent, and systolic must exceed diastolic. For
        // example, 120 over 80 passes, 80 over 80 fails, and an empty systolic with a diastolic of
        // 80 fails.
        if ((sys == -1 && dia != -1) || (sys != -1 && dia == -1) || ((dia != -1) && (sys <= dia))) {
            Util.showToast(mActivity, R.string.ValidationWarningPopup_19);
            mEdtBlood1.requestFocus();
            return false;
        }

        // Carbs outside 1 to 999 fail. A parse error is ignored.
        str = mEdtCarb.getText().toString().trim();
        if (str.length() > 0) {
            try {
                if (Integer.parseInt(str) < 1 || Integer.parseInt(str) > 999) {
                    Util.showToast(mActivity, R.string.validation_warning_carb);
                    return false;
                }
            } catch (Exception e) {
            }
        }

        str = mEdtExerciseTime.getText().toString().trim();
        if (str.length() > 0) {
            try {
                if (Integer.parseInt(str) < 1 || Integer.parseInt(str) > 999) {
                    Util.showToast(mActivity, R.string.validation_warning_exercise);
                    return false;
                }
            } catch (Exception e) {
            }
        }

        return true;
    }

    /**
     * Computes (glucose − target) / sensitivity + carbs / carbRatio, rounded to one decimal, and
     * writes it to the dose label and the first insulin amount. For example, glucose 200, target
     * 100, sensitivity 50, carbs 60 and ratio 10 give 2 + 6 = 8.0. An empty or non-numeric glucose
     * or target throws and leaves the previous dose.
     */
    private void calculateInsulin() {
        String txtVal;

        try {
            Double dCarbRatio;
            {
                // The carb ratio is read from the saved preference, not the settings field, so
                // edits count only after the settings are saved. An empty value gives 10.
                String str = Util.getPreference(getActivity(), "insulin_cal_carb_ratio");
                if (str.length() > 0)
                    dCarbRatio = Double.parseDouble(str);
                else
                    dCarbRatio = 10.0;
            }

            Double dSensitivity;
            {
                // Sensitivity is also read from preferences in mg/dL. For mmol/L it is converted
                // to one decimal, like the field display.
                float val = Util.getPreferenceFloat(getActivity(), "insulin_cal_sensitivity", (float) 10.0);
                if (mConfig._glucose_unit == UNIT.GLUCOSE.MGDL)
                    txtVal = String.valueOf((int) val);
                else
                    txtVal = String.valueOf((double) Math.round(val * 10 / 18.016) / 10);

                dSensitivity = Double.parseDouble(txtVal);
            }

            // An empty target or glucose makes parseDouble throw, which ends the calculation.
            Double dTargetGlucose = Double.parseDouble(_editTargetGlucose.getText().toString());
            txtVal = mEdtGlucoseSub.getText().toString();
            Double dGlucose = Double.parseDouble(txtVal);

            // The glucose correction is negative when glucose is below target, which can pull the
            // total below zero.
            Double dGlucoseValue = ((dGlucose - dTargetGlucose) / dSensitivity);

            txtVal = mEdtCarbSub.getText().toString().trim();
            Double dCarb = 0.0;
            if (txtVal.length() > 0)
                dCarb = Double.parseDouble(txtVal);

            // Empty carbs count as 0, so only the correction term remains.
            Double dCarbValue = (dCarb / dCarbRatio);

            // Rounds to one decimal, for example 7.26 × 10 = 72.6, which rounds to 73 and gives
            // 7.3.
            txtVal = String.valueOf((double) (Math.round((dCarbValue + dGlucoseValue) * 10)) / 10);
            // A negative dose is shown as zero
            if (Double.parseDouble(txtVal) >= 0.0) {
                _txtInsulin.setText(txtVal);
                _edtInsulin1.setText(txtVal);
            } else {
                _txtInsulin.setText("0");
                _edtInsulin1.setText("0");
            }
        } catch (NumberFormatException e) {
            return;
        }

    }

    /**
     * Copies the form into the record, converts to stored units (mg/dL, pounds, mmHg), then
     * updates or inserts through DBProc. On success it broadcasts a sync reset and queues the
     * external data update.
     */
    private void saveData() {
        // A new record is manual, with device id 0 and sequence number 0, which setData later
        // treats as fully editable.
        if (mIdx == 0 || data == null) {
            data = new GlucoseDataEx();
            data._device_id = "0";
            data._seq_number = 0;
            data._manual = "Y";
        }

        // A device ketone reading is marked with source K before its flag is cleared, so setData
        // still recognises it as a ketone reading later.
        if (data._flag_ketone == 1 && data._device_id.length() > 1) {
            data._device_id_from = "K";
        }

        // The ketone flag is always cleared on save. Ketone presence is carried by _ketone_data
        // from then on.
        data._flag_ketone = 0;

        // The timestamp is rebuilt from the pickers only where setData enabled them: manual
        // records and blood-pressure device records with sequence number 1.
        if ("Y".equals(data._manual) || (data._device_id_bp != null && data._device_id_bp.length() > 1 && data._seq_number == 1)) {
            Calendar old = Calendar.getInstance();
            old.setTimeInMillis((long) mTxtDate.getTag() * 1000l);

            Calendar now = (Calendar) old.clone();
            now.setTimeInMillis((long) mTxtTime.getTag() * 1000l);
            old.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
            old.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
            old.set(Calendar.SECOND, 0);
            old.set(Calendar.MILLISECOND, 0);
            data._createdate = old.getTimeInMillis() / 1000l;
            // Keeps the ISO 8601 form in step with the epoch seconds.
            data._createdate_iso8601 = Util.getCloudDate(data._createdate);

            // An edited timestamp also resets the high/low marker.
            data._flag_hilow = 0;
        }

        // If the typed text does not parse, such as Hi, the record's current value is kept.
        double glucoseValue = data._glucose_data, ketoneValue = data._ketone_data;
        if (mEdtGlucose.getText().toString().trim().length() > 0) {
            try {
                glucoseValue = Double.parseDouble(mEdtGlucose.getText().toString());
            } catch (NumberFormatException e) {
            }
            // mmol/L is stored as rounded mg/dL, for example 5.5 × 18.016 = 99.09, stored as 99.
            if (mConfig._glucose_unit == UNIT.GLUCOSE.MMOLL) {
                data._glucose_data = (double) Math.round(glucoseValue * 18.016);
            } else {
                data._glucose_data = glucoseValue;
            }
        } else {
            // An empty glucose is stored as 0, which setData shows as empty.
            data._glucose_data = 0;
        }

        if (mEdtKetone.getText().toString().trim().length() > 0) {
            try {
                ketoneValue = Double.parseDouble(mEdtKetone.getText().toString());
            } catch (NumberFormatException e) {
            }
            data._ketone_data = ketoneValue;
        } else {
            // An empty ketone is stored as -1, and every at-least-zero check elsewhere treats that
            // as absent.
            data._ketone_data = -1;
        }

        // The shown GKI result is stored as is, or -1 when blank.
        String value = mTxtGKI.getText().toString().trim();
        if (value.length() > 0) {
            data._gki = Double.parseDouble(value);
        } else {
            data._gki = -1;
        }


        value = mTxtGKIGlucose.getText().toString().trim();
        double glucoseValueGKI = data._gki_glucose;
        if (value.length() > 0) {
            // The picked glucose text may use a comma decimal separator, so it is replaced before
            // parsing. mmol/L is stored as rounded mg/dL, like the main glucose.
            String newvalue = value.replace(",", ".");
            try {
                glucoseValueGKI = Double.parseDouble(newvalue);

                if (mConfig._glucose_unit == UNIT.GLUCOSE.MMOLL) {
                    data._gki_glucose = (double) Math.round(glucoseValueGKI * 18.016);
                } else {
                    data._gki_glucose = glucoseValueGKI;
                }
            } catch (ParseException e) {

                e.printStackTrace();
            }
        } else {
            data._gki_glucose = -1;
        }

        value = mTxtGKIKetone.getText().toString().trim();
        // Picked ketone is stored as shown, with -1 for none.
        if (value.length() > 0) {
            data._gki_ketone = Double.parseDouble(value);
        } else {
            data._gki_ketone = -1;
        }

        // Manual and blood-pressure device records always save with _flag_hilow 0.
        if ("Y".equals(data._manual) || (data._device_id_bp != null && data._device_id_bp.length() > 1)) {
            data._flag_hilow = 0;
        }
        // The spinner position is stored along with its display text.
        data._event = mSpinEvent.getSelectedItemPosition();
        if (data._event >= 0) {
            data._event_name = mSpinEvent.getSelectedItem().toString();
        }
        // Positions 1, 3 and 5 set _flag_meal to -1. Positions 2, 4 and 6 set it to 1. Positions 0
        // and 7 set it to 0. Position 8 sets the fasting flag, which setData maps back to position
        // 8.
        switch (data._event) {
            case 1:
            case 3:
            case 5:
                data._flag_meal = -1;
                data._flag_fasting = 0;
                break;
            case 2:
            case 4:
            case 6:
                data._flag_meal = 1;
                data._flag_fasting = 0;
                break;
            case 0:
            case 7:
                data._flag_meal = 0;
                data._flag_fasting = 0;
                break;
            case 8:
                data._flag_meal = 0;
                data._flag_fasting = 1;
                break;
        }

        try {
            // A parse failure keeps the previous carb value.
            data._carb = mEdtCarb.getText().length() > 0 ? Integer.parseInt(mEdtCarb.getText().toString()) : 0;
        } catch (NumberFormatException e) {
        }

        // The selected types are saved to preferences so the next new entry starts with them.
        try {
            data._insulin_type1 = _spinInsulin1.getSelectedItemPosition();
            Util.setPreference(mActivity, "insulin_type1", data._insulin_type1);
            if (data._insulin_type1 >= 0) {
                data._insulin_type1_name = _spinInsulin1.getSelectedItem().toString();

                // For the last entry, the typed name replaces the spinner label.
                if (data._insulin_type1 == _spinInsulin1.getCount() - 1)
                    data._insulin_type1_name = _edtInsulinName1.getText().toString().trim();
            }

            // The name is remembered for position 27, the same position initView checks when
            // restoring it.
            if (data._insulin_type1 == 27) {
                Util.setPreference(mActivity, "insulin_type1_direct_input", data._insulin_type1_name);
            }

            // Exceptions in this block are swallowed, and any fields not reached keep their old
            // values.
            data._insulin1_amount = _edtInsulin1.getText().length() > 0 ? Double.parseDouble(_edtInsulin1.getText().toString()) : 0.0;
        } catch (Exception e) {
        }

        try {
            data._insulin_type2 = _spinInsulin2.getSelectedItemPosition();
            Util.setPreference(mActivity, "insulin_type2", data._insulin_type2);
            if (data._insulin_type2 >= 0) {
                data._insulin_type2_name = _spinInsulin2.getSelectedItem().toString();

                if (data._insulin_type2 == _spinInsulin2.getCount() - 1)
                    data._insulin_type2_name = _edtInsulinName2.getText().toString().trim();
            }

            if (data._insulin_type2 == 27) {
                Util.setPreference(mActivity, "insulin_type2_direct_input", data._insulin_type2_name);
            }

            data._insulin2_amount = _edtInsulin2.getText().length() > 0 ? Double.parseDouble(_edtInsulin2.getText().toString()) : 0.0;
        } catch (Exception e) {
        }

        // The target is saved for the calculator in mg/dL, for example 5.6 mmol/L × 18.016 =
        // 100.9, stored as 101. A text that does not parse saves 0.
        if (_editTargetGlucose.getText().length() > 0) {
            float val = 0;
            try {
                val = Float.parseFloat(_editTargetGlucose.getText().toString());
            } catch (NumberFormatException e) {
            }

            if (mConfig._glucose_unit == UNIT.GLUCOSE.MMOLL)
                Util.setPreference((Context) mActivity, "insulin_target_glucose", (float) Math.round(val * 18.016));
            else
                Util.setPreference(mActivity, "insulin_target_glucose", val);
        }
        // Medicine and exercise store both the position and the label text.
        data._medicine = mSpinMedicine.getSelectedItemPosition();
        if (data._medicine >= 0) {
            data._medicine_name = mSpinMedicine.getSelectedItem().toString();
        }
        data._exercise = mSpinExercise.getSelectedItemPosition();
        if (data._exercise >= 0) {
            data._exercise_name = mSpinExercise.getSelectedItem().toString();
        }
        try {
            // A parse failure keeps the old exercise time.
            data._exercise_time = mEdtExerciseTime.getText().length() > 0 ? Integer.parseInt(mEdtExerciseTime.getText().toString()) : 0;
        } catch (NumberFormatException e) {
        }

        try {
            data._weight = mEdtWeight.getText().length() > 0 ? Double.parseDouble(mEdtWeight.getText().toString()) : 0.0;
        } catch (NumberFormatException e) {
        }

        try {
            data._bp_hi = mEdtBlood1.getText().length() > 0 ? Double.parseDouble(mEdtBlood1.getText().toString()) : 0.0;
        } catch (NumberFormatException e) {
        }
        try {
            data._bp_low = mEdtBlood2.getText().length() > 0 ? Double.parseDouble(mEdtBlood2.getText().toString()) : 0.0;
        } catch (NumberFormatException e) {
        }

        data._memo = mEdtMemo.getText().toString().trim();
        // Shares the thumbnail bitmap object with the record instead of copying it.
        data._photo = mThumbnail;

        // Weight is stored in lbs and blood pressure in mmHg
        if (mConfig._weight_unit == UNIT.WEIGHT.KG) {
            // For example, 70 kg × 2.2046 = 154.32 lbs.
            data._weight = (data._weight * 2.2046);
        }
        Util.log("save data = " + data._exercise_time);
        if (mConfig._blood_pressure_unit == UNIT.BLOODPRESSURE.KPA) {
            // For example, 16 kPa × 7.50062 = 120.01 mmHg.
            data._bp_low = data._bp_low * 7.50062;
            data._bp_hi = data._bp_hi * 7.50062;
        }

        {
            // The checkbox writes 0 when checked and 2 when unchecked. A disabled box, from
            // _flag_cs 1, leaves the flag unchanged.
            if (mChkMyData.isEnabled()) {
                if (mChkMyData.isChecked())
                    data._flag_cs = 0;
                else
                    data._flag_cs = 2;
            }
        }
        {
            // A non-zero meal flag clears _flag_nomark.
            if (data._flag_meal != 0)
                data._flag_nomark = 0;
        }

        int ret = 0;
        // Stored records are updated in place when the timestamp is unchanged. When it changed
        // they are deleted and re-inserted, and the insert happens only if the delete succeeded.
        if (mIdx > 0) {
            if (_createdate == data._createdate) {
                ret = mDb.update(data);
            } else {
                if (mDb.delete(data._idx) > 0) {
                    ret = mDb.insert(data, false);
                }
            }
        } else {
            ret = mDb.insert(data, false);
        }

        // A positive result counts as success. 0 or less shows the save-failed toast and keeps the
        // form open.
        if (ret > 0) {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEdtGlucose.getWindowToken(), 0);

            Util.showToast(mActivity, R.string.CheckListDataSavePopup_3);

            // Tells listeners there is new data so they restart their sync timer.
            Intent intent = new Intent("air.SmartLog.android.RESET_SYNC_TIMER");
            intent.putExtra("has_sync_data", true);
            mActivity.sendBroadcast(intent);

            if (mIdx == 0) {
                // New records with a positive glucose are shared and synced using a text made of
                // the date and time, a line break, then the value and unit.
                if (data._glucose_data > 0.0) {
                    final StringBuffer buf = new StringBuffer(Util.getDateTime(mActivity, data._createdate)).append("\n").append(mApp.getGlucoseStr(data._glucose_data)).append(mConfig._s_glucose_unit);
                    // Posted to run after this method returns. Its exceptions are ignored.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mApp.shareAndSyncData(data, buf.toString());
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            } else {
                // An unchanged timestamp updates the external record. A changed one deletes the
                // entry for the old timestamp and inserts the new record.
                if (_createdate == data._createdate) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mApp.updateSHealthData(data);
                            } catch (Exception e) {
                            }
                        }
                    });
                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mApp.deleteSHealthData(_createdate);
                                mApp.insertSHealthData(data);
                            } catch (Exception e) {
                            }
                        }
                    });
                }
                // Edits also trigger the clinic upload, as delete does.
                mApp.uploadClinicData();
            }

            // New entries return to menu 0 and edits pop back to the previous fragment.
            if (mIdx == 0) {
                mActivity.setMenu(0);
            } else {
                backFragment();
            }
        } else {
            Util.showToast(mActivity, R.string.DataSaveSuccessPopup_15);
        }

    }

    /**
     * PushService completion returns to the first menu whatever the return code.
     */
    @Override
    public void onComplete(int returnCode, String returnDescription) {
        mActivity.setMenu(0);
    }

    /**
     * Stores the calculator settings that calculateInsulin reads: the carb ratio as raw text and
     * the sensitivity as mg/dL.
     */
    private void saveInsulinCalSetting() {
        // The ratio is saved even if empty. calculateInsulin and initView then fall back to 10.
        Util.setPreference(mActivity, "insulin_cal_carb_ratio", _edit_carb_ratio.getText().toString());

        // An empty sensitivity keeps the previous preference. Text that does not parse stores 0.
        if (_edit_sensitivity.getText().length() > 0) {
            float val = 0;
            try {
                val = Float.parseFloat(_edit_sensitivity.getText().toString());
            } catch (NumberFormatException e) {
            }

            // mmol/L is converted and rounded, for example 2.8 × 18.016 = 50.4, stored as 50.
            if (mConfig._glucose_unit == UNIT.GLUCOSE.MMOLL)
                Util.setPreference((Context) mActivity, "insulin_cal_sensitivity", (float) Math.round(val * 18.016));
            else
                Util.setPreference(mActivity, "insulin_cal_sensitivity", val);
        }
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(_edit_sensitivity.getWindowToken(), 0);
    }

    /**
     * Handles request code 1 from checkAndRequestPermission. A single granted permission launches
     * the camera or gallery to match it. A refusal shows either a toast or, when the system will
     * no longer ask, a dialog leading to the app's settings page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes are ignored.
        if (requestCode == 1) {
            if (permissions.length <= 1) {
                // Only the first result is checked on the single-permission path.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (permissions[0].equals(Manifest.permission.CAMERA)) {
                        launchCamera();
                    } else if (permissions[0].equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        launchGallery();
                    }
                } else if (permissions.length > 0) {
                    // shouldShowRequestPermissionRationale returning false after a refusal means
                    // the system will not show the prompt again, so the user is pointed to
                    // settings.
                    if (!shouldShowRequestPermissionRationale(permissions[0])) {
                        new AlertDialog.Builder(mActivity)
                                .setTitle(mActivity.getString(R.string.permission_required))
                                .setMessage(mActivity.getString(R.string.forcefully_denied_permission_msg, mActivity.getString(R.string.GALLERY), mActivity.getString(R.string.storage)))
                                .setPositiveButton(mActivity.getString(R.string.settings), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.parse("package:" + mActivity.getPackageName());
                                        intent.setData(uri);
                                        mActivity.startActivity(intent);
                                    }
                                })
                                .setNegativeButton(mActivity.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        /* Nothing to do*/
                                    }
                                })
                                .setCancelable(false)
                                .create().show();
                    } else {
                        Util.showToast(mActivity.getApplicationContext(), mActivity.getString(R.string.allow_permission_required, mActivity.getString(R.string.GALLERY), mActivity.getString(R.string.storage)));
                    }
                }
            } else {
                // With several permissions, the camera launches only when every result is granted.
                boolean isAllPermissionGranted = true;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        isAllPermissionGranted = false;
                    }
                }

                // An empty grantResults array leaves the flag true here.
                if (isAllPermissionGranted) {
                    launchCamera();
                } else {
                    // When both permissions can still be asked for, a toast is enough. Otherwise
                    // the settings dialog is shown.
                    if (shouldShowRequestPermissionRationale(permissions[0])
                            && (permissions.length > 1
                            && shouldShowRequestPermissionRationale(permissions[1]))) {
                        Util.showToast(mActivity.getApplicationContext(), mActivity.getString(
                                R.string.allow_permission_required,
                                mActivity.getString(R.string.camera),
                                mActivity.getString(R.string.CAMERA)
                                        + ", " + mActivity.getString(R.string.storage)));
                    } else {
                        new AlertDialog.Builder(mActivity)
                                .setTitle(mActivity.getString(R.string.permission_required))
                                .setMessage(mActivity.getString(R.string.forcefully_denied_permission_msg,
                                        mActivity.getString(R.string.camera),
                                        mActivity.getString(R.string.CAMERA)
                                                + ", " + mActivity.getString(R.string.storage)))
                                .setPositiveButton(mActivity.getString(R.string.settings), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.parse("package:" + mActivity.getPackageName());
                                        intent.setData(uri);
                                        mActivity.startActivity(intent);
                                    }
                                })
                                .setNegativeButton(mActivity.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        /* Nothing to do*/
                                    }
                                })
                                .setCancelable(false)
                                .create().show();
                    }
                }
            }
        }
    }

    /**
     * Returns true when every listed permission is already granted. Otherwise it requests the
     * missing ones with code 1 and returns false, and the caller's action continues in
     * onRequestPermissionsResult. The single-permission path reads permissions[0], so the array
     * must not be empty.
     */
    public boolean checkAndRequestPermission(String[] permissions) {
        int permCode = PermissionChecker.PERMISSION_GRANTED;
        // Stays true unless a missing permission is found on the multi-permission path.
        boolean resultFlag = true;
        // if there is only one permission we need to check
        if (permissions.length <= 1) {
            //is it already granted?
            if (PermissionChecker.checkSelfPermission(mActivity, permissions[0]) != permCode) {
                if (shouldShowRequestPermissionRationale(permissions[0])) {
                    ActivityCompat.requestPermissions(mActivity, new String[]{permissions[0]}, 1);
                } else {
                    ActivityCompat.requestPermissions(mActivity, new String[]{permissions[0]}, 1);
                }
                return false;
            }
        } else {
            //when multiple permissions are way to go
            ArrayList<String> listOfPermToRequest = new ArrayList<>();
            // Collects only the permissions not yet granted, so the system prompt shows just
            // those.
            for (String perm : permissions) {
                if (PermissionChecker.checkSelfPermission(mActivity, perm) != permCode) {
                    if (shouldShowRequestPermissionRationale(perm)) {
                        listOfPermToRequest.add(perm);
                    } else {
                        listOfPermToRequest.add(perm);
                    }
                    resultFlag = false;
                }
            }

            // The request is sent only when something is missing.
            if (listOfPermToRequest.size() > 0) {
                ActivityCompat.requestPermissions(mActivity, (String[]) listOfPermToRequest.toArray(new String[0]), 1);
            }
        }
        return resultFlag;
    }

    // Limits input to the given number of digits after the decimal separator.
    public class DecimalDigitsInputFilter implements InputFilter {
        private final int decimalDigits;

        public DecimalDigitsInputFilter(int decimalDigits) {
            this.decimalDigits = decimalDigits;
        }

        /**
         * Decides before insertion whether the typed source may go into dest. Returning null
         * accepts the source as is, and returning an empty string drops it. For one decimal digit,
         * dest 5. accepts a 5 to make 5.5, while dest 5.5 rejects any further digit after the
         * separator.
         */
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // -1 means the current text has no separator yet.
            int dotPos = -1;
            int len = dest.length();
            for (int i = 0; i < len; i++) {
                char c = dest.charAt(i);
                // Both a dot and a comma count as the decimal separator.
                if (c == '.' || c == ',') {
                    dotPos = i;
                    break;
                }
            }
            // Without a separator, every input is accepted, including the first separator.
            if (dotPos >= 0) {
                // A second separator is rejected.
                if (source.equals(".") || source.equals(",")) {
                    return "";
                }

                // Edits that end at or before the separator change the whole-number part and are
                // always allowed.
                if (dend <= dotPos) {
                    return null;
                }

                // Counts the digits already after the separator. len − dotPos includes the
                // separator itself, so for 5.5 it is 2, which exceeds 1 and rejects the input.
                if (len - dotPos > decimalDigits) {
                    return "";
                }
            }
            // Inputs not rejected above pass through unchanged.
            return null;
        }

    }

}
