// Stand-in for the platform's framework.aidl, which is not packaged: lets aidl take BluetoothDevice.
package android.bluetooth;

parcelable BluetoothDevice;
