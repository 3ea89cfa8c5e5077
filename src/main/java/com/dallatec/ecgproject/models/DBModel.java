/*
 * Plain holder with a getter and setter per field and no checks. Setters keep the given arrays and
 * list as they are, so later changes to those objects show through. The samples, tag list and
 * sample byte count describe the signal; the other fields carry the strip's note, mode, symptom
 * flags, scale, battery, heart rate, packet id, and the device's MAC address and firmware.
 */
package com.dallatec.ecgproject.models;

import java.util.ArrayList;

/**
 * A strip as PacketFunctions parses it from a stored rowpacket: its samples and what the packet
 * says of them. A new DBModel is empty: id 0 and no signal.
 */
public class DBModel {
    private int ID;
    private long time;
    /**
     * Samples of the strip; null until set.
     */
    private int[] ecgSignal;
    private boolean NUS;
    private String note;
    /**
     * A byte here, while HRModel keeps mode as an int.
     */
    private byte mode;
    /**
     * One flag per symptom; the length is whatever the caller sets.
     */
    private boolean[] alarm;
    private float scale;
    private int battery;
    private int HR;
    private String packetID;
    /**
     * Null until setTagIndexes is called.
     */
    private ArrayList<Integer> tagIndexes;
    private int sampleByteCount;
    private String macAddress;
    private String firmware;

    public int getID() { return ID; }
    public void setID(int ID) { this.ID = ID; }
    public long getTime() { return time; }
    public void setTime(long time) { this.time = time; }
    public int[] getEcgSignal() { return ecgSignal; }
    public void setEcgSignal(int[] ecgSignal) { this.ecgSignal = ecgSignal; }
    public void setNUS(boolean NUS) { this.NUS = NUS; }
    public String getNote() { return note; }
    public void setNote(String note) { this.note = note; }
    public byte getMode() { return mode; }
    public void setMode(byte mode) { this.mode = mode; }
    public boolean[] getAlarm() { return alarm; }
    public void setAlarm(boolean[] alarm) { this.alarm = alarm; }
    public float getScale() { return scale; }
    public void setScale(float scale) { this.scale = scale; }
    public int getBattery() { return battery; }
    public void setBattery(int battery) { this.battery = battery; }
    public int getHR() { return HR; }
    public void setHR(int HR) { this.HR = HR; }
    public String getPacketID() { return packetID; }
    public void setPacketID(String packetID) { this.packetID = packetID; }
    public ArrayList<Integer> getTagIndexes() { return tagIndexes; }
    public void setTagIndexes(ArrayList<Integer> tagIndexes) { this.tagIndexes = tagIndexes; }
    public int getSampleByteCount() { return sampleByteCount; }
    public void setSampleByteCount(int sampleByteCount) { this.sampleByteCount = sampleByteCount; }
    public void setMacAddress(String macAddress) { this.macAddress = macAddress; }
    public void setFirmware(String firmware) { this.firmware = firmware; }
}
