/*
 * Exercises MainActivity's tabs, the packet-id dialog and the how-to pages on a host fed a single
 * zero sample and started without pairing. tab selects a bottom-navigation item, idles the main
 * looper and returns whatever fragment then sits in mainFragment. Pages opened over a screen are
 * looked up in whole_fragment and checked with assertOpaque, which DashboardTest also calls for
 * its full-screen copy. Each test gets its own host from setUp, and tearDown closes it.
 */
package com.dallatec.ecgproject.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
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
        // Without idling, the fragment transaction is still pending and findFragmentById returns
        // the previous tab.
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
        // The packet-id dialog is recognised by its btnDoLater view; if several match, the last
        // one found is kept.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.findViewById(R.id.btnDoLater) != null) dialog = d;
        ((EditText) dialog.findViewById(R.id.input)).setText("ABC");
        // "ABC" has 3 characters, not 12, so Done shows the incorrectPID toast and the stored user
        // id stays empty.
        dialog.findViewById(R.id.btnDone).performClick();
        assertEquals(host.activity().getString(R.string.incorrectPID), ShadowToast.getTextOfLatestToast());
        assertEquals("", Storage.getUserId(host.app));

        dialog.show();
        ((EditText) dialog.findViewById(R.id.input)).setText("ABCDEF123456");
        // Exactly 12 characters pass and are stored as typed.
        dialog.findViewById(R.id.btnDone).performClick();
        assertEquals("ABCDEF123456", Storage.getUserId(host.app));
    }

    @Test
    public void howToPagesOpenAndHideTheCardsBeneath() {
        View howTos = tab(R.id.menu_howtouse).getView();
        // The card's first child is read as its title text.
        TextView title = (TextView) ((ViewGroup) howTos.findViewById(R.id.cvSettingUp)).getChildAt(0);
        assertEquals(host.activity().getString(R.string.howtos_card_settingup), title.getText().toString());
        howTos.findViewById(R.id.cvSettingUp).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment page = host.activity().getSupportFragmentManager().findFragmentById(R.id.whole_fragment);
        assertTrue(page instanceof HowTosSettingUpFragment);
        assertOpaque(page.getView());
        TextView step6 = page.getView().findViewById(R.id.tvStep6);
        Spanned text = (Spanned) step6.getText();
        // Step 6 carries exactly two ImageSpan objects across its whole text.
        assertEquals(2, text.getSpans(0, text.length(), ImageSpan.class).length);

        // Popping the back stack removes the setting-up page, so the next card opens its page in
        // an empty whole_fragment; howTos still refers to the how-tos screen beneath.
        host.activity().getSupportFragmentManager().popBackStackImmediate();
        howTos.findViewById(R.id.cvTakeECG).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        page = host.activity().getSupportFragmentManager().findFragmentById(R.id.whole_fragment);
        assertTrue(page instanceof HowTosTakeECGFragment);
        assertOpaque(page.getView());

        // The FAQ card opens no fragment; instead it starts an activity whose data string must
        // equal the PocketFaqWebAddress resource.
        howTos.findViewById(R.id.cvFaq).performClick();
        Intent web = shadowOf(host.activity()).getNextStartedActivity();
        assertEquals(host.activity().getString(R.string.PocketFaqWebAddress), web.getDataString());
    }

    /** A page placed over another screen has a background of its own that nothing shows through. */
    static void assertOpaque(View page) {
        // A background of any other drawable type fails here, even one that looks opaque.
        assertTrue(page.getBackground() instanceof ColorDrawable);
        // Alpha runs from 0 to 255, so 255 means fully opaque.
        assertEquals(255, ((ColorDrawable) page.getBackground()).getAlpha());
    }
}
