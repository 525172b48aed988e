package com.motorola.bluetoothle.hrm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.gatt.SimulatedGattDevice;
import android.content.Intent;
import android.os.Looper;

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
        sensor = new SimulatedGattDevice("00:11:22:33:44:55");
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
            value[i] = (byte) bytes[i];
        }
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
        return found.get(found.size() - 1).getIntExtra("status", -1);
    }

    @Test
    public void connectEnablesNotificationsAndForwardsMeasurements() throws Exception {
        assertEquals(0, connect());
        assertEquals(0, lastStatus("com.motorola.bluetoothle.bluetoothgatt.CONNECT_COMPLETE"));
        assertEquals(0x0100, sensor.getClientConf(HR_MEASUREMENT));

        measure(0x00, 0x48);
        assertEquals(1, received.size());
        assertArrayEquals(new byte[] {0x48, 0, 0, 0}, received.get(0));
    }
}
