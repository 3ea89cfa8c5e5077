package com.dallatec.ecgproject;

import com.dallatec.ecgproject.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import standin.AppHost;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() throws Exception {
        float[] trace = standin.PocketEcgDevice.readTrace(java.nio.file.Paths.get("/tmp/trace75.txt"));
        try (AppHost host = new AppHost(trace)) {
            Storage.setMacAddress(host.app, AppHost.DEVICE_ADDRESS);
            Storage.setUserId(host.app, "ABCDEF123456");
            MainActivity a = host.start();
            for (int i = 0; i < 6; i++) {
                host.run(Duration.ofSeconds(10));
                System.out.println("STATE " + G.mBLEState + " connected " + host.device.isConnected() + " frames " + host.device.controlFrames.size() + " fw " + G.getFirmwareValue() + " batt " + G.getBatteryValue() + " HR " + host.service().HR + " rows " + com.dallatec.ecgproject.utility.MainDatabase.getAllCount(host.app) + " up " + host.upload.packets.size());
            }
            System.out.println("STATE " + G.mBLEState + " connected " + host.device.isConnected());
        }
    }
}
