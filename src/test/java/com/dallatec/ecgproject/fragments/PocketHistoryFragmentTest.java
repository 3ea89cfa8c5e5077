/*
 * Seeds two strips into the database, at 1_700_000_000_000 and 1_700_000_100_000 ms, before the
 * activity starts, then opens the history tab. The tests cover newest-first order, marking a strip
 * as uploaded, deleting after confirmation until the list is empty, searching by note and by date,
 * and opening a strip's PDF report. history() reads the fragment from mainFragment afresh on each
 * call.
 */
package com.dallatec.ecgproject.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AlertDialog;

import com.dallatec.ecgproject.R;
import com.dallatec.ecgproject.utility.MainDatabase;
import com.dallatec.ecgproject.utility.PacketFunctions;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.kc.heartlogic.LibConfig;
import com.kc.heartlogic.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

import standin.AppHost;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PocketHistoryFragmentTest {
    AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost(new float[]{0});
        // Strips are added before host.start so the history list loads both when it is first
        // created; their notes read "note 1700000000000" and "note 1700000100000".
        for (long time : new long[]{1_700_000_000_000L, 1_700_000_100_000L})
            new PacketFunctions(new int[8000], true, "note " + time, 1, new boolean[10], 1f, 2900, 72, "ABCDEF123456",
                    time, new ArrayList<>(), 2, LibConfig.PCB_VERSION_TYPES.PCB_8_ed, "A1:B2:C3:D4:E5:F6", "1.4.2").addToDB(host.app, null);
        host.start();
        ((BottomNavigationView) host.activity().findViewById(R.id.bottomTabs)).setSelectedItemId(R.id.menu_history_pocket);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    PocketHistoryFragment history() {
        return (PocketHistoryFragment) host.activity().getSupportFragmentManager().findFragmentById(R.id.mainFragment);
    }

    @Test
    public void listsNewestFirstDeletesAfterConfirmingAndMarksUploads() {
        PocketHistoryFragment history = history();
        assertEquals(2, history.adapter.strips.size());
        // Newest first: the later time sits at index 0.
        assertEquals(1_700_000_100_000L, history.adapter.strips.get(0).time);
        assertEquals(View.GONE, history.tvEmpty.getVisibility());

        // Marking the older time must update index 1, its place in newest-first order.
        history.updateStripRecordDetail(1_700_000_000_000L);
        assertTrue(history.adapter.strips.get(1).sent);

        // Index 0 is the newer strip; the positive button confirms, and idling runs the work the
        // click posts.
        history.confirmDelete(history.adapter.strips.get(0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, MainDatabase.getAllCount(host.app));
        assertEquals(1, history.adapter.strips.size());

        history.confirmDelete(history.adapter.strips.get(0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the last strip is deleted, the empty label replaces the list.
        assertEquals(View.VISIBLE, history.tvEmpty.getVisibility());
    }

    @Test
    public void searchFindsStripsByNoteAndDate() {
        PocketHistoryFragment history = history();
        // The filter runs on setText itself, since the list size is checked with no looper idle.
        history.etSearch.setText("note 1700000100000");
        assertEquals(1, history.adapter.strips.size());
        // The two times are 100 s apart: 1_700_000_000 s falls 20 s into a minute, so adding 100 s
        // lands two minutes later, and the minute-precision text matches only one strip.
        history.etSearch.setText(Utils.UtcInstantToDateString(1_700_000_000_000L, "yyyy-MM-dd HH:mm"));
        assertEquals(1, history.adapter.strips.size());
        history.etSearch.setText("nothing like it");
        assertEquals(View.VISIBLE, history.tvEmpty.getVisibility());
    }

    @Test
    public void aStripOpensItsReport() throws Exception {
        PocketHistoryFragment history = history();
        RecyclerView list = history.rvStrips;
        // The list must be measured and laid out, here at 1000 by 2000 px, before
        // findViewHolderForAdapterPosition can return a bound holder instead of null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The report is built after the click, so the test polls for up to 60 s until a viewer
        // start is queued.
        assertTrue(host.waitFor(Duration.ofSeconds(60), () -> shadowOf(host.activity()).peekNextStartedActivity() != null));
        Intent view = shadowOf(host.activity()).getNextStartedActivity();
        assertEquals("application/pdf", view.getType());
    }
}
