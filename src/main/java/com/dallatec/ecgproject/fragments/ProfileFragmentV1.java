/*
 * Shows and edits the user's profile and runs a two-step sign-in against the server. Fields are
 * filled from Storage when the view is created. Saving checks the phone, requires every field,
 * writes Storage and then sends the same values to the server. Sign-in asks for the SMS permission
 * and requests a code for the phone; only when the reply names the verify-code step are the code
 * field and Verify button revealed. Verifying stores the activation time on success. Server
 * callbacks check isAdded before touching views, and both steps read the step number from the
 * reply's Data through step.
 */
package com.dallatec.ecgproject.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.dallatec.ecgproject.R;
import com.dallatec.ecgproject.Storage;
import com.dallatec.ecgproject.activities.MainActivity;
import com.dallatec.ecgproject.utility.JR;
import com.dallatec.ecgproject.utility.ServerRequest;
import com.dallatec.ecgproject.utility.SmsSRHelper;

/**
 * Profile and sign-in: the phone number, name, year of birth and gender that Storage keeps and
 * the account server receives; sign-in sends a verification code to the phone, and an accepted
 * code activates the app.
 */
public class ProfileFragmentV1 extends Fragment {

    /**
     * Values stored and sent for the two gender buttons.
     */
    static final String GENDER_MALE = "1", GENDER_FEMALE = "2";

    EditText etPhone, etName, etBirthYear, etVerifyCode;
    RadioGroup rgGender;
    Button btnVerify;
    TextView tvStatus;

    public static ProfileFragmentV1 newInstance() {
        return new ProfileFragmentV1();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile, container, false);
        etPhone = v.findViewById(R.id.etPhone);
        etName = v.findViewById(R.id.etName);
        etBirthYear = v.findViewById(R.id.etBirthYear);
        rgGender = v.findViewById(R.id.rgGender);
        etVerifyCode = v.findViewById(R.id.etVerifyCode);
        btnVerify = v.findViewById(R.id.btnVerify);
        tvStatus = v.findViewById(R.id.tvProfileStatus);

        // Stored values go straight into the fields; a stored gender other than the two codes
        // leaves no button checked.
        etPhone.setText(Storage.getProfilePhoneNo(requireContext()));
        etName.setText(Storage.getProfileName(requireContext()));
        etBirthYear.setText(Storage.getProfileBirthDate(requireContext()));
        String gender = Storage.getProfileGender(requireContext());
        if (GENDER_MALE.equals(gender)) rgGender.check(R.id.rbMale);
        if (GENDER_FEMALE.equals(gender)) rgGender.check(R.id.rbFemale);

        v.findViewById(R.id.btnSaveProfile).setOnClickListener(view -> saveProfile());
        v.findViewById(R.id.btnSignIn).setOnClickListener(view -> signIn());
        btnVerify.setOnClickListener(view -> verifyCode());
        return v;
    }

    private String phone() {
        // Read fresh on every use, so the number that is checked is the one that gets saved or
        // sent.
        return etPhone.getText().toString().trim();
    }

    private boolean phoneIsValid() {
        // An invalid number also puts the error in the status line, so callers only need to
        // return.
        if (MainActivity.isMatchWithPhoneNumber(phone()))
            return true;
        tvStatus.setText(R.string.invalidPhoneNumber);
        return false;
    }

    void saveProfile() {
        if (!phoneIsValid()) return;
        String name = etName.getText().toString().trim();
        String year = etBirthYear.getText().toString().trim();
        int checked = rgGender.getCheckedRadioButtonId();
        // -1 is RadioGroup's id for nothing checked.
        if (name.isEmpty() || year.isEmpty() || checked == -1) {
            tvStatus.setText(R.string.fillProfile);
            return;
        }
        // Any checked button other than rbMale counts as female.
        String gender = checked == R.id.rbMale ? GENDER_MALE : GENDER_FEMALE;
        // Storage is written and the saved message shown before the server replies. A later server
        // failure replaces the message but leaves the local values saved.
        Storage.setProfilePhoneNo(requireContext(), phone());
        Storage.setProfileName(requireContext(), name);
        Storage.setProfileBirthDate(requireContext(), year);
        Storage.setProfileGender(requireContext(), gender);
        tvStatus.setText(R.string.profileSaved);
        ServerRequest.updateProfileInfo(requireContext(), phone(), name, year, gender, (isOK, res) -> {
            // The reply may arrive after the fragment has left its activity; isAdded keeps it from
            // writing into a detached view.
            if (isAdded() && !isOK)
                tvStatus.setText(R.string.serverFailed);
        });
    }

    void signIn() {
        if (!phoneIsValid()) return;
        // The SMS permission is requested before the server is asked to send the code.
        SmsSRHelper.requestSmsPermission(requireActivity());
        ServerRequest.appSignInAndGetPID(requireContext(), phone(), (isOK, res) -> {
            if (!isAdded()) return;
            // The code field and Verify button appear only when the reply is OK and Data names the
            // verify-code step. Any other answer shows the server's message, or the generic
            // failure when there is none.
            if (isOK && res != null && step(res) == JR.SIGN_IN_STEP.VerifyCode.Val()) {
                etVerifyCode.setVisibility(View.VISIBLE);
                btnVerify.setVisibility(View.VISIBLE);
                tvStatus.setText(R.string.codeSent);
            } else {
                tvStatus.setText(res != null && res.Mess != null ? res.Mess : getString(R.string.serverFailed));
            }
        });
    }

    void verifyCode() {
        // The code is sent with the current phone field, which is not checked again here.
        ServerRequest.appVerifyCode(requireContext(), phone(), etVerifyCode.getText().toString().trim(), (isOK, res) -> {
            if (!isAdded()) return;
            if (isOK && res != null && step(res) == JR.SIGN_IN_STEP.Success.Val()) {
                // The activation time is the phone's clock at the moment the server accepts the
                // code.
                Storage.setAppActivationTime(requireContext(), System.currentTimeMillis());
                tvStatus.setText(R.string.codeAccepted);
            } else {
                // No reply at all counts as a server failure; a reply that is not the success step
                // counts as a refused code.
                tvStatus.setText(res == null ? R.string.serverFailed : R.string.codeRefused);
            }
        });
    }

    /** The sign-in step the server's Data names, or -1. */
    private static int step(JR res) {
        try {
            // Data is turned into text first, so an Integer 3 parses as 3. A null Data gives
            // "null" and a Double gives text such as "3.0"; neither parses, so both return -1,
            // which matches no step.
            return Integer.parseInt(String.valueOf(res.Data));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
