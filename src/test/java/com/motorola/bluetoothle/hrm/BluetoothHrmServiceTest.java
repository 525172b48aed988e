/*
 * Drives BluetoothHrmService through its IBluetoothHrm binder against a simulated heart-rate
 * sensor under Robolectric. The tests check return codes, the broadcasts the service sends and the
 * bytes it hands to the client callback. setUp builds a fresh sensor and service for each test.
 * connect() and measure() drain the main looper, because the simulated GATT layer answers only
 * through posted tasks. broadcasts() and lastStatus() read every broadcast the application has
 * sent so far, and received collects callback data in arrival order.
 */
package com.motorola.bluetoothle.hrm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.gatt.SimulatedGattDevice;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BluetoothHrmServiceTest {

    /**
     * Standard Bluetooth UUIDs of the Heart Rate service and its measurement, body-sensor-location
     * and control-point characteristics; the service one is text because the binder calls take it
     * as a String.
     */
    private static final String HR_SERVICE = "0000180d-0000-1000-8000-00805f9b34fb";
    private static final UUID HR_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    private static final UUID SENSOR_LOCATION = UUID.fromString("00002a38-0000-1000-8000-00805f9b34fb");
    private static final UUID CONTROL_POINT = UUID.fromString("00002a39-0000-1000-8000-00805f9b34fb");

    private final List<byte[]> received = new ArrayList<byte[]>();
    private final IBluetoothHrmCallback callback = new IBluetoothHrmCallback.Stub() {
        public void notificationLeCb(BluetoothDevice device, String uuid, int length, byte[] data) {
            received.add(data);
        }
    };

    private SimulatedGattDevice sensor;
    private BluetoothDevice device;
    private ServiceController<BluetoothHrmService> controller;
    private IBluetoothHrm hrm;

    @Before
    public void setUp() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        // Registers itself by address, replacing the previous test's sensor, so each test starts
        // with zero client configuration and no watchers.
        sensor = new SimulatedGattDevice("00:11:22:33:44:55");
        // Becomes service0, with the three characteristics as char0, char1 and char2 in this
        // order.
        sensor.addService(UUID.fromString(HR_SERVICE), HR_MEASUREMENT, SENSOR_LOCATION, CONTROL_POINT);
        sensor.setValue(SENSOR_LOCATION, new byte[] {1});
        device = adapter.getRemoteDevice("00:11:22:33:44:55");
        controller = Robolectric.buildService(BluetoothHrmService.class).create();
        hrm = IBluetoothHrm.Stub.asInterface(controller.get().onBind(new Intent()));
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int connect() throws Exception {
        int status = hrm.connectLe(device, HR_SERVICE, callback);
        idle();
        return status;
    }

    private void measure(int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // The cast keeps the low eight bits, so callers can write bytes as int literals such
            // as 0x48.
            value[i] = (byte) bytes[i];
        }
        // The sensor passes the value on only while the measurement's client configuration has
        // 0x0100 or 0x0200 set; otherwise it is stored silently.
        sensor.setValue(HR_MEASUREMENT, value);
        idle();
    }

    /** The broadcasts sent so far with the action. */
    private static List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private static int lastStatus(String action) {
        List<Intent> found = broadcasts(action);
        // Reads only the newest broadcast with the action; -1 means no status extra, and with none
        // sent at all get(-1) throws.
        return found.get(found.size() - 1).getIntExtra("status", -1);
    }

    @Test
    public void connectEnablesNotificationsAndForwardsMeasurements() throws Exception {
        assertEquals(0, connect());
        assertEquals(0, lastStatus("com.motorola.bluetoothle.bluetoothgatt.CONNECT_COMPLETE"));
        // Connect must leave notifications on, in the 0x0100 form the simulated sensor tests for.
        assertEquals(0x0100, sensor.getClientConf(HR_MEASUREMENT));

        // Flags 0 mean a single 8-bit rate, 72 bpm; it arrives as the 16-bit little-endian rate 48
        // 00 plus two zero bytes.
        measure(0x00, 0x48);
        assertEquals(1, received.size());
        assertArrayEquals(new byte[] {0x48, 0, 0, 0}, received.get(0));
    }

    @Test
    public void measurementsReachTheCallbackInTheParsedLayout() throws Exception {
        connect();
        // Flags 0x18 add energy expended and an RR interval: 48|10 00|20 03 arrives as 48 00 10 00
        // 20 03, the flags byte dropped and the rate widened to two bytes.
        measure(0x18, 0x48, 0x10, 0x00, 0x20, 0x03);
        // Flags 0x01 mean a 16-bit rate: 2c 01 is 300 bpm.
        measure(0x01, 0x2c, 0x01);
        // Flags 0x08 promise a two-byte energy field but only one byte follows, so this
        // measurement must not reach the callback.
        measure(0x08, 0x48, 0x10);
        assertEquals(2, received.size());
        assertArrayEquals(new byte[] {0x48, 0x00, 0x10, 0x00, 0x20, 0x03}, received.get(0));
        assertArrayEquals(new byte[] {0x2c, 0x01, 0, 0}, received.get(1));
    }

    @Test
    public void sensorLocationFollowsTheLastMeasurementFlags() throws Exception {
        String getComplete = "com.motorola.bluetoothle.bluetoothgatt.GET_COMPLETE";
        connect();
        // Bits 1–2 of the flags are the sensor-contact field; 0x06 sets it to 3 (supported and
        // detected), and the read answers with the stored {1}.
        measure(0x06, 0x48);
        assertEquals(0, hrm.getLeData(device, HR_SERVICE, 3));
        idle();
        assertEquals(0, lastStatus(getComplete));
        assertArrayEquals(new byte[] {1}, broadcasts(getComplete).get(0).getByteArrayExtra("data"));

        measure(0x02, 0x48);
        // Field value 1: the read is refused at once with 5 and nothing is queued, as the count of
        // two broadcasts below confirms.
        assertEquals(5, hrm.getLeData(device, HR_SERVICE, 3));

        measure(0x04, 0x48);
        // Field value 2 (supported, not detected): the read succeeds but reports {0} instead of
        // the stored location.
        assertEquals(0, hrm.getLeData(device, HR_SERVICE, 3));
        idle();
        assertEquals(2, broadcasts(getComplete).size());
        assertArrayEquals(new byte[] {0}, broadcasts(getComplete).get(1).getByteArrayExtra("data"));

        assertEquals(4, hrm.getLeData(device, HR_SERVICE, 1));
    }

    @Test
    public void setOperationsWriteTheSensor() throws Exception {
        String setComplete = "com.motorola.bluetoothle.bluetoothgatt.SET_COMPLETE";
        connect();
        int[][] confs = {{5, 0x0100}, {4, 0x0200}, {6, 0}};
        for (int[] conf : confs) {
            // Counting before each call proves that each write sends exactly one SET_COMPLETE.
            int sent = broadcasts(setComplete).size();
            assertEquals(0, hrm.setLeData(device, HR_SERVICE, conf[0], null, 0));
            idle();
            assertEquals(conf[1], sensor.getClientConf(HR_MEASUREMENT));
            assertEquals(sent + 1, broadcasts(setComplete).size());
            assertEquals(0, lastStatus(setComplete));
        }

        int sent = broadcasts(setComplete).size();
        // Code 2 writes the control point; the sensor is expected to hold {1} there, though {0}
        // was passed.
        assertEquals(0, hrm.setLeData(device, HR_SERVICE, 2, new byte[] {0}, 1));
        idle();
        assertArrayEquals(new byte[] {1}, sensor.getValue(CONTROL_POINT));
        assertEquals(sent + 1, broadcasts(setComplete).size());
        assertEquals(0, lastStatus(setComplete));

        assertEquals(4, hrm.setLeData(device, HR_SERVICE, 9, null, 0));
        assertEquals(6, hrm.setLeData(device, "0000180a-0000-1000-8000-00805f9b34fb", 5, null, 0));
    }

    @Test
    public void disconnectStopsMeasurementsAndReconnectsWithoutDiscovery() throws Exception {
        connect();
        assertEquals(0, hrm.disconnectLe(device, HR_SERVICE));
        idle();
        assertEquals(0, lastStatus("com.motorola.bluetoothle.bluetoothgatt.DISCONNECT_COMPLETE"));
        measure(0x00, 0x48);
        assertEquals(0, received.size());

        assertEquals(0, connect());
        assertEquals(2, broadcasts("com.motorola.bluetoothle.bluetoothgatt.CONNECT_COMPLETE").size());
        assertEquals(0, lastStatus("com.motorola.bluetoothle.bluetoothgatt.CONNECT_COMPLETE"));
        // Only one discovery broadcast over both connects, so the second connect does not discover
        // again.
        assertEquals(1, broadcasts("android.bluetooth.device.action.GATT").size());
    }

    @Test
    public void platformAndHostEventsCloseTheSensorService() throws Exception {
        String disconnect = "com.motorola.bluetoothle.bluetoothgatt.DISCONNECT_COMPLETE";
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:55:44:33:22:11");
        connect();
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        idle();
        assertEquals(0, broadcasts(disconnect).size());
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
        assertEquals(1, broadcasts(disconnect).size());

        connect();
        // Across this reconnect and the adapter shutdown, the count rises from 1 to 3.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        idle();
        assertEquals(3, broadcasts(disconnect).size());

        connect();
        // Called by hand, as the system would call it; it must close the connection and stop
        // forwarding measurements.
        controller.get().onUnbind(new Intent());
        idle();
        assertEquals(4, broadcasts(disconnect).size());
        measure(0x00, 0x48);
        assertEquals(0, received.size());

        controller.get().onRebind(new Intent());
        connect();
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
        assertEquals(5, broadcasts(disconnect).size());
    }

    @Test
    public void connectErrors() throws Exception {
        assertEquals(6, hrm.connectLe(device, "0000180a-0000-1000-8000-00805f9b34fb", callback));
        assertEquals(3, hrm.connectLe(null, HR_SERVICE, callback));

        BluetoothDevice unknown = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:55:44:33:22:11");
        // No simulated device has this address: 3 at once and nothing broadcast, then a
        // CONNECT_COMPLETE with status 3 after 15 s of looper time.
        assertEquals(3, hrm.connectLe(unknown, HR_SERVICE, callback));
        idle();
        assertEquals(0, broadcasts("com.motorola.bluetoothle.bluetoothgatt.CONNECT_COMPLETE").size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(3, lastStatus("com.motorola.bluetoothle.bluetoothgatt.CONNECT_COMPLETE"));

        BluetoothDevice silent = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("77:66:55:44:33:22");
        assertEquals(3, hrm.connectLe(silent, HR_SERVICE, callback));
        // Destroying the service within the 15 s must drop the pending broadcast, so the count
        // stays at 1.
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(1, broadcasts("com.motorola.bluetoothle.bluetoothgatt.CONNECT_COMPLETE").size());

        // With the adapter off, a fresh service refuses connect with 3; tearDown then destroys
        // this new controller.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        controller = Robolectric.buildService(BluetoothHrmService.class).create();
        hrm = IBluetoothHrm.Stub.asInterface(controller.get().onBind(new Intent()));
        assertEquals(3, connect());
        controller.get().onUnbind(new Intent());
    }
}
