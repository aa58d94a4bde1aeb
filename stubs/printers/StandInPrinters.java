package printers;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.IBinder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-ins, under Robolectric, for the Bluetooth and USB printers (devices): a bonded Bluetooth
 * printer, an unbonded one that discovery finds and that pairs with PIN, and a USB printer
 * (interface 0 of class 7) with permission given, or, once revoked, given again when the app asks
 * for it (as a user allows it in the system dialog). Each keeps what it receives in received, and a
 * Bluetooth printer answers DLE EOT status queries as NetPrinter does. Tests and the example name
 * the shadows Adapter, Printer, UsbPrinterConnection and UsbPermissionDialog in their @Config and
 * call install first.
 */
public class StandInPrinters {
    public static final String BONDED = "66:00:00:00:00:01";
    public static final String FOUND = "66:00:00:00:00:02";
    public static final String PIN = "1234";
    public static final int USB_PRODUCT_ID = 0x5011;
    public static final String USB_SERIAL = "PRN0001";
    public static final String USB = "u:" + USB_PRODUCT_ID + ":Printer:" + USB_SERIAL;

    /** What each printer received, by Bluetooth address or USB. */
    public static final Map<String, ByteArrayOutputStream> received = new ConcurrentHashMap<>();

    /** Turns Bluetooth on or off, bonds BONDED and attaches the USB printer. */
    public static void install(boolean bluetoothOn) {
        received.clear();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(bluetoothOn);
        shadowOf(adapter.getRemoteDevice(BONDED)).setName("Bonded printer");
        shadowOf(adapter.getRemoteDevice(BONDED)).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter.getRemoteDevice(FOUND)).setName("Nearby printer");

        UsbInterface printer = new UsbInterface(0, 0, "printer", 7, 1, 2);
        printer.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x01, 2, 64, 0), new UsbEndpoint(0x81, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0xc0, 50);
        configuration.setInterfaces(new UsbInterface[]{printer});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0416, USB_PRODUCT_ID, 0, 0, 0,
                "Maker", "Receipt printer", "1.0", new UsbConfiguration[]{configuration}, USB_SERIAL,
                false, false, false, false, false).build(new IUsbSerialReader() {
                    @Override
                    public String getSerial(String packageName) {
                        return USB_SERIAL;
                    }

                    @Override
                    public IBinder asBinder() {
                        return null;
                    }
                });
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
    }

    static ByteArrayOutputStream receivedBy(String printer) {
        return received.computeIfAbsent(printer, k -> new ByteArrayOutputStream());
    }

    /** Bluetooth whose bonded devices follow pairing, and whose discovery finds FOUND. */
    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {
        @Implementation
        protected Set<BluetoothDevice> getBondedDevices() {
            Set<BluetoothDevice> bonded = new LinkedHashSet<>();
            for (String address : new String[]{BONDED, FOUND}) {
                BluetoothDevice device = getRemoteDevice(address);
                if (isEnabled() && device.getBondState() == BluetoothDevice.BOND_BONDED)
                    bonded.add(device);
            }
            return bonded;
        }

        @Implementation
        protected boolean startDiscovery() {
            Context app = RuntimeEnvironment.getApplication();
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, getRemoteDevice(FOUND)));
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            return true;
        }
    }

    /** A Bluetooth printer: pairs when the pin set is PIN, and makes a new socket at each connect. */
    @Implements(BluetoothDevice.class)
    public static class Printer extends ShadowBluetoothDevice {
        @RealObject
        BluetoothDevice device;

        @Implementation
        protected boolean createBond() {
            setBondState(Arrays.equals(getPin(), PIN.getBytes()) ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
            return true;
        }

        @Implementation
        protected boolean removeBond() {
            setBondState(BluetoothDevice.BOND_NONE);
            return true;
        }

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            shadowOf(socket).setOutputStream(new NetPrinter.Wire(receivedBy(device.getAddress()),
                    shadowOf(socket).getInputStreamFeeder(), false));
            return socket;
        }
    }

    /** The USB printer's end of a connection: keeps what bulk transfers send. */
    @Implements(UsbDeviceConnection.class)
    public static class UsbPrinterConnection extends ShadowUsbDeviceConnection {
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            receivedBy("usb").write(buffer, 0, length);
            return length;
        }
    }

    /**
     * The system's permission dialog, answered "allow". As Android does for apps targeting 12 or
     * newer, a PendingIntent that is neither mutable nor immutable is refused.
     */
    @Implements(UsbManager.class)
    public static class UsbPermissionDialog extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) throws PendingIntent.CanceledException {
            if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.S
                    && (shadowOf(pi).getFlags() & (PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_IMMUTABLE)) == 0)
                throw new IllegalArgumentException("Targeting S+ requires FLAG_IMMUTABLE or FLAG_MUTABLE");
            grantPermission(device);
            pi.send(RuntimeEnvironment.getApplication(), 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        }
    }
}
