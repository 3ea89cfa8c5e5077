/*
 * Hosts the app's single screen for an ECG recorder: a set of bottom tabs that switches fragments,
 * talks to a bound background BLE service over Messenger, and passes the service's data to
 * whichever fragment is on screen. Commands go out as numbered Messages through mService, such as
 * connect, configure, note, start or stop recording, and device-info requests. Results come back
 * two ways: as Messages handled by IncomingHandler and as broadcasts caught by gattUpdateReceiver.
 * Both paths update shared state in G and the fields liveInFullscreen and
 * serviceIsWaiting4StableSignal, which decide whether live data goes to the fullscreen live view,
 * to the dashboard's embedded one, or nowhere. Every command needs the service to be bound, and
 * most also need G.mBLEState to be connected; otherwise they do nothing. Saved strips are exported
 * by reading them from the databases, converting samples to millivolts, detecting R-peaks and
 * filtering, then handing the result to an ExportECG task.
 */
package com.dallatec.ecgproject.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.achartengine.model.TimeSeries;
import com.dallatec.ecgproject.G;
import com.dallatec.ecgproject.R;
import com.dallatec.ecgproject.Storage;
import com.dallatec.ecgproject.fragments.DashboardFragment;
import com.dallatec.ecgproject.fragments.DataFragment;
import com.dallatec.ecgproject.fragments.HeartRateFragment;
import com.dallatec.ecgproject.fragments.HistoryFragment;
import com.dallatec.ecgproject.fragments.HowTosFragment;
import com.dallatec.ecgproject.fragments.InfoFragment;
import com.dallatec.ecgproject.fragments.LiveFragment;
import com.dallatec.ecgproject.fragments.PocketHistoryFragment;
import com.dallatec.ecgproject.fragments.ProfileFragmentV1;
import com.dallatec.ecgproject.fragments.SettingFragment;
import com.dallatec.ecgproject.models.DBModel;
import com.dallatec.ecgproject.models.HRModel;
import com.dallatec.ecgproject.models.PacketDeviceInfoModel;
import com.dallatec.ecgproject.models.RowPacketModel;
import com.dallatec.ecgproject.services.MessengerService;
import com.kc.heartlogic.ArrayListHelper;
import com.dallatec.ecgproject.utility.BLEListener;
import com.dallatec.ecgproject.utility.CSVFile;
import com.dallatec.ecgproject.utility.Config;
import com.dallatec.ecgproject.utility.CustomException;
import com.dallatec.ecgproject.utility.DataLogger;
import com.dallatec.ecgproject.utility.GraphConfig;
import com.dallatec.ecgproject.utility.HRDatabase;
import com.dallatec.ecgproject.utility.HeartRateSensor;
import com.dallatec.ecgproject.utility.MainDatabase;
import com.dallatec.ecgproject.utility.NetUtil;
import com.dallatec.ecgproject.utility.Notification;
import com.dallatec.ecgproject.utility.PacketDeviceInfoDatabase;
import com.dallatec.ecgproject.utility.PacketFunctions;
import com.dallatec.ecgproject.utility.Preprocess;
import com.dallatec.ecgproject.utility.UtilityFunctions;
import com.dallatec.ecgproject.utility.Utils;
import com.dallatec.ecgproject.utility.Validity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kc.heartlogic.Battery;
import com.kc.heartlogic.ExportECG;
import com.kc.heartlogic.ExportECGParams;
import com.kc.heartlogic.ILibExHandler;
import com.kc.heartlogic.LibConfig;
import com.kc.heartlogic.LibExHandler;
import com.kc.heartlogic.LibExHandlerData;
import com.kc.heartlogic.PanTompkins.PanTompkins;
import com.kc.heartlogic.PanTompkins.ResultInfo;
import com.kc.heartlogic.dsp.AdaptiveMedianFilter;
import com.kc.heartlogic.dsp.Invert;
import com.kc.heartlogic.dsp.Smoother;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Implements the callback interfaces of its fragments and the library's exception handler, so the
 * fragments reach the service, the databases and each other through this activity.
 */
public class MainActivity extends AppCompatActivity implements
        DashboardFragment.onDeviceChosen, DashboardFragment.pocketBridge, DashboardFragment.FirmwareWriter,
        DashboardFragment.FullscreenCallback,
        SettingFragment.writeNoteService, BLEListener,
        SettingFragment.profileListener,
        HeartRateFragment.HeartRateFragmentListener,
        DataFragment.OnFragmentInteractionListener, InfoFragment.OnInfoChangeListener, ILibExHandler {
    private final static String TAG = "MainActivity";

    /**
     * Static handle to the most recently created instance, assigned at the end of onCreate; many
     * methods here pass it as the Context for storage and database calls.
     */
    public static MainActivity context;

    /**
     * Shared by all instances; onDestroy releases it and sets it back to null.
     */
    static DataLogger dataArrayLogger;

    /**
     * Opens InfoFragment as an overlay; selectFragment shows it only on the home tab of non-pocket
     * devices and hides it on history and settings.
     */
    FrameLayout alarmBtn;

    /**
     * Record time of the strip the save dialog works on; openSaveGraphDialog keeps the earlier
     * value when it is passed 0.
     */
    long lastRecTime;

    Handler mHandler = new Handler();
    /**
     * Numeric char codes of the first four characters of the stored authentication string.
     * checkAuthentication fills them, and IncomingHandler passes them with every realtime frame to
     * the live fragment's dataReceived.
     */
    int []codeInt = new int[4];

    FragmentManager fragmentManager = getSupportFragmentManager();

    /**
     * Keeps readDeviceInfoRunnable from being scheduled twice; set when polling starts, and
     * cleared on a service disconnect or a GATT disconnect so that the next connection can start
     * it again.
     */
    boolean timerHasStarted = false;

    boolean showAlarmInHome = false;

    static boolean setPIDwarningShown = false;// is set to true when pid dialog appears.
    // it is reset when the activity is destroyed.

    boolean liveInFullscreen = false;

    /**
     * Filled from the service's cloud-sync message. A missing key gives -1, and only a message
     * without a bundle leaves these null.
     */
    public Long lastSyncedTime = null;
    public Long lastUpdatedRecordDT = null;

    //region service
    //messenger region
    private boolean mServiceConnected = false;// service connection
    /**
     * Messenger to the bound service, set in onServiceConnected and cleared in
     * onServiceDisconnected; every outgoing command is sent through it.
     */
    private Messenger mService;
    //endregion messenger

    //region fragments
    BottomNavigationView bottomNav;
    /**
     * Each field holds the instance created most recently. selectFragment makes a new tab fragment
     * on every tab change and overwrites its field, while the fullscreen heart-rate and data
     * fragments are created once and then reused.
     */
    private PocketHistoryFragment pocketHistoryFragment = null;
    private HistoryFragment historyFragmentInstance = null;
    private DashboardFragment homeFragInstance = null;
    private LiveFragment liveFragmentInstance = null;
    private HeartRateFragment heartRateFragmentInstance = null;
    private DataFragment dataFragmentInstance = null;
    private SettingFragment settingFragmentInstance = null;
    private ProfileFragmentV1 profileFragmentV1 = null;
    private HowTosFragment howTosFragment = null;
    //endregion fragments

    //show fragment
    @Override
    public void showProfileFragment() {
        // Reuses one ProfileFragmentV1 and pushes the replacement on the back stack under the name
        // ProfileV1, so Back returns to the view that was there before.
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left );
        if (profileFragmentV1 == null)
            profileFragmentV1 = ProfileFragmentV1.newInstance();

        ft.replace(R.id.whole_fragment, profileFragmentV1);
        ft.addToBackStack("ProfileV1");
        ft.commit();
    }
    //end profile

    @Override
    public void onFragmentInteraction(boolean isHR, boolean add) {
        // With add set, the chosen fullscreen fragment is first filled with the history view's
        // current series and then replaces the whole-screen container, with no back-stack entry.
        // With add clear, the choice is passed to the history fragment, which must already exist.
        if (add){
            FragmentTransaction ft = fragmentManager.beginTransaction();

            if (isHR) {
                if (heartRateFragmentInstance == null)
                    heartRateFragmentInstance = HeartRateFragment.newInstance(true);
                // Fills the heart-rate fragment from the history fragment's current bundle before
                // the fragment is swapped in.
                updateSeriesInFullscreenMode(true);
                ft.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right);
                ft.replace(R.id.whole_fragment, heartRateFragmentInstance);
                ft.commit();
            } else {
                if (dataFragmentInstance == null)
                    dataFragmentInstance = DataFragment.newInstance(true);
                updateSeriesInFullscreenMode(false);
                ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left );
                ft.replace(R.id.whole_fragment, dataFragmentInstance);
                ft.commit();
            }
        } else
            historyFragmentInstance.onFragmentTransaction(isHR);

    }

    @Override
    public void onTimeSelectedInHR(long timeSelected) {
        // Stores the time picked on the heart-rate chart in the history fragment, then has the
        // history fragment recalculate its view for that time.
        historyFragmentInstance.set_currentShownLogTimeunAccurate(timeSelected);
        historyFragmentInstance.updateTimeReCalculate(timeSelected, false);
    }

    ///region fullscreen heartrate
    @Override
    public void fullScreenData(boolean isHR, boolean popBack){
        // With popBack set, the request becomes a Back press, which also removes the fullscreen
        // overlays and restores portrait orientation.
        if (popBack){
            onBackPressed();
            return;
        }


        // The fullscreen views copy their data from the history fragment, so the call does nothing
        // until that tab has been opened at least once.
        if (historyFragmentInstance == null) return;
        if (isHR) {
            if (heartRateFragmentInstance == null)
                heartRateFragmentInstance = HeartRateFragment.newInstance(true);
        } else {
            if (dataFragmentInstance == null)
                dataFragmentInstance = DataFragment.newInstance(true);
        }

        updateSeriesInFullscreenMode(isHR);

        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Added on top of the tabs rather than replacing them, with the tag heart_rate or
        // dats_history and the back-stack name data. A Back press pops it, and the tab underneath
        // stays alive.
        ft.add(R.id.whole_fragment, isHR ?
                        heartRateFragmentInstance : dataFragmentInstance,
                isHR ? "heart_rate" : "dats_history");
        ft.addToBackStack("data");
        ft.commit();
    }

    @Override
    public void fullscreenLive() {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // A new LiveFragment is made for each fullscreen session; onBackPressed later pauses it,
        // removes it and clears liveInFullscreen.
        liveFragmentInstance = LiveFragment.newInstance(true);
        ft.add(R.id.whole_fragment, liveFragmentInstance, "live");
        ft.addToBackStack("live");
        ft.commit();
        // the fullscreen view is in place before messages are routed to it
        fragmentManager.executePendingTransactions();
        // Pauses the dashboard's embedded chart while the fullscreen one receives the frames; this
        // reads homeFragInstance and its live fragment directly.
        homeFragInstance.liveFragmentInstance.pauseShow();

        // From here on, IncomingHandler sends heart-rate values and signal frames, and the PCB
        // broadcast sends chart resets, to the fullscreen view instead of the dashboard.
        liveInFullscreen = true;
    }

    private void updateSeriesInFullscreenMode(boolean fullScreenIsHR){
        // The bundle comes from the history fragment. For the data view it must carry signal, tags
        // and pcbVer; the heart-rate path reads its own keys in updateHRTimeSeries.
        Bundle b = historyFragmentInstance.getTimeSeries();

        if (fullScreenIsHR)
            updateHRTimeSeries();
        else {
            TimeSeries series = (TimeSeries) b.getSerializable("signal");
            ArrayList tagList = (ArrayList) b.getSerializable("tags");
            // pcbVer is stored as an enum ordinal, so 0 maps to the first PCB_VERSION_TYPES
            // constant; an ordinal outside the enum's range throws.
            LibConfig.PCB_VERSION_TYPES pcbVer = LibConfig.PCB_VERSION_TYPES.values()[b.getInt("pcbVer")];

            dataFragmentInstance.updateTimeSeries(series,false, tagList, pcbVer);
        }
    }

    @Override
    public void updateHRTimeSeries(){
        // The same HR series, day start and the two bound values go both to the history fragment's
        // own heart-rate chart and to the fullscreen one, so the two stay in step. A null history
        // fragment or a null bundle turns the call into a no-op.
        if (historyFragmentInstance != null) {
            Bundle b = historyFragmentInstance.getTimeSeries();
            if (b != null) {
                TimeSeries series = (TimeSeries) b.getSerializable("hr");
                long len = b.getLong("minx");
                long min = b.getLong("miny");
                long beginDay = b.getLong("beginday");
                HeartRateFragment heartRateFragmentInstance = historyFragmentInstance.heartRateFragmentInstance;
                heartRateFragmentInstance.updateTimeSeries(series, beginDay, len, min);
                this.heartRateFragmentInstance.updateTimeSeries(series, beginDay, len, min);
            }

        }
    }
    //endregion fullscreen heartrate

    //region functions

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the saved locale before any resource is resolved, so the
        // layout and strings load in the chosen language.
        super.attachBaseContext(G.localeManager.setLocale(base));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content view must be set before initiateIcons looks up the alarm button and the
        // bottom tabs and loads the first tab.
        setContentView(R.layout.activity_main);
        G.setFirebaseCrashlyticsInfo(this);
        initiateIcons();
        try {
            // SQLCipher's native libraries must be loaded before any encrypted database is opened.
            // A failure is logged and reported to Crashlytics, and startup continues.
            SQLiteDatabase.loadLibs(this);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getStackTrace().toString());
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity. RECEIVER_NOT_EXPORTED keeps it from receiving broadcasts sent by other
        // apps.
        ContextCompat.registerReceiver(this, gattUpdateReceiver, makeIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);//here is most appropriate

        // The authentication dialog, when it is needed, is shown first; permissions() may then
        // raise the storage permission request.
        checkAuthentication();
        permissions();

        Utils.GetDisplayMetrics(getApplicationContext());
        // Assigned last, so calls made during onCreate still see the previous instance, or null on
        // the first launch.
        context = this;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds on every start; doBindService does nothing while a connection with a Messenger
        // already exists.
        doBindService();
    }

    @Override
    public void onBackPressed() {
        // popBackStackImmediate reports whether anything was popped; with an empty back stack the
        // default Back handling runs instead. Either way, the activity is put back into portrait
        // orientation at the end.
        boolean back = fragmentManager.popBackStackImmediate();
        if(!back)
            super.onBackPressed();
        else {
            // After a pop, every overlay that may still be in the whole-screen container is
            // removed in its own transaction, whichever one was on top.
            Fragment profileV1Fragment = fragmentManager.findFragmentByTag("ProfileV1");
            if (profileV1Fragment != null) {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.remove(profileV1Fragment);
                ft.commit();
            }

            if (heartRateFragmentInstance != null) {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.remove(heartRateFragmentInstance);
                ft.commit();
            }

            if (dataFragmentInstance != null) {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.remove(dataFragmentInstance);
                ft.commit();
            }


            // Leaving fullscreen live pauses and removes that fragment and sends data back to the
            // dashboard. On pocket devices the embedded chart resumes only when hasSignalForDraw
            // is true; otherwise the pocket buttons are reset.
            if (liveFragmentInstance != null) {
                liveFragmentInstance.pauseShow();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.remove(liveFragmentInstance);
                ft.commit();

                liveInFullscreen = false;

                if (LibConfig.DeviceIsPocket()) {
                    if (homeFragInstance != null && homeFragInstance.liveFragmentInstance != null) {
                        if (hasSignalForDraw())
                            homeFragInstance.liveFragmentInstance.playShow();
                        else
                            homeFragInstance.initialPocketButtons();
                    }
                }
            }
        }

        //back to portrait orientation
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Returns true on API 22 and lower, and on API 33 and higher, where the write-storage check is
     * skipped. Otherwise it returns false and, when WRITE_EXTERNAL_STORAGE is not granted,
     * requests it with code 2. onRequestPermissionsResult acts only on code 5, so granting this
     * permission takes effect the next time permissions() is called.
     */
    public boolean permissions() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return true;
        }

        boolean writePermission = true;
        if (Build.VERSION.SDK_INT < 33 && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.w("Device", "WRITE permission denied to" + ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE));
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            writePermission = false;
        }

        return writePermission;
    }

    //region Check BLE Location permission
    private String[] getRequiredPermissions() {
        // Chooses the BLE scan permissions from both the running API level and the app's target
        // API. For example, a device on API 31 with a target of 30 skips the Bluetooth pair and
        // gets ACCESS_FINE_LOCATION, a device on API 28 gets ACCESS_COARSE_LOCATION, and API 22
        // and lower need no runtime permission.
        int targetSdkVersion = getApplicationInfo().targetSdkVersion;

        if (Build.VERSION.SDK_INT<= Build.VERSION_CODES.LOLLIPOP_MR1)
            return new String[0];
        else if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S && targetSdkVersion >= Build.VERSION_CODES.S)
            return new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        else if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.Q && targetSdkVersion >= Build.VERSION_CODES.Q)
            return new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
        else
            return new String[] {Manifest.permission.ACCESS_COARSE_LOCATION};
    }

    /**
     * Returns true only when every required permission is already granted. On API 22 and lower the
     * list is empty, so it returns true at once without prompting.
     */
    public boolean checkLocationPermissions() {
        String[] requiredPermissions = getRequiredPermissions();
        List<String> needToPermissions = new ArrayList<>();
        boolean showExplaination = false;
        for (int i = 0; i < requiredPermissions.length; i++) {
            if (ContextCompat.checkSelfPermission(G.context, requiredPermissions[i]) !=
                    PackageManager.PERMISSION_GRANTED) {
                Log.w("Device", requiredPermissions[i] + " permission denied " +
                        ActivityCompat.shouldShowRequestPermissionRationale(this, requiredPermissions[i]));

                needToPermissions.add(requiredPermissions[i]);
                // shouldShowRequestPermissionRationale is true after an earlier denial. If any
                // missing permission has it set, the explanation dialog is shown first and issues
                // the request from its OK button; otherwise the system prompt is raised directly.
                // Both paths use request code 5, which onRequestPermissionsResult watches.
                showExplaination |= ActivityCompat.shouldShowRequestPermissionRationale(this, requiredPermissions[i]);
            }
        }

        if (showExplaination){//user has denied before; explain first
            showExplanation(this, getString(R.string.PermissionNeeded),
                    getString(R.string.ForFindingBLE), needToPermissions.toArray(new String[0]), 5);
        }
        else {
            if (needToPermissions.size() > 0) {
                ActivityCompat.requestPermissions(this, needToPermissions.toArray(new String[0]), 5);
            }
        }


        return needToPermissions.size()==0?true:false;
    }

    /**
     * The OK button is the only way to reach the request; dismissing the dialog leaves the
     * permissions unrequested until the next check.
     */
    private void showExplanation(final Activity activity, String title, String message, final String[] permission, final int permissionRequestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ActivityCompat.requestPermissions(activity, permission, permissionRequestCode);
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 5) {
            // An empty result array, which the platform delivers when the request is interrupted,
            // counts as a denial. Only a result in which every entry is granted lets the dashboard
            // start its scan.
            if (grantResults.length == 0 || ArrayUtils.contains(grantResults, PackageManager.PERMISSION_DENIED)) {
                Log.w(TAG, "Permission Denied!");
            } else {
                if (homeFragInstance != null)
                    homeFragInstance.updateUI_doScan();
            }
        }
    }// end region of location permission for high api levels

    public void checkProfileStatus() {
        // Cancelable prompt whose single button opens the profile screen and then closes the
        // dialog.
        Dialog dlg = new Dialog(this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.dialog_interactive_message);
        WindowManager.LayoutParams dialogParams = dlg.getWindow().getAttributes();// change some of the dialog's attributes values
        dialogParams.windowAnimations = R.style.DialogAnimation; // add the dialog animation to the dialog
        dlg.getWindow().setAttributes(dialogParams);

        TextView tvMsg = dlg.findViewById(R.id.tvMsg);
        TextView doBtn = dlg.findViewById(R.id.doBtn);

        // back button handler
        dlg.setCancelable(true);

        tvMsg.setText(R.string.orderTofillProfile);
        doBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showProfileFragment();
                    if (dlg.isShowing())
                        dlg.dismiss();
                }
            });

        dlg.show();
    }


    public void checkAuthentication() {
        // An empty stored value means no code has been saved yet, so a blocking dialog is shown.
        // Otherwise the saved code is loaded into codeInt right away.
        if (Storage.getAuthentication(this).equals("")){//never authenticated
            final Dialog dlg = new Dialog(this);
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dlg.setContentView(R.layout.dialog_authentication);
            WindowManager.LayoutParams dialogParams = dlg.getWindow().getAttributes();// change some of the dialog's attributes values
            dialogParams.windowAnimations = R.style.DialogAnimation; // add the dialog animation to the dialog
            dlg.getWindow().setAttributes(dialogParams);

            final EditText inputNote = dlg.findViewById(R.id.inputNote);
            final TextView continueBtn = dlg.findViewById(R.id.continueBtn);
            TextView cancelBtn = dlg.findViewById(R.id.cancelBtn);

            // Not cancelable, so the only ways out are Continue and Cancel, and Cancel closes the
            // whole activity.
            dlg.setCancelable(false);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dlg.dismiss();
                    MainActivity.this.finish();
                }
            });

            // Enter acts like Continue; returning true consumes the key so the field gets no
            // newline.
            inputNote.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {

                    //If the keyEvent is a key-down event on the "enter" button
                    if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) &&
                            (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        continueBtn.callOnClick();
                        return true;
                    }
                    return false;
                }
            });


            continueBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    continueClicked(view);
                }

                private void continueClicked(View view) {
                    String note = inputNote.getText().toString();

                    // Saves Validity.InEffectivePass as the code, then copies its first four
                    // characters into codeInt; this needs the value to hold at least four
                    // characters.
                    char[] code = Validity.InEffectivePass;

                    Storage.setAuthentication(view.getContext(), new String(code));

                    MainActivity.this.codeInt[0] = code[0];
                    MainActivity.this.codeInt[1] = code[1];
                    MainActivity.this.codeInt[2] = code[2];
                    MainActivity.this.codeInt[3] = code[3];

                    // Sent only if the service is bound and BLE is connected; otherwise writeNote
                    // does nothing.
                    MainActivity.this.writeNote();
                    dlg.dismiss();
                }
            });


            dlg.show();

        }else{
            // Each character becomes its numeric code, so 'A' becomes 65. The stored string must
            // have at least four characters, or indexing throws.
            char[] codeChar = Storage.getAuthentication(this).toCharArray();
            codeInt[0] = codeChar[0];
            codeInt[1] = codeChar[1];
            codeInt[2] = codeChar[2];
            codeInt[3] = codeChar[3];
        }
    }

    /** When exit program : remove temp files, stop BLE if configured and unbind the service*/
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Polling is stopped first, so the runnable does not fire again after the activity is
        // gone.
        readDeviceInfoHandler.removeCallbacks(readDeviceInfoRunnable);

        // Cache files survive a configuration change such as rotation and are deleted only on a
        // real exit; the export folder is cleaned in both cases.
        if (!isChangingConfigurations())
            deleteTempFiles(getCacheDir());

        //remove temp pdf & share data
        deleteTempFiles(new File(Config.getExportFolderPath(getApplicationContext())));

        // Resetting the static flag lets the packet-ID dialog appear again in the next instance of
        // the activity.
        setPIDwarningShown = false;

        // stopBLE must run before doUnbindService, because it sends its disconnect message only
        // while the service connection is still marked as live.
        if(Config.KILL_SERVICE_ON_APP_CLOSED){
            stopBLE();
        }

        doUnbindService();

        // Pairs with the registration in onCreate.
        unregisterReceiver(gattUpdateReceiver);

        //unregister wave logger listener
        if (dataArrayLogger != null) {
            dataArrayLogger.release();
            dataArrayLogger = null;
        }

        try {
            // Passes any exceptions the library has collected on to reporting. A failure here is
            // recorded instead of interrupting the teardown.
            LibExHandler.drainExData(context);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void initiateIcons(){

        // The alarm button adds InfoFragment as an overlay with a back-stack entry.
        alarmBtn = findViewById(R.id.bigBtn);
        alarmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoFragment();
            }
        });

        bottomNav = findViewById(R.id.bottomTabs);

        //remove the history tab that does not apply to this device
        if (LibConfig.DeviceIsPocket())
            bottomNav.getMenu().removeItem(R.id.menu_history);
        else
            bottomNav.getMenu().removeItem(R.id.menu_history_pocket);

        // Every tab selection goes to selectFragment; returning true keeps the tapped item shown
        // as selected.
        bottomNav.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        selectFragment(menuItem);
                        return true;
                    }
                });

        // Loads the first tab's fragment directly and then marks that item checked, because
        // calling selectFragment does not change the menu's checked state.
        selectFragment(bottomNav.getMenu().getItem(0));

        bottomNav.getMenu().getItem(0).setChecked(true);
    }

    private void showInfoFragment() {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Added over the whole-screen container with an unnamed back-stack entry, so Back removes
        // it and shows the tab underneath again.
        ft.add(R.id.whole_fragment, new InfoFragment(), "info");
        ft.addToBackStack(null);
        ft.commit();
    }

    @SuppressLint("ResourceType")
    private void selectFragment(MenuItem item) {
        // first before changing item , need to pause chart.
        FirebaseCrashlytics.getInstance().sendUnsentReports();

        // Runs before the swap, while home is still the selected item; leaving home pauses the
        // embedded live chart.
        if (bottomNav.getSelectedItemId() == R.id.menu_home&& item.getItemId() != R.id.menu_home ) {
            if (homeFragInstance != null && homeFragInstance.liveFragmentInstance != null)
                homeFragInstance.liveFragmentInstance.pauseShow();
        }

        Fragment frag = null;
        switch (item.getItemId()) {
            case R.id.menu_history:
                // Each selection creates a new fragment and overwrites the field, so
                // IncomingHandler and the receiver always talk to the latest instance.
                frag = historyFragmentInstance = HistoryFragment.newInstance();
                // visible alarm logic
                alarmBtn.setVisibility(View.GONE);
                break;
            case R.id.menu_history_pocket:
                frag = pocketHistoryFragment = PocketHistoryFragment.newInstance();
                break;
            case R.id.menu_setting:
                frag = settingFragmentInstance = SettingFragment.newInstance();
                alarmBtn.setVisibility(View.GONE);
                break;
            case R.id.menu_howtouse:
                frag = howTosFragment = HowTosFragment.newInstance();
                break;
            case R.id.menu_home:
                frag = homeFragInstance = DashboardFragment.newInstance();
                // visible alarm logic
                alarmBtn.setVisibility(LibConfig.DeviceIsPocket() ? View.GONE : View.VISIBLE);
                break;
            default:
                break;
        }

        if (frag != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.mainFragment, frag);
            // commitAllowingStateLoss lets the swap run even after the activity's state has been
            // saved, accepting that the change may not be part of any restored state.
            ft.commitAllowingStateLoss();
        }
        // report exceptions collected by the library
        try {
            LibExHandler.drainExData(context);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    /** Connection To Service Functions
     *
     * @return true if the connect request was sent to the service
     */
    @Override
    public boolean connectBLE(String name , String address) {
        // The state is set to connecting and the MAC address is saved before the service check, so
        // both change even when the method returns false.
        G.mBLEState = BluetoothProfile.STATE_CONNECTING; // searching
        Storage.setMacAddress(context, address);

        if (mService != null) {
            Message msg = null;
            try {
                Bundle b = new Bundle();
                b.putString("address", address);
                b.putString("xor_code", Storage.getAuthentication(this));
                // Besides the address, the bundle carries the saved authentication code under the
                // key xor_code.
                msg = Message.obtain(null, 7, b); // connect to BLE device

                mService.send(msg);
            } catch (RemoteException e) {

                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                return false;
            }
        }
        else {
            // Bind to the service
            doBindService();
            // Without a Messenger the request is not queued: binding starts, and the caller has to
            // ask again once the service is bound.
            return false;
        }

        // Only a request that was actually sent switches the UI to the first tab and marks that
        // tab checked.
        selectFragment(bottomNav.getMenu().getItem(0));
        bottomNav.getMenu().getItem(0).setChecked(true);

        return true;
    }

    @Override
    public void sendInitialMessage() {
        // Sends the gain, notification and filter settings together with the user ID; replyTo lets
        // the service answer through IncomingHandler. onServiceConnected calls this only when a
        // 12-character ID is stored.
        if (mServiceConnected) {
            try {
                Bundle b = new Bundle();
                b.putString("id", Storage.getUserId(context));
                b.putByte("gain", UtilityFunctions.getGainCode(context));
                b.putBoolean("notification", Storage.getNotificationEnable(context));
                b.putBoolean("make_smooth", Storage.getFilterMovingAvgEnabled(context));
                b.putBoolean("make_median", Storage.getMedianFilterEnabled(context));
                b.putString("smooth_type", Storage.getFilterMovingAvgType(context).name());


                Message msg = Message.obtain(null, 8, b); // initial configuration packet

                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Main-thread handler that schedules readDeviceInfoRunnable, first 500 ms after a connection
     * and then every 1000 ms.
     */
    Handler readDeviceInfoHandler = new Handler();

    int deviceInfoTimeToStartDelayMs = 500;
    int deviceInfoTimeIntervalMs = 1000;

    // polls the service until firmware config, PCB version and firmware version are known
    Runnable readDeviceInfoRunnable = new Runnable() {
        @Override
        public void run() {
            // Asks only while the service is bound and BLE is connected; otherwise it keeps polling
            // every interval and does not stop on its own.
            if (mService != null && G.mBLEState == BluetoothProfile.STATE_CONNECTED) {
                try {
                    String firmwareRevVal = G.getFirmwareValue();
                    LibConfig.PCB_VERSION_TYPES hardwareRevVal = G.getHardwareValue();
                    byte[] firmwareConfigVal = G.getFirmwareConfig();

                    boolean hasPCBRev = hardwareRevVal != null;
                    boolean hasFW = firmwareRevVal != null && firmwareRevVal.length() > 0;
                    boolean hasConfig = firmwareConfigVal != null && firmwareConfigVal.length > 0;

                    // The return skips the reschedule at the end, so polling stops once all three
                    // values are known. The disconnect path clears them and timerHasStarted, so
                    // the next connection polls again.
                    if (hasPCBRev && hasFW && hasConfig) {
                        //all info is gathered. do nothing
                        return;
                    } else {
                        // Only one value is requested per tick, in a fixed order: firmware config
                        // with message 30, then PCB version with 29, then firmware version with
                        // 15. For example, with the config known but no PCB version, this tick
                        // sends 29, and the firmware request waits for a later tick.
                        if (!hasConfig) {
                            Message msg = Message.obtain(null, 30);
                            mService.send(msg);

                        } else if (!hasPCBRev) {
                            Message msg = Message.obtain(null, 29);
                            mService.send(msg);
                        }else if (!hasFW) {
                            Message msg = Message.obtain(null, 15);
                            mService.send(msg);
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            // Reached after a send, after a RemoteException and while not connected, so the
            // request repeats every second until the data is complete or the callbacks are
            // removed.
            readDeviceInfoHandler.postDelayed(readDeviceInfoRunnable, deviceInfoTimeIntervalMs);
        }
    };

    @Override
    public boolean sendPocketReadyToRecordCmd() {
        if (mServiceConnected && G.mBLEState == BluetoothProfile.STATE_CONNECTED) {
            try {
                // Set before sending, so IncomingHandler starts passing realtime frames to the
                // chart. The service's ready reply can overwrite the flag, and stop or finish
                // clears it.
                serviceIsWaiting4StableSignal = true;


                Message msg = Message.obtain(null, 23, null);

                msg.replyTo = mMessenger;
                mService.send(msg);
                return  true;
            } catch (RemoteException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                return false;
            }
        }

        return false;
    }

    @Override
    public boolean sendPocketStartRecordCmd() {
        if (mServiceConnected && G.mBLEState == BluetoothProfile.STATE_CONNECTED) {
            try {
                Message msg = Message.obtain(null, 17, null);

                mService.send(msg);
                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                return false;
            }
        }

        return false;
    }

    @Override
    public boolean sendPocketStopRecordCmd() {
        // Stop needs only the service, not a connection, so a recording can be stopped after BLE
        // has dropped.
        if (mServiceConnected) {
            try {
                // Clearing the flag makes IncomingHandler drop any further realtime frames.
                serviceIsWaiting4StableSignal = false;

                Message msg = Message.obtain(null, 18, null);

                mService.send(msg);
                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                return false;
            }
        }

        return false;
    }

    @Override
    public void stopBLE () {

        // The disconnect message goes out only while bound; a failed send is recorded.
        if (mServiceConnected) {
            // Create and send message
            Message msg = null;
            try {
                msg = Message.obtain(null, 6); // disconnect
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        // The local state becomes disconnected even when no message could be sent.
        G.mBLEState = BluetoothProfile.STATE_DISCONNECTED;

    }

    @Override
    public void writeBLE(Byte code) {
        // The single byte is sent in message 4 only while the service is bound and BLE is
        // connected; otherwise the call does nothing.
        if (mServiceConnected && G.mBLEState == BluetoothProfile.STATE_CONNECTED) {
            try {
                Bundle b = new Bundle();
                b.putByte("code", code);

                Message msg = Message.obtain(null, 4, b);


                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    @Override
    public void writeNote() {
        // Message 11 carries the full configuration, not just the note. It is only sent with BLE
        // while connected; at any other time the call has no effect.
        if (mServiceConnected && G.mBLEState == BluetoothProfile.STATE_CONNECTED) {
            try {
                Bundle b = new Bundle();
                b.putString("note", Storage.getNote(getApplicationContext()));
                // This variant never asks to remove the note or the alarms; writeNote(boolean,
                // boolean) sends the same fields with remove flags chosen by the caller.
                b.putBoolean("note_remove", false);
                b.putInt("mode", Storage.getMode(getApplicationContext()));
                b.putBooleanArray("alarm", Storage.getAlarm(getApplicationContext()));
                b.putBoolean("alarm_remove", false);
                b.putString("xor_code", Storage.getAuthentication(this));
                b.putByte("gain", UtilityFunctions.getGainCode(getApplicationContext()));
                b.putBoolean("notification", Storage.getNotificationEnable(this));
                b.putString("id", Storage.getUserId(getApplicationContext()));
                b.putBoolean("make_smooth", Storage.getFilterMovingAvgEnabled(getApplicationContext()));
                b.putBoolean("make_median", Storage.getMedianFilterEnabled(context));
                b.putString("smooth_type", Storage.getFilterMovingAvgType(context).name());


                Message msg = Message.obtain(null, 11, b); // write note


                mService.send(msg);


            } catch (RemoteException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    @Override
    public void writeNote(boolean noteRemove, boolean alarmRemove) {
        // Same payload and same connection requirement as writeNote(), except that note_remove and
        // alarm_remove come from the arguments.
        if (mServiceConnected && G.mBLEState == BluetoothProfile.STATE_CONNECTED) {
            try {
                Bundle b = new Bundle();
                b.putString("note", Storage.getNote(this));
                b.putBoolean("note_remove", noteRemove);
                b.putInt("mode", Storage.getMode(this));
                b.putBooleanArray("alarm", Storage.getAlarm(this));
                b.putBoolean("alarm_remove", alarmRemove);
                b.putString("xor_code", Storage.getAuthentication(this));
                b.putByte("gain", UtilityFunctions.getGainCode(this));
                b.putBoolean("notification", Storage.getNotificationEnable(this));
                b.putString("id", Storage.getUserId(this));
                b.putBoolean("make_smooth", Storage.getFilterMovingAvgEnabled(getApplicationContext()));
                b.putBoolean("make_median", Storage.getMedianFilterEnabled(context));
                b.putString("smooth_type", Storage.getFilterMovingAvgType(context).name());

                Message msg = Message.obtain(null, 11, b); // write note

                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Requires both a Messenger and the connected flag. isServiceConnected_bleConnected checks the
     * flag together with the BLE state instead.
     */
    public boolean isServiceConnected() {
        if (mService != null && mServiceConnected)
            return true;
        return false;
    }

    public boolean isServiceConnected_bleConnected() {
        if (mServiceConnected && G.mBLEState == BluetoothProfile.STATE_CONNECTED)
            return true;
        return false;
    }

    Handler noteHandler = new Handler();

    Runnable noteRunnable = new Runnable() {
        @Override
        public void run() {
            Storage.setNote(getApplicationContext(), "");
        }
    };

    @Override
    public void eliminateNote() {

        // Debounced: each call cancels the pending clear and schedules a new one 60 s later, so
        // the note is cleared 60 s after the last call. For example, calls at 0 s and 30 s clear
        // it at 90 s.
        noteHandler.removeCallbacks(noteRunnable);
        noteHandler.postDelayed(noteRunnable, 60000);

    }

    ///ALARMS
    Handler alarmHandler = new Handler();

    Runnable alarmRunnable = new Runnable() {
        @Override
        public void run() {
            // Sets every alarm flag to false while keeping the array's length, then stores it
            // back.
            boolean[] alarm = Storage.getAlarm(getApplicationContext());
            for (int i = 0; i < alarm.length; i++)
                alarm[i] = false;
            Storage.setAlarm(getApplicationContext(), alarm);
        }
    };

    @Override
    public void eliminateAlarm() {

        // Same 60-second debounce as eliminateNote, applied to the alarm flags.
        alarmHandler.removeCallbacks(alarmRunnable);
        alarmHandler.postDelayed(alarmRunnable, 60000);

    }
    void doBindService() {
        // Skipped when already bound with a Messenger, so repeated onStart calls do not bind
        // again.
        if (!mServiceConnected || mService == null) {
            Intent intent = new Intent(this, MessengerService.class);
            // Started as a foreground service on API 26 and higher and as a plain started service
            // below that, so it keeps running after unbinding. The bind then delivers the
            // Messenger through newConnection.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                startForegroundService(intent);
            else
                startService(intent);
            bindService(intent, newConnection, BIND_AUTO_CREATE);
        }
    }

    void doUnbindService() {
        // Tells the service to drop this client with message 2 before unbinding, so it stops
        // replying to mMessenger; the send is skipped when mService is null.
        if (mServiceConnected) {
            if (mService != null) {
                try {
                    Message msg = Message.obtain(null, 2); // unregister client
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service has crashed.
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            // Detach our existing connection.

            unbindService(newConnection);

            mServiceConnected = false;
        }
    }

    /**
     * Handler of incoming messages from the service.
     */

    static class IncomingHandler extends Handler {
        /**
         * A weak reference, so a pending message does not keep a finished activity in memory; once
         * the activity is gone, get() returns null.
         */
        private final WeakReference<MainActivity> mActivityWR;

        public IncomingHandler(MainActivity activityRef) {
            mActivityWR = new WeakReference<>(activityRef);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                float[] data = null;
                // Each case reads its bundle from msg.obj; message numbers not listed here go to
                // the default Handler behaviour.
                switch (msg.what) {

                    // The service's connection state and auto-reconnect flag overwrite the values
                    // in G directly.
                    case 8: // BLE connection state

                        Bundle b = (Bundle) msg.obj;
                        G.mBLEState = b.getInt("state");
                        G.autoReconnectStatus = b.getBoolean("auto_reconnect");

                        // The address is remembered only once STATE_CONNECTED arrives with a
                        // non-empty address.
                        if (b.getInt("state") == BluetoothProfile.STATE_CONNECTED && !b.getString("address").equals("")
                                && mActivityWR.get().getApplicationContext() != null) { //if the connection is established, remember the address

                            String address = b.getString("address");

                            Storage.setMacAddress(mActivityWR.get().getApplicationContext(), address);

                        }

                        break;
                    case 14: // auto reconnect status
                        Bundle bReconnect = (Bundle) msg.obj;
                        G.autoReconnectStatus = bReconnect.getBoolean("auto_reconnect");
                        break;
                    case 10: // heart rate
                        Bundle bHeartRate = (Bundle) msg.obj;
                        int bpm = bHeartRate.getInt("HEART_RATE", 0);

                        // The BPM is stored in G before any view is updated, so it is kept even
                        // when no chart is showing.
                        G.setHR(bpm);

                        // Fullscreen live takes priority. Otherwise the dashboard's embedded live
                        // view gets the value only while the home tab is selected.
                        if (mActivityWR.get().liveInFullscreen){
                            if (mActivityWR.get().liveFragmentInstance != null)
                                mActivityWR.get().liveFragmentInstance.heartRateReceived(bpm);
                            break;
                        }

                        if (mActivityWR.get().homeFragInstance.liveFragmentInstance == null ||
                                mActivityWR.get().bottomNav.getSelectedItemId() != R.id.menu_home)
                            break;

                        mActivityWR.get().homeFragInstance.liveFragmentInstance.heartRateReceived(bpm);
                        break;
                    case 9: // realtime signal
                        Bundle bRealtime = (Bundle) msg.obj;
                        data = bRealtime.getFloatArray("DATA");
                        int frameHR = bRealtime.getInt("hr", 0);

                        // Frames are dropped unless a ready-to-record command was sent or the
                        // service has reported that it is ready.
                        if (!mActivityWR.get().serviceIsWaiting4StableSignal)
                            return;

                        if (mActivityWR.get().liveInFullscreen){
                            if (mActivityWR.get().liveFragmentInstance != null) {
                                // checkAutoPlay runs before dataReceived for every frame, and
                                // dataReceived also gets codeInt.
                                mActivityWR.get().liveFragmentInstance.checkAutoPlay();

                                mActivityWR.get().liveFragmentInstance.dataReceived(data, frameHR, mActivityWR.get().codeInt);
                            }
                            break;
                        }

                        if (mActivityWR.get().homeFragInstance.liveFragmentInstance == null ||
                                mActivityWR.get().bottomNav.getSelectedItemId() != R.id.menu_home)
                            break;

                        mActivityWR.get().homeFragInstance.liveFragmentInstance.checkAutoPlay();
                        mActivityWR.get().homeFragInstance.liveFragmentInstance.dataReceived(data, frameHR, mActivityWR.get().codeInt);
                        break;

                    case 20: // poor signal
                        if (mActivityWR.get().homeFragInstance != null)
                            mActivityWR.get().homeFragInstance.poorSignalDetected();
                        break;
                    case 23: // pocket ready to record
                        Bundle bPKT_RDY_2RECORD = (Bundle) msg.obj;
                        boolean readyState = bPKT_RDY_2RECORD.getBoolean("readyToRecord");

                        // The service's readiness now decides whether realtime frames reach the
                        // chart.
                        mActivityWR.get().serviceIsWaiting4StableSignal = readyState;

                        break;
                    case 24: // pocket record remaining time
                        Bundle bwaitTime = (Bundle) msg.obj;
                        Long waitTime = null;
                        try {
                            // getLong gives 0 when the key is missing; the fragment receives null
                            // only if the read throws, for example when the bundle is null.
                            waitTime = bwaitTime.getLong("waitTDiff");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (mActivityWR.get().homeFragInstance != null)
                            mActivityWR.get().homeFragInstance.showWait4StableSignal(waitTime);
                        break;
                    case 18: // pocket recording finished
                        Bundle bFinished = (Bundle) msg.obj;
                        boolean showExport = bFinished.getBoolean("showExport");
                        // Reads homeFragInstance without a null check. It pauses recording, then
                        // downTimerOnFinish marks the pocket timer stopped and passes showExport
                        // to the dashboard if the dashboard is showing.
                        mActivityWR.get().homeFragInstance.doPauseRecording(false);
                        mActivityWR.get().downTimerOnFinish(showExport);

                        mActivityWR.get().serviceIsWaiting4StableSignal = false;
                        break;


                    case 31: // strip recording percentage
                        if (mActivityWR.get().homeFragInstance != null) {
                            Bundle bPercent = (Bundle) msg.obj;
                            float percentageOfRecording = bPercent.getFloat("percentOfRecording");
                            mActivityWR.get().homeFragInstance.updateRecordedPercentage(percentageOfRecording);
                        }
                        break;
                    case 21: // reopen the save dialog
                        Bundle bSaveDialog = (Bundle) msg.obj;

                        long lastRecTime = bSaveDialog.getLong("recTime");
                        // Reopens the save dialog for the given record time; a time of 0 would
                        // reuse the last one.
                        mActivityWR.get().openSaveGraphDialog(lastRecTime);
                        break;
                    case 22: // bluetooth status changed
                        if (mActivityWR.get().homeFragInstance != null &&
                                mActivityWR.get().bottomNav.getSelectedItemId() == R.id.menu_home)
                            mActivityWR.get().homeFragInstance.updateUIonBTstatusChanged();
                        break;
                    case 26: // cloud sync update
                        Bundle bSync = (Bundle) msg.obj;

                        // A missing key gives -1 rather than null. Only a null bundle leaves both
                        // fields null, which also skips the history updates below.
                        mActivityWR.get().lastSyncedTime = bSync == null ? null : bSync.getLong("lastSyncedTime", -1);
                        mActivityWR.get().lastUpdatedRecordDT = bSync == null ? null : bSync.getLong("lastUpdatedRecordDT", -1);

                        if (mActivityWR.get().settingFragmentInstance != null)
                            mActivityWR.get().settingFragmentInstance.setLastSyncTime();

                        if (mActivityWR.get().historyFragmentInstance != null && mActivityWR.get().lastUpdatedRecordDT != null){
                            mActivityWR.get().historyFragmentInstance.updateRecordSentStatus(mActivityWR.get().lastUpdatedRecordDT, true);
                        }

                        if (mActivityWR.get().pocketHistoryFragment != null && mActivityWR.get().lastUpdatedRecordDT != null)
                            mActivityWR.get().pocketHistoryFragment.updateStripRecordDetail(mActivityWR.get().lastUpdatedRecordDT);

                        break;

                    case 19: // reset pocket timer
                        if (mActivityWR.get().homeFragInstance != null &&
                                mActivityWR.get().bottomNav.getSelectedItemId() == R.id.menu_home)
                            mActivityWR.get().homeFragInstance.resetPocketTimer();
                        break;
                    case 25: // lost packets data
                        Bundle bAvg = (Bundle) msg.obj;
                        // Each value falls back to -1 when its key is missing, and all five are
                        // null when the message has no bundle.
                        Float lossRate = bAvg == null ? null : bAvg.getFloat("LossRateVal", -1f);
                        Float lossMin = bAvg == null ? null : bAvg.getFloat("lossMin", -1f);
                        Float lossAvg = bAvg == null ? null : bAvg.getFloat("lossAvg", -1f);
                        Float lossMax = bAvg == null ? null : bAvg.getFloat("lossMax", -1f);
                        Float lossTotal = bAvg == null ? null : bAvg.getFloat("lossTotal", -1f);

                        if (mActivityWR.get().homeFragInstance != null)
                            mActivityWR.get().homeFragInstance.updateLossRate(lossRate, lossMin, lossAvg, lossMax, lossTotal);
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
            } catch (Exception e) {
                // Any exception while dispatching, for example from a fragment that does not exist
                // yet, is printed and recorded, and the handler keeps serving later messages.
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Target we publish for clients to send messages to IncomingHandler.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler(this));

    /**
     * Callbacks for the bind started in doBindService; commands can be sent only after
     * onServiceConnected has run.
     */
    private final ServiceConnection newConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // This is called when the connection with the service has been
            // established; we communicate with the service through a Messenger.
            mService = new Messenger(service);
            mServiceConnected = true;
            try {
                // Registering with replyTo is what makes the service send its messages to
                // IncomingHandler.
                Message msg = Message.obtain(null, 1); // register client
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
                // In this case the service has crashed before we could even do anything with it
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            // A user ID that is not exactly 12 characters long, including an empty one, gets a
            // notification asking for it, and the initial configuration is not sent.
            if (Storage.getUserId(getApplicationContext()).equals("") || Storage.getUserId(getApplicationContext()).length() != 12) {
                Notification.showNotificationForPush(getApplicationContext(), null, Notification.NOTIF_ID.Main,
                        getString(R.string.notif_strartup_setID),
                        R.drawable.logo_zivatec, true);
            } else {
                //initial data i.e. gain level, quality factor, and noFilter configurations
                sendInitialMessage();
            }

            if (homeFragInstance != null)
                homeFragInstance.checkBluetoothStatus();

            // Polling starts here only if BLE is already connected; otherwise the GATT-connected
            // broadcast starts it.
            if (!timerHasStarted && G.mBLEState == BluetoothProfile.STATE_CONNECTED) {
                readDeviceInfoHandler.postDelayed(readDeviceInfoRunnable, deviceInfoTimeToStartDelayMs);
                timerHasStarted = true;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Resets the connection fields and stops polling, so no command goes through a dead
            // Messenger; the next bind restarts both.
            mService = null;
            mServiceConnected = false;
            timerHasStarted = false;
            readDeviceInfoHandler.removeCallbacks(readDeviceInfoRunnable);
        }

        @Override
        public void onBindingDied(ComponentName name) {
        }
    };


    /**
     * The value broadcasts store their value and return at once. The connect and disconnect
     * broadcasts fall through to the shared tail, which acknowledges the service, resets the
     * battery value and refreshes the dashboard.
     */
    final private BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (MessengerService.ACTION_TAG_PUSHED_VALUE.equals(action)) {
                String msg = intent.getStringExtra("TAG_EVENT_VALUE");
                if (homeFragInstance != null &&
                        bottomNav.getSelectedItemId() == R.id.menu_home &&
                        homeFragInstance.getContext() != null){
                    homeFragInstance.showTagEventCounter(msg);
                }
                return;
            } else if (MessengerService.ACTION_BATTERY_VALUE.equals(action)) {
                // The raw integer goes through Battery.batteryValue before it is stored; a missing
                // extra is read as 0.
                G.setBatteryValue(Battery.batteryValue(intent.getIntExtra("BATTERY_VALUE", 0)));
                if (homeFragInstance != null &&
                        bottomNav.getSelectedItemId() == R.id.menu_home &&
                        homeFragInstance.getContext() != null){
                    homeFragInstance.updateBattery();
                }
                return;
            } else if (MessengerService.ACTION_FIRMWARE_REV_VALUE.equals(action)) {
                String firmwareRev = intent.getStringExtra("FIRMWARE_VALUE");
                G.setFirmwareValue(firmwareRev);
                return;
            } else if (MessengerService.ACTION_FIRMWARE_CONFIG_VALUE.equals(action)) {
                byte[] firmwareRev = intent.getByteArrayExtra("FIRMWARE_CONFIG_VALUE");
                G.setFirmwareConfig(firmwareRev);
                return;
            }else if (MessengerService.ACTION_INTERNAL_MACADD_VALUE.equals(action)) {
                String macAddress = intent.getStringExtra("INTERNAL_MACADD_VALUE");
                G.setDeviceInternalMacAddressValue(macAddress);
                return;
            } else if (MessengerService.ACTION_PCB_VERSION_VALUE.equals(action)) {
                String pcb = intent.getStringExtra("PCB_VERSION_VALUE");

                // The string is converted and stored in LibConfig, and G keeps the value read back
                // from LibConfig, so the two agree.
                LibConfig.PCB_VERSION_TYPES tmpPCB = LibConfig.convertPCBstrToType(pcb);
                LibConfig.setPCBVersion(tmpPCB);
                G.setHardwareValue(LibConfig.getPCBVersion());

                // Only the chart currently receiving data has its configuration reset: the
                // fullscreen one, or the dashboard's while the home tab is selected.
                if (liveInFullscreen){
                    if (liveFragmentInstance != null &&
                            liveFragmentInstance.getContext() != null){
                        liveFragmentInstance.resetChartConfig();
                    }
                }else {
                    if (homeFragInstance != null &&
                            homeFragInstance.getContext() != null &&
                            bottomNav.getSelectedItemId() == R.id.menu_home) {
                        homeFragInstance.liveFragmentInstance.resetChartConfig();
                    }
                }
                return;
            } else if (MessengerService.ACTION_GATT_DISCONNECTED.equals(action)) {
                Storage.setIsNus(context, false);
                G.mBLEState = BluetoothProfile.STATE_DISCONNECTED;

                // Device info is cleared so that the polling after the next connection asks for
                // all three values again.
                G.setFirmwareValue("");
                G.setHardwareValue(null);
                G.setFirmwareConfig(null);
                G.setDeviceInternalMacAddressValue("");
                timerHasStarted = false;
                readDeviceInfoHandler.removeCallbacks(readDeviceInfoRunnable); // the next connection starts it anew
                // On pocket devices a lost link calls the dashboard's doPauseRecording with true.
                if (homeFragInstance != null && LibConfig.DeviceIsPocket()) homeFragInstance.doPauseRecording(true);
            } else if (MessengerService.ACTION_GATT_CONNECTED.equals(action)) {
                G.mBLEState = BluetoothProfile.STATE_CONNECTED;
                if (!timerHasStarted) {
                    readDeviceInfoHandler.postDelayed(readDeviceInfoRunnable, deviceInfoTimeToStartDelayMs);
                    timerHasStarted = true;
                }
            }
            // Of the registered actions, only connect and disconnect get here, because the others
            // return above.
            sendAckToService();

            // The battery value is reset on every connection change, and the dashboard then
            // redraws both the connection state and the battery.
            G.setBatteryValue(Battery.batteryValue(-1));

            if (homeFragInstance != null &&
                    bottomNav.getSelectedItemId() == R.id.menu_home &&
                    homeFragInstance.getContext() != null){
                homeFragInstance.connectionStateChanged();

                //reset battery value
                homeFragInstance.updateBattery();
            }
        }
    };

    /**
     * Skipped while unbound; a failed send is recorded and otherwise ignored.
     */
    private void sendAckToService(){
        if (!mServiceConnected) return;

        Message msg = null;
        try {
            msg = Message.obtain(null, 13); // activity received
            mService.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Lists the eight actions gattUpdateReceiver handles; an action added there must also be added
     * here, or it is never delivered.
     */
    private static IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MessengerService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(MessengerService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(MessengerService.ACTION_BATTERY_VALUE);
        intentFilter.addAction(MessengerService.ACTION_FIRMWARE_REV_VALUE);
        intentFilter.addAction(MessengerService.ACTION_FIRMWARE_CONFIG_VALUE);
        intentFilter.addAction(MessengerService.ACTION_PCB_VERSION_VALUE);
        intentFilter.addAction(MessengerService.ACTION_INTERNAL_MACADD_VALUE);
        intentFilter.addAction(MessengerService.ACTION_TAG_PUSHED_VALUE);

        return intentFilter;
    }

    //pocket Timer
    CountDownTimer downTimerPocket;

    @SuppressLint("DefaultLocale")
    @Override
    public void initPocketTimer() {
        if (downTimerPocket == null) {
            // A 40-second countdown with 1-second ticks, so about 40 onTick calls. onFinish does
            // nothing here; the end of a recording is handled when the service sends message 18.
            downTimerPocket = new CountDownTimer(40000L, 1000) {
                public void onTick(long millisUntilFinished) { downTimerOnTick(millisUntilFinished); }
                public void onFinish() {  }
            };
        }
        // Cancelling keeps the timer stopped until startPocketTimer calls start, which runs the
        // full 40 seconds again.
        downTimerPocket.cancel();   // reset timer
    }

    /**
     * True only from the first tick after startPocketTimer until stopPocketTimer or the finish
     * message; hasSignalForDraw reads it.
     */
    boolean pocketTimerIsRunning = false;
    /**
     * Gate for realtime frames in IncomingHandler: set by the ready command and by the service's
     * ready reply, and cleared on stop and on finish.
     */
    public boolean serviceIsWaiting4StableSignal = false;

    private void downTimerOnFinish(boolean exportPDF) {
        pocketTimerIsRunning = false;
        // While fullscreen live is shown, the dashboard is not told the timer has finished.
        if (liveInFullscreen) return;

        if (homeFragInstance != null &&
                homeFragInstance.getContext() != null &&
                bottomNav.getSelectedItemId() == R.id.menu_home) {
            homeFragInstance.pocketTimerOnFinish(exportPDF);
        }
    }

    private void downTimerOnTick(long millisUntilFinished) {
        pocketTimerIsRunning = true;
        if (liveInFullscreen) return;

        if (homeFragInstance != null &&
                homeFragInstance.getContext() != null &&
                bottomNav.getSelectedItemId() == R.id.menu_home) {
            homeFragInstance.pocketTimerOnTicked(millisUntilFinished);
        }
    }

    @Override
    public void startPocketTimer() {
        initPocketTimer();
        if (downTimerPocket != null) downTimerPocket.start();
        // Set to false here; the first tick delivered sets it to true.
        pocketTimerIsRunning = false;
    }

    @Override
    public void stopPocketTimer() {
        if (downTimerPocket != null) downTimerPocket.cancel();
        pocketTimerIsRunning = false;
    }

    public boolean hasSignalForDraw() {
        // For non-pocket devices a connection is enough, while pocket devices also need the
        // countdown to be ticking. For example, a connected pocket device with a stopped timer
        // gives false.
        return isServiceConnected_bleConnected() &&
                (!LibConfig.DeviceIsPocket() || LibConfig.DeviceIsPocket() && pocketTimerIsRunning);
    }

    /**
     * The last export task; exportToFile checks its status so that only one export runs at a time.
     */
    AsyncTask<ExportECGParams, Integer, Integer> exporterTask;
    public void openSaveGraphDialog(long lastRecTime) {
        // Nothing happens without storage permission; permissions() raises the request itself.
        if (!permissions()) return;

        if (lastRecTime != 0)//pass 0 to use last lrecTime
            this.lastRecTime = lastRecTime;

        final Dialog dlg = new Dialog(this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.dialog_note);
        WindowManager.LayoutParams dialogParams = dlg.getWindow().getAttributes();// change some of the dialog's attributes values
        dialogParams.windowAnimations = R.style.DialogAnimation; // add the dialog animation to the dialog
        dlg.getWindow().setAttributes(dialogParams);

        TextView titleNote = dlg.findViewById(R.id.titleNote);
        titleNote.setText(LibConfig.getBuildForLab()? R.string.addNameVal : R.string.addNoteVal);

        final EditText inputNote = dlg.findViewById(R.id.inputNote);
        // Lab builds start with an empty name; other builds suggest EKG_ followed by the record
        // time as formatted by the library.
        String auto_NAME = LibConfig.getBuildForLab()? "" : "EKG_"+ com.kc.heartlogic.Utils.UtcInstantToDateString(this.lastRecTime, "");
        inputNote.setText(auto_NAME);
        inputNote.selectAll();

        final TextView doneBtn = dlg.findViewById(R.id.doneBtn);
        doneBtn.setText(R.string.saveVal);
        final String finalAuto_NAME = auto_NAME;
        inputNote.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                //If the keyEvent is a key-down event on the "enter" button
                if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER))
                {
                    // Enter acts as Save, and returning true consumes the key.
                    doneBtn.callOnClick();
                    return true;
                }
                return false;
            }
        });

        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String note = inputNote.getText().toString().trim();
                // A blank entry falls back to the suggested name.
                if (note.trim().length() == 0) note= finalAuto_NAME;
                // The note is written into the stored strip first, and the export then re-reads
                // the databases, so the PDF gets the new note; after that the dashboard's graph is
                // reset for redrawing.
                setNoteInRecordedStrip(view.getContext(), MainActivity.this.lastRecTime, note);
                exportToFile(note, MainActivity.this.lastRecTime, true, true);

                if (homeFragInstance != null &&
                        homeFragInstance.liveFragmentInstance != null) {
                    homeFragInstance.liveFragmentInstance.doResetGraphForRedrawing();
                }

                dlg.dismiss();
            }
        });

        dlg.show();
    }

    // raw resources used for static test reports
    boolean genStaticReport = false;
    int staticReportCounter = -1;
    int[] staticData = new int[0];

    boolean showLossyDataReport = false;


    /**
     * Returns false when storage permission is missing, and also after starting or skipping the
     * export; it returns true only when no recorded signal exists for the given time.
     */
    public boolean exportToFile(String note, long lastRecTime, boolean showQRcode, boolean openPrintPage){
        if (!permissions()) return false;

        // Loads the strip stored at lastRecTime; a missing row or an empty signal shows a toast
        // and stops.
        DBModel packet = MainDatabase.getModelBaseTime(lastRecTime, G.context);

        if (packet == null || packet.getEcgSignal() == null || packet.getEcgSignal().length == 0) {
            Toast.makeText(G.context, getString(R.string.dataNotFoundForExport), Toast.LENGTH_SHORT).show();
            return true;
        }

        HRModel hrrow = HRDatabase.getByTime(packet.getTime(), MainActivity.context);
        String submittedNote = "";
        if (hrrow != null && hrrow.getNote() != null && hrrow.getNote().length() > 0) {
            submittedNote = hrrow.getNote();
        }

        DBModel packetNote = MainDatabase.getModelBaseTime(packet.getTime(), MainActivity.context);
        String autoGeneratedNote = "";
        if (packetNote != null && packetNote.getNote() != null && packetNote.getNote().length() > 0) {
            autoGeneratedNote = packetNote.getNote();
        }

        // Combines the user's note with the note stored in the strip. Equal notes appear once, so
        // walk and walk give walk, while walk and an empty note give walk followed by a space.
        String finalNoteForPDF = (submittedNote.equals(autoGeneratedNote) ? submittedNote : submittedNote + " " + autoGeneratedNote) ;

        String mode = hrrow != null ? UtilityFunctions.getActivityStr(MainActivity.context, hrrow.getMode()) : "";
        String alarm = hrrow != null ? UtilityFunctions.getSymptomStr(MainActivity.context, hrrow.getAlarm()) : "";
        ArrayList stripTagIndexes = packetNote != null ? packetNote.getTagIndexes() : null;
        PacketDeviceInfoModel deviceInfoRow = PacketDeviceInfoDatabase.getByTime(MainActivity.context, packet.getTime());
        String deviceMacAdd = deviceInfoRow != null ? deviceInfoRow.getDeviceMacAddress() : "";
        String deviceFwVersion = deviceInfoRow != null ? deviceInfoRow.getDeviceFirmwareVersion() : "";
        String appVersion = deviceInfoRow != null ? deviceInfoRow.getAppVersion() : "";
        // Without a device-info row for the strip, the MAC, firmware and app version are empty and
        // the PCB type defaults to PCB_8.
        LibConfig.PCB_VERSION_TYPES strPCBVersion = deviceInfoRow != null ? deviceInfoRow.getDevicePCBVersion() : LibConfig.PCB_VERSION_TYPES.PCB_8;

        // Stored bytes are turned into integer samples using the saved auth array, then copied, so
        // that packetdata can be patched while ecgdata keeps the unpatched samples.
        int[] ecgdata = ArrayUtils.toPrimitive(HeartRateSensor
                .getArrayList(packet.getEcgSignal(), 0, packet.getEcgSignal().length,
                        Storage.getAuthArray(G.context)).toArray(new Integer[0]));

        int[] packetdata = new int[ecgdata.length];
        System.arraycopy(ecgdata, 0, packetdata, 0, ecgdata.length);

        // fill fake-packet samples from their real neighbours
        if(HeartRateSensor.checkSampleIsInFakePacket(packetdata, 0, 1)) {
            // If the first sample is fake it has no left neighbour, so the walk goes right to left
            // copying from the next sample: fake, fake, 5, 7 becomes 5, 5, 5, 7. Otherwise the
            // walk goes left to right copying from the previous sample.
            for(int i = ecgdata.length-2; i >= 0; i--) {
                if(HeartRateSensor.checkSampleIsInFakePacket(packetdata, i, 1)) packetdata[i] = packetdata[i+1];
            }
        }
        else {
            for(int i = 1; i < ecgdata.length; i++) {
                if (HeartRateSensor.checkSampleIsInFakePacket(packetdata, i, 1))
                    packetdata[i] = packetdata[i - 1];
            }
        }

        float exportAmount = LibConfig.DeviceIsPocket()? 0.8f : 1f;
        int sampleCount = ecgdata.length;
        int realCountInPDF = Math.round(exportAmount  * sampleCount);
        int[] realSamples2PDF = ArrayUtils.subarray(packetdata, sampleCount-realCountInPDF, sampleCount);

        // With the baseline option on, packetdata is replaced by its median-processed copy, and
        // the conversion below reads that copy instead of ecgdata.
        if(Config.BASELINE_ON_FOR_HISTORY) {
            int[] median = new int[sampleCount];
            median = new Preprocess().median(packetdata, sampleCount);
            packetdata = median; // OK
        }

        float hr = packet.getHR();
        float scale = packet.getScale();
        // The gain code is derived from the stored scale, and its power of two is passed on, so
        // code 3 gives 8.
        byte gainCode = UtilityFunctions.getGainAppLevel(scale);
        // The stored reporting gain is in tenths: 10 gives 1.0 and 5 gives 0.5.
        float reportGain = (float) Storage.getReportingGain(G.context) / 10;
        float gainRawValue = UtilityFunctions.getGainRawValue((int) Math.pow(2, gainCode));
        // A battery reading below the coin-cell minimum is replaced by the coin-cell maximum
        // before it scales the ADC values.
        float batteryActual = (float) packet.getBattery() < Battery.CoinCellMinVoltage ? Battery.CoinCellMaxVoltage : packet.getBattery();
        float batteryMultiplier = batteryActual / (float) GraphConfig.FULL_BITS_ECG_SAMPLE;

        // Offset added later to each millivolt value: 1 when PCBVerIsInUsed and packets use two
        // bytes per sample, and 1.5 otherwise.
        float shiftAmount = LibConfig.PCBVerIsInUsed() && (Config.SAMPLE_BYTE_COUNT_IN_DB_PACKET == 2) ? 1 : 1.5f;
        List<Float> mvs = new ArrayList<>();
        boolean startOfPatch = false;
        // walk backwards; fake samples after the last real one are dropped
        for (int i = ecgdata.length - 1; i >= 0 ; i-- ) {
            // Real samples are converted to millivolts and prepended, so the original order is
            // kept. Fake samples become the marker 40 only after a real sample has been met from
            // the end, so fake samples at the end of the strip are dropped: fake, real, fake, fake
            // gives 40 followed by one millivolt value.
            if(HeartRateSensor.checkSampleIsInFakePacket(ecgdata, i, 1)) {
                if (startOfPatch)
                    mvs.add(0, 40f);
            }
            else {
                startOfPatch = true;
                float mvsshort = com.kc.heartlogic.Utils.convertADC2MV(Config.BASELINE_ON_FOR_HISTORY ? packetdata[i] : ecgdata[i], batteryMultiplier, gainRawValue, reportGain, strPCBVersion);
                mvs.add(0, mvsshort);
            }
        }

        Float[] finalRealMvs;
        if (genStaticReport) {
            staticReportCounter++;
            InputStream inputStream = getResources().openRawResource(staticData[staticReportCounter]);
            List rows = new CSVFile(inputStream).read();
            List<Float> staticMvs = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                for (int j = 0; j < ((String[]) rows.get(i)).length; j++) {
                    try {
                        String cell = ((String[]) rows.get(i))[j].trim();
                        if (cell != null && cell.length() > 0)
                            staticMvs.add(Float.valueOf(cell));
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
            finalRealMvs = staticMvs.toArray(new Float[0]);
        } else {
            finalRealMvs = mvs.toArray(new Float[0]);
        }

        // Every value except the 40 marker gets the shift, so 0.3 becomes 1.3 with a shift of 1,
        // while markers stay at 40.
        for (int i = 0; i < finalRealMvs.length; i++) {
            if(finalRealMvs[i] != 40) {
                finalRealMvs[i] = finalRealMvs[i] + shiftAmount;
            }
        }


        // R-peak detection runs on the shifted millivolts with 200, the same value the filters
        // below receive, and its heart rate replaces the one stored with the strip.
        PanTompkins pt = new PanTompkins(200);
        ResultInfo resultInfo = pt.runOnMVsamples(finalRealMvs);
        hr = resultInfo.hr;
        int[] rPeaks = new int[resultInfo.rPeaks.size()];
        // A flag array as long as the signal, holding 1 at each R-peak index; peaks at 120 and 310
        // set only those two entries.
        int[] rPeaksFlag = new int[finalRealMvs.length];
        for (int i = 0; i < resultInfo.rPeaks.size(); i++) {
            rPeaksFlag[resultInfo.rPeaks.get(i)] = 1;
            rPeaks[i] = resultInfo.rPeaks.get(i);
        }

        int[] locs_out = new int[resultInfo.locs_out.size()];
        for (int i = 0 ; i< resultInfo.locs_out.size(); i++){
            locs_out[i] = resultInfo.locs_out.get(i);
        }

        double[] sigL = new double[resultInfo.sigL_ss.size()];
        for (int i = 0 ; i< resultInfo.sigL_ss.size(); i++) {
            sigL[i] = resultInfo.sigL_ss.get(i).doubleValue();
        }

        double[] noiseL = new double[resultInfo.noiseL_ss.size()];
        for (int i = 0 ; i< resultInfo.noiseL_ss.size(); i++) {
            noiseL[i] = resultInfo.noiseL_ss.get(i).doubleValue();
        }

        double[] thrs = new double[resultInfo.thrs_ss.size()];
        for (int i = 0 ; i< resultInfo.thrs_ss.size(); i++) {
            thrs[i] = resultInfo.thrs_ss.get(i).doubleValue();
        }

        //in calculation, use original signal
        Float[] filtered0 = new AdaptiveMedianFilter<Float>().apply(finalRealMvs, 200, rPeaks, 1.0f);

        //median filtered or original signal
        Float[] filtered = Storage.getMedianFilterEnabled(G.context) ? filtered0.clone() : finalRealMvs.clone();

        //filter moving average
        if (Storage.getFilterMovingAvgEnabled(G.context) &&
                Storage.getFilterMovingAvgType(G.context) != Smoother.SMOOTH_TYPE.NONE)
            filtered = new Smoother(MainActivity.context, 0, filtered.length)
                    .Run(filtered, 200, scale, Storage.getFilterMovingAvgType(G.context));

        // The PDF signal is the median-filtered copy when that option is on, or else the shifted
        // millivolts. The moving average is applied next when it is enabled with a type other than
        // NONE, and inversion last when it is enabled.
        if (Storage.getInvertSignalEnabled(G.context))
            filtered = Invert.Run(filtered);

        // we use another smoother. when user selects none in wave-filter, but do selects smoother
        if (!Storage.getMedianFilterEnabled(G.context) &&
                Storage.getFilterMovingAvgEnabled(G.context)) {
            if(genStaticReport) {
                // log smoother input
                String fileName = "ecgStrip_" + getResources().getResourceEntryName(staticData[staticReportCounter]) + "_InputOf_" + Storage.getFilterMovingAvgType(G.context).toString();
                DataLogger.dumpToFile(G.context, fileName, ArrayListHelper.ArrayToColumnBasedString(finalRealMvs), false);
            }
            // finalRealMvs is smoothed separately here and inverted below; it becomes the export
            // signal only if filtered turns out empty.
            final Float[] strmDataByUserSelectedFilter = new Smoother(MainActivity.context, 0, finalRealMvs.length)
                    .Run(finalRealMvs, 200, scale, Storage.getFilterMovingAvgType(G.context));

            if(genStaticReport) {
                // log smoother output
                String fileName = "ecgStrip_" + getResources().getResourceEntryName(staticData[staticReportCounter]) + "_ResultOf_" + Storage.getFilterMovingAvgType(G.context).toString();
                DataLogger.dumpToFile(G.context, fileName, ArrayListHelper.ArrayToColumnBasedString(strmDataByUserSelectedFilter), false);
            }
            finalRealMvs = strmDataByUserSelectedFilter;
        }

        if (Storage.getInvertSignalEnabled(G.context))
            finalRealMvs = Invert.Run(finalRealMvs);


        final ArrayList<Float[]> signalData = new ArrayList<>();
        // filtered is preferred, and finalRealMvs is sent only when filtered is null or empty.
        if (filtered != null && filtered.length > 0) signalData.add(filtered);
        else if (signalData.size() == 0) signalData.add(finalRealMvs);


        // While the previous task is still pending or running, a toast is shown and this export is
        // dropped rather than queued.
        if (exporterTask != null && exporterTask.getStatus() != AsyncTask.Status.FINISHED) {
            Toast.makeText(G.context, getString(R.string.isProcessing), Toast.LENGTH_SHORT).show();
        } else {
            if (genStaticReport) {
                String repoetName = getResources().getResourceEntryName(staticData[staticReportCounter]);

                String reportName = getStaticPName(repoetName);
                String reportDate = getStaticPDateName(repoetName);

                int staticHR = getPHR(repoetName);
                exporterTask = new ExportECG(context, Config.getExportFolderPath(context), repoetName, reportName, reportDate
                        , packet.getTime(), staticHR, finalNoteForPDF, mode, alarm, stripTagIndexes, "", "", "2.6.44R",
                        LibConfig.PCB_VERSION_TYPES.PCB_8_ed,
                        reportGain, Storage.getReportingSpeed(G.context), showQRcode, openPrintPage, rPeaksFlag,locs_out);

            } else {
                // The PDF gets the strip time, the detected heart rate cut to an int, the combined
                // note, the activity and symptom text, the tag indexes, the device info, the
                // reporting gain and speed, and the R-peak flags and locations.
                exporterTask = new ExportECG(context, Config.getExportFolderPath(context), note, "", ""
                        , packet.getTime(), (int) hr, finalNoteForPDF, mode, alarm, stripTagIndexes, deviceMacAdd, deviceFwVersion, appVersion, strPCBVersion,
                        reportGain, Storage.getReportingSpeed(G.context), showQRcode, openPrintPage, rPeaksFlag,locs_out);
            }

            // Runs in the background, with the signal list passed to the task as its parameter.
            exporterTask.execute(new ExportECGParams(signalData));
        }

        return false;
    }


    @Override
    public void manageEx(LibExHandlerData data){
        // Library exception callback: a real exception is recorded as it is. When there is only a
        // message, it is wrapped in CustomException with the current thread's stack, so the report
        // shows where it was raised. Null data or an empty message is ignored.
        if (data != null) {
            if (data.reportableEx != null) {
                data.reportableEx.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(data.reportableEx);
            }
            else if (!TextUtils.isEmpty(data.reportableExAdditionalMessage)) {
                try {
                    CustomException ex = new CustomException(data.reportableExAdditionalMessage);
                    ex.setStackTrace(Thread.currentThread().getStackTrace());
                    FirebaseCrashlytics.getInstance().recordException(ex);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    }

    // deletes exported jpg/pdf files, keeping the "log" folder
    private boolean deleteTempFiles(File file) {
        try {
            // Recurses into subfolders except any named log and deletes only .jpg and .pdf files.
            // The final delete removes the folder only if it ended up empty, because a folder that
            // still has contents is not deleted. Errors are recorded and return false.
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files != null) {
                    for (File child : files) {
                        if (child.isDirectory() && !child.getName().equals("log"))
                            deleteTempFiles(child);
                        else if (isJPGorPDF(child))
                            child.delete();
                    }
                }
            }
            return file.delete();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }
    }

    boolean isJPGorPDF(File file) {
        // The extension is everything from the last dot in the full path, compared without regard
        // to case: photo.PDF matches, photo.pdf.bak does not.
        String extension = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("."));
        return extension.toLowerCase().equals(".jpg") || extension.toLowerCase().equals(".pdf");
    }

    String getStaticPName(String repoetName){
        return repoetName;
    }

    String getStaticPDateName(String repoetName){
        return "2023-10-05 10:50:00";
    }

    int getPHR(String pFileName) {
        return 0;
    }

    int cnt = -1;


    /**
     * True only for exactly 11 digits beginning with 09; longer or shorter strings, or any other
     * characters, are rejected.
     */
    public static boolean isMatchWithPhoneNumber(String str) {
        String pattern = "^09\\d{9}$";
        Pattern regex = Pattern.compile(pattern);
        return regex.matcher(str).matches();
    }


    public void setPacketIdDlg(View v) {

        // Shown at most once per activity instance because of the static flag, and never while an
        // earlier copy is still open.
        if (dialogPacketID != null && dialogPacketID.isShowing())
            return;
        else if (setPIDwarningShown) return;
        else setPIDwarningShown = true;

        dialogPacketID = new Dialog(v.getContext());

        dialogPacketID.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogPacketID.setContentView(R.layout.dialog_packetid);

        WindowManager.LayoutParams dialogParams = dialogPacketID.getWindow().getAttributes();// change some of the dialog's attributes values
        dialogParams.windowAnimations = R.style.DialogAnimation; // add the dialog animation to the dialog
        dialogPacketID.getWindow().setAttributes(dialogParams);


        final EditText inputId = dialogPacketID.findViewById(R.id.input);
        final TextView btnDone = dialogPacketID.findViewById(R.id.btnDone);
        final TextView btnDoLater = dialogPacketID.findViewById(R.id.btnDoLater);

        inputId.setHint(getString(R.string.hint_PacketID));
        inputId.setText(Storage.getUserId(context));

        Utils.setPacketIDEditTextFilter(inputId);

        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without the static activity reference the ID cannot be saved, so a toast with an
                // error code is shown and the dialog stays open.
                if (context == null){
                    Toast.makeText(getApplicationContext(), getString(R.string.Unable2SavePacketID) + getString(R.string.errorCode) + ": 20", Toast.LENGTH_LONG).show();
                    return;
                }

                try {
                    String pIdInputed = inputId.getText().toString();
                    // Only a 12-character ID is saved and then pushed with writeNote, which sends
                    // it only while BLE is connected; any other length shows a toast. The dialog
                    // closes in both cases.
                    if (pIdInputed.length() != 12)
                        Toast.makeText(context, R.string.incorrectPID, Toast.LENGTH_LONG).show();
                    else{
                        Storage.setUserId(context, pIdInputed);
                        writeNote();
                    }
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Toast.makeText(getApplicationContext(), getString(R.string.Unable2SavePacketID) + getString(R.string.errorCode) + ": 21", Toast.LENGTH_LONG).show();

                }

                dialogPacketID.dismiss();
            }
        });

        // Do-later only closes the dialog; the static flag keeps it from showing again in this
        // instance.
        btnDoLater.setOnClickListener(view -> dialogPacketID.dismiss());


        dialogPacketID.show();
    }

    /**
     * Kept as a field so that a second call can tell whether the dialog is already on screen.
     */
    Dialog dialogPacketID;

    public  void setNoteInRecordedStrip(Context context, long recordTime, String note) {

        // Rewrites the stored strip with the new note. The packet bytes are rebuilt from the
        // existing signal, mode, alarm, scale, battery, HR and tags, plus the device info recorded
        // for that time, and saved over the same row ID.
        DBModel packet = MainDatabase.getModelBaseTime(recordTime, context);

        if (packet == null || packet.getEcgSignal() == null || packet.getEcgSignal().length == 0)
            return;

        PacketDeviceInfoModel deviceInfoRow = PacketDeviceInfoDatabase.getByTime(context, recordTime);
        String deviceMacAdd = deviceInfoRow != null ? deviceInfoRow.getDeviceMacAddress() : "";
        String deviceFwVersion = deviceInfoRow != null ? deviceInfoRow.getDeviceFirmwareVersion() : "";
        String appVersion = deviceInfoRow != null ? deviceInfoRow.getAppVersion() : "";
        LibConfig.PCB_VERSION_TYPES strPCBVersion = deviceInfoRow != null ? deviceInfoRow.getDevicePCBVersion() : LibConfig.PCB_VERSION_TYPES.PCB_8;

        byte[] signalData = new PacketFunctions(packet.getEcgSignal(), true, note, packet.getMode(), packet.getAlarm(), packet.getScale(), packet.getBattery(), packet.getHR(), Storage.getUserId(context), packet.getTime()
        , packet.getTagIndexes(), packet.getSampleByteCount(), strPCBVersion, deviceMacAdd, deviceFwVersion).makePacketFromData(context, packet.getTime(), packet.getEcgSignal(), packet.getTagIndexes(), true);

        MainDatabase.updateRowPacket(new RowPacketModel(packet.getID(), packet.getTime(), signalData, false), context);

        // The heart-rate table gets the note too; when no row exists for that time, one built from
        // the strip is inserted.
        HRModel hrrow = HRDatabase.getByTime(recordTime, context);
        if (hrrow == null)
            HRDatabase.addRowPacket(new HRModel(packet.getMode(), packet.getAlarm(), packet.getTime(), note, packet.getHR(), packet.getScale(), packet.getBattery()), context);
        else {
            hrrow.setNote(note);
            HRDatabase.updateRowPacket(hrrow, context);
        }

        //call sync man broadcast if network is available
        broadcastToSyncMan(context);
    }
    // end region

    public void broadcastToSyncMan(Context context) {

        // A null context falls back to G.context.
        if (context == null)
            context = G.context;

        // With a network, the upload notification is shown and a broadcast asks the sync code to
        // run; without one, only a notification that the network is unavailable appears.
        if (NetUtil.isNetworkConnected(context)) {
            Notification.showNotificationForPush(context, new Intent(context, MainActivity.class), Notification.NOTIF_ID.UploadToServer, getString(R.string.notif_cloud_connect),
                    R.drawable.cloud_connect, false);


            Intent syncIntent = new Intent(MessengerService.ACTION_MANULAY_CONNECTIVITY_ACTION);
            context.sendBroadcast(syncIntent);
        } else
            Notification.showNotificationForPush(context, new Intent(context, MainActivity.class), Notification.NOTIF_ID.UploadToServer, getString(R.string.notif_unavailable_network),
                    R.drawable.cloud_disconnect, false);
    }
    //endregion
}
