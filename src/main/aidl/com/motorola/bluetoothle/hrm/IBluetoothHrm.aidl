package com.motorola.bluetoothle.hrm;

import android.bluetooth.BluetoothDevice;
import com.motorola.bluetoothle.hrm.IBluetoothHrmCallback;

interface IBluetoothHrm {
    int connectLe(in BluetoothDevice btDevice, String service, IBluetoothHrmCallback callback);
    int getLeData(in BluetoothDevice btDevice, String service, int operationType);
    int setLeData(in BluetoothDevice btDevice, String service, int operationType, in byte[] data, int len);
    int disconnectLe(in BluetoothDevice btDevice, String service);
}
