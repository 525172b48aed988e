// Stand-in for the GATT service of the platform's vendor GATT layer, which can't be had here. It
// reaches a SimulatedGattDevice by its address and answers through IBluetoothGattProfile on the
// main looper, after each call has returned. Changed values travel as hex text, and a read gives the
// raw bytes. It sits in android.bluetooth.gatt because Robolectric loads the stock
// android.bluetooth.BluetoothGattService.
package android.bluetooth.gatt;

import android.app.ActivityThread;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.IBluetoothGattProfile;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.RemoteException;
import android.util.Log;

import java.util.UUID;

public class BluetoothGattService {

    private interface Result {
        void send() throws RemoteException;
    }

    private final SimulatedGattDevice mDevice;
    private final ParcelUuid mServiceUuid;
    private final String mObjPath;
    private final IBluetoothGattProfile mCallback;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mClosed = false;

    /**
     * Finds the device's services with the UUID and broadcasts their object paths in
     * android.bluetooth.device.action.GATT. Returns false for an unknown device.
     */
    public static boolean getGattServices(BluetoothDevice device, UUID uuid) {
        SimulatedGattDevice remote = SimulatedGattDevice.find(device.getAddress());
        if (remote == null) {
            Log.e("BluetoothGattService", "No device at " + device.getAddress());
            return false;
        }
        Intent intent = new Intent("android.bluetooth.device.action.GATT");
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        intent.putExtra(BluetoothDevice.EXTRA_UUID, new ParcelUuid(uuid));
        intent.putExtra("android.bluetooth.device.extra.GATT", remote.getServicePaths(uuid));
        ActivityThread.currentApplication().sendBroadcast(intent);
        return true;
    }

    public BluetoothGattService(BluetoothDevice device, ParcelUuid uuid, String objPath,
            IBluetoothGattProfile callback) {
        mDevice = SimulatedGattDevice.find(device.getAddress());
        mServiceUuid = uuid;
        mObjPath = objPath;
        mCallback = callback;
        boolean found = mDevice != null && mDevice.hasService(objPath);
        post(() -> mCallback.onDiscoverCharacteristicsResult(mObjPath, found));
    }

    public ParcelUuid getServiceUuid() {
        return mServiceUuid;
    }

    public String[] getCharacteristics() {
        return mDevice == null ? null : mDevice.getCharacteristicPaths(mObjPath);
    }

    public ParcelUuid getCharacteristicUuid(String path) {
        UUID uuid = mDevice.getCharacteristicUuid(path);
        return uuid == null ? null : new ParcelUuid(uuid);
    }

    /** The characteristic's value, or null for an unknown path. */
    public byte[] readCharacteristicRaw(String path) {
        return mDevice.read(path);
    }

    public boolean writeCharacteristicRaw(String path, byte[] value, boolean withResponse) {
        boolean written = mDevice.write(path, value);
        if (written && withResponse) {
            post(() -> mCallback.onSetCharacteristicValueResult(path, true));
        }
        return written;
    }

    public boolean setCharacteristicClientConf(String path, int conf) {
        boolean set = mDevice.setClientConf(path, conf);
        if (set) {
            post(() -> mCallback.onSetCharacteristicCliConfResult(path, true));
        }
        return set;
    }

    /** Values are read from the device itself, so an update only answers whether it has one. */
    public boolean updateCharacteristicValue(String path) {
        boolean updated = mDevice.read(path) != null;
        if (updated) {
            post(() -> mCallback.onUpdateCharacteristicValueResult(path, true));
        }
        return updated;
    }

    public boolean registerWatcher() {
        if (mDevice == null) {
            return false;
        }
        mDevice.addWatcher(this);
        return true;
    }

    public void close() {
        mClosed = true;
        if (mDevice != null) {
            mDevice.removeWatcher(this);
        }
    }

    void valueChanged(String path, String value) {
        if (path.startsWith(mObjPath + "/")) {
            post(() -> mCallback.onValueChanged(path, value));
        }
    }

    /** Sends the result on the main looper, unless this service has been closed by then. */
    private void post(Result result) {
        mHandler.post(() -> {
            if (!mClosed) {
                try {
                    result.send();
                } catch (RemoteException e) {
                    Log.e("BluetoothGattService", "Callback failed : " + e);
                }
            }
        });
    }
}
