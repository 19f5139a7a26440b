/*
 * Drives one PeripheralManager through a scan, a connect by unique id, a command, a cancel and a
 * scan with a bad RSSI, and prints whatever reaches each listener. Robolectric's main looper is
 * paused, so after each call that schedules work, idleFor runs the callbacks that have come due.
 * Results come back only through the listeners, which fill found and connected, so each step reads
 * its box from those lists. Each step depends on the one before it, and the run stops early if no
 * box is found or none connects.
 */
package com.syvadex.payment.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;

import com.syvadex.payment.box.StandInPaymentBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The SDK end to end, as an app uses it, against two stand-in payment boxes under Robolectric.
 * Run it with: mvn -B test -Dtest=PaymentExample -Dsurefire.failIfNoSpecifiedTests=false
 * It prints each step and its result and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentExample {

    private static void print(String line) {
        System.out.println(line);
    }

    /** Runs what the main thread has due within the next millis (Robolectric's paused looper). */
    private static void idleFor(long millis) {
        // Advances the paused main looper's clock by millis and runs everything that falls due,
        // including delayed posts such as the end of a timed scan; idleFor(0) runs only what is
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Declared as a test so the Robolectric runner supplies the Android environment; it passes
     * unless something throws.
     */
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The shadow adapter must be enabled; InputCheckTest shows that a disabled adapter makes a
        // scan fail with ERROR_CODE_BLE_SERVICE.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The near box: its RSSI of -55 passes the -70 threshold used below, and the true flag
        // with 0x12 match the activated box at firmware 1.2 that ConnectionTest checks.
        StandInPaymentBox nearBox = new StandInPaymentBox("00:11:22:33:44:55", -55,
                new byte[] {(byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4, (byte) 0xE5, (byte) 0xF6}, true, 0x12);
        // At -90 this box falls below -70, so the timed scan leaves it out and found holds only
        // the near box.
        StandInPaymentBox farBox = new StandInPaymentBox("00:11:22:33:44:66", -90,
                new byte[] {0x10, 0x20, 0x30, 0x40, 0x50, 0x60}, false, 0x11);

        // The listeners append to these lists, so each step below learns its results by checking
        // them after idling.
        final List<DiscoveredDevice> found = new ArrayList<>();
        final List<DiscoveredDevice> connected = new ArrayList<>();
        // Every failure in the run reaches this single error listener, and it is only printed.
        PeripheralManager manager = new PeripheralManager(error -> print("   error: " + error));
        manager.setOnScanCompleteListener(devices -> {
            print("   found " + devices.size() + " box(es)");
            for (DiscoveredDevice device : devices) {
                print("   " + device.getUniqueId() + " rssi " + device.getRssi() + " firmware "
                        + device.getFirmwareVersion() + " activated " + device.isActivated());
                found.add(device);
            }
        });
        manager.setOnConnectCompleteListener(device -> {
            print("   connected to " + device.getUniqueId() + " at " + device.getAddress());
            connected.add(device);
        });
        manager.setOnSendDataCompleteListener(data -> print("   reply: " + BleUtil.byte2hex(data.getData())));

        print("1. Scan for 2 seconds, keeping boxes at RSSI -70 or above (boxes at -55 and -90)");
        // A two-second window with a -70 threshold; ScanTest shows the result set is reported
        // once, when the interval ends.
        manager.startScanWithTimeInterval(context, 2, -70, Constants.DEVICE_MODE_PAY, Constants.DEVICE_TYPE_PAYMENT_DEVICE);
        nearBox.advertise();
        farBox.advertise();
        // Advancing by the full 2000 ms fires the end-of-scan report; with less, found would still
        // be empty here.
        idleFor(2000);
        if (found.isEmpty()) {
            print("   no box found; stopping");
            return;
        }

        // The first reported device; with the -70 filter only the near box can be in the list.
        String uniqueId = found.get(0).getUniqueId();
        print("2. Connect to " + uniqueId);
        manager.connectWithId(context, 5, uniqueId, -70, Constants.DEVICE_MODE_PAY, Constants.DEVICE_TYPE_PAYMENT_DEVICE);
        // The box advertises after connectWithId is called so the manager can find the id it was
        // given.
        nearBox.advertise();
        // A zero-length idle runs the connect callbacks that are already queued, as
        // connectStrongBox does in the tests.
        idleFor(0);
        print("   peripheral: " + manager.getConnectingPaymentPeripheral());
        if (connected.isEmpty()) {
            print("   not connected; stopping");
            manager.stopScan();
            return;
        }
        // The device delivered by the connect listener is the handle that the send and cancel
        // calls take.
        DiscoveredDevice box = connected.get(0);

        byte[] command = new byte[45];
        // Bytes 0 to 44 make the reply easy to compare; ConnectionTest shows 45 bytes go out as
        // writes of 20, 20 and 5.
        for (int i = 0; i < command.length; i++) {
            command[i] = (byte) i;
        }
        print("3. Send a 45-byte command: " + BleUtil.byte2hex(command));
        manager.sendDataWithReponse(box, command);
        idleFor(0);

        print("4. Cancel the connection");
        // After cancelConnection, ConnectionTest shows that a send is refused with
        // ERROR_CODE_DEVICE_NOT_CONNECT, which the error listener prints.
        manager.cancelConnection(box);
        idleFor(0);
        print("   cancelled; a send now gives:");
        manager.sendDataWithReponse(box, command);

        print("5. Scan with an RSSI of 5");
        // InputCheckTest shows that a positive RSSI of 1 is rejected with ERROR_CODE_RSSI_VALUE
        // and starts no scan.
        manager.startScanWithRSSI(context, 5, Constants.DEVICE_MODE_PAY, Constants.DEVICE_TYPE_PAYMENT_DEVICE);
    }
}
