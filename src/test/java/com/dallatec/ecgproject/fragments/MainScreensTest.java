package com.dallatec.ecgproject.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.dallatec.ecgproject.R;
import com.dallatec.ecgproject.Storage;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AppHost;

/** The tabs and the packet-id dialog of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {
    AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost(new float[]{0});
        host.start();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    Fragment tab(int menuId) {
        ((BottomNavigationView) host.activity().findViewById(R.id.bottomTabs)).setSelectedItemId(menuId);
        shadowOf(Looper.getMainLooper()).idle();
        return host.activity().getSupportFragmentManager().findFragmentById(R.id.mainFragment);
    }

    @Test
    public void tabsOpenTheirScreens() {
        assertTrue(tab(R.id.menu_history_pocket) instanceof PocketHistoryFragment);
        assertTrue(tab(R.id.menu_setting) instanceof SettingFragment);
        assertTrue(tab(R.id.menu_howtouse) instanceof HowTosFragment);
        assertTrue(tab(R.id.menu_home) instanceof DashboardFragment);
    }

    @Test
    public void packetIdDialogStoresTwelveCharactersAndRefusesOtherLengths() {
        host.activity().setPacketIdDlg(host.activity().findViewById(R.id.bottomTabs));
        Dialog dialog = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.findViewById(R.id.btnDoLater) != null) dialog = d;
        ((EditText) dialog.findViewById(R.id.input)).setText("ABC");
        dialog.findViewById(R.id.btnDone).performClick();
        assertEquals(host.activity().getString(R.string.incorrectPID), ShadowToast.getTextOfLatestToast());
        assertEquals("", Storage.getUserId(host.app));

        dialog.show();
        ((EditText) dialog.findViewById(R.id.input)).setText("ABCDEF123456");
        dialog.findViewById(R.id.btnDone).performClick();
        assertEquals("ABCDEF123456", Storage.getUserId(host.app));
    }
}
