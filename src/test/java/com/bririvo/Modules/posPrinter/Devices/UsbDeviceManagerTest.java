/*
 * Checks getUsbDevice against the USB device that StandInPrinters attaches. Its own address and a
 * three-part address both find it by product id. A fourth part that is not its serial gives null,
 * and so does a different product id even with the right serial.
 */
package com.bririvo.Modules.posPrinter.Devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bririvo.Modules.posPrinter.StandInTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import printers.StandInPrinters;

public class UsbDeviceManagerTest extends StandInTest {
    @Test
    public void findsTheDeviceByProductIdAndBySerialWhereGiven() {
        UsbDeviceManager manager = new UsbDeviceManager(RuntimeEnvironment.getApplication());
        String printer = "u:" + StandInPrinters.USB_PRODUCT_ID + ":Printer";
        assertEquals(StandInPrinters.USB_PRODUCT_ID, manager.getUsbDevice(StandInPrinters.USB).getProductId());
        assertEquals(StandInPrinters.USB_PRODUCT_ID, manager.getUsbDevice(printer).getProductId());
        assertNull(manager.getUsbDevice(printer + ":OTHER"));
        assertNull(manager.getUsbDevice("u:1:Printer:" + StandInPrinters.USB_SERIAL));
    }
}
