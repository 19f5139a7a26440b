/*
 * Checks how BleUtil.parseAndCheckDevice builds a DiscoveredDevice from raw scan-record bytes and
 * from a ScanResult, and that the device survives a Parcel round trip. serviceData builds one
 * advertising structure whose payload follows MyNDK's 21-byte layout, with the coding_key byte and
 * the firmware byte as the values a test varies. DEVICE is the one Bluetooth device that all the
 * cases use.
 */
package com.syvadex.payment.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reading a box's advertisement, and handing the device on in a Parcel. */
@RunWith(RobolectricTestRunner.class)
public class AdvertisementTest {

    /**
     * Created once for the class from Robolectric's default adapter; every test attaches its
     * parsed data to this address.
     */
    private static final BluetoothDevice DEVICE =
            BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");

    /** A Service Data structure: 2 UUID bytes, then the 21-byte payload in MyNDK's layout. */
    private static byte[] serviceData(int codingKeyByte, int firmware) {
        // Only the third coding_key byte varies; per MyNDK any nonzero coding_key byte means
        // activated, so 0x7F or 1 gives true and 0 gives false.
        return new byte[] {24, 0x16, 0x28, (byte) 0xBC,
                1, 2,                                               // timestamp_cnt_l, _h
                9, 9, 9, 9,                                         // mac_addr
                (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, 0x04, 0x05, 0x6F, // device_hwid
                0, 0, (byte) codingKeyByte, 0,                      // coding_key
                0, 1, 0, 2,                                         // work_mode, work_value
                (byte) firmware};
    }

    @Test
    public void parsesUniqueIdActivationAndFirmwareFromServiceData() {
        // device_hwid A1 B2 C3 04 05 6F prints as A1B2C304056F, two upper-case hex digits per
        // byte, with the RSSI passed in kept as given.
        DiscoveredDevice active = BleUtil.parseAndCheckDevice(-60, DEVICE, serviceData(0x7F, 0x12));
        assertEquals("A1B2C304056F", active.getUniqueId());
        assertTrue(active.isActivated());
        assertEquals("1.2", active.getFirmwareVersion());
        assertEquals(-60, active.getRssi());
        // The test expects getTerminalId to keep the last 8 of the id's 12 characters.
        assertEquals("C304056F", UniqueIdUtil.getTerminalId(active.getUniqueId()));

        // An all-zero coding_key makes the box inactive; firmware 0x20 splits into high nibble 2
        // and low nibble 0, giving "2.0".
        DiscoveredDevice inactive = BleUtil.parseAndCheckDevice(-60, DEVICE, serviceData(0, 0x20));
        assertFalse(inactive.isActivated());
        assertEquals("2.0", inactive.getFirmwareVersion());

        // ScanRecord.parseFromBytes builds a platform record from the same bytes, so the
        // ScanResult overload is checked for the same id plus the result's RSSI and device.
        ScanResult result = new ScanResult(DEVICE, ScanRecord.parseFromBytes(serviceData(1, 0x12)), -70, 0);
        DiscoveredDevice fromResult = BleUtil.parseAndCheckDevice(result);
        assertEquals("A1B2C304056F", fromResult.getUniqueId());
        assertEquals(-70, fromResult.getRssi());
        assertEquals(DEVICE, fromResult.getBluetoothDevice());
    }

    @Test
    public void advertisementWithoutServiceDataKeepsDefaults() {
        // With no service-data structure nothing is parsed, so the id stays empty, the box
        // inactive and the firmware "0.0", which the test treats as the defaults.
        DiscoveredDevice device = BleUtil.parseAndCheckDevice(-50, DEVICE, new byte[] {2, 0x01, 0x06});
        assertEquals("", device.getUniqueId());
        assertFalse(device.isActivated());
        assertEquals("0.0", device.getFirmwareVersion());
    }

    @Test
    public void parcelCarriesEveryField() {
        DiscoveredDevice device = BleUtil.parseAndCheckDevice(-42, DEVICE, serviceData(0x7F, 0x34));
        Parcel parcel = Parcel.obtain();
        device.writeToParcel(parcel, 0);
        // Rewinds to the start so that CREATOR reads what was just written; without this the read
        // would begin after the written data.
        parcel.setDataPosition(0);
        DiscoveredDevice copy = (DiscoveredDevice) DiscoveredDevice.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        // equals on the copy, plus each getter, shows every field is carried, including the raw
        // advertised bytes.
        assertEquals(device, copy);
        assertEquals(DEVICE.getAddress(), copy.getAddress());
        assertArrayEquals(device.getAdvertisedData(), copy.getAdvertisedData());
        assertEquals("A1B2C304056F", copy.getUniqueId());
        assertEquals(-42, copy.getRssi());
        assertEquals("3.4", copy.getFirmwareVersion());
        assertTrue(copy.isActivated());
    }
}
