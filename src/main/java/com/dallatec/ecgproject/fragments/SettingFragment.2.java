package com.dallatec.ecgproject.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.dallatec.ecgproject.G;
import com.dallatec.ecgproject.R;
import com.dallatec.ecgproject.Storage;
import com.dallatec.ecgproject.activities.MainActivity;
import com.dallatec.ecgproject.services.Constants;
import com.dallatec.ecgproject.utility.BLEListener;
import com.dallatec.ecgproject.utility.Config;
import com.dallatec.ecgproject.utility.UtilityFunctions;
import com.dallatec.ecgproject.utility.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kc.heartlogic.LibConfig;

import org.apache.commons.lang3.ArrayUtils;

/**
 * This is the settings screen. Choices go to Storage, several of them also call
 * noteCallback.writeNote, and device commands go through MainActivity.writeBLE.
 */
public class SettingFragment extends Fragment {

    private static final String TAG = SettingFragment.class.getSimpleName();

    private profileListener profileCallback;
    TextView profileText;
    CardView profileCardview;
    /**
     * Array order is the picker order: wheel index i maps to entry i, and each entry must parse as
     * an int because the chosen one is stored as a number.
     */
    public static final String[] reportingSpeeds = {"25", "50"};
    public static final String[] reportingGains = {"5", "10", "20"};
    SwitchCompat notificationSwitch;
    RelativeLayout notificationLayout;
    RelativeLayout scaleLayout, nonEcgTestLayout, reportingSpeedLayout, reportingGainLayout, fwLayout;
    boolean isSpinnerDataLoaded = false;
    private BLEListener BLECallback;
    private writeNoteService noteCallback;
    SwitchCompat baselineSwitch, switchMedianFilter, switchFilterMovingAvg, switchInvertSignal;
    RelativeLayout baselineLayout, medianFilterLayout, filterMovingAvgLayout, invertSignalLayout, waveletTestLayout;
    /**
     * This Handler is created without a looper argument, so it posts to the thread that builds the
     * fragment.
     */
    Handler handler = new Handler();
    TextView btnPocketNonEcgTest, btnPocketWaveletTest;
    Button btnAGCOff, btnAGCOn;
    TextView scaleValue, authenticationText, reportingSpeedValue, clearCache, faq, contactUs, reportingGainValue, tvCompanyWebAddress;
    Spinner spinnerLang;

    String[] s;

    /**
     * Every view field used here must already be bound, since listeners are attached immediately
     * and a null field throws NullPointerException.
     */
    private void initOnClicks(View view) {
        faq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
                // ACTION_DIAL only fills in the dialer and the user still places the call, so no
                // call permission is needed.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(uri));
                startActivity(intent);
            }
        });

        tvCompanyWebAddress.setOnClickListener(view12 -> Utils.openUrlInBrowser(getContext(), getContext().getString(R.string.CompanyWebAddress)));

        clearCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
                // Toggle first, then read isChecked, so the stored value is the new state the user
                // sees.
                switchFilterMovingAvg.toggle();
                boolean isOn = switchFilterMovingAvg.isChecked();
                Storage.setFilterMovingAvgEnabled(getContext(), isOn);
                if (noteCallback != null) noteCallback.writeNote();
            }
        });

        invertSignalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchInvertSignal.toggle();
                boolean isSwitchOn = switchInvertSignal.isChecked();
                // This switch is saved but, unlike the moving average and median filter switches,
                // does not call writeNote.
                Storage.setInvertSignalEnabled(getContext(), isSwitchOn);
            }
        });

        medianFilterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchMedianFilter.toggle();
                boolean isBaselineOn = switchMedianFilter.isChecked();
                Storage.setMedianFilterEnabled(getContext(), isBaselineOn);
                if (noteCallback != null) noteCallback.writeNote();
            }
        });

        btnAGCOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).writeBLE(Constants.AGC_OFF);
                Toast.makeText(getContext(), "Set AGC OFF", Toast.LENGTH_SHORT).show();
            }
        });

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
                // The scale dialog opens only while G.mBLEState is 2; in any other state only a
                // toast is shown.
                if (G.mBLEState == 2) {
                    scaleOnValueDialog(v);
                } else {
                    Toast.makeText(getContext(), R.string.noDeviceConnected, Toast.LENGTH_SHORT).show();
                }
            }
        });

        nonEcgTestLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnPocketNonEcgTest.setText("is running...");
                // Posting instead of calling directly hands control back to the main loop, so the
                // "is running..." label can be drawn before the test runs on this same thread. The
                // label is reset only after the test returns.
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
                btnPocketWaveletTest.setText("is running...");
                // As with the non-ECG test, the post lets the new label be drawn before the
                // wavelet test runs on the main thread.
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
                // Unlike the other switches, this one sets only an in-memory static and calls
                // neither Storage nor writeNote.
                Config.BASELINE_ON_FOR_HISTORY = baselineSwitch.isChecked();
            }
        });

        // check if any device is paired or not ?
        if (!Storage.getMacAddress(getActivity().getApplicationContext()).equals(""))
            /** click on forget last pared device */
            view.findViewById(R.id.forgetDevice).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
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
                // Resending starts only when the stored user id passes isValidPacketID; otherwise
                // the user is asked to set it first.
                if (UtilityFunctions.isValidPacketID(Storage.getUserId(getActivity().getApplicationContext()))) {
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
     * This is static so it can be reused with any context. The choice reaches Storage and
     * tvDispValue only through the done button; closing the dialog any other way changes nothing.
     */
    public static void reportingSpeedPickerDialog(Context context, View view, TextView tvDispValue) {
        // go and select speed from dialog
        final NumberPicker picker;
        Dialog dialog = new Dialog(view.getContext());
        // A window feature has to be requested before setContentView; the platform throws if the
        // order is reversed.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_picker);

        // The attributes are read, changed and set back so the window picks up the animation
        // style.
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setAttributes(wmlp);

        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.reportingSpeed);
        picker = dialog.findViewById(R.id.picker);
        picker.setDisplayedValues(reportingSpeeds);
        picker.setMinValue(0);
        picker.setMaxValue(reportingSpeeds.length - 1);
        picker.setWrapSelectorWheel(false);
        // The stored speed is turned into text to find its slot, e.g. 50 gives "50" at index 1. A
        // stored value not in the list yields -1, which the picker clamps to its minimum, so the
        // first entry shows.
        picker.setValue(ArrayUtils.indexOf(reportingSpeeds, "" + Storage.getReportingSpeed(context)));

        TextView btn = dialog.findViewById(R.id.doneBtn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String selectedDigit = reportingSpeeds[picker.getValue()];
                // The label carries the unit while only the bare number is stored, e.g. index 1
                // shows "50mm/s" and stores 50.
                tvDispValue.setText(selectedDigit + "mm/s");
                // Every entry of reportingSpeeds is digits only, so this parse cannot fail as long
                // as the array keeps that form.
                Storage.setReportingSpeed(context, Integer.parseInt(selectedDigit));
                dialog.dismiss();
            }
        });
        dialog.show();
    }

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
        // This is the same lookup as for speed: a stored gain of 10 selects index 1, and an
        // unlisted gain yields -1, shown as the first entry.
        picker.setValue(ArrayUtils.indexOf(reportingGains, "" + Storage.getReportingGain(context)));

        TextView btn = dialog.findViewById(R.id.doneBtn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String selectedDigit = reportingGains[picker.getValue()];
                // The unit goes to the label only, e.g. index 2 shows "20mm/mV" and stores 20.
                tvDispValue.setText(selectedDigit + "mm/mV");
                Storage.setReportingGain(context, Integer.parseInt(selectedDigit));
                dialog.dismiss();
            }
        });
        dialog.show();
    }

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
        // The current value is shown as text, e.g. a stored 1.5 appears as "1.5".
        inputScale.setText("" + Storage.getScaleOnView(getContext()));
        inputScale.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        TextView continueBtn = dialog.findViewById(R.id.doneBtn);
        inputScale.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_ENTER) {
                    // Enter on key down runs the same path as the done button, and returning true
                    // consumes it so no newline is inserted. Key up and all other keys fall
                    // through.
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

            private void continueClicked(View v) {
                try {
                    // Empty or malformed input throws here. The error is logged and reported, the
                    // stored scale stays as it was, and the dialog still closes.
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
     * inputID is stored and passed to checkAndShowPacketID only on the positive button; the
     * negative button leaves everything unchanged.
     */
    private void confirmID(final String inputID) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // save user id
                        Storage.setUserId(getActivity().getApplicationContext(), inputID);
                        checkAndShowPacketID(inputID);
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

    private void confirmForgetDevice() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // forget the paired device
                        Storage.setMacAddress(getContext(), "");
                        // Forgetting clears the stored address, the connection count and the
                        // cached device details, stops BLE if a listener is set, and hides the
                        // firmware row.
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
}
