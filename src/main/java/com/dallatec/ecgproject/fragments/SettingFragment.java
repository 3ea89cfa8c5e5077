package com.dallatec.ecgproject.fragments;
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

/**
 * Settings screen that loads stored preferences and device info into its views. The host activity
 * must implement writeNoteService, BLEListener and profileListener.
 */
public class SettingFragment extends Fragment {

    private writeNoteService noteCallback;
    private BLEListener BLECallback;
    private profileListener profileCallback;

    Spinner spinnerLang;
    TextView clearCache, faq, contactUs, tvCopyright, tvCompanyWebAddress, tvCompanyEmail, tvCompanyPhone, setId, tvPacketIdValue, tvLastSyncTime;
    RelativeLayout packetIdLayout, scaleLayout, reportingSpeedLayout, reportingGainLayout, filterMovingAvgLayout, invertSignalLayout, medianFilterLayout, notificationLayout, nonEcgTestLayout, waveletTestLayout,
            baselineLayout, fwLayout, agcLayout;
    TextView scaleValue;
    TextView reportingSpeedValue;
    TextView reportingGainValue;
    TextView movingAvgValue;
    int [] staticData = new int []{};
    SwitchCompat switchFilterMovingAvg, switchInvertSignal, switchMedianFilter;
    Button btnAGCOn, btnAGCOff;
    TextView profileText;
    CardView profileCardview;
    TextView authenticationText;

    SwitchCompat notificationSwitch, baselineSwitch;
    TextView btnPocketNonEcgTest, btnPocketWaveletTest;


    public interface writeNoteService {
        void writeNote();
    }

    public interface profileListener{
        void showProfileFragment();
    }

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

        initView(view);
        initOnClicks(view);
        return view;
    }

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
        // The baseline switch reflects a constant, not a stored user value.
        baselineSwitch.setChecked(Config.BASELINE_ON_FOR_HISTORY);
        scaleValue.setText("" + Storage.getScaleOnView(getContext()));
        reportingSpeedValue.setText(Storage.getReportingSpeed(getContext()) + "mm/s");
        reportingGainValue.setText(Storage.getReportingGain(getContext()) + "mm/mV");

        movingAvgValue.setText(Storage.getFilterMovingAvgType(G.context).toString());
        switchFilterMovingAvg.setChecked(Storage.getFilterMovingAvgEnabled(getContext()));
        switchInvertSignal.setChecked(Storage.getInvertSignalEnabled(getContext()));
        switchMedianFilter.setChecked(Storage.getMedianFilterEnabled(getContext()));

        setLastSyncTime();

        ArrayAdapter<String> arrayAdapterLang = new ArrayAdapter<>(view.getContext(), android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.langs));
        // Position 0 is English and every other language maps to position 1. This relies on the
        // order of the langs array.
        spinnerLang.setSelection(G.localeManager.getLanguage().toLowerCase().equals("en") ? 0 : 1);


        TextView tvFirmwareVersionTitle, tvFirmwareVersionValue, tvAppVersion;

        tvAppVersion = view.findViewById(R.id.tvAppVersion);
        tvAppVersion.setText(getString(R.string.AppVersion) + ": " + Utils.getFullBuildVersion());

        checkAndShowPacketID(Storage.getUserId(getContext()));

        // Device info: MAC address, firmware, hardware and firmware config
        String firmwareTitle = getString(R.string.Device) + "\r\n";

        String firmwareVersionValue = "";

        String myMacAddress = Storage.getMacAddress(getActivity().getApplicationContext());

        List<String> versions = new ArrayList<>();
        // An empty firmware value adds no entry. Surrounding whitespace is trimmed only from what
        // gets shown.
        if (G.getFirmwareValue().length() > 0) {
            versions.add("Firmware " + G.getFirmwareValue().trim());
        }
        if (G.getHardwareValue() != null)
            versions.add(LibConfig.PCBtoShortString(G.getHardwareValue()));
        // When the config has exactly 4 entries, only entries 2 and 3 are shown, because
        // subarray's end index is exclusive. Any other non-empty length is shown whole. Spaces are
        // stripped after joining, so two entries come out as one unbroken token.
        if (G.getFirmwareConfig() != null && G.getFirmwareConfig().length > 0)
            versions.add(
                    ArrayListHelper.ArrayToString(
                            G.getFirmwareConfig().length == 4 ?
                                    ArrayUtils.subarray(G.getFirmwareConfig(), 2, 4) :
                                    G.getFirmwareConfig(),
                            true)
                            .replaceAll(" ", ""));

        firmwareVersionValue += myMacAddress;
        // The device row is hidden only when both the MAC address is empty and no version entry
        // was collected. Otherwise the value is the MAC address, then CRLF, then the entries
        // joined by "-", e.g. "Firmware x-pcb-cfg".
        if (myMacAddress.length() <= 0 && versions.size() <= 0) {
            fwLayout.setVisibility(View.GONE);
        } else {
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
        // Force left-to-right so digits and symbols in the phone number keep their order under
        // right-to-left languages.
        tvCompanyPhone.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        // Pocket
        if (LibConfig.DeviceIsPocket())
            view.findViewById(R.id.notification_enable).setVisibility(View.GONE);

        // Row visibility is fixed here regardless of stored settings. Invert, gain, speed and
        // moving-average rows appear only on Pocket devices, and the moving-average row shows its
        // switch but not its type text.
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
        switchFilterMovingAvg.setVisibility(View.VISIBLE);
        movingAvgValue.setVisibility(View.GONE);
    }

    public void setLastSyncTime() {
        // This can be called while the fragment is detached; without a context, there is nothing
        // to read or show.
        if (getContext() == null) return;
        long syncTime = Storage.getLastSyncTime(getContext());
        // Show whichever is later: the stored sync time or the activity's in-memory value, which
        // may be null. This cast requires the host to be MainActivity.
        if (((MainActivity) getActivity()).lastSyncedTime != null)
            if (((MainActivity) getActivity()).lastSyncedTime > syncTime)
                syncTime = ((MainActivity) getActivity()).lastSyncedTime;
        // A time of 0 means no sync is recorded. The English locale keeps the date digits in ASCII
        // whatever the app language is.
        tvLastSyncTime.setText(syncTime == 0 ? getString(R.string.unAvailable) : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(syncTime));
    }

    private void checkAndShowPacketID(String packetID) {
        boolean isValid = UtilityFunctions.isValidPacketID(packetID);

        if (!isValid)
            packetID = getString(R.string.NotSet);
        tvPacketIdValue.setText(packetID);

        // A valid packet ID is fixed, so its row takes no clicks. Only an invalid or unset ID
        // leaves the row clickable so the ID can be set.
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

        // The host must implement writeNoteService or attaching fails here. The two casts below
        // throw ClassCastException if the host lacks BLEListener or profileListener.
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
        // Drop the host references so the fragment does not keep a detached activity alive.
        super.onDetach();
        BLECallback = null;

        noteCallback = null;
        profileCallback = null;
    }

}
