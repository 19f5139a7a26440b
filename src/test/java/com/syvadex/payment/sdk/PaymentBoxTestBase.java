package com.syvadex.payment.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;

import com.syvadex.payment.box.StandInPaymentBox;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** A PeripheralManager joined as an app joins it, recording what reaches each listener. */
@RunWith(RobolectricTestRunner.class)
public abstract class PaymentBoxTestBase {

    /**
     * Each id is the hex of that box's six id bytes as the parser prints them, for example A1 B2
     * C3 D4 E5 F6 gives A1B2C3D4E5F6.
     */
    static final String STRONG_ID = "A1B2C3D4E5F6";
    static final String WEAK_ID = "0102030405FF";
    static final int PAY = Constants.DEVICE_MODE_PAY;
    static final int DEVICE = Constants.DEVICE_TYPE_PAYMENT_DEVICE;

    final Context context = RuntimeEnvironment.getApplication();
    final List<BoxError> errors = new ArrayList<>();
    final List<Set<DiscoveredDevice>> scans = new ArrayList<>();
    final List<DiscoveredDevice> connected = new ArrayList<>();
    final List<BoxData> replies = new ArrayList<>();
    PeripheralManager manager;
    StandInPaymentBox strongBox;
    StandInPaymentBox weakBox;

    @Before
    public void setUpManager() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        strongBox = new StandInPaymentBox("00:11:22:33:44:55", -60,
                new byte[] {(byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4, (byte) 0xE5, (byte) 0xF6}, true, 0x12);
        weakBox = new StandInPaymentBox("00:11:22:33:44:66", -85, new byte[] {1, 2, 3, 4, 5, (byte) 0xFF}, false, 0x10);
        manager = new PeripheralManager(errors::add);
        // Each report is copied into a HashSet, so the record holds that moment's devices and
        // order plays no part in the comparisons.
        manager.setOnScanCompleteListener(devices -> scans.add(new HashSet<>(devices)));
        manager.setOnConnectCompleteListener(connected::add);
        manager.setOnSendDataCompleteListener(replies::add);
    }

    @After
    public void stopScanThread() {
        manager.stopScan();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Connects to the strong box by its unique id and returns the device the SDK reported. */
    DiscoveredDevice connectStrongBox() throws InterruptedException {
        // A threshold of -100 lets either box through; the box advertises after the call so the
        // manager can find it, and idleFor(0) runs the queued connect callbacks.
        manager.connectWithId(context, 5, STRONG_ID, -100, PAY, DEVICE);
        strongBox.advertise();
        idleFor(0);
        // Returns the newest connect report, or null if none was ever made; after an earlier
        // success, a failed attempt returns that older entry.
        return connected.isEmpty() ? null : connected.get(connected.size() - 1);
    }

    static Set<String> uniqueIds(Set<DiscoveredDevice> devices) {
        Set<String> ids = new HashSet<>();
        for (DiscoveredDevice device : devices) {
            ids.add(device.getUniqueId());
        }
        return ids;
    }
}
