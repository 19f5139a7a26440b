/*
 * Pins the small rules the SDK rests on: looking up an error code by number, the per-address
 * record of write, notify and read outcomes kept in BleUtil, and byte-to-hex conversion.
 */
package com.syvadex.payment.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The error-code lookup, the command flags and the hex conversion that the SDK rests on. */
@RunWith(RobolectricTestRunner.class)
public class CommandRulesTest {

    @Test
    public void findGivesTheFirstCodeWithTheValueOrUnknown() {
        // find returns ERROR_CODE_UNKNOW for a number that matches no code, here 1.
        assertEquals(SyvaDexSdkErrorCode.ERROR_CODE_DEVICE_NOT_CONNECT, SyvaDexSdkErrorCode.find(1013));
        assertEquals(SyvaDexSdkErrorCode.ERROR_CODE_DEVICE_SCAN_ERROR, SyvaDexSdkErrorCode.find(1015));
        assertEquals(SyvaDexSdkErrorCode.ERROR_CODE_UNKNOW, SyvaDexSdkErrorCode.find(1));
    }

    @Test
    public void commandSucceedsOnlyOnceWriteAndNotifyAreBothRecorded() {
        String mac = "AA:BB:CC:DD:EE:01";
        // The flags are static state keyed by address, so the test clears this address first and
        // again at the end, keeping other tests unaffected.
        BleUtil.removeCommandSuccess(mac);
        assertFalse(BleUtil.checkCommandSuccess(mac, BleCommandSuccess.WRITE_NOTIFY_SUCCESS));

        // One call records only its first true flag: write here, not notify.
        BleUtil.addCommandSuccess(mac, false, true, true);
        assertTrue(BleUtil.checkCommandSuccess(mac, BleCommandSuccess.WRITE_SUCCESS));
        assertFalse(BleUtil.checkCommandSuccess(mac, BleCommandSuccess.WRITE_NOTIFY_SUCCESS));

        BleUtil.addCommandSuccess(mac, false, false, true);
        // The record can also be checked as a raw three-character string; after a write and then a
        // notify it matches "011" but not "111", since no read was recorded.
        assertTrue(BleUtil.checkCommandSuccess(mac, "011"));
        assertFalse(BleUtil.checkCommandSuccess(mac, BleCommandSuccess.READ_SUCCESS));
        assertFalse(BleUtil.checkCommandSuccess(mac, "111"));

        BleUtil.resetCommandSuccess(mac);
        // After a reset no flag counts as recorded, so even the notify that was just set fails.
        assertFalse(BleUtil.checkCommandSuccess(mac, BleCommandSuccess.NOTIFY_SUCCESS));
        BleUtil.removeCommandSuccess(mac);
    }

    @Test
    public void byte2hexPadsAndMasksEachByte() {
        // Each byte is masked and padded to two digits: 0x0A gives 0A, 0xFF gives FF rather than a
        // sign-extended value, and 0x80 gives 80.
        assertEquals("0AFF80", BleUtil.byte2hex(new byte[] {0x0A, (byte) 0xFF, (byte) 0x80}));
        assertEquals("", BleUtil.byte2hex(new byte[0]));
    }
}
