package com.motorola.bluetoothle.hrm;

import android.bluetooth.BluetoothDevice;

interface IBluetoothHrmCallback {
    void notificationLeCb(in BluetoothDevice device, String uuid, int length, in byte[] data);
}
