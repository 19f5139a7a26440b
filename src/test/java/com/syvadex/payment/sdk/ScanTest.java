/*
 * Exercises PeripheralManager's three scan modes: a timed scan that reports every box at or above
 * the threshold when its interval ends, an RSSI scan that ends at the first box that qualifies,
 * and an id scan that ends when its box is seen or else reports a timeout. Further cases cover
 * stopScan, a second scan on the same manager, timers left by earlier scans, a scan started from
 * inside the completion listener, and the pre-Lollipop scan path. The paused main looper drives
 * time, and advertise returns whether a running scan received it.
 */
package com.syvadex.payment.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.locks.LockSupport;

/** The three kinds of scan and stopping one, against two stand-in boxes. */
public class ScanTest extends PaymentBoxTestBase {

    @Test
    public void timeIntervalScanReportsEveryBoxAtOrAboveTheThresholdAfterTheInterval() throws Exception {
        manager.startScanWithTimeInterval(context, 2, -70, PAY, DEVICE);
        strongBox.advertise();
        weakBox.advertise();
        // 1900 ms is short of the 2 s interval, so nothing is reported yet; the next 100 ms
        // reaches 2000, and the single report holds only the -60 box, since -85 is below -70.
        idleFor(1900);
        assertTrue(scans.isEmpty());
        idleFor(100);
        assertEquals(1, scans.size());
        assertEquals(Collections.singleton(STRONG_ID), uniqueIds(scans.get(0)));
        assertFalse(manager.isScanning());
    }

    @Test
    public void rssiScanEndsAtTheFirstBoxAtOrAboveTheThreshold() throws Exception {
        manager.startScanWithRSSI(context, -70, PAY, DEVICE);
        // The weak box is ignored, and the strong box's advertise produces the report directly,
        // without any idling.
        weakBox.advertise();
        assertTrue(scans.isEmpty());
        strongBox.advertise();
        assertEquals(1, scans.size());
        assertEquals(Collections.singleton(STRONG_ID), uniqueIds(scans.get(0)));
        assertFalse(manager.isScanning());
    }

    @Test
    public void idScanFindsOnlyThatBoxAndReportsNoTimeoutAfter() throws Exception {
        // -100 lets both boxes pass, so only the id filter keeps the strong box out; idling the
        // full 3 s after the find shows no timeout fires later.
        manager.startScanWithId(context, 3, WEAK_ID, -100, PAY, DEVICE);
        strongBox.advertise();
        weakBox.advertise();
        idleFor(3000);
        assertEquals(1, scans.size());
        assertEquals(Collections.singleton(WEAK_ID), uniqueIds(scans.get(0)));
        assertTrue(errors.isEmpty());
    }

    @Test
    public void idScanForAnAbsentBoxGivesScanTimeout() throws Exception {
        // No box has this id, so at 1000 ms the only outcome is an error whose message is "Scan
        // timeout".
        manager.startScanWithId(context, 1, "000000000000", -100, PAY, DEVICE);
        strongBox.advertise();
        idleFor(1000);
        assertTrue(scans.isEmpty());
        assertEquals(1, errors.size());
        assertEquals("Scan timeout", errors.get(0).getErrorMessage());
    }

    @Test
    public void stopScanEndsARunningScanAndNothingIsReportedAfter() throws Exception {
        manager.startScanWithRSSI(context, -70, PAY, DEVICE);
        // advertise returns true while a scan is listening and false once stopScan has ended it.
        assertTrue(weakBox.advertise());
        assertTrue(manager.isScanning());
        manager.stopScan();
        assertFalse(manager.isScanning());
        assertFalse(strongBox.advertise());
        idleFor(1000);
        assertTrue(scans.isEmpty());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void aSecondScanInTheSameManagerStartsAgainWithFreshResults() throws Exception {
        manager.startScanWithTimeInterval(context, 1, -70, PAY, DEVICE);
        strongBox.advertise();
        idleFor(1000);

        // The second timed scan at -100 reports only the weak box, so none of the first scan's
        // results carry over.
        manager.startScanWithTimeInterval(context, 1, -100, PAY, DEVICE);
        assertTrue(weakBox.advertise());
        idleFor(1000);
        assertEquals(2, scans.size());
        assertEquals(Collections.singleton(WEAK_ID), uniqueIds(scans.get(1)));
    }

    @Test
    public void anEarlierScansTimerNeitherReportsAfterStopScanNorCutsALaterScanShort() throws Exception {
        manager.startScanWithTimeInterval(context, 1, -100, PAY, DEVICE);
        manager.stopScan();
        idleFor(1000);
        assertTrue(scans.isEmpty());

        // Scan A (2 s) starts at 0 ms and scan B (3 s) replaces it at 500 ms; A's timer would fire
        // at 2000 ms, yet the weak box is still accepted at 2500 ms and one report with both boxes
        // comes at 3500 ms.
        manager.startScanWithTimeInterval(context, 2, -100, PAY, DEVICE);
        idleFor(500);
        manager.startScanWithTimeInterval(context, 3, -100, PAY, DEVICE);
        strongBox.advertise();
        idleFor(2000);
        assertTrue(weakBox.advertise());
        idleFor(1000);
        assertEquals(1, scans.size());
        assertEquals(new HashSet<>(Arrays.asList(STRONG_ID, WEAK_ID)), uniqueIds(scans.get(0)));
    }

    @Test
    public void aScanStartedAsTheLastOneEndsScansAtOnce() throws Exception {
        manager.setOnScanCompleteListener(devices -> {
            scans.add(new HashSet<>(devices));
            if (scans.size() == 1) {
                manager.startScanWithRSSI(context, -70, PAY, DEVICE);
                LockSupport.parkNanos(50_000_000L); // the app is still in its listener as the new scan begins
            }
        });
        manager.startScanWithRSSI(context, -70, PAY, DEVICE);
        // This advertise completes the first scan, whose listener starts the second; the timed
        // advertise that follows must be caught by the second scan and reported at once, giving
        // two reports.
        strongBox.advertise();
        long start = System.nanoTime();
        assertTrue(strongBox.advertise());
        // Well before the scan loop's one-second pass ends
        assertTrue(System.nanoTime() - start < 500_000_000L);
        assertEquals(2, scans.size());
    }

    @Test
    public void beforeLollipopTheOlderScanCallbackFindsTheBox() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to KITKAT so the manager takes its pre-Lollipop scan path; the finally
        // block restores it so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
        try {
            manager.startScanWithRSSI(context, -70, PAY, DEVICE);
            assertTrue(strongBox.advertise());
            assertEquals(Collections.singleton(STRONG_ID), uniqueIds(scans.get(0)));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
