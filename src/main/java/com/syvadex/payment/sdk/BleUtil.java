/*
 * Bluetooth LE client helpers that check location providers, turn scan records into
 * DiscoveredDevice objects, route errors to an OnErrorListener and track per-device command
 * success. Scan parsing walks the record's AD structures, keeps the service-data payload and
 * derives a unique id from it; the byte-array variant also asks native code for activation state
 * and firmware version. A static map keyed by the caller's macId holds one BleCommandSuccess per
 * device, which addCommandSuccess fills, checkCommandSuccess reads, resetCommandSuccess clears and
 * removeCommandSuccess drops.
 */
package com.syvadex.payment.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import com.example.apple1.mylibrary.PaymentPeripheral;
import com.neovisionaries.bluetooth.ble.advertising.ADPayloadParser;
import com.neovisionaries.bluetooth.ble.advertising.ADStructure;
import com.neovisionaries.bluetooth.ble.advertising.ServiceData;
import com.syvadex.payment.cpp.MyNDK;
import com.syvadex.payment.sdk.listener.OnErrorListener;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

public class BleUtil {

    private static final String TAG = BleUtil.class.getSimpleName();

    public static boolean isLocationServiceEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        // If the GPS lookup throws, the network lookup is skipped as well, so both flags stay
        // false.
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Either provider is enough. A provider whose lookup throws counts as off.
        return gps_enabled || network_enabled;
    }
	
	/**
	 * Each ServiceData structure overwrites the previous payload, so the last one in the record
	 * wins. Its first two bytes are dropped, and a payload shorter than two bytes makes
	 * copyOfRange throw. With no service data, advertisedData stays null and uniqueId keeps its
	 * default.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static DiscoveredDevice parseAndCheckDevice(ScanResult result) {

        BluetoothDevice device = result.getDevice();
        int rssi = result.getRssi();
        DiscoveredDevice scannedDevice  = new DiscoveredDevice();
        scannedDevice.setBluetoothDevice(device);
        scannedDevice.setRssi(rssi);

        List<ADStructure> structures =  ADPayloadParser.getInstance().parse(result.getScanRecord().getBytes());
        for(ADStructure adStructure : structures) {
            PaymentUtil.debug("adStructure: " + adStructure);
            if(adStructure instanceof ServiceData) {
                ServiceData serviceData = (ServiceData) adStructure;
                byte[] raw = serviceData.getData();
                byte[] advertisedData = Arrays.copyOfRange(raw, 2, raw.length);
                scannedDevice.setAdvertisedData(advertisedData);
            }
        }
        byte[] advertisedData = scannedDevice.getAdvertisedData();
        if(advertisedData != null) {
            String uniqueId = UniqueIdUtil.getUniqueId(advertisedData);
            scannedDevice.setUniqueId(uniqueId);
        }

        return scannedDevice;
    }
	
	/**
	 * Parses the same way as the ScanResult overload but starts from raw record bytes. It also
	 * logs the record as hex and, when service data is found, fills in activation and firmware
	 * version from native code.
	 */
	public static DiscoveredDevice parseAndCheckDevice(int rssi, BluetoothDevice bluetoothDevice, byte[] scanResult) {

        DiscoveredDevice scannedDevice  = new DiscoveredDevice();
        scannedDevice.setBluetoothDevice(bluetoothDevice);
        scannedDevice.setRssi(rssi);

        Log.d(TAG,"scanResult: " + byte2hex(scanResult));
        PaymentUtil.debug("scanResult: " + byte2hex(scanResult));
        List<ADStructure> structures =  ADPayloadParser.getInstance().parse(scanResult);
        for(ADStructure adStructure : structures) {
            Log.d(TAG,"adStructure: " + adStructure);
            PaymentUtil.debug("adStructure: " + adStructure);
            if(adStructure instanceof ServiceData) {
                ServiceData serviceData = (ServiceData) adStructure;
                byte[] raw = serviceData.getData();
                byte[] advertisedData = Arrays.copyOfRange(raw, 2, raw.length);
                scannedDevice.setAdvertisedData(advertisedData);
            }
        }
        byte[] advertisedData = scannedDevice.getAdvertisedData();
        if(advertisedData != null) {
            String uniqueId = UniqueIdUtil.getUniqueId(advertisedData);
            scannedDevice.setUniqueId(uniqueId);

            // A fresh native helper is built on each call and turns the trimmed payload into a
            // PaymentPeripheral.
            MyNDK myNDK = new MyNDK();
            PaymentPeripheral paymentPeripheral = myNDK.createPaymentPeripheralObjectFromNative(scannedDevice.getAdvertisedData());
            scannedDevice.setActivated(paymentPeripheral.isActivated());
            scannedDevice.setFirmwareVersion(paymentPeripheral.getFirmwareVersion());
        }

        PaymentUtil.debug(scannedDevice.toString());

        return scannedDevice;
    }
	
	

    /**
     * Logs the message, then throws RuntimeException if the listener is null instead of dropping
     * the error; otherwise it wraps the message in a BoxError.
     */
    public static void responseError(OnErrorListener onErrorListener, String errorMessage) {
        Log.d(TAG, "errorMessage=[" + errorMessage + "]");
        if (null == onErrorListener) {
            throw new RuntimeException("OnErrorListener is not set");
        }
        onErrorListener.onError(new BoxError(errorMessage));
    }

    /**
     * Appends the exception message in brackets, so "Write failed" with "timeout" becomes "Write
     * failed[timeout]", and a null message shows as "[null]".
     */
    public static void responseError(OnErrorListener onErrorListener, String errorMessage, Exception ex) {
        Log.d(TAG, "errorMessage=[" + errorMessage + "]", ex);
        if (null == onErrorListener) {
            throw new RuntimeException("OnErrorListener is not set");
        }
        onErrorListener.onError(new BoxError(errorMessage + "[" + ex.getMessage() +"]"));
    }

    public static void responseError(OnErrorListener onErrorListener, BoxError boxError) {
        if (null == onErrorListener) {
            throw new RuntimeException("OnErrorListener is not set");
        }
        onErrorListener.onError(boxError);
    }

    /**
     * Static and shared by every caller. An entry lives until removeCommandSuccess is called, and
     * its flags persist across checks until reset.
     */
    private static Hashtable<String, BleCommandSuccess> CHECK_COMMAND_SUCCESS_MAP = new Hashtable<String, BleCommandSuccess>();
    public static final void removeCommandSuccess(String macId) {
        CHECK_COMMAND_SUCCESS_MAP.remove(macId);
    }
    /**
     * Clears the flags of an existing entry only; no entry is created for an unknown id.
     */
    public static final void resetCommandSuccess(String macId) {
        if(CHECK_COMMAND_SUCCESS_MAP.get(macId) != null) {
            Log.d(TAG,"resetCommandSuccess macId ["+macId+"]");
            CHECK_COMMAND_SUCCESS_MAP.get(macId).reset();
        }
    }

    /**
     * Applies at most one flag per call, with priority read, then write, then notify: (false,
     * true, true) sets only write, so notify needs its own call. Flags are only ever turned on
     * here, and all-false input just creates an empty entry.
     */
    public static final void addCommandSuccess(String macId, boolean read, boolean write, boolean notify) {
        Log.d(TAG,"addCommandSuccess boolean write=["+write+"] notify=["+notify+"]");
        if(CHECK_COMMAND_SUCCESS_MAP.get(macId) == null) {
            CHECK_COMMAND_SUCCESS_MAP.put(macId, new BleCommandSuccess());
        }
        if(read) {
            CHECK_COMMAND_SUCCESS_MAP.get(macId).setRead(read);
        } else if(write) {
            CHECK_COMMAND_SUCCESS_MAP.get(macId).setWrite(write);
        } else if(notify) {
            CHECK_COMMAND_SUCCESS_MAP.get(macId).setNotify(notify);
        }
    }

    /**
     * An unknown id gets a fresh entry, so the answer is false and the entry remains in the map
     * afterward.
     */
    public static final boolean checkCommandSuccess(String macId, String checkType) {

        if(CHECK_COMMAND_SUCCESS_MAP.get(macId) == null) {
            CHECK_COMMAND_SUCCESS_MAP.put(macId, new BleCommandSuccess());
        }
        if(CHECK_COMMAND_SUCCESS_MAP.get(macId).isCommandSuccess(checkType)) {
            return true;
        }
        return false;
    }

    public static String byte2hex(byte[] b) {
        String hs = "";
        String stmp = "";
        for (int n = 0; n < b.length; n++) {
            // Masking with 0xFF stops negative bytes from sign-extending, so (byte)0xAB gives "ab"
            // rather than "ffffffab". Single digits get a leading zero, so {0x0A, 0xFF} ends as
            // "0AFF".
            stmp = (Integer.toHexString(b[n] & 0xFF));
            if (stmp.length() == 1) {
                hs = hs + "0" + stmp;
            } else {
                hs = hs + stmp;
            }
        }
        return hs.toUpperCase();
    }
}
