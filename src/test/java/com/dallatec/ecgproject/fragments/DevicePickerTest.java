/*
 * Starts the host without a stored device, picks the listed device within 15 s, waits until
 * G.mBLEState reaches 2, and checks that the chosen address was stored.
 */
package com.dallatec.ecgproject.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dallatec.ecgproject.G;
import com.dallatec.ecgproject.Storage;
import com.dallatec.ecgproject.services.Traces;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import standin.AppHost;

@RunWith(RobolectricTestRunner.class)
public class DevicePickerTest {
    @Test
    public void firstTimePickerListsTheDeviceAndConnects() throws Exception {
        try (AppHost host = new AppHost(Traces.ecg(75, 32))) {
            host.start();
            assertTrue("listed", host.pickDevice(Duration.ofSeconds(15)));
            // State 2 is the value this test takes as connected.
            assertTrue("connected", host.runUntil(Duration.ofSeconds(15), () -> G.mBLEState == 2));
            assertEquals(AppHost.DEVICE_ADDRESS, Storage.getMacAddress(host.app));
        }
    }
}
