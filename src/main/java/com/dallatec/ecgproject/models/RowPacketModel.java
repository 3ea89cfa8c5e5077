/*
 * Mutable holder. The three-argument constructor leaves ID at 0; the four-argument one chains to
 * it and then sets ID. The byte array is kept by reference.
 */
package com.dallatec.ecgproject.models;

/**
 * One row of MainDatabase's rowpacket table: a strip's packet bytes, its time and whether it was
 * uploaded.
 */
public class RowPacketModel {
    private long ID;
    private long time;
    private byte[] data;
    private boolean isSent;

    public RowPacketModel() {
    }

    public RowPacketModel(long time, byte[] data, boolean isSent) {
        this.time = time;
        this.data = data;
        this.isSent = isSent;
    }

    public RowPacketModel(long ID, long time, byte[] data, boolean isSent) {
        this(time, data, isSent);
        this.ID = ID;
    }

    public long getID() { return ID; }
    public void setID(long ID) { this.ID = ID; }
    public long getTime() { return time; }
    public void setTime(long time) { this.time = time; }
    public byte[] getData() { return data; }
    public void setData(byte[] data) { this.data = data; }
    /**
     * Read by the history list to choose between the uploaded and not-synced labels.
     */
    public boolean getIsSent() { return isSent; }
    public void setIsSent(boolean isSent) { this.isSent = isSent; }
}
