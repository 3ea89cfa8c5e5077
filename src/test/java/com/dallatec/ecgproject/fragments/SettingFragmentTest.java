/*
 * Stores a device address and a user id and adds one strip at TIME before the activity starts,
 * then opens the settings tab. The tests cover the speed and gain pickers, two toggles, forget
 * device and clear data behind a confirmation, resending a stored strip, and the language spinner.
 * confirm clicks the positive button of the latest AlertDialog and idles the main looper so the
 * work it posts runs before the asserts.
 */
package com.dallatec.ecgproject.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import com.dallatec.ecgproject.G;
import com.dallatec.ecgproject.R;
import com.dallatec.ecgproject.Storage;
import com.dallatec.ecgproject.utility.HRDatabase;
import com.dallatec.ecgproject.utility.MainDatabase;
import com.dallatec.ecgproject.utility.PacketFunctions;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.kc.heartlogic.LibConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

import standin.AppHost;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {
    static final long TIME = 1_700_000_000_000L;
    AppHost host;
    SettingFragment settings;

    @Before
    public void setUp() throws Exception {
        host = new AppHost(new float[]{0});
        // An address is stored before start so the forget-device test has a value to clear.
        Storage.setMacAddress(host.app, "00:11:22:33:44:55");
        Storage.setUserId(host.app, "ABCDEF123456");
        new PacketFunctions(new int[8000], true, "", 1, new boolean[10], 1f, 2900, 72, "ABCDEF123456",
                TIME, new ArrayList<>(), 2, LibConfig.PCB_VERSION_TYPES.PCB_8_ed, "A1:B2:C3:D4:E5:F6", "1.4.2").addToDB(host.app, null);
        host.start();
        ((BottomNavigationView) host.activity().findViewById(R.id.bottomTabs)).setSelectedItemId(R.id.menu_setting);
        shadowOf(Looper.getMainLooper()).idle();
        settings = (SettingFragment) host.activity().getSupportFragmentManager().findFragmentById(R.id.mainFragment);
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickersStoreTheChosenSpeedAndGain() {
        settings.reportingSpeedLayout.performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.picker)).setValue(1);
        // Picker value 1 stores a speed of 50 and shows "50mm/s".
        picker.findViewById(R.id.doneBtn).performClick();
        assertEquals(50, Storage.getReportingSpeed(host.app));
        assertEquals("50mm/s", settings.reportingSpeedValue.getText().toString());

        settings.reportingGainLayout.performClick();
        picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.picker)).setValue(2);
        // Picker value 2 stores a gain of 20.
        picker.findViewById(R.id.doneBtn).performClick();
        assertEquals(20, Storage.getReportingGain(host.app));
    }

    @Test
    public void togglesStoreTheirState() {
        // The starting states are read first, so the test holds for either default; each click
        // must flip its flag.
        boolean smooth = Storage.getFilterMovingAvgEnabled(host.app), invert = Storage.getInvertSignalEnabled(host.app);
        settings.filterMovingAvgLayout.performClick();
        settings.invertSignalLayout.performClick();
        assertEquals(!smooth, Storage.getFilterMovingAvgEnabled(host.app));
        assertEquals(!invert, Storage.getInvertSignalEnabled(host.app));
        // The switch view must follow the stored value.
        assertEquals(!invert, settings.switchInvertSignal.isChecked());
    }

    @Test
    public void forgetDeviceAndClearDataAskFirst() {
        settings.getView().findViewById(R.id.forgetDevice).performClick();
        confirm();
        assertEquals("", Storage.getMacAddress(host.app));

        settings.clearCache.performClick();
        confirm();
        // Clear data must empty both MainDatabase and HRDatabase.
        assertEquals(0, MainDatabase.getAllCount(host.app));
        assertEquals(0, HRDatabase.getAllCount(host.app));
    }

    @Test
    public void resendSendsAStripAgain() throws Exception {
        // The strip from setUp uploads on its own first; waiting for getIsSent makes the resend a
        // second, separate upload.
        assertTrue(host.waitFor(Duration.ofSeconds(20), () -> MainDatabase.getByDT(host.app, TIME).getIsSent()));
        // The count before resending is the index at which the resent packet will appear.
        int uploads = host.upload.packets.size();
        settings.getView().findViewById(R.id.resendLayout).performClick();
        assertTrue(host.waitFor(Duration.ofSeconds(20), () -> host.upload.packets.size() > uploads));
        assertEquals(TIME, host.upload.packets.get(uploads).time);
    }

    @Test
    public void languageSpinnerOffersTheLanguagesAndStoresTheChoice() {
        // Two entries; the one at position 1 is expected to set the locale to "fa".
        assertEquals(2, settings.spinnerLang.getCount());
        assertEquals("فارسی", settings.spinnerLang.getItemAtPosition(1));
        SecurityManager before = System.getSecurityManager();
        // This manager turns System.exit into a SecurityException so the test JVM keeps running;
        // checkPermission is overridden to allow everything else, including restoring the previous
        // manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("restart");
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            settings.spinnerLang.setSelection(1);
            shadowOf(Looper.getMainLooper()).idle();
        } catch (SecurityException restart) {
            // the app restarts its process to take the new language
        } finally {
            // The previous manager is restored whether or not the exit was attempted.
            System.setSecurityManager(before);
        }
        assertEquals("fa", G.localeManager.getLanguage());
        // Changing the language must leave the lab build flag false.
        assertFalse(LibConfig.getBuildForLab());
    }
}
