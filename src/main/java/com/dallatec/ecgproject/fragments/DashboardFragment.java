/*
 * Drives a dashboard screen that finds, connects to and reports on a Bluetooth LE ECG device. It
 * also hosts a live graph child and runs recording start and stop on pocket-type devices.
 * checkBluetoothStatus is the hub: it reads the shared state in G and then shows a status,
 * schedules itself again after CONNECTION_PERIOD, or starts a 6000 ms LE scan. When that scan
 * ends, scanEnded asks the host to connect to the stored address and schedules another check. The
 * host activity must implement the four callback interfaces that this fragment uses to connect,
 * send pocket commands and run the pocket timer, and it calls the public update methods back as
 * state changes.
 */
package com.dallatec.ecgproject.fragments;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallatec.ecgproject.G;
import com.dallatec.ecgproject.R;
import com.dallatec.ecgproject.Storage;
import com.dallatec.ecgproject.activities.MainActivity;
import com.dallatec.ecgproject.adapters.BTAdapter;
import com.dallatec.ecgproject.services.Constants;
import com.dallatec.ecgproject.services.MessengerService;
import com.dallatec.ecgproject.utility.Config;
import com.dallatec.ecgproject.utility.Utils;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kc.heartlogic.LibConfig;

import eo.view.batterymeter.BatteryMeter;

import java.util.ArrayList;
import java.util.List;

public class DashboardFragment extends Fragment {
    private static final String TAG = DashboardFragment.class.getSimpleName();
    /**
     * Separate log tag for the API 21 scan callbacks, so their output can be filtered apart from
     * the rest.
     */
    private static final String TAG_Front_BLEScanner = DashboardFragment.class.getSimpleName() + "_FrontBLEScanner";
    /**
     * Delay before checkBluetoothStatus runs again after checkBluetoothDelayed: 1000 + 6000 = 7000
     * ms with lead-off detection, and 3000 + 6000 = 9000 ms without it.
     */
    private static final long CONNECTION_PERIOD = (LibConfig.HAS_LEAD_OFF_DETECTION ? 1000 : 3000) + 6000L;
    /**
     * This field and the callbacks on the next three lines are set from the host activity in
     * onAttach, so they are null before the fragment is attached.
     */
    private pocketBridge mPocketBridge;
    private FullscreenCallback fullscreenCallback;
    private FirmwareWriter writeCallback;
    LinearProgressIndicator prgPercent;
    LinearLayout lyPrgPercent;
    TextView tvPocketSignalStatus, tvPocketCountDownTimer, btnPocketStart, btnPocketExport;
    TextView tvLossRate, tvLossRateMin, tvLossRateAvg, tvLossRateMax, tvLossRateTotal;
    FrameLayout lyShowStatus;
    LinearLayout lyPocketRecorderStatus;
    ImageButton fullscreenBtn;
    ImageButton expandBtn;
    BatteryMeter batteryMeter;
    ProgressBar bluetoothProgress;
    ImageView buttonImg;
    TextView tvBLEconnectionStatus;
    /**
     * Static, so every instance shares one list; initView replaces it and startScan empties it.
     * Scan callbacks add devices unique by address, scanEnded looks for the stored address in it,
     * and the device dialog's adapter shows it.
     */
    private static ArrayList<BluetoothDevice> mDevices;
    /**
     * Runs only bluetoothRunnable, the delayed status re-check; it is created in initView.
     */
    private Handler mHandler;
    /**
     * Connects to a chosen device and sends the initial message; it is also handed to BTAdapter so
     * a tapped row in the device dialog can connect.
     */
    private onDeviceChosen mCallback;
    boolean sleepMode = false;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mLEScanner;
    // the callback of the scan that runs, which an early stop has to name
    private ScanCallback runningScanCallback;
    private ScanSettings settings;
    private List<ScanFilter> scanFilter;
    /**
     * Holds the 6000 ms scan timeout; scanLeDevice21 clears everything posted to it before posting
     * a new timeout.
     */
    private Handler btHandler;
    /**
     * True from the start of a scan until the timeout or an early stop ends it. A start request
     * while it is true is dropped, and scanEnded runs only when it was true.
     */
    private boolean scannerIsRunning = false;
    /**
     * Child that draws the live ECG; it is found or added in initView and public so the host can
     * reach it.
     */
    public LiveFragment liveFragmentInstance;
    Chronometer chronometerPocket;
    TextView tvPercentVal;

    /**
     * Re-runs the whole status check; it is posted only by checkBluetoothDelayed and removed in
     * onDestroyView.
     */
    private Runnable bluetoothRunnable = new Runnable() {
        @Override
        public void run() {
            checkBluetoothStatus();
        }
    };

    /**
     * Wall-clock time of the last API 21 scan start, used only to log the gap between scans.
     */
    private long lastScanTime = 0;

    /**
     * Counts scan results with a known device name, for logging; it is reset at each API 21 scan
     * start.
     */
    int _4logCounter_scanRes=0;

    /**
     * UI states for the connection icon, spinner and status text; setBLEconnectionStatOnUI maps
     * each state to its widgets.
     */
    enum BLEConnectionStatusOnUI{
        Scanning(1),
        TryAgainBLEscan(2),
        NotConnected(3),
        BLEisOff(4),
        Connected(5),
        Connecting(6),
        GPSisOff(7);
        int val;
        BLEConnectionStatusOnUI(int v){ val=v; }
    }


    public static DashboardFragment newInstance() {
        return new DashboardFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView must run first, because it finds the widgets and creates the handlers,
        // Bluetooth adapter and device list that the status check below uses.
        View v = inflater.inflate(R.layout.fragment_dashboard, container, false);
        initView(v);
        // Until the host reports its service as connected, only the scanning state is shown and no
        // check or scan runs.
        if (((MainActivity) getActivity()).isServiceConnected())
            checkBluetoothStatus();
        else
            setBLEconnectionStatOnUI(BLEConnectionStatusOnUI.Scanning);
        updateBattery();
        // Any stored user id whose length is not 12 makes the host show its id dialog on this
        // view.
        if (Storage.getUserId(G.context).length() != 12) {
            ((MainActivity) getActivity()).setPacketIdDlg(v);
        }
        // All four profile fields must be non-empty; if any one is empty, the host checks the
        // profile status.
        if (!profileFilled())
            ((MainActivity) getActivity()).checkProfileStatus();

        // Runs on every view creation, so the battery prompt comes back each time until the app is
        // exempt from battery optimization.
        requestToUnlimitedPowerAfterUserAware();

        return v;
    }

    /**
     * Shows a one-button prompt only on API 31 (S) or later, and only while battery optimizations
     * still apply to the app. OK launches the system request and dismisses the prompt; the prompt
     * is cancelable, so dismissing it skips the request.
     */
    void requestToUnlimitedPowerAfterUserAware() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
        if (Utils.isIgnoringBatteryOptimizations(getContext())) return;
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_interactive_message);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setAttributes(lp);

        TextView tvMsg = (TextView)dialog.findViewById(R.id.tvMsg);
        TextView btnOk = (TextView)dialog.findViewById(R.id.doBtn);

        dialog.setCancelable(true);

        tvMsg.setText(R.string.IgnoreBatteryPowerSaver);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestToUnlimitedPower();
                if (dialog.isShowing())
                    dialog.dismiss();
            }
        });
        dialog.show();
    }

    void requestToUnlimitedPower() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Asks the system to exempt this package from battery optimization; the result returns
            // to onActivityResult with request code 6.
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + getContext().getPackageName()));
            startActivityForResult(intent, 6);
        }
    }

    boolean profileFilled() {
        return Storage.getProfilePhoneNo(G.context).length() > 0
                && Storage.getProfileName(G.context).length() > 0
                && Storage.getProfileGender(G.context).length() > 0
                && Storage.getProfileBirthDate(G.context).length() > 0;
    }

    /**
     * Picks one state in priority order. Location off while not connected wins and returns before
     * the pocket buttons are refreshed; after it come Bluetooth off, connected and connecting.
     * Connecting and auto-reconnect both schedule another run after CONNECTION_PERIOD, so the
     * method polls itself until the state settles. With no connection and no auto-reconnect, it
     * scans if the host has location permissions, else it shows NotConnected.
     */
    public void checkBluetoothStatus() {
        // The spinner is hidden first; the states that need it turn it back on.
        bluetoothProgress.setVisibility(View.GONE);
        Log.d(TAG, "BLE state " + G.mBLEStateToString());
        Log.d(TAG, "firmwareRevVal " + G.getFirmwareValue());
        Log.d(TAG, "hardwareRevVal " + G.getHardwareValue());

        // Location is demanded only while no device is connected, so an existing link keeps
        // showing as connected even with location off.
        if (checkGPSstatus_doOn() == false &&
                G.mBLEState != BluetoothProfile.STATE_CONNECTED) {
            setBLEconnectionStatOnUI(BLEConnectionStatusOnUI.GPSisOff);
            return;
        } else if (checkBTEnable() == false) {
            setBLEconnectionStatOnUI(BLEConnectionStatusOnUI.BLEisOff);
        } else if (G.mBLEState == BluetoothProfile.STATE_CONNECTED) {
            setBLEconnectionStatOnUI(BLEConnectionStatusOnUI.Connected);
        } else if (G.mBLEState == BluetoothProfile.STATE_CONNECTING) {
            setBLEconnectionStatOnUI(BLEConnectionStatusOnUI.Connecting);
            checkBluetoothDelayed();
        } else {
            // With auto-reconnect on, the host is asked to send its initial message and no scan
            // starts here; the delayed re-check sees the outcome.
            if (G.autoReconnectStatus) {
                mCallback.sendInitialMessage();
                checkBluetoothDelayed();
            } else {
                // A state value of 4 also sends the initial message before the permission check
                // below.
                if (G.mBLEState == 4)
                    mCallback.sendInitialMessage();
                // Without an activity or location permission, no scan starts and the NotConnected
                // icon, whose tap retries, is shown.
                if (getActivity() == null || ((MainActivity) getActivity()).checkLocationPermissions() == false)
                    setBLEconnectionStatOnUI(BLEConnectionStatusOnUI.NotConnected);
                else
                    updateUI_doScan();
            }
        }
        // Only pocket-type devices use the record buttons.
        if (LibConfig.DeviceIsPocket())
            initialPocketButtons();
    }

    /**
     * Resets the pocket record controls to match the host's state. Start is enabled only with
     * Bluetooth on and a device connected. With lead-off detection, a host that is waiting for a
     * stable signal or already drawing one keeps the button as Stop; every other case shows Start.
     * Each path resets the recorded progress to zero.
     */
    public void initialPocketButtons() {
        btnPocketStart.setEnabled(checkBTEnable() && G.mBLEState == BluetoothProfile.STATE_CONNECTED);
        if (LibConfig.HAS_LEAD_OFF_DETECTION) {
            // This can run from the delayed re-check, when the activity may be gone; the enable
            // state set above still applies.
            if (((MainActivity) getActivity()) == null) return;
            if (((MainActivity) getActivity()).serviceIsWaiting4StableSignal) {
                btnPocketStart.setText(R.string.stop);
                btnPocketExport.setVisibility(View.GONE);
                lyPocketRecorderStatus.setVisibility(View.VISIBLE);
                lyShowStatus.setVisibility(View.VISIBLE);
                tvPocketCountDownTimer.setText("");
                tvPocketSignalStatus.setText(getString(R.string.Wait4TouchToCaptureEcg));
                tvPocketSignalStatus.setTextColor(G.context.getResources().getColor(R.color.gray_text));
                updateRecordedPercentage(0.0f);
                return;
            }
            if (((MainActivity) getActivity()).hasSignalForDraw()) {
                btnPocketStart.setText(R.string.stop);
                chronometerPocket.stop();
                btnPocketExport.setVisibility(View.GONE);
                lyPocketRecorderStatus.setVisibility(View.VISIBLE);
                lyShowStatus.setVisibility(View.VISIBLE);
                tvPocketCountDownTimer.setText("");
                tvPocketSignalStatus.setText("");
                updateRecordedPercentage(0.0f);
                return;
            }
        }
        // Idle state: Start label, chronometer stopped, and signal text and progress cleared.
        btnPocketStart.setText(R.string.start);

        chronometerPocket.stop();
        btnPocketExport.setVisibility(View.GONE);
        lyPocketRecorderStatus.setVisibility(View.VISIBLE);
        lyShowStatus.setVisibility(View.VISIBLE);
        tvPocketCountDownTimer.setText("");
        tvPocketSignalStatus.setText("");
        updateRecordedPercentage(0.0f);
    }

    /**
     * Does nothing while Bluetooth is off; otherwise it shows Scanning and starts a scan.
     */
    public void updateUI_doScan() {
        if (checkBTEnable()) {
            setBLEconnectionStatOnUI(BLEConnectionStatusOnUI.Scanning);
            startScan();
        }
    }

    /**
     * False when the device has no Bluetooth adapter or the adapter is disabled; most scan and
     * stop calls pass through this guard.
     */
    boolean checkBTEnable()
    {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    /**
     * Removing the pending runnable first keeps at most one re-check queued, so repeated calls
     * push the check back rather than stacking it. Nothing is posted once the fragment has no
     * context, but the Scanning state is still shown.
     */
    public void checkBluetoothDelayed() {
        Log.d(TAG, "isServiceConnected: " + MainActivity.context.isServiceConnected());
        setBLEconnectionStatOnUI(BLEConnectionStatusOnUI.Scanning);
        mHandler.removeCallbacks(bluetoothRunnable);
        if (getContext() != null) {
            mHandler.postDelayed(bluetoothRunnable, CONNECTION_PERIOD);
        }
    }

    /**
     * Returns true below API 23 or without an activity, so those cases never block on location. It
     * returns false when the GPS provider is off or the query throws; the exception is logged and
     * reported to Crashlytics.
     */
    public boolean checkGPSstatus_doOn() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        if (getActivity()==null || getActivity().getApplicationContext()==null ) return true;

        boolean gpsStatus = false;

        LocationManager lm = (LocationManager) getActivity().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        try {
            gpsStatus = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return gpsStatus;
    }

    /**
     * Empties the shared device list before any early return, so a stale list never reaches
     * scanEnded. With location off it shows GPSisOff and skips the scan; API 21 and later get a
     * fresh LE scanner from the adapter, and older releases use the legacy scan.
     */
    private void startScan() {
        mDevices.clear();
        if (getActivity() ==null || getActivity().getApplicationContext() == null ) return;


        if (checkGPSstatus_doOn() == false) {
            setBLEconnectionStatOnUI(BLEConnectionStatusOnUI.GPSisOff);
            return;
        }

        if(Build.VERSION.SDK_INT >= 21){
            mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
            scanLeDevice21(getActivity().getApplicationContext(), true);
        }
        else
            scanLeDevice18(getActivity().getApplicationContext(), true);
    }

    /**
     * Legacy scan with the same flow as scanLeDevice21. A start is ignored while a scan runs,
     * results with a known name are collected by address, and finding the stored address asks for
     * a stop 100 ms later. The 6000 ms timeout clears the running flag before it calls scanEnded.
     */
    private void scanLeDevice18(final Context context, final boolean start) {
        if (start && scannerIsRunning)
            return;
        Log.e(TAG, "scanLeDevice21 called -    scannerIsRunning:" + scannerIsRunning);

        // set once the paired device is found, so later results are ignored
        final boolean[] ignoreScanResults = {false};
        BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

            @Override
            public void onLeScan(final BluetoothDevice device, int rssi,
                                 byte[] scanRecord) {

                if (ignoreScanResults[0]) return;
                Log.i(TAG, "device name : " + device);
                // The stored address is read for each result, so a change made during the scan is
                // picked up.
                String deviceAddress = Storage.getMacAddress(getActivity().getApplicationContext());
                Log.e(TAG, "getMacAddress call 5: " + deviceAddress);
                Log.e(TAG, "paired device address: " + deviceAddress);

                if (Config.IsDeviceNameKnown(device.getName())) {
                    Log.d(TAG, "New LE Device: " + device.getName() + " @ " + rssi + " with Address: " + device.getAddress());
                    _4logCounter_scanRes++;

                    Log.e(TAG, "getMacAddress call 7: " + deviceAddress + "  _4logCounter_scanRes:" + _4logCounter_scanRes);
                    Log.d(TAG, "paired device address: " + deviceAddress);

                    boolean flag = false;
                    // Duplicate check by address, so a device heard many times is listed once.
                    for (int i = 0; i < mDevices.size(); i++) {
                        String address = mDevices.get(i).getAddress();
                        String thisAddress = device.getAddress();
                        Log.d(TAG, "address" + address + " , " + thisAddress);
                        if (address.equals(thisAddress)) {
                            flag = true;
                        }
                    }
                    if (flag == false) {
                        mDevices.add(device);
                    }

                    // The stop runs from a handler post 100 ms later rather than inside the scan
                    // callback.
                    if (deviceAddress != "" && deviceAddress.equals(device.getAddress())) {
                        ignoreScanResults[0] = true;
                        Handler handler = new Handler();
                        handler.postDelayed(() -> {
                            if (getActivity() != null) {
                                scanLeDevice18(getActivity().getApplicationContext(), false);
                            }
                        }, 100);
                    }

                } else {
                    Log.i(TAG, "Not Accepted LE Device: " + device.getName() + " @ " + rssi + " with Address: " + device.getAddress());
                }
            }
        };

        // The timeout is posted before the scan starts; 6000 ms later it stops the scan and, if
        // the scan is still marked running, hands the list to scanEnded.
        if (start) {
            btHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mBluetoothAdapter != null) {
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        Log.e(TAG, "scanEnded called 01  scannerIsRunning:" + scannerIsRunning);
                        if (getContext() != null && scannerIsRunning) {
                            scannerIsRunning = false;
                            scanEnded(context);
                        }
                    }
                }
            }, 6000);
            scannerIsRunning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
        else {
            // A NullPointerException during the stop is logged and reported to Crashlytics instead
            // of thrown.
            try {
                if (mBluetoothAdapter != null) {
                    if(checkBTEnable())
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    Log.e(TAG, "scanEnded called 04  scannerIsRunning:" + scannerIsRunning);
                    if (scannerIsRunning) {
                        scanEnded(context);
                        scannerIsRunning = false;
                    }
                }
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Decides what to do with the scan results. With no stored address it shows NotConnected and
     * opens the device dialog so the user can pick a device. With a stored address present in
     * mDevices, it asks the host to connect: false re-runs the status check at once, and true
     * hides the icon and schedules a re-check. An address that was not found schedules a re-check
     * with lead-off detection, and otherwise shows NotConnected.
     */
    private void scanEnded(Context context) {
        bluetoothProgress.setVisibility(View.GONE);
        String deviceAddress = Storage.getMacAddress(getActivity().getApplicationContext());
        Log.e(TAG, "getMacAddress call 1: " + deviceAddress);
        if (!deviceAddress.equals("")) {
            boolean found = false;
            // Only the first device with the stored address is used; the loop breaks after the
            // connect request.
            for (BluetoothDevice device : mDevices) {
                Log.e(TAG, "getMacAddress call 2: " + deviceAddress);

                if (device.getAddress().equals(deviceAddress)) {
                    found = true;
                    if(!mCallback.connectBLE(device.getName(), device.getAddress()))
                    {
                        checkBluetoothStatus();
                        return;
                    }

                    break;
                }
            }
            // A connect was requested, so a later check shows whether the link came up.
            if (found) {
                buttonImg.setVisibility(View.GONE);
                checkBluetoothDelayed();
            } else {
                if (LibConfig.HAS_LEAD_OFF_DETECTION)
                    checkBluetoothDelayed();
                else
                    setBLEconnectionStatOnUI(BLEConnectionStatusOnUI.NotConnected);
            }
        } else {
            setBLEconnectionStatOnUI(BLEConnectionStatusOnUI.NotConnected);
            if (getContext() != null)
                openBTDialog();
        }
    }

    /**
     * API 21+ scan. A start while a scan runs is ignored. scanEnded runs only while
     * scannerIsRunning is true and the flag is cleared right before, so whichever ends the scan
     * first (the 6000 ms timeout or the early stop) calls it, and it may start a new scan.
     */
    private void scanLeDevice21(final Context context, final boolean start) {
        if (start && scannerIsRunning)
            return;
        Log.e(TAG, "scanLeDevice21 called -    scannerIsRunning:" + scannerIsRunning);

        // set once the paired device is found, so later results are ignored
        final boolean[] ignoreScanResults = {false};
        // Callers reach this method only on API 21 or later, and the check keeps the LE scanner
        // classes behind a version test.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final ScanCallback mScanCallback = new ScanCallback() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onScanResult(int callbackType, final ScanResult result) {
                    // Results that arrive after the stored device was seen are dropped, so the
                    // early stop is scheduled once per scan.
                    if (ignoreScanResults[0]) return;
                    Log.i(TAG_Front_BLEScanner, "device name : " + result.getDevice().getName());
                    // Only names that Config accepts are counted and listed; other devices are
                    // ignored.
                    if (Config.IsDeviceNameKnown(result.getDevice().getName())) {
                        Log.d(TAG_Front_BLEScanner, "New LE Device: " + result.getDevice().getName() + " @ " + result.getRssi() + " with Address: " + result.getDevice().getAddress());
                        _4logCounter_scanRes++;

                        // The stored address is reread for each result.
                        String deviceAddress = Storage.getMacAddress(context);
                        Log.e(TAG_Front_BLEScanner, "getMacAddress call 3: " + deviceAddress + "  _4logCounter_scanRes:" + _4logCounter_scanRes);
                        Log.d(TAG_Front_BLEScanner, "paired device address: " + deviceAddress);

                        boolean flag = false;
                        // Duplicate check by address, so each device appears once in mDevices.
                        for (int i = 0; i < mDevices.size(); i++) {
                            String deviceAddress2 = mDevices.get(i).getAddress();
                            String thisAddress = result.getDevice().getAddress();
                            Log.d(TAG_Front_BLEScanner, "deviceAddress: " + deviceAddress2 + ", resultAddress:" + thisAddress);
                            if (mDevices.get(i).getAddress().equals(result.getDevice().getAddress())) {
                                flag = true;
                            }
                        }
                        if (flag == false) {
                            mDevices.add(result.getDevice());
                        }

                        // Seeing the stored device ends the scan early: 100 ms later a stop call
                        // runs scanEnded, which connects at once instead of waiting out the 6000
                        // ms timeout.
                        if (deviceAddress != "" && deviceAddress.equals(result.getDevice().getAddress())) {
                            ignoreScanResults[0] = true;
                            Handler handler = new Handler();
                            handler.postDelayed(() -> {
                                if (getActivity() != null) {
                                    scanLeDevice21(getActivity().getApplicationContext(), false);
                                }
                            }, 100);
                        }
                    }

                }

                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);

                    String adrs = "";
                    for (ScanResult sr : results)
                        adrs += sr.getDevice().getAddress() + " ,";
                    Log.d(TAG_Front_BLEScanner, "onBatchScan " + adrs);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    Log.e(TAG_Front_BLEScanner, " error in scan " + errorCode);
                }

            };

            if (start) {
                // the timeout of an earlier scan does not end this one
                btHandler.removeCallbacksAndMessages(null);
                btHandler.postDelayed(new Runnable() {
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void run() {
                        // With Bluetooth off, only the stop call is skipped; scanEnded still runs.
                        if (mLEScanner != null) {
                            if (checkBTEnable())
                                mLEScanner.stopScan(mScanCallback);
                            Log.e(TAG_Front_BLEScanner, "scanEnded called 03  scannerIsRunning:" + scannerIsRunning);
                            if (getContext() != null && scannerIsRunning) {
                                // cleared first, so that scanEnded can start a new scan
                                scannerIsRunning = false;
                                scanEnded(context);
                            }
                        }
                    }
                }, 6000);

                // Low-latency mode with no report delay, filtered on the service UUID that
                // MessengerService defines.
                settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0).build();
                ScanFilter.Builder scanFltr = new ScanFilter.Builder();
                scanFltr.setServiceUuid(new ParcelUuid(MessengerService.HEART_RATE_SERVICE));
                scanFltr.setServiceUuid(ParcelUuid.fromString(MessengerService.HEART_RATE_SERVICE.toString()), ParcelUuid.fromString("FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF"));
                scanFilter = new ArrayList<>();
                scanFilter.add(scanFltr.build());
                // The scan is marked running even when Bluetooth is off and startScan is skipped,
                // so the timeout still clears the flag and calls scanEnded.
                scannerIsRunning = true;
                _4logCounter_scanRes = 0;
                if (checkBTEnable()) {
                    // Each call builds a new callback that the scanner never saw, so the stop
                    // branch passes the one saved here, and it is saved only once a scan really
                    // starts.
                    mLEScanner.startScan(scanFilter, settings, mScanCallback);
                    runningScanCallback = mScanCallback;
                    Log.e("PocketTagEventMark", "Frontend - DistTime: " + (System.currentTimeMillis() - lastScanTime));
                    lastScanTime = System.currentTimeMillis();
                }
            } else {
                try {
                    if (mLEScanner != null) {
                        if (checkBTEnable())
                            mLEScanner.stopScan(runningScanCallback);
                        Log.e(TAG_Front_BLEScanner, "scanEnded called 04  scannerIsRunning:" + scannerIsRunning);
                        if (scannerIsRunning) {
                            scannerIsRunning = false;
                            scanEnded(context);
                        }
                    }
                } catch (NullPointerException e) {
                    Log.e(TAG_Front_BLEScanner, e.toString());
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    }

    /**
     * The host activity must implement all four interfaces; a host that does not fails here with a
     * ClassCastException.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        writeCallback = (FirmwareWriter)context;
        fullscreenCallback = (FullscreenCallback)context;
        mCallback = (onDeviceChosen)context;
        mPocketBridge = (pocketBridge)context;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Leaving the screen stops any running scan, which may run scanEnded. If no signal is being
     * drawn, the pocket device is also told to stop recording.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mBluetoothAdapter!=null && mBluetoothAdapter.isEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                scanLeDevice21(getActivity().getApplicationContext(), false);
            else
                scanLeDevice18(getActivity().getApplicationContext(), false);
        }
        if (((MainActivity) getActivity()).hasSignalForDraw() == false)
            mPocketBridge.sendPocketStopRecordCmd();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // the re-check works on this view's widgets
        mHandler.removeCallbacks(bluetoothRunnable);
    }

    /**
     * Host side of the device connection, also passed to BTAdapter. A false result from connectBLE
     * makes scanEnded re-run the status check at once.
     */
    public interface onDeviceChosen
    {
        boolean connectBLE(String name, String addr);
        void sendInitialMessage();
    }

    public interface FullscreenCallback{
        void fullscreenLive();
    }

    /**
     * Sends one command byte to the device.
     */
    public interface FirmwareWriter{
        void writeBLE(Byte message);
    }

    /**
     * Pocket record commands and the record timer, all run by the host. doStartRecording calls
     * initPocketTimer before a ready or start command, doPauseRecording sends stop and then stops
     * the timer, and resetPocketTimer starts the timer.
     */
    public interface pocketBridge
    {
        boolean sendPocketReadyToRecordCmd();
        boolean sendPocketStartRecordCmd();
        boolean sendPocketStopRecordCmd();
        void initPocketTimer();
        void startPocketTimer();
        void stopPocketTimer();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("call: ", "request code : "+requestCode+" result code: "+resultCode);
        if (requestCode==4)
        {
            checkBluetoothStatus();
        }else if (requestCode==5)
        {
            checkBluetoothStatus();
        }

    }

    /**
     * Readings below 10 are passed to the meter as null rather than as a level; a missing meter is
     * skipped.
     */
    public void updateBattery() {
        int battVal = G.getBatteryValue();
        Log.d(TAG, "Live fragment battVal:" + battVal);
        if(batteryMeter!=null)
        batteryMeter.setChargeLevel(battVal<10 ? null : battVal);
    }

    TextView tvTagEventCounter;
    /**
     * Shows the counter and clears it 2000 ms later; errors are logged and reported, not thrown.
     */
    public void showTagEventCounter(String counter){
        try {
            if(tvTagEventCounter!=null)
                tvTagEventCounter.setText(counter);

            new Handler().postDelayed(() -> {
                try {
                    if(tvTagEventCounter!=null && tvTagEventCounter.getText()!="")
                    tvTagEventCounter.setText("");
                }catch (Exception e){
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }, 2000);
        }catch (Exception e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * A null argument leaves its field unchanged and -1 blanks it; any other value is formatted
     * with two decimals, so for example 3.456 gives "Loss Rate: 3.46%".
     */
    public void updateLossRate(Float lossRate, Float lossRateMin, Float lossRateAvg, Float lossRateMax, Float lossRateTotal){
        try {
            if(lossRate!=null) {
                String s = lossRate == -1 ? "" : String.format("Loss Rate: %2.2f%%", lossRate);
                tvLossRate.setText(s);
            }
            if(lossRateMin!=null) {
                String s = lossRateMin == -1 ? "" : String.format("LossRateMIN: %2.2f%%", lossRateMin);
                tvLossRateMin.setText(s);
            }
            if(lossRateAvg!=null) {
                String s = lossRateAvg == -1 ? "" : String.format("LossRateAVG:  %2.2f%%", lossRateAvg);
                tvLossRateAvg.setText(s);
            }
            if(lossRateMax!=null) {
                String s = lossRateMax == -1 ? "" : String.format("LossRateMAX: %2.2f%%", lossRateMax);
                tvLossRateMax.setText(s);
            }
            if(lossRateTotal!=null) {
                String s = lossRateTotal == -1 ? "" : String.format("LossRateTotal: %2.2f%%", lossRateTotal);
                tvLossRateTotal.setText(s);
            }
        }catch (Exception e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Finds the widgets, wires the buttons and sets visibility by device type. Pocket devices get
     * the record controls and progress bar, and other devices get the expand, fullscreen and
     * tag-counter controls. It also creates the per-view state (device list, both handlers,
     * Bluetooth adapter) that the status check needs, and attaches the live graph child.
     */
    private void initView(View v) {
        buttonImg = (ImageView)v.findViewById(R.id.button_pic);
        // For the language code fa the icon is aligned to the end of its frame, otherwise to the
        // start.
        if (G.localeManager.getLanguage().equals("fa"))
            buttonImg.setScaleType(ImageView.ScaleType.FIT_END);
        else
            buttonImg.setScaleType(ImageView.ScaleType.FIT_START);

        batteryMeter = (BatteryMeter)v.findViewById(R.id.batteryMeter);
        bluetoothProgress = (ProgressBar)v.findViewById(R.id.bluetoothProgress);
        tvBLEconnectionStatus = (TextView) v.findViewById(R.id.tvBLEconnectionStatus);

        fullscreenBtn = (ImageButton) v.findViewById(R.id.fullscreen);
        fullscreenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fullscreenCallback.fullscreenLive();
            }
        });

        expandBtn = (ImageButton) v.findViewById(R.id.expandBtn);
        expandBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(liveFragmentInstance!=null){
                    liveFragmentInstance.expand();
                }
            }
        });

        btnPocketStart = (TextView) v.findViewById(R.id.btnStartPocket);
        tvPocketCountDownTimer = (TextView) v.findViewById(R.id.countDownPocketTimer);
        tvPocketSignalStatus = (TextView) v.findViewById(R.id.pocketSignalStatus);
        tvPercentVal = (TextView) v.findViewById(R.id.tvPercentVal);
        prgPercent = v.findViewById(R.id.prgPercent);
        lyPrgPercent = (LinearLayout) v.findViewById(R.id.lyPrgPercent);
        btnPocketExport = (TextView) v.findViewById(R.id.btnExportPocket);
        lyPocketRecorderStatus = (LinearLayout) v.findViewById(R.id.lyPocketRecorderStatus);
        lyShowStatus = (FrameLayout) v.findViewById(R.id.lyShowStatus);
        chronometerPocket = (Chronometer) v.findViewById(R.id.chronometerPocket);
        tvTagEventCounter = (TextView) v.findViewById(R.id.tvTagEventCounter);

        tvLossRate = (TextView) v.findViewById(R.id.tvLossRate);
        tvLossRateMin = (TextView) v.findViewById(R.id.tvLossRateMin);
        tvLossRateAvg = (TextView) v.findViewById(R.id.tvLossRateAvg);
        tvLossRateMax = (TextView) v.findViewById(R.id.tvLossRateMax);
        tvLossRateTotal = (TextView) v.findViewById(R.id.tvLossRateTotal);

        // Stop wins when a signal is drawn or, with lead-off detection, when the host is waiting
        // for a stable signal. A start needs both the service and the BLE link; otherwise the
        // click sends stop, which puts the buttons back in their idle state.
        btnPocketStart.setOnClickListener(v1 -> {
            Log.d("PocketStartClick","btnPocketStart clicked. isEnabled:" + btnPocketStart.isEnabled() + ", Text:" + btnPocketStart.getText() + ", serviceIsWaiting4StableSignal:" + ((MainActivity) getActivity()).serviceIsWaiting4StableSignal);
            if(((MainActivity)getActivity()).hasSignalForDraw() || (LibConfig.HAS_LEAD_OFF_DETECTION && ((MainActivity) getActivity()).serviceIsWaiting4StableSignal == true))
                doPauseRecording(true);
            else{
                if(((MainActivity)getActivity()).isServiceConnected_bleConnected())
                    doStartRecording();
                else
                    doPauseRecording(true);
            }
        });
        btnPocketExport.setOnClickListener(v12 -> {
            ((MainActivity)getActivity()).openSaveGraphDialog(0);
        });

        chronometerPocket.setVisibility(LibConfig.DeviceIsPocket() && false ? View.VISIBLE : View.GONE);
        tvTagEventCounter.setVisibility(LibConfig.DeviceIsPocket() ? View.GONE : View.VISIBLE);

        // The loss-rate fields start hidden; updateLossRate changes only their text.
        tvLossRate.setVisibility(View.GONE);
        tvLossRateMin.setVisibility(View.GONE);
        tvLossRateAvg.setVisibility(View.GONE);
        tvLossRateMax.setVisibility(View.GONE);
        tvLossRateTotal.setVisibility(View.GONE);

        btnPocketStart.setVisibility(LibConfig.DeviceIsPocket() ? View.VISIBLE : View.GONE);
        tvPocketCountDownTimer.setVisibility(LibConfig.DeviceIsPocket() && false ? View.VISIBLE : View.GONE);
        tvPocketSignalStatus.setVisibility(LibConfig.DeviceIsPocket() ? View.VISIBLE : View.GONE);
        btnPocketExport.setVisibility(LibConfig.DeviceIsPocket() && false ? View.VISIBLE : View.GONE);
        lyPocketRecorderStatus.setVisibility(LibConfig.DeviceIsPocket() ? View.VISIBLE : View.GONE);
        lyShowStatus.setVisibility(LibConfig.DeviceIsPocket() ? View.VISIBLE : View.GONE);
        expandBtn.setVisibility(LibConfig.DeviceIsPocket() ? View.GONE : View.VISIBLE);
        fullscreenBtn.setVisibility(LibConfig.DeviceIsPocket() ? View.GONE : View.VISIBLE);
        lyPrgPercent.setVisibility(LibConfig.DeviceIsPocket() ? View.VISIBLE : View.GONE);
        tvPercentVal.setVisibility(LibConfig.DeviceIsPocket() && false ? View.VISIBLE : View.GONE);
        // 1000 steps give updateRecordedPercentage a resolution of 0.1%.
        prgPercent.setMax(1000);

        // These handlers are made on the thread that creates the view, so their posted tasks run
        // on that thread.
        mDevices = new ArrayList<>();
        mHandler = new Handler();
        btHandler = new Handler();

        // load mBluetoothAdapter here
        BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // The live graph child is added once; a new view (after rotation or the back stack) takes
        // the one the child manager kept. The expand button and the recording flow call into it.
        FragmentManager LiveFragmentmanager = getChildFragmentManager();
        liveFragmentInstance = (LiveFragment) LiveFragmentmanager.findFragmentById(R.id.live_container);
        if (liveFragmentInstance == null) {
            liveFragmentInstance = LiveFragment.newInstance(false);
            FragmentTransaction liveFragmenttransaction = LiveFragmentmanager.beginTransaction();
            liveFragmenttransaction.add(R.id.live_container,liveFragmentInstance);
            liveFragmenttransaction.commit();
        }
    }

    /**
     * Clears the graph and shows the record status. With lead-off detection, the device is only
     * sent the ready command and the button turns to Stop at once. Without it, the button is
     * disabled and labelled Initializing; 3000 ms later the timer is set up and a start command is
     * sent, and pocketTimerOnTicked or resetPocketTimer enables the button again.
     */
    private void doStartRecording() {
        liveFragmentInstance.doResetGraphForRedrawing();
        btnPocketExport.setVisibility(View.GONE);
        lyPocketRecorderStatus.setVisibility(View.VISIBLE);
        lyShowStatus.setVisibility(View.VISIBLE);
        if (LibConfig.HAS_LEAD_OFF_DETECTION) {
            mPocketBridge.initPocketTimer();
            mPocketBridge.sendPocketReadyToRecordCmd(); //waiting for touch to start a record
            tvPocketCountDownTimer.setText("");
            tvPocketSignalStatus.setText(getString(R.string.Wait4TouchToCaptureEcg));
            tvPocketSignalStatus.setTextColor(G.context.getResources().getColor(R.color.gray_text));
            btnPocketStart.setText(R.string.stop);
            updateRecordedPercentage(0.0f);
        }else {
            btnPocketStart.setEnabled(false);
            btnPocketStart.setText(R.string.Initializing);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mPocketBridge.initPocketTimer();
                    mPocketBridge.sendPocketStartRecordCmd(); //start immediately a record
                }
            }, 3000);
        }
        // The chronometer restarts from now in both branches.
        chronometerPocket.setBase(SystemClock.elapsedRealtime());
        chronometerPocket.start();
    }


    /**
     * With isNeedSend false, the stop command is skipped but the timer still stops.
     * initialPocketButtons makes the status layouts visible, so hiding them afterwards leaves them
     * hidden.
     */
    public void doPauseRecording(boolean isNeedSend) {
        if(isNeedSend)
            mPocketBridge.sendPocketStopRecordCmd();
        mPocketBridge.stopPocketTimer();

        if(chronometerPocket!=null)
            chronometerPocket.stop();
        initialPocketButtons();
        lyPocketRecorderStatus.setVisibility(View.GONE);
        lyShowStatus.setVisibility(View.GONE);
    }


    /**
     * Returns at once while connected, so the dialog opens only in the other states. It lists
     * mDevices through BTAdapter, which receives mCallback so a tapped row can connect. Tapping a
     * row or Done dismisses the dialog and, with lead-off detection, schedules a re-check.
     */
    private void openBTDialog() {
        if (getContext() == null) return;
        if (G.mBLEState==BluetoothProfile.STATE_CONNECTED) return;
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_bluetooth);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        dialog.getWindow().setAttributes(lp);

        TextView btnDone = (TextView)dialog.findViewById(R.id.doneBtn);
        if (G.mBLEState == BluetoothProfile.STATE_CONNECTED) {
            TextView btStateDesc = (TextView)dialog.findViewById(R.id.btStatus);
            btStateDesc.setText(R.string.connected);
            String deviceAddress = Storage.getMacAddress(getActivity().getApplicationContext());
            Log.e(TAG, "getMacAddress call 4: " + deviceAddress);
            String vrsn = G.getFirmwareValue();
            Log.e(TAG, "firmwareRevVal openBTDialog:" +vrsn);
            TextView deviceStateDesc = (TextView)dialog.findViewById(R.id.deviceStatus);
            deviceStateDesc.setText(deviceAddress+(vrsn.length()==0? "" : "\r\n"+vrsn));

            dialog.findViewById(R.id.turnOffBtn).setVisibility(View.GONE);
            dialog.findViewById(R.id.turnOffBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    writeCallback.writeBLE(Constants.SLEEP_MODE_ON);
                    checkBluetoothDelayed();
                }
            });
        }
        else if (G.mBLEState == BluetoothProfile.STATE_DISCONNECTED){
            // The user can back out of the dialog only when the scan found at least one device.
            dialog.setCancelable(mDevices.size() > 0);
            TextView btStateDesc = (TextView)dialog.findViewById(R.id.btStatus);
            btStateDesc.setText(R.string.disconnected);
            TextView deviceStateDesc = (TextView)dialog.findViewById(R.id.deviceStatus);
            deviceStateDesc.setText(mDevices.size() > 0 ? R.string.choose_device : R.string.no_device);
            ((TextView) dialog.findViewById(R.id.turnOffBtn)).setVisibility(View.GONE);
            ((TextView) dialog.findViewById(R.id.doneBtn)).setText(R.string.cancelVal);
        }
        RecyclerView devicesList = (RecyclerView) dialog.findViewById(R.id.devicesRV);
        devicesList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        devicesList.setLayoutManager(layoutManager);

        // Given to the adapter so that choosing a device closes the dialog the same way Done does.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (LibConfig.HAS_LEAD_OFF_DETECTION)
                    checkBluetoothDelayed();
            }
        };
        BTAdapter adapter = new BTAdapter(mDevices, getContext(), mCallback, listener);
        devicesList.setAdapter(adapter);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (LibConfig.HAS_LEAD_OFF_DETECTION)
                    checkBluetoothDelayed();
            }
        });

        dialog.show();
    }

    /**
     * Each state sets the status text and either the icon or the spinner, and the icon's click
     * action changes with the state. NotConnected retries, BLEisOff asks to enable Bluetooth,
     * GPSisOff explains and opens location settings, and Connected opens the device dialog.
     * Scanning and Connecting hide the icon and show the spinner.
     */
    void setBLEconnectionStatOnUI(BLEConnectionStatusOnUI newbleIconState)
    {
        Log.e(TAG, "bleIcon new state:"+newbleIconState.name());
        switch (newbleIconState)
        {
            case Scanning:{
                bluetoothProgress.setVisibility(View.VISIBLE);
                buttonImg.setVisibility(View.GONE);
                tvBLEconnectionStatus.setText(R.string.scanning);
                break;

            }
            case TryAgainBLEscan:{
                bluetoothProgress.setVisibility(View.GONE);

                buttonImg.setVisibility(View.VISIBLE);
                buttonImg.setImageResource(R.drawable.ic_bluetooth_search);
                tvBLEconnectionStatus.setText(R.string.TryAgainBLEscan);
                tvPocketSignalStatus.setTextColor(G.context.getResources().getColor(R.color.gray_text));
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
                    buttonImg.setImageTintList(ColorStateList.valueOf(G.context.getResources().getColor(R.color.black)));
                                break;

            }
            case NotConnected:{
                buttonImg.setVisibility(View.VISIBLE);
                buttonImg.setImageResource(R.drawable.ic_bluetooth_transfer_black_36dp);
                buttonImg.setOnClickListener(retryOnClickListener);
                tvBLEconnectionStatus.setText(R.string.DeviceNotFound);
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
                    buttonImg.setImageTintList(ColorStateList.valueOf(G.context.getResources().getColor(R.color.black)));
                                break;

            }
            case BLEisOff:{
                buttonImg.setVisibility(View.VISIBLE);
                buttonImg.setOnClickListener(turnOnBTListener);
                buttonImg.setImageResource(R.drawable.ic_bluetooth_off_grey600_36dp);
                tvBLEconnectionStatus.setText(R.string.BluetoothIsOff);
                // The off icons clear any tint left by an earlier state.
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
                    buttonImg.setImageTintList(null);
                                break;

            }
            case GPSisOff:{
                buttonImg.setVisibility(View.VISIBLE);
                buttonImg.setOnClickListener(turnOnGPSListener);
                buttonImg.setImageResource(R.drawable.loc_off);
                tvBLEconnectionStatus.setText(R.string.GPSIsOff);
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
                    buttonImg.setImageTintList(null);
                break;

            }
            case Connected:{
                bluetoothProgress.setVisibility(View.GONE);
                buttonImg.setVisibility(View.VISIBLE);
                buttonImg.setImageResource(R.drawable.ic_bluetooth_connect_black_36dp);
                tvBLEconnectionStatus.setText(R.string.connected);
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
                    buttonImg.setImageTintList(ColorStateList.valueOf(G.context.getResources().getColor(R.color.colorprimary)));
                buttonImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openBTDialog();
                    }
                });
                break;

            }
            case Connecting:{
                bluetoothProgress.setVisibility(View.VISIBLE);
                buttonImg.setVisibility(View.GONE);
                tvBLEconnectionStatus.setText(R.string.connecting);
                break;

            }
        }
    }

    private View.OnClickListener sleepClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    /**
     * Acts only when the host's location permission check passes; it shows Scanning and asks the
     * system to enable Bluetooth, and the result returns with code 4.
     */
    private View.OnClickListener turnOnBTListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "++++ OnClickListener: turnOnBTListener");
            if (getActivity() != null
                    && ((MainActivity) getActivity()).checkLocationPermissions()) {
                setBLEconnectionStatOnUI(BLEConnectionStatusOnUI.Scanning);
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 4);
            }
        }
    };

    /**
     * Explains why location is needed and, on OK, opens the location settings with request code 5;
     * the message text is adapted to the app type by Utils.
     */
    private View.OnClickListener turnOnGPSListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "++++ OnClickListener: turnOnGPSListener");

            AlertDialog.Builder alterBox = new AlertDialog.Builder(getActivity());

            alterBox.setTitle(R.string.LocationServiceRequiredTitle)
                    .setMessage(Utils.makeTextCompatibleWithAppType(getActivity(),R.string.LocationServiceRequiredDesc))
                    .setPositiveButton(android.R.string.ok,
                            (arg0, arg1) -> {
                                // Scanning is shown while the user is in the settings screen;
                                // onActivityResult re-checks the real state on return.
                                setBLEconnectionStatOnUI(BLEConnectionStatusOnUI.Scanning);
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivityForResult(intent,5);
                            }
                    );
            AlertDialog diag = alterBox.create();
            diag.show();
        }
    };

    /**
     * Runs the full status check again, which may start a new scan.
     */
    private View.OnClickListener retryOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            checkBluetoothStatus();
        }
    };

    /**
     * Called when the shared link state changes. On connect it shows Connected and, with lead-off
     * detection, clicks the start button so the click handler decides whether to record. On
     * disconnect it runs the full check, and other states re-check after CONNECTION_PERIOD. A
     * NullPointerException on this path is logged and reported instead of thrown.
     */
    public void connectionStateChanged(){
        try {
            if(G.mBLEState==BluetoothProfile.STATE_CONNECTED){
                setBLEconnectionStatOnUI(BLEConnectionStatusOnUI.Connected);

                if (LibConfig.HAS_LEAD_OFF_DETECTION)
                    btnPocketStart.performClick();

            }else if(G.mBLEState==BluetoothProfile.STATE_DISCONNECTED){
                checkBluetoothStatus();
            }else{
                checkBluetoothDelayed();
            }
        }catch(NullPointerException e){
            Log.e(TAG, e.toString());
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Each tick shows Recording; without lead-off detection it also labels the button Stop and
     * re-enables it after doStartRecording disabled it.
     */
    public void pocketTimerOnTicked(long millisUntilFinished) {
        Log.e("PocketStatus","pocketTimerOnTicked millisUntilFinished: " + millisUntilFinished);

        tvPocketSignalStatus.setTextColor(getResources().getColor(R.color.colorprimary));
        tvPocketSignalStatus.setText(R.string.recording);

        if(!LibConfig.HAS_LEAD_OFF_DETECTION) {
            btnPocketStart.setText(R.string.stop);
            if(!btnPocketStart.isEnabled())
                btnPocketStart.setEnabled(true);
        }
    }

    /**
     * Returns the controls to idle: status layouts hidden, Start enabled and the chronometer
     * stopped. updateRecordedPercentage calls it when progress reaches 100%.
     */
    public void pocketTimerOnFinish(boolean isNeedSend) {
        tvPocketCountDownTimer.setText("00");
        tvPocketSignalStatus.setText(R.string.doneVal);
        lyPocketRecorderStatus.setVisibility(View.GONE);
        lyShowStatus.setVisibility(View.GONE);
        btnPocketStart.setEnabled(true);
        btnPocketStart.setText(R.string.start);

        chronometerPocket.stop();
    }

    /**
     * Shows the recording state and starts the host's timer, then restarts the live graph by
     * pausing it and clicking its play button.
     */
    public void resetPocketTimer() {
        btnPocketExport.setVisibility(View.GONE);
        lyPocketRecorderStatus.setVisibility(View.VISIBLE);
        lyShowStatus.setVisibility(View.VISIBLE);
        tvPocketCountDownTimer.setTextColor(getResources().getColor(R.color.colorprimary));
        tvPocketSignalStatus.setTextColor(getResources().getColor(R.color.colorprimary));
        tvPocketSignalStatus.setText(R.string.recording);
        if(!LibConfig.HAS_LEAD_OFF_DETECTION) {
            btnPocketStart.setText(R.string.stop);
            if(!btnPocketStart.isEnabled())
                btnPocketStart.setEnabled(true);
        }

        mPocketBridge.startPocketTimer();
        // The graph is restarted only when the live child exists.
        if (liveFragmentInstance != null) {
            liveFragmentInstance.pauseShow();
            liveFragmentInstance.playBtn.performClick();
        }
    }


    /**
     * Marks the signal as poor in the tertiary colour; the next status text overwrites it.
     */
    public void poorSignalDetected()
    {
        tvPocketSignalStatus.setText(R.string.PoorSignal);
        tvPocketSignalStatus.setTextColor(getContext().getResources().getColor(R.color.colorTertiary));
    }

    /**
     * f0to1 runs from 0 to 1; for example, 0.25 gives p = 250 of 1000 and the text " 25%". A p of
     * 0 always resets the bar. Other values are applied only when they grow and the host is still
     * waiting for a stable signal, so the bar never moves backwards. A value of exactly 1.0 that
     * passes this test finishes the recording UI.
     */
    public void updateRecordedPercentage(float f0to1) {
        int p = Math.round(prgPercent.getMax() * f0to1);

        String pStr = String.format("%3d", Math.round(100 * f0to1));
        if (p == 0 || (p > prgPercent.getProgress() && ((MainActivity) getActivity()).serviceIsWaiting4StableSignal == true)) {
            prgPercent.setProgress(p);

            tvPercentVal.setText(pStr + "%");
            if (f0to1 == 1.0f)
                pocketTimerOnFinish(true);
        }
    }

    /**
     * Null shows the touch prompt. Otherwise the remaining milliseconds are rounded up to whole
     * seconds (2500 gives 3) and placed before the until-start text.
     */
    public void showWait4StableSignal(Long waitUntil) {
        if(waitUntil==null){
            tvPocketSignalStatus.setText(getString(R.string.Wait4TouchToCaptureEcg));
        }else {
            tvPocketSignalStatus.setText((int) Math.ceil(waitUntil / 1000.0) + getString(R.string.untilStartRecord));
            tvPocketSignalStatus.setTextColor(G.context.getResources().getColor(R.color.gray_text));
        }
    }

    /**
     * Bluetooth turned on starts a scan; Bluetooth turned off on a pocket device stops any
     * recording and sends the stop command.
     */
    public void updateUIonBTstatusChanged(){
        if(checkBTEnable())
            updateUI_doScan();
        else if(LibConfig.DeviceIsPocket())
            doPauseRecording(true);
    }
}
