/*
 * Stand-in for the pocket ECG device, driven through Robolectric's Bluetooth shadows. It
 * advertises the name ECG_POCKET with the heart-rate service, accepts the app's GATT connection,
 * answers reads of its firmware and hardware revision, firmware configuration, serial number
 * (internal MAC) and battery (mV), keeps the control-point frames the app writes, and streams the
 * millivolt samples it is handed (looping) as notifications at 200 Hz: a packet counter, an event
 * byte (bit 0: tag pressed) and 12 samples of 12 bits, two in three bytes. It can drop packets, go
 * out of range, lose the electrode contact and report a tag press.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.dallatec.ecgproject.services.MessengerService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PocketEcgDevice {
    public static final String NAME = "ECG_POCKET";
    static final int SAMPLES_PER_PACKET = 12;
    public static final float OFFSET_MV = 5.5f;
    static final long PACKET_INTERVAL_MS = 1000L * SAMPLES_PER_PACKET / 200;

    public final String address;
    public String firmware = "1.4.2", hardware = "8.3.ED", serial = "A1:B2:C3:D4:E5:F6";
    public byte[] firmwareConfig = {0, 0, 0, 0};
    public int batteryMv = 2900;
    public final List<byte[]> controlFrames = new ArrayList<>();

    private final float[] millivolts;
    private int position = 0, sequence = 0, dropping = 0;
    private boolean inRange = true, touching = true, tagPressed = false;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic ecg;
    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public PocketEcgDevice(String address, float[] millivolts) {
        this.address = address;
        this.millivolts = millivolts;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(NAME);
    }

    /** A trace file: one millivolt value a line. */
    public static float[] readTrace(Path file) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(file))
            if (!line.trim().isEmpty()) lines.add(line.trim());
        float[] mv = new float[lines.size()];
        for (int i = 0; i < mv.length; i++) mv[i] = Float.parseFloat(lines.get(i));
        return mv;
    }

    /** Starts advertising and, once the app connects, streaming. */
    public void start() {
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }

    public void dropPackets(int count) {
        dropping += count;
    }

    public void pressTag() {
        tagPressed = true;
    }

    /** Electrodes untouched: the samples rail at zero. */
    public void setTouching(boolean touching) {
        this.touching = touching;
    }

    /** Out of range the link drops and nothing is advertised; back in range it advertises again. */
    public void setInRange(boolean inRange) {
        this.inRange = inRange;
        if (!inRange && gatt != null) {
            shadowOf(gatt).notifyDisconnection(address);
            gatt = null;
        }
    }

    public boolean isConnected() {
        return gatt != null;
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (inRange) {
                if (gatt == null || !shadowOf(device).getBluetoothGatts().contains(gatt) || shadowOf(gatt).isClosed())
                    lookForConnection();
                if (gatt != null)
                    sendPacket();
            }
            handler.postDelayed(this, PACKET_INTERVAL_MS);
        }
    };

    private void lookForConnection() {
        gatt = null;
        for (BluetoothGatt g : shadowOf(device).getBluetoothGatts()) {
            if (!shadowOf(g).isClosed() && shadowOf(g).getGattCallback() != null) {
                accept(g);
                return;
            }
        }
        advertise();
    }

    private void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isEnabled() || adapter.getBluetoothLeScanner() == null) return;
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[4 + 2 + name.length];
        record[0] = 3;
        record[1] = 0x03; // complete list of 16-bit service UUIDs
        record[2] = 0x0D;
        record[3] = 0x18;
        record[4] = (byte) (name.length + 1);
        record[5] = 0x09; // complete local name
        System.arraycopy(name, 0, record, 6, name.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -50, System.nanoTime());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
    }

    private void accept(BluetoothGatt g) {
        gatt = g;
        BluetoothGattService hr = new BluetoothGattService(MessengerService.HEART_RATE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        ecg = new BluetoothGattCharacteristic(MessengerService.ECG_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        ecg.addDescriptor(new BluetoothGattDescriptor(MessengerService.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        hr.addCharacteristic(ecg);
        hr.addCharacteristic(new BluetoothGattCharacteristic(MessengerService.CONTROL_POINT, BluetoothGattCharacteristic.PROPERTY_WRITE, 0) {
            @Override
            public boolean setValue(byte[] value) {
                controlFrames.add(value.clone());
                return super.setValue(value);
            }
        });
        BluetoothGattService info = new BluetoothGattService(MessengerService.DEVICE_INFO_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        info.addCharacteristic(readable(MessengerService.FIRMWARE_REVISION, firmware.getBytes(StandardCharsets.US_ASCII)));
        info.addCharacteristic(readable(MessengerService.HARDWARE_REVISION, hardware.getBytes(StandardCharsets.US_ASCII)));
        info.addCharacteristic(readable(MessengerService.SERIAL_NUMBER, serial.getBytes(StandardCharsets.US_ASCII)));
        info.addCharacteristic(readable(MessengerService.FIRMWARE_CONFIG, firmwareConfig));
        BluetoothGattService battery = new BluetoothGattService(MessengerService.BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        battery.addCharacteristic(readable(MessengerService.BATTERY_MV, new byte[]{(byte) batteryMv, (byte) (batteryMv >> 8)}));
        shadowOf(g).addDiscoverableService(hr);
        shadowOf(g).addDiscoverableService(info);
        shadowOf(g).addDiscoverableService(battery);
        shadowOf(g).allowCharacteristicNotification(ecg);
        shadowOf(g).notifyConnection(address);
    }

    private static BluetoothGattCharacteristic readable(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        c.setValue(value);
        return c;
    }

    private void sendPacket() {
        byte[] packet = new byte[2 + SAMPLES_PER_PACKET * 3 / 2];
        packet[0] = (byte) sequence;
        packet[1] = (byte) (tagPressed ? 1 : 0);
        for (int i = 0; i < SAMPLES_PER_PACKET; i++) {
            int adc = touching ? toAdc(millivolts[position]) : 0;
            position = (position + 1) % millivolts.length;
            int at = 2 + (i / 2) * 3;
            if (i % 2 == 0) {
                packet[at] = (byte) adc;
                packet[at + 1] = (byte) (adc >> 8 & 0x0F);
            } else {
                packet[at + 1] |= (byte) ((adc & 0x0F) << 4);
                packet[at + 2] = (byte) (adc >> 4);
            }
        }
        sequence = (sequence + 1) & 0xFF;
        if (dropping > 0) {
            dropping--;
            return;
        }
        tagPressed = false;
        if (shadowOf(gatt).getGattCallback() != null && shadowOf(gatt).isConnected())
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ecg, packet);
    }

    /**
     * Millivolts to the 12-bit count of hardware revision 8.3.ED: 11 mV full scale, the signal
     * riding on the front end's mid-scale offset; 40 is the filler mark, so it is never sent.
     */
    public static int toAdc(float mv) {
        int adc = Math.max(0, Math.min(4095, Math.round((mv + OFFSET_MV) * 4096f / 11f)));
        return adc == 40 ? 41 : adc;
    }
}
