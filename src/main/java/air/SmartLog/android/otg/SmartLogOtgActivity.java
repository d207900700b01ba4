/*
 * Downloads glucose readings from a meter attached over USB through the D2xx library and stores
 * them in the local database. onCreate, or a later intent, opens the first listed device, starts
 * OtgReadTask and sends the echo command. The task polls the device, appends each chunk to
 * m_byteReceive and calls makeFullData, which waits until a reply of the length expected for the
 * current m_device_state has arrived. Each read* parser decodes one reply and calls
 * Otg_sendCommand for the next step: echo, serial, time sync, count, save point, then data
 * batches, until the state becomes completed, error or exception. Three protocol revisions are
 * told apart from the echo reply. Revision 1 carries values as nibbles in the low four bits of
 * separate bytes, while revisions 2 and 3 use framed requests closed by a CRC-16 and an end byte.
 */
package air.SmartLog.android.otg;

import air.SmartLog.android.AgreementActivity;
import air.SmartLog.android.BaseDialog;
import air.SmartLog.android.MainActivity;
import air.SmartLog.android.R;
import air.SmartLog.android.SmartlogApp;
import air.SmartLog.android.database.DBProc;
import air.SmartLog.android.datatypes.GlucoseData;
import air.SmartLog.android.dialog.DialogAlert;
import air.SmartLog.android.dialog.DialogDownloadRequest;
import air.SmartLog.android.dialog.DownloadProgressDialog;
import air.SmartLog.android.util.Util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

public class SmartLogOtgActivity extends Activity {

    /**
     * Largest chunk read from the device in one pass, and also the starting capacity of
     * m_byteReceive.
     */
    final static int READBUF_SIZE = 256;
    /**
     * Length of the echo reply and of the short revision-1 time sync answer. The REV* sizes are
     * the exact byte counts that makeFullData compares the accumulated reply against before
     * parsing it.
     */
    final static int ECHO_SIZE = 3;
    /**
     * Default cap on the readings to download, restored by initDownload; readSerialNum1 replaces
     * it for revision-1 meters.
     */
    final static int MAX_MEMORY = 1000;
    final static int REV1_TIMESYNC_SIZE_SUCC = 17;
    static final int REV3_TIMESYNC_SIZE = 19;
    static final int REV3_ERROR_SIZE = 13;
    static final int REV3_SERIAL_SIZE = 27;
    static final int REV3_COUNT_SIZE = 15;
    static final int REV3_GLUCOSE_SIZE = 22;
    static final int REV1_FLAG1_SERIAL_SIZE = 24;
    static final int REV1_FLAG2_SERIAL_SIZE = 30;
    static final int REV1_COUNT_SIZE = 6;
    static final int REV1_GLUCOSE_SIZE = 24;
    final static int REV1_TIMESYNC_SIZE_FAIL = 3;

    /**
     * Byte 9 of the revision 2/3 data request. initDownload resets it to 0x45 and readInitData
     * switches it to 0x43 for revision 3.
     */
    private byte gluHeader = (byte) 0x45;

    /**
     * Session states. The values 1 to 6 double as command codes for Otg_sendCommand and as indexes
     * into COMMAND_1 and COMMAND_2. The read loop runs until the state is DOWNLOAD_ERROR,
     * DOWNLOAD_EXCEPTION or DOWNLOAD_COMPLETED.
     */
    static final int DOWNLOAD_ERROR = -1;
    static final int DOWNLOAD_EXCEPTION = -2;
    static final int DOWNLOAD_ECHO = 1;
    static final int DOWNLOAD_GETSN = 2;
    static final int DOWNLOAD_TIMESYNC = 3;
    static final int DOWNLOAD_GETCOUNT = 4;
    static final int DOWNLOAD_GETSAVEPOINT = 5;
    static final int DOWNLOAD_GETDATA = 6;
    static final int DOWNLOAD_COMPLETED = 7;

    /**
     * Fixed revision-1 frames, indexed by command code. Slots 3 and 6 stay null because time sync
     * and data requests are built at run time. Slot 0 is never read, since Otg_sendCommand only
     * accepts codes 1 to 6.
     */
    static final byte[][] COMMAND_1 =
            {
                    null,
                    new byte[]{(byte) 0x80},
                    new byte[]{(byte) 0x8b, 0x11, 0x20, 0x13, 0x24, 0x10, 0x2a},
                    null,
                    new byte[]{(byte) 0x8b, 0x11, 0x20, 0x18, 0x26, 0x10, 0x22},
                    new byte[]{(byte) 0x8b, 0x11, 0x20, 0x18, 0x28, 0x10, 0x22},
                    null
            };

    /**
     * Fixed frames for revisions 2 and 3, and for the echo sent before the revision is known. Slot
     * 1 holds the same single byte as in COMMAND_1, so the first echo is identical whichever table
     * is chosen. Slot 5 is null, which fits readDataCount sending DOWNLOAD_GETSAVEPOINT only for
     * revision 1.
     */
    static final byte[][] COMMAND_2 =
            {
                    null,
                    new byte[]{(byte) 0x80},
                    new byte[]{2, 105, 83, 80, 99, 7, 82, 83, 78, 66, (byte) 0xb1, 0x4c, 3},
                    null,
                    new byte[]{2, 105, 83, 80, 99, 7, 78, 67, 79, 84, (byte) 0xbb, 0x7f, 3},
                    null
            };

    /**
     * Divisor for the progress bar of serials starting with CVP, whose reading count is never
     * requested from the meter.
     */
    static int mCVPMaxMemory = 500;

    /**
     * Static, so it outlives the activity; it keeps its previous value if getInstance throws.
     */
    private static D2xxManager ftD2xx = null;
    private FT_Device ftDev;


    private SmartlogApp mApp;
    private DBProc mDb;
    private OtgReadTask mSyncTask;

    /**
     * Set once in onCreate and only used to pick the layout.
     */
    private boolean isRunning;

    DownloadProgressDialog mDownloadDialog;
    DialogDownloadRequest mRequestDownloadDialog;

    /**
     * Readings the database accepted, built after the read loop when m_data_list is not empty and
     * then handed to shareAndSyncList.
     */
    private ArrayList<GlucoseData> mSyncData;
    /**
     * Every reading decoded in the current session; initDownload empties it and the progress
     * dialog shows it at the end.
     */
    private ArrayList<GlucoseData> m_data_list;

    /**
     * Scratch buffer for one device read; its bytes are copied into m_byteReceive straight away.
     */
    byte[] m_byteBuffer = new byte[READBUF_SIZE];
    /**
     * Bytes of the reply being assembled. Otg_sendCommand clears it before each request, so a
     * reply always starts at index 0 and the parsers can read fields at fixed offsets.
     */
    ByteArrayBuffer m_byteReceive = null;

    int mReadSize = 0;
    /**
     * Upper bound for m_nGlucoseCount, derived from the serial reply for revision 1.
     */
    int maxMemory = MAX_MEMORY;
    /**
     * 0 until a revision-1 serial reply is parsed, then 1 or 2 for the two serial layouts.
     * OnRequestNextData picks the memory base address from it.
     */
    int snFlag = 0;
    /**
     * Records consumed so far, including ones skipped as empty or invalid. It drives the request
     * offset, the end test and the progress value.
     */
    int nCount = 0;
    Handler mHandler = new Handler();
    private String snum = null;
    private int m_nProtocolFlag = 0;
    /**
     * Readings the meter reports, clamped to maxMemory; zero ends the session right after the
     * count reply.
     */
    private int m_nGlucoseCount = 0;
    /**
     * Value decoded from the layout-2 serial reply. Each unit adds 250 readings to maxMemory, and
     * the value 4 selects a different base address.
     */
    private int m_nMemory = 0;
    /**
     * Start address of the next revision-1 read, recomputed from scratch in OnRequestNextData.
     */
    private short m_data_address = 0;
    /**
     * Records asked for in the last data request; makeFullData uses it to know how long the reply
     * must be.
     */
    private int m_nReqMaxCnt = 1;
    private int m_device_state = 0;
    /**
     * Indexed by the model number decoded in readSerialNum1; index 17 is the CVP entry.
     */
    private String[] model_code = {"CSP", "ISP", "GSP", "CNP", "NCP", "HDP", "ACP", "NTP", "ECP", "AQP", "ITP", "CNM", "APP", "CLP", "DAP", "MDP", "CMP", "CVP"};
    /**
     * The version letter is picked as a decoded value modulo 26.
     */
    private char[] program_ver = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};
    /**
     * Deadline for the next reply; the read loop calls timeOut once the clock passes it.
     */
    private long mEndTimeMillis = 0;
    /**
     * Revision-1 value read in readSavePoint. OnRequestNextData subtracts it from maxMemory when
     * the count was clamped.
     */
    private int m_nSavePoint = 0;
    /**
     * Set in readSerialNum2 for serials starting with C1 or E4, and passed to checkExtGlucoseData
     * with each revision 2/3 reading.
     */
    private boolean m_bBrazilInjex = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Picks a transparent layout when a task rooted at MainActivity exists, and a placeholder
        // layout otherwise.
        isRunning = isMainRunning();
        if (isRunning) {
            setContentView(R.layout.activity_sync_transparent);
        } else {
            setContentView(R.layout.activity_sync_dummy);
        }

        mApp = (SmartlogApp) getApplication();
        mDb = new DBProc(this);
        mApp.resetSmsCount();

        // The receive buffer must exist before onNewIntent at the end of onCreate, because
        // openDevice calls initDownload, which clears it.
        m_byteBuffer = new byte[READBUF_SIZE];
        m_byteReceive = new ByteArrayBuffer(READBUF_SIZE);

        try {
            ftD2xx = D2xxManager.getInstance(this);
        } catch (D2xxManager.D2xxException e) {
            Util.log("OTG ERROR : " + e.toString());
        }


        // Attach is registered too, but mUsbReceiver acts only on detach.
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        // From API 26 the receiver is registered with the exported flag; earlier versions use the
        // plain overload.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(mUsbReceiver, filter, Context.RECEIVER_EXPORTED);
        }
        else{
            registerReceiver(mUsbReceiver, filter);
        }

        mDownloadDialog = new DownloadProgressDialog(this);
        // Not cancelable, so the download ends only through this finish listener. It returns to
        // MainActivity with refresh set unless AgreementActivity is running, and it always closes
        // this activity.
        mDownloadDialog.setCancelable(false);
        mDownloadDialog.setOnFinishListener(new DownloadProgressDialog.OnDialogFinishListener() {
            @Override
            public void onDialogFinish(ProgressDialog dialog, Object object) {
                dialog.dismiss();

                if (!isAgreementRunning()) {
                    Intent intent = new Intent(SmartLogOtgActivity.this, MainActivity.class);
                    intent.putExtra("refresh", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
                finish();
            }
        });

        // Shown by onPostExecute after a failed session. Choosing download closes the device,
        // waits 100 ms and reopens it, which resets the session state and starts a new read task,
        // then sends the echo again. Choosing cancel finishes the activity.
        mRequestDownloadDialog = DialogDownloadRequest.newInstance(R.string.DOWNLOAD_RESULT_RETRY);
        mRequestDownloadDialog.setCancelable(false);
        mRequestDownloadDialog.setOnFinishListener(new BaseDialog.OnDialogFinishListener() {
            @Override
            public void onDialogFinish(BaseDialog dialog, Object object) {

                if (ftDev == null) {
                    finish();
                }

                if ("download".equals(object)) {
                    try {
                        closeDevice();


                        Thread.sleep(100);


                        openDevice();

                        Otg_sendCommand(DOWNLOAD_ECHO);


                        dialog.dismiss();

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else if ("cancel".equals(object)) {
                    finish();
                }
            }
        });
        // Starts the first session through the same path that later intents take.
        onNewIntent(getIntent());
    }

    /**
     * Scans every running task for one whose base activity is MainActivity.
     */
    private boolean isMainRunning() {
        ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = activityManager.getRunningTasks(Integer.MAX_VALUE);

        for(ActivityManager.RunningTaskInfo info : list) {
            if("air.SmartLog.android.MainActivity".equalsIgnoreCase(info.baseActivity.getClassName())){
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closing first cancels the read task and releases the device before the receiver is
        // removed.
        closeDevice();
        unregisterReceiver(mUsbReceiver);
    }

    /**
     * Closing on detach nulls ftDev; the read loop sees this on its next pass and ends with
     * DOWNLOAD_EXCEPTION.
     */
    BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                closeDevice();
            }
        }
    };

    /**
     * Resets every per-session field so a reopened device starts again from the echo step. It is
     * called from openDevice before the device list is read, and it needs mApp and m_byteReceive
     * to be set already.
     */
    public void initDownload() {
        mReadSize = 0;
        snFlag = 0;
        nCount = 0;
        snum = null;
        m_nProtocolFlag = 0;
        m_nGlucoseCount = 0;
        m_nMemory = 0;
        m_data_address = 0;
        m_nReqMaxCnt = 1;
        m_device_state = 0;
        maxMemory = MAX_MEMORY;
        mApp.setSerial(null);
        if (m_data_list == null) {
            m_data_list = new ArrayList<GlucoseData>();
        } else {
            m_data_list.clear();
        }
        mEndTimeMillis = 0;
        m_byteReceive.clear();
        m_bBrazilInjex = false;
        m_nSavePoint = 0;
        gluHeader = (byte) 0x45;
    }

    /**
     * Opens the device at index 0 of a fresh device list and, on success, cancels any earlier read
     * task and starts a new one. execute runs onPreExecute on the calling thread, so the port is
     * configured and purged before the caller writes its first command. Returns false when no
     * device is listed or the device fails to open.
     */
    private boolean openDevice() {
        int devCount = 0;
        ftDev = null;

        initDownload();
        // Relies on ftD2xx having been obtained in onCreate.
        devCount = ftD2xx.createDeviceInfoList(this);
        if (devCount <= 0) {
            return false;
        }
        D2xxManager.FtDeviceInfoListNode[] deviceList = new D2xxManager.FtDeviceInfoListNode[devCount];
        ftD2xx.getDeviceInfoList(devCount, deviceList);

        if (ftDev == null) {
            ftDev = ftD2xx.openByIndex(this, 0);
        } else {
            synchronized (ftDev) {
                ftDev = ftD2xx.openByIndex(this, 0);
            }
        }

        if (ftDev != null && ftDev.isOpen()) {

            if (mSyncTask != null && !mSyncTask.isCancelled()) {
                mSyncTask.cancel(true);
            }

            mSyncTask = new OtgReadTask();
            mSyncTask.execute();


            return true;
        }
        return false;
    }

    /**
     * Sets 9600 baud, 8 data bits, one stop bit, no parity, no flow control and a 16 ms latency
     * timer. The bit mode reset comes first so the chip is in its default serial mode.
     */
    public void SetConfig() {

        ftDev.setBitMode((byte) 0, D2xxManager.FT_BITMODE_RESET);

        ftDev.setBaudRate(9600);

        ftDev.setDataCharacteristics(D2xxManager.FT_DATA_BITS_8, D2xxManager.FT_STOP_BITS_1, D2xxManager.FT_PARITY_NONE);

        ftDev.setFlowControl(D2xxManager.FT_FLOW_NONE, (byte) 0x0b, (byte) 0x0d);

        ftDev.setLatencyTimer((byte) 16);
    }

    /**
     * Called by the read loop when no complete reply arrived before mEndTimeMillis; it gives the
     * next step two more seconds. A revision-1 meter that stays silent after time sync is moved on
     * to the count request, since command 4 is DOWNLOAD_GETCOUNT. In every other state the session
     * ends as DOWNLOAD_EXCEPTION, which Otg_sendCommand only records, because -2 is outside 1 to
     * 6.
     */
    private void timeOut() {
        mEndTimeMillis = System.currentTimeMillis() + 2000;
        if (m_device_state == DOWNLOAD_TIMESYNC && m_nProtocolFlag == 1) {
            Otg_sendCommand(4);
        } else {
            showToast(R.string.MeterErrorMessage_09);
            Otg_sendCommand(-2);
        }
    }

    /**
     * Uses the first byte, the length so far, the revision and the current state to decide whether
     * m_byteReceive holds a complete reply. If it does, it calls the matching parser, whose return
     * value becomes the new state. When nothing matches, the current state is returned unchanged,
     * so the loop keeps appending bytes until the length fits or the deadline passes.
     */
    private int makeFullData() {
        int nSize = m_byteReceive.length();
        // Masked to 0..255 so the comparisons with 0x80, 0x8b and 0xb0 work on the signed byte.
        int gluData = m_byteReceive.byteAt(0) & 0xff;

        // The echo reply is three bytes and arrives before the revision is known.
        if (nSize == 3 && gluData == 0x80 && m_device_state == DOWNLOAD_ECHO) {
            return readInitData();
        }

        // Revision-1 replies: serial (24 or 30 bytes), count and save point (6 bytes each, told
        // apart by state), and readings (24 bytes per requested record).
        if (gluData == 0x8b && m_nProtocolFlag == 1) {
            if ((REV1_FLAG1_SERIAL_SIZE == nSize || REV1_FLAG2_SERIAL_SIZE == nSize) && m_device_state == DOWNLOAD_GETSN) {
                if (snFlag == 0) {
                    return readSerialNum1();
                }
                // Once snFlag is set, a serial-sized reply in this state goes to the reading
                // parser instead.
                return readTimeGlucoseData();
            } else if (nSize == 6 && m_device_state == DOWNLOAD_GETCOUNT) {
                return readDataCount();
            } else if (nSize == 6 && m_device_state == DOWNLOAD_GETSAVEPOINT) {
                return readSavePoint();
            } else if (nSize == REV1_GLUCOSE_SIZE * m_nReqMaxCnt
                    && (m_device_state == DOWNLOAD_GETSAVEPOINT || m_device_state == DOWNLOAD_GETDATA)) {
                // Complete once the length equals 24 bytes per requested record, for example 240
                // bytes for a batch of 10. Readings are also accepted in the save-point state.
                return readTimeGlucoseData();
            }

        } else if (gluData == 0xb0 && m_nProtocolFlag == 1 && m_device_state == DOWNLOAD_TIMESYNC) {
            // Revision-1 time sync answers come either as a 3-byte reply whose third byte is 0x22
            // or as a 17-byte reply, and both move on to the count request. Any other 3-byte reply
            // waits for timeOut, which in this state also moves on.
            if (nSize == ECHO_SIZE) {
                if (m_byteReceive.byteAt(2) == 0x22) {
                    return Otg_sendCommand(DOWNLOAD_GETCOUNT);
                }
            } else if (nSize == REV1_TIMESYNC_SIZE_SUCC) {
                return Otg_sendCommand(DOWNLOAD_GETCOUNT);
            }
        } else if (gluData == 0x02 && m_nProtocolFlag >= 2) {
            Util.log("m_nProtocolFlag" + m_nProtocolFlag + "\r" + nSize);
            // A 13-byte frame is checked for an error code. A recognised code ends the session;
            // anything else falls through and, matching no other size, keeps waiting.
            if (nSize == 13 && !checkError()) {
                showToast(R.string.MeterErrorMessage_09);
                return DOWNLOAD_EXCEPTION;
            }

            if (m_device_state == DOWNLOAD_GETSN && nSize == REV3_SERIAL_SIZE) {
                return readSerialNum2();
            } else if (m_device_state == DOWNLOAD_TIMESYNC && nSize == REV3_TIMESYNC_SIZE) {
                // Characters 6 to 9 hold the reply's command text. Only WTIM advances; any other
                // 19-byte reply waits for the timeout, which ends the session for these revisions.
                String regStr = new String(m_byteReceive.buffer());
                String strCond = regStr.substring(6, 10);

                if (strCond.equalsIgnoreCase("WTIM")) {
                    return Otg_sendCommand(DOWNLOAD_GETCOUNT);
                }
            } else if (m_device_state == DOWNLOAD_GETCOUNT && nSize == REV3_COUNT_SIZE) {
                return readDataCount();
            } else if (m_device_state == DOWNLOAD_GETDATA && nSize == (REV3_GLUCOSE_SIZE + (m_nReqMaxCnt - 1) * 9)) {
                // A data reply is 22 bytes for one record plus 9 for each further record, for
                // example 40 bytes for three records.
                return readTimeGlucoseDataExt();
            }
        }

        // No complete reply yet, so the state is kept and reading continues.
        return m_device_state;
    }

    /**
     * Returns false after posting the matching message when characters 6 to 9 of the reply are one
     * of four error codes; true means the frame carries none of them.
     */
    private boolean checkError() {
        int ret = 0;
        String regStr = new String(m_byteReceive.buffer());
        String strCond = regStr.substring(6, 10);

        if (strCond.equalsIgnoreCase("TOUT")) {
            showToast(R.string.MeterErrorMessage_11);
            ret = 1;
        } else if (strCond.equalsIgnoreCase("HEAD")) {
            showToast(R.string.MeterErrorMessage_12);
            ret = 2;
        } else if (strCond.equalsIgnoreCase("SIZE")) {
            showToast(R.string.MeterErrorMessage_13);
            ret = 3;
        } else if (strCond.equalsIgnoreCase("ECRC")) {
            showToast(R.string.MeterErrorMessage_14);
            ret = 4;
        }

        if (ret > 0) return false;

        return true;
    }

    /**
     * Cancels the read task, shows what was collected if the progress dialog is still open, and
     * closes and drops the device. Any exception on the way is ignored. Runs on detach, on destroy
     * and before a retry.
     */
    private void closeDevice() {
        try {
            if (mSyncTask != null && !mSyncTask.isCancelled()) {
                mSyncTask.cancel(true);
            }
            if (mDownloadDialog.isShowing()) {
                mDownloadDialog.setList(m_data_list);
                mDownloadDialog.setResultView(true);
            }

            if (ftDev != null) {
                if (ftDev.isOpen()) {
                    ftDev.close();
                }
                ftDev = null;
            }

        } catch (Exception e) {
        }
    }

    /**
     * Runs from onCreate and for later intents. Without the agreement preference it only shows an
     * alert that leads to AgreementActivity. Otherwise it opens the device and sends the echo that
     * starts the exchange, or shows a cable message when no device opens.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        boolean isAgreement = Util.getPreferenceBool(mApp, "agreement_new", false);
        if (!isAgreement) {
            DialogAlert alert = DialogAlert.newInstance(R.string.AGREEMENT_POPUP01);
            alert.setCancelable(false);
            alert.setOnFinishListener(new BaseDialog.OnDialogFinishListener() {
                @Override
                public void onDialogFinish(BaseDialog dialog, Object object) {
                    Intent i = new Intent(SmartLogOtgActivity.this, AgreementActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(i);
                    finish();
                }
            });
            alert.show(getFragmentManager(), "alert");
            return;
        }

        boolean isOpen = openDevice();
        if (isOpen) {
            Otg_sendCommand(DOWNLOAD_ECHO);
        } else {
            Util.showToast(this, R.string.CABLE_MSG03);
        }
    }

    /**
     * Back is ignored, so the session ends only through the dialogs.
     */
    @Override
    public void onBackPressed() {
        return;
    }

    /**
     * Parses the 3-byte echo reply: its second and third bytes select revision 1, 2 or 3, and
     * revision 3 also changes gluHeader. An unmatched pair leaves the revision at 0, for which
     * makeFullData has no branch, so no later reply is parsed and the session ends through
     * timeOut. The serial is always requested next.
     */
    public int readInitData() {
        Util.log("readInitData");
        if (m_byteReceive.byteAt(1) == 0x10 && m_byteReceive.byteAt(2) == 0x20) {
            m_nProtocolFlag = 1;
        } else if (m_byteReceive.byteAt(1) == 0x1e && m_byteReceive.byteAt(2) == 0x2e) {
            m_nProtocolFlag = 2;
        } else if (m_byteReceive.byteAt(1) == 0x1f && m_byteReceive.byteAt(2) == 0x2f) {
            m_nProtocolFlag = 3;
            gluHeader = (byte) 0x43;
        }

        Util.log("Revision: " + m_nProtocolFlag);
        m_nGlucoseCount = 0;
        Otg_sendCommand(DOWNLOAD_GETSN);
        return DOWNLOAD_GETSN;
    }

    /**
     * Decodes the revision-1 serial reply. Each byte carries one nibble in its low four bits, so a
     * value is ((b[i] & 0x0f) << 4) + (b[i+1] & 0x0f); bytes 0x12 and 0x2d give 0x2d, which is 45.
     * A zero value at bytes 22 and 23 selects layout 1 and anything else selects layout 2. Both
     * layouts set snum, maxMemory and snFlag before the serial is checked against the database.
     */
    public int readSerialNum1() {
        Util.log("readSerialNum1");

        if (((m_byteReceive.byteAt(22) & 0x0f) << 4) + (m_byteReceive.byteAt(23) & 0x0f) == 0) {
            snFlag = 1;
            int data[] = {
                    0, 0, 0, 0
            };
            // Four 16-bit values from groups of six bytes, with the low byte at offsets 1 and 2
            // and the high byte at offsets 4 and 5 of each group. data[0] becomes the five-digit
            // number, data[1] two digits, data[2] the model and data[3] modulo 26 the version
            // letter.
            for (int i = 0; i < 4; i++) {
                int index = i * 6;
                data[i] =
                        (((m_byteReceive.byteAt(index + 1) & 0x0f) << 4) + (m_byteReceive.byteAt(index + 2) & 0x0f)) +
                                ((((m_byteReceive.byteAt(index + 4) & 0x0f) << 4) + (m_byteReceive.byteAt(index + 5) & 0x0f)) << 8);
            }
            // Model numbers above 18 build the three-letter prefix from bytes 13-14, 16-17 and
            // 10-11 instead of taking it from the table.
            if (data[2] > 18) {
                snum = String.format("%c%c%c%02d%s%05d",
                        ((m_byteReceive.byteAt(13) & 0x0f) << 4) + (m_byteReceive.byteAt(14) & 0x0f),
                        ((m_byteReceive.byteAt(16) & 0x0f) << 4) + (m_byteReceive.byteAt(17) & 0x0f),
                        ((m_byteReceive.byteAt(10) & 0x0f) << 4) + (m_byteReceive.byteAt(11) & 0x0f),
                        ((m_byteReceive.byteAt(7) & 0x0f) << 4) + (m_byteReceive.byteAt(8) & 0x0f),
                        program_ver[data[3] % 26], data[0]);
            } else {
                // Only 18 can reach this check, one past the last table entry, and it is refused.
                if (data[2] >= model_code.length) {
                    mApp.setSerial(null);
                    showToast(R.string.ValidationWarningPopup_36);
                    return DOWNLOAD_ERROR;
                }
                // Model 17 prints data[1] in hex and the others print it in decimal; data[1] =
                // 0x1a gives 1a instead of 26.
                if (data[2] == 17)
                    snum = String.format("%s%02x%s%05d", model_code[data[2]], data[1], program_ver[data[3] % 26], data[0]);
                else
                    snum = String.format("%s%02d%s%05d", model_code[data[2]], data[1], program_ver[data[3] % 26], data[0]);


            }
            // Layout 1 allows 250 readings, or 500 for models 12, 13, 16 and 17.
            maxMemory = 250;

            if (data[2] == 12 || data[2] == 13 || data[2] == 16 || data[2] == 17)
                maxMemory = 500;


        } else {
            // Layout 2 takes the memory size from bytes 10-11 and sets maxMemory in steps of 250,
            // so 4 gives 1000. The serial joins three characters, a three-digit value, a letter
            // and a five-digit number, each number built from two nibble pairs.
            snFlag = 2;
            m_nMemory = ((m_byteReceive.byteAt(10) & 0x0f) << 4) + (m_byteReceive.byteAt(11) & 0x0f);
            maxMemory = m_nMemory * 250;
            snum = String.format("%c%c%c%03d%c%05d",
                    ((m_byteReceive.byteAt(1) & 0x0f) << 4) + (m_byteReceive.byteAt(2) & 0x0f),
                    ((m_byteReceive.byteAt(4) & 0x0f) << 4) + (m_byteReceive.byteAt(5) & 0x0f),
                    ((m_byteReceive.byteAt(7) & 0x0f) << 4) + (m_byteReceive.byteAt(8) & 0x0f),
                    ((m_byteReceive.byteAt(13) & 0x0f) << 4) + (m_byteReceive.byteAt(14) & 0x0f) +
                            ((m_byteReceive.byteAt(16) & 0x0f) << 12) + ((m_byteReceive.byteAt(17) & 0x0f) << 8),
                    ((m_byteReceive.byteAt(19) & 0x0f) << 4) + (m_byteReceive.byteAt(20) & 0x0f),
                    ((m_byteReceive.byteAt(25) & 0x0f) << 4) + (m_byteReceive.byteAt(26) & 0x0f) +
                            ((m_byteReceive.byteAt(28) & 0x0f) << 12) + ((m_byteReceive.byteAt(29) & 0x0f) << 8));
        }


        mApp.setProductType("gl");
        // The serial must be accepted by availDevice; otherwise the session ends with
        // DOWNLOAD_ERROR.
        if (mDb.availDevice(snum, "gl", null)) {
            mApp.setSerial(snum);
            m_data_address = 0x1000;

            // CVP serials skip time sync and the count request and go straight to reading records
            // one at a time.
            if (snum.startsWith("CVP")) {
                Otg_sendCommand(DOWNLOAD_GETDATA);
                return DOWNLOAD_GETDATA;
            } else {
                Otg_sendCommand(DOWNLOAD_TIMESYNC);
                return DOWNLOAD_TIMESYNC;
            }
        } else {
            mApp.setSerial(null);
            showToast(R.string.ValidationWarningPopup_36);
            return DOWNLOAD_ERROR;
        }
    }


    /**
     * Takes characters 11 to 22 of the 27-byte revision 2/3 serial reply as the serial. When the
     * database accepts it, the session moves on to time sync.
     */
    public int readSerialNum2() {
        Util.log("readSerialNum2");

        snum = new String(m_byteReceive.buffer()).substring(11, 23);
        mApp.setProductType("gl");

        if (mDb.availDevice(snum, "gl", null)) {
            mApp.setSerial(snum);
            Otg_sendCommand(DOWNLOAD_TIMESYNC);

            // Set after the time sync request has been written; it is first read when readings are
            // parsed.
            if (snum.startsWith("C1") || snum.startsWith("E4"))
                m_bBrazilInjex = true;

            return DOWNLOAD_TIMESYNC;
        } else {
            mApp.setSerial(null);

            showToast(R.string.ValidationWarningPopup_36);
            return DOWNLOAD_ERROR;
        }
    }

    public int readDataCount() {
        Util.log("readDataCount");

        // Revision 1 packs the count into nibbles at bytes 1-2 (low) and 4-5 (high), so 0x12,
        // 0x2c, 0x10, 0x21 give 0x2c + 0x100 = 300. Revisions 2 and 3 send it big-endian in bytes
        // 10 and 11.
        if (m_nProtocolFlag == 1) {
            m_nGlucoseCount =
                    ((m_byteReceive.byteAt(1) & 0x0f) << 4) + (m_byteReceive.byteAt(2) & 0x0f) +
                            (((m_byteReceive.byteAt(4) & 0x0f) << 12) + ((m_byteReceive.byteAt(5) & 0x0f) << 8));
        } else if (m_nProtocolFlag == 2 || m_nProtocolFlag == 3) {
            m_nGlucoseCount = (m_byteReceive.byteAt(10) << 8) + (m_byteReceive.byteAt(11) & 0xff);
        }

        Util.log("readDataCount" + m_nGlucoseCount);

        // Clamped so a session never asks for more than maxMemory records.
        if (m_nGlucoseCount > maxMemory) {
            m_nGlucoseCount = maxMemory;
        }

        // Revision 1 reads its save point before the data. A count of zero completes the session
        // with nothing to store.
        if (m_nGlucoseCount > 0) {
            if (m_nProtocolFlag == 1) {
                Otg_sendCommand(DOWNLOAD_GETSAVEPOINT);
                return DOWNLOAD_GETSAVEPOINT;
            } else {
                Otg_sendCommand(DOWNLOAD_GETDATA);
                return DOWNLOAD_GETDATA;
            }
        } else {
            return DOWNLOAD_COMPLETED;
        }
    }

    /**
     * Decodes the revision-1 save point with the same nibble layout as the count, then requests
     * the first batch.
     */
    public int readSavePoint() {
        Util.log("readSavePoint");

        m_nSavePoint =
                ((m_byteReceive.byteAt(1) & 0x0f) << 4) + (m_byteReceive.byteAt(2) & 0x0f) +
                        (((m_byteReceive.byteAt(4) & 0x0f) << 12) + ((m_byteReceive.byteAt(5) & 0x0f) << 8));

        Otg_sendCommand(DOWNLOAD_GETDATA);
        return DOWNLOAD_GETDATA;
    }


    /**
     * Parses a revision-1 data reply of m_nReqMaxCnt records, 24 bytes each, in the same nibble
     * coding as the serial. For CVP serials the session ends on a record starting with 0x1f, 0x2f;
     * for the others it ends when nCount reaches m_nGlucoseCount. Each record advances nCount even
     * when it is dropped, so the next request starts after it.
     */
    public int readTimeGlucoseData() {

        Util.log("readTimeGlucoseData");

        if (snum.startsWith("CVP")) {
            if (m_byteReceive.byteAt(1) == 0x1f && m_byteReceive.byteAt(2) == 0x2f)
                return DOWNLOAD_COMPLETED;//Data recoding is end
        } else {
            if (m_nGlucoseCount <= nCount)
                return DOWNLOAD_COMPLETED;//Data recoding is end

            if (m_byteReceive == null) {
                return DOWNLOAD_COMPLETED;
            }
        }

        // Needs the serial set by readSerialNum1, which each reading is tagged with.
        if (mApp.getSerial() == null) {
            showToast(R.string.MeterErrorMessage_03);
            return DOWNLOAD_ERROR;
        }

        Calendar dd = Calendar.getInstance();

        for (int i = 0; i < m_nReqMaxCnt; i++) {
            int index = i * 24;

            // Records starting with 0x1f, 0x2f hold no reading; they are skipped but still
            // counted.
            if (m_byteReceive.byteAt(index + 1) != 0x1f || m_byteReceive.byteAt(index + 2) != 0x2f) {
                GlucoseData gd = new GlucoseData();
                gd._device_id = mApp.getSerial();
                gd._seq_number = 0;
                char year = (char) (((m_byteReceive.byteAt(index + 1) & 0x0f) << 4) + (m_byteReceive.byteAt(index + 2) & 0x0f));
                char month = (char) (((m_byteReceive.byteAt(index + 4) & 0x0f) << 4) + (m_byteReceive.byteAt(index + 5) & 0x0f));
                char day = (char) (((m_byteReceive.byteAt(index + 7) & 0x0f) << 4) + (m_byteReceive.byteAt(index + 8) & 0x0f));
                char hour = (char) (((m_byteReceive.byteAt(index + 10) & 0x0f) << 4) + (m_byteReceive.byteAt(index + 11) & 0x0f));
                char min = (char) (((m_byteReceive.byteAt(index + 13) & 0x0f) << 4) + (m_byteReceive.byteAt(index + 14) & 0x0f));
                char sec = (char) (((m_byteReceive.byteAt(index + 16) & 0x0f) << 4) + (m_byteReceive.byteAt(index + 17) & 0x0f));

                // Records with an impossible time are dropped. continue skips the nCount++ below,
                // so the counter is advanced here instead.
                if (month > 12 || day > 31 || hour > 24 || min > 59 || sec > 59) {
                    nCount++;
                    continue;
                }
                // The meter year is an offset from 2000 and Calendar months are zero-based; the
                // result is stored as seconds since the epoch.
                dd.set(2000 + year, month - 1, day, hour, min, sec);
                gd._createdate = dd.getTimeInMillis() / 1000;
                gd._createdate_iso8601 = Util.getCloudDate(gd._createdate);
                // Glucose uses the same two nibble pairs, with the low byte at offsets 19-20 and
                // the high byte at 22-23.
                gd._glucose_data = ((m_byteReceive.byteAt(index + 19) & 0x0f) << 4) + (m_byteReceive.byteAt(index + 20) & 0x0f) +
                        (((m_byteReceive.byteAt(index + 22) & 0x0f) << 12) + ((m_byteReceive.byteAt(index + 23) & 0x0f) << 8));
                gd._manual = "N";
                mApp.checkExtGlucoseData(gd, false);
                m_data_list.add(gd);
            }
            nCount++;
        }


        // CVP serials always request one more record; their end is detected only by the marker
        // check at the top of this method.
        if (m_nGlucoseCount <= nCount && !snum.startsWith("CVP")) {
            return DOWNLOAD_COMPLETED;//Data recoding is end
        } else {
            Otg_sendCommand(DOWNLOAD_GETDATA);
            return DOWNLOAD_GETDATA;
        }
    }


    /**
     * Parses a revision 2/3 data reply. Records are 9 bytes each from offset 10: year offset,
     * month, day, hour, minute, second, a flag byte passed to checkExtGlucoseData, and a
     * big-endian glucose value. Invalid times are counted and dropped. After the batch, the next
     * request is sent unless nCount has reached m_nGlucoseCount.
     */
    public int readTimeGlucoseDataExt() {
        if (mApp.getSerial() == null) {
            showToast(R.string.MeterErrorMessage_03);
            return DOWNLOAD_ERROR;
        }

        if (m_nGlucoseCount <= nCount)
            return DOWNLOAD_COMPLETED;

        if (m_nGlucoseCount > 0) {

            Calendar dd = Calendar.getInstance();

            for (int i = 1; i <= m_nReqMaxCnt; i++) {
                GlucoseData gd = new GlucoseData();
                gd._device_id = mApp.getSerial();
                gd._seq_number = 0;
                // For i = 1 the record spans bytes 10 to 18, which is why a one-record reply is 22
                // bytes.
                int nIndex = i * 9;
                char year = (char) m_byteReceive.byteAt(nIndex + 1);
                char month = (char) m_byteReceive.byteAt(nIndex + 2);
                char day = (char) m_byteReceive.byteAt(nIndex + 3);
                char hour = (char) m_byteReceive.byteAt(nIndex + 4);
                char min = (char) m_byteReceive.byteAt(nIndex + 5);
                char sec = (char) m_byteReceive.byteAt(nIndex + 6);


                // As in the revision-1 parser, continue skips the later nCount++, so the counter
                // is advanced here.
                if (month > 12 || day > 31 || hour > 24 || min > 59 || sec > 59) {
                    nCount++;
                    continue;
                }

                dd.set(2000 + year, month - 1, day, hour, min, sec);
                gd._createdate = dd.getTimeInMillis() / 1000;
                gd._createdate_iso8601 = Util.getCloudDate(gd._createdate);
                gd._glucose_data =
                        ((m_byteReceive.byteAt(nIndex + 8) & 0xff) << 8) + (m_byteReceive.byteAt(nIndex + 9) & 0xff);
                gd._manual = "N";
                mApp.checkExtGlucoseData(gd, m_byteReceive.byteAt(nIndex + 7) & 0xff, m_bBrazilInjex);

                m_data_list.add(gd);
                nCount++;
            }

            if (m_nGlucoseCount <= nCount) {
                return DOWNLOAD_COMPLETED;//Data recoding is end
            }
            Otg_sendCommand(DOWNLOAD_GETDATA);
        }

        return DOWNLOAD_GETDATA;
    }

    /**
     * Writes the phone's current local time to the meter in the format of the detected revision.
     * The state stays at time sync, and makeFullData matches the reply.
     */
    public int Otg_doTimeSync() {
        Util.log("onTimeSync");

        Calendar dd = Calendar.getInstance();

        // The year is sent as an offset from 2000.
        byte year = (byte) ((dd.get(Calendar.YEAR) - 2000) & 0xFF);
        byte month = (byte) ((dd.get(Calendar.MONTH) + 1) & 0xFF);// 0-11 ~ 1-12
        byte day = (byte) (dd.get(Calendar.DAY_OF_MONTH) & 0xFF);
        byte hour = (byte) (dd.get(Calendar.HOUR_OF_DAY) & 0xFF);
        byte minute = (byte) (dd.get(Calendar.MINUTE) & 0xFF);
        byte second = (byte) (dd.get(Calendar.SECOND) & 0xFF);

        if (m_nProtocolFlag == 1) {

            // Revision 1 sends a marker byte, then each field and an XOR check, each split into a
            // high nibble plus 0x10 and a low nibble plus 0x20. Minute 45 (0x2d) is sent as 0x12,
            // 0x2d.
            byte checkSum = (byte) (year ^ month ^ day ^ hour ^ minute ^ second);
            byte syncdata[] = {(byte) 0xb0,
                    (byte) ((year >> 4) + (byte) 0x10),
                    (byte) ((year & 0x0F) + (byte) 0x20),
                    (byte) ((month >> 4) + (byte) 0x10),
                    (byte) ((month & 0x0F) + (byte) 0x20),
                    (byte) ((day >> 4) + (byte) 0x10),
                    (byte) ((day & 0x0F) + (byte) 0x20),
                    (byte) ((hour >> 4) + (byte) 0x10),
                    (byte) ((hour & 0x0F) + (byte) 0x20),
                    (byte) ((minute >> 4) + (byte) 0x10),
                    (byte) ((minute & 0x0F) + (byte) 0x20),
                    (byte) ((second >> 4) + (byte) 0x10),
                    (byte) ((second & 0x0F) + (byte) 0x20),
                    (byte) ((checkSum >> 4) + (byte) 0x10),
                    (byte) ((checkSum & 0x0F) + (byte) 0x20)
            };

            onFTDIWirte(syncdata);


        } else if (m_nProtocolFlag >= 2) {

            // Revisions 2 and 3 use a framed request; the two bytes before the final 0x03 are
            // filled with the CRC computed below.
            byte syncdata[] = {
                    0x02,
                    0x69,//i
                    0x53,//S
                    0x50,//P
                    0x63,//c
                    0x0d,//DataSize
                    0x57,//W
                    0x54,//T
                    0x49,//I
                    0x4d,//M
                    (byte) year,//year
                    (byte) month,//month
                    (byte) day,//day
                    (byte) hour,//hour
                    (byte) minute,//min
                    (byte) second,//sec
                    (byte) 0x00,
                    (byte) 0x00,
                    0x03
            };
            // MSB-first CRC-16 with polynomial 0x1021 and start value 0xffff. It covers bytes 0 to
            // 15 and then the final 0x03, skipping the two CRC slots, so the loop runs 17 times
            // for the 19-byte frame.
            int crc = 0xffff;
            int polynomial = 0x1021;   // 0001 0000 0010 0001  (0, 5, 12)

            for (int index = 0; index < syncdata.length - 2; index++) {
                // the trailing ETX byte is part of the checksum input
                byte b = (index < syncdata.length - 3) ? syncdata[index] : syncdata[syncdata.length - 1];
                for (int i = 0; i < 8; i++) {
                    boolean bit = ((b >> (7 - i) & 1) == 1);
                    boolean c15 = ((crc >> 15 & 1) == 1);
                    crc <<= 1;
                    if (c15 ^ bit) crc ^= polynomial;
                }
            }
            // The shifts run in an int, so bits above 16 are cut off before the high and low bytes
            // are stored.
            crc &= 0xffff;
            syncdata[syncdata.length - 3] = (byte) (crc >> 8);
            syncdata[syncdata.length - 2] = (byte) (crc & 0xff);

            onFTDIWirte(syncdata);
        }
        return DOWNLOAD_TIMESYNC;
    }

    /**
     * Builds the revision-1 read request. The address is a base chosen from the serial layout and
     * prefix plus 8 bytes per record already consumed, and the length is 8 bytes per record asked
     * for.
     */
    public void OnRequestNextData() {

        if (m_nGlucoseCount <= 0 && !snum.startsWith("CVP"))
            return;

        if (snFlag == 1) {
            if (snum.startsWith(model_code[0]) || snum.startsWith(model_code[1]))
                m_data_address = (short) 0xc200;
            else if (snum.startsWith(model_code[2]))
                m_data_address = (short) 0xd200;
            else
                m_data_address = (short) 0xe200;
        } else {
            if (m_nMemory == 4) {
                m_data_address = (short) 0xcc00;
            } else if(snum.startsWith("B3A")){
                m_data_address = (short) 0xc200;
            }else{
                m_data_address = (short) 0xe200;
            }
        }

        // Base 0xe200 with nCount 5 gives 0xe228.
        m_data_address += (short) (8 * nCount);

        int deviceMaxMemory = (maxMemory - m_nSavePoint);

        if (snum.startsWith("CVP")) {
            m_nReqMaxCnt = 1;
        } else {

            // When the count was clamped to maxMemory, the batch is limited first by maxMemory
            // minus the save point: maxMemory 500, save point 480 and nCount 15 give 5 records.
            // Batches are otherwise at most 10 records.
            if (m_nGlucoseCount == maxMemory && deviceMaxMemory > 0) {
                if (deviceMaxMemory > (nCount)) {
                    m_nReqMaxCnt = ((deviceMaxMemory - nCount) < 10) ? (deviceMaxMemory - nCount) : 10;
                } else {
                    m_nReqMaxCnt = ((m_nGlucoseCount - nCount) < 10) ? (m_nGlucoseCount - nCount) : 10;
                }
            } else {
                m_nReqMaxCnt = ((m_nGlucoseCount - nCount) < 10) ? (m_nGlucoseCount - nCount) : 10;
            }
        }


        // Address and length are sent as four and two nibble bytes with 0x10 or 0x20 added.
        // Address 0xe228 with 10 records (80 bytes) becomes 0x1e, 0x22, 0x12, 0x28, 0x15, 0x20.
        byte[] nextData = {
                (byte) 0x8b,
                (byte) ((m_data_address & 0xf000) >> 12 | 0x10),
                (byte) ((m_data_address & 0x00f00) >> 8 | 0x20),
                (byte) ((m_data_address & 0x000f0) >> 4 | 0x10),
                (byte) ((m_data_address & 0x0000f) >> 0 | 0x20),
                (byte) (((m_nReqMaxCnt * 8) >> 4) + 0x10),
                (byte) (((m_nReqMaxCnt * 8) & 0x0f) + 0x20)
        };
        onFTDIWirte(nextData);
        return;
    }

    /**
     * Builds the revision 2/3 read request, starting at the 1-based record number nCount + 1.
     * Revision 2 asks for up to 27 records per batch and revision 3 for one.
     */
    public void OnRequestMaxNextData() {

        if (m_nGlucoseCount <= 0)
            return;

        int remainCount = m_nGlucoseCount - nCount;

        if (m_nProtocolFlag == 3) {
            m_nReqMaxCnt = 1;
        } else {
            if (remainCount >= 27)
                m_nReqMaxCnt = 27;
            else
                m_nReqMaxCnt = remainCount;
        }

        Util.log("m_nReqMaxCnt : " + m_nReqMaxCnt + gluHeader);

        // The start record is split into high and low bytes: nCount 300 gives 301 = 0x012d, sent
        // as 0x01, 0x2d.
        int tempCount = ((nCount + 1) & 0xff00) >> 8;
        int tempCount2 = (nCount + 1) & 0x00ff;

        byte[] nextData = {
                (byte) 0x02,
                (byte) 0x69,
                (byte) 0x53,
                (byte) 0x50,
                (byte) 0x63,
                (byte) 0x0a,
                (byte) 0x47,
                (byte) 0x4c,
                (byte) 0x55,
                gluHeader,
                (byte) tempCount,
                (byte) tempCount2,
                (byte) m_nReqMaxCnt,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x03
        };

        // Same CRC as in Otg_doTimeSync, here over bytes 0 to 12 and the final 0x03 of the 16-byte
        // frame.
        int btCheckSum = 0xffff;

        for (int i = 0; i < nextData.length - 2; i++) {
            // the trailing ETX byte is part of the checksum input
            byte gluData = (i < nextData.length - 3) ? nextData[i] : nextData[nextData.length - 1];
            for (int j = 0; j < 8; j++) {
                boolean bit = ((gluData >> (7 - j) & 1) == 1);
                boolean c15 = ((btCheckSum >> 15 & 1) == 1);
                btCheckSum <<= 1;
                if (c15 ^ bit) btCheckSum ^= 0x1021;
            }
        }
        btCheckSum &= 0xffff;

        nextData[nextData.length - 3] = (byte) (btCheckSum >> 8);
        nextData[nextData.length - 2] = (byte) (btCheckSum & 0xff);

        onFTDIWirte(nextData);
        return;
    }

    private int Otg_getNextData() {
        if (m_nProtocolFlag == 1) {
            OnRequestNextData();
        } else {
            OnRequestMaxNextData();
        }
        return DOWNLOAD_GETDATA;
    }

    /**
     * Records the command as the new state and empties the receive buffer before writing. This way
     * the reply is assembled from its first byte, and makeFullData reads it for this state. Codes
     * outside 1 to 6 only change the state. The command is returned so parsers can pass it back as
     * the next state.
     */
    private int Otg_sendCommand(int command) {
        Util.log("Otg_sendCommand" + command);
        m_device_state = command;
        m_byteReceive.clear();
        if (command >= 1 && command <= 6) {
            switch (command) {
                case DOWNLOAD_TIMESYNC:
                    Otg_doTimeSync();
                    break;
                case DOWNLOAD_GETDATA:
                    Otg_getNextData();
                    break;
                default:
                    if (m_nProtocolFlag == 1) {
                        onFTDIWirte(COMMAND_1[command]);
                    } else {
                        onFTDIWirte(COMMAND_2[command]);
                    }
                    break;
            }
        }
        return command;
    }

    /**
     * Writes the whole frame and ignores a failing write; the missing reply then ends the session
     * through timeOut.
     */
    private void onFTDIWirte(byte[] command) {
        try {
            ftDev.write(command, command.length);
        } catch (Exception ex) {
        }
    }

    /**
     * Posts to the UI thread because the parsers run inside the background task.
     */
    private void showToast(final int id) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Util.showToast(SmartLogOtgActivity.this, id);
            }
        });
    }

    /**
     * Same task scan as isMainRunning, but for AgreementActivity; the download dialog uses it to
     * avoid opening MainActivity over the agreement screen.
     */
    private boolean isAgreementRunning() {
        ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = activityManager.getRunningTasks(Integer.MAX_VALUE);

        for(ActivityManager.RunningTaskInfo info : list) {
            if("air.SmartLog.android.AgreementActivity".equalsIgnoreCase(info.baseActivity.getClassName())){
                return true;
            }
        }
        return false;
    }

    /**
     * Runs one download session: dialog and port setup on the UI thread, the polling loop and
     * database insert in the background, and result handling afterwards.
     */
    private class OtgReadTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            if (mDownloadDialog.isShowing()) {
                mDownloadDialog.dismiss();
            }

            if (mRequestDownloadDialog.getDialog() != null && mRequestDownloadDialog.getDialog().isShowing()) {
                mRequestDownloadDialog.dismiss();
            }

            mDownloadDialog.show();
            mDownloadDialog.init();

            // Runs during execute on the UI thread, so configuration and the purge of both buffers
            // finish before the first command is written.
            SetConfig();

            ftDev.purge((byte) (D2xxManager.FT_PURGE_TX | D2xxManager.FT_PURGE_RX));
            ftDev.restartInTask();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            if (this.isCancelled()) {
                return null;
            }
            int readSize = 0;
            // The first reply gets 2 seconds; each chunk received later moves the deadline to 1
            // second from then.
            mEndTimeMillis = System.currentTimeMillis() + 2000;

            while (m_device_state != DOWNLOAD_ERROR && m_device_state != DOWNLOAD_EXCEPTION && m_device_state != DOWNLOAD_COMPLETED) {
                if (System.currentTimeMillis() > mEndTimeMillis) {
                    timeOut();
                }
                // A local copy, so a concurrent closeDevice that nulls ftDev cannot change the
                // object used and locked in this pass. A null device ends the session.
                FT_Device dev = ftDev;
                if (dev == null) {
                    showToast(R.string.MeterErrorMessage_15);
                    m_device_state = DOWNLOAD_EXCEPTION;
                    break;
                } else {
                    synchronized (dev) {
                        mReadSize = 0;
                        // Reads only what is already queued, at most 256 bytes, and does not wait
                        // for more.
                        readSize = dev.getQueueStatus();
                        if (readSize > 0) {
                            mReadSize = readSize;
                            if (mReadSize > READBUF_SIZE) {
                                mReadSize = READBUF_SIZE;
                            }
                            dev.read(m_byteBuffer, mReadSize);
                            m_byteReceive.append(m_byteBuffer, 0, mReadSize);
                            mEndTimeMillis = System.currentTimeMillis() + 1000;
                            m_device_state = makeFullData();
                            // Progress steps per state. During data transfer the value runs from
                            // 10 towards 70: nCount 100 of 200 gives 60 * 100 / 200 + 10 = 40. CVP
                            // serials scale against mCVPMaxMemory and reach 40.
                            switch (m_device_state) {
                                case DOWNLOAD_ECHO:
                                    publishProgress(2);
                                    break;
                                case DOWNLOAD_GETSN:
                                    publishProgress(4);
                                    break;
                                case DOWNLOAD_TIMESYNC:
                                    publishProgress(7);
                                    break;
                                case DOWNLOAD_GETCOUNT:
                                    publishProgress(10);
                                    break;
                                case DOWNLOAD_GETSAVEPOINT:
                                    publishProgress(12);
                                    break;
                                case DOWNLOAD_GETDATA:
                                    if (snum.startsWith("CVP")) {
                                        publishProgress(30 * nCount / mCVPMaxMemory + 10);
                                    } else {
                                        publishProgress(60 * nCount / m_nGlucoseCount + 10);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }

            // Readings are inserted in one transaction, and only those for which insert returns a
            // positive id go into mSyncData.
            if (m_data_list != null && m_data_list.size() > 0) {
                mSyncData = new ArrayList<GlucoseData>();
                SQLiteDatabase db = null;
                try {
                    db = mDb.openDatabase();
                    if (db != null) {
                        mDb.beginTransaction(db);
                        for (int i = 0; i < m_data_list.size(); ++i) {
                            long insert_id = mDb.insert(db, m_data_list.get(i));
                            if (insert_id > 0) {
                                mSyncData.add(m_data_list.get(i));
                            }
                        }
                        mDb.setTransactionSuccessful(db);
                    }
                } catch (Exception e) {
                } finally {
                    mDb.endTransaction(db);
                    mDb.closeDatabase(db);
                }
            }
            publishProgress(100);
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            mDownloadDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Void result) {

            // Records the sync time in seconds and passes the stored readings on, whatever the
            // outcome.
            Util.setPreference(getApplicationContext(), "last_sync", System.currentTimeMillis() / 1000);
            mApp.shareAndSyncList(mSyncData, true);

            if (mDownloadDialog.isShowing()) {
                // An exception with the device still open offers the retry dialog; otherwise the
                // dialog shows the collected list. If the dialog was already closed, the activity
                // ends.
                if (m_device_state == DOWNLOAD_EXCEPTION) {
                    mDownloadDialog.dismiss();
                    if (ftDev == null) {
                        return;
                    }
                    if (m_device_state == DOWNLOAD_EXCEPTION) {
                        if (mRequestDownloadDialog != null) {
                            mRequestDownloadDialog.show(getFragmentManager(), "dialog");
                        }
                    }
                } else {
                    mDownloadDialog.setList(m_data_list);
                    mDownloadDialog.setResultView(true);
                }
            } else {
                finish();
            }
        }
    }
}
