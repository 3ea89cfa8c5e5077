/*
 * Shows stored recordings for a chosen day and minute: a heart-rate trend for the whole day and,
 * when an ECG record exists there, that record's signal with its note, activity mode, symptoms and
 * sync status. The date and time pickers set timeSelected and currentShownLogTime, then
 * LogCalculate works on a background thread: it bins the day's HR rows into hr_time_series and
 * loads ECG rows into minuteECGrecords, and drawSignalOnGraph turns one record into time_series
 * and taggedSamples. Its onPostExecute hands the series to the child HeartRateFragment or
 * DataFragment and refreshes the info card. Edits to note, mode and symptoms are kept as current
 * values beside init values; saving rewrites stored packets and HR rows over a chosen span through
 * ResendData and asks MainActivity to sync.
 */
package com.dallatec.ecgproject.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.achartengine.model.TimeSeries;
import com.dallatec.ecgproject.G;
import com.dallatec.ecgproject.R;
import com.dallatec.ecgproject.Storage;
import com.dallatec.ecgproject.activities.MainActivity;
import com.dallatec.ecgproject.models.DBModel;
import com.dallatec.ecgproject.models.HRModel;
import com.dallatec.ecgproject.models.PacketDeviceInfoModel;
import com.dallatec.ecgproject.models.RowPacketModel;
import com.dallatec.ecgproject.models.TimeSelected;
import com.dallatec.ecgproject.utility.GraphConfig;
import com.dallatec.ecgproject.utility.HRDatabase;
import com.dallatec.ecgproject.utility.HeartRateSensor;
import com.dallatec.ecgproject.utility.MainDatabase;
import com.dallatec.ecgproject.utility.PacketDeviceInfoDatabase;
import com.dallatec.ecgproject.utility.PacketFunctions;
import com.dallatec.ecgproject.utility.UtilityFunctions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kc.heartlogic.Battery;
import com.kc.heartlogic.LibConfig;
import com.kc.heartlogic.PanTompkins.PanTompkins;
import com.kc.heartlogic.PanTompkins.ResultInfo;
import com.kc.heartlogic.Utils;
import com.kc.heartlogic.dsp.AdaptiveMedianFilter;
import com.kc.heartlogic.dsp.Invert;
import com.kc.heartlogic.dsp.Smoother;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Only one child sits in R.id.history_container at a time: the heart-rate trend when no ECG record
 * is found, or the ECG view when one is. UI callbacks and both AsyncTask subclasses read and write
 * the fields below, so each LogCalculate run replaces the series, aggregates and flags left by the
 * previous one.
 */
public class HistoryFragment extends Fragment {
    String TAG = HistoryFragment.class.getSimpleName();
    /**
     * Created and placed in the container by init_container; LogCalculate.onPostExecute pushes the
     * day's heart-rate series into it after every run.
     */
    public HeartRateFragment heartRateFragmentInstance;
    FragmentManager fragmentManager;
    /**
     * Created in init_container but attached only when onFragmentTransaction(false) runs;
     * onPostExecute still calls updateTimeSeries or clearTimeSeries on it while it is detached.
     */
    DataFragment dataFragmentInstance;
    TextView logDate;
    TextView logTime;
    LinearLayout dateLayout;
    LinearLayout timeLayout;
    DatePickerDialog dpd;
    TimePickerDialog tpd;
    /**
     * Built in init_time from the newest HR row time, or the current time when there is none; the
     * pickers change it, syncTimeUIwithECGgraph moves it to a shown record, and its
     * getBeginningOfDay bounds the 24-hour window in calculateHR.
     */
    TimeSelected timeSelected;
    /**
     * Holds the binned heart-rate trend of the selected day; onResume reloads only while it has no
     * items.
     */
    TimeSeries hr_time_series;
    /**
     * Holds the displayed ECG record in mV, one point per 5 ms, keyed by local-time Date;
     * drawSignalOnGraph rebuilds it from scratch on each call.
     */
    TimeSeries time_series;
    RelativeLayout alarmLayout, modeLayout, noteLayout;
    LinearLayout medianFilterLayout, filterMovingAvgLayoutRelease;
    RelativeLayout filterMovingAvgLayoutDebug;
    RelativeLayout infoLayout;
    LinearLayout nextECGLayout;
    TextView nextECG_button, preECG_button;
    LinearLayout invertSignalLayout;
    LinearLayout dispOptLayout;
    LinearLayout pdfOptLayout;
    RelativeLayout reportingSpeedLayout, reportingGainLayout;
    TextView reportingSpeedValue, reportingGainValue, movingAvgValue;
    /**
     * These start from Storage in onCreateView and flip in the click listeners; drawSignalOnGraph
     * uses invertIsActive and medianFilterIsActive, but reads moving-average enablement from
     * Storage rather than from smoothIsActive.
     */
    boolean invertIsActive = false;
    boolean smoothIsActive = false;
    boolean medianFilterIsActive = false;
    /**
     * Filled by init_xor from the first four characters of the stored authentication string and
     * handed to HeartRateSensor.makeFakeECGData when the gap between two records is filled.
     */
    int[] xorCode = new int[4];
    /**
     * Resolved on the first drawSignalOnGraph call that has records and kept afterwards, since the
     * lookup loop runs only while it is null; falls back to PCB_8 and is passed to DataFragment
     * and to the getTimeSeries bundle.
     */
    LibConfig.PCB_VERSION_TYPES pcbVersion;
    ScrollView mainScrollView;
    CardView infoCard;
    /**
     * Sum of each drawn record's HR divided by the record count, with integer division applied per
     * record.
     */
    int heartRateMean = 0;
    /**
     * Either the start of a minute picked by the user (see set_currentShownLogTimeByUser) or the
     * exact time of the record on screen; calculateLog queries from it and updateRecordSentStatus
     * matches against it.
     */
    long currentShownLogTime;
    /**
     * Records returned by the last calculateLog query; index 0 is drawn first and the
     * previous/next buttons walk through the rest before querying again.
     */
    ArrayList<DBModel> minuteECGrecords;
    /**
     * Taken from the last record drawSignalOnGraph processes and copied into the init/current
     * pairs by LogCalculate.onPostExecute; dbSentStat starts true and is AND-ed once per record.
     */
    int dbMode = -1;
    boolean[] dbAlarm = new boolean[0];
    boolean dbSentStat = true;
    TextView noteText, modeText, alarmText, heartRateText;
    TextView saveButton;
    TextView tvSentToServer, discardButton;
    RelativeLayout sentStatusLayout;
    TextView tvExportPaper;
    LinearLayout editButtonsLayout;

    /**
     * Positions among time_series items, not sample indexes inside a record, at which a tag is
     * drawn.
     */
    ArrayList<Integer> taggedSamples = new ArrayList<>();
    // scale is amplitude scale of MV in vertical axis. Increase to 250 for lower values like 7mV, and increase to about 1500 for 30mv.
    int minYtoShow = 250;

    /**
     * Local time of the first 100-second bin that holds heart-rate data, or the start of the
     * selected day when calculateHR finds none.
     */
    long minXtoShow;

    /**
     * Each current value is what the user has edited; the init value is what the record held when
     * loaded or last saved, and editButtonHandler compares each pair.
     */
    private String currentNote = "";
    private String initNote = "";

    private int currentMode = -1;
    private int initMode = -1;

    /**
     * Sent status is kept in the same current/init style, but editButtonHandler does not compare
     * it.
     */
    boolean currentSentStat = false;
    boolean initSentStat = false;

    /**
     * Sized to the symptom list at first; LogCalculate.onPostExecute replaces both with clones of
     * dbAlarm, whose length comes from the record.
     */
    private boolean[] currentSymptoms = new boolean[UtilityFunctions.SYMPTOMS_LIST.length];
    private boolean[] initSymptoms = new boolean[UtilityFunctions.SYMPTOMS_LIST.length];

    // time between two samples in ms
    private final long GAP_TIME = 5L;
    /**
     * One-shot flags set by the previous/next buttons when they run past the loaded list;
     * calculateLog reads one to pick the neighbouring-record query and clears both afterwards.
     */
    boolean manually_load_pre_packet = false;
    boolean manually_load_next_packet = false;
    /**
     * Index into minuteECGrecords of the record on screen; the buttons move it past either end to
     * trigger a new query, and calculateLog sets it back to 0 when that query finds records.
     */
    int currentShownECGindex = 0;


    /**
     * Takes no arguments; all state is set up in the lifecycle callbacks below.
     */
    public static HistoryFragment newInstance() {
        HistoryFragment fragment = new HistoryFragment();
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The child manager must exist before onCreateView calls init_container, which commits the
        // first child transaction.
        fragmentManager = getChildFragmentManager();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here rather than in onCreateView, so the series outlive a recreated view and
        // onResume can tell from the item count whether a reload is needed.
        hr_time_series = new TimeSeries("Heart Rate Log");
        time_series = new TimeSeries("Time Base Signal");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, container, false);
        // The flags are read before initView so it can show their selected states.
        invertIsActive = Storage.getInvertSignalEnabled(getContext());
        smoothIsActive = Storage.getFilterMovingAvgEnabled(getContext());
        medianFilterIsActive = Storage.getMedianFilterEnabled(getContext());

        // Order matters: init_container needs fragmentManager from onAttach, and init_time must
        // run before setDateField and setTimeField because both pickers are built from
        // timeSelected; setTimeDateText inside init_time runs while tpd and dpd are still null,
        // which its null checks allow.
        init_container(view);
        initView(view);
        setOnClicks();
        init_time();
        setDateField();
        setTimeField();
        init_xor();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A day without heart-rate rows leaves the series empty, so that day is reloaded on every
        // resume.
        if ((hr_time_series!=null) && (hr_time_series.getItemCount()==0)) {
            hr_time_series.clear();
            set_currentShownLogTimeByUser(timeSelected.getTimeMillis());
            // The argument true makes LogCalculate compute only the heart-rate trend and return
            // true, so onPostExecute shows the heart-rate child and hides the record details.
            new LogCalculate(getContext()).execute(true);
        }
    }

    private void init_container(View view) {
        // Both children get false; only the heart-rate child is placed in the container at start.
        heartRateFragmentInstance = HeartRateFragment.newInstance(false);
        dataFragmentInstance = DataFragment.newInstance(false);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.history_container, heartRateFragmentInstance);
        fragmentTransaction.commit();
    }

    private void init_time() {
        long lastTimeMillis = System.currentTimeMillis();
        // Example: if the newest HR row is from two days ago, the labels and pickers open on that
        // day and time rather than on now.
        HRModel lastHRModel = HRDatabase.getLastRow(getContext());
        if (lastHRModel != null)
            lastTimeMillis = lastHRModel.getTime();
        timeSelected = new TimeSelected(lastTimeMillis);
        setTimeDateText();
    }

    private void initView(View view) {
        dateLayout = view.findViewById(R.id.dateLayout);
        timeLayout = view.findViewById(R.id.timeLayout);
        logDate = view.findViewById(R.id.logDate);
        logTime = view.findViewById(R.id.logTime);
        tvExportPaper = view.findViewById(R.id.tvExportPaper);

        noteText = view.findViewById(R.id.noteLog);
        modeText = view.findViewById(R.id.modeLog);
        alarmText = view.findViewById(R.id.alarmLog);
        heartRateText = view.findViewById(R.id.hrLog);
        tvSentToServer = view.findViewById(R.id.tvSentToServer);

        noteLayout = view.findViewById(R.id.note_layout);
        modeLayout = view.findViewById(R.id.mode_layout);
        alarmLayout = view.findViewById(R.id.alarm_layout);
        sentStatusLayout = view.findViewById(R.id.sentStatusLayout);
        editButtonsLayout = view.findViewById(R.id.edit_buttons_layout);

        saveButton = view.findViewById(R.id.save_button);
        discardButton = view.findViewById(R.id.discard_button);
        nextECG_button = view.findViewById(R.id.nextECG_button);
        preECG_button = view.findViewById(R.id.preECG_button);

        medianFilterLayout = view.findViewById(R.id.medianFilterLayout);
        filterMovingAvgLayoutDebug = view.findViewById(R.id.filterMovingAvgLayoutDebug);
        filterMovingAvgLayoutRelease = view.findViewById(R.id.filterMovingAvgLayoutRelease);
        invertSignalLayout = view.findViewById(R.id.invertSignalLayout);
        dispOptLayout = view.findViewById(R.id.dispOptLayout);
        pdfOptLayout = view.findViewById(R.id.pdfOptLayout);

        reportingSpeedLayout = view.findViewById(R.id.reportingSpeedLayout);
        reportingGainLayout = view.findViewById(R.id.reportingGainLayout);
        reportingSpeedValue = view.findViewById(R.id.reportingSpeedValue);
        reportingGainValue = view.findViewById(R.id.reportingGainValue);
        movingAvgValue = view.findViewById(R.id.movingAvgValue);

        infoLayout = view.findViewById(R.id.infoLayout);
        nextECGLayout = view.findViewById(R.id.nextECGLayout);
        infoCard = view.findViewById(R.id.infoCard);
        mainScrollView = view.findViewById(R.id.mainScrollView);

        // The sync status row is always visible on this screen.
        sentStatusLayout.setVisibility(View.VISIBLE);

        invertSignalLayout.setSelected(invertIsActive);
        medianFilterLayout.setSelected(medianFilterIsActive);

        reportingSpeedValue.setText(Storage.getReportingSpeed(getContext()) + "mm/s");
        reportingGainValue.setText(Storage.getReportingGain(getContext()) + "mm/mV");
        movingAvgValue.setText(Storage.getFilterMovingAvgType(G.context).toString());

        // The median-filter toggle is hidden and only the release moving-average toggle shows, yet
        // the stored median flag still feeds drawSignalOnGraph; the debug layout that opens
        // movingAvgSelectorDialog is hidden as well.
        medianFilterLayout.setVisibility(View.GONE);
        filterMovingAvgLayoutRelease.setVisibility(View.VISIBLE);
        filterMovingAvgLayoutRelease.setSelected(Storage.getFilterMovingAvgEnabled(getContext()));
        filterMovingAvgLayoutDebug.setVisibility(View.GONE);
        movingAvgValue.setText(Storage.getFilterMovingAvgType(G.context).toString());
    }

    private void setOnClicks() {
        tvExportPaper.setOnClickListener(v -> {
            // Builds the export name from the shown record: EKG_, the record time formatted by
            // Utils with an empty pattern, then an underscore and at most 20 characters of the
            // trimmed note.
            String pngFileName = Utils.UtcInstantToDateString(minuteECGrecords.get(currentShownECGindex).getTime(), "");
            String Note = minuteECGrecords.get(currentShownECGindex).getNote();
            if (Note != null && Note.trim().length() > 0) {
                // Example: the note "  chest pain after run today " trims to "chest pain after run
                // today" and adds "_chest pain after run"; a null or blank note adds nothing.
                Note = "_" + Note.trim().substring(0, Math.min(20, Note.trim().length()));
            } else Note = "";
            pngFileName = "EKG_" + pngFileName + Note;
            ((MainActivity) getActivity()).exportToFile(pngFileName, minuteECGrecords.get(currentShownECGindex).getTime(), false, true);
        });

        noteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                noteDialog();
            }
        });
        modeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                modeAlertDialog();
            }
        });
        alarmLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alarmDialog();
            }
        });
        tvSentToServer.setOnClickListener(v -> {
            // The span starts at the shown record's time and lasts samples * 5 / 2 ms; for 12000
            // samples that is 30000 ms.
            long timeStampStart = minuteECGrecords.get(currentShownECGindex).getTime();
            long timeStampEnd = minuteECGrecords.get(currentShownECGindex).getEcgSignal().length * 5 / 2 + timeStampStart;
            // Marks the shown record not synced on screen first; ResendData then rewrites every
            // row in the span with the current, possibly unsaved, note, mode and symptoms.
            updateRecordSentStatus(currentShownLogTime, false);
            new ResendData(getContext()).execute(timeStampStart, timeStampEnd);
        });

        discardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Copy from Init Values and Discard Changes
                currentNote = initNote;
                currentMode = initMode;
                // Cloned so that later changes to currentSymptoms cannot reach the initSymptoms
                // array.
                currentSymptoms = initSymptoms.clone();
                currentSentStat = initSentStat;

                noteText.setText(initNote);
                modeText.setText(UtilityFunctions.getActivityStr(getContext(), initMode));
                alarmText.setText(UtilityFunctions.getSymptomStr(getContext(), initSymptoms));
                // Sent status is restored too, and editButtonHandler then hides the buttons
                // because the three compared pairs match again.
                tvSentToServer.setText(initSentStat == true ? R.string.doneVal : R.string.NotSynced);
                editButtonHandler();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Popup Dialog For Resend Data and make their prompt
                openSaveDialog();
            }
        });

        nextECG_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moving forward inside the loaded list redraws from memory; stepping past its end
                // falls through to a database query for rows after currentShownLogTime.
                currentShownECGindex++;
                if (currentShownECGindex < minuteECGrecords.size()) {
                    // next record is already loaded: show it and move the shown log time to it
                    set_currentShownLogTimeunAccurate(minuteECGrecords.get(currentShownECGindex).getTime());
                    ArrayList<DBModel> records = new ArrayList<>();
                    records.add(0, minuteECGrecords.get(currentShownECGindex));
                    // Only this one record is drawn; onPostExecute is then called directly on the
                    // UI thread, so onPreExecute and doInBackground are skipped, the heart-rate
                    // series is not recomputed and no waiting dialog appears, while the info card
                    // and child fragments are still refreshed.
                    drawSignalOnGraph(currentShownLogTime, records);
                    new LogCalculate(getContext()).onPostExecute(false);
                    syncTimeUIwithECGgraph(currentShownLogTime);
                } else {
                    // calculateLog reads this flag and uses getModelGreaterThanTime; if that finds
                    // nothing, the series are cleared and the heart-rate view is shown.
                    manually_load_next_packet = true;
                    updateTimeReCalculate(currentShownLogTime, false);
                }
            }
        });

        preECG_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the next button: an index below 0 triggers a query for rows before
                // currentShownLogTime.
                currentShownECGindex--;
                if (currentShownECGindex >= 0) {
                    // previous record is already loaded: show it and move the shown log time to it
                    set_currentShownLogTimeunAccurate(minuteECGrecords.get(currentShownECGindex).getTime());
                    ArrayList<DBModel> records = new ArrayList<>();
                    records.add(0, minuteECGrecords.get(currentShownECGindex));
                    drawSignalOnGraph(currentShownLogTime, records);
                    new LogCalculate(getContext()).onPostExecute(false);
                    syncTimeUIwithECGgraph(currentShownLogTime);
                } else {
                    manually_load_pre_packet = true;
                    // lastPart true reaches DataFragment.updateTimeSeries as its scroll flag for
                    // the record loaded by stepping backwards.
                    updateTimeReCalculate(currentShownLogTime, true);
                }
            }
        });

        // Each display toggle saves its new state to Storage and reruns LogCalculate(false), which
        // queries the minute starting at currentShownLogTime again and redraws its first record
        // with the new filter settings.
        medianFilterLayout.setOnClickListener(view -> {
            medianFilterIsActive = !medianFilterIsActive;
            medianFilterLayout.setSelected(medianFilterIsActive);
            Storage.setMedianFilterEnabled(getContext(), medianFilterIsActive);
            new LogCalculate(getContext()).execute(false);
            ((MainActivity) getActivity()).writeNote();
        });
        filterMovingAvgLayoutDebug.setOnClickListener(view -> {
            movingAvgSelectorDialog(getContext(), view, movingAvgValue);
        });
        filterMovingAvgLayoutRelease.setOnClickListener(view -> {
            smoothIsActive = !smoothIsActive;
            filterMovingAvgLayoutRelease.setSelected(smoothIsActive);
            Storage.setFilterMovingAvgEnabled(getContext(), smoothIsActive);
            new LogCalculate(getContext()).execute(false);
            ((MainActivity) getActivity()).writeNote();
        });
        // The invert toggle follows the same path but does not call writeNote.
        invertSignalLayout.setOnClickListener(view -> {
            invertIsActive = !invertIsActive;
            invertSignalLayout.setSelected(invertIsActive);
            Storage.setInvertSignalEnabled(getContext(), invertIsActive);
            new LogCalculate(getContext()).execute(false);
        });
        // Both pickers are static SettingFragment methods given the TextView to update; these
        // listeners start no redraw.
        reportingSpeedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingFragment.reportingSpeedPickerDialog(getContext(), view, reportingSpeedValue);
            }
        });
        reportingGainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingFragment.reportingGainPickerDialog(getContext(), view, reportingGainValue);
            }
        });
    }

    /**
     * Reuses the shared picker layout with the number picker hidden and a spinner of eight
     * smoother types; on Done the chosen type name is stored, enablement is derived from whether
     * NONE was picked, and the record is redrawn.
     */
    private void movingAvgSelectorDialog(final Context context, View view, final TextView tvDispValue) {
        final Dialog dialog = new Dialog(view.getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_picker);
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setAttributes(layoutParams);

        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.FilterMovingAvgVal);

        // hide irrelevant item
        View picker = dialog.findViewById(R.id.picker);
        picker.setVisibility(View.GONE);

        final Spinner spSelector = dialog.findViewById(R.id.spSelector);
        spSelector.setVisibility(View.VISIBLE);
        final String[] adapterData = new String[]{
                Smoother.SMOOTH_TYPE.NONE.toString(),
                Smoother.SMOOTH_TYPE.MOVING_AVERAGE.toString(),
                Smoother.SMOOTH_TYPE.WDENOISE_CAUCHY.toString(),
                Smoother.SMOOTH_TYPE.WDENOISE_EXPHARD.toString(),
                Smoother.SMOOTH_TYPE.WDENOISE_EXPONENTIAL.toString(),
                Smoother.SMOOTH_TYPE.WDENOISE_POSTMEAN.toString(),
                Smoother.SMOOTH_TYPE.ADAPTIVE_MOVING_AVERAGE25.toString(),
                Smoother.SMOOTH_TYPE.ADAPTIVE_MOVING_AVERAGE4.toString()
        };

        // Example: a stored type of WDENOISE_EXPHARD maps to index 3; a name missing from the list
        // gives -1, so the spinner falls back to NONE at index 0.
        int defIdx = ArrayUtils.indexOf(adapterData, Storage.getFilterMovingAvgType(G.context).toString());
        final int startIdxctions = (defIdx != -1) ? defIdx : 0;

        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, adapterData);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spSelector.setAdapter(adapter);
        spSelector.setSelection(startIdxctions);

        TextView doneBtn = dialog.findViewById(R.id.doneBtn);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvDispValue.setText(adapterData[spSelector.getSelectedItemPosition()]);
                // Position 0 is NONE, so picking it stores the filter as disabled while still
                // saving the NONE type name.
                Storage.setFilterMovingAvgEnabled(context, spSelector.getSelectedItemPosition() != 0);
                Storage.setFilterMovingAvgType(context, adapterData[spSelector.getSelectedItemPosition()]);
                dialog.dismiss();
                new LogCalculate(getContext()).execute(false);
                ((MainActivity) getActivity()).writeNote();
            }
        });
        dialog.show();
    }

    /**
     * The positive button copies the edits into the init values and rewrites stored rows from the
     * shown record's time over the chosen duration; cancelling leaves the edits pending.
     */
    private void openSaveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.dlg_saveChanges);
        // Index 0 is preselected, and the chosen index is reused on RESEND_DATA_DURATION_MS_LIST,
        // so that list must stay parallel to RESEND_DATA_DURATION_LIST in order and length.
        builder.setSingleChoiceItems(UtilityFunctions.getStringResIDValues(getContext(), UtilityFunctions.RESEND_DATA_DURATION_LIST), 0, null);
        builder.setPositiveButton(R.string.saveVal, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog alert = (AlertDialog) dialog;
                AbsListView lv = alert.getListView();

                //Copy Current Values To Init
                initMode = currentMode;
                initNote = currentNote;
                initSymptoms = (currentSymptoms.clone());
                // initSentStat is set to false because the rows are about to be rewritten as
                // unsent; editButtonHandler then hides the buttons since the compared pairs now
                // match.
                initSentStat = false;
                editButtonHandler();

                long timeStampStart = minuteECGrecords.get(currentShownECGindex).getTime();
                // Example: if the chosen entry of RESEND_DATA_DURATION_MS_LIST is 600000, rows
                // from the record time up to ten minutes later are rewritten.
                long timeStampEnd = timeStampStart + UtilityFunctions.RESEND_DATA_DURATION_MS_LIST[lv.getCheckedItemPosition()];
                updateRecordSentStatus(currentShownLogTime, false);
                new ResendData(getContext()).execute(timeStampStart, timeStampEnd);

            }
        });

        builder.setNegativeButton(R.string.cancelVal, null);

        Dialog dialog = builder.create();
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.windowAnimations = R.style.DialogAnimation;
        dialog.show();

    }

    /**
     * Changes only currentNote; nothing reaches the database until Save runs ResendData.
     */
    private void noteDialog() {
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_note);
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setAttributes(layoutParams);

        TextView title = dialog.findViewById(R.id.titleNote);
        title.setText(R.string.addNoteVal);

        final EditText inputNote = dialog.findViewById(R.id.inputNote);
        inputNote.setHint(getString(R.string.AddNoteHint));
        inputNote.setText(currentNote);

        final TextView doneBtn = dialog.findViewById(R.id.doneBtn);

        inputNote.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // Enter on key-down acts like Done, and returning true consumes the key so it is
                // not also handled by the text field.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_ENTER) {
                    doneBtn.callOnClick();
                    return true;
                }
                return false;
            }
        });

        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed before being compared with initNote, so added surrounding spaces alone
                // do not count as a change.
                String noteStr = inputNote.getText().toString().trim();
                noteText.setText(noteStr);
                currentNote = noteStr;
                editButtonHandler();

                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The list opens with currentMode checked; a mode of -1 leaves nothing checked.
     */
    private void modeAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.dlg_chooseMode);
        builder.setSingleChoiceItems(UtilityFunctions.getStringResIDValues(getContext(), UtilityFunctions.ACTIVITY_LIST), currentMode, null);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog alert = (AlertDialog) dialog;
                AbsListView lv = alert.getListView();

                // With nothing checked, getCheckedItemPosition returns -1
                // (AbsListView.INVALID_POSITION), which sets currentMode to -1 just like the None
                // button.
                modeText.setText(UtilityFunctions.getActivityStr(getContext(), lv.getCheckedItemPosition()));
                currentMode = lv.getCheckedItemPosition();
                editButtonHandler();
            }
        });

        builder.setNegativeButton(R.string.none, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Besides clearing this record's mode, None also calls Storage.setMode with -1.
                Storage.setMode(getContext(), -1);
                modeText.setText("");
                currentMode = -1;
                editButtonHandler();
            }
        });

        builder.setNeutralButton(R.string.cancelVal, null);

        Dialog dialog = builder.create();
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.windowAnimations = R.style.DialogAnimation;
        dialog.show();
    }

    /**
     * The dialog edits a copy, so dismissing it without OK leaves currentSymptoms unchanged; OK
     * then adopts the copy as the new array.
     */
    private void alarmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        final boolean[] symptoms = new boolean[UtilityFunctions.SYMPTOMS_LIST.length];
        // Copies currentSymptoms.length entries, so currentSymptoms must not be longer than
        // SYMPTOMS_LIST; a shorter one, such as the empty initial dbAlarm, leaves the remaining
        // items unchecked.
        System.arraycopy(currentSymptoms, 0, symptoms, 0, currentSymptoms.length);
        builder.setTitle(R.string.dlg_howFeel);
        builder.setMultiChoiceItems(UtilityFunctions.getStringResIDValues(getContext(), UtilityFunctions.SYMPTOMS_LIST), symptoms, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                symptoms[which] = isChecked;
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                currentSymptoms = symptoms;
                alarmText.setText(UtilityFunctions.getSymptomStr(getContext(), currentSymptoms));
                editButtonHandler();
            }
        });
        Dialog dialog = builder.create();
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.windowAnimations = R.style.DialogAnimation;
        // The dialog is not shown while the activity is missing or finishing.
        if (getActivity() != null && !getActivity().isFinishing())
            dialog.show();

    }

    /**
     * The save/discard buttons show whenever note, mode or symptoms differ from their init values,
     * and each differing row turns light red; sent status plays no part here.
     */
    private void editButtonHandler() {
        if ((currentNote.equals(initNote) && (currentMode == initMode) && (Arrays.equals(currentSymptoms, initSymptoms)))) {
            editButtonsLayout.setVisibility(View.GONE);
        } else {
            editButtonsLayout.setVisibility(View.VISIBLE);
            // Scrolls to the bottom so the newly shown buttons are in view.
            mainScrollView.fullScroll(View.FOCUS_DOWN);
        }

        if (initNote.equals(currentNote))
            noteLayout.setBackgroundResource(R.color.white);
        else
            noteLayout.setBackgroundResource(R.color.light_red);

        if (initMode == (currentMode))
            modeLayout.setBackgroundResource(R.color.white);
        else
            modeLayout.setBackgroundResource(R.color.light_red);

        if (Arrays.equals(initSymptoms, currentSymptoms))
            alarmLayout.setBackgroundResource(R.color.white);
        else
            alarmLayout.setBackgroundResource(R.color.light_red);

    }

    /**
     * Each of the first four characters is masked to its low 8 bits; for example a char of 0x0141
     * becomes 0x41.
     */
    private void init_xor() {
        String authStr = Storage.getAuthentication(getContext());
        char[] authCharArray = authStr.toCharArray();

        // Authentication may be shorter than four characters; report such cases to Crashlytics
        try {
            xorCode[0] = authCharArray[0] & 0xff;
            xorCode[1] = authCharArray[1] & 0xff;
            xorCode[2] = authCharArray[2] & 0xff;
            xorCode[3] = authCharArray[3] & 0xff;
        } catch (ArrayIndexOutOfBoundsException e) {
            // A shorter string stops at the first missing index; entries already filled stay set,
            // the rest keep their earlier values, and the exception is logged and reported to
            // Crashlytics.
            Log.e(TAG, e.toString());
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Picking a date empties the heart-rate series, moves timeSelected to that day, truncates the
     * shown time to its minute and reloads both the day trend and that minute's ECG.
     */
    private void setDateField() {
        dpd = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                if (hr_time_series != null) {
                    hr_time_series.clear();
                }
                timeSelected.setDate(year, monthOfYear, dayOfMonth);
                setTimeDateText();

                set_currentShownLogTimeByUser(timeSelected.getTimeMillis());
                new LogCalculate(getContext()).execute(false);
            }
        }, timeSelected.getYear(), timeSelected.getMonth(), timeSelected.getDay());
        dateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dpd.show();
            }
        });
    }

    private void setTimeField() {
        // Same flow as the date picker, for the hour and minute within the selected day.
        tpd = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                timeSelected.setHour(hourOfDay, minute);
                setTimeDateText();
                set_currentShownLogTimeByUser(timeSelected.getTimeMillis());
                new LogCalculate(getContext()).execute(false);
            }
        }, timeSelected.getHour(), timeSelected.getMinute(), true);
        timeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tpd.show();
            }
        });
    }

    /*Bind Time And Date To TextViews*/
    private void setTimeDateText() {
        logDate.setText(Utils.UtcInstantToDateString(timeSelected.getTimeDate().getTime(), "EEE dd-MMM"));
        // The hour is not padded while minutes below 10 get a leading zero, each formatted with
        // the default locale's digits; 9:05 reads "9 : 05".
        String timeGiven = NumberFormat.getInstance().format(timeSelected.getHour()) + " : ";
        if (timeSelected.getMinute() < 10) {
            timeGiven += NumberFormat.getInstance().format(0);
        }
        timeGiven += NumberFormat.getInstance().format(timeSelected.getMinute());
        logTime.setText(timeGiven);
        // Keeps the picker dialogs on the shown time so reopening starts there; failures are
        // logged and reported instead of thrown.
        try {
            if (tpd != null)
                tpd.updateTime(timeSelected.getHour(), timeSelected.getMinute());
            if (dpd != null)
                dpd.updateDate(timeSelected.getYear(), timeSelected.getMonth(),
                        timeSelected.getDay());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /*Fragment Transaction*/
    public void onFragmentTransaction(boolean forHeart) {
        // true slides the heart-rate child in from the left, false slides the data child in from
        // the right; replace keeps a single child, and commit applies it asynchronously.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (forHeart == true) {
            fragmentTransaction.setCustomAnimations(com.dallatec.ecgproject.R.anim.enter_from_left, com.dallatec.ecgproject.R.anim.exit_to_right);
            fragmentTransaction.replace(R.id.history_container, heartRateFragmentInstance);
        } else {
            fragmentTransaction.setCustomAnimations(com.dallatec.ecgproject.R.anim.enter_from_right, com.dallatec.ecgproject.R.anim.exit_to_left);
            fragmentTransaction.replace(R.id.history_container, dataFragmentInstance);
        }
        fragmentTransaction.commit();
    }

    /**
     * Trimmed note of the last drawn record that has a non-empty note, followed by a "/r/n" marker
     * that onPostExecute strips.
     */
    String note0 = "";

    /**
     * Converts the records into mV points in time_series, fills gaps between records, applies the
     * enabled filters, collects tag positions and aggregates HR, mode, symptoms and sent status.
     * Every caller in this class passes a one-record list. Returns true only for an empty list,
     * which LogCalculate treats as the heart-rate view.
     */
    private boolean drawSignalOnGraph(long startTime, ArrayList<DBModel> records) {
        if (records.size() > 0) {
            // The loop stops as soon as pcbVersion is set, and the device-info lookup uses the
            // first record's time on every pass.
            for (int i = 0; ((pcbVersion == null) && (i < records.size())); i++) {
                PacketDeviceInfoModel deviceInfo = PacketDeviceInfoDatabase.getByTime(getContext(), records.get(0).getTime());
                if (deviceInfo != null)
                    pcbVersion = deviceInfo.getDevicePCBVersion();
            }
            if (pcbVersion == null) {
                pcbVersion = LibConfig.PCB_VERSION_TYPES.PCB_8;
            }
        }


        // All per-draw aggregates are reset first, so nothing from the previous record survives
        // when records is empty.
        time_series.clear();
        taggedSamples.clear();
        heartRateMean = 0;
        note0 = "";
        dbSentStat = true;
        // Starting at the first record's time means the first record never gets gap filler.
        long LastTimePlottedMs = (records.size() == 0) ? 0 : records.get(0).getTime();
        for (int i = 0; i < records.size(); i++) {
            List<Float> dataPoints = new ArrayList<>();

            //This section add signal loss to signal it self
            Date lastPlotDate = new Date(LastTimePlottedMs);
            // Worked example: earlier samples ended at 1000 ms and the next record starts at 1100
            // ms, more than 5 ms later, so lossPointer starts at 1005, len = (1100 - 1005 + 1) / 5
            // = 19, and the loop adds points at 1005, 1010 up to 1095, which is 19 points.
            if ((new Date(records.get(i).getTime()).getTime()) - lastPlotDate.getTime() > GAP_TIME)
            { //for loss of signal
                long startLoss_ms = lastPlotDate.getTime();
                long endLoss_ms = records.get(i).getTime();
                long lossPointer_ms = startLoss_ms + GAP_TIME;
                // generate fake data ====================================================================================================
                int len = (int) ((endLoss_ms - lossPointer_ms + 1) / GAP_TIME);
                int lo = -1;
                int[] fakeData = HeartRateSensor.makeFakeECGData(xorCode, len);
                // =======================================================================================================================

                for (; lossPointer_ms < endLoss_ms; lossPointer_ms += GAP_TIME) {
                    lo++;
                    Date cur_loss_dt = new Date(Utils.UtcToLoc(lossPointer_ms));
                    // lo % fakeData.length starts over from the beginning of the generated samples
                    // if the array is shorter than the loop.
                    int val = fakeData[(lo % fakeData.length)];
                    time_series.add(cur_loss_dt, val);
                    dataPoints.add((float) val);
                }
            }
            //=============================================================================================

            // plot signal ====================================================================================================
            Date ecgPtr = new Date(records.get(i).getTime());

            int[] samples = records.get(i).getEcgSignal();
            if (samples != null) {
                // The record's scale gives a gain exponent; an exponent of 3, for example, gives
                // gainRawValue 8, which getGainRawValue turns into the amplitude factor used in
                // the mV conversion.
                byte mReportingGain = UtilityFunctions.getGainAppLevel(records.get(i).getScale());
                Storage.getReportingGain(G.context);
                int gainRawValue = (int) Math.pow(2, mReportingGain);
                float amp = UtilityFunctions.getGainRawValue(gainRawValue);
                //________
                double battery = records.get(i).getBattery();
                // A battery reading below Battery.CoinCellMinVoltage is replaced by
                // CoinCellMaxVoltage; Vcc is that voltage divided by FULL_BITS_ECG_SAMPLE, the
                // volts per ADC step.
                float finalVoltage = (battery < Battery.CoinCellMinVoltage) ? (float) Battery.CoinCellMaxVoltage : (float) battery;
                float Vcc = finalVoltage / (GraphConfig.FULL_BITS_ECG_SAMPLE);
                //________
                //pcbVersion
                PacketDeviceInfoModel deviceInfo = PacketDeviceInfoDatabase.getByTime(getContext(), records.get(i).getTime());
                String macaddress = (deviceInfo != null) ? deviceInfo.getDeviceMacAddress() : "";
                String firmwareVer = (deviceInfo != null) ? deviceInfo.getDeviceFirmwareVersion() : "";
                String appVer = (deviceInfo != null) ? deviceInfo.getAppVersion() : "";
                // Unlike the pcbVersion field, this per-record lookup picks the PCB type that
                // converts each record, again defaulting to PCB_8.
                LibConfig.PCB_VERSION_TYPES pcbVer = (deviceInfo != null) ? deviceInfo.getDevicePCBVersion() : LibConfig.PCB_VERSION_TYPES.PCB_8;


                // ===========================================================
                // a copy: the filters below must leave the loaded record as it is
                samples = samples.clone();
                for (int j = 0; j < samples.length; j++) {
                    samples[j] = samples[j];
                }
                // Filters work on a Float copy and run in the order median, smoothing, invert;
                // with all of them off, samples go to the mV conversion untouched.
                if (invertIsActive || Storage.getFilterMovingAvgEnabled(getContext()) || medianFilterIsActive) {
                    Float[] smoothInfractions = new Float[samples.length];
                    for (int j = 0; j < samples.length; j++) {
                        smoothInfractions[j] = samples[j] * 1.0f;
                    }

                    if (medianFilterIsActive) {
                        // 200 Hz matches the 5 ms spacing between samples; Pan-Tompkins QRS
                        // detection supplies the R-peak indexes that AdaptiveMedianFilter takes.
                        int fs = 200;
                        ResultInfo pt_result = new PanTompkins(fs).runOnMVsamples(smoothInfractions);
                        int[] rpeaks = new int[pt_result.rPeaks.size()];
                        for (int j = 0; j < pt_result.rPeaks.size(); j++)
                            rpeaks[j] = pt_result.rPeaks.get(j).intValue();
                        AdaptiveMedianFilter medianFilter = new AdaptiveMedianFilter();
                        smoothInfractions = (Float[]) medianFilter.apply(smoothInfractions, fs, rpeaks, null);
                    }

                    // Smoothing needs both the stored enable flag and a type other than NONE, each
                    // read from Storage at draw time.
                    if (Storage.getFilterMovingAvgEnabled(G.context) && Storage.getFilterMovingAvgType(G.context) != Smoother.SMOOTH_TYPE.NONE) {
                        Smoother smoother = new Smoother(getContext(), 0, smoothInfractions.length);
                        smoothInfractions = smoother.Run(smoothInfractions, 200, 1f, Storage.getFilterMovingAvgType(G.context));
                    }

                    if (invertIsActive)
                        smoothInfractions = Invert.Run(smoothInfractions);

                    // Values are rounded back to ints; this copies as many values as the filters
                    // returned, so it relies on them returning no more than samples.length.
                    for (int j = 0; j < smoothInfractions.length; j++) {
                        samples[j] = Math.round(smoothInfractions[j]);
                    }
                }
                // ===========================================================


                for (int j = 0; j < samples.length; j++) {
                    // The time advances before each sample, so the first point sits 5 ms after the
                    // record time and 12000 samples end 60000 ms later.
                    ecgPtr.setTime(ecgPtr.getTime() + 5);
                    float mV = Utils.convertADC2MV(samples[j], Vcc, amp, 1f, pcbVer);
                    // Stored times are UTC; the chart gets local times from Utils.UtcToLoc, while
                    // ecgPtr and LastTimePlottedMs stay in UTC for the gap check.
                    Date plotdate = new Date(Utils.UtcToLoc(ecgPtr.getTime()));
                    time_series.add(plotdate, mV);
                    dataPoints.add(mV);
                    if (records.get(i).getTagIndexes() != null) {
                        if (records.get(i).getTagIndexes().contains(j)) {
                            //Draw TAG
                            int oxymeterSampleTag = -1;
                            if (records.get(i).getTagIndexes().contains(j)) // if pleth tag exist
                            {
                                oxymeterSampleTag = j;
                            }
                            // The tag position is the index of the point just added to
                            // time_series, so it counts gap filler and earlier records.
                            int curReceivedSampleCount = time_series.getItemCount() - 1;
                            // The first tag of a draw is always kept; later ones are kept when far
                            // enough from the previous kept tag or when haveTagInCurrentPacket
                            // holds.
                            if (taggedSamples.size() == 0)
                            {
                                taggedSamples.add(curReceivedSampleCount);
                            } else { // add a tag only if it is far enough from the previous one or lies in the current tag cycle
                                int previousTagIdx = taggedSamples.get(taggedSamples.size() - 1);
                                int timar_gap_si = curReceivedSampleCount - previousTagIdx;
                                int TagDataCyclePacketCount = HeartRateSensor.TagCyclePacketCount(records.get(i).getSampleByteCount());
                                // Integer division: with TagDataCyclePacketCount 4, a gap of 30
                                // points gives 30 / 4 = 7 > 5 and passes, while 20 points gives 5
                                // > 5 and fails.
                                boolean haveMinTagDistance = (timar_gap_si / (TagDataCyclePacketCount) > TagDataCyclePacketCount + 1);
                                boolean haveTagInCurrentPacket = (j - oxymeterSampleTag) < TagDataCyclePacketCount;


                                if (haveMinTagDistance || haveTagInCurrentPacket)
                                {
                                    taggedSamples.add(curReceivedSampleCount);
                                }
                            }
                        }
                    }
                }
                // The next record's gap is measured from the last sample plotted here.
                LastTimePlottedMs = ecgPtr.getTime();
                if (records.get(i).getNote() != null && records.get(i).getNote().trim().length() > 0) {
                    note0 = records.get(i).getNote().trim() + "/r/n";
                }
                // Integer division per record: HRs of 75 and 80 over two records give 37 + 40 =
                // 77.
                heartRateMean += ((records.get(i).getHR()) / records.size());
                dbMode = records.get(i).getMode();
                dbAlarm = records.get(i).getAlarm();

                // dbSentStat stays true only if every drawn record with samples has a row packet
                // marked sent; a missing row counts as not sent.
                RowPacketModel rm = MainDatabase.getByDT(getContext(), records.get(i).getTime());
                dbSentStat &= (rm != null && rm.getIsSent() == true);
            }
        }


        return records.size() == 0;

    }

    /**
     * Example: 125000 ms becomes 125000 / 60000 * 60000 = 120000, the start of that minute, so
     * calculateLog covers the whole chosen minute.
     */
    void set_currentShownLogTimeByUser(long curLongSelected) {
        currentShownLogTime = curLongSelected;
        // truncate to the beginning of the minute
        currentShownLogTime = new Date(currentShownLogTime / 60000 * 60000)
                .getTime();
    }

    /**
     * Keeps the exact time of a shown record, so neighbouring queries start from it and not from
     * the minute boundary.
     */
    public void set_currentShownLogTimeunAccurate(long curLongSelected) {
        currentShownLogTime = curLongSelected;

    }

    /**
     * Updates the labels to timeLong, switches to the data child at once, then reloads in the
     * background; lastPart is forwarded as the scroll flag.
     */
    public void updateTimeReCalculate(long timeLong, boolean lastPart) {
        syncTimeUIwithECGgraph(timeLong);
        onFragmentTransaction(false); //hide hr fragment
        new LogCalculate(getContext()).execute(false, lastPart);
    }

    /**
     * Posts to the UI thread because calculateLog calls it from doInBackground; timeSelected
     * changes there and the labels and pickers follow.
     */
    private void syncTimeUIwithECGgraph(final long timeLong) {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                timeSelected.setTimeMillis(timeLong);
                setTimeDateText();
            }
        });
    }

    /**
     * Packs the displayed series and axis bounds for other screens; "pcbVer" holds the enum
     * ordinal and is present only once pcbVersion has been resolved, and minYtoShow goes in as a
     * long.
     */
    public Bundle getTimeSeries() {
        Bundle b = new Bundle();
        b.putSerializable("signal", time_series);
        b.putSerializable("tags", taggedSamples);
        b.putSerializable("hr", hr_time_series);
        b.putLong("minx", minXtoShow);
        b.putLong("miny", minYtoShow);
        b.putLong("beginday", timeSelected.getBeginningOfDay());
        if (pcbVersion != null)
            b.putInt("pcbVer", pcbVersion.ordinal());
        return b;
    }

    /**
     * Takes two longs, start and end in ms; a waiting dialog covers the work, and a toast confirms
     * scheduling only when every step succeeded.
     */
    private class ResendData extends AsyncTask<Long, Integer, Boolean> {
        WaitingDialog waitingDialog;

        public ResendData(Context context) {
            waitingDialog = new WaitingDialog(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            waitingDialog.show();
        }

        @Override
        protected Boolean doInBackground(Long... integers) {
            // Runs on a worker thread and calls getContext and getActivity from there.
            return calculateSignal(integers);
        }

        @Override
        protected void onPostExecute(Boolean calculated) {
            waitingDialog.dismiss();
            if (calculated)
                Toast.makeText(getContext(), com.dallatec.ecgproject.utility.Utils.makeTextCompatibleWithAppType(getContext(), R.string.scheduleSendDataNotif), Toast.LENGTH_LONG).show();
        }

        /**
         * For each stored ECG row between start and end, rebuilds its packet with the current
         * note, mode and symptoms and saves it with the sent flag false, then gives each HR row in
         * the same span that note, those symptoms and that mode, and finally asks MainActivity to
         * sync right away.
         */
        private boolean calculateSignal(Long... dates) {
            try {
                long timeStampStart = dates[0];
                long timeStampEnd = dates[1];
                ArrayList<DBModel> records = MainDatabase.getModelBaseTime(timeStampStart, timeStampEnd, getContext());
                for (int i = 0; i < records.size(); i++) {
                    DBModel dbModel = records.get(i);
                    //pcbVersion
                    PacketDeviceInfoModel deviceInfo = PacketDeviceInfoDatabase.getByTime(getContext(), dbModel.getTime());
                    String macaddress = (deviceInfo != null) ? deviceInfo.getDeviceMacAddress() : "";
                    String firmwareVer = (deviceInfo != null) ? deviceInfo.getDeviceFirmwareVersion() : "";
                    String appVer = (deviceInfo != null) ? deviceInfo.getAppVersion() : "";
                    LibConfig.PCB_VERSION_TYPES pcbVer = (deviceInfo != null) ? deviceInfo.getDevicePCBVersion() : LibConfig.PCB_VERSION_TYPES.PCB_8;


                    PacketFunctions pkt = new PacketFunctions(dbModel.getEcgSignal(), true, currentNote,
                            currentMode, currentSymptoms, dbModel.getScale(), dbModel.getBattery(),
                            dbModel.getHR(), Storage.getUserId(getContext()), dbModel.getTime(),
                            dbModel.getTagIndexes(),
                            dbModel.getSampleByteCount(), pcbVer, macaddress,
                            firmwareVer);
                    byte[] packet = pkt.makePacketFromData(getContext(), dbModel.getTime(),
                            dbModel.getEcgSignal(),
                            dbModel.getTagIndexes(), true);
                    // Saving with false is what drawSignalOnGraph later reads as not sent for
                    // these rows.
                    MainDatabase.updateRowPacket(new RowPacketModel(dbModel.getID(), dbModel.getTime(), packet, false), getContext());
                }
                ArrayList<HRModel> HRrecords = HRDatabase.getModelBaseTime(timeStampStart, timeStampEnd, getContext());
                for (int i = 0; i < HRrecords.size(); i++) {
                    HRrecords.get(i).setNote(currentNote);
                    HRrecords.get(i).setAlarm(currentSymptoms);
                    HRrecords.get(i).setMode(currentMode);
                    HRDatabase.updateRowPacket(HRrecords.get(i), getContext());
                }
                //Immediately Send Data
                ((MainActivity) getActivity()).broadcastToSyncMan(getContext());
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                // Any failure is recorded and returns false. onPostExecute then shows no
                // scheduled toast.
                return false;
            }
        }
    }


    /**
     * A first parameter of true computes only the heart-rate trend; false also loads ECG records,
     * and an optional second parameter is forwarded as the scroll flag. A true result shows the
     * heart-rate child and hides the record details; false shows the data child and fills the info
     * card.
     */
    private class LogCalculate extends AsyncTask<Boolean, Integer, Boolean> {
        WaitingDialog waitingDialog;
        boolean scrollToLastPart;

        public LogCalculate(Context context) {
            waitingDialog = new WaitingDialog(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            waitingDialog.show();
        }

        @Override
        protected Boolean doInBackground(Boolean... booleans) {
            // The day's trend is recomputed on every run, even when only the ECG view changes; its
            // return value is not used.
            calculateHR();

            if (booleans[0])
                return true;

            // execute(false) passes a single value, so the length check keeps booleans[1] from
            // being read.
            scrollToLastPart = booleans.length < 2 ? false : booleans[1];
            return calculateLog();
        }

        @Override
        protected void onPostExecute(Boolean isHeartRate) {
            waitingDialog.dismiss();
            // Both children are updated on every run, whether attached or not.
            if (heartRateFragmentInstance != null) {
                heartRateFragmentInstance.updateTimeSeries(hr_time_series, timeSelected.getBeginningOfDay(), minXtoShow, minYtoShow);
            }
            if (dataFragmentInstance != null) {
                if (time_series.getItemCount() > 0) {
                    dataFragmentInstance.updateTimeSeries(time_series, scrollToLastPart, taggedSamples, pcbVersion);
                } else {
                    dataFragmentInstance.clearTimeSeries();
                }
            }
            if (isHeartRate == false) {
                onFragmentTransaction(false); //ECG data
                // The mean is shown only when Utils.hrIsInNormalRange accepts it, otherwise "--".
                heartRateText.setText((Utils.hrIsInNormalRange(heartRateMean)) ? heartRateMean + "bpm" : "--");
                if (note0.trim().length() > 0)
                    noteText.setText(note0.replaceAll("/r/n", ""));
                else
                    noteText.setText("");
                // Init and current get the same values, so editing starts with no pending change
                // and editButtonHandler hides the buttons.
                initNote = note0.trim().replaceAll("/r/n", "");
                currentNote = note0.trim().replaceAll("/r/n", "");
                modeText.setText(UtilityFunctions.getActivityStr(getContext(), dbMode));
                initMode = dbMode;
                currentMode = dbMode;
                alarmText.setText(UtilityFunctions.getSymptomStr(getContext(), dbAlarm));
                // Separate clones keep the two symptom arrays from sharing storage.
                initSymptoms = dbAlarm.clone();
                currentSymptoms = dbAlarm.clone();
                tvSentToServer.setText(dbSentStat == true ? R.string.doneVal : R.string.NotSynced);
                initSentStat = currentSentStat = dbSentStat;
                infoCard.setVisibility(View.VISIBLE);
                infoLayout.setVisibility(View.VISIBLE);
                nextECGLayout.setVisibility(View.VISIBLE);
                preECG_button.setVisibility(View.VISIBLE);
                nextECG_button.setVisibility(View.VISIBLE);
                dispOptLayout.setVisibility(View.VISIBLE);

                pdfOptLayout.setVisibility(View.VISIBLE);

                editButtonHandler();
            } else { //hide the record details
                // No record found: show the trend and hide every record control, including the
                // previous/next row.
                onFragmentTransaction(true); //HeartRate Log

                infoCard.setVisibility(View.GONE);
                infoLayout.setVisibility(View.GONE);
                nextECGLayout.setVisibility(View.GONE);
                dispOptLayout.setVisibility(View.GONE);

                pdfOptLayout.setVisibility(View.GONE);
            }
        }


        /**
         * Averages the day's non-zero HR rows into 100-second bins from the start of the selected
         * day, blending each bin with half the weight of the previous value; it also lowers
         * minYtoShow and sets minXtoShow. Returns false when the day has no rows.
         */
        private boolean calculateHR() {
            long beign_1day = timeSelected.getBeginningOfDay();
            hr_time_series.clear();
            // 86400000 ms is 24 hours, so the window is one day from getBeginningOfDay.
            long end_1day = beign_1day + 86400000L;
            ArrayList<HRModel> HRrecords = HRDatabase.getModelBaseTime(beign_1day, end_1day, (getContext() == null) ? G.context : getContext());
            if (HRrecords.size() == 0) {
                hr_time_series.clear();
                return false;
            }

            try { // drop records without heart rate
                // Iterating from the end lets remove(k) run without shifting entries not yet
                // visited.
                for (int k = HRrecords.size() - 1; k >= 0; k--) {
                    if (HRrecords.get(k).getHR() == 0)
                        HRrecords.remove(k);
                }
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            // stampToSample is the end of the current 100000 ms bin, so the first bin covers the
            // first 100 s of the day.
            long stampToSample = 0 + beign_1day + 100000;
            minXtoShow = beign_1day;
            double current_hr_mean = 0;
            int rec_idx = 0;
            int binnedPoints = 1;

            while (stampToSample < end_1day && rec_idx < HRrecords.size()) {
                // The next unused record falls before this bin's end: it and every following
                // record also before the end are averaged, and records consumed by earlier bins
                // are never counted again.
                if (HRrecords.get(rec_idx).getTime() < stampToSample) {
                    binnedPoints = 1;
                    int tempMean = HRrecords.get(rec_idx).getHR();
                    while ((rec_idx + binnedPoints < HRrecords.size()) && (HRrecords.get(rec_idx + binnedPoints).getTime() < stampToSample)) {
                        tempMean = tempMean + HRrecords.get(rec_idx + binnedPoints).getHR();
                        binnedPoints++;
                    }
                    // current hr is mean of current input with 0.5 weight of memory of previous HRs. It is a kind of smoothing filter with added memory.
                    current_hr_mean = (current_hr_mean == 0) ? ((double) tempMean / binnedPoints) : ((current_hr_mean * 0.5 + ((double) tempMean / binnedPoints)) / 1.5);
                    // Worked example of the blend above: a bin with HRs 60 and 70 averages 65; if
                    // the previous value was 80, the new one is (80 * 0.5 + 65) / 1.5 = 70. The
                    // point is stamped with the first record's local time, not the bin end.
                    hr_time_series.add(new Date(Utils.UtcToLoc(HRrecords.get(rec_idx).getTime())), current_hr_mean);
                    // minYtoShow only ever decreases here, from its starting 250 to the lowest
                    // integer bin average, and the field keeps that low value on later days.
                    minYtoShow = (minYtoShow > tempMean / binnedPoints) ? (tempMean / binnedPoints) : minYtoShow;
                    // Set once, at the first bin with data, to the local time of that bin's end.
                    minXtoShow = (minXtoShow == beign_1day) ? Utils.UtcToLoc(stampToSample) : minXtoShow;
                    rec_idx += binnedPoints;
                } else {
                    // An empty bin plots 0 and resets the memory, so the next bin with data starts
                    // without blending; once the last record is used the loop stops, so no zero
                    // points trail it.
                    current_hr_mean = 0;
                    hr_time_series.add(new Date(Utils.UtcToLoc(stampToSample)), current_hr_mean);
                }
                stampToSample += 100000;
            }

            return true;
        }

        /**
         * Picks the query from the one-shot flags: rows before currentShownLogTime, rows after it,
         * or the minute starting at it; the first row of the result is drawn and its time becomes
         * the shown time.
         */
        private boolean calculateLog() {
            if (manually_load_pre_packet)
                minuteECGrecords = MainDatabase.getModelLowerThanTime(currentShownLogTime, getContext());
            else if (manually_load_next_packet)
                minuteECGrecords = MainDatabase.getModelGreaterThanTime(currentShownLogTime, null);
            else
                minuteECGrecords = MainDatabase.getModelBaseTime(currentShownLogTime, currentShownLogTime + 60000L, getContext());

            if (minuteECGrecords != null && minuteECGrecords.size() > 0) {
                // IMPORTANT: shown log time is updated in this line===========================
                set_currentShownLogTimeunAccurate(minuteECGrecords.get(0).getTime());
                // The flags are cleared here and in the not-found branch, so a failed neighbour
                // search is not repeated by the next reload.
                manually_load_pre_packet = manually_load_next_packet = false;
                // because we are calculation first frame of time, we sync log time by change first record's time
                syncTimeUIwithECGgraph(minuteECGrecords.get(0).getTime());

                ArrayList<DBModel> record = new ArrayList<>();
                // Drawing restarts from index 0 of the new list.
                currentShownECGindex = 0;
                record.add(0, minuteECGrecords.get(currentShownECGindex));
                return drawSignalOnGraph(currentShownLogTime, record);
            } else //if packet has not found
            {
                // Nothing found: every aggregate is reset so no values from the earlier record
                // remain, and true selects the heart-rate view.
                manually_load_pre_packet = manually_load_next_packet = false;
                time_series.clear();
                heartRateMean = 0;
                taggedSamples.clear();
                note0 = "";
                dbSentStat = true;
                return true;
            }
        }


    }

    /**
     * Takes effect only while the given time is the record on screen and the fragment is attached;
     * it sets all three sent flags so that discard and reload agree with the label.
     */
    public void updateRecordSentStatus(long timeStamp, boolean sent) {
        if (getContext() != null && currentShownLogTime == timeStamp) {
            initSentStat = currentSentStat = dbSentStat = sent;
            tvSentToServer.setText(sent == true ? R.string.doneVal : R.string.NotSynced);
        }
    }


}
