/*
 * Shows stored log records as a filterable list grouped under date headers, loading them from the
 * database 20 rows at a time. Choosing a spinner filter or calling Refresh resets paging and
 * stores a SQL condition in mCondition. It then reloads the first page. The scroll listener
 * appends the next page once the user stops at the list end. Every load goes through setData,
 * which colours rows by glucose range and rebuilds the sectioned adapter from mData. Tapping a row
 * opens the input screen for that record, the email button starts a CSV backup, and the permission
 * callback starts it again once access is granted.
 */
package air.SmartLog.android.report;

import air.SmartLog.android.BaseContainerFragment;
import air.SmartLog.android.InputFragment;
import air.SmartLog.android.R;
import air.SmartLog.android.adapter.DailyGlucoseListAdapter;
import air.SmartLog.android.adapter.GlucoseHeaderListAdapter;
import air.SmartLog.android.database.DBProc;
import air.SmartLog.android.datatypes.GlucoseDataEx;
import air.SmartLog.android.more.BackupCSV;
import air.SmartLog.android.util.Util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;

public class ReportHandbookFragment extends BaseContainerFragment
        implements View.OnClickListener {

    /**
     * All rows loaded so far for the current filter, in query order; later pages are appended, so
     * setData always rebuilds from the full list.
     */
    private ArrayList<GlucoseDataEx> mData;
    private ListView mListGlucose;
    private Spinner mSpinFilter;
    /**
     * Count of pages already loaded; the next query's offset is mCurrentPage * 20, so after two
     * pages it asks for rows 40 to 59.
     */
    private int mCurrentPage = 0;
    /**
     * SQL condition fragment for the selected filter; null means no filter.
     */
    private String mCondition;
    private DBProc mDb;
    private GlucoseHeaderListAdapter mGlucoseAdapter;
    /**
     * First visible row index, kept by onScroll and restored by setData after the adapter is
     * replaced.
     */
    private int mScrollPosition;
    /**
     * Set once a query returns fewer than 20 rows, or when setData finds no data; while true,
     * scrolling loads nothing more.
     */
    private boolean mNoMoreData = false;

    public ReportHandbookFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LinearLayout pageView = (LinearLayout) inflater.inflate(
                R.layout.fragment_report_handbook, container, false);

        // タッチイベントを横取りする
        pageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch that reaches the page background, so it does
                // not fall through to views behind this fragment.
                return true;
            }
        });
        // mDb is assigned after initView; the listeners registered there read it only when they
        // fire.
        initView(pageView);

        // DB準備
        mDb = mApp.getDatabase();

        return pageView;

    }

    /**
     * コントロールの初期化
     *
     * @param pageView
     */
    private void initView(LinearLayout pageView) {

        // ---------------------
        // ヘッダ部分共通処理
        // ---------------------
        // 戻るボタン
        View back = pageView.findViewById(R.id.btn_back);
        back.setOnClickListener(this);
        // ---------------------
        // 画面固有の処理
        // ---------------------
        mListGlucose = (ListView) pageView.findViewById(R.id.list_glucose);
        mSpinFilter = (Spinner) pageView.findViewById(R.id.spin_filter);

        View btnEmail = pageView.findViewById(R.id.btn_email);
        btnEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a network the backup is not started; a toast is shown instead.
                if (!Util.isAvailableNetwork(mActivity.getApplicationContext())) {
                    Util.showToast(mActivity, R.string.msg_networkerr);
                    return;
                }
                BackupCSV backupCsv = new BackupCSV();
                // The task is given the database, activity and settings before execute starts the
                // export.
                backupCsv.setData(mDb, mActivity, mConfig);
                backupCsv.execute();
            }
        });

        // スピナーにアイテム追加
        ArrayAdapter<CharSequence> adapter;
        // The GKI preference picks which filter array fills the spinner; the switch below maps
        // spinner positions to conditions, so the array order must match it.
        if (Util.getPreferenceBool(mActivity, "PREF_IS_GKI_ON", false)) {
            adapter = ArrayAdapter.createFromResource(getActivity(),
                    R.array.array_filter_gki, R.layout.simple_spinner_item);
        } else {
            adapter = ArrayAdapter.createFromResource(getActivity(),
                    R.array.array_filter, R.layout.simple_spinner_item);
        }
        // ドロップダウン用のレイアウトをセット
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinFilter.setAdapter(adapter);
        mSpinFilter.setSelection(0);
        mSpinFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                // A position outside 0 to 11 falls to default and keeps the previous mCondition.
                mCurrentPage = 0;
                switch (position) {
                    case 0: // [全て]
                        mCondition = null;
                        break;
                    case 1: // [血糖値]
                        // Rows with flag_ext1 = 1 are excluded here, because case 2 counts
                        // glucose_data in those rows as a ketone reading.
                        mCondition = "glucose_data is not null and glucose_data > 0 and (flag_ext1 is null or flag_ext1=0) ";
                        break;
                    case 2: // [ケトン値]
                        mCondition = "(glucose_data is not null and glucose_data >= 0 and (flag_ext1 is not null and flag_ext1=1)) or (ketone_data is not null and ketone_data >= 0) ";
                        break;
                    case 3: // [イベント]
                        mCondition = "event is not null and event > 0 ";
                        break;
                    case 4: // [炭水化物]
                        mCondition = "carb is not null and carb > 0 ";
                        break;
                    case 5: // [インスリン]
                        // A row matches when either insulin slot has both a positive type and a
                        // positive amount.
                        mCondition = "((insulin_type > 0 and insulin_amount > 0) or (insulin_type2 > 0 and insulin2_amount > 0)) ";
                        break;
                    case 6: // [服薬量]
                        mCondition = "medicine is not null and medicine > 0 ";
                        break;
                    case 7: // [体重値]
                        mCondition = "weight is not null and weight > 0 ";
                        break;
                    case 8: // [血圧値]
                        mCondition = "((bp_low is not null and bp_low > 0) or (bp_hi is not null and bp_hi > 0)) ";
                        break;
                    case 9: // [運動量]
                        mCondition = "exercise is not null and exercise > 0 ";
                        break;
                    case 10: // [メモ]
                        // Matches only non-null, non-empty memos.
                        mCondition = "memo is not null and memo <> '' ";
                        break;
                    case 11: // [GKI]
                        mCondition = "gki is not null and gki >= 0 ";
                        break;
                    default:
                        break;
                }

                // データクリア
                if (mData != null)
                    mData.clear();
                // Scroll position is reset so the new filter's results show from the top.
                mScrollPosition = 0;
                mCurrentPage = 0;

                // 検索
                mData = mDb.queryList(mCondition, new String[]{String.valueOf(20),
                                String.valueOf(mCurrentPage * 20)},
                        mConfig._glucose_unit);
                // First page is limit 20, offset 0. With rows, the page counter becomes 1 and a
                // short page, such as 12 rows, marks the end. With null or no rows, the counter
                // stays 0 and setData marks no more data.
                if (mData != null && mData.size() > 0) {
                    mCurrentPage++;
                    if (mData.size() < 20) {
                        mNoMoreData = true;
                    } else {
                        mNoMoreData = false;
                    }
                }
                setData();

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

            // Last values from onScroll, kept so onScrollStateChanged can tell whether the final
            // row is on screen.
            private int mFirst, mVisible, mTotal;

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                mFirst = firstVisibleItem;
                mVisible = visibleItemCount;
                mTotal = totalItemCount;
                mScrollPosition = firstVisibleItem;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Util.log("CurrentPage=" + mCurrentPage + ", state=" + scrollState + ", mFirst+mVisible=" + (mFirst + mVisible) + ", mTotal=" + mTotal + ", AdapterCount=" + mGlucoseAdapter.getCount());
                // 末尾までスクロールしたら次のページを読み込む
                if (scrollState == 0 && (mFirst + mVisible == mTotal) && !mNoMoreData) {
                    // Loads only when scrolling is idle (state 0) and the last row is visible. For
                    // example, first 15 plus visible 5 equals total 20. The offset is then
                    // mCurrentPage * 20, so 20 after the first page.
                    ArrayList<GlucoseDataEx> list = mDb.queryList(mCondition, new String[]{String.valueOf(20),
                                    String.valueOf(mCurrentPage * 20)},
                            mConfig._glucose_unit);
                    if (list != null && list.size() > 0) {
                        mCurrentPage++;
                        if (list.size() < 20) {
                            mNoMoreData = true;
                        } else {
                            mNoMoreData = false;
                        }
                        // New rows are appended and setData rebuilds the whole adapter, restoring
                        // mScrollPosition. If the page comes back empty, nothing changes and
                        // mNoMoreData stays false, so the next idle stop at the end queries again.
                        mData.addAll(list);
                        setData();
                    }
                }
            }
        };
        mListGlucose.setOnScrollListener(scrollListener);

        mListGlucose.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parents, View view, int position, long id) {
                // Only a non-null item opens InputFragment for its _idx; the tab bar is switched
                // to tab2 to match.
                GlucoseDataEx item = (GlucoseDataEx) parents.getItemAtPosition(position);
                if (item != null) {
                    switchFragment(InputFragment.newInstance(item._idx));
                    mActivity.updateTab(R.id.tab2);
                }
            }
        });
    }

    @Override
    protected void Refresh() {
        super.Refresh();
        // データクリア
        if (mData != null)
            mData.clear();
        mScrollPosition = 0;
        mCurrentPage = 0;
        mData = mDb.queryList(mCondition, new String[]{String.valueOf(20), String.valueOf(mCurrentPage * 20)}, mConfig._glucose_unit);
        if (mData != null && mData.size() > 0) {
            mCurrentPage++;
            if (mData.size() < 20) {
                mNoMoreData = true;
            } else {
                mNoMoreData = false;
            }
        }
        setData();
    }

    /**
     * Replaces the list adapter with a new sectioned one built from mData. An empty or null mData
     * instead marks the end of data and empties the old adapter.
     */
    private void setData() {
        if (mGlucoseAdapter != null) {
            mGlucoseAdapter.clear();
        }
        // Captured before the rebuild, because setSelection below restores it after setAdapter
        // resets the list.
        int position = mScrollPosition;

        if (mData != null && mData.size() > 0) {
            setColorEx(mData);
            String lastDate = "";
            ArrayList<GlucoseDataEx> newArray = null;

            mGlucoseAdapter = new GlucoseHeaderListAdapter(mActivity);
            // Consecutive rows with the same _date form one section, and a date change closes the
            // previous one. Dates A, A, B give sections A with 2 rows and B with 1. Grouping
            // therefore depends on the query returning rows ordered by date.
            for (int i = 0; i < mData.size(); i++) {
                GlucoseDataEx item = mData.get(i);
                if (!item._date.equals(lastDate)) {
                    if (newArray != null && newArray.size() > 0) {
                        DailyGlucoseListAdapter dailyAdapter = new DailyGlucoseListAdapter(
                                mActivity, R.layout.glucose_list_item, newArray);
                        mGlucoseAdapter.addSection(lastDate, dailyAdapter);
                    }
                    newArray = new ArrayList<GlucoseDataEx>();
                    lastDate = item._date;
                }
                newArray.add(item);
            }
            // The last group is never closed inside the loop, so it is added here.
            if (newArray != null && newArray.size() > 0) {
                DailyGlucoseListAdapter dailyAdapter = new DailyGlucoseListAdapter(
                        mActivity, R.layout.glucose_list_item, newArray);
                mGlucoseAdapter.addSection(lastDate, dailyAdapter);
            }
            mListGlucose.setAdapter(mGlucoseAdapter);
            mListGlucose.setSelection(position);
        } else {
            // The adapter was already cleared above, so this notify shows an empty list.
            mNoMoreData = true;
            if (mGlucoseAdapter != null) {
                mGlucoseAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sets each row's display colour from its glucose value against the configured limits. A value
     * of 0 or less is black. A value below getGlucoseL is under; from getGlucoseL up to getTargetL
     * is low; from getTargetL up to getTargetH is in range; getTargetH or above is exceed. With
     * limits 70, 80 and 140, a value of 75 is low and 140 is exceed.
     */
    private void setColorEx(ArrayList<GlucoseDataEx> glucose) {
        for (int i = 0; i < glucose.size(); i++) {
            if (glucose.get(i)._glucose_data <= 0) {
                glucose.get(i)._color = mActivity.getResources().getColor(R.color.black);
            } else if (glucose.get(i)._glucose_data < mConfig.getGlucoseL()) {
                glucose.get(i)._color = mActivity.getResources().getColor(R.color.under_text);
            } else if (mConfig.getGlucoseL() <= glucose.get(i)._glucose_data
                    && glucose.get(i)._glucose_data < mConfig.getTargetL()) {
                glucose.get(i)._color = mActivity.getResources().getColor(R.color.low_text);
            } else if (mConfig.getTargetL() <= glucose.get(i)._glucose_data
                    && glucose.get(i)._glucose_data < mConfig.getTargetH()) {
                glucose.get(i)._color = mActivity.getResources().getColor(R.color.inbounds_text);
            } else {
                glucose.get(i)._color = mActivity.getResources().getColor(R.color.exceed_text);
            }
        }
    }

    /*
     * クリックイベント処理
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Only the back button is wired to this listener; any other id is ignored.
        final int c = v.getId();
        switch (c) {
            case R.id.btn_back:
                backFragment();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 is the one checkAndRequestPermission uses. On a grant the backup runs. On
        // a denial, the user is sent to app settings if no rationale may be shown, and otherwise
        // gets a toast.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                BackupCSV backupCsv = new BackupCSV();
                backupCsv.setData(mDb, mActivity, mConfig);
                backupCsv.execute();
            } else if (permissions.length > 0) {
                // False here typically means the user chose not to be asked again, so a new
                // request would not show a prompt; the dialog offers the settings screen instead.
                if (!shouldShowRequestPermissionRationale(permissions[0])) {
                    new AlertDialog.Builder(mActivity)
                            .setTitle(mActivity.getString(R.string.permission_required))
                            .setMessage(mActivity.getString(R.string.forcefully_denied_permission_msg,
                                    mActivity.getString(R.string.BACKUP), mActivity.getString(R.string.storage)))
                            .setPositiveButton(mActivity.getString(R.string.settings), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    // The package: URI opens this app's own details page in system
                                    // settings.
                                    intent.setData(Uri.parse("package:" + mActivity.getPackageName()));
                                    mActivity.startActivity(intent);
                                }
                            })
                            .setNegativeButton(mActivity.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setCancelable(false)
                            .create()
                            .show();
                } else {
                    Util.showToast(mActivity.getApplicationContext(),
                            mActivity.getString(R.string.allow_permission_required,
                                    mActivity.getString(R.string.BACKUP), mActivity.getString(R.string.storage)));
                }
            }
        }
    }

    /**
     * Returns true only if the permission is already granted. Otherwise both branches issue the
     * same request with code 1 and return false, and the outcome arrives in
     * onRequestPermissionsResult.
     */
    public  boolean checkAndRequestPermission(String permission) {
        if (PermissionChecker.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(permission)) {
                ActivityCompat.requestPermissions(mActivity,
                        new String[]{permission}, 1);
            } else {
                ActivityCompat.requestPermissions(mActivity,
                        new String[]{permission}, 1);
            }
            return false;
        }
        return true;
    }
}
