/*
 * Shows the current note, activity mode and symptom alarm, and lets the user edit each one.
 * onCreateView finds the views, fills them from Storage and starts the slide-in animations.
 * Tapping a row opens its dialog, which writes to Storage, updates that row's text and notifies
 * the host through OnInfoChangeListener; onAttach enforces the listener. Tapping anywhere outside
 * the rows acts like Back.
 */
package com.dallatec.ecgproject.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.dallatec.ecgproject.R;
import com.dallatec.ecgproject.Storage;
import com.dallatec.ecgproject.utility.UtilityFunctions;


public class InfoFragment extends Fragment {

    private final String TAG = InfoFragment.class.getSimpleName();

    /**
     * Set in onAttach and cleared in onDetach; every dialog calls into it after saving.
     */
    private OnInfoChangeListener mListener;
    private TextView noteText;
    private TextView modeText;
    private TextView alarmText;
    private RelativeLayout noteLayout;
    private RelativeLayout modeLayout;
    private RelativeLayout alarmLayout;

    public InfoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_info, container, false);
        initView(v);
        // Must follow initView because it writes into the text views that initView looks up.
        setContent();
        initAnimation();
        return v;
    }

    /**
     * The mode is stored as a list index and the alarm as a boolean array, one entry per symptom;
     * UtilityFunctions turns both into display text.
     */
    private void setContent(){
        noteText.setText(Storage.getNote(getContext()));
        modeText.setText(UtilityFunctions.getActivityStr(getContext(), Storage.getMode(getContext())));
        alarmText.setText(UtilityFunctions.getSymptomStr(getContext(), Storage.getAlarm(getContext())));
    }

    private void initView(View v){
        noteText = v.findViewById(R.id.note_text);
        modeText = v.findViewById(R.id.mode_text);
        alarmText = v.findViewById(R.id.alarm_text);
        noteLayout = v.findViewById(R.id.note_layout);
        modeLayout = v.findViewById(R.id.mode_layout);
        alarmLayout = v.findViewById(R.id.alarm_layout);

        // A marquee scrolls only on a single-line view that is selected, so all three settings are
        // needed for long text to scroll.
        noteText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        noteText.setSelected(true);
        noteText.setSingleLine();
        alarmText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        alarmText.setSelected(true);
        alarmText.setSingleLine();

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

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
    }

    private void initAnimation(){
        //Getting the animation
        Animation slide_from_right = AnimationUtils.loadAnimation(getContext(), R.anim.enter_from_right);

        //set animation to note and alarm layouts
        noteLayout.setAnimation(slide_from_right);
        // The note and alarm rows share one Animation instance so they slide in from the right
        // together, while the mode row enters from the left.
        alarmLayout.setAnimation(slide_from_right);

        Animation animSlideLeft = AnimationUtils.loadAnimation(getContext(), R.anim.enter_from_left);
        modeLayout.setAnimation(animSlideLeft);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnInfoChangeListener) {
            mListener = (OnInfoChangeListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * The input starts with the stored note. Done saves the text, updates the row, calls
     * writeNote(true, false) and then eliminateNote, and closes the dialog.
     */
    private void noteDialog() {
        final Dialog dialog=new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_note);
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setAttributes(wmlp);
        TextView tv = dialog.findViewById(R.id.titleNote);
        tv.setText(R.string.addNoteVal);
        final EditText et = dialog.findViewById(R.id.inputNote);
        et.setHint(getString(R.string.AddNoteHint));
        et.setText(Storage.getNote(getContext()));
        final TextView btn = dialog.findViewById(R.id.doneBtn);
        et.setOnKeyListener(new View.OnKeyListener() {
            // Pressing Enter runs the Done handler and returns true, so the key is consumed
            // instead of reaching the field.
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    btn.callOnClick();
                    return true;
                }
                return false;
            }
        });

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String input = et.getText().toString();
                noteText.setText(input);
                Storage.setNote(getContext(), input);
                mListener.writeNote(true, false);
                mListener.eliminateNote();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The stored mode index preselects an item. OK stores the checked position; with nothing
     * checked that is -1, the same value None stores. Cancel changes nothing, and both OK and None
     * call the no-argument writeNote.
     */
    private void modeAlertDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.dlg_chooseMode);
        String [] items = UtilityFunctions.getStringResIDValues(getContext(), UtilityFunctions.ACTIVITY_LIST);

        builder.setSingleChoiceItems(items, Storage.getMode(getContext()), null);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                AlertDialog dialog = (AlertDialog) dialogInterface;
                AbsListView listView = dialog.getListView();
                Storage.setMode(getContext(), listView.getCheckedItemPosition());
                modeText.setText(
                        UtilityFunctions.getActivityStr(getContext(),listView.getCheckedItemPosition())
                );
                mListener.writeNote();
            }
        });
        builder.setNegativeButton(R.string.none, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Storage.setMode(getContext(), -1);
                modeText.setText("");
                mListener.writeNote();
            }
        });
        builder.setNeutralButton(R.string.cancelVal, null);

        Dialog dialog = builder.create();
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.windowAnimations = R.style.DialogAnimation;
        dialog.show();
    }

    /**
     * Toggles are collected in symptoms and saved only by OK, which then calls writeNote(false,
     * true) and eliminateAlarm. The dialog has no cancel button.
     */
    private void alarmDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.dlg_howFeel);
        final boolean[] symptoms = Storage.getAlarm(getContext());
        builder.setMultiChoiceItems(
                UtilityFunctions.getStringResIDValues(getContext(), UtilityFunctions.SYMPTOMS_LIST),
                Storage.getAlarm(getContext()),
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i, boolean b) {
                        // The index i follows the order of SYMPTOMS_LIST, which is the same order
                        // getSymptomStr reads.
                        symptoms[i] = b;
                    }
                });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                alarmText.setText(UtilityFunctions.getSymptomStr(getContext(), symptoms));
                Storage.setAlarm(getContext(), symptoms);
                mListener.writeNote(false, true);
                mListener.eliminateAlarm();
            }
        });
        Dialog dialog = builder.create();
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.windowAnimations = R.style.DialogAnimation;
        dialog.show();
    }

    public interface OnInfoChangeListener {
        /**
         * The note dialog passes (true, false) and the alarm dialog passes (false, true); the mode
         * dialog uses the no-argument form.
         */
        void writeNote(boolean is, boolean still);
        void eliminateNote();
        void writeNote();
        void eliminateAlarm();
    }
}
