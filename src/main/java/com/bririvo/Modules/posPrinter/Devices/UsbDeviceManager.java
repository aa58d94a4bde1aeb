package com.bririvo.Modules.posPrinter.Devices;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;

/**
 * The attached USB devices, found by the addresses that getUsbPrinters hands out.
 */
public class UsbDeviceManager {
    UsbManager mUsbManager;

    public UsbDeviceManager(Context context) {
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public ArrayList<UsbDevice> getUsbDeviceInfos() {
        return new ArrayList<UsbDevice>(mUsbManager.getDeviceList().values());
    }

    /**
     * The device of an address "u:productId:summary" or "u:productId:summary:serial": the product
     * id must match, and the serial too where the address has one. Null when none is attached.
     */
    public UsbDevice getUsbDevice(String address) {
        String[] parts = address.split(":", 4);
        for (UsbDevice device : getUsbDeviceInfos()) {
            if (parts.length > 1 && parts[1].equals(String.valueOf(device.getProductId()))
                    && (parts.length < 4 || parts[3].equals(String.valueOf(device.getSerialNumber())))) {
                return device;
            }
        }
        return null;
    }

    public boolean hasPermission(UsbDevice device) {
        return mUsbManager.hasPermission(device);
    }

    public UsbDeviceConnection openDevice(UsbDevice device) {
        return mUsbManager.openDevice(device);
    }
}
