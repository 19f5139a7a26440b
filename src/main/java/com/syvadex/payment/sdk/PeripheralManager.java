/*
 * Scans for BLE peripherals that advertise one service UUID, picks devices by signal strength and
 * an optional unique id, then connects to them and exchanges data through one MyGattCallback per
 * device. startScan validates a request, caches its parameters, posts an optional timeout on a
 * Handler and starts a background thread that runs the platform scan in periods. The scan
 * callbacks feed processScanRecord, which collects devices and may end the scan early and report
 * to the scan listener. connectWithId chains a scan by id into a connection by installing its own
 * scan listener, which parses the advertisement natively and reuses or creates the device's
 * MyGattCallback. GATT outcomes return through one shared listener that routes them to the
 * connect, send or error listeners.
 */
package com.syvadex.payment.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import com.example.apple1.mylibrary.PaymentPeripheral;
import com.syvadex.payment.cpp.MyNDK;
import com.syvadex.payment.sdk.listener.GattCallbackListener;
import com.syvadex.payment.sdk.listener.OnConnectCompleteListener;
import com.syvadex.payment.sdk.listener.OnErrorListener;
import com.syvadex.payment.sdk.listener.OnScanCompleteListener;
import com.syvadex.payment.sdk.listener.OnSendDataCompleteListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.UUID;

class PeripheralManager implements Runnable {

    private static final String TAG = PeripheralManager.class.getSimpleName();

    /**
     * On Lollipop and later the scan filter matches this service UUID, so only devices advertising
     * it reach the scan callback.
     */
    public static final String uuidString = "BC280001-610E-4C94-A5E2-0F352D4B5256";
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    private BluetoothLeScanner mBluetoothLeScanner;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Created by the first startThreadScan and null before it; the same set object is handed to
     * the scan listener, and the next scan clears it.
     */
    private Set<DiscoveredDevice> mDiscoveredDevices;
    public OnScanCompleteListener mOnScanCompleteListener;
    public OnConnectCompleteListener mOnConnectCompleteListener;
    public OnSendDataCompleteListener mOnSendDataCompleteListener;
    public OnErrorListener mOnErrorListener;
    private int mDeviceMode = Constants.DEVICE_MODE_PAY;
    private int mDeviceType = Constants.DEVICE_TYPE_PAYMENT_DEVICE;
    /**
     * Parsed by native code from the advertisement of the device that connectWithId chose; null
     * until a connect scan finds one.
     */
    private PaymentPeripheral mPaymentPeripheral;


    public PeripheralManager(OnErrorListener onErrorListener) {
        mOnErrorListener = onErrorListener;

    }

    /**
     * Kept across connects so a device reconnects through the same object; the lookups rely on
     * DiscoveredDevice's equals and hashCode.
     */
    private Hashtable<DiscoveredDevice, MyGattCallback> mMyGattCallback = new Hashtable<>();

    /**
     * Shared by every MyGattCallback built here. onFinish calls the connect or send listener
     * without a null check; connectWithId and sendDataWithReponse require those listeners before
     * they start. Finish types other than CONNECT and WRITE_NOTIFY are dropped.
     */
    private GattCallbackListener mGattCallbackListener = new GattCallbackListener() {
        @Override
        public void onError(DiscoveredDevice discoveredDevice, BoxError error) {
            BleUtil.responseError(mOnErrorListener, error);
        }

        @Override
        public void onFinish(DiscoveredDevice discoveredDevice, BoxData boxData, SyvaDexSdkType type) {
            if (type.equals(SyvaDexSdkType.CONNECT)) {
                mOnConnectCompleteListener.onConnectComplete(discoveredDevice);
            } else if (type.equals(SyvaDexSdkType.WRITE_NOTIFY)) {
                mOnSendDataCompleteListener.onSendDataComplete(boxData);

            }
        }

    };


    /**
     * Built once and reused, because stopScan only stops a scan that was started with the same
     * callback object.
     */
    private ScanCallback mScanCallBack;


    private static final long DEFAULT_SCAN_PERIOD = 1000;
    private long mScanPeriod = DEFAULT_SCAN_PERIOD;
    private Thread mScanThread;
    /**
     * Written by the scan thread and by stopThreadScan, and read from scan callbacks on other
     * threads, hence volatile.
     */
    private volatile boolean mIsScanning = false;
    private volatile boolean mScanStart = false;
    /**
     * startScan sets this on Android M and later; the loop then keeps one BLE scan running instead
     * of restarting it each period, and nothing here sets it back.
     */
    private boolean mNeverStopScan = false;
    /**
     * Parameters of the last startScan that passed validation, read by the scan callbacks on each
     * result; a new startScan while the thread runs changes them for the running scan.
     */
    private boolean mCacheFindRecord;
    private int mCacheCheckRSSI;
    private String mCacheScanDeviceId;
    /**
     * Holds the pending scan interval timer, so stopScan and the next scan can cancel it.
     */
    private Handler mScanTimerHandler;

    /**
     * Synchronized because results come from platform callback threads while the loop and
     * stopThreadScan change the same state. With findRecord set, an active scan and a non-empty
     * id, only the device with that unique id counts; with no id, any device counts; otherwise
     * devices are only collected. A device counts when its RSSI is at or above checkRssi: with
     * -70, a reading of -65 passes and -80 does not.
     */
    private synchronized void processScanRecord(boolean findRecord, int checkRssi, String scanDeviceId, DiscoveredDevice discoveredDevice) {
        Log.d(TAG, "processScanRecord checkRssi=[" + checkRssi + "] scanDeviceId=[" + scanDeviceId + "] discoveredDevice=[" + discoveredDevice +
                "] mIsScanning=[" + mIsScanning + "]");
        PaymentUtil.debug("processScanRecord checkRssi=[" + checkRssi + "] scanDeviceId=[" + scanDeviceId + "] discoveredDevice=[" + discoveredDevice +
                "] mIsScanning=[" + mIsScanning + "]");
        //已掃描完成的不用在處理了
        if (findRecord && mIsScanning) {

            if (scanDeviceId != null && scanDeviceId.length() > 0) {

                if (discoveredDevice != null && scanDeviceId.equals(discoveredDevice.getUniqueId())) {

                    if (discoveredDevice.getRssi() >= checkRssi) {
                        mDiscoveredDevices.add(discoveredDevice);
                        PaymentUtil.debug("findRecord scanDeviceId=[" + scanDeviceId + "]");
                        // Stopping before reporting nulls mScanThread, so startThreadScan does not
                        // refuse a scan that the listener starts; such a scan clears the set the
                        // listener was given.
                        stopThreadScan();
                        mOnScanCompleteListener.onScanComplete(mDiscoveredDevices);
                    }
                }
            } else if (discoveredDevice != null && discoveredDevice.getRssi() >= checkRssi) {

                //找不到的話，需要先加入
                mDiscoveredDevices.add(discoveredDevice);
                PaymentUtil.debug("findRecord checkRssi=[" + checkRssi + "]");
                stopThreadScan();
                mOnScanCompleteListener.onScanComplete(mDiscoveredDevices);

            }

        } else {
            // Also reached while mIsScanning is false, so results that arrive before the loop sets
            // it, or after a stop, are still collected.
            if (discoveredDevice != null && discoveredDevice.getRssi() >= checkRssi) {
                mDiscoveredDevices.add(discoveredDevice);
            }
        }
    }

    public boolean isScanning() {

        // Tests the thread rather than mIsScanning, so this stays true until the loop thread has
        // actually exited.
        return mScanThread != null && mScanThread.isAlive();
    }

    private synchronized void startThreadScan() {
        PaymentUtil.debug("startThreadScan ");
        // A second start while the thread lives keeps the running loop, but the caller's new
        // cached parameters and timer still apply to it.
        if (isScanning()) {
            return;
        }
        // Emptied once per scan, not on each BLE restart, so where the scan restarts each period
        // the devices of the whole scan remain.
        if (mDiscoveredDevices != null) {
            mDiscoveredDevices.clear();
        } else {
            mDiscoveredDevices = new HashSet<>();
        }
        if (mScanThread != null) {
            mScanThread.interrupt();
        }
        mScanThread = new Thread(this);
        mScanThread.setName(TAG);
        mScanThread.start();
    }

    /**
     * Clears mIsScanning first so the loop exits, interrupts to cut its sleep short, and stops the
     * BLE scan here too instead of waiting for the thread's finally block, so a scan started next
     * starts its own BLE scan at once.
     */
    private synchronized void stopThreadScan() {
        mIsScanning = false;
        if (mScanThread != null) {
            mScanThread.interrupt();
            mScanThread = null;
        }
        stopBleScan();
        mScanStart = false;
    }


    /**
     * Stops with the same callback the scan was started with, and does nothing if no scanner or
     * adapter was ever obtained.
     */
    private void stopBleScan() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            if (mBluetoothLeScanner != null) {
                mBluetoothLeScanner.stopScan(mScanCallBack);
                Log.d(TAG, "  mBluetoothLeScanner.stopScan");
            }
        } else {

            if (mBluetoothAdapter != null) {
                Log.d(TAG, "  mBluetoothAdapter.stopLeScan");
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        }
    }

    /**
     * Needs the mBluetoothAdapter that startScan sets; before Lollipop it also needs the
     * mLeScanCallback that startScan builds, and scans with no filter.
     */
    private void startBleScan() {


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            ScanFilter scanFilter = new ScanFilter.Builder()
                    .setServiceUuid(new ParcelUuid(UUID.fromString(uuidString)))
                    .build();


            ArrayList<ScanFilter> filters = new ArrayList<ScanFilter>();
            filters.add(scanFilter);

            ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
            scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // ALL_MATCHES delivers every matching advertisement, so the RSSI threshold is
                // checked on each one, not only when a device is first seen.
                scanSettingsBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
            }

            ScanSettings scanSettings = scanSettingsBuilder.build();

            // Fetched again on each start and kept, so that stopBleScan stops the same scanner.
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            Log.d(TAG, " mBluetoothLeScanner.startScan");
            mBluetoothLeScanner.startScan(filters, scanSettings, getScanCallback());

        } else {
            Log.d(TAG, " mBluetoothLeScanner.startLeScan");
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
    }

    /**
     * Scan loop. With a positive period it repeats until mIsScanning is cleared; with zero or less
     * it runs one pass. The sleep is where stopThreadScan's interrupt lands, and the finally block
     * stops the BLE scan however the loop ends, unless a newer scan thread has already started its
     * own.
     */
    @Override
    public void run() {
        try {
            // This is the only place that sets it, so the early-finish branch of processScanRecord
            // stays inactive until this thread runs.
            mIsScanning = true;
            do {
                // With the 1000 ms period: before M the loop starts the BLE scan, sleeps one
                // second, stops it and starts it again; on M and later mNeverStopScan keeps
                // mScanStart true, so the scan starts once and the loop only sleeps.
                if (!mScanStart) {
                    synchronized (this) {
                        try {
                            mScanStart = true;
                            startBleScan();
                        } catch (Throwable ex) {
                            Log.d(TAG, "start scan fail");
                            // stopScan interrupts this very thread, so the next sleep throws
                            // InterruptedException at once and the loop ends through finally.
                            stopScan();
                            BleUtil.responseError(mOnErrorListener, new BoxError(SyvaDexSdkErrorCode.ERROR_CODE_DEVICE_SCAN_ERROR));
                        }
                    }
                }

                if (mScanPeriod > 0) {
                    Thread.sleep(mScanPeriod);
                }
                if (!mNeverStopScan) {
                    synchronized (this) {
                        stopBleScan();
                        mScanStart = false;
                    }
                }


            } while (mIsScanning && mScanPeriod > 0);
        } catch (InterruptedException e) {
            // scanning is stopped in finally
        } finally {
            synchronized (this) {
                // mScanThread is null after stopThreadScan, or still this thread when the loop
                // ended on its own; any other value is a newer scan thread whose BLE scan must
                // keep running.
                if (mScanThread == null || mScanThread == Thread.currentThread()) {
                    stopBleScan();
                    mScanStart = false;
                }
            }

        }
    }

    /**
     * Throws before Lollipop; startBleScan only calls it on Lollipop and later.
     */
    private ScanCallback getScanCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mScanCallBack == null) {
                mScanCallBack = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // processScanRecord skips a null device in every branch.
                            DiscoveredDevice discoveredDevice = BleUtil.parseAndCheckDevice(result.getRssi(), result.getDevice(), result.getScanRecord().getBytes());
                            processScanRecord(mCacheFindRecord, mCacheCheckRSSI, mCacheScanDeviceId, discoveredDevice);
                        } else {
                            throw new RuntimeException("Error Sdk Version");
                        }
                    }

                    @Override
                    public void onBatchScanResults(List<ScanResult> results) {
                        Log.d(TAG, "got batch records");
                        for (ScanResult r : results) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                DiscoveredDevice discoveredDevice = BleUtil.parseAndCheckDevice(r.getRssi(), r.getDevice(), r.getScanRecord().getBytes());
                                processScanRecord(mCacheFindRecord, mCacheCheckRSSI, mCacheScanDeviceId, discoveredDevice);
                            } else {
                                throw new RuntimeException("Error Sdk Version");
                            }
                        }
                    }

                    @Override
                    public void onScanFailed(int i) {
                        Log.d(TAG, "Scan Failed i=[" + i + "]");
                        // The platform code i is only logged; the error listener gets the generic
                        // scan error.
                        stopScan();
                        BleUtil.responseError(mOnErrorListener, new BoxError(SyvaDexSdkErrorCode.ERROR_CODE_DEVICE_SCAN_ERROR));

                    }
                };
            }

            return mScanCallBack;


        } else {
            throw new RuntimeException("Error Sdk Version");
        }


    }





    /**
     * A missing scan listener throws, while a bad RSSI, a disabled location service or disabled
     * Bluetooth are reported through mOnErrorListener, and then nothing starts. scanInterval is in
     * seconds.
     */
    private void startScan(Context context, final String scanDeviceId, double scanInterval, final int checkRSSI, int deviceMode, int deviceType, final boolean findRecord) {


        PaymentUtil.debug("startScan scanDeviceId=[" + scanDeviceId + "] scanInterval=[" + scanInterval + "] checkRSSI=[" + checkRSSI + "] findRecord=[" + findRecord + "]");

        if (mOnScanCompleteListener == null) {
            throw new RuntimeException("OnScanCompleteListener is not set");
        }

        // The accepted range is -100 to 0 inclusive, so -101 and 5 are rejected.
        if (checkRSSI > 0 || checkRSSI < -100) {
            BleUtil.responseError(mOnErrorListener, new BoxError(SyvaDexSdkErrorCode.ERROR_CODE_RSSI_VALUE));
            return;
        }


        if (!BleUtil.isLocationServiceEnabled(context)) {
            BleUtil.responseError(mOnErrorListener, new BoxError(SyvaDexSdkErrorCode.ERROR_CODE_LOCATION_SERVICE));
            return;
        }


        mDeviceMode = deviceMode;
        mDeviceType = deviceType;


        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            BleUtil.responseError(mOnErrorListener, new BoxError(SyvaDexSdkErrorCode.ERROR_CODE_BLE_SERVICE));
            return;
        }


        // Cached only after every check passes, so a rejected call leaves a running scan's
        // criteria unchanged.
        mCacheFindRecord = findRecord;
        mCacheCheckRSSI = checkRSSI;
        mCacheScanDeviceId = scanDeviceId;


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mNeverStopScan = true;
            }
        } else {
            // Before Lollipop a new LeScanCallback is built on every call, and it reads the same
            // cached fields.
            mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {


                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        DiscoveredDevice discoveredDevice = BleUtil.parseAndCheckDevice(rssi, device, scanRecord);

                        processScanRecord(mCacheFindRecord, mCacheCheckRSSI, mCacheScanDeviceId, discoveredDevice);
                    } else {
                        throw new RuntimeException("Error Sdk Version");
                    }
                }
            };

        }


        // Seconds to milliseconds: 2.5 gives 2500. new Handler() binds to the calling thread's
        // Looper, so this must run on a thread that has one. An earlier scan's pending timer is
        // cancelled first, so only this scan's timer can end it. With an id, success was already
        // reported by processScanRecord, so only an empty set is reported, as a timeout; without
        // an id the collected set is reported.
        removeScanTimer();
        // With zero, as startScanWithRSSI passes, no timer is posted, and the scan runs until
        // processScanRecord finds a device or stopScan is called.
        if (scanInterval > 0) {
            mScanTimerHandler = new Handler();
            mScanTimerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopScan();

                    if (scanDeviceId != null && scanDeviceId.length() > 0) {
                        if (mDiscoveredDevices == null || mDiscoveredDevices.size() < 1) {
                            BleUtil.responseError(mOnErrorListener, "Scan timeout");
                        }
                    } else {
                        mOnScanCompleteListener.onScanComplete(mDiscoveredDevices);
                    }

                }
            }, (long) (scanInterval * 1000));
        }


        startThreadScan();


        PaymentUtil.debug("End");
    }


    /**
     * No id and findRecord false: every device at or above checkRSSI is collected, and only the
     * timer reports the set, so a report needs a positive scanInterval.
     */
    public void startScanWithTimeInterval(Context context, double scanInterval, int checkRSSI, int deviceMode, int deviceType) {
        startScan(context, null, scanInterval, checkRSSI, deviceMode, deviceType, false);
    }


    /**
     * No id and no timer: the first device at or above checkRSSI ends the scan and is reported.
     */
    public void startScanWithRSSI(Context context, int checkRSSI, int deviceMode, int deviceType) {
        startScan(context, null, 0, checkRSSI, deviceMode, deviceType, true);
    }

    /**
     * timeOut is in seconds; if no device with unique id scanId reaches checkRSSI by then, the
     * timer reports a timeout error.
     */
    public void startScanWithId(Context context, long timeOut, String scanId, int checkRSSI, int deviceMode, int deviceType) {

        startScan(context, scanId, timeOut, checkRSSI, deviceMode, deviceType, true);
    }


    /**
     * Replaces mOnScanCompleteListener, so a scan listener that was set earlier hears no scans
     * after this call. An empty deviceId passes the null check, and startScan then treats it as no
     * id, so the first device at the RSSI threshold is taken.
     */
    public void connectWithId(final Context context, long timeOut, String deviceId, int checkRSSI, int deviceMode, int deviceType) {


        if (mOnConnectCompleteListener == null) {
            throw new RuntimeException("OnConnectCompleteListener is not set.");
        }

        if (checkRSSI > 0 || checkRSSI < -100) {
            BleUtil.responseError(mOnErrorListener, new BoxError(SyvaDexSdkErrorCode.ERROR_CODE_RSSI_VALUE));
            return;
        }


        if (!BleUtil.isLocationServiceEnabled(context)) {
            BleUtil.responseError(mOnErrorListener, new BoxError(SyvaDexSdkErrorCode.ERROR_CODE_LOCATION_SERVICE));
            return;
        }

        if (timeOut <= 0) {
            BleUtil.responseError(mOnErrorListener, new BoxError(SyvaDexSdkErrorCode.ERROR_CODE_PARAMETER_TIMEOUT));
            return;
        }

        if (deviceId == null) {
            BleUtil.responseError(mOnErrorListener, new BoxError(SyvaDexSdkErrorCode.ERROR_CODE_DEVICE_ID));
            return;
        }


        mDeviceMode = deviceMode;
        mDeviceType = deviceType;

        mOnScanCompleteListener = new OnScanCompleteListener() {
            @Override
            public void onScanComplete(Set<DiscoveredDevice> scannedDevices) {

                if (scannedDevices != null) {
                    PaymentUtil.debug("Scan device: " + scannedDevices.toString());
                }

                if (scannedDevices != null && scannedDevices.size() > 0) {


                    // HashSet order is not defined, so with several devices the one taken is
                    // whichever the iterator yields first.
                    DiscoveredDevice targetDevice = scannedDevices.iterator().next();

                    MyNDK instance = new MyNDK();



                    Log.i(TAG, "getAdvertisedData: [" + BleUtil.byte2hex(targetDevice.getAdvertisedData()) + "]");

                    mPaymentPeripheral = instance.createPaymentPeripheralObjectFromNative(targetDevice.getAdvertisedData());
                    Log.i(TAG, "mPaymentPeripheral: [" + mPaymentPeripheral.toString() + "]");


                    MyGattCallback myGattCallback =null;

                    //1. 在已經有cache device
                    if (mMyGattCallback.containsKey(targetDevice)) {
                        myGattCallback = mMyGattCallback.get(targetDevice);
                    //2。沒有cache device
                    }else {
                        myGattCallback = new MyGattCallback(context, targetDevice, mGattCallbackListener);
                        mMyGattCallback.put(targetDevice, myGattCallback);
                    }

                    //3. 檢查
                    if (!myGattCallback.isDisConnected()) {
                        BleUtil.responseError(mOnErrorListener, new BoxError(SyvaDexSdkErrorCode.ERROR_CODE_DEVICE_ALREADY_CONNECT));
                        return;
                    }
                    myGattCallback.connect();

                } else {
                    BleUtil.responseError(mOnErrorListener, new BoxError(SyvaDexSdkErrorCode.ERROR_CODE_SCAN_TIMEOUT));
                }
            }
        };

        startScanWithId(context, timeOut, deviceId, checkRSSI, deviceMode, deviceType);

    }

    /**
     * Reports ERROR_CODE_DEVICE_NOT_CONNECT itself before it returns false, so callers only
     * return. A null device throws NullPointerException, since Hashtable rejects null keys.
     */
    private boolean checkDeviceConnected(DiscoveredDevice device) {

        Log.d(TAG, "checkDeviceConnected mMyGattCallback.containsKey(discoveredDevice)=[" + mMyGattCallback.containsKey(device) +
                ") mMyGattCallback.get(discoveredDevice).isConnected()=[" + (mMyGattCallback.containsKey(device) && mMyGattCallback.get(device).isConnected()) + "]");

        if (mMyGattCallback == null ||
                !mMyGattCallback.containsKey(device) ||
                !mMyGattCallback.get(device).isConnected()) {
            BleUtil.responseError(mOnErrorListener, new BoxError(SyvaDexSdkErrorCode.ERROR_CODE_DEVICE_NOT_CONNECT));
            return false;

        } else {
            return true;
        }


    }


    public void cancelConnection(DiscoveredDevice discoveredDevice) {

        if (!checkDeviceConnected(discoveredDevice)) {
            return;
        }
        mMyGattCallback.get(discoveredDevice).disconnect();
    }

    /**
     * Skips the check and the error report; for a device with no cached callback, get returns null
     * and the disconnect call throws NullPointerException.
     */
    public void cancelConnectionNoCheck(DiscoveredDevice discoveredDevice) {

        mMyGattCallback.get(discoveredDevice).disconnect();
    }


    /**
     * A missing send listener throws before the connection is checked; null data only skips the
     * log and is passed on to startWritingData. The reply arrives later through
     * mGattCallbackListener as WRITE_NOTIFY.
     */
    public void sendDataWithReponse(DiscoveredDevice d, byte[] data) {

        if (data != null) {
            PaymentUtil.debug("sendDataWithReponse command=[" + BleUtil.byte2hex(data) + "]");
        }

        if (mOnSendDataCompleteListener == null) {
            throw new RuntimeException("OnSendDataCompleteListener is not set.");
        }


        if (!checkDeviceConnected(d)) {
            return;
        }


        mMyGattCallback.get(d).startWritingData(data);


        PaymentUtil.debug("End");

    }




    /**
     * The timer is removed first, so it cannot fire after an explicit stop and report a timeout or
     * a result.
     */
    public void stopScan() {
        removeScanTimer();
        stopThreadScan();
    }

    /**
     * Clearing every callback and message is enough, since this Handler only carries the scan
     * timer.
     */
    private void removeScanTimer() {
        if (mScanTimerHandler != null) {
            mScanTimerHandler.removeCallbacksAndMessages(null);
        }
    }


    public PaymentPeripheral getConnectingPaymentPeripheral() {
        return mPaymentPeripheral;
    }

    public OnScanCompleteListener getOnScanCompleteListener() {
        return mOnScanCompleteListener;
    }

    public void setOnScanCompleteListener(OnScanCompleteListener onScanCompleteListener) {
        this.mOnScanCompleteListener = onScanCompleteListener;
    }

    public OnConnectCompleteListener getOnConnectCompleteListener() {
        return mOnConnectCompleteListener;
    }

    public void setOnConnectCompleteListener(OnConnectCompleteListener onConnectCompleteListener) {
        this.mOnConnectCompleteListener = onConnectCompleteListener;
    }


    public OnSendDataCompleteListener getOnSendDataCompleteListener() {
        return mOnSendDataCompleteListener;
    }

    public void setOnSendDataCompleteListener(OnSendDataCompleteListener onSendDataCompleteListener) {
        this.mOnSendDataCompleteListener = onSendDataCompleteListener;
    }

    /**
     * set stores one device, RSSI and record, and run replays them to the wrapped callback; each
     * set overwrites the previous values, so run delivers the latest.
     */
    private static class LeScansPoster implements Runnable {
        private BluetoothDevice device;
        private int rssi;
        private byte[] scanRecord;
        private final BluetoothAdapter.LeScanCallback leScanCallback;

        private LeScansPoster(BluetoothAdapter.LeScanCallback leScanCallback) {
            this.leScanCallback = leScanCallback;
        }

        public void set(BluetoothDevice device, int rssi, byte[] scanRecord) {
            this.device = device;
            this.rssi = rssi;
            this.scanRecord = scanRecord;
        }

        @Override
        public void run() {
            if (device != null) {
                Log.d(TAG, "onLeScan deviceId=[" + device.getAddress() + "] ");
            }
            leScanCallback.onLeScan(device, rssi, scanRecord);
        }
    }

}
