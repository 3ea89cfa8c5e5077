package com.dallatec.ecgproject.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.dallatec.ecgproject.G;
import com.dallatec.ecgproject.R;
import com.dallatec.ecgproject.Storage;
import com.dallatec.ecgproject.activities.MainActivity;
import com.dallatec.ecgproject.models.DBModel;
import com.dallatec.ecgproject.models.HRModel;
import com.dallatec.ecgproject.models.PacketDeviceInfoModel;
import com.dallatec.ecgproject.models.RowPacketModel;
import com.kc.heartlogic.ArrayListHelper;
import com.dallatec.ecgproject.utility.CSVFile;
import com.dallatec.ecgproject.utility.DataLogger;
import com.dallatec.ecgproject.utility.HRDatabase;
import com.dallatec.ecgproject.utility.HeartRateSensor;
import com.dallatec.ecgproject.utility.MainDatabase;
import com.dallatec.ecgproject.utility.PacketDeviceInfoDatabase;
import com.dallatec.ecgproject.utility.PacketFunctions;
import com.dallatec.ecgproject.utility.UtilityFunctions;
import com.dallatec.ecgproject.utility.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kc.heartlogic.LibConfig;
import com.kc.heartlogic.dsp.Smoother;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class SettingFragment extends Fragment {
    private static final String TAG = SettingFragment.class.getSimpleName();
    //region Layout Variables
    TextView setId;
    //endregion
    String[] s;
    int[] staticData = new int[0];

    private void doResendData() {
        ResendTask resendTask = new ResendTask(getContext());
        // Arguments are (sendUnsent, sendAll): rebuild stored packets, export no files.
        resendTask.execute(true, false); //sendUnsent, sendAll
    }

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
        // Starts from the current user ID so it can be edited rather than retyped.
        inputNote.setText(Storage.getUserId(getContext()));
        Utils.setPacketIDEditTextFilter(inputNote);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String inp = inputNote.getText().toString();
                // The ID must be exactly 12 characters. The dialog closes either way, so a
                // rejected entry has to be typed again in a new dialog.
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

    private void clearCacheDialog() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both buttons share this listener. Only the positive one clears the main,
                // heart-rate and device-info databases.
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
        G.localeManager.setNewLocale(getContext(), lang);
        // Clearing the task restarts the activity stack so every screen picks up the new locale.
        Intent intent = new Intent(getContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // With restartProcess the process exits right after the restart is requested, so the toast
        // and the return are not reached.
        if (restartProcess)
            System.exit(0);
        else
            Toast.makeText(getContext(), "Activity restarted", Toast.LENGTH_SHORT).show();
        return true;
    }
    //endregion

    ////////////////////////////////RESEND
    private class ResendTask extends AsyncTask<Boolean, Integer, Boolean> {
        Context resendTaskContext;
        int cnt = 0;

        public ResendTask(Context context) {
            this.resendTaskContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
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
            boolean sendUnsent = false;
            // Only an explicit false as the first argument turns off rebuilding, so a call with no
            // arguments still rebuilds packets. Exporting needs an explicit true as the second
            // argument.
            if (param == null || param.length == 0 || param[0] == true)
                sendUnsent = true;
            boolean sendAll = false;
            if (param != null && param.length > 1 && param[1] == true)
                sendAll = true;
            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            final List<Long> allDTs = MainDatabase.getAllRecordedDates(getContext(), 0L, 0, 0, true);
            for (Long time : allDTs) {
                try {
                    // A negative time ends the whole pass (break, not continue), so no entries
                    // after it are handled.
                    if (time < 0) break;
                    // Stops once the fragment has neither a context nor an activity context to
                    // reach the databases with.
                    if (getContext() == null && (getActivity() == null || getActivity().getApplicationContext() == null))
                        break;
                    DBModel dbModel = MainDatabase.getModelBaseTime(time, getContext());
                    Log.i(TAG, "update sent status for* id:?? time:" + time);
                    // Records that load with a positive ID get their packet rebuilt and may be
                    // exported. Otherwise the row is looked up by time and only its sent flag is
                    // reset.
                    if (dbModel != null && dbModel.getID() > 0) {
                        Log.i(TAG, "**update sent status** note:" + dbModel.getNote() +
                                " - mode:" + dbModel.getMode() + " - alarm:" + dbModel.getAlarm() + " - scale:" + dbModel.getScale() +
                                " - HR:" + dbModel.getHR() + " - ID:" + dbModel.getID() + " - PacketID:" + dbModel.getPacketID() + " - Time:" + dbModel.getTime());
                        if (sendAll) {
                            try {
                                //parse data to string
                                ArrayList<Integer> bitsData = HeartRateSensor.getArrayList(dbModel.getEcgSignal(), 0, dbModel.getEcgSignal().length, Storage.getAuthArray(getContext()));
                                Integer[] bits = bitsData.toArray(new Integer[0]);
                                int[] bitsInt = ArrayUtils.toPrimitive(bits);

                                // Export layout: time, alarm, scale bytes, battery bytes, mode,
                                // HR, note, then the samples. Every field but the battery ends
                                // with ",\r\n", so the battery bytes and the mode share one line.
                                String time_str = "\r\n" + dbModel.getTime() + "" + ",\r\n";
                                String buffer = "";
                                // A null alarm writes only "," with no line break, so the scale
                                // bytes follow on the same line.
                                String alarm = (dbModel.getAlarm() == null) ? "," : ArrayUtils.toString(dbModel.getAlarm()) + ",\r\n";
                                time_str = time_str + alarm;
                                byte[] scaleInBytes = UtilityFunctions.floatToBytes(dbModel.getScale());
                                buffer = ArrayListHelper.ArrayToString(scaleInBytes, false) + ",\r\n";
                                time_str = time_str + buffer;
                                byte[] battInBytes = UtilityFunctions.shortToBytes((short) (dbModel.getBattery()));
                                buffer = ArrayListHelper.ArrayToString(battInBytes, false);
                                time_str = time_str + buffer;
                                // The cleanup runs before mode, HR and note are appended, so the
                                // note text is left unchanged. Only the header so far loses
                                // brackets and braces and has true/false turned into 1/0.
                                time_str = time_str.toLowerCase().replace("[", "").replace("]", "").replace("{", "").replace("}", "").replace("true", "1").replace("false", "0");

                                String mode = dbModel.getMode() + ",\r\n";
                                time_str = time_str + mode;
                                time_str = time_str + dbModel.getHR() + ",\r\n";
                                String Note = (dbModel.getNote() == null) ? "" : dbModel.getNote();
                                time_str = time_str + Note + ",\r\n";
                                String bitstr = ArrayListHelper.ArrayToRowBasedString(ArrayUtils.toObject(bitsInt));
                                buffer = time_str + bitstr;
                                // One file per record, named by the record time to the second. Two
                                // records in the same second map to the same name.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
                                String fileName = sdf.format(new Date(dbModel.getTime()));
                                DataLogger.dumpToFile(getContext(), fileName, buffer, true);
                                cnt++;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(ex);
                            } finally {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getContext(), "0 of " + allDTs.size() + " file created...", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }

                        //region Update sent status
                        if (sendUnsent) {
                            try {
                                PacketDeviceInfoModel deviceInfoModel = PacketDeviceInfoDatabase.getByTime(getContext(), dbModel.getTime());
                                String deviceAdr = (deviceInfoModel != null) ? deviceInfoModel.getDeviceMacAddress() : "";
                                String FW = (deviceInfoModel != null) ? deviceInfoModel.getDeviceFirmwareVersion() : "";
                                String appVer = (deviceInfoModel != null) ? deviceInfoModel.getAppVersion() : "";
                                // Without device info the packet is built with empty address,
                                // firmware and app strings and PCB_8.
                                LibConfig.PCB_VERSION_TYPES pcbVersionTypes = (deviceInfoModel != null) ? deviceInfoModel.getDevicePCBVersion() : LibConfig.PCB_VERSION_TYPES.PCB_8;
                                PacketFunctions packetFunctions = new PacketFunctions(dbModel.getEcgSignal(), false, dbModel.getNote(), dbModel.getMode(), dbModel.getAlarm(), dbModel.getScale(), dbModel.getBattery(), dbModel.getHR(), Storage.getUserId(getContext()), dbModel.getTime(), dbModel.getTagIndexes(), dbModel.getSampleByteCount(), pcbVersionTypes, deviceAdr, FW);
                                byte[] packet = packetFunctions.makePacketFromData(getContext(), dbModel.getTime(), dbModel.getEcgSignal(), dbModel.getTagIndexes(), true);
                                RowPacketModel rowPacket = new RowPacketModel(dbModel.getID(), dbModel.getTime(), packet, false);
                                // The rebuilt packet is written back under the record's existing
                                // ID.
                                MainDatabase.updateRowPacket(rowPacket, getContext());
                                HRModel hrModel = HRDatabase.getByTime(dbModel.getTime(), getContext());
                                // A heart-rate row is added only when none exists for that time,
                                // so repeated passes do not duplicate it.
                                if (hrModel == null) {
                                    hrModel = new HRModel(dbModel.getMode(), dbModel.getAlarm(), dbModel.getTime(), dbModel.getNote(), dbModel.getHR(), dbModel.getScale(), dbModel.getBattery());
                                    HRDatabase.addRowPacket(hrModel, getContext());
                                }
                                // cnt counts each export and each rebuild, so with both flags set
                                // one record adds 2 to the total shown at the end.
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
                        if (rowPacket != null) {
                            // Clearing the sent flag leaves the row for the next sync to send.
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
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            try {
                if (resendTaskContext != null) {
                    // Reports how many records were handled, then asks the main activity to start
                    // syncing.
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
    public void testWavelet() {
        // With staticData empty as declared, the body does not run.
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
                for(int i=0;i<dataStrings.size();i++){
                    for(int ik=0;ik<dataStrings.get(i).length;ik++){
                        try {
                            String dataRecored = dataStrings.get(i)[ik];
                            dataRecored = dataRecored.trim();
                            // Blank cells are skipped. A cell that does not parse as a float is
                            // reported and the rest of the file is still read.
                            if (dataRecored != null && !dataRecored.isEmpty()) {
                                list.add(Float.valueOf(dataRecored));
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                    }
                }

                Float[] tempSamples = list.toArray(new Float[0]);
                Log.i("TestWAVELET", "record " + rawFileName + " " + "Reading Done");
                String ecgSignal = ArrayListHelper.ArrayToColumnBasedString(tempSamples);
                // The raw samples are saved under the resource name before any smoothing, as a
                // baseline for the smoothed files.
                DataLogger.dumpToFile(G.context, rawFileName, ecgSignal, false);
                Log.i("TestWAVELET", "record " + rawFileName + " " + "ecg exported");

                // Starts at index 1, so the first smoothing type is never run. NONE, PY_WAVELET
                // and JWAVE are also skipped. Each remaining type writes its own file named
                // resource_TYPE.
                for (int i = 1; i < Smoother.SMOOTH_TYPE.values().length; i++){
                    if (Smoother.SMOOTH_TYPE.values()[i] == Smoother.SMOOTH_TYPE.NONE || Smoother.SMOOTH_TYPE.values()[i] == Smoother.SMOOTH_TYPE.PY_WAVELET || Smoother.SMOOTH_TYPE.values()[i] == Smoother.SMOOTH_TYPE.JWAVE) continue;
                    try {
                        Log.i("TestWAVELET", "record " + rawFileName + " " + Smoother.SMOOTH_TYPE.values()[i].toString() + " " + "Calling");
                        Smoother smoother = new Smoother(getContext(), 0, tempSamples.length);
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

    public interface writeNoteService {
        void writeNote();
    }

    public interface profileListener {
        void showProfileFragment();
    }
}
