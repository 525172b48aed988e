/*
 * Lets a bound client connect to one Bluetooth LE heart rate GATT service on a remote device, read
 * or write a few of its characteristics, and receive parsed measurement notifications. connectLe
 * starts service discovery, and the resulting GATT broadcast is handed through the receiver to
 * msgHandler, which records the service object path and creates a BluetoothGattService wired to
 * btGattCallback. That callback's characteristic discovery result fills the UUID/path maps,
 * broadcasts the connect result, enables notifications and registers a watcher. Later value
 * changes are decoded from hex text and reshaped by parseHeartRateData before reaching the
 * client's callback, while connect, get, set and disconnect outcomes go out as broadcasts. State
 * is shared through the static mHrmDevice maps and static capability flags, which
 * parseHeartRateData updates and getLeData and setLeData consult.
 */
package com.motorola.bluetoothle.hrm;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.gatt.BluetoothGattService;
import android.bluetooth.IBluetoothGattProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

/**
 * Binder methods answer with small status codes: 0 when the request was accepted, 6 when the
 * service string is not the one accepted UUID, 3 for missing arguments or a failed step, 4 for an
 * unknown operation type and 5 when a capability flag is cleared.
 */
public class BluetoothHrmService extends Service {

    /**
     * Static and shared by every instance; created only in onCreate while the adapter is on and
     * cleared in onDestroy, so null means receiver and binder calls bail out. It carries the
     * tracked remote device (BDevice) and three maps: UUID to object path, object path to UUID,
     * and service UUID to its BluetoothGattService, with service and characteristic UUIDs sharing
     * the first two.
     */
    public static BluetoothHrmDevice mHrmDevice = null;
    /** The property of the Sensor Location Characteristic */
    private static boolean mSensorValueSupported = true;
    /** The property of the Energy Expended Characteristic */
    private static boolean mEnergyExpended = true;
    /* The property for Skin Characteristic */
    private static int mSkinContact =100;
    public static String[] characteristicsPath = null;
    public static ParcelUuid[] uuidArray = null;

    private BluetoothAdapter mAdapter;
    private Context mContext;
    /**
     * Set by connectLe only when a new GATT service has to be created; sendNotificationData uses
     * it, so a repeated connect while the service exists keeps the earlier callback.
     */
    private IBluetoothHrmCallback mHrmCallback = null;

    private boolean mHasStarted = false;
    /**
     * Non-null only after onCreate registered the receiver with Bluetooth on; onRebind and
     * onUnbind use it as the sign that the receiver belongs registered.
     */
    private IntentFilter inFilter = null;

    /**
     * Built with the no-argument Handler constructor, so messages run on the looper of the thread
     * that constructs the service. Message 1 carries GATT object paths from the receiver; message
     * 2 is the discovery timeout that connectLe posts and the receiver cancels.
     */
    public final Handler msgHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                // Only logged; nothing in this class posts this code.
                case 0: {
                    Log.d("BluetoothHrmServices", "Received GATT_SERVICE_STARTED_UUID message");
                    break;
                }

                // The bundle list holds the object paths from the GATT broadcast with the service
                // UUID string appended last, so the first entry is a path and the last is the
                // UUID. Example: paths ["/p0", "/p1"] plus the UUID give size 3, get(0) is "/p0"
                // and get(2) is the UUID; only the first path is used.
                case 1: {
                    Log.d("BluetoothHrmServices", "Received GATT_SERVICE_STARTED_OBJ message");
                    ArrayList<String> gattDataList = msg.getData().getStringArrayList("ACTION_GATT_SERVICE_EXTRA_OBJ");
                    int size = gattDataList.size();
                    Log.d("BluetoothHrmServices", "GATT Service data list len : " + size);
                    String selectedServiceObjPath = gattDataList.get(0);
                    Log.d("BluetoothHrmServices", "GATT Service path array obj : " + selectedServiceObjPath);
                    String uuidStr = gattDataList.get(size - 1);
                    Log.d("BluetoothHrmServices", "GATT Service uuidStr : " + uuidStr);
                    ParcelUuid selectedUUID = ParcelUuid.fromString(uuidStr);
                    Log.d("BluetoothHrmServices", "ParcelUUID rep of selectedUUID : " + selectedUUID);
                    // Both directions are stored so btGattCallback, which only receives object
                    // paths, can map a path back to its service UUID.
                    mHrmDevice.uuidObjPathMap.put(selectedUUID, selectedServiceObjPath);
                    mHrmDevice.objPathUuidMap.put(selectedServiceObjPath, selectedUUID);
                    // Creating the GATT service object is what later produces
                    // onDiscoverCharacteristicsResult on btGattCallback for this path.
                    getBluetoothGattService(selectedServiceObjPath, selectedUUID);
                    break;
                }

                // Fires 15 seconds after connectLe started discovery unless a GATT broadcast
                // removed it first. msg.obj is the dash-less service string connectLe passed, so
                // this failure broadcast carries the UUID in that form rather than the dashed
                // ParcelUuid form used elsewhere.
                case 2: {
                    // Service discovery timed out
                    String service = (String) msg.obj;
                    // BDevice was recorded by getGattServices right after this timeout was posted,
                    // so it is normally set by the time the message runs.
                    if (mHrmDevice.BDevice != null) {
                        sendConnectResult(mHrmDevice.BDevice, service,
                                false);
                    }
                    break;
                }

                default:
                    break;
            }
        }
    };

    /**
     * Registered in onCreate and onRebind; it reacts to the GATT discovery result, the adapter
     * turning off and the tracked device's ACL link dropping.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            /**
             * When intent is received when action = ACTION_GATT, Create Bluetooth Gatt Service to get Characteristic Information.
             */
            String action = intent == null ? null : intent.getAction();
            // mHrmDevice is null when Bluetooth was off at creation or after onDestroy, so the
            // broadcast is ignored.
            if (action == null || mHrmDevice == null) {
                Log.e("BluetoothHrmServices", "action is null or Hrm service is not in proper state");
            } else if (action.equals("android.bluetooth.device.action.GATT")) {

                try {
                    // Any GATT broadcast cancels the pending discovery timeout, success or not;
                    // otherwise a failure connect result would follow 15 seconds after a
                    // successful one.
                    msgHandler.removeMessages(2);
                    Log.d("BluetoothHrmServices",
                            " ACTION GATT INTENT RECEIVED as a result of gatGattService");
                    BluetoothDevice remoteDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    Log.d("BluetoothHrmServices", "Remote Device: " + remoteDevice.getAddress());
                    ParcelUuid uuid = (ParcelUuid) intent
                            .getExtra(BluetoothDevice.EXTRA_UUID);
                    Log.d("BluetoothHrmServices", " UUID: " + uuid);
                    // The object paths of the discovered service arrive as a String array extra.
                    String[] objectPathArray = (String[]) intent
                            .getExtra("android.bluetooth.device.extra.GATT");
                    if (objectPathArray != null) {
                        Log.d("BluetoothHrmServices", " objPathList length : " + objectPathArray.length);
                        Message objMsg = new Message();
                        objMsg.what = 1;
                        Bundle objBundle = new Bundle();
                        // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList
                        // before the UUID is appended.
                        ArrayList<String> gattDataList = new ArrayList<String>(Arrays.asList(objectPathArray));
                        gattDataList.add(uuid.toString());
                        objBundle.putStringArrayList("ACTION_GATT_SERVICE_EXTRA_OBJ", gattDataList);
                        Log.d("BluetoothHrmServices", " gattDataList  : " + gattDataList.get(0));
                        objMsg.setData(objBundle);
                        Log.d("BluetoothHrmServices", " before sendmessage : " + objMsg.what);
                        // Processing continues in case 1 of msgHandler, which unpacks this same
                        // list layout.
                        msgHandler.sendMessage(objMsg);
                    } else {
                        Log.e("BluetoothHrmServices", "No object paths in the ACTION GATT intent");
                        // With no object paths there is nothing to build a GATT service from, so
                        // the client gets a failed connect result with the UUID in ParcelUuid
                        // string form.
                        sendConnectResult(remoteDevice, uuid.toString(), false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Only the turning-off state acts; turning on, on and off are ignored here.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                    onBluetoothDisable();
                }
            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                /*
                 * When the application receives the ACTION_ACL_DISCONNECTED
                 * intent, close the Gatt service
                 */
                BluetoothDevice remoteDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.d("BluetoothHrmServices", "Received ACTION_ACL_DISCONNECTED, bt device: " + remoteDevice);
                // A disconnect of any other device is ignored; only the device recorded by
                // getGattServices closes the service.
                if (mHrmDevice.BDevice != null && mHrmDevice.BDevice.equals(remoteDevice)) {
                    // Closes the GATT service of the single service UUID connectLe accepts, which
                    // also broadcasts a disconnect result if one was open.
                    closeService(convertStrToParcelUUID("0000180d00001000800000805f9b34fb"));
                }
            }
        }
    };

    /**
     * Receives GATT results keyed by object path; each method maps the path to its UUID through
     * objPathUuidMap, which msgHandler (service paths) and discoverCharacteristics (characteristic
     * paths) fill.
     */
    private final IBluetoothGattProfile.Stub btGattCallback = new IBluetoothGattProfile.Stub() {

        public void onDiscoverCharacteristicsResult(String path, boolean result) {
            Log.d("BluetoothHrmServices", "onDiscoverCharacteristicsResult : path : " + path + "result : " + result);
            // Here the path is a service object path, stored by msgHandler case 1 before the GATT
            // service was created.
            ParcelUuid srvUUID = mHrmDevice.objPathUuidMap.get(path);
            BluetoothGattService gattService = mHrmDevice.uuidGattSrvMap.get(srvUUID);
            if (result == true) {
                if (gattService != null) {
                    Log.d("BluetoothHrmServices", "gattService.getServiceUuid() ======= " + srvUUID.toString());
                    try {
                        // Characteristic maps are filled, the connect success broadcast sent and
                        // notifications enabled before the watcher is registered; an exception in
                        // either call is only printed.
                        discoverCharacteristics(srvUUID);
                        registerForWatcher(srvUUID);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.e("BluetoothHrmServices", " gattService is null");
                }
            } else {
                Log.e("BluetoothHrmServices", "Discover characterisitcs failed ");
                // A failed discovery ends the connect attempt with a failure broadcast for the
                // service UUID.
                sendConnectResult(mHrmDevice.BDevice, srvUUID.toString(), false);
            }

        }

        public void onSetCharacteristicValueResult(String path, boolean result) {
            // The path is a characteristic path; getGattService maps the characteristic UUID back
            // to its parent service, whose UUID is what SET_COMPLETE reports.
            ParcelUuid uuid = mHrmDevice.objPathUuidMap.get(path);
            Log.d("BluetoothHrmServices", "callback onSetCharacteristicValueResult: ");
            Log.d("BluetoothHrmServices", "result : " + result);
            sendSetResult(mHrmDevice.BDevice, getGattService(uuid)
                    .getServiceUuid().toString(), result);
        }

        // Client configuration writes, such as those from setClientConfDesc, are reported the same
        // way as value writes.
        public void onSetCharacteristicCliConfResult(String path, boolean result) {
            ParcelUuid uuid = mHrmDevice.objPathUuidMap.get(path);
            Log.d("BluetoothHrmServices", "callback onSetCharacteristicCliConfResult: ");
            Log.d("BluetoothHrmServices", "result : " + result);
            sendSetResult(mHrmDevice.BDevice, getGattService(uuid)
                    .getServiceUuid().toString(), result);

        }

        // value is the new characteristic value as hex text, two characters per byte, as
        // convertUTF8Hex2ByteArray expects.
        public void onValueChanged(String path, String value) {
            ParcelUuid uuid = mHrmDevice.objPathUuidMap.get(path);
            Log.d("BluetoothHrmServices", "callback onValueChanged: " + uuid.toString());
            Log.d("BluetoothHrmServices", "value : " + value);

            // UUIDs are compared by their string forms; only the characteristic treated as heart
            // rate measurement is forwarded, other changes are only logged.
            if (convertStrToParcelUUID("00002a3700001000800000805f9b34fb")
                    .toString().equals(uuid.toString())) { // Heart Rate info
                // arrangement
                Log.d("BluetoothHrmServices", "onValueChanged FOR UUID_HEART_RATE");
                // convert String to bytes to pass in sendNotificationData
                byte[] byteArrayValue = convertUTF8Hex2ByteArray(value);
                // Returns the fixed heart rate layout, or null when the bytes are shorter than
                // their flags require; parsing also updates the static sensor location, skin
                // contact and energy expended flags.
                byte[] heartRate_data = parseHeartRateData(byteArrayValue);
                if (heartRate_data != null) {
                    // Measurements go straight to the client's callback object, not out as a
                    // broadcast.
                    sendNotificationData(
                            mHrmDevice.BDevice,
                            getGattService(uuid).getServiceUuid().toString(),
                            heartRate_data);
                } else {
                    Log.e("BluetoothHrmServices", "Heart rate measurement is too short");
                }
            } else {
                Log.d("BluetoothHrmServices", "onValueChanged FOR Unknown Characterstic");
            }
        }

        public void onUpdateCharacteristicValueResult(String path, boolean result) {
            Log.d("BluetoothHrmServices", "callback onUpdateCharacteristicValueResult: ");
            Log.d("BluetoothHrmServices", "arg0 : " + path);
            Log.d("BluetoothHrmServices", "arg1 : " + result);
            ParcelUuid uuid = mHrmDevice.objPathUuidMap.get(path);
            Log.d("BluetoothHrmServices", "uuid : " + uuid);
            // Pairs with getLeData: a successful sensor location update is read back at once and
            // reported as GET_COMPLETE with the decoded bytes, or as a failure when that read
            // fails. Other characteristics get no broadcast on success.
            if (result == true) {
                if (convertStrToParcelUUID("00002a3800001000800000805f9b34fb")
                        .toString().equals(uuid.toString())) {
                    Log.d("BluetoothHrmServices",
                            "calling SEnsor Location  Read Char to get updated value");
                    // readSensorLocation returns null when the read or decode fails, so value !=
                    // null becomes the status: a read of the byte 0x02 gives GET_COMPLETE with
                    // status 0, length 1 and data {2}, while a failed read gives status 3, length
                    // 0 and null data.
                    byte[] value = readSensorLocation(uuid);
                    sendGetResult(mHrmDevice.BDevice,
                            getGattService(uuid).getServiceUuid().toString(),
                            value != null, value);
                }
                else {
                    Log.d("BluetoothHrmServices", "Characterstic could not be updated");
                }
            } else {
                Log.e("BluetoothHrmServices", "onUpdateCharacteristicValueResult : "
                        + result);
                // A failed update of any characteristic is reported as GET_COMPLETE with status 3
                // and no data.
                sendGetResult(mHrmDevice.BDevice, getGattService(uuid)
                        .getServiceUuid().toString(), result, null);
            }
        }
    };

    /**
     * All four binder methods are synchronized on this stub, so client calls are serialized among
     * themselves but not with the receiver, msgHandler or btGattCallback.
     */
    private final IBluetoothHrm.Stub mBinder = new IBluetoothHrm.Stub() {

        /**
         * To start the services on this Local bluetooth device.
         * first it checks for Gatt services available for the
         * uuid, if yes then send GATT sucess posting a intent to the system
         * otherwise discover services on this remote bluetooth device and
         * posting back the result to the system
         */
        public synchronized int connectLe(BluetoothDevice btDevice, String service,
                IBluetoothHrmCallback callback) throws RemoteException {
            Log.d("BluetoothHrmServices", "Inside connectLe ");
            // Stays 3 when mHrmDevice is null, whatever service string was given.
            int status = 3;
            if (mHrmDevice == null) {
                Log.e("BluetoothHrmServices", "mHrmDevice is null");
            } else {
                // Remove the dashes and convert it to a UUID object
                service = service.replaceAll("-", "");
                Log.v("BluetoothHrmServices", "service uuid is " + service);
                // Only one service UUID is accepted, compared case-insensitively after dashes are
                // dropped: "0000180D-0000-1000-8000-00805F9B34FB" becomes
                // "0000180D00001000800000805F9B34FB" and matches; any other service returns 6.
                if (service.equalsIgnoreCase("0000180d00001000800000805f9b34fb")) {
                    // The null checks come only after the service match, so a wrong service with
                    // null arguments still returns 6.
                    if ((btDevice == null) || (callback == null)) {
                        return 3;
                    }
                    status = 0;
                    ParcelUuid uuid = convertStrToParcelUUID(service);
                    // No GATT service object exists yet for this UUID; only in this branch is the
                    // client's callback stored.
                    if (!mHrmDevice.uuidGattSrvMap.containsKey(uuid)) {
                        Log.d("BluetoothHrmServices",
                                "Creating new GATT service for UUID : " + uuid);
                        // Gatt service for specific uuid has not been started
                        // yet.
                        mHrmCallback = callback;
                        // Start the services
                        // Check to see if services for this UUID have already
                        // been discovered
                        if ((mHrmDevice.BDevice == null)
                                || !mHrmDevice.BDevice.getAddress().equals(
                                        btDevice.getAddress())) {
                            // services needs to be discovered
                            Log.d("BluetoothHrmServices",
                                    "Primary services need to be discovered");
                            // The timeout carries the dash-less service string and is posted
                            // before discovery starts; if getGattServices then returns false,
                            // status becomes 3 but the timeout stays queued, so a failed connect
                            // broadcast still follows after 15000 ms.
                            Message message = msgHandler.obtainMessage(
                                    2, service);
                            msgHandler.sendMessageDelayed(message,
                                    15000L);
                            // getGattServices also records btDevice as the tracked device before
                            // starting discovery.
                            if (getGattServices(uuid, btDevice) == false) {
                                status = 3;
                            }

                        } else {
                            // services have already been discovered.
                            // Create Gatt Service.

                            Log.d("BluetoothHrmServices",
                                    "services have already been discovered. Create Gatt service");
                            // The same device was seen before, so the service object path may
                            // already be cached from an earlier GATT broadcast; closeService
                            // removes the GATT service entry but leaves these path maps.
                            String objPath = mHrmDevice.uuidObjPathMap.get(uuid);
                            if (objPath == null) {
                                Log.d("BluetoothHrmServices",
                                        "action GATT has not been received for uuid : "
                                                + uuid);
                                // No path cached for this UUID, so discovery runs again; no
                                // timeout is posted on this path.
                                if (getGattServices(uuid, btDevice) == false) {
                                    status = 3;
                                }
                            } else {
                                Log.d("BluetoothHrmServices",
                                        "GET GATT SERVICE for : " + uuid);
                                // With a cached path the GATT service is built at once and the
                                // flow continues in
                                // btGattCallback.onDiscoverCharacteristicsResult.
                                getBluetoothGattService(objPath, uuid);
                            }
                        }
                    } else {
                        // Gatt service exists for the UUID, post the result
                        // back to the application
                        Log.d("BluetoothHrmServices",
                                "Gatt service already exists for UUID : " + uuid);
                        // An existing service is reported as connected at once using the stored
                        // device, not btDevice, and notifications are re-enabled; status stays 0.
                        sendConnectResult(
                                mHrmDevice.BDevice,
                                getGattService(uuid).getServiceUuid()
                                        .toString(), true);
                        enableHeartRateNotification();
                    }

                } else {
                    // Reached only when mHrmDevice exists but the service string does not match.
                    status = 6;
                }
            }
            return status;
        }

        public synchronized int getLeData(BluetoothDevice btDevice,
                String service, int operationType) throws RemoteException
        {

            Log.d("BluetoothHrmServices", "Inside BluetoothHrmServices getLeData");
            // Stays 0 both when a sensor location update is pending and when the skin-contact
            // shortcut broadcast has been sent.
            int status = 0;

            service = service.replaceAll("-", "");
            // The service is checked before the null checks, so a wrong service returns 6 even
            // with a null device.
            if (!service.equalsIgnoreCase("0000180d00001000800000805f9b34fb")) {
                status = 6;
            }
            else if ((btDevice == null) || mHrmDevice == null)
            {
                Log.e("BluetoothHrmServices", "invalid args for getLeData");
                status = 3;
            }
            else
            {
                // Only operation type 3, the sensor location read, is handled; any other value
                // returns 4.
                switch (operationType) {
                    case 3:
                        // mSensorValueSupported starts true and follows flag bit 0x04 of the
                        // latest heart rate measurement parsed.
                        if(!mSensorValueSupported)
                        {
                            status = 5;
                        }
                        else
                        {
                            // parseHeartRateData sets mSkinContact to 0 when a measurement had bit
                            // 0x04 set and bit 0x02 clear; then no read is made and GET_COMPLETE
                            // goes out at once with status 0 and a single zero byte, with the
                            // dash-less service string as uuid and no device extra.
                            if(mSkinContact == 0) {

                                Intent intent = new Intent();
                                byte[] data = new byte[1];
                                data[0] = 0;
                                intent.setAction("com.motorola.bluetoothle.bluetoothgatt.GET_COMPLETE");
                                intent.putExtra("uuid", service);
                                intent.putExtra("status", 0);
                                intent.putExtra("length", data.length);
                                intent.putExtra("data",data);
                                mContext.sendBroadcast(intent);
                            }
                            else
                            {
                                // The sensor location characteristic path is known only after
                                // discoverCharacteristics has run for the connected service.
                                if(mHrmDevice.uuidObjPathMap.containsKey(convertStrToParcelUUID("00002a3800001000800000805f9b34fb")))
                                {
                                    Log.d("BluetoothHrmServices", "Reading the Sensor Location Charactersitics");
                                    // true means the update request was accepted; the value is
                                    // read back and broadcast later in
                                    // onUpdateCharacteristicValueResult, so the call returns 0
                                    // now.
                                    if(updateSensorLocation(convertStrToParcelUUID("00002a3800001000800000805f9b34fb"))) {
                                        Log.d("BluetoothHrmServices", "update sensor location  pending");
                                        return status;
                                    }
                                    else {
                                        // A refused update is broadcast as a failed GET_COMPLETE,
                                        // after which control falls through to return 3.
                                        sendGetResult(
                                                mHrmDevice.BDevice,
                                                getGattService(
                                                        convertStrToParcelUUID(
                                                                "00002a3800001000800000805f9b34fb"))
                                                        .getServiceUuid().toString(), false, null);
                                    }
                                }

                                // Reached both when the characteristic is unknown and when its
                                // update was refused; both return 3.
                                Log.d("BluetoothHrmServices",
                                        "Exiting  Read Sensor Location Operation as the characterstic map is null");
                                status = 3;
                            }
                        }
                        break;
                    default:
                        status = 4;
                }
            }

            return status;
        }

        /*  The operation type selects what is done: 2 resets the energy expended,
         *  4 enables the indications, 5 enables the notifications and 6 or 7
         *  disable them. The matching value is set in the client configuration
         *  descriptor of the heart rate characteristic.
         */
        public synchronized int setLeData(BluetoothDevice btDevice,
                String service, int operationType, byte[] data, int len) throws RemoteException
        {
            // The checks run in this order: wrong service returns 6, then a missing device or
            // mHrmDevice returns 3, then the operation type is examined.
            Log.d("BluetoothHrmServices","Inside BluetoothHrmService setLeData");
            if (!service.
                    replaceAll("-", "").
                    equalsIgnoreCase("0000180d00001000800000805f9b34fb"))
            {
                return 6;
            }
            if ((btDevice == null) || (mHrmDevice == null))
            {
                return 3;
            }
            // The client configuration cases act on the heart rate measurement characteristic;
            // only case 2 switches to another characteristic.
            ParcelUuid charParcelUuid = convertStrToParcelUUID("00002a3700001000800000805f9b34fb");
            switch(operationType)
            {
                case 2:
                    if(!mEnergyExpended)
                    {
                        return 5;
                    }
                    else
                    {
                        UUID uuid = convertUUIDStringToUUID("00002a3900001000800000805f9b34fb");
                        // The caller's array is written in place and must hold at least one byte;
                        // the whole array is then written to the characteristic.
                        data[0] = 1; // reset energy expended
                        charParcelUuid = new ParcelUuid(uuid);
                        if(!mHrmDevice.uuidObjPathMap.containsKey(charParcelUuid))
                        {
                            Log.e("BluetoothHrmServices", "The character parcel uuid is invalid");
                            return 3;
                        }
                        else
                        {
                            Log.d("BluetoothHrmServices", "going to reset Energy expended");
                            // The write result is not checked: setLeData returns 0 once the write
                            // has been attempted for a known characteristic.
                            resetEnergyExpended(charParcelUuid, data);
                        }
                    }
                    break;

                case 4:
                    // Operation 4 passes 2, which setClientConfDesc sends as 0x0200.
                    setClientConfDesc(charParcelUuid,
                            (short) 2);
                    break;

                // Operations 6 and 7 both clear the client configuration to 0.
                case 7:
                case 6:
                    setClientConfDesc(charParcelUuid,
                            (short) 0);
                    break;

                // Operation 5 passes 1, sent as 0x0100, the same value enableHeartRateNotification
                // sets after every successful connect.
                case 5:
                    setClientConfDesc(charParcelUuid,
                            (short) 1);
                    break;
                default:
                    // Unknown operation types return 4 without touching the device.
                    return 4;
            }
            return 0;
        }

        public synchronized int disconnectLe(BluetoothDevice btDevice, String service) throws RemoteException {
            Log.v("BluetoothHrmServices", "disconnectLe");

            service = service.replaceAll("-", "");
            // Unlike the other binder methods there is no service check; any 32-digit hex string
            // is turned into a UUID for closeService.
            ParcelUuid uuid = convertStrToParcelUUID(service);

            // closeService returns true also when no GATT service existed for the UUID, so 3 comes
            // only from a close that threw.
            return closeService(uuid) ? 0 : 3;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("BluetoothHrmServices", "onCreate HRM service");
        // getDefaultAdapter returns null on hardware without Bluetooth; onBind then refuses to
        // return the binder.
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mContext = getApplicationContext();
        if (!mHasStarted) {
            mHasStarted = true;
            Log.e("BluetoothHrmServices", "Creating HRM service");
            // Only with the adapter on are the device, its maps and the receiver set up; otherwise
            // inFilter stays null and mHrmDevice keeps its static value, null at first start or
            // after onDestroy.
            if (mAdapter.getState() == BluetoothAdapter.STATE_ON) {
                Log.d("BluetoothHrmServices", "Bluetooth is on");
                // Each creation starts with empty maps, so no object paths or GATT services
                // survive a destroy and re-create.
                mHrmDevice = new BluetoothHrmDevice();
                mHrmDevice.uuidObjPathMap = new HashMap<ParcelUuid, String>();
                mHrmDevice.objPathUuidMap = new HashMap<String, ParcelUuid>();
                mHrmDevice.uuidGattSrvMap = new HashMap<ParcelUuid, BluetoothGattService>();
                inFilter = new IntentFilter();
                inFilter.addAction("android.bluetooth.device.action.GATT");
                inFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                inFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
                // inFilter is also kept so onRebind can register the same three actions again.
                registerReceiver(mReceiver, inFilter);
            } else {
                Log.d("BluetoothHrmServices", "Bluetooth is not on");
            }
        }

    }

    /**
     * The local bluetooth device aquire a bluetooth service
     * return the specific binder interface using IBluetoothHrm callback
     *
     * @param Intent passed in onServiceConnected method of BluetoothHrm object
     * @return an IBinder interface maybe null
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d("BluetoothHrmServices", "onBind HRM service");
        // Only the adapter's presence is checked; a binder is returned even when mHrmDevice is
        // null, and its methods then answer 3 or 6.
        if (mAdapter == null) {
            Log.e("BluetoothHrmServices", "Local BT device is not enabled");
            return null;
        }
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d("BluetoothHrmServices", "onRebind HRM service");
        // onUnbind removed the receiver that onCreate registered, so it is registered again.
        if (inFilter != null) {
            registerReceiver(mReceiver, inFilter);
        }
    }

    /**
     * close the service when the application at the remote bluetooth device
     * is unbound
     *
     * @param Intent that was passed in application onUnbind method
     * @return true in all cases
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.d("BluetoothHrmServices", "onUnbind HRM service");

        // inFilter is set only when onCreate registered the receiver, with Bluetooth on.
        if (inFilter != null) {
            unregisterReceiver(mReceiver);
        }
        // Every unbind closes the heart rate GATT service; returning true asks the system to call
        // onRebind, not onBind, when a client binds again.
        closeService(convertStrToParcelUUID("0000180d00001000800000805f9b34fb"));

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("BluetoothHrmServices", "onDestroy HRM  service");

        Log.d("BluetoothHrmServices", "Closing the HRM service : ");
        // Closing comes first, while mHrmDevice still exists, so an open service gets its
        // disconnect broadcast.
        closeService(convertStrToParcelUUID("0000180d00001000800000805f9b34fb"));

        Log.d("BluetoothHrmServices", "Unregistering the receiver");
        // mReceiver is final and never null; the try matters because unregisterReceiver throws
        // IllegalArgumentException when the receiver is not registered, as after onUnbind or when
        // Bluetooth was off at creation.
        if (mReceiver != null) {
            try {
                unregisterReceiver(mReceiver);
            } catch (Exception e) {
                Log.e("BluetoothHrmServices", "Error while unregistering the receiver");
            }
        }
        // The discovery timeout and GATT messages still queued read mHrmDevice, so they go first.
        msgHandler.removeCallbacksAndMessages(null);
        // Static, so later receiver broadcasts and binder calls see null and bail out until an
        // onCreate with Bluetooth on builds a new one.
        mHrmDevice = null;
    }

    /**
     * Returns true when mHrmDevice is null or no GATT service is stored for the UUID, broadcasting
     * nothing in those cases. On a successful close the entry is removed and DISCONNECT_COMPLETE
     * with status 0 is sent; if close throws, the entry stays in the map, status 3 is broadcast
     * and false is returned. The UUID/path maps are never cleared here.
     */
    private boolean closeService(ParcelUuid srvUuid) {
        if (mHrmDevice != null) {

            Log.v("BluetoothHrmServices", "close service" + srvUuid.toString());
            BluetoothGattService gattService = mHrmDevice.uuidGattSrvMap
                    .get(srvUuid);
            if (gattService != null) {
                try {
                    Log.d("BluetoothHrmServices", "Calling gattService.close()");
                    gattService.close();
                    Log.d("BluetoothHrmServices", "removing Gatt service for UUID : "
                            + srvUuid);
                    mHrmDevice.uuidGattSrvMap.remove(srvUuid);
                    sendDisconnectResult(mHrmDevice.BDevice, srvUuid.toString(),
                            true);
                } catch (Exception e) {
                    Log.e("BluetoothHrmServices",
                            "************Error while closing the Gatt Service");
                    e.printStackTrace();
                    sendDisconnectResult(mHrmDevice.BDevice, srvUuid.toString(),
                            false);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * With a service open, two DISCONNECT_COMPLETE broadcasts go out: this one with the dash-less
     * UUID text and status 0, then one from closeService with the UUID in dashed form.
     */
    private synchronized void onBluetoothDisable() {
        if (mHrmDevice != null) {

            Intent intent = new Intent();
            intent.setAction("com.motorola.bluetoothle.bluetoothgatt.DISCONNECT_COMPLETE");
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, mHrmDevice.BDevice);
            intent.putExtra("uuid", "0000180d00001000800000805f9b34fb");
            intent.putExtra("status", 0);
            mContext.sendBroadcast(intent);
        }
        closeService(convertStrToParcelUUID("0000180d00001000800000805f9b34fb"));
    }
    /**
     * Discover the general services on the remote bluetooth device for the
     * specified uuid
     *
     * @param ParcelUuid uuid for which GATT services needs to be discovered
     * @return returns true when discovery starts and false otherwise
     */
    private boolean getGattServices(ParcelUuid uuid, BluetoothDevice BDevice) {
        // The device is recorded before discovery starts so that msgHandler, the receiver and
        // btGattCallback act on it; the discovered service arrives later as the GATT broadcast
        // handled by mReceiver.
        mHrmDevice.BDevice = BDevice;
        Log.d("BluetoothHrmServices", "GATT Extra Bt Device : " + mHrmDevice.BDevice);
        Log.d("BluetoothHrmServices", "GATT UUID : " + uuid);
        Log.d("BluetoothHrmServices", "Calling  btDevice.getGattServices");
        return BluetoothGattService.getGattServices(BDevice, uuid.getUuid());
    }

    /**
     * status is 0 for success and 3 otherwise; length is 0 when value is null and the data extra
     * is then null too.
     */
    private void sendGetResult(BluetoothDevice btDevice, String uuid,
            boolean result, byte[] value) {
        Log.v("BluetoothHrmServices", "sendGetResult");
        Intent intent = new Intent();
        intent.setAction("com.motorola.bluetoothle.bluetoothgatt.GET_COMPLETE");
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, btDevice);
        intent.putExtra("uuid", uuid);
        if (result == true) {
            intent.putExtra("status", 0);
        } else {
            intent.putExtra("status", 3);
        }
        intent.putExtra("length", value == null ? 0 : value.length);
        intent.putExtra("data", value);
        mContext.sendBroadcast(intent);

    }

    /**
     * Same status encoding as sendGetResult, without data; used for characteristic value and
     * client configuration write results.
     */
    private void sendSetResult(BluetoothDevice btDevice, String uuid,
            boolean result) {
        Log.v("BluetoothHrmServices", "sendSetResult");
        Intent intent = new Intent();
        intent.setAction("com.motorola.bluetoothle.bluetoothgatt.SET_COMPLETE");
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, btDevice);
        intent.putExtra("uuid", uuid);
        if (result == true) {
            intent.putExtra("status", 0);
        } else {
            intent.putExtra("status", 3);
        }
        mContext.sendBroadcast(intent);

    }

    /**
     * The uuid extra is whatever string the caller passes, dash-less from the timeout path and
     * dashed from ParcelUuid.toString elsewhere.
     */
    private void sendConnectResult(BluetoothDevice btDevice, String uuid,
            boolean result) {
        Log.v("BluetoothHrmServices", "sendConnectResult");
        Intent intent = new Intent();
        intent.setAction("com.motorola.bluetoothle.bluetoothgatt.CONNECT_COMPLETE");
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, btDevice);
        intent.putExtra("uuid", uuid);
        if (result == true) {
            intent.putExtra("status", 0);
        } else {
            intent.putExtra("status", 3);
        }
        mContext.sendBroadcast(intent);
    }

    /**
     * Sent by closeService; btDevice may be null if no device was ever recorded.
     */
    private void sendDisconnectResult(BluetoothDevice btDevice, String uuid,
            boolean result) {
        Intent intent = new Intent();
        intent.setAction("com.motorola.bluetoothle.bluetoothgatt.DISCONNECT_COMPLETE");
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, btDevice);
        intent.putExtra("uuid", uuid);
        if (result == true) {
            intent.putExtra("status", 0);
        } else {
            intent.putExtra("status", 3);
        }
        mContext.sendBroadcast(intent);
    }

    /**
     * Notifications go through the stored client callback; a failing remote call is logged and the
     * value is dropped, and with no callback stored nothing is delivered.
     */
    private void sendNotificationData(BluetoothDevice btDevice, String uuid,
            byte[] value) {
        Log.v("BluetoothHrmServices", "sendNotificationData");
        if (mHrmCallback != null) {
            try {
                mHrmCallback.notificationLeCb(btDevice, uuid, value.length, value);
            } catch (Exception e) {
                Log.e("BluetoothHrmServices", "Exception during notificationGattCb (" + e.toString() + ")");
            }
        } else {
            Log.e("BluetoothHrmServices", "Fail to get Application Callback ");
        }
    }
    /**
     * Expects 32 hex digits without dashes; see convertUUIDStringToUUID for the split.
     */
    private ParcelUuid convertStrToParcelUUID(String service) {
        return new ParcelUuid(convertUUIDStringToUUID(service));
    }

    /**
     * Builds the GATT service object for the tracked device and stores it by service UUID,
     * replacing any earlier entry for that UUID. Nothing is created until getGattServices has
     * recorded BDevice; characteristic discovery results then arrive at btGattCallback.
     */
    private void getBluetoothGattService(String objPath, ParcelUuid uuid) {
        Log.v("BluetoothHrmServices", "getBluetoothGattService");
        if ((mHrmDevice != null) && (mHrmDevice.BDevice != null) ) {
            Log.d("BluetoothHrmServices",
                    " ++++++ Creating BluetoothGattService with device = " + mHrmDevice.BDevice.getAddress() +
                            " uuid " + uuid.toString() + " objPath = " + objPath);
            BluetoothGattService gattService = new BluetoothGattService(
                    mHrmDevice.BDevice, uuid, objPath, btGattCallback);
            if(gattService != null) {
                mHrmDevice.uuidGattSrvMap.put(uuid, gattService);
                Log.d("BluetoothHrmServices",
                        "Adding gatt service to map for : " + uuid + "size :" + mHrmDevice.uuidGattSrvMap.size());
            }
            else {
                Log.e("BluetoothHrmServices", "Gatt service is null for UUID : " + uuid.toString());
            }
        } else {
            Log.e("BluetoothHrmServices", " mHrmDevice is null");
        }
    }

    /**
     * The watcher result is only logged; a missing map entry or any exception ends in the catch
     * with false.
     */
    private void registerForWatcher(ParcelUuid srvUUID) {
        BluetoothGattService gattService = mHrmDevice.uuidGattSrvMap
                .get(srvUUID);
        boolean regWatchRes = false;
        try {
            regWatchRes = gattService.registerWatcher();
        } catch (Exception e) {
            regWatchRes = false;
            e.printStackTrace();
        }
        Log.d("BluetoothHrmServices", "register watcher result : " + regWatchRes);
    }

    /**
     * Asks the GATT service for its characteristic object paths and records each characteristic
     * UUID and path in both maps, so later reads, writes and callbacks can find them. Each
     * possible outcome sends exactly one connect broadcast: success after the maps are filled,
     * followed by enabling notifications, or failure when the service or its path list is missing.
     */
    private void discoverCharacteristics(ParcelUuid srvUUID) {
        Log.d("BluetoothHrmServices", "In discoverCharacteristics");
        Log.d("BluetoothHrmServices", "Calling gattService.getCharacteristics()");
        String[] charObjPathArray = null;
        BluetoothGattService gattService = mHrmDevice.uuidGattSrvMap
                .get(srvUUID);
        if(gattService != null) {
            charObjPathArray = gattService.getCharacteristics();
            if (charObjPathArray != null) {
                Log.d("BluetoothHrmServices", " charObjPath length " + charObjPathArray.length);
                ParcelUuid parcelUUID = null;
                for (String objPath : charObjPathArray) {
                    parcelUUID = gattService
                            .getCharacteristicUuid(objPath);
                    // A characteristic UUID seen twice keeps only its last path, while each path
                    // stays in the reverse map.
                    mHrmDevice.uuidObjPathMap.put(parcelUUID, objPath);
                    mHrmDevice.objPathUuidMap.put(objPath, parcelUUID);
                    Log.d("BluetoothHrmServices",
                            " Map with key UUID : " + parcelUUID
                                    + " value : " + objPath);
                }
                Log.d("BluetoothHrmServices", "Created map with size : "
                        + mHrmDevice.uuidObjPathMap.size());
                sendConnectResult(mHrmDevice.BDevice, srvUUID.toString(),
                        true);
                enableHeartRateNotification();
            } else {
                Log.e("BluetoothHrmServices",
                        " gattService.getCharacteristics() returned null");
                sendConnectResult(mHrmDevice.BDevice, srvUUID.toString(), false);
            }
        } else {
            Log.e("BluetoothHrmServices", "Gatt service is null for UUID :" + srvUUID);
            sendConnectResult(mHrmDevice.BDevice, srvUUID.toString(), false);
        }

    }

    /**
     * Asks for notifications on the heart rate measurement characteristic; if its path is not yet
     * mapped, setClientConfDesc only logs and nothing is sent.
     */
    private void enableHeartRateNotification() {

        Log.v("BluetoothHrmServices", "enableHeartRateNotification automatically after connection completes");

        ParcelUuid charParcelUuid = new ParcelUuid(convertUUIDStringToUUID("00002a3700001000800000805f9b34fb"));
        setClientConfDesc(charParcelUuid,
                (short) 1);
    }

    /**
     * readCharacteristic gives hex text, decoded here back into bytes; when it returns null the
     * decode throws, and the catch turns that into a null result.
     */
    private byte[] readSensorLocation(ParcelUuid charUUID) {

        Log.v("BluetoothHrmServices", "readSensorLocation");

        byte[] result = null;
        try {
            String value = readCharacteristic(charUUID);
            Log.d("BluetoothHrmServices", "Date Time value before conversion : " + value);
            result = convertUTF8Hex2ByteArray(value);
        } catch (Exception e) {
            Log.e("BluetoothHrmServices",
                    "Exception while readDateTime : " + e.getMessage());
        }
        return result;
    }

    /**
     * Reads the characteristic raw and returns it as lower-case hex text, or null when its path or
     * parent service is not known.
     */
    private String readCharacteristic(ParcelUuid charUUID) {
        Log.v("BluetoothHrmServices", "readCharacteristic");

        String value = null;
        String objPath = mHrmDevice.uuidObjPathMap.get(charUUID);
        BluetoothGattService gattService = getGattService(charUUID);
        if ((objPath != null) && (gattService != null)) {
            Log.d("BluetoothHrmServices", "Reading characterisitcs with uuid : "
                    + charUUID + " and objPath : " + objPath);
            byte[] rawValue = gattService.readCharacteristicRaw(objPath);
            Log.d("BluetoothHrmServices",
                    "Raw characteristic byte arr length : " + rawValue.length);
            Log.d("BluetoothHrmServices", "Raw characteristic value : " + rawValue);
            for (int i = 0; i < rawValue.length; i++) {
                Log.d("BluetoothHrmServices", "Byte array at i = " + i + " is : "
                        + rawValue[i]);
            }
            // The raw bytes become two hex digits each, which callers decode back into bytes.
            StringBuilder hexValue = new StringBuilder();
            for (int i = 0; i < rawValue.length; i++) {
                // Masking with 0xFF turns the signed byte into 0..255 before formatting: bytes
                // {0x01, (byte) 0xF0} give "01f0".
                hexValue.append(String.format("%02x", rawValue[i] & 0xFF));
            }
            value = hexValue.toString();
            Log.d("BluetoothHrmServices", "String characteristic value : " + value);
        } else {
            Log.e("BluetoothHrmServices", "Object is null objPath : " + objPath
                    + " gattService: " + gattService);
        }
        return value;
    }
    
    /**
     * Used only for the sensor location characteristic; its completion is handled in
     * onUpdateCharacteristicValueResult.
     */
    private boolean updateSensorLocation(ParcelUuid charUUID)
    {
        Log.v("BluetoothHrmServices","updateSensorLocation");
        return updateCharacteristic(charUUID);
    }

    /**
     * true only means the GATT layer accepted the update request; the outcome arrives later
     * through onUpdateCharacteristicValueResult. Missing path, missing service or an exception all
     * give false.
     */
    private boolean updateCharacteristic(ParcelUuid charUUID) {
        Log.v("BluetoothHrmServices", "updateCharacteristic");
        boolean result = false;
        String objPath = mHrmDevice.uuidObjPathMap.get(charUUID);
        BluetoothGattService gattService = getGattService(charUUID);
        if ((objPath != null) && (gattService != null)) {
            Log.d("BluetoothHrmServices", "Updating characterisitcs with uuid : "
                    + charUUID + " and objPath : " + objPath);
            try {
                if (gattService != null)
                {
                    result = gattService.updateCharacteristicValue(objPath);
                }
                else
                {
                    Log.e("BluetoothHrmServices", "GATTservice is null");
                }
            } catch (Exception e) {
                result = false;
                Log.e("BluetoothHrmServices", "Error while updateCharacteristicValue : "
                        + result);
                e.printStackTrace();
            }
        } else {
            Log.e("BluetoothHrmServices", "Object is null objPath : " + objPath
                    + " gattService: " + gattService);
        }
        return result;
    }

    /**
     * The caller's bytes are written as they are; setLeData has already put 1 in the first byte.
     */
    private boolean resetEnergyExpended(ParcelUuid uuid,byte[] value)
    {
        return (writeCharacteristic(uuid, value));
    }

    /**
     * Synchronous raw write of the whole array to the characteristic's path; false when the path
     * or parent service is unknown or the write throws.
     */
    private boolean writeCharacteristic(ParcelUuid charUUID, byte[] data) {
        boolean written = false;
        String objPath = mHrmDevice.uuidObjPathMap.get(charUUID);
        BluetoothGattService gattService = getGattService(charUUID);
        if ((objPath != null) && (gattService != null)) {
            Log.d("BluetoothHrmServices", "Writing characterisitcs with uuid : "
                    + charUUID + " and objPath : " + objPath);

            for (int i = 0; i < data.length; i++) {
                Log.d("BluetoothHrmServices",
                        "data : " + Integer.toHexString(data[i] & 0xFF));
            }
            Boolean result = false;
            try {
                result = gattService.writeCharacteristicRaw(objPath, data,
                        true);
                Log.d("BluetoothHrmServices",
                        "gattService.writeCharacteristicRaw : " + result);
            } catch (Exception e) {
                result = false;
                e.printStackTrace();
            }
            written = result.booleanValue();
        } else {
            Log.e("BluetoothHrmServices", "Object is null objPath : " + objPath
                    + " gattService: " + gattService);
        }
        return written;
    }

    /**
     * Writes the client configuration of a characteristic whose path and parent service are known,
     * else only logs and returns false.
     */
    private Boolean setClientConfDesc(ParcelUuid uuid, short value) {

        Boolean result = false;

        String objPath = mHrmDevice.uuidObjPathMap.get(uuid);
        BluetoothGattService gattService = getGattService(uuid);
        if ((objPath != null) && (gattService != null)) {
            // The value is moved into the high byte, which the log labels little-endian: 1 gives
            // 0x0100 (256), 2 gives 0x0200 (512), 0 gives 0. The mask keeps bits 8 to 15 only, so
            // 0x0101 would send 0x0100.
            int confVal = ((value << 8) & 0xFF00);
            Log.d("BluetoothHrmServices",
                    "Set Client char conf result for : " + uuid
                            + " little en val : " + confVal);

                try {
                    result = gattService.setCharacteristicClientConf(objPath,
                            confVal);
                } catch (Exception e) {
                    result = false;
                    e.printStackTrace();
                }
                Log.d("BluetoothHrmServices",
                        "Set Client char conf result for : " + uuid
                        + " is : " + result);
        } else {
            Log.e("BluetoothHrmServices", "Object is null objPath : " + objPath
                    + " gattService: " + gattService);
        }
        return result;
    }

    /**
     * Maps a characteristic UUID to the service object stored in uuidGattSrvMap through fixed
     * lists: three characteristics belong to the service connectLe accepts and eight to a second
     * service UUID. Any other UUID, including a service UUID itself, gives null, as does a listed
     * UUID whose service is not open. Comparison is by string form.
     */
    private BluetoothGattService getGattService(ParcelUuid charUUID) {
        Log.d("BluetoothHrmServices","get GATT srevice for uuid : "+ charUUID);
        BluetoothGattService gattService = null;
        if (convertStrToParcelUUID("00002a3900001000800000805f9b34fb")
                .toString().equals(charUUID.toString())
                || convertStrToParcelUUID("00002a3700001000800000805f9b34fb")
                        .toString().equals(charUUID.toString())
                || convertStrToParcelUUID("00002a3800001000800000805f9b34fb")
                        .toString().equals(charUUID.toString())) {
              Log.d("BluetoothHrmServices","get HRM service GATT service");
            ParcelUuid srvUUID = convertStrToParcelUUID("0000180d00001000800000805f9b34fb");
            gattService = mHrmDevice.uuidGattSrvMap
                    .get(srvUUID);
        } else if( convertStrToParcelUUID("00002a2900001000800000805f9b34fb").toString().equals(charUUID.toString())
                || convertStrToParcelUUID("00002a2400001000800000805f9b34fb").toString().equals(charUUID.toString())
                || convertStrToParcelUUID("00002a2500001000800000805f9b34fb").toString().equals(charUUID.toString())
                || convertStrToParcelUUID("00002a2700001000800000805f9b34fb").toString().equals(charUUID.toString())
                || convertStrToParcelUUID("00002a2600001000800000805f9b34fb").toString().equals(charUUID.toString())
                || convertStrToParcelUUID("00002a2800001000800000805f9b34fb").toString().equals(charUUID.toString())
                || convertStrToParcelUUID("00002a2300001000800000805f9b34fb").toString().equals(charUUID.toString())
                || convertStrToParcelUUID("00002a2a00001000800000805f9b34fb").toString().equals(charUUID.toString())){
              Log.d("BluetoothHrmServices","get device information service GATT service");
              ParcelUuid srvUUID = convertStrToParcelUUID("0000180a00001000800000805f9b34fb");
              gattService = mHrmDevice.uuidGattSrvMap
                      .get(srvUUID);
        }
        else
        {
            Log.e("BluetoothHrmServices", "Gatt service cannot be found for the UUID :"
                  + charUUID);
        }
        return gattService;

    }

    /**
     * Extracts relevant heart rate information data.
     *
     */
    public byte [] parseHeartRateData(byte[] data ) {

        /*
         * 0 Heart rate Flags 1 1-3 Heart Rate Measurement Value 2-5 (optional)
         * Energy expended 2-5 orr 6-end (optional) RR Interval
         */
        Log.v("BluetoothHrmServices", "parseHeartRateData");
        // Output layout: bytes 0 and 1 hold the heart rate low byte first (an 8-bit rate gets a
        // zero high byte), bytes 2 and 3 the energy expended or zeros, and bytes 4 onward every
        // byte left after the fixed fields when the R-R flag is set.
        int length = 0;
        int count = 0;
        int index = 0;
        boolean energyExp_presence = false;
        boolean Rrintval_presence = false;
        boolean heartRateUint8 = false;

        // null or empty input yields null, which onValueChanged reports as a too-short
        // measurement.
        if (data == null || data.length < 1) {
            Log.e("BluetoothHrmServices", "parseHeartRateData: no data");
            return null;
        }
        length = data.length;
        byte feature = data[index];
        for(int c=0; c<data.length; c++) {
            Log.v("BluetoothHrmServices","parsedata byte " + data[c]);
        }
        // Get the heart rate unit16 amd unit8 format
        if ((feature & 0x01) == 0) {
            // Heart rate is in unit8
            count += 1;
            heartRateUint8 = true;

        } else {
            // Heart rate is in uint16
            count += 2;
        }

        /* To check if sensor location is supported or not */
        if ((feature & 0x04) == 0)
        {
            // Bits 0x04 and 0x02 are not payload; they update static flags that getLeData reads,
            // and a clear 0x04 leaves mSkinContact as it was.
            mSensorValueSupported= false;
        }

        if ((feature & 0x04) != 0) {
            mSensorValueSupported = true;

            if ((feature & 0x02) == 0) {
                Log.v("BluetoothHrmServices", " enter sensor location supprted and no skin contact");
                mSkinContact = 0;

            } else if ((feature & 0x02) != 0) {
                Log.v("BluetoothHrmServices", " enter sensor location supprted and skin contact");
                mSkinContact =  100;
            }

        }
        /* to check if energy_expended  is aupported or not */
        if ((feature & 0x08) != 0) {
            Log.v("BluetoothHrmServices", "energy expended is true");
            // Only ever sets the flag; nothing in this method clears it.
            if(!mEnergyExpended) {
                mEnergyExpended =  true;
            }
            count += 2;
            energyExp_presence = true;
        }
        else {
            Log.v("BluetoothHrmServices","energy expended not supported");
        }

        // count is the number of bytes required after the flags byte: 1 or 2 for the rate plus 2
        // when energy expended is present.
        Log.v("BluetoothHrmServices", "the value of count is " + count);

        // Example: flags 0x09 (16-bit rate, energy present) give count 4, so at least 5 bytes are
        // required and a 4-byte measurement returns null.
        if (data.length < count + 1) {
            Log.e("BluetoothHrmServices", "parseHeartRateData: data length " + data.length
                    + " is shorter than the flags require");
            return null;
        }

        if ((feature & 0x10) != 0) {
            Log.v("BluetoothHrmServices","the r-r interval is true");
            Rrintval_presence = true;
            // The R-R length is what remains after the flags byte and the fixed fields; an odd
            // remainder is copied as is.
            length = length - count - 1;
        } else {
            length = 0;
        }
        // Example: data {0x10, 0x48, 0x00, 0x04} has an 8-bit rate and R-R set, so count is 1, the
        // R-R length 4 - 1 - 1 = 2, and the result {0x48, 0, 0, 0, 0x00, 0x04}.
        byte heartrate_data[] = new byte[4 + length];
        // index now points at the first byte after the flags and advances past each field copied,
        // so energy and R-R are taken from the right offsets.
        index++;

        /* Get the part of data bytes that contain "heart rate value" info. */
        if (heartRateUint8) {
            // uint8 format (8-bit). data is as below:
            // [feature(8-bit)] - data[0]
            // [heart rate(8-bit)] - data[1]
            Log.v("BluetoothHrmServices", "Enter case of heart rate been unint8");
            // heartrate_data[index - 1] is heartrate_data[0] here since index is 1.
            heartrate_data[index - 1] = data[index];
            heartrate_data[index] = 0;
            index++;

        } else {
            // uint16 format (16-bit). data is as below:
            // [feature(8-bit)] - data[0]
            // [heart rate(16-bit)] - conacatenated with [data[1]:data[2]]
            // (LSB:MSB)
            Log.v("BluetoothHrmServices","enter case of heart rate unit16");
            // The two rate bytes are copied in the same low-then-high order they arrived in.
            heartrate_data[index - 1] = data[index];
            heartrate_data[index] = data[index + 1];
            index = index + 2;
        }

        /* To check if energy expended value is present or not */
        if (energyExp_presence) {
            Log.v("BluetoothHrmServices", "enter case of energy expended");
            // Energy expended follows the rate directly, at data[2..3] for an 8-bit rate or
            // data[3..4] for a 16-bit one.
            heartrate_data[2] = data[index++];
            heartrate_data[3] = data[index++];

        } else {
            heartrate_data[2] = 0;
            heartrate_data[3] = 0;
        }

        /* To get the value of R-R interval */
        if (Rrintval_presence) {
            Log.v("BluetoothHrmServices","enter case of rr interval true");
            // The loop runs for exactly the R-R length computed above, so it stops at the end of
            // the input.
            for (int i = 4; i < heartrate_data.length; i++) {
                heartrate_data[i] = data[index++];
            }
        }
        for(int c=0; c<heartrate_data.length;c++) {
            Log.v("BluetoothHrmServices","heartrate data" + heartrate_data[c]);
        }

        return heartrate_data;
    }

    private UUID convertUUIDStringToUUID(String uuid) {
        // Anything but exactly 32 characters gives null; a non-hex character makes
        // parseUnsignedLong throw NumberFormatException.
        if (uuid.length() != 32)
            return null;
        // Example: "0000180d00001000800000805f9b34fb" splits into "0000180d00001000" for the most
        // significant 64 bits and "800000805f9b34fb" for the least.
        String highPart = uuid.substring(0, 16);
        String lowPart = uuid.substring(16, 32);

        // The common suffix is matched as text and supplied as a literal. Both halves are hex and
        // parsed unsigned, so a half starting with a digit of 8 or above gives the same 64 bits as
        // a negative long.
        if (lowPart.equals("800000805f9b34fb"))
            return new UUID(Long.parseUnsignedLong(highPart, 16), 0x800000805f9b34fbL);
        else
            return new UUID(Long.parseUnsignedLong(highPart, 16), Long.parseUnsignedLong(lowPart, 16));
    }

    /**
     * Two hex characters per byte, high digit first: "01f0" gives {0x01, (byte) 0xF0}, since 0 *
     * 16 + 1 = 1 and 15 * 16 + 0 = 240. An odd trailing character is dropped, so "01f0a" also
     * gives two bytes, and a null string throws.
     */
    public static byte[] convertUTF8Hex2ByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i + 1 < len; i += 2) {
            // Character.digit returns -1 for a character that is not hex, which then changes the
            // byte instead of failing.
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
                    .digit(s.charAt(i + 1), 16));
        }
        return data;
    }
}
