/*
 * Background service that watches beacon regions and turns a newly seen beacon into a saved
 * history row plus an alert. Start intents carry a command and a region as uuid, major, minor and
 * name extras, written by putIntentExtra and read back by getIntentRegionExtra; parseIntent sends
 * them to start monitoring, stop monitoring or start ranging on one lazily created
 * BeaconLocationManager. When that manager reports a region as Inside, old history rows are purged
 * and, if the beacon has no row left, a "B01" request through NetworkAPI fetches its title;
 * success and failure both save a BeaconHistory row and call appendNotification. Bind state picks
 * the alert: while a client is bound only a broadcast is sent, otherwise a notification opens
 * SplashActivity with the history id. onDestroy detaches the listener and stops every region the
 * manager still tracks.
 */
package com.ralvotro.creatore.beacon;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.ralvotro.creatore.MainActivity;
import com.ralvotro.creatore.R;
import com.ralvotro.creatore.SplashActivity;
import com.ralvotro.creatore.common.Constants;
import com.ralvotro.creatore.common.DeviceUuidFactory;
import com.ralvotro.creatore.network.ApiResponseHandler;
import com.ralvotro.creatore.network.NetworkAPI;
import com.ralvotro.creatore.network.RequestParams;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import jp.abidarma.android.ble.beacon.BeaconLocationListener;
import jp.abidarma.android.ble.beacon.BeaconLocationManager;
import jp.abidarma.android.ble.beacon.BeaconRegion;

import org.json.JSONException;
import org.json.JSONObject;

public class BgScanService extends Service {
    /**
     * Command codes read from the KEY_CMD extra; a missing extra gives 0, which matches no case in
     * parseIntent, so nothing is started or stopped.
     */
    public static final int CMD_START_MONITOR = 1;
    public static final int CMD_STOP_MONITOR = CMD_START_MONITOR + 1;
    public static final int CMD_START_RANGE = CMD_STOP_MONITOR + 1;
    /**
     * Distinct single-bit flags from 1 to 32, so several can be OR-ed into one int.
     */
    public static final int EVENT_ON_ENTER = 1;
    public static final int EVENT_ON_EXIT = 1 << 1;
    public static final int EVENT_ON_RANGE_IMM = 1 << 2;
    public static final int EVENT_ON_RANGE_NEAR = 1 << 3;
    public static final int EVENT_ON_RANGE_FAR = 1 << 4;
    public static final int EVENT_ON_RANGE_UNKNOWN = 1 << 5;
    /**
     * Union of the four range flags: 4 | 8 | 16 | 32 = 60.
     */
    private static final int EVENT_MASK_RANGE = (BgScanService.EVENT_ON_RANGE_IMM | BgScanService.EVENT_ON_RANGE_NEAR | BgScanService.EVENT_ON_RANGE_FAR | BgScanService.EVENT_ON_RANGE_UNKNOWN);
    public static final String KEY_INVOKE_ON = "invoke_on";
    public static final String KEY_CMD = "cmd";
    public static final String KEY_BEACON_ID = "beaconid";
    public static final String KEY_NAME = "name";
    public static final String KEY_UUID = "uuid";
    public static final String KEY_MAJOR = "major";
    public static final String KEY_MINOR = "minor";

    public static final String ACTION_INVOKE_BY_BEACON = "jp.abidarma.android.ble.beacon.INVOKE";
    private static final String LOG_TAG = "BgScanService";
    private static final String LOG_NAME = BgScanService.class.getSimpleName() + ".";
    /**
     * Default for a missing major or minor extra: 1 << 16 = 65536, one above the largest 16-bit
     * value 65535.
     */
    private static final int INVALID_MAJOR_MINOR = (1 << 16);
    /**
     * Empty binder handed to clients; binding exposes no methods and only flips
     * mIsAppOnForeground.
     */
    public static class BgScanBinder extends Binder {

    }
    private final IBinder mBinder = new BgScanBinder();
    private BeaconLocationListenerImpl mBeaconLocationListener;
    private BeaconLocationManager mBeaconLocationManager;
    private NotificationManager mNotificationManager;
    /**
     * Static, so it is shared across service instances; true from onBind or onRebind until
     * onUnbind, and appendNotification reads it to choose between a broadcast and a notification.
     */
    private static boolean mIsAppOnForeground= false;
    /**
     * Static notification id counter, incremented before each use by getNewId, so the ids run 1,
     * 2, 3 for the life of the process.
     */
    private static int sId = 0;
    /**
     * Region identifier to invoke_on value, filled by startMonitor and startRange; a repeated
     * identifier overwrites the earlier value.
     */
    private final HashMap<String, Integer> mInvokeTriggers = new HashMap<String, Integer>();
    // ================================================================
    @Override
    public void onCreate() {
        Log.d(LOG_TAG, LOG_NAME + "onCreate");
        // Fetched once here and reused by every background notification in appendNotification.
        mNotificationManager = (NotificationManager) getSystemService(
                NOTIFICATION_SERVICE);
    }
    // ================================================================
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(LOG_TAG, LOG_NAME + "onBind");
        mIsAppOnForeground = true;
        return mBinder;
    }
    // ================================================================
    @Override
    public void onRebind(Intent intent) {
        Log.d(LOG_TAG, LOG_NAME + "onRebind");
        mIsAppOnForeground= true;
    }

    // ================================================================
    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(LOG_TAG, LOG_NAME + "onUnbind");
        mIsAppOnForeground = false;
        // Returning true makes the system call onRebind instead of onBind when a client binds
        // again, which is why onRebind sets the flag as well.
        return true;
    }

    // ================================================================
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.d(LOG_TAG, LOG_NAME + "onStartCommand(" + startId + ")");
        // The intent can be null; START_NOT_STICKY means the system will not recreate the service
        // after killing it unless start requests are still pending.
        if (intent != null) {
            this.parseIntent(intent);
        }
        return START_NOT_STICKY;
    }

    // ================================================================
    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, LOG_NAME + "onDestroy");
        // Stops all tracked regions so scanning does not outlive the service.
        this.disposeManager();

    }
    // ================================================================
    private void parseIntent(final Intent intent) {
        // Missing KEY_CMD and KEY_INVOKE_ON extras both default to 0.
        int command = intent.getIntExtra(KEY_CMD, 0);
        BeaconRegion region = getIntentRegionExtra(intent);
        int invoke_on = intent.getIntExtra(KEY_INVOKE_ON, 0);
        // no usable region in the intent (already logged)
        if (region == null) {
            return;
        }
        // Set on every region before dispatch, including one that is only being stopped.
        region.setNotifyEntryStateOnDisplay(true);
        Log.d(LOG_TAG, LOG_NAME + "parseIntent(" + region +":notifyOnDisplay=" + region.getNotifyEntryStateOnDisplay() +")");
        switch (command) {
            case CMD_START_MONITOR:
                this.startMonitor(region, invoke_on);
                break;
            case CMD_STOP_MONITOR:
                this.stopMonitor(region);
                break;
            case CMD_START_RANGE:
                this.startRange(region, invoke_on);
                break;
            default:
                break;
        }
    }

    // ================================================================

    private void startMonitor(final BeaconRegion region, int invoke_on) {
        Log.d(LOG_TAG, LOG_NAME + "startMonitor");


        // Recorded before monitoring starts; setupManager creates the manager and its listener on
        // first use.
        this.mInvokeTriggers.put(region.getIdentifier(), invoke_on);
        BeaconLocationManager mgr = this.setupManager();
        mgr.startMonitoringForRegion(region);
    }
    // ================================================================
    private void stopMonitor(final BeaconRegion region) {
        Log.d(LOG_TAG, LOG_NAME + "stopMonitor");
        // Goes through setupManager too, so a stop that arrives before any start still creates a
        // manager and listener.
        BeaconLocationManager mgr = this.setupManager();
        mgr.stopMonitoringForRegion(region);
    }
    // ================================================================
    private void startRange(final BeaconRegion region, int invoke_on) {
        Log.d(LOG_TAG, LOG_NAME + "startRange");
        this.mInvokeTriggers.put(region.getIdentifier(), invoke_on);
        BeaconLocationManager mgr = this.setupManager();
        mgr.startRangingBeaconsInRegion(region);
    }
    // ================================================================
    private BeaconLocationManager setupManager() {
        // One manager per service instance, created lazily with the shared listener attached;
        // disposeManager resets it to null so the next command builds a fresh one.
        if (this.mBeaconLocationManager == null) {
            this.mBeaconLocationManager = new BeaconLocationManager(this);
            this.mBeaconLocationManager.setListener(this.getListener());
        }
        return this.mBeaconLocationManager;
    }
    // ================================================================
    private BeaconLocationListenerImpl getListener() {
        // disposeManager clears this field as well, so a rebuilt manager gets a new listener
        // instance.
        if (this.mBeaconLocationListener == null) {
            this.mBeaconLocationListener = new BeaconLocationListenerImpl();
        }
        return this.mBeaconLocationListener;
    }

    // ================================================================
    private void appendNotification(final long historyId, final String msg) {
        Log.d(LOG_TAG, "appendNotification");
                // Nothing is sent at all unless MainActivity.isBeaconSupport() returns true.
                if(MainActivity.isBeaconSupport()){
                    // While a client is bound, only a broadcast goes out. It carries neither msg
                    // nor historyId, and no notification is posted.
                    if( mIsAppOnForeground ) {
                        Log.d(LOG_TAG, "Foreground");
                        Intent broadcast = new Intent();
                        broadcast.putExtra("orgion", "callByBeacon");
                        broadcast.setAction(Constants.BG_SCAN_SERVICE);
                        sendBroadcast(broadcast);
                    }else{
                        Log.d(LOG_TAG,"Background");
                        // Deep link built from Constants.SCHEME, "beacon/" and the id, so id 7
                        // ends in "beacon/7"; the same id is also added as the beaconID extra.
                        String strUri = Constants.SCHEME + "beacon/" + historyId;
                        Uri uri = Uri.parse(strUri);
                        Intent intent = new Intent(this, SplashActivity.class);

                        intent.setData(uri);

                        intent.putExtra("beaconID", historyId );


                        // The data URI differs for each history id, so each history id gets its
                        // own PendingIntent; FLAG_UPDATE_CURRENT replaces the extras only when the
                        // same id repeats.
                        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                        // Auto-cancel removes the notification when tapped, and DEFAULT_ALL
                        // applies the default sound, vibration and lights.
                        Notification ntf = new Notification.Builder(this)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(msg)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setContentIntent(contentIntent)
                            .setAutoCancel(true)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .build();
                        // A fresh id for every call, so notifications pile up instead of replacing
                        // one another.
                        this.mNotificationManager.notify(this.getNewId(), ntf);
                    }
                }
    }
    // ================================================================
    private synchronized int getNewId() {
        sId = sId + 1;
        return sId;
    }


    // ================================================================
    private void disposeManager() {
        // Does nothing when no command ever created a manager.
        if (this.mBeaconLocationManager != null) {
            Log.d(LOG_TAG, LOG_NAME + "disposeManager()");
            // Detached before the regions are stopped, so the service has no listener on this
            // manager during teardown.
            this.mBeaconLocationManager.setListener(null);
            this.mBeaconLocationListener = null;
            // Ranged regions are stopped first, then monitored ones; each entry is also removed
            // from the returned set through its iterator.
            Set<BeaconRegion> regions = this.mBeaconLocationManager.getRangedRegions();
            if (regions.size() > 0) {
                for (Iterator<BeaconRegion> iregions = regions.iterator(); iregions.hasNext();) {
                    BeaconRegion region = iregions.next();
                    if (region != null)
                        this.mBeaconLocationManager.stopRangingBeaconsInRegion(region);
                    iregions.remove();
                }
            }
            regions = this.mBeaconLocationManager.getMonitoredRegions();
            if (regions.size() > 0) {
                for (Iterator<BeaconRegion> iregions = regions.iterator(); iregions.hasNext();) {
                    BeaconRegion region = iregions.next();
                    if (region != null)
                        this.mBeaconLocationManager.stopMonitoringForRegion(region);
                    iregions.remove();
                }
            }
            // Clearing the reference makes setupManager build a new manager on the next command.
            this.mBeaconLocationManager = null;
        }
    }
    // =================================================================
    public static void putIntentExtra(final Intent out, final BeaconRegion beaconRegion) {

        // Writes exactly the four extras getIntentRegionExtra reads back; KEY_CMD and
        // KEY_INVOKE_ON are not written here.
        out.putExtra(KEY_UUID, beaconRegion.getUuid().toString());
        out.putExtra(KEY_MAJOR, beaconRegion.getMajor());
        out.putExtra(KEY_MINOR, beaconRegion.getMinor());
        out.putExtra(KEY_NAME, beaconRegion.getIdentifier());
    }
    // =================================================================
    public static BeaconRegion getIntentRegionExtra(final Intent in) {
        // Returns null instead of throwing: a missing uuid (UUID.fromString on null throws
        // NullPointerException), malformed uuid text, or any RuntimeException from the
        // BeaconRegion constructor is caught and logged.
        BeaconRegion region = null;
        final String name = in.getStringExtra(KEY_NAME);
        final String uuidStr = in.getStringExtra(KEY_UUID);
        final int major = in.getIntExtra(KEY_MAJOR, INVALID_MAJOR_MINOR);
        final int minor = in.getIntExtra(KEY_MINOR, INVALID_MAJOR_MINOR);
        try {
            final UUID uuid = UUID.fromString(uuidStr);
            region = new BeaconRegion(uuid, major, minor, name);
        } catch (final RuntimeException e) {
            Log.e(LOG_TAG, LOG_NAME + "getIntentRegionExtra - caught " + e, e);
            Log.e(LOG_TAG, LOG_NAME + "getIntentRegionExtra: name[" + name + "] uuidStr[" + uuidStr + "]" +
                    String.format(" major[0x%04x] minor[0x%04x]", major, minor));
        }
        return region;
    }
    // =================================================================
    // =================================================================
    private final class BeaconLocationListenerImpl implements BeaconLocationListener {
        @Override
        public void notifyStartedMonitoringForRegion(final BeaconLocationManager mgr, final BeaconRegion region) {
            Log.d(LOG_TAG, BgScanService.LOG_NAME + "notifyStartedMonitoringForRegion(" + region.getIdentifier() + ")");
        }
        // ============================================================
        @Override
        public void failedMonitoringForRegion(BeaconLocationManager mgr, BeaconRegion region, BeaconLocationManager.Error error) {
            // Only error code -3, logged as a timeout, restarts monitoring of the same region; any
            // other error is ignored.
            if(error.getErrorCode()==-3){
                Log.d(LOG_TAG, "Beacon TimeOut");
                mgr.startMonitoringForRegion(region);
            }
        }
        // ============================================================
        @Override
        public void notifyEnterRegion(final BeaconLocationManager mgr, final BeaconRegion region) {
            Log.d(LOG_TAG, BgScanService.LOG_NAME + "notifyEnterRegion("
                    + region.getUuid() + "," + region.getMajor() + "," + region.getMinor()
                    + "," + region.getIdentifier() + ")");
        }
        // ============================================================
        @Override
        public void notifyExitRegion(BeaconLocationManager mgr, BeaconRegion region) {
            Log.d(LOG_TAG, BgScanService.LOG_NAME + "notifyExitRegion(" + region.getIdentifier() + ")");
        }
        // ============================================================
        @Override
        public void notifyDeterminedStateForRegion(final BeaconLocationManager mgr, final BeaconRegion.RegionState state, final BeaconRegion region) {
            Log.d(LOG_TAG, BgScanService.LOG_NAME + "notifyDeterminedStateForRegion(" + state + "-beacons," + region.getIdentifier() + ")");
            // Only the Inside state does work; every other state is just logged.
            if(state== BeaconRegion.RegionState.Inside){
                String uuid = region.getUuid().toString();
                int major = region.getMajor();
                int minor = region.getMinor();
                Log.d(LOG_TAG,"ser="+ uuid + " ^^^^^^ " + "major="+major  + " ^^^^^ "+"minor="+minor);
                // Purging first means a beacon last saved over a minute ago is announced again: a
                // row saved at 0 ms and an Inside report at 90000 ms give a cutoff of 30000, so
                // the row is deleted and find below returns null.
                BeaconHistoryDAO.deleteAllBeforeInterval(new Date());

                BeaconHistory beaconHistory = BeaconHistoryDAO.find(uuid, major, minor);
                // No row means no announcement within the window, so the title is requested; the
                // row itself is saved later, in the response callback.
                if(beaconHistory == null){
                    BgScanService.this.getBeaconTitle(uuid,major,minor);
                }
            }
        }


        @Override
        public void notifyRangeBeaconsInRegion(BeaconLocationManager mgr,
                                               ArrayList<jp.abidarma.android.ble.beacon.Beacon> beacons, BeaconRegion region) {
        }
        // ============================================================
        @Override
        public void failedRangingBeaconsInRegion(BeaconLocationManager mgr, BeaconRegion region, BeaconLocationManager.Error error) {
        }
    }
    // ================================================================
    private void getBeaconTitle(String uuid, int maj, int min){
        RequestParams params = new RequestParams();
        // The query carries the shop id, OS code and this device's id along with the beacon's ser,
        // maj and min.
        params.put("s", Constants.DEF_SHOPID);
        params.put("os", Constants.DEF_OS);
        params.put("id", new DeviceUuidFactory(this.getApplicationContext()).getDeviceUuid());
        params.put("ser", uuid);
        params.put("maj", maj);
        params.put("min", min);

        Log.d(LOG_TAG, "B01=" + params.toString());

        NetworkAPI api = NetworkAPI.sharedInstance(this.getApplicationContext());
        // When _networkStatus is false no request is made and no row is saved, so the next Inside
        // report for this beacon tries again.
        if(api._networkStatus) {
            api.get("B01", params, new ApiResponseHandler() {

                @Override
                public void onSuccess(JSONObject json) {

                    // A response without "Title" or "Func" throws JSONException and takes the
                    // failure path; any other exception is only printed.
                    try {
                        Log.d(LOG_TAG, "onApiRequestSuccess json=" + json.toString());
                        String title = json.getString("Title");
                        int func = json.getInt("Func");
                        onGetBeaconTitleFinished(uuid, maj, min, title, func);
                    } catch (JSONException je) {
                        je.printStackTrace();
                        onGetBeaconTitleFailed(uuid, maj, min);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure() {
                    onGetBeaconTitleFailed(uuid, maj, min);
                }

            });
        }
    }
    // ================================================================
    private void onGetBeaconTitleFinished(String uuid, int maj, int min, String title, int func){
        Log.d(LOG_TAG, "onGetBeaconTitleFinished");

        // Saved before notifying because ActiveAndroid assigns getId() during save(), and that id
        // goes into the notification's deep link.
        BeaconHistory beaconHistory = new BeaconHistory();
        beaconHistory.ser = uuid;
        beaconHistory.maj = maj;
        beaconHistory.min = min;
        beaconHistory.title = title;
        // 0 marks it unread, so BeaconHistoryDAO.findAll lists it.
        beaconHistory.readFlag = 0;
        beaconHistory.receive_at = new Date();
        beaconHistory.func = func;
        beaconHistory.save();

        appendNotification(beaconHistory.getId(), title + "\n");

    }

    // ================================================================
    private void onGetBeaconTitleFailed(String uuid, int maj, int min){
        Log.d(LOG_TAG, "onGetBeaconTitleFailed");

        // Failure still saves a row, with an empty title and func 0, so the beacon is not
        // requested again until the purge window removes it, and a fixed welcome text is shown
        // instead of a title.
        BeaconHistory beaconHistory = new BeaconHistory();
        beaconHistory.ser = uuid;
        beaconHistory.maj = maj;
        beaconHistory.min = min;
        beaconHistory.title = "";
        beaconHistory.readFlag = 0;
        beaconHistory.receive_at = new Date();
        beaconHistory.func = 0;
        beaconHistory.save();

        appendNotification(beaconHistory.getId(), "ようこそ！" + "\n");

    }













}
