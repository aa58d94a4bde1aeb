/*
 * Lists bonded Bluetooth devices, turns a device list into JSON text, scans for nearby devices,
 * and pairs or unpairs them by reflection. A scan registers a receiver on the given context. The
 * receiver gathers each distinct device found and, when discovery finishes, unregisters itself and
 * posts message 4 with the list to the handler. If the adapter is missing or off, the scan sets
 * mErrorMsg instead and posts nothing, so a caller has to check that field after the call.
 */
package com.bririvo.Modules.posPrinter.Devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Bonded and nearby Bluetooth devices, and pairing through the device's own methods.
 */
public class BluetoothDeviceManager {
    /** Set by ScanBluetoothDevices when no scan could start. */
    public String mErrorMsg;
    /**
     * Fetched once per instance; null on a device without Bluetooth, the case ScanBluetoothDevices
     * checks for.
     */
    BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();

    public List<BluetoothDevice> GetBondedDevices() {
        return new ArrayList<BluetoothDevice>(mAdapter.getBondedDevices());
    }

    /** The JSON array text of {name, address} for each device. */
    public static String GetJsonOfDeviceList(List list) throws JSONException {
        JSONArray arr = new JSONArray();
        // Each element must be a BluetoothDevice or the cast throws; an empty list gives "[]".
        for (Object o : list) {
            BluetoothDevice device = (BluetoothDevice) o;
            JSONObject obj = new JSONObject();
            obj.put("name", device.getName());
            obj.put("address", device.getAddress());
            arr.put(obj);
        }
        return arr.toString();
    }

    /**
     * Starts a scan; when discovery finishes, the handler gets message 4 with the List of devices
     * found.
     */
    public void ScanBluetoothDevices(final Context context, final Handler handler) {
        if (mAdapter == null || !mAdapter.isEnabled()) {
            mErrorMsg = "该设备不支持蓝牙或者未启用蓝牙功能，请先打开蓝牙功能";
            return;
        }
        final List<BluetoothDevice> found = new ArrayList<BluetoothDevice>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Discovery can report a device more than once; contains compares devices by
                    // address.
                    if (!found.contains(device))
                        found.add(device);
                } else {
                    // Given the filter, any action other than ACTION_FOUND is discovery finished;
                    // unregistering first keeps it to one message per scan.
                    ctx.unregisterReceiver(this);
                    handler.obtainMessage(4, found).sendToTarget();
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // The receiver is registered before discovery starts so no early result is missed.
        context.registerReceiver(receiver, filter);
        if (mAdapter.isDiscovering())
            mAdapter.cancelDiscovery();
        mAdapter.startDiscovery();
    }

    public static boolean SetPin(Class btClass, BluetoothDevice btDevice, String pin) throws Exception {
        // The method is looked up on btClass, so it must declare setPin(byte[]); the pin goes as
        // bytes in the platform default charset.
        return (Boolean) btClass.getMethod("setPin", byte[].class).invoke(btDevice, pin.getBytes());
    }

    public static boolean createBond(Class btClass, BluetoothDevice btDevice) throws Exception {
        return (Boolean) btClass.getMethod("createBond").invoke(btDevice);
    }

    public static boolean removeBond(Class btClass, BluetoothDevice btDevice) throws Exception {
        return (Boolean) btClass.getMethod("removeBond").invoke(btDevice);
    }
}
