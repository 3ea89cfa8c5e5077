/*
 * Implements the settings screen of the host activity. It loads saved settings from Storage and
 * the in-memory G state into switches and labels, and builds a device-info block. It shows or
 * hides rows depending on LibConfig.DeviceIsPocket(). Click handlers write changes back to Storage
 * or Config, send BLE commands through MainActivity, and call the host's writeNote callback after
 * some changes. The host must implement writeNoteService, BLEListener and profileListener and be a
 * MainActivity; these are bound in onAttach and cleared in onDetach. ResendTask walks the recorded
 * timestamps on a background thread, rebuilds and re-flags packets, and then asks MainActivity to
 * start a sync.
 */
package com.dallatec.ecgproject.fragments;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.dallatec.ecgproject.G;
import com.dallatec.ecgproject.R;
import com.dallatec.ecgproject.Storage;
import com.dallatec.ecgproject.activities.MainActivity;
import com.kc.heartlogic.ArrayListHelper;
import com.dallatec.ecgproject.utility.BLEListener;
import com.dallatec.ecgproject.utility.Config;
import com.dallatec.ecgproject.utility.UtilityFunctions;
import com.dallatec.ecgproject.utility.Utils;
import com.kc.heartlogic.LibConfig;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import com.dallatec.ecgproject.services.Constants;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import android.os.AsyncTask;
import android.util.Log;
import com.dallatec.ecgproject.models.DBModel;
import com.dallatec.ecgproject.models.HRModel;
import com.dallatec.ecgproject.models.PacketDeviceInfoModel;
import com.dallatec.ecgproject.models.RowPacketModel;
import com.dallatec.ecgproject.utility.CSVFile;
import com.dallatec.ecgproject.utility.DataLogger;
import com.dallatec.ecgproject.utility.HRDatabase;
import com.dallatec.ecgproject.utility.HeartRateSensor;
import com.dallatec.ecgproject.utility.MainDatabase;
import com.dallatec.ecgproject.utility.PacketDeviceInfoDatabase;
import com.dallatec.ecgproject.utility.PacketFunctions;
import com.kc.heartlogic.dsp.Smoother;
import java.io.InputStream;
import java.util.Date;

/**
 * Several handlers and setLastSyncTime cast getActivity() to MainActivity, so the fragment only
 * works inside that activity.
 */
public class SettingFragment extends Fragment {

    private static final String TAG = SettingFragment.class.getSimpleName();

    /**
     * Picker choices in mm/s. The picker is positioned by looking up the stored integer's text in
     * this array, and the chosen entry is parsed back to an int when saved.
     */
    public static final String[] reportingSpeeds = {"25", "50"};
    /**
     * Picker choices in mm/mV, used by reportingGainPickerDialog the same way the speeds array is
     * used for the speed picker.
     */
    public static final String[] reportingGains = {"5", "10", "20"};
    /**
     * Set to true by the spinner's first onItemSelected call, which fires after the adapter and
     * initial selection are applied. That first call is swallowed so opening the screen does not
     * change the locale and kill the process.
     */
    boolean isSpinnerDataLoaded = false;
    /**
     * Created on the thread that builds the fragment. It is used to close the waiting dialog after
     * a delay on that same thread.
     */
    Handler handler = new Handler();

    String[] s;

    /**
     * Set in onAttach and nulled in onDetach. Handlers check it for null, so a click arriving
     * after detach skips the host notification.
     */
    private writeNoteService noteCallback;
    /**
     * Used only to stop BLE when the paired device is forgotten, and checked for null before that
     * call.
     */
    private BLEListener BLECallback;
    /**
     * Asked to show the profile screen when either the profile text or the profile card is tapped.
     */
    private profileListener profileCallback;

    Spinner spinnerLang;
    TextView clearCache, faq, contactUs, tvCopyright, tvCompanyWebAddress, tvCompanyEmail, tvCompanyPhone, setId, tvPacketIdValue, tvLastSyncTime;
    RelativeLayout packetIdLayout, scaleLayout, reportingSpeedLayout, reportingGainLayout, filterMovingAvgLayout, invertSignalLayout, medianFilterLayout, notificationLayout, nonEcgTestLayout, waveletTestLayout,
            baselineLayout, fwLayout, agcLayout;
    TextView scaleValue;
    TextView reportingSpeedValue;
    TextView reportingGainValue;
    TextView movingAvgValue;
    /**
     * Raw resource ids that testWavelet reads one by one as CSV files of sample values.
     */
    int [] staticData = new int []{};
    SwitchCompat switchFilterMovingAvg, switchInvertSignal, switchMedianFilter;
    Button btnAGCOn, btnAGCOff;
    TextView profileText;
    CardView profileCardview;
    TextView authenticationText;

    SwitchCompat notificationSwitch, baselineSwitch;
    TextView btnPocketNonEcgTest, btnPocketWaveletTest;


    /**
     * Host hook called after a setting the host needs to record changes: the moving-average
     * filter, median filter, notification switch and a confirmed packet ID.
     */
    public interface writeNoteService {
        void writeNote();
    }

    /**
     * Host hook that switches to the profile screen.
     */
    public interface profileListener{
        void showProfileFragment();
    }

    /**
     * Takes no arguments; all state is loaded from Storage and G when the view is created.
     */
    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_setting, container, false);

        // initView must run before initOnClicks, because the click wiring reads the view fields
        // that initView assigns.
        initView(view);
        initOnClicks(view);
        return view;
    }

    /**
     * Binds every view field, fills them from Storage, Config and G, builds the device-info text,
     * and sets the visibility of each row. The rows hidden here still receive listeners in
     * initOnClicks but cannot be tapped while gone.
     */
    private void initView(View view) {

        clearCache = view.findViewById(R.id.clearCache);
        faq = view.findViewById(R.id.FAQ);
        contactUs = view.findViewById(R.id.contactUs);

        tvCopyright = view.findViewById(R.id.tvCopyright);
        tvCompanyWebAddress = view.findViewById(R.id.tvCompanyWebAddress);
        tvCompanyEmail = view.findViewById(R.id.tvCompanyEmail);
        tvCompanyPhone = view.findViewById(R.id.tvCompanyPhone);
        spinnerLang = view.findViewById(R.id.langValue);
        setId = view.findViewById(R.id.set_id);
        tvPacketIdValue = view.findViewById(R.id.tvPacketIdValue);
        tvLastSyncTime = view.findViewById(R.id.tvLastSyncTime);


        packetIdLayout = view.findViewById(R.id.packetIdLayout);
        scaleLayout = view.findViewById(R.id.scaleLayout);
        reportingSpeedLayout = view.findViewById(R.id.reportingSpeedLayout);
        reportingGainLayout = view.findViewById(R.id.reportingGainLayout);
        filterMovingAvgLayout = view.findViewById(R.id.filterMovingAvgLayout);
        invertSignalLayout = view.findViewById(R.id.invertSignalLayout);
        medianFilterLayout = view.findViewById(R.id.medianFilterLayout);
        notificationLayout = view.findViewById(R.id.notification_enable);
        nonEcgTestLayout = view.findViewById(R.id.nonEcgTestLayout);
        waveletTestLayout = view.findViewById(R.id.waveletTestLayout);
        baselineLayout = view.findViewById(R.id.baselineLayout);
        fwLayout = view.findViewById(R.id.fwLayout);
        agcLayout = view.findViewById(R.id.agcLayout);
        scaleValue = view.findViewById(R.id.scaleValue);
        reportingSpeedValue = view.findViewById(R.id.reportingSpeedValue);
        reportingGainValue = view.findViewById(R.id.reportingGainValue);
        movingAvgValue = view.findViewById(R.id.movingAvgValue);
        switchFilterMovingAvg = view.findViewById(R.id.switchFilterMovingAvg);
        switchInvertSignal = view.findViewById(R.id.switchInvertSignal);
        switchMedianFilter = view.findViewById(R.id.switchMedianFilter);
        btnAGCOff = view.findViewById(R.id.btnAGCOff);
        btnAGCOn = view.findViewById(R.id.btnAGCOn);
        profileText = view.findViewById(R.id.profile);
        profileCardview = view.findViewById(R.id.profileCardview);
        authenticationText = view.findViewById(R.id.clearAuthentication);
        notificationSwitch = view.findViewById(R.id.notification_switch);
        baselineSwitch = view.findViewById(R.id.baseline_switch);
        btnPocketNonEcgTest = view.findViewById(R.id.nonEcgExec);
        btnPocketWaveletTest = view.findViewById(R.id.waveletExec);

        // Load from Storage
        notificationSwitch.setChecked(Storage.getNotificationEnable(getContext()));
        // The baseline switch mirrors the static Config flag held in memory, not a Storage value,
        // and its handler writes only that flag.
        baselineSwitch.setChecked(Config.BASELINE_ON_FOR_HISTORY);
        // The scale float is turned into text by concatenation, so a stored 1.0 shows as "1.0".
        scaleValue.setText("" + Storage.getScaleOnView(getContext()));
        // Units are appended to the bare stored numbers, for example 25 becomes "25mm/s". The gain
        // label becomes "10mm/mV" in the same way.
        reportingSpeedValue.setText(Storage.getReportingSpeed(getContext()) + "mm/s");
        reportingGainValue.setText(Storage.getReportingGain(getContext()) + "mm/mV");

        // The label shows the toString of the stored moving-average type, read with the
        // application context G.context rather than the fragment context.
        movingAvgValue.setText(Storage.getFilterMovingAvgType(G.context).toString());
        switchFilterMovingAvg.setChecked(Storage.getFilterMovingAvgEnabled(getContext()));
        switchInvertSignal.setChecked(Storage.getInvertSignalEnabled(getContext()));
        switchMedianFilter.setChecked(Storage.getMedianFilterEnabled(getContext()));

        // Runs while building the view, so the label is filled before the first frame. The host
        // can call it again later to refresh.
        setLastSyncTime();

        // Spinner entries come from R.array.langs. Position 0 is treated as "en" and any other
        // position as "fa", both here and in the selection handler.
        ArrayAdapter<String> arrayAdapterLang = new ArrayAdapter<>(view.getContext(), android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.langs));
        spinnerLang.setAdapter(arrayAdapterLang);
        // Any current language other than "en", in any letter case, selects position 1. The
        // selection event this raises is swallowed by isSpinnerDataLoaded.
        spinnerLang.setSelection(G.localeManager.getLanguage().toLowerCase().equals("en") ? 0 : 1);


        TextView tvFirmwareVersionTitle, tvFirmwareVersionValue, tvAppVersion;

        tvAppVersion = view.findViewById(R.id.tvAppVersion);
        // Shows the app string resource followed by the full build version from Utils.
        tvAppVersion.setText(getString(R.string.AppVersion) + ": " + Utils.getFullBuildVersion());

        // Fills the packet ID row and decides whether it stays tappable for entering an ID.
        checkAndShowPacketID(Storage.getUserId(getContext()));

        // Device info: MAC address, firmware, hardware and firmware config
        String firmwareTitle = getString(R.string.Device) + "\r\n";

        // Accumulates the text "<MAC>\r\n<versions joined by ->". The title line is kept separate
        // in firmwareTitle.
        String firmwareVersionValue = "";

        // This is an empty string when no device is paired, because confirmForgetDevice stores ""
        // for the address.
        String myMacAddress = Storage.getMacAddress(getActivity().getApplicationContext());

        // Collects up to three version parts, and each is added only when its source value is
        // present.
        List<String> versions = new ArrayList<>();
        // The firmware string is added only when it is non-empty, trimmed and prefixed with
        // "Firmware ".
        if (G.getFirmwareValue().length() > 0) {
            versions.add("Firmware " + G.getFirmwareValue().trim());
        }
        // The hardware value is turned into its short text form by LibConfig.PCBtoShortString.
        if (G.getHardwareValue() != null)
            versions.add(LibConfig.PCBtoShortString(G.getHardwareValue()));
        // A config array of exactly 4 elements keeps only the elements at indices 2 and 3
        // (subarray's end index is exclusive). Any other non-empty length is printed whole. All
        // spaces are removed from the resulting text.
        if (G.getFirmwareConfig() != null && G.getFirmwareConfig().length > 0)
            versions.add(
                    ArrayListHelper.ArrayToString(
                            G.getFirmwareConfig().length == 4 ?
                                    ArrayUtils.subarray(G.getFirmwareConfig(), 2, 4) :
                                    G.getFirmwareConfig(),
                            true)
                            .replaceAll(" ", ""));

        // The MAC address always comes first in the value text, even when it is empty.
        firmwareVersionValue += myMacAddress;
        // The whole device row is hidden only when there is no MAC and no version part. With
        // versions but no MAC, the text starts with a line break.
        if (myMacAddress.length() <= 0 && versions.size() <= 0) {
            fwLayout.setVisibility(View.GONE);
        } else {
            // Parts are joined with "-". For example, a firmware part and a hardware part become
            // "Firmware X-Y" on the second line.
            firmwareVersionValue += ("\r\n" + ArrayListHelper.Join("-", versions));

            tvFirmwareVersionTitle = view.findViewById(R.id.tvFirmwareVersionTitle);
            tvFirmwareVersionValue = view.findViewById(R.id.tvFirmwareVersion);
            tvFirmwareVersionTitle.setText(firmwareTitle);
            tvFirmwareVersionValue.setText(firmwareVersionValue);
        }

        tvCopyright.setText(getString(R.string.Copyright));
        tvCompanyWebAddress.setText(getString(R.string.webAdd) + ": " + getString(R.string.CompanyWebAddress));
        tvCompanyEmail.setText(getString(R.string.email) + ": " + getString(R.string.CompanyEmail));


        tvCompanyPhone.setText(getString(R.string.CompanyPhone));
        // Forces left-to-right layout so the phone digits and symbols keep their order when the
        // app runs in a right-to-left locale.
        tvCompanyPhone.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        // Pocket
        if (LibConfig.DeviceIsPocket())
            view.findViewById(R.id.notification_enable).setVisibility(View.GONE);

        // Fixed visibility set: the authentication, save-to-file, scale, test, baseline, AGC and
        // median rows are always hidden. Info and resend are always shown, and the four rows that
        // follow appear only for pocket devices.
        authenticationText.setVisibility(View.GONE);
        view.findViewById(R.id.infoCardview).setVisibility(View.VISIBLE);
        view.findViewById(R.id.resendLayout).setVisibility(View.VISIBLE);
        view.findViewById(R.id.saveToFileLayout).setVisibility(View.GONE);
        scaleLayout.setVisibility(View.GONE);
        nonEcgTestLayout.setVisibility(View.GONE);
        waveletTestLayout.setVisibility(View.GONE);
        baselineLayout.setVisibility(View.GONE);
        agcLayout.setVisibility(View.GONE);
        medianFilterLayout.setVisibility(View.GONE);
        invertSignalLayout.setVisibility(LibConfig.DeviceIsPocket() ? View.VISIBLE : View.GONE);
        reportingGainLayout.setVisibility(LibConfig.DeviceIsPocket() ? View.VISIBLE : View.GONE);
        reportingSpeedLayout.setVisibility(LibConfig.DeviceIsPocket() ? View.VISIBLE : View.GONE);
        filterMovingAvgLayout.setVisibility(LibConfig.DeviceIsPocket() ? View.VISIBLE : View.GONE);
        // Only the on/off switch of the moving-average row is shown. The type label filled above
        // stays hidden.
        switchFilterMovingAvg.setVisibility(View.VISIBLE);
        movingAvgValue.setVisibility(View.GONE);
    }

    /**
     * Shows the later of the stored sync time and MainActivity's in-memory lastSyncedTime,
     * formatted as "yyyy-MM-dd HH:mm:ss". A result of 0 shows the "unavailable" string. It returns
     * early when the fragment is not attached to a context.
     */
    public void setLastSyncTime() {
        if (getContext() == null) return;
        long syncTime = Storage.getLastSyncTime(getContext());
        // lastSyncedTime is a nullable boxed value, so it is null-checked before the comparison
        // unboxes it. For example, a stored 1000 and an in-memory 2000 give 2000.
        if (((MainActivity) getActivity()).lastSyncedTime != null)
            if (((MainActivity) getActivity()).lastSyncedTime > syncTime)
                syncTime = ((MainActivity) getActivity()).lastSyncedTime;
        // SimpleDateFormat.format accepts a Number as epoch milliseconds. Locale.ENGLISH keeps
        // Western digits whatever language the app is set to.
        tvLastSyncTime.setText(syncTime == 0 ? getString(R.string.unAvailable) : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(syncTime));
    }

    /**
     * Shows the packet ID or the "not set" text. The row is made tappable for entering an ID only
     * while the stored ID is invalid.
     */
    private void checkAndShowPacketID(String packetID) {
        boolean isValid = UtilityFunctions.isValidPacketID(packetID);

        // An invalid ID, as judged by UtilityFunctions.isValidPacketID, is replaced by the "not
        // set" string for display only; Storage is not changed here.
        if (!isValid)
            packetID = getString(R.string.NotSet);
        tvPacketIdValue.setText(packetID);

        // Once a valid ID is shown, the listener is removed and the row made unclickable. After
        // that, this screen offers no way to edit the ID.
        if (isValid) {
            packetIdLayout.setOnClickListener(null);
            packetIdLayout.setClickable(false);
        } else {
            packetIdLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setId(v);
                }
            });

        }
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof writeNoteService) {
            noteCallback = (writeNoteService) context;
        }
        else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }

        BLECallback = (BLEListener) context;
        profileCallback = (profileListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        BLECallback = null;

        noteCallback = null;
        profileCallback = null;
    }


    /**
     * Attaches click and selection handlers to the fields bound in initView. Most handlers write
     * to Storage immediately, and some also call the host through writeNote.
     */
    private void initOnClicks(View view) {
        faq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The FAQ address depends on the device type: the pocket page or the patch page.
                Utils.openWebPage(getActivity(), LibConfig.DeviceIsPocket() ? getString(R.string.PocketFaqWebAddress) : getString(R.string.PatchFaqWebAddress));
            }
        });

        /**
         * click on contact us button
         */
        contactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // open the dialer with the company phone number
                String uri = "tel:" + getString(R.string.CompanyPhone).trim().replace(" ", "").replace("-", "").replace("(", "").replace(")", "");
                // The phone string is stripped of spaces, dashes and parentheses to form a tel:
                // URI. ACTION_DIAL only opens the dialer with the number filled in and places no
                // call.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(uri));
                startActivity(intent);
            }
        });

        // Opens the company web address string resource in a browser through Utils.
        tvCompanyWebAddress.setOnClickListener(view12 -> Utils.openUrlInBrowser(getContext(), getContext().getString(R.string.CompanyWebAddress)));

        clearCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Database deletion waits for the user to confirm in the dialog.
                clearCacheDialog();
            }
        });

        authenticationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // reset authentication key
                Storage.setAuthentication(view.getContext(), "");
                // show waiting dialog
                final WaitingDialog waitingDialog = new WaitingDialog(getContext());
                // The authentication value has already been cleared to an empty string. The dialog
                // only gives visual feedback and is dismissed by the handler after 1000 ms.
                waitingDialog.show();
                // and after 1 second, close it
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        waitingDialog.dismiss();
                    }
                }, 1000);
            }
        });

        reportingSpeedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes this fragment's label so the static dialog can update it when the user
                // confirms.
                reportingSpeedPickerDialog(getContext(), v, reportingSpeedValue);
            }
        });

        reportingGainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportingGainPickerDialog(getContext(), v, reportingGainValue);
            }
        });

        filterMovingAvgLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere on the row flips the switch first, then reads its new state.
                // The order matters because isChecked must reflect the toggle before it is saved.
                switchFilterMovingAvg.toggle();
                boolean isOn = switchFilterMovingAvg.isChecked();
                Storage.setFilterMovingAvgEnabled(getContext(), isOn);
                // The host is told about the change after it is saved, so it sees the new value.
                if (noteCallback != null) noteCallback.writeNote();
            }
        });

        invertSignalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchInvertSignal.toggle();
                boolean isSwitchOn = switchInvertSignal.isChecked();
                // Unlike the filter switches, this change is saved without notifying the host.
                Storage.setInvertSignalEnabled(getContext(), isSwitchOn);
            }
        });

        medianFilterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchMedianFilter.toggle();
                // The median-filter state is saved, then the host is notified, in the same order
                // as the moving-average handler.
                boolean isBaselineOn = switchMedianFilter.isChecked();
                Storage.setMedianFilterEnabled(getContext(), isBaselineOn);
                if (noteCallback != null) noteCallback.writeNote();
            }
        });

        // Sends Constants.AGC_OFF through MainActivity.writeBLE. The toast appears right after the
        // call, whatever its outcome.
        btnAGCOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).writeBLE(Constants.AGC_OFF);
                Toast.makeText(getContext(), "Set AGC OFF", Toast.LENGTH_SHORT).show();
            }
        });

        // Sends Constants.AGC_ON through MainActivity.writeBLE, with the same unconditional toast.
        btnAGCOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).writeBLE(Constants.AGC_ON);
                Toast.makeText(getContext(), "Set AGC ON", Toast.LENGTH_SHORT).show();
            }
        });

        scaleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scale dialog opens only while BLE is connected; in any other state only a toast
                // is shown.
                if (G.mBLEState == BluetoothProfile.STATE_CONNECTED) {
                    scaleOnValueDialog(v);
                } else {
                    Toast.makeText(getContext(), R.string.noDeviceConnected, Toast.LENGTH_SHORT).show();
                }
            }
        });

        nonEcgTestLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label is changed first, and the work is posted 10 ms later on the main
                // thread. This lets the "is running..." text be drawn before the blocking call
                // runs. The label is reset once the call returns.
                btnPocketNonEcgTest.setText("is running...");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        executeNonECGDetector();
                        btnPocketNonEcgTest.setText(R.string.exec);
                    }
                }, 10);
            }
        });

        waveletTestLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the non-ECG test. testWavelet runs on the main thread after the
                // label has had a chance to redraw.
                btnPocketWaveletTest.setText("is running...");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        testWavelet();
                        btnPocketWaveletTest.setText(R.string.exec);
                    }
                }, 10);
            }
        });

        notificationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The notification preference is saved and the host notified, following the same
                // toggle-then-read order as the other switches.
                notificationSwitch.toggle();
                boolean isOn = notificationSwitch.isChecked();
                Storage.setNotificationEnable(getContext(), isOn);
                if (noteCallback != null) noteCallback.writeNote();
            }
        });

        baselineLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baselineSwitch.toggle();
                // The change lives only in the static Config field and is not written to Storage.
                Config.BASELINE_ON_FOR_HISTORY = baselineSwitch.isChecked();
            }
        });

        // check if any device is paired or not ?
        if (!Storage.getMacAddress(getActivity().getApplicationContext()).equals(""))
            /** click on forget last pared device */
            view.findViewById(R.id.forgetDevice).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The address is read again at click time because forgetting the device clears
                    // it after this listener was attached. In that case a toast is shown instead
                    // of the confirmation dialog.
                    String adr = Storage.getMacAddress(getActivity().getApplicationContext());
                    if (adr.equals("")) {
                        Toast.makeText(getContext(), R.string.noPairedDevice, Toast.LENGTH_SHORT).show();
                    } else {
                        confirmForgetDevice();
                    }
                }
            });

        view.findViewById(R.id.saveToFileLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        view.findViewById(R.id.resendLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resending needs a valid stored packet ID. Otherwise a long toast asks the user
                // to set one first.
                if (UtilityFunctions.isValidPacketID(Storage.getUserId(getActivity().getApplicationContext()))) {
                    // Starts ResendTask asynchronously, so the testFA call after it runs before
                    // any resend work finishes.
                    doResendData();
                    testFA(getContext());
                } else {
                    Toast.makeText(getContext(), R.string.pleaseFirstSetPacketId, Toast.LENGTH_LONG).show();
                }
            }
        });

        profileText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the text and the card lead to the same host callback, and neither is
                // invoked after detach.
                if (profileCallback != null) profileCallback.showProfileFragment();
            }
        });

        profileCardview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (profileCallback != null) profileCallback.showProfileFragment();
            }
        });

        // when user click on language textview, show list
        view.findViewById(R.id.langLayout).setOnClickListener(view1 -> spinnerLang.performClick());

        // on what language user selected
        spinnerLang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view1, int i, long l) {
                // ignore the first selection made when the spinner is filled
                if (!isSpinnerDataLoaded) {
                    // The first callback comes from filling the spinner, not from the user, so it
                    // is consumed here. Later selections restart the app in the chosen language.
                    isSpinnerDataLoaded = true;
                    return;
                }
                // change app language
                setNewLocale(spinnerLang.getSelectedItemPosition() == 0 ? "en" : "fa", true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Static so it can be called from other screens with any context and label. The dialog is
     * built on the view's context, while Storage uses the given context. The picker works on
     * indexes 0..length-1 that map into reportingSpeeds. For example, a stored 50 sets index 1,
     * and Done then saves 50 and shows "50mm/s".
     */
    public static void reportingSpeedPickerDialog(Context context, View view, TextView tvDispValue) {
        // go and select speed from dialog
        final NumberPicker picker;
        Dialog dialog = new Dialog(view.getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_picker);

        // Applies the shared dialog animation style by writing the window attributes back after
        // changing them.
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setAttributes(wmlp);

        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.reportingSpeed);
        picker = dialog.findViewById(R.id.picker);
        picker.setDisplayedValues(reportingSpeeds);
        picker.setMinValue(0);
        picker.setMaxValue(reportingSpeeds.length - 1);
        // Wrapping is disabled, so the wheel stops at the first and last entries.
        picker.setWrapSelectorWheel(false);
        picker.setValue(ArrayUtils.indexOf(reportingSpeeds, "" + Storage.getReportingSpeed(context)));

        TextView btn = dialog.findViewById(R.id.doneBtn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker index is mapped back to its string. The same string is shown with
                // units and parsed to an int for Storage.
                String selectedDigit = reportingSpeeds[picker.getValue()];
                tvDispValue.setText(selectedDigit + "mm/s");
                Storage.setReportingSpeed(context, Integer.parseInt(selectedDigit));
                dialog.dismiss();
            }
        });
        // The dialog is not cancelable-configured here, and closing it without Done leaves the
        // stored value unchanged.
        dialog.show();
    }

    /**
     * Same flow as the speed picker over reportingGains. For example, a stored 10 sets index 1,
     * and picking index 2 saves 20 and shows "20mm/mV".
     */
    public static void reportingGainPickerDialog(Context context, View view, TextView tvDispValue) {
        // go and select gain from dialog
        final NumberPicker picker;
        Dialog dialog = new Dialog(view.getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_picker);

        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setAttributes(wmlp);

        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.reportingGain);
        picker = dialog.findViewById(R.id.picker);
        picker.setDisplayedValues(reportingGains);
        picker.setMinValue(0);
        picker.setMaxValue(reportingGains.length - 1);
        picker.setWrapSelectorWheel(false);
        // Positions the picker on the index whose text equals the stored gain.
        picker.setValue(ArrayUtils.indexOf(reportingGains, "" + Storage.getReportingGain(context)));

        TextView btn = dialog.findViewById(R.id.doneBtn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chosen string is saved as an int and shown with the mm/mV suffix.
                String selectedDigit = reportingGains[picker.getValue()];
                tvDispValue.setText(selectedDigit + "mm/mV");
                Storage.setReportingGain(context, Integer.parseInt(selectedDigit));
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Reuses the note dialog layout as a numeric input for the view scale, prefilled with the
     * stored value. It is reached only while BLE is connected.
     */
    private void scaleOnValueDialog(View view) {
        final EditText inputScale;

        final Dialog dialog = new Dialog(view.getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_note);

        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setAttributes(wmlp);
        dialog.setCancelable(true);

        TextView titleNote = dialog.findViewById(R.id.titleNote);
        titleNote.setText(R.string.EnterScaleValue);

        inputScale = dialog.findViewById(R.id.inputNote);
        inputScale.setHint(R.string.hint_enterScaleValue);
        inputScale.setText("" + Storage.getScaleOnView(getContext()));
        // Allows digits and a decimal point but no sign, so negative values cannot be typed.
        inputScale.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        TextView continueBtn = dialog.findViewById(R.id.doneBtn);
        // The Enter key runs the same handler as the Done button. Checking ACTION_DOWN keeps a
        // single key press from firing it twice, once on down and once on up.
        inputScale.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_ENTER) {
                    continueBtn.callOnClick();
                    return true;
                }
                return false;
            }
        });

        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                continueClicked(v);
            }

            // For example, "1.5" is parsed, stored and shown as "1.5". Empty or unparsable input
            // is reported to Crashlytics and leaves the old value. The dialog closes in every
            // case.
            private void continueClicked(View v) {
                try {
                    float scale = Float.parseFloat(inputScale.getText().toString());
                    Storage.setScaleOnView(getContext(), scale);
                    scaleValue.setText("" + scale);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Asks for confirmation before saving inputID, which setId has already checked to be 12
     * characters long. Choosing no just closes the dialog.
     */
    private void confirmID(final String inputID) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // save user id
                        Storage.setUserId(getActivity().getApplicationContext(), inputID);
                        // Redraws the row with the new ID. A valid ID also locks the row against
                        // further taps.
                        checkAndShowPacketID(inputID);
                        // The host is notified only after the ID has been saved and shown.
                        if (noteCallback != null) noteCallback.writeNote();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // close dialog
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.confirm_set_id).
                setPositiveButton(R.string.yes, dialogClickListener)
                .setNegativeButton(R.string.no, dialogClickListener).show();
    }

    /**
     * On confirmation, clears the stored MAC address and connection count, resets the device info
     * held in G, stops BLE through the host, and hides the device row. Choosing no changes
     * nothing.
     */
    private void confirmForgetDevice() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // forget the paired device
                        Storage.setMacAddress(getContext(), "");
                        Storage.setConnectionTimesCount(getActivity().getApplicationContext(), 0);
                        // clear device info in application
                        G.setFirmwareValue("");
                        G.setHardwareValue(null);
                        G.setFirmwareConfig(null);
                        G.setDeviceInternalMacAddressValue("");
                        if (BLECallback != null) {
                            BLECallback.stopBLE();
                        }
                        Toast.makeText(getContext(), R.string.forget_device_message, Toast.LENGTH_SHORT).show();
                        fwLayout.setVisibility(View.GONE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // close dialog
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.confirm_forget_device).
                setPositiveButton(R.string.yes, dialogClickListener)
                .setNegativeButton(R.string.no, dialogClickListener).show();
    }
    /**
     * The arguments are read in doInBackground as sendUnsent=true and sendAll=false, so records
     * are re-flagged for sync but not exported to files.
     */
    private void doResendData() {
        ResendTask resendTask = new ResendTask(getContext());
        resendTask.execute(true, false); //sendUnsent, sendAll
    }

    /**
     * Opens the note dialog for packet ID entry, prefilled with the stored ID and restricted by
     * Utils' input filter. Input of exactly 12 characters moves on to confirmID. Any other length
     * shows an error. The dialog closes either way.
     */
    private void setId(View view) {
        Dialog dialog = new Dialog(view.getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_note);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setAttributes(lp);

        TextView titleNote = (TextView) dialog.findViewById(R.id.titleNote);
        titleNote.setText(R.string.enterIDVal);
        final EditText inputNote = (EditText) dialog.findViewById(R.id.inputNote);
        TextView doneBtn = (TextView) dialog.findViewById(R.id.doneBtn);
        inputNote.setHint(getString(R.string.hint_PacketID));
        inputNote.setText(Storage.getUserId(getContext()));
        Utils.setPacketIDEditTextFilter(inputNote);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String inp = inputNote.getText().toString();
                // Only the length is checked here. For example, an 11-character entry is rejected
                // with the "incorrect ID" toast.
                if (inp.length() != 12) {
                    Toast.makeText(getContext(), R.string.incorrectPID, Toast.LENGTH_LONG).show();
                } else {
                    confirmID(inp);
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * After a yes, deletes all rows from the main, HR and device-info databases. Any other button
     * does nothing.
     */
    private void clearCacheDialog() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == Dialog.BUTTON_POSITIVE) {
                    MainDatabase.deleteAll(getContext());
                    HRDatabase.deleteAll(getContext());
                    PacketDeviceInfoDatabase.deleteAll(getContext());
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.confirm_clear_cache).setPositiveButton(R.string.yes, dialogClickListener)
                .setNegativeButton(R.string.no, dialogClickListener).show();
    }

    //region Language Selection, Change and Run
    private boolean setNewLocale(String lang, boolean restartProcess) {
        // Saves the new locale, then starts MainActivity in a fresh task that clears the existing
        // stack. With restartProcess true, System.exit(0) ends the process so the app restarts
        // from scratch with the new language. The method returns true in both cases.
        G.localeManager.setNewLocale(getContext(), lang);
        Intent intent = new Intent(getContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        if (restartProcess)
            System.exit(0);
        else
            Toast.makeText(getContext(), "Activity restarted", Toast.LENGTH_SHORT).show();
        return true;
    }
    //endregion

    ////////////////////////////////RESEND
    private class ResendTask extends AsyncTask<Boolean, Integer, Boolean> {
        /**
         * Context captured when the task is created. It is only null-checked before showing
         * toasts.
         */
        Context resendTaskContext;
        /**
         * Counts records exported or re-flagged. It is read in the progress toasts and in
         * onPostExecute after the background loop ends.
         */
        int cnt = 0;

        public ResendTask(Context context) {
            this.resendTaskContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread, so the "scheduled" toast can be shown directly.
            // Any failure is only logged.
            try {
                if (resendTaskContext != null)
                    Toast.makeText(resendTaskContext, R.string.ScheduledToSyncDataCheck, Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                ex.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }

        @Override
        protected Boolean doInBackground(Boolean ... param) {
            // No arguments, or a first argument of true, enables sendUnsent. sendAll needs a
            // second argument of true. For example, execute(true, false) re-flags records without
            // exporting them.
            boolean sendUnsent = false;
            if (param == null || param.length == 0 || param[0] == true)
                sendUnsent = true;
            boolean sendAll = false;
            if (param != null && param.length > 1 && param[1] == true)
                sendAll = true;
            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The list of recorded timestamps is fetched once. Its size is the total shown in the
            // export progress toast.
            final List<Long> allDTs = MainDatabase.getAllRecordedDates(getContext(), 0L, 0, 0, true);
            for (Long time : allDTs) {
                try {
                    // A negative timestamp ends the whole loop, not just the current item.
                    if (time < 0) break;
                    // Stops when the fragment has neither a context nor an activity with an
                    // application context, since every later database call needs one.
                    if (getContext() == null && (getActivity() == null || getActivity().getApplicationContext() == null))
                        break;
                    // Records with a positive ID take the rebuild path. A missing record or a
                    // non-positive ID falls back to re-flagging by time below.
                    DBModel dbModel = MainDatabase.getModelBaseTime(time, getContext());
                    Log.i(TAG, "update sent status for* id:?? time:" + time);
                    if (dbModel != null && dbModel.getID() > 0) {
                        Log.i(TAG, "**update sent status** note:" + dbModel.getNote() +
                                " - mode:" + dbModel.getMode() + " - alarm:" + dbModel.getAlarm() + " - scale:" + dbModel.getScale() +
                                " - HR:" + dbModel.getHR() + " - ID:" + dbModel.getID() + " - PacketID:" + dbModel.getPacketID() + " - Time:" + dbModel.getTime());
                        // Export path: writes one text file per record, named by the record time
                        // formatted as "yyyy-MM-dd_HH-mm-ss".
                        if (sendAll) {
                            try {
                                //parse data to string
                                ArrayList<Integer> bitsData = HeartRateSensor.getArrayList(dbModel.getEcgSignal(), 0, dbModel.getEcgSignal().length, Storage.getAuthArray(getContext()));
                                Integer[] bits = bitsData.toArray(new Integer[0]);
                                int[] bitsInt = ArrayUtils.toPrimitive(bits);

                                // Header order: time, alarm, scale bytes, then battery bytes. This
                                // first part is lowercased, stripped of brackets and braces, and
                                // has true/false turned into 1/0. Mode, HR, note and samples are
                                // appended after that cleanup, so the note keeps its original
                                // text.
                                String time_str = "\r\n" + dbModel.getTime() + "" + ",\r\n";
                                String buffer = "";
                                // A null alarm adds only a comma without a line break, so the
                                // scale bytes follow on the same line.
                                String alarm = (dbModel.getAlarm() == null) ? "," : ArrayUtils.toString(dbModel.getAlarm()) + ",\r\n";
                                time_str = time_str + alarm;
                                byte[] scaleInBytes = UtilityFunctions.floatToBytes(dbModel.getScale());
                                buffer = ArrayListHelper.ArrayToString(scaleInBytes, false) + ",\r\n";
                                time_str = time_str + buffer;
                                byte[] battInBytes = UtilityFunctions.shortToBytes((short) (dbModel.getBattery()));
                                buffer = ArrayListHelper.ArrayToString(battInBytes, false);
                                time_str = time_str + buffer;
                                time_str = time_str.toLowerCase().replace("[", "").replace("]", "").replace("{", "").replace("}", "").replace("true", "1").replace("false", "0");

                                String mode = dbModel.getMode() + ",\r\n";
                                time_str = time_str + mode;
                                time_str = time_str + dbModel.getHR() + ",\r\n";
                                String Note = (dbModel.getNote() == null) ? "" : dbModel.getNote();
                                time_str = time_str + Note + ",\r\n";
                                String bitstr = ArrayListHelper.ArrayToRowBasedString(ArrayUtils.toObject(bitsInt));
                                buffer = time_str + bitstr;
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
                                String fileName = sdf.format(new Date(dbModel.getTime()));
                                DataLogger.dumpToFile(getContext(), fileName, buffer, true);
                                cnt++;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(ex);
                            } finally {
                                // Copied into a final local for the Runnable. The progress toast
                                // is posted to the UI thread even when this record failed.
                                final int created = cnt;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getContext(), created + " of " + allDTs.size() + " file created...", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }

                        //region Update sent status
                        if (sendUnsent) {
                            // Rebuilds the packet for this record using device info stored at the
                            // same time. When there is none, it uses empty strings and PCB_8. It
                            // writes the packet back under the same ID and time, and adds an HR
                            // row only if none exists for that time.
                            try {
                                PacketDeviceInfoModel deviceInfoModel = PacketDeviceInfoDatabase.getByTime(getContext(), dbModel.getTime());
                                String deviceAdr = (deviceInfoModel != null) ? deviceInfoModel.getDeviceMacAddress() : "";
                                String FW = (deviceInfoModel != null) ? deviceInfoModel.getDeviceFirmwareVersion() : "";
                                String appVer = (deviceInfoModel != null) ? deviceInfoModel.getAppVersion() : "";
                                // Records without a saved device-info row are encoded as PCB_8.
                                LibConfig.PCB_VERSION_TYPES pcbVersionTypes = (deviceInfoModel != null) ? deviceInfoModel.getDevicePCBVersion() : LibConfig.PCB_VERSION_TYPES.PCB_8;
                                PacketFunctions packetFunctions = new PacketFunctions(dbModel.getEcgSignal(), false, dbModel.getNote(), dbModel.getMode(), dbModel.getAlarm(), dbModel.getScale(), dbModel.getBattery(), dbModel.getHR(), Storage.getUserId(getContext()), dbModel.getTime(), dbModel.getTagIndexes(), dbModel.getSampleByteCount(), pcbVersionTypes, deviceAdr, FW);
                                byte[] packet = packetFunctions.makePacketFromData(getContext(), dbModel.getTime(), dbModel.getEcgSignal(), dbModel.getTagIndexes(), true);
                                RowPacketModel rowPacket = new RowPacketModel(dbModel.getID(), dbModel.getTime(), packet, false);
                                MainDatabase.updateRowPacket(rowPacket, getContext());
                                HRModel hrModel = HRDatabase.getByTime(dbModel.getTime(), getContext());
                                // The HR row is built from the main record's fields only when
                                // missing, so running the resend again does not add duplicates.
                                if (hrModel == null) {
                                    hrModel = new HRModel(dbModel.getMode(), dbModel.getAlarm(), dbModel.getTime(), dbModel.getNote(), dbModel.getHR(), dbModel.getScale(), dbModel.getBattery());
                                    HRDatabase.addRowPacket(hrModel, getContext());
                                }
                                cnt++;
                                continue;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(ex);
                            }
                        }
                        //endregion
                    } else {
                        //region Update sent status by time
                        RowPacketModel rowPacket = MainDatabase.getByDT(getContext(), time);
                        // When no record model is found, the row looked up by time, if any, has
                        // its sent state set to false so the next sync picks it up again.
                        if (rowPacket != null) {
                            MainDatabase.updateRowPacketSentState(rowPacket.getID(), false, getContext());
                            cnt++;
                        }
                        //endregion
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
            // Exceptions for each record are caught inside the loop, so one failing record does
            // not stop the others.
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // Runs on the UI thread after the loop. It shows how many records were scheduled, then
            // asks MainActivity to broadcast the sync request.
            try {
                if (resendTaskContext != null) {
                    Toast.makeText(getContext(), getString(R.string.ScheduledToSyncData) + " " + cnt + getString(R.string.records) + "...", Toast.LENGTH_SHORT).show();
                    MainActivity mActivity = ((MainActivity) getActivity());
                    mActivity.broadcastToSyncMan(getContext());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }

    }

    static public void testFA(Context ctx) {
    }
    public void executeNonECGDetector() {}
    /**
     * For each raw resource in staticData: reads it as CSV into floats, writes the raw signal to a
     * file named after the resource, then runs each Smoother type except NONE, PY_WAVELET and
     * JWAVE. Each result goes to a file named "<resource>_<type>". A failing type is logged and
     * skipped.
     */
    public void testWavelet() {
        for (int ii = 0; ii < staticData.length; ii++) {
            String rawFileName = getResources().getResourceEntryName(staticData[ii]);
            SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd_HH-mm-ss");
            String fileName = sdf.format(new Date(System.currentTimeMillis()));
            try {
                Log.i("TestWAVELET", "******************************************************************************");
                Log.i("TestWAVELET", "record " + rawFileName);
                InputStream input = getResources().openRawResource(staticData[ii]);
                CSVFile file = new CSVFile(input);
                List<String[]> dataStrings = file.read();
                List<Float> list = new ArrayList<>();
                // Walks every cell of every CSV row. Blank cells are skipped, and unparsable ones
                // are reported without stopping the read.
                for(int i=0;i<dataStrings.size();i++){
                    for(int ik=0;ik<dataStrings.get(i).length;ik++){
                        try {
                            String dataRecored = dataStrings.get(i)[ik];
                            dataRecored = dataRecored.trim();
                            // Each cell is trimmed before the empty check, so a cell holding only
                            // spaces is skipped.
                            if (dataRecored != null && !dataRecored.isEmpty()) {
                                list.add(Float.valueOf(dataRecored));
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                    }
                }

                // The flattened samples keep file order, row by row and then cell by cell.
                Float[] tempSamples = list.toArray(new Float[0]);
                Log.i("TestWAVELET", "record " + rawFileName + " " + "Reading Done");
                String ecgSignal = ArrayListHelper.ArrayToColumnBasedString(tempSamples);
                DataLogger.dumpToFile(G.context, rawFileName, ecgSignal, false);
                Log.i("TestWAVELET", "record " + rawFileName + " " + "ecg exported");

                // The loop starts at 1, so the first constant of SMOOTH_TYPE is never run, in
                // addition to the three constants skipped by name.
                for (int i = 1; i < Smoother.SMOOTH_TYPE.values().length; i++){
                    if (Smoother.SMOOTH_TYPE.values()[i] == Smoother.SMOOTH_TYPE.NONE || Smoother.SMOOTH_TYPE.values()[i] == Smoother.SMOOTH_TYPE.PY_WAVELET || Smoother.SMOOTH_TYPE.values()[i] == Smoother.SMOOTH_TYPE.JWAVE) continue;
                    try {
                        Log.i("TestWAVELET", "record " + rawFileName + " " + Smoother.SMOOTH_TYPE.values()[i].toString() + " " + "Calling");
                        // A new Smoother is created for each type, spanning index 0 to the sample
                        // count, so no state carries over between types.
                        Smoother smoother = new Smoother(getContext(), 0, tempSamples.length);
                        // Every type receives the same untouched input array and the same 200 and
                        // 1f arguments, so the outputs can be compared directly.
                        Float[] resultSamples = smoother.Run(tempSamples, 200, 1f, Smoother.SMOOTH_TYPE.values()[i]); // applying different wavelet types
                        Log.i("TestWAVELET", "record " + rawFileName + " " + Smoother.SMOOTH_TYPE.values()[i].toString() + " " + "Done");
                        String resultSignal = ArrayListHelper.ArrayToColumnBasedString(resultSamples);
                        DataLogger.dumpToFile(G.context, rawFileName + "_" + Smoother.SMOOTH_TYPE.values()[i], resultSignal, false);
                        Log.i("TestWAVELET", "record " + rawFileName + " " + "exported result of " + Smoother.SMOOTH_TYPE.values()[i].toString());
                    }catch (Exception ex) {
                        ex.printStackTrace();
                        Log.i("TestWAVELET", "record " + rawFileName + "" + Smoother.SMOOTH_TYPE.values()[i].toString() + "" + ex.getMessage());
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.i("TestWAVELET", "record " + rawFileName + "" + ex.getMessage());
            }
        }
    }

}
