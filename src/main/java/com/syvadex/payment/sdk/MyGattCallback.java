/*
 * Drives one BLE GATT link to a payment device on behalf of a GattCallbackListener. connect()
 * opens the link, onConnectionStateChange starts service discovery, onServicesDiscovered turns on
 * notifications through the descriptor, and onDescriptorWrite marks the device connected and calls
 * onFinish. startWritingData then sends a command in 20-byte writes, each onCharacteristicWrite
 * sending the next, and a notify timeout is armed after the last one. The reply arrives in
 * onCharacteristicChanged, and both callbacks meet in writeNotifySuccessProcess, which reports
 * once BleUtil's check passes. mDeviceState, mCurrentAction, the gatt and the lock are shared
 * across all these steps.
 */
package com.syvadex.payment.sdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.syvadex.payment.sdk.listener.GattCallbackListener;
import com.syvadex.payment.sdk.type.DeviceStateType;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MyGattCallback extends BluetoothGattCallback{
    private final String TAG = getClass().getSimpleName();
    private final UUID PAYMENT_SERVICE_UUID = UUID
            .fromString("BC280001-610E-4C94-A5E2-0F352D4B5256");
    private final UUID PAYMENT_READ_NOTIFY_CHARACTERISTIC_UUID = UUID
            .fromString("BC280002-610E-4C94-A5E2-0F352D4B5256");

    private final UUID PAYMENT_WRITE_CHARACTERISTIC_UUID = UUID
            .fromString("BC280003-610E-4C94-A5E2-0F352D4B5256");
    //NOTIFY DESCRIPTORS
    private final UUID DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private Context mContext = null;
    private DiscoveredDevice mDiscoveredDevice = null;
    private BluetoothGatt mBluetoothGatt = null;
    private int mGattConnectRetryCount = 0;
    private GattCallbackListener mGattCallbackListener = null;
    /**
     * Handed back unchanged in every onFinish call: connect() sets CONNECT, startWritingData sets
     * WRITE_NOTIFY, and setCurrentAction can set any other value.
     */
    private SyvaDexSdkType mCurrentAction = null; // 當下API在做的動作
    /**
     * Pause in milliseconds before each chunk write. A 50-byte command goes out as 20, 20 and 10
     * bytes, so it spends about 900 ms sleeping in all.
     */
    private static final int COMMAND_DELAY = 300;
    private DeviceStateType mDeviceState = DeviceStateType.UNKNOW; // Set initial state

    /**
     * Held by onCharacteristicWrite, onCharacteristicChanged and the gatt check in connect(), so a
     * notify cannot be handled while a chunk is being sent.
     */
    private Lock lock = new ReentrantLock();


    // Threading
    private int mWaitNotifyType = 0; // 是否正在等待notify通知的狀態
    /**
     * With COMMAND_WAIT_TIMEOUT_RETRY_COUNT at 0, this count's starting value of 0 already meets
     * the timeout check, so the first expiry reports an error.
     */
    private int mTimeoutRetryCount = 0;
    /**
     * Milliseconds from the last chunk's write until mNotifyTimeoutHandler runs.
     */
    private static final int COMMAND_WAIT_TIMEOUT = 5000;
    private static final int COMMAND_WAIT_TIMEOUT_RETRY_COUNT = 0; // 重試次數
    private static final int CONNECT_TIMEOUT_RETRY_COUNT = 3; // 連線失敗的重試次數
    private byte[] mNotifyData = null; // 儲存從notify那裡取得的返回值
    /**
     * Built with no Looper argument, so it binds to the Looper of the thread that constructs this
     * object, which must have one. The timeout runs on that thread, not on the GATT callback
     * thread.
     */
    private Handler mGattHandler = new Handler();
    private final Runnable mNotifyTimeoutHandler = new Runnable() { // 檢查notify超時
        public void run() {
            Log.i(TAG,
                    ".........mNotifyTimeoutHandler.........waitNotifyType=["
                            + mWaitNotifyType + "]");

            // Only a wait still at 1 counts as timed out. removeNotifyTimeout cancels this
            // runnable and moves the flag off 1 once a reply is accepted or a new chunk is
            // written.
            if (mWaitNotifyType == 1
                    && mTimeoutRetryCount >= COMMAND_WAIT_TIMEOUT_RETRY_COUNT) {
                clearData();
                mGattCallbackListener.onError(mDiscoveredDevice, new BoxError(SyvaDexSdkErrorCode.ERROR_CODE_DEVICE_COMMAND_TIMEOUT));

            }
        }
    };




    /**
     * Stores its arguments only; nothing touches Bluetooth until connect() is called.
     */
    public MyGattCallback(Context context, DiscoveredDevice device,
                          GattCallbackListener listener) {
        mContext = context;
        mGattCallbackListener = listener;
        mDiscoveredDevice = device;
    }

    
    // Writes
    private byte[] mData = null;

    /**
     * Needs a connected gatt with services discovered, because the first chunk is written right
     * away on the caller's thread, after a 300 ms sleep there. Any unsent data from an earlier
     * command is replaced.
     */
    public void startWritingData(byte[] data){
        mCurrentAction = SyvaDexSdkType.WRITE_NOTIFY;
        mData    = data;
        writeDataToCharacteristic();
    }

    /**
     * True once the last chunk has been handed to the gatt, because writeDataToCharacteristic sets
     * mData to null at that point.
     */
    private boolean isFinishWriteData() {
    	if(mData == null){
    		return true;
    	}
    	return false;
    }

    // Sends the next chunk of mData; the rest follows from onCharacteristicWrite
    private void writeDataToCharacteristic() {
        PaymentUtil.debug("Start");
        // Looked up again for every chunk rather than kept in a field.
        BluetoothGattCharacteristic characteristic = mBluetoothGatt
                .getService(PAYMENT_SERVICE_UUID).getCharacteristic(
                        PAYMENT_WRITE_CHARACTERISTIC_UUID);

        byte[] chunk =null ;
        
        // With mData null nothing is written, so no onCharacteristicWrite follows and the chain
        // stops.
        if(mData != null){
        	// 20 bytes is the write payload of the default 23-byte ATT MTU after its 3-byte
        	// header. For 45 bytes, the first call sends bytes 0 to 19 and keeps 25, the second
        	// sends the next 20 and keeps 5, and the third sends those 5 and sets mData to null.
        	int MTU = 20;
        	if(mData.length > MTU){
        		chunk = Arrays.copyOf(mData, MTU );
        		mData = Arrays.copyOfRange(mData, MTU, mData.length);  
        	}else{
        		// Data of 20 bytes or fewer goes out whole, and mData becomes null so
        		// isFinishWriteData reports done.
        		chunk = mData;
        		mData  = null;
        	}
        	
            PaymentUtil.debug("Sending Chunk: "+Arrays.toString(chunk));

        	
        	characteristic.setValue(chunk);
        	try {
                        // Sleeps on whichever thread called. That is the caller of
                        // startWritingData for the first chunk, and the GATT callback thread,
                        // holding the lock, for the rest.
                        Thread.sleep(COMMAND_DELAY);
                    } catch (Exception ex) {
                        Log.e(TAG, "Command Delay Error", ex);
                    }

        	// Cancels any pending notify timeout and resets this address's BleUtil record before
        	// each chunk, so only the write after the last chunk arms a fresh wait.
        	removeNotifyTimeout();
            // Completion comes back through onCharacteristicWrite, which sends the following
            // chunk.
            mBluetoothGatt.writeCharacteristic(characteristic);
        }
        

        PaymentUtil.debug("End");
    }


    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        PaymentUtil.debug("Start"); 
        super.onConnectionStateChange(gatt, status, newState);


        Log.i(TAG, "onConnectionStateChange() status=[" + status + "] newState=[" + newState + "] mDeviceState=["+mDeviceState +"] mDiscoveredDevice=["+mDiscoveredDevice +"]");
        
        // The state checks keep a repeated connected event from restarting discovery. Every other
        // event falls to the else branch, which splits on status alone.
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED 
                && isDiscovery() == false && isConnected() == false) {
            Log.i(TAG, "Connected to GATT client");// Info
            setDeviceState(DeviceStateType.DISCOVERY);
            // Discovery finishes in onServicesDiscovered. The state stays DISCOVERY until the
            // descriptor write succeeds.
            gatt.discoverServices();
        } else {
            Log.w(TAG, "Error: (0x" + Integer.toHexString(status) + "): " + GattError.parseConnectionError(status));
            // A failed status leaves the link disconnected and is retried. Once the count reaches
            // CONNECT_TIMEOUT_RETRY_COUNT (3), the listener gets the connect-fail error instead.
            // The count lasts for the life of this object.
            if( status != BluetoothGatt.GATT_SUCCESS ) {
                Log.i(TAG, "Disconnected from 133 doReconnect");// Info
                setDeviceState(DeviceStateType.DISCONNECTED);
                if(mGattConnectRetryCount >= CONNECT_TIMEOUT_RETRY_COUNT){
                    mGattCallbackListener.onError(mDiscoveredDevice, new BoxError(SyvaDexSdkErrorCode.ERROR_CODE_DEVICE_CONNECT_FAIL_133_ERROR));
                    return;
                }

                // connect() reuses a fresh gatt once with gatt.connect() and clears
                // mInitialConnection; the retry after that closes it and opens a new one.
                mGattConnectRetryCount++;
                connect();




}else{
                // Status is GATT_SUCCESS here. Unless disconnect() started it, the gatt is closed
                // and dropped, so the next connect() opens a fresh one, and the listener gets a
                // disconnect error.
                Log.i(TAG, "Disconnected from GATT client");// Info
                setDeviceState(DeviceStateType.DISCONNECTED);
                if(mCustomDisconnect == false){
                	getBluetoothGatt().close();
                    mBluetoothGatt = null;
                    mGattCallbackListener.onError(mDiscoveredDevice, new BoxError(SyvaDexSdkErrorCode.ERROR_CODE_DEVICE_DISCONNECT));

                }
                mCustomDisconnect = false;

}

        }
        PaymentUtil.debug("End"); 
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        PaymentUtil.debug("Start"); 
        super.onServicesDiscovered(gatt, status);
        Log.i(TAG, "onServicesDiscovered()");// Info

        if (status != BluetoothGatt.GATT_SUCCESS) {
            mGattCallbackListener.onError(mDiscoveredDevice, new BoxError(SyvaDexSdkErrorCode.ERROR_CODE_DEVICE_CONNECT_ERROR_DISCOVERY));
            return;
        }

        BluetoothGattCharacteristic read_notify_characteristic = gatt.getService(PAYMENT_SERVICE_UUID).getCharacteristic(PAYMENT_READ_NOTIFY_CHARACTERISTIC_UUID);
        // This only enables notifications on the Android side. The device starts sending them
        // after the client configuration descriptor below is written.
        gatt.setCharacteristicNotification(read_notify_characteristic, true);

        // DESCRIPTOR_UUID is the standard 0x2902 Client Characteristic Configuration descriptor.
        BluetoothGattDescriptor descriptor = read_notify_characteristic.getDescriptor(DESCRIPTOR_UUID);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // The connect step is not complete yet; onDescriptorWrite reports the result.
        gatt.writeDescriptor(descriptor);
        PaymentUtil.debug("End"); 
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        PaymentUtil.debug("Start");  
        super.onDescriptorRead(gatt, descriptor, status);
        PaymentUtil.debug("End");  
    }


    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        PaymentUtil.debug("Start");  
        super.onDescriptorWrite(gatt, descriptor, status);
        Log.i(TAG, "onDescriptorWrite()");// Info

        if (descriptor.getUuid().equals(DESCRIPTOR_UUID) && status == BluetoothGatt.GATT_SUCCESS) {
            setDeviceState(DeviceStateType.CONNECTED);
            // Null data marks the end of the connect step. mCurrentAction still holds what
            // connect() set unless setCurrentAction changed it.
            mGattCallbackListener.onFinish(mDiscoveredDevice, null, mCurrentAction);


        } else {
            mGattCallbackListener.onError(mDiscoveredDevice, new BoxError(SyvaDexSdkErrorCode.ERROR_CODE_DEVICE_CONNECT_ERROR));
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        PaymentUtil.debug("Start");  
        super.onCharacteristicRead(gatt, characteristic, status);
        Log.i(TAG, "onCharacteristicRead()");// Info
        
        // The decoded string is only logged; reads never reach the listener.
        extractCharacteristicValue(characteristic);

        PaymentUtil.debug("End");  

    }


    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        
    	// The lock stays held through the next chunk's write, including its 300 ms sleep.
    	getLock().lock();
    	try{
        super.onCharacteristicWrite(gatt, characteristic, status);


        // A failed write, or a write to any other characteristic, only logs. No further chunk is
        // sent and no timeout is armed, so the listener hears nothing.
        if(characteristic.getUuid().equals(PAYMENT_WRITE_CHARACTERISTIC_UUID) && status == BluetoothGatt.GATT_SUCCESS){
        	Log.i(TAG, "onCharacteristicWrite write success isFinishWriteData()=[" + isFinishWriteData()+ "]");// Info

        	if( !isFinishWriteData()){
        		writeDataToCharacteristic();
        	}else{

                BleUtil.addCommandSuccess(mDiscoveredDevice.getAddress(),false,true,false);
                Log.i(TAG, "onCharacteristicWrite() addCommandSuccess");// Info
                // The last chunk is out: wait for the reply, at most COMMAND_WAIT_TIMEOUT.
                mWaitNotifyType = 1;
                // Posted before writeNotifySuccessProcess runs, and that call cancels it at once
                // if BleUtil's check already passes.
                mGattHandler.postDelayed(mNotifyTimeoutHandler, COMMAND_WAIT_TIMEOUT);
                writeNotifySuccessProcess();
        	}
        	
        }else{
        	Log.i(TAG, "onCharacteristicWrite write fail ");// Info
        }
        
       
        PaymentUtil.debug("End"); 
    	}finally{
    		getLock().unlock();
    	Log.i(TAG, ".........onCharacteristicWriteFinish..........apiType=["+mCurrentAction+"] ");// Info
    		    	
    	}
    }
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        
    	getLock().lock();
    	try{
          super.onCharacteristicChanged(gatt, characteristic);

           // Recorded for any notifying characteristic, not only the payment read/notify one.
           BleUtil.addCommandSuccess(mDiscoveredDevice.getAddress(),false,false,true);
           Log.i(TAG, "onCharacteristicChanged() addCommandSuccess notify");// Info
           // Each notify replaces the stored bytes. writeNotifySuccessProcess reports whatever is
           // stored at the moment its check passes.
           mNotifyData = characteristic.getValue();

           if(mNotifyData != null) PaymentUtil.debug("onCharacteristicChanged mNotifyData=[" + BleUtil.byte2hex(mNotifyData)+ "]");// Info

           writeNotifySuccessProcess();
    	}finally{
    	Log.i(TAG, ".........onCharacteristicChangedFinish....... apiType=["+mCurrentAction+"] ");// Info
          getLock().unlock();
    	}
    }


    /**
     * True only for the read/notify characteristic when it holds exactly 13 bytes; any other
     * characteristic gives false.
     */
    private boolean isValidatePeripheralSuccess(BluetoothGattCharacteristic characteristic){
      

        if (PAYMENT_READ_NOTIFY_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
            final byte[] data = characteristic.getValue();

            if(data.length == 13) {
              return true;
            }else {
              return false;
            }
        }
        return false;
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        super.onReliableWriteCompleted(gatt, status);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);


    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
        
    }
    
    /**
     * Returns the read/notify characteristic's value decoded as UTF-8, or an empty string for any
     * other characteristic. Java always supports UTF-8, so the catch branch is not reached.
     */
    private String extractCharacteristicValue(BluetoothGattCharacteristic characteristic){
        PaymentUtil.debug("Start"); 
        String valueString = "";
        if (PAYMENT_READ_NOTIFY_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
            final byte[] data = characteristic.getValue();
            
            try {
				valueString = new String(data, "UTF-8");
				Log.i(TAG, "Value: " + valueString);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return "";
			}
            
            
            
        }
        PaymentUtil.debug("End"); 
        return valueString;
    }

    /**
     * Set back to true whenever connectGatt creates a new gatt, and to false when connect() reuses
     * that gatt once.
     */
    private boolean mInitialConnection = true;


    /**
     * Retries from onConnectionStateChange alternate. After a failed first connectGatt, retry 1
     * calls gatt.connect(), and retry 2 closes the gatt, waits 400 ms and opens a new one. Retry 3
     * reuses that new gatt, and the fourth failure reports the connect-fail error.
     */
    public void connect(){
        PaymentUtil.debug("connect connect start");
    	getLock().lock();
    	try{
            if(mBluetoothGatt != null){
                if( mInitialConnection == false) {
                    // Drop the old gatt, then fall through to open a new one
                    Log.i(TAG, "gatt.close()");
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
		    try {
			Log.i(TAG, "wait(400)");
			Thread.sleep(400);
		    } catch(InterruptedException e){
		    }
                } else {
                mInitialConnection = false;
                Log.i(TAG, "Connecting...");// Info
                mCurrentAction = SyvaDexSdkType.CONNECT;
                setDeviceState(DeviceStateType.CONNECTING);
                Log.i(TAG, "gatt.connect()");
		mBluetoothGatt.connect();
                // Returning inside try still runs the finally block, so the lock is released on
                // this path too.
                return;
                }

            }
    	}finally{
        	getLock().unlock();
        }
        PaymentUtil.debug("connect end");
        // Reached with no gatt, or after the old one was closed; these steps run outside the lock.
        mInitialConnection = true;
        mCurrentAction = SyvaDexSdkType.CONNECT;
        PaymentUtil.debug("connect mDeviceState=[" + mDeviceState.name() + "]");

        // A call made while the state is not disconnected stops here without opening a second
        // gatt. onConnectionStateChange sets DISCONNECTED before it calls connect(), so its
        // retries get past this check.
        if(isDisConnected() == false){
            PaymentUtil.debug("connect duplicate connect");
            return;
        }

        setDeviceState(DeviceStateType.CONNECTING);
        // autoConnect false asks for a direct connection attempt, and this object receives all
        // callbacks for the returned gatt.
        mBluetoothGatt = mDiscoveredDevice.getBluetoothDevice().connectGatt(mContext, false, this);

    }

    private void setDeviceState(DeviceStateType deviceState) {
        Log.i(TAG, "setDeviceState deviceState=["+deviceState+"]");// Info
        mDeviceState = deviceState;
    }

    /**
     * Set by disconnect() so onConnectionStateChange does not report an error for it, and cleared
     * there.
     */
    private boolean mCustomDisconnect = false;

    // Disconnect
    public void disconnect(){
        
        // Does nothing unless the state reports connected, so a link that is still connecting or
        // discovering is left alone.
        if(isConnected()){
        	mCustomDisconnect = true;
            setDeviceState(DeviceStateType.DISCONNECTING);
            getBluetoothGatt().disconnect();
        }

    }

    /**
     * Null before the first connect() and after an unrequested disconnect drops the gatt.
     */
    public BluetoothGatt getBluetoothGatt() {
        return mBluetoothGatt;
    }

    // state

    public boolean isConnected(){
        return mDeviceState.isConnected();
    }
    public boolean isDiscovery(){
        return mDeviceState.isDiscovery();
    }

    public boolean isDisConnected(){
        return mDeviceState.isDisconnected();
    }

    /**
     * The value set here is what the listener receives with the next onFinish.
     */
    public void setCurrentAction(SyvaDexSdkType  currentAction){
        this.mCurrentAction = currentAction;
    }

	private Lock getLock() {
		return lock;
	}
	
	// Threading
    private void removeNotifyTimeout() {
    	Log.i(TAG, "removeNotifyTimeout");// Info
        BleUtil.resetCommandSuccess(mDiscoveredDevice.getAddress());
        mGattHandler.removeCallbacks(mNotifyTimeoutHandler);
        // A wait in progress (1) becomes 2, marking it ended without a timeout; any other value
        // goes back to 0.
        if(mWaitNotifyType == 1){
            mWaitNotifyType = 2;
        } else {
            mWaitNotifyType = 0;
        }
    }
    private void clearData(){
        BleUtil.removeCommandSuccess(mDiscoveredDevice.getAddress());
    }

    /**
     * Runs after the last chunk's write and after every notify. onFinish fires only when BleUtil's
     * "011" check passes for this address; the notify timeout and the flags are cleared first, so
     * it fires once per command. mNotifyData goes out raw, possibly null; the UTF-8
     * decode only feeds the debug log.
     */
    private void writeNotifySuccessProcess(){
        boolean checkCommandSuccess = BleUtil.checkCommandSuccess(mDiscoveredDevice.getAddress(), BleCommandSuccess.WRITE_NOTIFY_SUCCESS);
        Log.i(TAG, "writeNotifySuccessProcess checkCommandSuccess=["+checkCommandSuccess+"]");// Info

        if(checkCommandSuccess){
            removeNotifyTimeout();
        	// A new BoxData is built for each completed command.
        	BoxData data = new BoxData();
            if(mNotifyData != null) {
                PaymentUtil.debug("writeNotifySuccessProcess mNotifyData=[" + BleUtil.byte2hex(mNotifyData)+ "]");
                try {
                    String responseString = new String(mNotifyData, "UTF-8");
                PaymentUtil.debug("writeNotifySuccessProcess responseString=[" + responseString+ "]");
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
            data.setData(mNotifyData); 
            mGattCallbackListener.onFinish(mDiscoveredDevice, data,mCurrentAction);
        }
    }
    
}
