/*
 * Drives one pocket recording from pairing to its exported report. The host starts paired and runs
 * until the save dialog appears, for up to 70 s. The test then types a note, taps Done and checks
 * that the note was stored in HRDatabase under the strip's recorded time. Last, it waits for a PDF
 * viewer to be started and checks the single PDF in the export folder. saveDialog is polled by
 * runUntil and reused to fetch the dialog once it shows.
 */
package com.dallatec.ecgproject.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.dallatec.ecgproject.R;
import com.dallatec.ecgproject.services.Traces;
import com.dallatec.ecgproject.utility.Config;
import com.dallatec.ecgproject.utility.HRDatabase;
import com.dallatec.ecgproject.utility.MainDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import standin.AppHost;

/** From connecting (which arms the recording) to the save dialog, the stored strip and its PDF. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PocketRecordingTest {
    @Test
    public void recordingEndsInTheSaveDialogAndItsPdfIsOfferedToAViewer() throws Exception {
        // try-with-resources closes the host even when an assertion fails, so its resources are
        // released before the next test.
        try (AppHost host = new AppHost(Traces.ecg(75, 32))) {
            MainActivity activity = host.startPaired();
            assertTrue("save dialog", host.runUntil(Duration.ofSeconds(70), () -> saveDialog() != null));
            // The strip is counted before the note is entered, so the row already exists when the
            // dialog shows; exactly one is expected.
            assertEquals(1, MainDatabase.getAllCount(host.app));

            Dialog save = saveDialog();
            ((EditText) save.findViewById(R.id.inputNote)).setText("after the walk");
            save.findViewById(R.id.doneBtn).performClick();
            // With one stored strip, entry 0 is that strip's time, which keys the HRDatabase
            // lookup below.
            long time = MainDatabase.getAllRecordedDates(host.app, 0, 0, 0, true).get(0);
            assertEquals("after the walk", HRDatabase.getByTime(time, host.app).getNote());

            // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below
            // still returns it.
            assertTrue("viewer", host.waitFor(Duration.ofSeconds(60), () -> shadowOf(activity).peekNextStartedActivity() != null));
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("application/pdf", view.getType());
            assertEquals("com.dallatec.ecgproject.provider", view.getData().getAuthority());
            // listFiles returns null when the folder is missing, hence assertNotNull before the
            // length check.
            File[] pdfs = new File(Config.getExportFolderPath(host.app)).listFiles((d, n) -> n.endsWith(".pdf"));
            assertNotNull(pdfs);
            assertEquals(1, pdfs.length);
            // More than 1000 bytes rules out an empty or stub file.
            assertTrue(pdfs[0].length() > 1000);
        }
    }

    /**
     * Returns the first showing dialog that holds both inputNote and titleNote, or null, which
     * keeps the runUntil condition polling.
     */
    static Dialog saveDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.findViewById(R.id.inputNote) != null && d.findViewById(R.id.titleNote) != null)
                return d;
        return null;
    }
}
