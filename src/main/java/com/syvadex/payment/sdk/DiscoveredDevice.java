/*
 * Holds one scanned BLE device: the platform device, its trimmed service-data payload, the derived
 * unique id, signal strength, firmware version and activation flag. It is Parcelable, writing and
 * reading the six fields in a fixed order. Its identity for equals and hashCode is the device
 * address alone, so re-scans of the same device compare equal.
 */
package com.syvadex.payment.sdk;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class DiscoveredDevice implements Parcelable{

	private BluetoothDevice bluetoothDevice = null;
	
	private byte[] advertisedData = null;
	
	private String uniqueId = "";
	
	private int rssi = 0;
    /**
     * Placeholders until scan parsing fills them from native data; they keep these values when no
     * service data was found.
     */
    private String firmwareVersion = "0.0";
    private boolean isActivated = false;
	
	public DiscoveredDevice() {
	}
	
	/**
	 * Fields must be read in the same order writeToParcel writes them.
	 */
	public DiscoveredDevice(Parcel in) {
		bluetoothDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
		advertisedData = in.createByteArray();
		uniqueId = in.readString();
		rssi = in.readInt();
		firmwareVersion = in.readString();
		// The flag travels as an int, 1 or 0, written last by writeToParcel.
		isActivated = in.readInt() != 0;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(bluetoothDevice, flags);
		// A null array is allowed, and createByteArray on the read side returns null for it.
		dest.writeByteArray(advertisedData);
		dest.writeString(uniqueId);
		dest.writeInt(rssi);
		dest.writeString(firmwareVersion);
		dest.writeInt(isActivated ? 1 : 0);
	}
	
	/**
	 * Android looks up this static field by name to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public DiscoveredDevice createFromParcel(Parcel in) {
			return new DiscoveredDevice(in);
		}

		public DiscoveredDevice[] newArray(int size) {
			return new DiscoveredDevice[size];
		}
	};
	
	public int getRssi() {
		return rssi;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}
	
	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}
	
	public BluetoothDevice getBluetoothDevice() {
		return bluetoothDevice;
	}
	
	public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
		this.bluetoothDevice = bluetoothDevice;
	}
	
	public byte[] getAdvertisedData() {
		return advertisedData;
	}
	
	public void setAdvertisedData(byte[] advertisedData) {
		this.advertisedData = advertisedData;
	}
	
	/**
	 * Returns an empty string rather than null when no device is set, so equals and hashCode work
	 * without one.
	 */
	public String getAddress() {
		String address = "";
		if(bluetoothDevice != null) {
			address = bluetoothDevice.getAddress();
		}
		return address;
	}

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public boolean isActivated() {
        return isActivated;
    }

    public void setActivated(boolean activated) {
        isActivated = activated;
    }

    @Override
	public int hashCode() {
		return getAddress().hashCode();
	}
	
	/**
	 * Compares only addresses, ignoring rssi, payload and version, so all instances with no device
	 * compare equal.
	 */
	@Override
	public boolean equals(Object o) {
		if(o instanceof DiscoveredDevice) {
			DiscoveredDevice scannedDevice = (DiscoveredDevice) o;
			return getAddress().equals(scannedDevice.getAddress());
		}
		return false;
	}

	@Override
	public String toString() {
		return "DiscoveredDevice{" +
				"bluetoothDevice=" + bluetoothDevice +
				", advertisedData=" + Arrays.toString(advertisedData) +
				", uniqueId='" + uniqueId + '\'' +
				", rssi=" + rssi +
				", firmwareVersion=" + firmwareVersion +
				", isActivated=" + isActivated +
				'}';
	}
}
