/*
 * Drives a USB printer through Android's USB host API, presenting bulk transfers as the streams
 * that Printer_Base writes to. openOutputStream calls initDevice, which finds the device for mAddr
 * and asks the user for permission if needed. It then picks bulk endpoints from interface 0 and
 * claims that interface, and the output stream sends data to the OUT endpoint in chunks. Status is
 * not supported: getStatus throws and the input stream returns no data.
 */
package com.bririvo.Modules.posPrinter.EscPos;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.bririvo.Modules.posPrinter.Devices.UsbDeviceManager;
import com.bririvo.Modules.posPrinter.PosPrinterModule;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

public class Printer_Usb extends Printer_Base {

  private static final String ACTION_USB_PERMISSION = "com.Android.example.USB_PERMISSION";

  UsbEndpoint mBulkOut;
  UsbEndpoint mBulkIn;
  UsbDevice mDevice;
  UsbInterface mUsbInterface;
  UsbDeviceConnection mConnect;
  UsbDeviceManager mUsbDevManager;

  public Printer_Usb(String address, boolean keepAlive, boolean canReadStatus) {
    super(address, keepAlive, canReadStatus);
  }

  @Override
  public JSONObject getStatus() throws Exception {
    throw new Exception("usb打印机不支持读取状态");
  }

  /**
   * Set to true before each permission request and cleared by mUsbReceiver; it is volatile so the
   * polling loop in initDevice sees the change.
   */
  volatile boolean mWaitingPermission = true;
  private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // The flag clears on any reply, whether permission was granted or denied; the later
      // openDevice check tells the two apart.
      if (ACTION_USB_PERMISSION.equals(action)) {
        synchronized (this) {
          mWaitingPermission = false;
        }
      }
    }
  };

  void initDevice() throws Exception {
    mUsbDevManager = new UsbDeviceManager(PosPrinterModule.staticContext);
    mDevice = mUsbDevManager.getUsbDevice(mAddr);
    if (mDevice == null) {
      throw new Exception(mAddr + "未连接");
    }

    if (!mUsbDevManager.hasPermission(mDevice)) {
      mWaitingPermission = true;
      PendingIntent mPermissionIntent = PendingIntent.getBroadcast(PosPrinterModule.staticContext,
              0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);
      IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
      // From Android 13 the receiver says whether other apps may reach it; only this app's own
      // permission reply is awaited.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        PosPrinterModule.staticContext.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
      } else {
        PosPrinterModule.staticContext.registerReceiver(mUsbReceiver, filter);
      }
      UsbManager usbManager = (UsbManager) PosPrinterModule.staticContext
              .getSystemService(Context.USB_SERVICE);
      usbManager.requestPermission(mDevice,
              mPermissionIntent);
      // wait until the permission dialog has been answered
      while (mWaitingPermission) {
        Thread.sleep(500);
      }
      PosPrinterModule.staticContext.unregisterReceiver(mUsbReceiver);
    }

    // Only interface 0 is used. Among its bulk endpoints, the last OUT and the last IN found are
    // kept, and other transfer types are skipped.
    mUsbInterface = mDevice.getInterface(0);
    for (int i = 0; i < mUsbInterface.getEndpointCount(); i++) {
      UsbEndpoint usbEndpoint = mUsbInterface.getEndpoint(i);
      if (usbEndpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
        continue;
      if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
        mBulkOut = usbEndpoint;
      } else if (UsbConstants.USB_DIR_IN == usbEndpoint.getDirection()) {
        mBulkIn = usbEndpoint;
      }
    }

    mConnect = mUsbDevManager.openDevice(mDevice);
    if (mConnect == null) {
      // A null connection is reported as a permission problem only if permission is still missing.
      if (mUsbDevManager.hasPermission(mDevice)) {
        throw new Exception("不能连接到设备" + mAddr);
      } else {
        throw new Exception("没有权限连接" + mAddr);
      }
    } else {
      // The claim is forced, which detaches any kernel driver bound to the interface. On failure
      // the connection is closed so mConnect stays null.
      if (!mConnect.claimInterface(mUsbInterface, true)) {
        mConnect.close();
        mConnect = null;
        throw new Exception("无法打开连接通道。" + mAddr);
      }
    }
  }

  @Override
  public void openOutputStream() throws Exception {
    // disConnect clears the stream, so initDevice runs again on every new connection.
    if (OutputStream != null)
      return;
    initDevice();
    OutputStream = new UsbOutputStream();
  }

  @Override
  public void openInputStream() throws Exception {
    if (InputStream != null)
      return;
    InputStream = new UsbInputStream();
  }

  @Override
  public void disConnect() throws IOException {
    try {
      if (InputStream != null) {
        InputStream.close();
        InputStream = null;
      }
    } catch (Exception e) {
      InputStream = null;
    }

    try {
      if (OutputStream != null) {
        OutputStream.close();
        OutputStream = null;
      }
    } catch (Exception e) {
      OutputStream = null;
    }
    // The interface is released before closing, which undoes the claim made in initDevice.
    if (mConnect != null) {
      mConnect.releaseInterface(mUsbInterface);
      mConnect.close();
      mConnect = null;
    }
  }

  class UsbOutputStream extends OutputStream {
    @Override
    public void write(int b) throws IOException {
      write(new byte[]{(byte) b});
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
      // The chunk size is half the OUT endpoint's maximum packet size, or 512 bytes if reading
      // that size throws. Example: a maximum packet of 64 gives 32-byte chunks, so 100 bytes go
      // out as 32, 32, 32 and 4.
      int max = 64 * 8;
      try {
        max = mBulkOut.getMaxPacketSize() / 2;
      } catch (Exception e) {

      }
      while (length > 0) {
        int l = Math.min(length, max);
        byte[] chunk = new byte[l];
        for (int i = 0; i < l; i++)
          chunk[i] = buffer[i + offset];
        offset = offset + l;
        length = length - l;
        // Each chunk waits up to 3000 ms. A negative result fails the whole write, though earlier
        // chunks have already been sent.
        if (mConnect.bulkTransfer(mBulkOut, chunk, l, 3000) < 0) {
          throw new IOException("发送失败");
        }
      }
    }

    @Override
    public void write(byte[] buffer) throws IOException {
      write(buffer, 0, buffer.length);
    }

    @Override
    public void close() throws IOException {
    }
  }

  class UsbInputStream extends InputStream {

    @Override
    public int read() throws IOException {
      // read(byte[]) leaves the buffer untouched, so this always returns 0 rather than -1.
      byte[] buffer = new byte[1];
      read(buffer);
      return buffer[0];
    }

    @Override
    public int read(byte[] buffer) throws IOException {
      return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int offset, int length)
            throws IOException {
      return -1; // the usb printer has no status to read
    }

    @Override
    public void close() throws IOException {
    }
  }
}
