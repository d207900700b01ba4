/*
 * Keeps a sticky foreground service running that performs periodic cloud sync on a single
 * background thread and reports results by broadcast. onCreate registers a receiver for four
 * control actions and then chooses a schedule. The IoT schedule runs every 10 seconds. The cloud
 * schedule runs every 30 minutes, but only when auto-check is on and an access token is stored.
 * onCreate then posts the ongoing notification. Every scheduling path first calls cancelScheduler,
 * so the previous executor is shut down before a new one replaces it, and mSchedulerShutdown
 * records whether the current one still needs shutting down.
 */
package air.SmartLog.android;

import air.SmartLog.android.database.DBProc;
import air.SmartLog.android.util.Util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SmartLogSyncService extends Service {
    private Notification.Builder _notiBuilder;
    private NotificationManager _notiManager;
    private PendingIntent _pendingIntent;
    private DBProc mDb;
    private SmartlogApp mApp;
    private ScheduledExecutorService scheduler;
    /**
     * Starts true so the first cancelScheduler call skips shutdown while scheduler is still null;
     * it is set false after each schedule is installed and back to true on cancel.
     */
    private boolean mSchedulerShutdown = true;

    /**
     * Handles the control broadcasts listed in makeIntentFilter; each action ends by installing a
     * schedule or cancelling the current one.
     */
    private final BroadcastReceiver _intentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            // Only read for the reset action, where true clears the once-synced flag so the first
            // cloud run comes after 5 seconds rather than 30 minutes.
            boolean sync_data = intent.getBooleanExtra("has_sync_data", false);

            switch ( action ) {
                case "air.SmartLog.android.RESET_SYNC_TIMER": {
                    // IoT mode is chosen only when a device is registered and the agreement for
                    // the current locale's country and language under the fixed key is accepted.
                    // Otherwise the cloud timer is used, and it may itself cancel.
                    if (mDb.hasRegisteredIoTDevice() && mDb.isServiceAgreementAgreed(Locale.getDefault().getCountry(), Locale.getDefault().getLanguage(), "skt")) {
                        startIoTScheduler();
                    } else {
                        resetCloudSyncTimer(sync_data);
                    }
                }
                break;
                case "air.SmartLog.android.CANCEL_SYNC_TIMER": {
                    boolean hasIoTDevice = mDb.hasRegisteredIoTDevice();
                    // An empty stored token counts as having no token.
                    boolean hasToken = Util.getPreference(getApplicationContext(), "access_token").length() > 0;

                    // The schedule is kept only when both an IoT device and a token exist; for
                    // example, a token with no device cancels it.
                    if(hasIoTDevice == false || hasToken == false) {
                        cancelScheduler();
                    }
                }
                break;
                case "air.SmartLog.android.INTENT_IOT_DEVICE_EXIST":
                    startIoTScheduler();
                    break;
                case "air.SmartLog.android.INTENT_IOT_DEVICE_UNEXIST":
                    // With no IoT device, the cloud timer is kept only while auto-check is on.
                    // Passing false leaves the once-synced flag as it is, so a user who already
                    // synced waits the full 30 minutes.
                    if(Util.getPreferenceBool(getApplicationContext(), "cloud_auto_check", false) == true) {
                        resetCloudSyncTimer(false);
                    } else {
                        cancelScheduler();
                    }
                    break;
            }
        }
    };
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service unbindable, so callers control it only through the
        // broadcasts.
        return null;
    }
    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mApp = (SmartlogApp)getApplication();
        mDb = mApp.getDatabase();

        // The receiver is registered before the first schedule is chosen, so control broadcasts
        // that arrive afterwards are handled.
        Util.registerReceiver(getApplicationContext(), _intentReceiver, makeIntentFilter());

        if (mDb.hasRegisteredIoTDevice() && mDb.isServiceAgreementAgreed(Locale.getDefault().getCountry(), Locale.getDefault().getLanguage(), "skt")) {
            startIoTScheduler();
        } else {
            // Startup always passes true, which clears the once-synced flag; with auto-check on
            // and a token present, the first cloud sync then runs 5 seconds in.
            resetCloudSyncTimer(true);
        }

        _notiManager = (NotificationManager) getSystemService( Service.NOTIFICATION_SERVICE );
        Intent notificationIntent = new Intent( this, MainActivity.class );
        // Tapping the ongoing notification opens MainActivity.
        _pendingIntent = PendingIntent.getActivity( this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE );
        _notiBuilder = new Notification.Builder( this )
                .setContentIntent( _pendingIntent )
                .setContentTitle( "SmartLog" )
                .setOngoing( true )
                .setWhen(0)
                .setNumber( 0 )
                .setSmallIcon( R.drawable.ic_launcher );

        // Notification channels exist from Android 8.0; on older releases the builder is used
        // without a channel id.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            String channelId = "sync";
            CharSequence channelName = "sync";
            String description = "sync notification channel";

            // Low importance keeps the persistent sync notification from interrupting the user.
            NotificationChannel notiChannelSync = new NotificationChannel( channelId, channelName, NotificationManager.IMPORTANCE_LOW );
            notiChannelSync.setDescription( description );
            notiChannelSync.enableLights( true );
            notiChannelSync.enableVibration( true );
            notiChannelSync.setShowBadge( false );
            notiChannelSync.setLockscreenVisibility( Notification.VISIBILITY_PUBLIC );

            _notiManager.createNotificationChannel( notiChannelSync );
            _notiBuilder.setChannelId(channelId);
        }

        // From API 34 a foreground service must declare its type, hence the three-argument
        // overload.
        if( Build.VERSION.SDK_INT >= 34 ) {
            startForeground( 1, _notiBuilder.setPriority( Notification.PRIORITY_MIN ).build(),
                    1 ); // FOREGROUND_SERVICE_TYPE_DATA_SYNC
        } else {
            startForeground( 1, _notiBuilder.setPriority( Notification.PRIORITY_MIN ).build() );
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // The executor is shut down before the receiver is unregistered; an exception from
            // unregistering is swallowed so teardown still completes.
            cancelScheduler();
            getApplicationContext().unregisterReceiver(_intentReceiver);
        } catch ( Exception e) {
            String message = e.getMessage();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which reruns
        // onCreate and its schedule choice.
        return START_STICKY;
    }

    private static IntentFilter makeIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("air.SmartLog.android.RESET_SYNC_TIMER");
        filter.addAction("air.SmartLog.android.CANCEL_SYNC_TIMER");
        filter.addAction("air.SmartLog.android.INTENT_IOT_DEVICE_EXIST");
        filter.addAction("air.SmartLog.android.INTENT_IOT_DEVICE_UNEXIST");
        return filter;
    }

    /**
     * Chooses between the cloud schedule and no schedule from two preferences: auto-check must be
     * true and the access token non-empty, and any other combination cancels.
     */
    public void resetCloudSyncTimer(boolean isFirst) {
        if(isFirst == true) {
            // Clearing this flag makes restartScheduler use the 5-second first delay.
            Util.setPreference(getApplicationContext(), "cloud_once_synced", false);
        }

        boolean cloudAutoCheck = Util.getPreferenceBool(getApplicationContext(), "cloud_auto_check", false );
        String accessToken = Util.getPreference(mApp, "access_token");

        boolean hasToken;
        if( accessToken.length() > 0 ) {
            hasToken = true;
        } else {
            hasToken = false;
        }

        if ((cloudAutoCheck && hasToken)) {
            restartScheduler();
        } else {
            cancelScheduler();
        }
    }

    /**
     * Replaces any existing executor with a new single-thread one that runs the cloud sync every
     * 1800 seconds (30 * 60); only the first delay depends on cloud_once_synced.
     */
    public void restartScheduler()
    {
        cancelScheduler();
        scheduler = Executors.newSingleThreadScheduledExecutor();
        Boolean once_synced = Boolean.valueOf(Util.getPreferenceBool(mApp, "cloud_once_synced", false));

        if(once_synced.booleanValue() == true) {
            // Already synced once, so the first run waits a full 1800 seconds.
            scheduler.scheduleAtFixedRate(new java.lang.Runnable() {
                public void run() {
                    try {
                        // Only login failure and success send a broadcast; other results are
                        // ignored. Exceptions are caught inside run because an uncaught one would
                        // suppress all later runs of a fixed-rate task.
                        switch( mApp.syncSmartLogCloud(false) ) {
                            case login_fail: {
                                Intent intent = new Intent("air.SmartLog.android.INTENT_LOGIN_FAIL");
                                sendBroadcast(intent);
                            }
                            break;
                            case sync_success: {
                                Intent intent = new Intent("air.SmartLog.android.INTENT_SYNC_SUCCESS");
                                sendBroadcast(intent);
                            }
                            break;
                        }
                    } catch (Exception e) {
                        String message = e.getMessage();
                    }
                }
            }, 30 * 60, 30 * 60, TimeUnit.SECONDS);
        } else {
            // Not yet synced, so the first run comes after 5 seconds and later runs every 1800
            // seconds.
            scheduler.scheduleAtFixedRate(new java.lang.Runnable() {
                public void run() {
                    try {
                        switch( mApp.syncSmartLogCloud(false) ) {
                            case login_fail: {
                                Intent intent = new Intent("air.SmartLog.android.INTENT_LOGIN_FAIL");
                                sendBroadcast(intent);
                            }
                            break;
                            case sync_success: {
                                Intent intent = new Intent("air.SmartLog.android.INTENT_SYNC_SUCCESS");
                                sendBroadcast(intent);
                            }
                            break;
                        }
                    } catch (Exception e) {
                        String message = e.getMessage();
                    }
                }
            }, 5, 30 * 60, TimeUnit.SECONDS);
        }
        // Marks the new executor as live so the next cancelScheduler shuts it down.
        mSchedulerShutdown = false;
    }

    /**
     * Runs the same sync every 10 seconds after a 5-second delay, and on failure re-checks whether
     * IoT mode still applies.
     */
    public void startIoTScheduler()
    {
        cancelScheduler();
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(new java.lang.Runnable() {
            public void run() {
                try {
                    switch( mApp.syncSmartLogCloud(false) ) {
                        case login_fail: {
                            Intent intent = new Intent("air.SmartLog.android.INTENT_LOGIN_FAIL");
                            sendBroadcast(intent);
                        }
                        break;
                        // On sync failure, IoT mode is rebuilt if the device and agreement still
                        // hold; otherwise it switches to the cloud timer with the once-synced flag
                        // cleared. Either call shuts down the executor running this task; shutdown
                        // lets the current run finish, and the replacement executor takes over.
                        case sync_fail: {
                            boolean hasIoTDevice = mDb.hasRegisteredIoTDevice();
                            boolean hasAgreeIoT = mDb.isServiceAgreementAgreed(Locale.getDefault().getCountry(), Locale.getDefault().getLanguage(), "skt");

                            if (hasIoTDevice == true && hasAgreeIoT == true) {
                                startIoTScheduler();
                            } else {
                                resetCloudSyncTimer(true);
                            }
                        }
                        break;
                        case sync_success: {
                            Intent intent = new Intent("air.SmartLog.android.INTENT_SYNC_SUCCESS");
                            sendBroadcast(intent);
                        }
                        break;
                    }
                } catch (Exception e) {
                    String message = e.getMessage();
                }
            }
        }, 5, 10, TimeUnit.SECONDS);
        mSchedulerShutdown = false;
    }

    /**
     * Shuts down the executor only when a schedule is marked live; shutdown cancels further
     * periodic runs without interrupting one in progress. A second call does nothing because the
     * flag is already true.
     */
    public void cancelScheduler() {
        try {
            if(mSchedulerShutdown == false) {
                scheduler.shutdown();
            }

            mSchedulerShutdown = true;
        } catch (Exception e) {
            String message = e.getMessage();
        }
    }

}
