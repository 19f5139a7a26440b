package com.syvadex.payment.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;

import com.example.apple1.mylibrary.PaymentPeripheral;

import org.junit.Test;

/** Connect by unique id, send a command and get the reply, cancel the connection. */
public class ConnectionTest extends PaymentBoxTestBase {

    private static byte[] command(int length) {
        byte[] command = new byte[length];
        for (int i = 0; i < length; i++) {
            // i * 7 wraps when cast to byte, so the bytes vary; any content works because the box
            // echoes it back.
            command[i] = (byte) (i * 7);
        }
        return command;
    }

    @Test
    public void connectWithIdConnectsAndHoldsTheAdvertisedPeripheral() throws Exception {
        DiscoveredDevice device = connectStrongBox();
        assertNotNull(device);
        assertEquals(STRONG_ID, device.getUniqueId());
        PaymentPeripheral peripheral = manager.getConnectingPaymentPeripheral();
        assertEquals(STRONG_ID, peripheral.getUniqueId());
        assertTrue(peripheral.isActivated());
        assertEquals("1.2", peripheral.getFirmwareVersion());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void sendDataWritesTwentyByteChunksAndReportsTheReplyOnce() throws Exception {
        DiscoveredDevice device = connectStrongBox();
        byte[] command = command(45);
        manager.sendDataWithReponse(device, command);
        idleFor(0);
        assertEquals(1, replies.size());
        assertArrayEquals(command, replies.get(0).getData());
        BluetoothGatt gatt = shadowOf(device.getBluetoothDevice()).getBluetoothGatts().get(0);
        // 45 bytes go out as writes of 20, 20 and 5, so the last write the shadow GATT recorded is
        // 5 bytes long.
        assertEquals(5, shadowOf(gatt).getLatestWrittenBytes().length);

        // No false timeout after a good reply, and a second notify is no second reply.
        idleFor(6000);
        strongBox.sendNotify(command(3));
        assertEquals(1, replies.size());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void aBoxThatNeverAnswersGivesCommandTimeoutAfterFiveSeconds() throws Exception {
        // A silent box never answers, so only the timeout can end the command.
        strongBox.setSilent(true);
        DiscoveredDevice device = connectStrongBox();
        manager.sendDataWithReponse(device, command(5));
        // Nothing happens at 4999 ms; one more millisecond reaches 5000 and gives exactly one
        // timeout error and no reply.
        idleFor(4999);
        assertTrue(errors.isEmpty());
        idleFor(1);
        assertEquals(1, errors.size());
        assertEquals(SyvaDexSdkErrorCode.ERROR_CODE_DEVICE_COMMAND_TIMEOUT, errors.get(0).getErrorCode());
        assertTrue(replies.isEmpty());
    }

    @Test
    public void sendAfterCancelConnectionIsNotConnected() throws Exception {
        DiscoveredDevice device = connectStrongBox();
        // No idle comes between the cancel and the send, yet the send is refused with
        // ERROR_CODE_DEVICE_NOT_CONNECT.
        manager.cancelConnection(device);
        manager.sendDataWithReponse(device, command(5));
        idleFor(0);
        assertTrue(replies.isEmpty());
        assertEquals(1, errors.size());
        assertEquals(SyvaDexSdkErrorCode.ERROR_CODE_DEVICE_NOT_CONNECT, errors.get(0).getErrorCode());
    }

    @Test
    public void afterCancellingASessionConnectingAgainConnectsAndALaterDropIsReported() throws Exception {
        DiscoveredDevice device = connectStrongBox();
        manager.sendDataWithReponse(device, command(5));
        idleFor(0);
        // After cancelConnectionNoCheck, the next connect counts as a fresh connect rather than
        // ERROR_CODE_DEVICE_ALREADY_CONNECT.
        manager.cancelConnectionNoCheck(device);
        idleFor(0);

        assertNotNull(connectStrongBox());
        assertEquals(2, connected.size());
        assertEquals(1, replies.size());
        assertTrue(errors.isEmpty());

        // The disconnect error appears without any idling, which shows the new session's callbacks
        // are the live ones.
        strongBox.dropLink();
        assertEquals(1, errors.size());
        assertEquals(SyvaDexSdkErrorCode.ERROR_CODE_DEVICE_DISCONNECT, errors.get(0).getErrorCode());
    }

    @Test
    public void aDroppedLinkIsReportedAndConnectingAgainWorks() throws Exception {
        connectStrongBox();
        strongBox.dropLink();
        assertEquals(1, errors.size());
        assertEquals(SyvaDexSdkErrorCode.ERROR_CODE_DEVICE_DISCONNECT, errors.get(0).getErrorCode());

        // After a drop the manager accepts a new connect, and a send gets its reply with no error
        // beyond the one from the drop.
        DiscoveredDevice device = connectStrongBox();
        assertEquals(2, connected.size());
        manager.sendDataWithReponse(device, command(5));
        idleFor(0);
        assertEquals(1, replies.size());
        assertEquals(1, errors.size());
    }

    @Test
    public void connectingWhileConnectedGivesAlreadyConnectOnly() throws Exception {
        DiscoveredDevice device = connectStrongBox();
        // Each repeated connect while a session is connected adds one
        // ERROR_CODE_DEVICE_ALREADY_CONNECT and no second connected entry, and the first session
        // can still send.
        connectStrongBox();
        connectStrongBox();
        assertEquals(1, connected.size());
        assertEquals(2, errors.size());
        assertEquals(SyvaDexSdkErrorCode.ERROR_CODE_DEVICE_ALREADY_CONNECT, errors.get(0).getErrorCode());
        assertEquals(SyvaDexSdkErrorCode.ERROR_CODE_DEVICE_ALREADY_CONNECT, errors.get(1).getErrorCode());

        manager.sendDataWithReponse(device, command(5));
        idleFor(0);
        assertEquals(1, replies.size());
    }

    @Test
    public void aRefusedConnectIsRetriedThreeTimesThenReportedAndConnectingAgainWorks() throws Exception {
        // Four refusals cover the first attempt and three retries, 1 + 3, so the attempt fails
        // with one 133 error and no device; the next connect succeeds.
        strongBox.refuseConnections(4);
        assertNull(connectStrongBox());
        assertEquals(1, errors.size());
        assertEquals(SyvaDexSdkErrorCode.ERROR_CODE_DEVICE_CONNECT_FAIL_133_ERROR, errors.get(0).getErrorCode());

        assertNotNull(connectStrongBox());
        assertEquals(1, errors.size());
    }
}
