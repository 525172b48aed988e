// Stand-in for a remote Bluetooth LE device, such as a heart-rate sensor, which can't be had here.
// A client builds it with its address, GATT services and characteristics; BluetoothGattService
// finds it by address and reads, writes and watches its characteristics.
package android.bluetooth.gatt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class SimulatedGattDevice {

    /** Devices by address; a new device replaces an earlier one with the same address. */
    private static final HashMap<String, SimulatedGattDevice> sDevices = new HashMap<String, SimulatedGattDevice>();

    private static class Characteristic {
        UUID uuid;
        byte[] value = new byte[0];
        int clientConf = 0;
    }

    private final String mAddress;
    /** Service UUIDs and characteristics, both keyed by object path. */
    private final LinkedHashMap<String, UUID> mServices = new LinkedHashMap<String, UUID>();
    private final LinkedHashMap<String, Characteristic> mCharacteristics = new LinkedHashMap<String, Characteristic>();
    private final ArrayList<BluetoothGattService> mWatchers = new ArrayList<BluetoothGattService>();

    public SimulatedGattDevice(String address) {
        mAddress = address;
        sDevices.put(address, this);
    }

    static SimulatedGattDevice find(String address) {
        return sDevices.get(address);
    }

    public void addService(UUID service, UUID... characteristics) {
        String srvPath = "/dev_" + mAddress.replace(':', '_') + "/service" + mServices.size();
        mServices.put(srvPath, service);
        for (int i = 0; i < characteristics.length; i++) {
            Characteristic c = new Characteristic();
            c.uuid = characteristics[i];
            mCharacteristics.put(srvPath + "/char" + i, c);
        }
    }

    /**
     * The device gives a characteristic a new value, such as a new measurement. Each watcher gets
     * it when the characteristic's client configuration enables notifications or indications.
     */
    public void setValue(UUID characteristic, byte[] value) {
        String path = findPath(characteristic);
        Characteristic c = mCharacteristics.get(path);
        c.value = value;
        if ((c.clientConf & 0x0300) != 0) {
            for (BluetoothGattService watcher : new ArrayList<BluetoothGattService>(mWatchers)) {
                watcher.valueChanged(path, toHex(value));
            }
        }
    }

    public byte[] getValue(UUID characteristic) {
        return mCharacteristics.get(findPath(characteristic)).value;
    }

    public int getClientConf(UUID characteristic) {
        return mCharacteristics.get(findPath(characteristic)).clientConf;
    }

    private String findPath(UUID characteristic) {
        for (Map.Entry<String, Characteristic> e : mCharacteristics.entrySet()) {
            if (e.getValue().uuid.equals(characteristic)) {
                return e.getKey();
            }
        }
        throw new IllegalArgumentException("No characteristic " + characteristic);
    }

    /** The object paths of the services with the UUID, or null when there is none. */
    String[] getServicePaths(UUID service) {
        ArrayList<String> paths = new ArrayList<String>();
        for (Map.Entry<String, UUID> e : mServices.entrySet()) {
            if (e.getValue().equals(service)) {
                paths.add(e.getKey());
            }
        }
        return paths.isEmpty() ? null : paths.toArray(new String[0]);
    }

    boolean hasService(String srvPath) {
        return mServices.containsKey(srvPath);
    }

    String[] getCharacteristicPaths(String srvPath) {
        ArrayList<String> paths = new ArrayList<String>();
        for (String path : mCharacteristics.keySet()) {
            if (path.startsWith(srvPath + "/")) {
                paths.add(path);
            }
        }
        return paths.toArray(new String[0]);
    }

    UUID getCharacteristicUuid(String path) {
        Characteristic c = mCharacteristics.get(path);
        return c == null ? null : c.uuid;
    }

    /** The value as the device holds it, or null for an unknown path. */
    byte[] read(String path) {
        Characteristic c = mCharacteristics.get(path);
        return c == null ? null : c.value.clone();
    }

    boolean write(String path, byte[] value) {
        Characteristic c = mCharacteristics.get(path);
        if (c != null) {
            c.value = value.clone();
        }
        return c != null;
    }

    boolean setClientConf(String path, int conf) {
        Characteristic c = mCharacteristics.get(path);
        if (c != null) {
            c.clientConf = conf;
        }
        return c != null;
    }

    void addWatcher(BluetoothGattService watcher) {
        mWatchers.add(watcher);
    }

    void removeWatcher(BluetoothGattService watcher) {
        mWatchers.remove(watcher);
    }

    private static String toHex(byte[] value) {
        StringBuilder hex = new StringBuilder();
        for (byte b : value) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }
}
