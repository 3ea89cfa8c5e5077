/*
 * Drives a screen for choosing a From and To date and time, plus a mode and a free-text note.
 * onCreateView wires it in a fixed order: it looks up the views, seeds both TimeSelected values
 * with the current time and writes them to the labels, then builds the date and time pickers from
 * those values. Each picker listener writes its choice back into its TimeSelected and calls
 * setTimeDateText. That method redraws all four labels and re-syncs the pickers, so each dialog
 * opens on the last chosen value. The mode dialog and the note field keep their choices in
 * selectedMode and newNote.
 */
package com.dallatec.ecgproject.fragments;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dallatec.ecgproject.G;
import com.dallatec.ecgproject.R;
import com.dallatec.ecgproject.Storage;
import com.dallatec.ecgproject.models.TimeSelected;
import com.dallatec.ecgproject.utility.UtilityFunctions;

import java.text.SimpleDateFormat;

public class ReSendFragment extends Fragment {

    private static final String TAG = "ReSendFragment";
    private static final long TIMEOUT = 10*60*1000;  // 10 minutes in milliseconds

    /**
     * Creates the fragment with no arguments bundle; all of its state is built later in
     * onCreateView.
     */
    public static ReSendFragment newInstance() {
        ReSendFragment fragment = new ReSendFragment();
        return fragment;
    }

    // GUI vars
    CardView dateCardFrom, timeCardFrom, dateCardTo, timeCardTo;
    TextView logDateFrom, logTimeFrom, logDateTo, logTimeTo;
    TextView btnResendLabel;
    CardView btnResend;

    // data
    TimeSelected timeSelected_From, timeSelected_To;

    /**
     * These dialogs are null until setDateField and setTimeField run, and setTimeDateText has to
     * cope with that.
     */
    TimePickerDialog tpd_From, tpd_To;
    DatePickerDialog dpd_From, dpd_To;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_resend, container, false);

        // initView must come before init_time, because setTimeDateText writes into the label
        // views. init_time must come before the picker setup, because the pickers read their
        // starting values from timeSelected_From and timeSelected_To.
        initView(rootView);
        init_time();

        setDateField(getContext());
        setTimeField(getContext());

        // modeInit fills modeText before any OK click on the mode dialog can write to it.
        modeInit( rootView );
        modeAlertDialog();
        noteInit( rootView );

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    private void initView(View v) {

        dateCardFrom = (CardView) v.findViewById(R.id.dateCardFrom);
        timeCardFrom = (CardView) v.findViewById(R.id.timeCardFrom);
        logDateFrom = (TextView) v.findViewById(R.id.logDateFrom);
        logTimeFrom = (TextView) v.findViewById(R.id.logTimeFrom);

        dateCardTo = (CardView) v.findViewById(R.id.dateCardTo);
        timeCardTo = (CardView) v.findViewById(R.id.timeCardTo);
        logDateTo = (TextView) v.findViewById(R.id.logDateTo);
        logTimeTo = (TextView) v.findViewById(R.id.logTimeTo);

        btnResendLabel = (TextView) v.findViewById(R.id.btnResendLabel);
        btnResend = (CardView) v.findViewById(R.id.btnResend);
    }

    private void setDateField(Context context) {

        // The dialog opens on the date held in timeSelected_From. Picking a date stores it and
        // refreshes the labels; the refresh also pushes the date back into this dialog.
        dpd_From = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                timeSelected_From.setDate(year, month, dayOfMonth);
                setTimeDateText();
            }
        }, timeSelected_From.getYear(), timeSelected_From.getMonth(), timeSelected_From.getDay() );

        dateCardFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dpd_From.show();
            }
        });

        dpd_To = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                timeSelected_To.setDate(year, month, dayOfMonth);
                setTimeDateText();
            }
        }, timeSelected_To.getYear(), timeSelected_To.getMonth(), timeSelected_To.getDay() );

        dateCardTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dpd_To.show();
            }
        });

    }

    private void setTimeField(Context context) {

        // The final true shows a 24-hour clock, so hourOfDay runs from 0 to 23.
        tpd_From = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                timeSelected_From.setHour(hourOfDay, minute);
                setTimeDateText();
            }
        },timeSelected_From.getHour(), timeSelected_From.getMinute(), true);

        timeCardFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tpd_From.show();
            }
        });


        tpd_To = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                timeSelected_To.setHour(hourOfDay, minute);
                setTimeDateText();
            }
        },timeSelected_To.getHour(), timeSelected_To.getMinute(), true);

        timeCardTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tpd_To.show();
            }
        });

    }

    private void setTimeDateText() {

        // Gives the short weekday, the two-digit day and the short month name, in the default
        // locale.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE dd-MMM");
        logDateFrom.setText(sdf.format(timeSelected_From.getTimeDate()));

        // Only the minute gets zero padding, so hour 9 and minute 5 display as "9 : 05".
        String timeStr = timeSelected_From.getHour() + " : ";
        if (timeSelected_From.getMinute() < 10) timeStr += "0";
        timeStr += timeSelected_From.getMinute();
        logTimeFrom.setText(timeStr);

        // pickers may not exist yet on the first call from init_time()
        try {
            // On the first call from init_time tpd_From is still null. The exception skips
            // dpd_From too, and the separate To block below still runs.
            tpd_From.updateTime(timeSelected_From.getHour(), timeSelected_From.getMinute());
            dpd_From.updateDate(timeSelected_From.getYear(), timeSelected_From.getMonth(), timeSelected_From.getDay());

        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }

        logDateTo.setText(sdf.format(timeSelected_To.getTimeDate()));

        timeStr = timeSelected_To.getHour() + " : ";
        if (timeSelected_To.getMinute() < 10) timeStr += "0";
        timeStr += timeSelected_To.getMinute();
        logTimeTo.setText(timeStr);

        try {
            tpd_To.updateTime(timeSelected_To.getHour(), timeSelected_To.getMinute());
            dpd_To.updateDate(timeSelected_To.getYear(), timeSelected_To.getMonth(), timeSelected_To.getDay());

        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Both ends start at the current moment; the user then moves them with the pickers.
     */
    private void init_time() {

        long now = System.currentTimeMillis();
        timeSelected_From = new TimeSelected(now);

        now = System.currentTimeMillis();
        timeSelected_To = new TimeSelected(now);

        setTimeDateText();

    }



    /**
     * mode dialog
     */
    AlertDialog modeAD;
    CardView modeCard;
    TextView modeText;
    /**
     * Index into UtilityFunctions.ACTIVITY_LIST; the dialog starts it at the checked row.
     */
    int selectedMode = -1;
    private void modeAlertDialog() {
        // Starts from the stored mode, so pressing OK without tapping a row shows the stored mode.
        selectedMode = Storage.getMode(getContext());
        AlertDialog.Builder ab = new AlertDialog.Builder(getContext());
        ab.setTitle( R.string.dlg_chooseMode);

        // Storage.getMode() is the row shown checked when the dialog opens.
        ab.setSingleChoiceItems( UtilityFunctions.getStringResIDValues(getContext(), UtilityFunctions.ACTIVITY_LIST), Storage.getMode(getContext()), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // which is the tapped row's index in UtilityFunctions.ACTIVITY_LIST and is kept
                // until OK is pressed.
                selectedMode = which;
            }
        });

        ab.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Only updates the label; the choice is not written back to Storage here.
                modeText.setText(UtilityFunctions.getActivityStr(getContext(), selectedMode));
                modeAD.dismiss();
            }
        });

        modeAD = ab.create();

        // Applies the slide or fade style to the dialog's window, so show() uses that animation.
        modeAD.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
    }
    private void modeInit(View v) {
        modeCard = (CardView) v.findViewById(R.id.modeCard);
        modeText = (TextView) v.findViewById(R.id.mode);

        modeCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modeAD.show();
            }
        });
    }


    /*
     * note
     */
    EditText noteText;
    ImageButton addNoteBtn;
    String newNote = null;
    private void noteInit(View v){
        noteText = (EditText) v.findViewById(R.id.noteText);
        addNoteBtn = (ImageButton) v.findViewById(R.id.addNoteBtn);

        addNoteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Concatenating with "" turns the Editable into a String; an empty field gives "".
                newNote = ""+ noteText.getText();
            }
        });

        noteText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts only on the key-down of Enter and returns true to consume it, so the key-up
                // and other keys pass on to the field.
                if ( (event.getAction()==KeyEvent.ACTION_DOWN) && (keyCode==KeyEvent.KEYCODE_ENTER) ){
                    addNoteBtn.callOnClick();
                    return true;
                }
                return false;
            }
        });
    }

    /*
     * emergency alarm
     */
    AlertDialog alarmAD;
    CardView alarmCard;
    TextView alarmText;
    int selectedAlarm = -1;
    private void emergencyInit(View v){

        alarmCard = (CardView) v.findViewById(R.id.alarmCard);
        alarmText = (TextView) v.findViewById(R.id.alarm);

        alarmCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alarmAD.show();
            }
        });
    }

}
