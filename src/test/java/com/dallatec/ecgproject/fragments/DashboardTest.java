/*
 * Checks the home dashboard against a host started paired on a generated ECG trace. setUp builds
 * and starts a fresh host for every test and tearDown closes it. Most tests first run the host
 * until host.device reports connected, then advance it for a set time before reading views. The
 * cases cover the live chart and heart rate, the full-screen copy, device info shown in settings,
 * the scan stopping, electrode contact holding the recording back, and the countdown text.
 */
package com.dallatec.ecgproject.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dallatec.ecgproject.G;
import com.dallatec.ecgproject.R;
import com.dallatec.ecgproject.services.Traces;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.kc.heartlogic.LibConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import standin.AppHost;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost(Traces.ecg(75, 32));
        host.startPaired();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void liveChartReceivesFramesAndShowsTheHeartRateAndItsFullScreenCopyHidesTheDashboard() throws Exception {
        assertTrue(host.runUntil(Duration.ofSeconds(10), host.device::isConnected));
        host.run(Duration.ofSeconds(12));
        DashboardFragment dashboard = (DashboardFragment) host.activity().getSupportFragmentManager().findFragmentById(R.id.mainFragment);
        LiveFragment live = dashboard.liveFragmentInstance;
        // The pattern accepts 73 to 77 directly followed by "bpm" with no space; the message
        // argument shows the actual text when it fails.
        assertTrue(live.heartRateText.getText().toString(), live.heartRateText.getText().toString().matches("7[3-7]bpm"));
        // the draw thread runs in real time
        assertTrue("frames drawn", host.waitFor(Duration.ofSeconds(5), () -> live.series0.getItemCount() > 0));
        // playing again (the fit button) keeps one draw thread
        java.util.concurrent.ScheduledExecutorService drawing = live.executorService;
        // The executor is captured before playShow; if it is shut down afterwards, playShow
        // replaced the draw thread rather than adding a second one.
        live.playShow();
        assertTrue(drawing.isShutdown());
        assertEquals(View.VISIBLE, live.getView().getVisibility());
        // A height above 0 shows the chart was laid out and not left collapsed.
        assertTrue(live.chartView.getHeight() > 0);

        // a heart rate already queued when the full-screen button is tapped, then the same rate again
        String shown = live.heartRateText.getText().toString();
        // A shown "75bpm" becomes 75 once the suffix is stripped; parseInt throws if any other
        // text remains.
        int bpm = Integer.parseInt(shown.replace("bpm", ""));
        // One rate is sent before the switch and one after the looper idles, so the copy must show
        // the dashboard's text whichever of the two it receives.
        host.service().sendHR(bpm);
        host.activity().fullscreenLive();
        shadowOf(Looper.getMainLooper()).idle();
        host.service().sendHR(bpm);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fullscreen = host.activity().getSupportFragmentManager().findFragmentById(R.id.whole_fragment);
        assertTrue(fullscreen instanceof LiveFragment);
        // The full-screen copy must cover the dashboard with a background of its own.
        MainScreensTest.assertOpaque(fullscreen.getView());
        assertEquals(shown, ((LiveFragment) fullscreen).heartRateText.getText().toString());
    }

    @Test
    public void deviceInformationReachesSettings() {
        assertTrue(host.runUntil(Duration.ofSeconds(10), host.device::isConnected));
        host.run(Duration.ofSeconds(5));
        assertEquals(LibConfig.PCB_VERSION_TYPES.PCB_8_ed, G.getHardwareValue());
        ((BottomNavigationView) host.activity().findViewById(R.id.bottomTabs)).setSelectedItemId(R.id.menu_setting);
        shadowOf(Looper.getMainLooper()).idle();
        SettingFragment settings = (SettingFragment) host.activity().getSupportFragmentManager().findFragmentById(R.id.mainFragment);
        TextView info = settings.getView().findViewById(R.id.tvFirmwareVersion);
        // Expected format: the device address, then CRLF, then "Firmware " and the version string.
        assertEquals(AppHost.DEVICE_ADDRESS + "\r\nFirmware 1.4.2-8ed-0000", info.getText().toString());
    }

    @Test
    public void scanStopsOnceTheStoredDeviceIsSeen() {
        assertTrue(host.runUntil(Duration.ofSeconds(10), host.device::isConnected));
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // No registered scan callbacks means the scan was stopped once the stored device was found
        // and connected.
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
    }

    @Test
    public void untouchedElectrodesShowAPoorSignalAndHoldTheRecordingBack() {
        // Contact is lifted before connecting, so the first frames the dashboard sees already lack
        // it.
        host.device.setTouching(false);
        assertTrue(host.runUntil(Duration.ofSeconds(10), host.device::isConnected));
        host.run(Duration.ofSeconds(6));
        DashboardFragment dashboard = (DashboardFragment) host.activity().getSupportFragmentManager().findFragmentById(R.id.mainFragment);
        assertEquals(host.activity().getString(R.string.PoorSignal), dashboard.tvPocketSignalStatus.getText().toString());
        // Progress 0 means no recording has begun.
        assertEquals(0, dashboard.prgPercent.getProgress());

        host.device.setTouching(true);
        host.run(Duration.ofSeconds(5)); // stable for 3 s, then recording
        // Of the 5 s run, 3 s go to the stability wait, which leaves about 2 s of recording to
        // raise the progress.
        assertTrue(dashboard.prgPercent.getProgress() > 0);
    }

    @Test
    public void waitForAStableSignalCountsWholeSecondsUp() {
        DashboardFragment dashboard = (DashboardFragment) host.activity().getSupportFragmentManager().findFragmentById(R.id.mainFragment);
        // 2500 ms must show as 3, so a part second is rounded up and not truncated to 2.
        dashboard.showWait4StableSignal(2500L);
        assertTrue(dashboard.tvPocketSignalStatus.getText().toString(), dashboard.tvPocketSignalStatus.getText().toString().startsWith("3"));
    }
}
