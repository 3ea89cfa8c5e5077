/*
 * Data holder with getters and setters and two constructors. The empty constructor leaves every
 * field at its default. The full one sets every field except ID, which stays 0 until setID. The
 * alarm array is kept by reference.
 */
package com.dallatec.ecgproject.models;

/**
 * One row of HRDatabase's hr_table: a recorded strip's note, activity mode, symptoms (alarm),
 * heart rate, scale and battery, keyed by its time.
 */
public class HRModel {
    private int ID;
    /**
     * Activity code, which the history list turns into a label through
     * UtilityFunctions.getActivityStr.
     */
    private int mode;
    /**
     * Symptom flags, which the history list renders through UtilityFunctions.getSymptomStr.
     */
    private boolean[] alarm;
    private long time;
    /**
     * May be null; the history list checks before showing it.
     */
    private String note;
    private int HR;
    private float scale;
    private int battery;

    public HRModel() {
    }

    public HRModel(int mode, boolean[] alarm, long time, String note, int HR, float scale, int battery) {
        this.mode = mode;
        this.alarm = alarm;
        this.time = time;
        this.note = note;
        this.HR = HR;
        this.scale = scale;
        this.battery = battery;
    }

    public int getID() { return ID; }
    public void setID(int ID) { this.ID = ID; }
    public int getMode() { return mode; }
    public void setMode(int mode) { this.mode = mode; }
    public boolean[] getAlarm() { return alarm; }
    public void setAlarm(boolean[] alarm) { this.alarm = alarm; }
    public long getTime() { return time; }
    public void setTime(long time) { this.time = time; }
    public String getNote() { return note; }
    public void setNote(String note) { this.note = note; }
    public int getHR() { return HR; }
    public void setHR(int HR) { this.HR = HR; }
    public float getScale() { return scale; }
    public void setScale(float scale) { this.scale = scale; }
    public int getBattery() { return battery; }
    public void setBattery(int battery) { this.battery = battery; }
}
