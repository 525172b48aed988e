// Stand-in for the callback interface of the platform's vendor GATT layer, which can't be had here.
package android.bluetooth;

interface IBluetoothGattProfile {
    void onDiscoverCharacteristicsResult(String path, boolean result);
    void onSetCharacteristicValueResult(String path, boolean result);
    void onSetCharacteristicCliConfResult(String path, boolean result);
    void onValueChanged(String path, String value);
    void onUpdateCharacteristicValueResult(String path, boolean result);
}
