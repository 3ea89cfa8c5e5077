/*
 * Immutable record written once per stored strip. MessengerService builds it with the strip's
 * time, the device's serial-number text, firmware revision, PCB type and the app's build version,
 * and history deletion removes it by that time.
 */
package com.dallatec.ecgproject.models;

import com.kc.heartlogic.LibConfig;

/**
 * The device a strip was recorded with (PacketDeviceInfoDatabase), keyed by the strip's time.
 */
public class PacketDeviceInfoModel {
    /**
     * Same value as the strip's packet time, which joins this row to the other databases.
     */
    private final long time;
    private final String deviceMacAddress;
    private final String deviceFirmwareVersion;
    private final LibConfig.PCB_VERSION_TYPES devicePCBVersion;
    private final String appVersion;

    public PacketDeviceInfoModel(long time, String deviceMacAddress, String deviceFirmwareVersion, LibConfig.PCB_VERSION_TYPES devicePCBVersion, String appVersion) {
        this.time = time;
        this.deviceMacAddress = deviceMacAddress;
        this.deviceFirmwareVersion = deviceFirmwareVersion;
        this.devicePCBVersion = devicePCBVersion;
        this.appVersion = appVersion;
    }

    public long getTime() { return time; }
    public String getDeviceMacAddress() { return deviceMacAddress; }
    public String getDeviceFirmwareVersion() { return deviceFirmwareVersion; }
    public LibConfig.PCB_VERSION_TYPES getDevicePCBVersion() { return devicePCBVersion; }
    public String getAppVersion() { return appVersion; }
}
