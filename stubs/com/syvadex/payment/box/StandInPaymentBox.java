/*
 * STAND-IN, not the product: a plain stand-in for one SyvaDex payment box, the BLE device that the
 * SDK talks to. The box is hardware and is not rebuilt; this plays one box through Robolectric's
 * Bluetooth shadows so that the tests and the example can run the SDK end to end. It advertises the
 * payment service with its 21-byte payload, takes a GATT connection (or refuses it with status 133
 * when told), and answers each command with one notify that echoes the bytes it received. Nothing
 * here decides what the SDK reports.
 */
package com.syvadex.payment.box;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothLeScanner.ScanParams;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class StandInPaymentBox {

    private static final UUID SERVICE = UUID.fromString("BC280001-610E-4C94-A5E2-0F352D4B5256");
    private static final UUID READ_NOTIFY = UUID.fromString("BC280002-610E-4C94-A5E2-0F352D4B5256");
    private static final UUID WRITE = UUID.fromString("BC280003-610E-4C94-A5E2-0F352D4B5256");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** How long, in real time, advertise() waits for the SDK's scan thread to start a scan. */
    private static final long SCAN_WAIT_MS = 3000;

    private final BluetoothDevice device;
    private final int rssi;
    private final byte[] payload = new byte[21];
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean silent;
    /** How many more connection attempts fail with status 133. */
    private int refusals;
    /** The newest GATT link that the SDK opened to this box. */
    private Link link;

    /**
     * hardwareId is the 6-byte device_hwid that makes the unique id; an activated box has a
     * non-zero coding_key; firmwareVersion is one byte, 0x12 for "1.2".
     */
    public StandInPaymentBox(String address, int rssi, byte[] hardwareId, boolean activated, int firmwareVersion) {
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.rssi = rssi;
        // timestamp_cnt_l 1, timestamp_cnt_h 1, mac_addr 4, device_hwid 6, coding_key 4,
        // work_mode 2, work_value 2, firmware version 1
        payload[0] = 1;
        String[] octets = address.split(":");
        for (int i = 0; i < 4; i++) {
            payload[2 + i] = (byte) Integer.parseInt(octets[2 + i], 16);
        }
        System.arraycopy(hardwareId, 0, payload, 6, 6);
        if (activated) {
            payload[12] = 0x5A;
            payload[15] = 0x3C;
        }
        payload[20] = (byte) firmwareVersion;
        shadowOf(device).setGattConnectionInterceptor(this::acceptConnection);
    }

    /** A silent box takes commands and never answers. */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** The next attempts to connect fail with status 133 (GATT_ERROR), as a busy radio gives. */
    public void refuseConnections(int attempts) {
        refusals = attempts;
    }

    /** The box drops the link, as when it goes out of range. */
    public void dropLink() {
        shadowOf(link.linkGatt).notifyDisconnection(device.getAddress());
    }

    /** The box sends one more notify on its open link, unasked. */
    public void sendNotify(byte[] value) {
        link.notify(value);
    }

    /**
     * Call on the main (test) thread. Waits, bounded, for an active scan, then hands this box's
     * advertisement to each active scan whose filters match it, and to each older LeScanCallback
     * scan, which has no filter. Returns whether any scan heard it.
     */
    public boolean advertise() throws InterruptedException {
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        long end = System.currentTimeMillis() + SCAN_WAIT_MS;
        while (scanner.getActiveScans().isEmpty() && adapter.getLeScanCallbacks().isEmpty()
                && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        byte[] record = scanRecord();
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi,
                SystemClock.elapsedRealtimeNanos());
        boolean heard = false;
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(adapter.getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, record);
            heard = true;
        }
        for (ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
            if (scan.scanCallback() != null && matches(scan.scanFilters(), result)) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                heard = true;
            }
        }
        return heard;
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    /** Flags, the 128-bit service UUID, and 16-bit Service Data whose data after its UUID is the payload. */
    private byte[] scanRecord() {
        ByteBuffer record = ByteBuffer.allocate(3 + 18 + 4 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        record.put(new byte[] {2, 0x01, 0x06});
        record.put((byte) 17).put((byte) 0x07)
                .putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        record.put((byte) (3 + payload.length)).put((byte) 0x16).putShort((short) 0xBC28).put(payload);
        return record.array();
    }

    /** Runs inside connectGatt: offers the payment service and accepts the link. */
    private void acceptConnection(BluetoothGatt newGatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic readNotify = new BluetoothGattCharacteristic(READ_NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        readNotify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(readNotify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));

        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(readNotify);
        link = new Link(newGatt, shadow.getGattCallback());
        shadow.setGattCallback(link);
        // Posted: the SDK keeps the gatt only once connectGatt has returned.
        mainHandler.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /**
     * Sits between the shadow and the SDK's callback. It collects the written chunks and, once the
     * writes go quiet, answers with one notify. A closed gatt calls nothing back, as on a phone.
     */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGatt linkGatt;
        private final BluetoothGattCallback app;
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();
        private final Runnable reply = this::reply;

        Link(BluetoothGatt linkGatt, BluetoothGattCallback app) {
            this.linkGatt = linkGatt;
            this.app = app;
        }

        private boolean open() {
            return !shadowOf(linkGatt).isClosed();
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (!open()) {
                return;
            }
            if (refusals > 0 && newState == BluetoothProfile.STATE_CONNECTED) {
                refusals--;
                app.onConnectionStateChange(g, 133, BluetoothProfile.STATE_DISCONNECTED);
            } else {
                app.onConnectionStateChange(g, status, newState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (open()) {
                app.onServicesDiscovered(g, status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (open()) {
                app.onDescriptorWrite(g, descriptor, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (!open()) {
                return;
            }
            received.writeBytes(characteristic.getValue());
            mainHandler.removeCallbacks(reply);
            mainHandler.post(reply);
            app.onCharacteristicWrite(g, characteristic, status);
        }

        /** The reply echoes the whole command received. */
        private void reply() {
            byte[] command = received.toByteArray();
            received.reset();
            if (!silent) {
                notify(command);
            }
        }

        private void notify(byte[] value) {
            if (open() && shadowOf(linkGatt).isConnected()) {
                BluetoothGattCharacteristic readNotify = linkGatt.getService(SERVICE).getCharacteristic(READ_NOTIFY);
                readNotify.setValue(value);
                app.onCharacteristicChanged(linkGatt, readNotify);
            }
        }
    }
}
