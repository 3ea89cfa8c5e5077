package com.dallatec.ecgproject.DeviceAlpha;

import com.dallatec.ecgproject.utility.HeartRateSensor;
import com.dallatec.ecgproject.utility.UtilityFunctions;

import java.util.ArrayList;

/**
 * Singleton that decodes ECG packets and keeps a separate sample ring buffer for each channel.
 */
public class AlphaChannelBuffer {
    private static final String TAG_LIVEDISPATCHER = AlphaChannelBuffer.class.getSimpleName() + "_LiveDispatch";

    private static AlphaChannelBuffer instance;

    signalBuffer bufferCh1 = new signalBuffer(CHANNEL_TYPE.CH1);
    signalBuffer bufferCh2 = new signalBuffer(CHANNEL_TYPE.CH2);

    signalBuffer getBufferObj(CHANNEL_TYPE cur){
        switch (cur){
            case CH1:   return bufferCh1;
            case CH2:   return bufferCh2;
            default:
                return null;
        }
    }
    /**
     * Created on the first call, so every caller shares the same per-channel sample counters.
     */
    public static AlphaChannelBuffer getInstance() {
        if (instance == null)
            instance = new AlphaChannelBuffer();
        return instance;
    }

    public enum CHANNEL_TYPE {CH1, CH2}

    class signalBuffer {
        int[] buffer;
        Integer lastPacket_sampleNumber = null;
        Integer lastPacket_sampleCount = null;
        Integer lastPacket_lastReceivedSampleIndex = null;

        CHANNEL_TYPE channelType;
        int bufferIndex;


        public signalBuffer(CHANNEL_TYPE channelType) {
            this.channelType = channelType;
            bufferIndex = 0;
            buffer = new int[HeartRateSensor.BLE_PACKET_SIZE_ON_SOFTWARE() + 7992];
            lastPacket_sampleNumber = null;
            lastPacket_sampleCount = null;
            lastPacket_lastReceivedSampleIndex = null;
        }

    }

    void addSamplesToBuffer(CHANNEL_TYPE cur, int[] values) {
        for (int value : values) {
            // The index wraps modulo the buffer length, so once the buffer is full the oldest
            // samples are overwritten, while bufferIndex keeps counting up.
            getBufferObj(cur).buffer[getBufferObj(cur).bufferIndex%getBufferObj(cur).buffer.length] = value;
            getBufferObj(cur).bufferIndex++;
        }
    }

    public ArrayList<int[]> dataReceived(byte[] value) {
        // a packet shorter than its 2-byte header carries nothing to plot
        if (value == null || value.length < 2) {
            return null;
        }
        boolean lodStat = ((value[0] & (byte)0x40) == (byte)0x40);
        // packets flagged with lodStat carry nothing to plot
        if (lodStat) {
            return null;
        }
        CHANNEL_TYPE cur = ((value[0] & (byte)0x80) == (byte)0x80 ? CHANNEL_TYPE.CH2 : CHANNEL_TYPE.CH1);
        // 12-bit sample counter: low nibble of byte 0 followed by byte 1, e.g. 0x03, 0x20 gives
        // 0x320 = 800, always in 0..4095.
        int currentSampleNumber = ((value[0] & (byte)0x0F) << 8 ) + UtilityFunctions.CastByteToInt(value[1]);

        // The first packet on a channel counts as diff 1, so no loss is filled. The samples lost
        // are one fewer than the diff: the next packet starts right after the last index.
        int samplesDiff = (getBufferObj(cur).lastPacket_lastReceivedSampleIndex == null ? 1 : currentSampleNumber - getBufferObj(cur).lastPacket_lastReceivedSampleIndex);
        int samplesLossCounted = samplesDiff - 1;
        // lastPacket_sampleNumber and lastPacket_lastReceivedSampleIndex are set together, so it
        // is non-null here. A negative diff with an older start above the current one is a counter
        // rollover, e.g. last 4090, current 5 gives -4085 - 1 + 4096 = 10 (4091..4095, 0..4). Any
        // other negative diff skips the fill and still shows the packet, but for a repeat of the
        // last packet.
        if ((samplesDiff < 0) && (getBufferObj(cur).lastPacket_sampleNumber > currentSampleNumber)){
            //this means there was an overflow in currentSampleNumber.
            samplesLossCounted += 4096;
        } else if (samplesDiff == 0 || (samplesDiff < 0 && getBufferObj(cur).lastPacket_sampleNumber == currentSampleNumber)) {
            //Duplicate packet received.
            return null;
        }


        ArrayList<int[]> dataToShow = new ArrayList<>();
        // A gap fills samplesLossCounted placeholder samples of 40. They go into the buffer and
        // also become a row of their own, placed before the real samples.
        if (samplesLossCounted>0){
            int[] fakePacket = new int[samplesLossCounted + 2];
            // Every row has the layout [128, channel ordinal, samples...].
            fakePacket[0] = 128;
            fakePacket[1] = cur.ordinal();

            int[] missedSamples = new int[samplesLossCounted];
            for (int i=0; i<samplesLossCounted; i++) {
                missedSamples[i]=40;
                fakePacket[i+2] = 40;
            }

            addSamplesToBuffer(cur, missedSamples);
            dataToShow.add(fakePacket);
        }

        int[] samples = AlphaExtractor.ParseByes(value);

        // handle overflow in sample number.
        getBufferObj(cur).lastPacket_sampleNumber = currentSampleNumber;
        getBufferObj(cur).lastPacket_sampleCount = samples.length;
        // Index of the last sample, wrapped into 0..4095, e.g. SN 4090 with 10 samples gives 4099
        // - 4096 = 3. A packet with no samples leaves SN - 1.
        getBufferObj(cur).lastPacket_lastReceivedSampleIndex = currentSampleNumber + samples.length - 1;
        if ((getBufferObj(cur).lastPacket_lastReceivedSampleIndex) > 4095){
            getBufferObj(cur).lastPacket_lastReceivedSampleIndex = getBufferObj(cur).lastPacket_lastReceivedSampleIndex - 4096;
        }

        addSamplesToBuffer(cur, samples);
        int[] samplesToShow = new int[samples.length + 2];
        samplesToShow[0] = 128;
        samplesToShow[1] = cur.ordinal();

        for(int i = 0; i<samples.length; i++){
            samplesToShow[i+2] = samples[i];
        }
        dataToShow.add(samplesToShow);
        return dataToShow;
    }

}
