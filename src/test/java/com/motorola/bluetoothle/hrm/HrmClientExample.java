/*
 * Walks one client session in order: the adapter is set on, a simulated sensor is registered, the
 * service is bound and connected, two measurements are pushed, the location is read and the
 * service is disconnected. Each return code is printed, and so are the broadcasts that match.
 * Every service call is followed by idle(), because the simulated GATT layer answers through
 * main-looper tasks; without it the printed broadcasts would be empty and no rate would print.
 */
package com.motorola.bluetoothle.hrm;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.gatt.SimulatedGattDevice;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Does the host's part for BluetoothHrmService: a client binds it, connects a simulated
 * heart-rate sensor, receives two measurements and reads the sensor location. Run it with
 * mvn -q test -Dtest=HrmClientExample
 */
@RunWith(RobolectricTestRunner.class)
public class HrmClientExample {

    private static final String HR_SERVICE = "0000180d-0000-1000-8000-00805f9b34fb";
    private static final UUID HR_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    private static final UUID SENSOR_LOCATION = UUID.fromString("00002a38-0000-1000-8000-00805f9b34fb");
    private static final UUID CONTROL_POINT = UUID.fromString("00002a39-0000-1000-8000-00805f9b34fb");

    @Test
    public void run() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);

        SimulatedGattDevice sensor = new SimulatedGattDevice("00:11:22:33:44:55");
        sensor.addService(UUID.fromString(HR_SERVICE), HR_MEASUREMENT, SENSOR_LOCATION, CONTROL_POINT);
        sensor.setValue(SENSOR_LOCATION, new byte[] {1});
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");

        ServiceController<BluetoothHrmService> controller =
                Robolectric.buildService(BluetoothHrmService.class).create();
        IBluetoothHrm hrm = IBluetoothHrm.Stub.asInterface(controller.get().onBind(new Intent()));

        IBluetoothHrmCallback callback = new IBluetoothHrmCallback.Stub() {
            public void notificationLeCb(BluetoothDevice btDevice, String uuid, int length, byte[] data) {
                // The forwarded data starts with the rate as two little-endian bytes: measurement
                // {0x06, 72} arrives as 72, 0, …, giving 72 bpm, and the next gives 75.
                int heartRate = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8);
                System.out.println("Heart rate from " + btDevice.getAddress() + ": " + heartRate
                        + " bpm, data " + Arrays.toString(data));
            }
        };
        System.out.println("connectLe returned " + hrm.connectLe(device, HR_SERVICE, callback));
        idle();
        printBroadcast("com.motorola.bluetoothle.bluetoothgatt.CONNECT_COMPLETE");

        // Flags 0x06 report sensor contact supported and detected, which lets the later location
        // read answer with {1}.
        sensor.setValue(HR_MEASUREMENT, new byte[] {0x06, 72});
        idle();
        sensor.setValue(HR_MEASUREMENT, new byte[] {0x06, 75});
        idle();

        // Returns at once; the location bytes arrive in the GET_COMPLETE broadcast only after
        // idle().
        System.out.println("getLeData returned " + hrm.getLeData(device, HR_SERVICE, 3));
        idle();
        printBroadcast("com.motorola.bluetoothle.bluetoothgatt.GET_COMPLETE");

        System.out.println("disconnectLe returned " + hrm.disconnectLe(device, HR_SERVICE));
        idle();
        printBroadcast("com.motorola.bluetoothle.bluetoothgatt.DISCONNECT_COMPLETE");
        controller.destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void printBroadcast(String action) {
        // Prints every broadcast with the action sent so far, oldest first; status -1 or no data
        // part means that extra was absent.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                byte[] data = intent.getByteArrayExtra("data");
                // Shortens the action to its last segment, e.g. CONNECT_COMPLETE.
                System.out.println(action.substring(action.lastIndexOf('.') + 1) + ": status "
                        + intent.getIntExtra("status", -1) + ", uuid " + intent.getStringExtra("uuid")
                        + (data == null ? "" : ", data " + Arrays.toString(data)));
            }
        }
    }
}
