/*
 * Plain public holder for one Bluetooth device, a GATT service, and maps between UUIDs, object
 * path strings and GATT services.
 */
package com.motorola.bluetoothle.hrm;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.gatt.BluetoothGattService;
import android.os.ParcelUuid;

import java.util.HashMap;

public class BluetoothHrmDevice {
	public BluetoothDevice BDevice;
	public BluetoothGattService gattService;
	public HashMap<ParcelUuid, String> uuidObjPathMap;
	public HashMap<String, ParcelUuid> objPathUuidMap;
	public HashMap<ParcelUuid, BluetoothGattService> uuidGattSrvMap;

	/**
	 * The two path maps also start null by Java field defaults, so every map must be assigned
	 * before use.
	 */
	public BluetoothHrmDevice() {
		BDevice = null;
		gattService = null;
		uuidGattSrvMap = null;

	}
}
