/*
 * Drives the app end to end under Robolectric. Before each test an AppHost is built around a 32 s
 * synthetic trace at 75 bpm and started paired. Each test then advances the host for given
 * durations with run, runUntil and waitFor while acting on host.device. The first test checks that
 * one recorded strip is stored under the same time in MainDatabase, HRDatabase and
 * PacketDeviceInfoDatabase, that its samples follow the trace apart from fillers, and that the
 * stored row is uploaded byte for byte. The second checks reconnection after the device goes out
 * of range, and that a tag press reaches the dashboard counter.
 */
package com.dallatec.ecgproject.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dallatec.ecgproject.G;
import com.dallatec.ecgproject.R;
import com.dallatec.ecgproject.fragments.DashboardFragment;
import com.dallatec.ecgproject.models.DBModel;
import com.dallatec.ecgproject.models.RowPacketModel;
import com.dallatec.ecgproject.utility.HRDatabase;
import com.dallatec.ecgproject.utility.MainDatabase;
import com.dallatec.ecgproject.utility.PacketDeviceInfoDatabase;

import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import standin.AppHost;
import standin.PocketEcgDevice;

/** The pocket device stand-in, through MessengerService, to MainActivity, the tables and the upload. */
@RunWith(RobolectricTestRunner.class)
public class MessengerServiceTest {
    AppHost host;
    /**
     * The trace is 6400 samples (32 s at 200 Hz); alignment wraps indices modulo that length, so
     * the stored strip may start anywhere in it.
     */
    float[] trace = Traces.ecg(75, 32);

    @Before
    public void setUp() throws Exception {
        host = new AppHost(trace);
        host.startPaired();
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, so each test starts with a fresh host from setUp.
        host.close();
    }

    @Test
    public void recordedStripIsStoredWithItsSamplesAndUploadedWhole() throws Exception {
        assertTrue("connected", host.runUntil(Duration.ofSeconds(10), host.device::isConnected));
        host.run(Duration.ofSeconds(6)); // stable for 3 s, then recording
        // Two dropped packets must leave exactly 24 fillers in the strip, as checked below, so the
        // test expects 12 per packet.
        host.device.dropPackets(2);
        assertTrue("strip stored", host.runUntil(Duration.ofSeconds(60), () -> MainDatabase.getAllCount(host.app) == 1));

        List<Long> times = MainDatabase.getAllRecordedDates(host.app, 0, 0, 0, true);
        long time = times.get(0);
        assertNotNull(HRDatabase.getByTime(time, host.app));
        assertNotNull(PacketDeviceInfoDatabase.getByTime(host.app, time));
        DBModel strip = MainDatabase.getModelBaseTime(time, host.app);
        int[] samples = strip.getEcgSignal();
        // 8000 samples, which is 40 s at the trace's 200 Hz.
        assertEquals(40 * 200, samples.length);

        // the samples are the trace's, in order, but for the 24 of the dropped packets
        int offset = alignment(samples);
        int fillers = 0;
        for (int j = 0; j < samples.length; j++) {
            // Any stored 40 counts as a filler, so the check relies on no real trace sample
            // converting to 40 through toAdc.
            if (samples[j] == 40) fillers++;
            else assertEquals("sample " + j, PocketEcgDevice.toAdc(trace[(offset + j) % trace.length]), samples[j]);
        }
        assertEquals(24, fillers);

        // Both conditions must hold: some packet reached host.upload, and the stored row is marked
        // sent.
        assertTrue("uploaded", host.waitFor(Duration.ofSeconds(30), () -> !host.upload.packets.isEmpty()
                && MainDatabase.getByDT(host.app, time).getIsSent()));
        RowPacketModel row = MainDatabase.getByDT(host.app, time);
        // The first upload carries exactly the stored row's bytes, with the fixed packet id and
        // the strip's time.
        assertArrayEquals(row.getData(), host.upload.packets.get(0).bytes);
        assertEquals("ABCDEF123456", host.upload.packets.get(0).packetId);
        assertEquals(time, host.upload.packets.get(0).time);
    }

    /**
     * Finds the offset o for which sample j equals toAdc(trace[(o + j) % length]). It skips
     * leading fillers, then tries each offset against the next 100 samples, with any 40 matching,
     * and returns the first offset that fits.
     */
    private int alignment(int[] samples) {
        int first = 0;
        while (samples[first] == 40) first++;
        for (int o = 0; o < trace.length; o++) {
            boolean match = true;
            for (int j = first; j < first + 100 && match; j++)
                match = samples[j] == 40 || samples[j] == PocketEcgDevice.toAdc(trace[(o + j) % trace.length]);
            if (match) return o;
        }
        throw new AssertionError("the strip is not the trace");
    }

    @Test
    public void aDeviceOutOfRangeIsReconnectedAndItsTagPressReported() {
        // Waits for G.mBLEState 2, the same value the later "reconnected" check expects.
        assertTrue(host.runUntil(Duration.ofSeconds(10), () -> G.mBLEState == 2));
        host.device.setInRange(false);
        // Going out of range must both set the state to 0 and set G.autoReconnectStatus within 5
        // s.
        assertTrue("link lost", host.runUntil(Duration.ofSeconds(5), () -> G.mBLEState == 0 && G.autoReconnectStatus));
        // The device stays out of range for 10 s before it returns.
        host.run(Duration.ofSeconds(10));
        host.device.setInRange(true);
        assertTrue("reconnected", host.runUntil(Duration.ofSeconds(10), () -> G.mBLEState == 2));

        host.device.pressTag();
        host.run(Duration.ofSeconds(1));
        // The cast assumes a DashboardFragment sits in R.id.mainFragment of the host's activity;
        // one tag press should show as "1" there.
        DashboardFragment dashboard = (DashboardFragment) host.activity().getSupportFragmentManager().findFragmentById(R.id.mainFragment);
        assertEquals("1", ((TextView) dashboard.getView().findViewById(R.id.tvTagEventCounter)).getText().toString());
    }
}
