/*
 * Opens ProfileFragmentV1 in whole_fragment and tests saving a profile and the sign-in code step.
 * A saved profile is checked in Storage and on host.account, where profiles are keyed by phone
 * number. waitFor wraps host.waitFor with a 10 s limit for results that arrive after the call
 * returns.
 */
package com.dallatec.ecgproject.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.dallatec.ecgproject.R;
import com.dallatec.ecgproject.Storage;
import com.dallatec.ecgproject.utility.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import standin.AppHost;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentV1Test {
    AppHost host;
    ProfileFragmentV1 profile;

    @Before
    public void setUp() throws Exception {
        host = new AppHost(new float[]{0});
        host.start();
        host.activity().showProfileFragment();
        shadowOf(Looper.getMainLooper()).idle();
        profile = (ProfileFragmentV1) host.activity().getSupportFragmentManager().findFragmentById(R.id.whole_fragment);
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        return host.waitFor(Duration.ofSeconds(10), condition);
    }

    @Test
    public void badPhoneNumberIsRefusedAndAGoodProfileSaved() throws Exception {
        // A five-digit number is refused: the status shows invalidPhoneNumber and no phone number
        // is stored.
        profile.etPhone.setText("12345");
        profile.saveProfile();
        assertEquals(profile.getString(R.string.invalidPhoneNumber), profile.tvStatus.getText().toString());
        assertEquals("", Storage.getProfilePhoneNo(host.app));

        // An 11-digit number passes the check, so the whole profile is saved.
        profile.etPhone.setText("09123456789");
        profile.etName.setText("Sara");
        profile.etBirthYear.setText("1990");
        profile.rgGender.check(R.id.rbFemale);
        profile.saveProfile();
        assertEquals("09123456789", Storage.getProfilePhoneNo(host.app));
        assertEquals("Sara", Storage.getProfileName(host.app));
        // Storage is written at once, but the account copy arrives later and is polled for.
        assertTrue(waitFor(() -> host.account.profiles.containsKey("09123456789")));
        // The birth year is kept on the account as the string "1990" under "birthyear".
        assertEquals("1990", host.account.profiles.get("09123456789").get("birthyear"));
    }

    @Test
    public void signInReachesTheCodeStepAndTheCodeIsRefused() throws Exception {
        profile.etPhone.setText("09123456789");
        profile.signIn();
        // btnVerify becoming visible marks that the code step was reached.
        assertTrue(waitFor(() -> profile.btnVerify.getVisibility() == View.VISIBLE));

        profile.etVerifyCode.setText("1234");
        profile.verifyCode();
        assertTrue(waitFor(() -> profile.tvStatus.getText().toString().equals(profile.getString(R.string.codeRefused))));
        // A refused code must leave the app unactivated: the activation time stays 0 and
        // appIsActivated is false.
        assertEquals(0, Storage.getAppActivationTime(host.app));
        assertFalse(Utils.appIsActivated(host.app));
    }
}
