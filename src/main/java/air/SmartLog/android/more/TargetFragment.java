/*
 * Settings screen where the user edits the glucose target range, the low-glucose threshold, and
 * the ketone, GKI and weight targets, then checks them and writes them to the database. initView
 * fills the fields from the shared config. It gives each field a one-decimal input filter and a
 * watcher that reverts or clears entries beyond that field's limit. The GKI row appears only when
 * the PREF_IS_GKI_ON preference is set. Tapping back runs validate and, only if it passes,
 * saveConfig, which converts mmol/L glucose to mg/dL and kg weight to lb before updating the
 * stored config and leaving the screen. Reset refills the glucose defaults in the current unit and
 * blanks the other targets without saving.
 */
package air.SmartLog.android.more;

import air.SmartLog.android.BaseContainerFragment;
import air.SmartLog.android.R;
import air.SmartLog.android.database.DBProc;
import air.SmartLog.android.datatypes.UNIT;
import air.SmartLog.android.datatypes.UserConfig;
import air.SmartLog.android.util.Util;

import android.content.Context;
import android.os.Bundle;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Handles its own back and reset clicks. Glucose and weight limits come from mApp and the current
 * units from mConfig, and initView reads both, so they must be available before onCreateView runs.
 */
public class TargetFragment extends BaseContainerFragment implements View.OnClickListener {


    /**
     * Target weight, typed in the unit the config reports; saveConfig converts a kg entry to lb
     * before storing it.
     */
    private EditText mEdtWeightTarget;
    /**
     * Lower and upper bounds of the glucose target range and the separate low-glucose threshold,
     * all typed in the current glucose unit; validate accepts them only when threshold <= low <
     * high.
     */
    private EditText mEdtGlucoseTargetLo, mEdtGlucoseTargetHi, mEdtGlucoseUnder;

    /**
     * Ketone target; an empty field means no target and is saved as -1.
     */
    private EditText mEdtKetoneTarget;
    /**
     * Glucose-ketone index target, accepted from 0.1 to 10.0; an empty field is saved as -1.
     */
    private EditText mEdtGKITarget;

    /**
     * Unit labels beside the glucose and weight fields, filled from the config's unit strings.
     */
    private TextView mTxtGlucoseUnit, mTxtGlucoseUnit2, mTxtWeigthUnit;
    /**
     * Database handle taken from the application in onCreateView; saveConfig writes through it and
     * reads the config back from it.
     */
    private DBProc mDb;

    /**
     * Row holding the GKI field, hidden unless the PREF_IS_GKI_ON preference is true.
     */
    private LinearLayout mGkiLayout;

    /** true neu dang lam tat, de lui butotn input la khong loi */
    private boolean disabledChange = true;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the container attaches the returned view itself.
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_more_target, container, false);
        // Returning true consumes every touch that reaches the layout itself, so taps on empty
        // space do not fall through to views beneath this fragment.
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });
        // mDb is set before initView wires up the back button, whose handler ends in saveConfig.
        mDb = mApp.getDatabase();
        initView(layout);
        return layout;
    }

    /**
     * Binds every field and installs its filter and watcher before any text is set, then sets
     * input types, unit labels and the stored values. Because the watchers are attached first, the
     * initial setText calls also pass through them.
     */
    private void initView(LinearLayout view) {
        view.findViewById(R.id.btn_back).setOnClickListener(this);
        view.findViewById(R.id.btn_reset).setOnClickListener(this);

        mGkiLayout = (LinearLayout) view.findViewById(R.id.layout_gki);


        // The preference defaults to false, so the GKI row stays hidden when it has never been
        // set.
        if(Util.getPreferenceBool(mActivity, "PREF_IS_GKI_ON", false)) {
            mGkiLayout.setVisibility(View.VISIBLE);
        } else {
            mGkiLayout.setVisibility(View.GONE);
        }

        //Cai dam bao gia tri target hay nhung field deu la so lon hon 0 thi kiem tra co > max khong
        mEdtGlucoseTargetLo = (EditText) view.findViewById(R.id.edt_target_low);
        // DecimalDigitsInputFilter(1) lets at most one character follow a point or comma; the
        // watcher below adds unit-dependent checks on top of it.
        mEdtGlucoseTargetLo.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(1)});
        mEdtGlucoseTargetLo.addTextChangedListener(new TextWatcher() {
            // Text as it was just before the current edit, captured in beforeTextChanged so that
            // afterTextChanged can restore it.
            private String beforeText;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // In mmol/L the field is cleared outright when the helper counts more than one
                // decimal digit, and returning skips the range check on that pass; in mg/dL this
                // check is skipped.
                if(mConfig._glucose_unit == UNIT.GLUCOSE.MMOLL) {
                    if(Util.getDecimalDigitsCount(s.toString()) > 1) {
                        mEdtGlucoseTargetLo.setText("");
                        return;
                    }
                }

                String str = s.toString();
                if(str.length() > 0) {
                    try {
                        double dbVal = Double.parseDouble(str);
                        // An entry above mApp.getMaxGlucose() is undone by restoring the previous
                        // text and putting the cursor at its end. The restore runs this watcher
                        // once more on the old text. Text that cannot be parsed, such as a lone
                        // '.', is left as typed.
                        if(dbVal > mApp.getMaxGlucose()) {
                            mEdtGlucoseTargetLo.setText(beforeText);
                            mEdtGlucoseTargetLo.setSelection(mEdtGlucoseTargetLo.length());
                        }
                    } catch (NumberFormatException e) {
                    }
                }
            }
        });
        // Same filter and watcher rules as the low bound, applied to the upper bound of the range.
        mEdtGlucoseTargetHi = (EditText) view.findViewById(R.id.edt_target_hi);
        mEdtGlucoseTargetHi.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(1)});
        mEdtGlucoseTargetHi.addTextChangedListener(new TextWatcher() {
            private String beforeText;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(mConfig._glucose_unit == UNIT.GLUCOSE.MMOLL) {
                    if(Util.getDecimalDigitsCount(s.toString()) > 1) {
                        mEdtGlucoseTargetHi.setText("");
                        return;
                    }
                }

                String str = s.toString();
                if(str.length() > 0) {
                    try {
                        double dbVal = Double.parseDouble(str);
                        if(dbVal > mApp.getMaxGlucose()) {
                            mEdtGlucoseTargetHi.setText(beforeText);
                            mEdtGlucoseTargetHi.setSelection(mEdtGlucoseTargetHi.length());
                        }
                    } catch (NumberFormatException e) {
                    }
                }
            }
        });
        // Same filter and watcher rules again, applied to the low-glucose threshold.
        mEdtGlucoseUnder = (EditText) view.findViewById(R.id.edt_low);
        mEdtGlucoseUnder.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(1)});
        mEdtGlucoseUnder.addTextChangedListener(new TextWatcher() {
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
                if(mConfig._glucose_unit == UNIT.GLUCOSE.MMOLL) {
                    if(Util.getDecimalDigitsCount(s.toString()) > 1) {
                        mEdtGlucoseUnder.setText("");
                        return;
                    }
                }

                String str = s.toString();
                if(str.length() > 0) {
                    try {
                        double dbVal = Double.parseDouble(str);
                        if(dbVal > mApp.getMaxGlucose()) {
                            mEdtGlucoseUnder.setText(beforeText);
                            mEdtGlucoseUnder.setSelection(mEdtGlucoseUnder.length());
                        }
                    } catch (NumberFormatException e) {
                    }
                }
            }
        });

        // ketone
        mEdtKetoneTarget = (EditText) view.findViewById(R.id.edt_target_ketone);
        // Ketone always takes decimals, whatever the glucose unit.
        mEdtKetoneTarget.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        mEdtKetoneTarget.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(1)});
        mEdtKetoneTarget.addTextChangedListener(new TextWatcher() {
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
                // Unlike on the glucose fields, this digit check runs in every unit.
                if(Util.getDecimalDigitsCount(s.toString()) > 1) {
                    mEdtKetoneTarget.setText("");
                    return;
                }

                // disabledChange, shared with the GKI watcher, skips one range check. It starts
                // true, so the first ketone or GKI change that passes the digit check (normally
                // the value set in initView) is not checked. It is set again just before a revert,
                // so the revert's own callback is not checked either. Example: typing 9 into an
                // empty field gives 9 > 8.0, so the flag is set and "" is restored; that callback
                // clears the flag.
                if(disabledChange) {
                    disabledChange = false;
                } else {
                    String str = s.toString();
                    if(str.length() > 0) {
                        try {
                            double dbVal = Double.parseDouble(str);
                            // 8.0 is the same ceiling that validate enforces for ketone.
                            if(dbVal > 8.0d) {
                                disabledChange = true;

                                mEdtKetoneTarget.setText(beforeText);
                                mEdtKetoneTarget.setSelection(mEdtKetoneTarget.length());
                            }
                        } catch (NumberFormatException e) {
                        }
                    }
                }
            }
        });

        // GKI
        mEdtGKITarget = (EditText) view.findViewById(R.id.edt_target_gki);
        mEdtGKITarget.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        mEdtGKITarget.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(1)});
        mEdtGKITarget.addTextChangedListener(new TextWatcher() {
            private String beforeText;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(Util.getDecimalDigitsCount(s.toString()) > 1) {
                    mEdtGKITarget.setText("");
                    return;
                }

                // Uses the same disabledChange flag as the ketone watcher, so a skip armed by one
                // field is used up by whichever of the two changes next.
                if(disabledChange) {
                    disabledChange = false;
                } else {
                    String str = s.toString();
                    if(str.length() > 0) {
                        try {
                            double dbVal = Double.parseDouble(str);
                            // 10.0 matches the upper GKI bound in validate; the 0.1 lower bound is
                            // checked only on save.
                            if(dbVal > 10.0d) {
                                disabledChange = true;

                                mEdtGKITarget.setText(beforeText);
                                mEdtGKITarget.setSelection(mEdtGKITarget.length());
                            }
                        } catch (NumberFormatException e) {
                        }
                    }
                }
            }
        });



        // weight
        mEdtWeightTarget = (EditText) view.findViewById(R.id.edt_target_weight);
        mEdtWeightTarget.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(1)});
        mEdtWeightTarget.addTextChangedListener(new TextWatcher() {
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
                // The decimal-digit clear applies only in kg; in lb the field is set below to
                // whole numbers only.
                if(mConfig._weight_unit == UNIT.WEIGHT.KG) {
                    if(Util.getDecimalDigitsCount(s.toString()) > 1) {
                        mEdtWeightTarget.setText("");
                        return;
                    }
                }

                String str = s.toString();
                if(str.length() > 0) {
                    try {
                        double dbVal = Double.parseDouble(str);
                        // Values above mApp.getMaxWeight() revert to the previous text; the lower
                        // bound is left to validate.
                        if(dbVal > mApp.getMaxWeight()) {
                            mEdtWeightTarget.setText(beforeText);
                            mEdtWeightTarget.setSelection(mEdtWeightTarget.length());
                        }
                    } catch (NumberFormatException e) {
                    }
                }
            }
        });

        // field glucose, neu la mmol/L thi dinh dang so co decimal, nguoc lai la number
        if(mConfig._glucose_unit == UNIT.GLUCOSE.MMOLL) {
            mEdtGlucoseTargetLo.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            mEdtGlucoseTargetHi.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            mEdtGlucoseUnder.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else {
            // In mg/dL the integer-only input type keeps a decimal point from being typed, which
            // is why the watchers' decimal check runs only for mmol/L.
            mEdtGlucoseTargetLo.setInputType(InputType.TYPE_CLASS_NUMBER);
            mEdtGlucoseTargetHi.setInputType(InputType.TYPE_CLASS_NUMBER);
            mEdtGlucoseUnder.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        // field weight, neu la kg thi dinh dang so co decimal, nguoc lai la number
        if(mConfig._weight_unit == UNIT.WEIGHT.KG) {
            mEdtWeightTarget.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else {
            mEdtWeightTarget.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        // unit
        mTxtGlucoseUnit = (TextView) view.findViewById(R.id.txt_glucose_unit);
        mTxtGlucoseUnit2 = (TextView) view.findViewById(R.id.txt_glucose_unit_2);
        mTxtWeigthUnit = (TextView) view.findViewById(R.id.txt_weight_unit);
        // Both glucose rows share the same unit string.
        mTxtGlucoseUnit.setText(mConfig._s_glucose_unit);
        mTxtGlucoseUnit2.setText(mConfig._s_glucose_unit);
        mTxtWeigthUnit.setText(mConfig._s_weight_unit);


        // Dinh dang lai ket qua neu la mol/L
        if(mConfig._glucose_unit == UNIT.GLUCOSE.MGDL) {
            // In mg/dL the stored targets are shown truncated to whole numbers, so a stored 80.6
            // shows as 80; in mmol/L the getter's value is shown as is.
            mEdtGlucoseTargetLo.setText(String.valueOf((int)mConfig.getTargetL()));
            mEdtGlucoseTargetHi.setText(String.valueOf((int)mConfig.getTargetH()));
            mEdtGlucoseUnder.setText(String.valueOf((int)mConfig.getGlucoseL()));
        } else {
            mEdtGlucoseTargetLo.setText(String.valueOf( mConfig.getTargetL() ));
            mEdtGlucoseTargetHi.setText(String.valueOf( mConfig.getTargetH() ));
            mEdtGlucoseUnder.setText(String.valueOf( mConfig.getGlucoseL() ));
        }

        //ketone
        mEdtKetoneTarget.setText( mConfig.getTargetKetone()>=0?(String.valueOf( mConfig.getTargetKetone() )):"");

        // gki
        mEdtGKITarget.setText( mConfig.getTargetGKI()>=0?(String.valueOf( mConfig.getTargetGKI() )):"");

        //Weight
        if(mConfig._weight_unit == UNIT.WEIGHT.LBS) {
            // A negative stored weight means no target and shows an empty field; in lb the value
            // is truncated to a whole number, and in kg it is shown as the getter returns it.
            mEdtWeightTarget.setText( mConfig.getTargetWeight()>=0?(String.valueOf( (int)mConfig.getTargetWeight() )):"");
        } else {
            mEdtWeightTarget.setText( mConfig.getTargetWeight()>=0?(String.valueOf( mConfig.getTargetWeight() )):"");
        }
    }

    @Override
    public void onResume() {
        // Nothing is refreshed here; the fields keep what initView or the user put in them.
        super.onResume();

    }


    @Override
    public void onClick(View v) {
        // If validate fails, the screen stays open with its toast. saveConfig itself leaves the
        // screen only after a successful update.
        int id = v.getId();
        if (id == R.id.btn_back) {
            if(validate())
                saveConfig();

        } else if (id == R.id.btn_reset) {
            //Reset lai target
            if(mConfig._glucose_unit == UNIT.GLUCOSE.MGDL) {
                // Reset only refills the fields; nothing is stored until back is pressed and
                // validation passes.
                mEdtGlucoseTargetLo.setText("80");
                mEdtGlucoseTargetHi.setText("180");
                mEdtGlucoseUnder.setText("70");
            } else {
                // 80 mg/dL in mmol/L, times ten
                double tmpTargetLoVal = 44.40497335701599;
                // Rounding the ten-times value and dividing by 10 gives one decimal: 44.40...
                // rounds to 44, so the field shows 4.4.
                tmpTargetLoVal = Math.round(tmpTargetLoVal);
                tmpTargetLoVal = tmpTargetLoVal / 10;
                mEdtGlucoseTargetLo.setText(tmpTargetLoVal+"");

                // 180 mg/dL in mmol/L, times ten
                double tmpTargetHiVal = 99.91119005328598;
                // 99.91... rounds to 100, so the upper bound shows as 10.0.
                tmpTargetHiVal = Math.round(tmpTargetHiVal);
                tmpTargetHiVal = tmpTargetHiVal / 10;
                mEdtGlucoseTargetHi.setText(tmpTargetHiVal+"");

                // 70 mg/dL in mmol/L, times ten
                double tmpLowVal = 38.85435168738899;
                // 38.85... rounds to 39, so the threshold shows as 3.9.
                tmpLowVal = Math.round(tmpLowVal);
                tmpLowVal = tmpLowVal / 10;
                mEdtGlucoseUnder.setText(tmpLowVal+"");
            }

            //ketone
            mEdtKetoneTarget.setText("");

            //gki
            mEdtGKITarget.setText("");

            // weight
            mEdtWeightTarget.setText("");
        }
    }

    /**
     * Cai dam bao gia tri target hay nhung field deu la so lon hon 0 thi kiem tra co > max khong
     */
    private boolean validate() {
        //Bg target Low
        String targetL = mEdtGlucoseTargetLo.getText().toString().trim();

        // All three glucose fields are required; a blank one shows the unit-specific range message
        // and stops validation.
        if(mEdtGlucoseTargetLo.getText().toString().trim().length() == 0
                || mEdtGlucoseTargetHi.getText().toString().trim().length() == 0
                || mEdtGlucoseUnder.getText().toString().trim().length() == 0 ) {

            if(mConfig._glucose_unit == UNIT.GLUCOSE.MGDL) {
                Util.showToast(mActivity, R.string.DataSaveSuccessPopup_10);
            } else {
                Util.showToast(mActivity, R.string.DataSaveSuccessPopup_11);
            }

            return false;
        }

        // A glucose value that fails to parse counts as 0 and goes on to the ordering checks
        // below. Each parsed value must lie within mApp.getMinGlucose() to getMaxGlucose();
        // otherwise the matching toast is shown and that field takes focus.
        double fTargetLo = 0;
        if (targetL.length() > 0) {
            try {
                fTargetLo = Double.parseDouble(targetL);
                if ((fTargetLo < mApp.getMinGlucose())
                        || (fTargetLo > mApp.getMaxGlucose())) {
                    if(mConfig._glucose_unit == UNIT.GLUCOSE.MGDL) {
                        Util.showToast(mActivity, R.string.DataSaveSuccessPopup_10);
                    } else {
                        Util.showToast(mActivity, R.string.DataSaveSuccessPopup_11);
                    }

                    mEdtGlucoseTargetLo.requestFocus();
                    return false;
                }
            } catch (NumberFormatException e) {
                fTargetLo = 0;
            }
        }


        //Bg target Hi
        String targetH = mEdtGlucoseTargetHi.getText().toString().trim();
        double fTargetHi = 0;
        if (targetH.length() > 0) {
            try {
                fTargetHi = Double.parseDouble(targetH);
                if ((fTargetHi < mApp.getMinGlucose())
                        || (fTargetHi > mApp.getMaxGlucose())) {
                    if(mConfig._glucose_unit == UNIT.GLUCOSE.MGDL) {
                        Util.showToast(mActivity, R.string.DataSaveSuccessPopup_10);
                    } else {
                        Util.showToast(mActivity, R.string.DataSaveSuccessPopup_11);
                    }
                    mEdtGlucoseTargetHi.requestFocus();
                    return false;
                }
            } catch (NumberFormatException e) {
                fTargetHi = 0;
            }
        }

        // Low must be strictly below high: 80 and 80 fail, while 80 and 180 pass.
        if(fTargetLo >= fTargetHi) {
            Util.showToast(mActivity, R.string.ValidationWarningPopup_21);
            mEdtGlucoseTargetLo.requestFocus();
            return false;
        }

        // Bg Under
        String targetUnder  = mEdtGlucoseUnder.getText().toString().trim();
        double fTargetUnder = 0;
        if (targetUnder.length() > 0) {
            try {
                fTargetUnder = Double.parseDouble(targetUnder);
                if ((fTargetUnder < mApp.getMinGlucose())
                        || (fTargetUnder > mApp.getMaxGlucose())) {
                    if(mConfig._glucose_unit == UNIT.GLUCOSE.MGDL) {
                        Util.showToast(mActivity, R.string.DataSaveSuccessPopup_10);
                    } else {
                        Util.showToast(mActivity, R.string.DataSaveSuccessPopup_11);
                    }

                    mEdtGlucoseUnder.requestFocus();
                    return false;
                }
            } catch (NumberFormatException e) {
                fTargetUnder = 0;
            }
        }

        // The threshold may equal the target low but not exceed it: target low 80 passes with
        // threshold 70 and fails with 90.
        if(fTargetLo < fTargetUnder) {
            Util.showToast(mActivity, R.string.ValidationWarningPopup_22);
            mEdtGlucoseTargetLo.requestFocus();
            return false;
        }


        //Ketone
        String ketone = mEdtKetoneTarget.getText().toString().trim();
        // Ketone is optional and only its upper limit of 8.0 is checked; a parse failure is
        // printed and ignored, so validation continues.
        if(ketone.length() > 0) {
            try {
                if (Double.parseDouble(ketone) > 8.0) {
                    Util.showToast(mActivity, R.string.out_of_range_ketone_value);
                    mEdtKetoneTarget.requestFocus();
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //GKI
        String gki = mEdtGKITarget.getText().toString().trim();
        // GKI is optional and must lie from 0.1 to 10.0 inclusive.
        if(gki.length() > 0) {
            try {
                if (Double.parseDouble(gki) < 0.1
                        || Double.parseDouble(gki) > 10.0) {
                    Util.showToast(mActivity, R.string.out_of_range_gki_value);
                    mEdtGKITarget.requestFocus();
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //Weight
        String weight = mEdtWeightTarget.getText().toString().trim();
        // Weight is optional. Its limits come from the application, and the toast depends on the
        // weight unit. Weight that cannot be parsed passes.
        if(weight.length() > 0) {
            try {
                if (Double.parseDouble(weight) < mApp.getMinWeight() || Double.parseDouble(weight) > mApp.getMaxWeight()) {
                    if(mConfig._weight_unit == UNIT.WEIGHT.LBS) {
                        Util.showToast(mActivity, R.string.ValidationWarningPopup_7);
                    } else {
                        Util.showToast(mActivity, R.string.ValidationWarningPopup_5);
                    }

                    mEdtWeightTarget.requestFocus();
                    return false;
                }
            } catch (NumberFormatException e) {
            }
        }

        // Reached only when every check passes; saveConfig still parses the fields again itself.
        return true;
    }

    /**
     * Luu config */
    private void saveConfig() {
        // The edits go into a copy of the current config, and that copy is what mDb.update writes.
        UserConfig newConfig = mConfig.copy();

        double myTarget_LbG = 0;
        double myTarget_HbG = 0;
        double myGlucoseL = 0;

        // If any glucose field fails to parse, saving is abandoned without a message and the
        // screen stays open.
        try {
            myTarget_LbG = Double.parseDouble(mEdtGlucoseTargetLo.getText().toString());
            myTarget_HbG = Double.parseDouble(mEdtGlucoseTargetHi.getText().toString());
            myGlucoseL = Double.parseDouble(mEdtGlucoseUnder.getText().toString());
        } catch (NumberFormatException e) {
            return;
        }

        // mmol/L -> mg/dL
        if(mConfig._glucose_unit == UNIT.GLUCOSE.MMOLL) {
            // Glucose is stored in mg/dL. mmol/L entries are multiplied by 18.016 and rounded: 4.4
            // gives 79.27, stored as 79, and 10.0 gives 180.16, stored as 180.
            myTarget_LbG = Math.round(myTarget_LbG * 18.016);
            myTarget_HbG = Math.round(myTarget_HbG * 18.016);
            myGlucoseL = Math.round(myGlucoseL * 18.016);
        }

        // ketone
        double myTarget_KetoneL = -1;
        // -1 stays as the ketone target when the field is empty or cannot be parsed; initView
        // shows any negative value as an empty field.
        try {
            myTarget_KetoneL = Double.parseDouble(mEdtKetoneTarget.getText().toString());
        } catch (NumberFormatException e) {

        }
        // gki
        double myTarget_GKIL = -1;
        // Same -1 convention for GKI.
        try {
            myTarget_GKIL = Double.parseDouble(mEdtGKITarget.getText().toString());
        } catch (NumberFormatException e) {

        }

        // Weigth
        // -1 : Gia tri Target weight trong config luon co gia tri la lb
        double myWeight = -1;
        // An empty weight field keeps -1, which the conversion below leaves untouched.
        try {
            myWeight = Double.parseDouble(mEdtWeightTarget.getText().toString());
        } catch (NumberFormatException e) {
        }

        // kg -> lb
        double convertMyWeight = myWeight;
        // kg entries are converted at 2.2046 lb per kg, so 70 kg is stored as 154.322; the -1 that
        // means no target is not scaled.
        if(mConfig._weight_unit == UNIT.WEIGHT.KG) {
            if(convertMyWeight >= 0)
                convertMyWeight = convertMyWeight * 2.2046;
        }


        // Glucose values are stored as ints; any fraction left after the conversion step is
        // dropped by the cast.
        newConfig._target_glucose_l = (int)myTarget_LbG;
        newConfig._target_glucose_h = (int)myTarget_HbG;
        newConfig._glucose_l = (int)myGlucoseL;

        newConfig._target_ketone = myTarget_KetoneL;
        newConfig._target_gki = myTarget_GKIL;
        newConfig._target_weight = convertMyWeight;

        //Cap nhat userconfig
        if (mDb.update(newConfig) > 0) {
            // After a successful update, the config is read back from the database and handed to
            // the application, then a confirmation toast shows, the keyboard is hidden and the
            // fragment goes back. When update returns 0 or less, none of this happens.
            mApp.setUserConfig(mDb.queryConfig());
            Util.showToast(mApp, R.string.TARGET_MSG02);

            // hideSoftInputFromWindow needs a window token, and any view in this window can supply
            // one; the low-target field is used here.
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEdtGlucoseTargetLo.getWindowToken(), 0);

            backFragment();
        }
    }

    /**
     * Limits how many characters may follow the first '.' or ',' already in the field; text with
     * no separator is not restricted here.
     */
    public class DecimalDigitsInputFilter implements android.text.InputFilter {
        private final int decimalDigits;

        public DecimalDigitsInputFilter(int decimalDigits) {
            this.decimalDigits = decimalDigits;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Finds the first separator in the current text; dotPos stays -1 if there is none.
            int dotPos = -1;
            int len = dest.length();
            for (int i = 0; i < len; i++) {
                char c = dest.charAt(i);
                if (c == '.'||c==',') {
                    dotPos = i;
                    break;
                }
            }
            // Example with decimalDigits 1: in "5." (len 2, dotPos 1), 2-1 = 1 is not above 1, so
            // a digit may follow. In "5.2", 3-1 = 2 > 1, so a further digit after the point is
            // rejected, while typing before the point (dend <= 1) is still allowed. A typed '.' or
            // ',' is refused once one exists.
            if (dotPos >= 0) {

                // source is a decimal point and destination already has a decimal point
                if (source.equals(".")||source.equals(","))
                    return "";

                // allow insertions before the decimal point
                if (dend <= dotPos)
                    return null;


                // protect against too many digits after decimal
                if (len - dotPos > decimalDigits)
                    return "";
            }

            // Returning null accepts the edit unchanged, while returning "" discards it.
            return null;
        }
    }
}
