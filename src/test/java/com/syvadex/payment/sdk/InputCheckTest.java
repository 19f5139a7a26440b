/*
 * Checks that PeripheralManager rejects bad arguments and an unready phone, each with its own
 * error code and without starting a scan, and that the network location provider alone is enough.
 * The calls run in a fixed order, so the collected codes line up one for one with the expected
 * list. The adapter and location are switched off only after the argument checks, which run while
 * both are on.
 */
package com.syvadex.payment.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Bad input and a phone that is not ready, each reported with its own code. */
public class InputCheckTest extends PaymentBoxTestBase {

    /**
     * Reduces the recorded errors to their codes, in arrival order, so one list comparison checks
     * every call.
     */
    private List<SyvaDexSdkErrorCode> errorCodes() {
        List<SyvaDexSdkErrorCode> codes = new ArrayList<>();
        for (BoxError error : errors) {
            codes.add(error.getErrorCode());
        }
        return codes;
    }

    @Test
    public void eachBadInputAndEachPhoneNotReadyGivesItsOwnCodeAndStartsNothing() {
        // RSSI values of 1 and -101 are both rejected, while connectStrongBox succeeds with -100,
        // so -100 is accepted.
        manager.startScanWithRSSI(context, 1, PAY, DEVICE);
        manager.startScanWithTimeInterval(context, 2, -101, PAY, DEVICE);
        manager.connectWithId(context, 5, STRONG_ID, -101, PAY, DEVICE);
        // A timeout of 0 gives ERROR_CODE_PARAMETER_TIMEOUT, and a null unique id gives
        // ERROR_CODE_DEVICE_ID.
        manager.connectWithId(context, 0, STRONG_ID, -70, PAY, DEVICE);
        manager.connectWithId(context, 5, null, -70, PAY, DEVICE);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        manager.startScanWithId(context, 5, STRONG_ID, -70, PAY, DEVICE);

        LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The adapter is still disabled here, yet both calls give ERROR_CODE_LOCATION_SERVICE, so
        // the location check comes before the Bluetooth one.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        manager.startScanWithRSSI(context, -70, PAY, DEVICE);
        manager.connectWithId(context, 5, STRONG_ID, -70, PAY, DEVICE);

        assertEquals(Arrays.asList(
                SyvaDexSdkErrorCode.ERROR_CODE_RSSI_VALUE,
                SyvaDexSdkErrorCode.ERROR_CODE_RSSI_VALUE,
                SyvaDexSdkErrorCode.ERROR_CODE_RSSI_VALUE,
                SyvaDexSdkErrorCode.ERROR_CODE_PARAMETER_TIMEOUT,
                SyvaDexSdkErrorCode.ERROR_CODE_DEVICE_ID,
                SyvaDexSdkErrorCode.ERROR_CODE_BLE_SERVICE,
                SyvaDexSdkErrorCode.ERROR_CODE_LOCATION_SERVICE,
                SyvaDexSdkErrorCode.ERROR_CODE_LOCATION_SERVICE), errorCodes());
        // None of the eight rejected calls left a scan running.
        assertFalse(manager.isScanning());
    }

    @Test
    public void locationFromTheNetworkProviderAloneIsEnoughToScan() {
        LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // With GPS off but the network provider on, the scan runs with no error, so either
        // provider is enough.
        manager.startScanWithRSSI(context, -70, PAY, DEVICE);
        assertTrue(errors.isEmpty());
        assertTrue(manager.isScanning());
    }
}
