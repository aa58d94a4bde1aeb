/*
 * Prints over a Bluetooth RFCOMM socket to a bonded device at mAddr. openOutputStream checks the
 * bond, then creates and connects the socket and takes its output stream, and openInputStream
 * takes the input stream from that same socket. disConnect closes both streams and the socket and
 * forgets the device, so the next connect checks the bond again.
 */
package com.bririvo.Modules.posPrinter.EscPos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import java.io.IOException;
import java.util.UUID;

public class Printer_Bluetooth extends Printer_Base {

  private static final UUID SerialPortServiceClass_UUID = UUID
          .fromString("00001101-0000-1000-8000-00805F9B34FB");
  BluetoothDevice m_Device;

  String mPin;
  BluetoothSocket mSocket;

  public Printer_Bluetooth(String address, String pin, boolean keepAlive, boolean canReadStatus) {
    super(address, keepAlive, canReadStatus);
    mPin = pin;
  }

  @Override
  protected boolean CheckPrinterStateAtLast() {
    // Every address except one fixed address gets the final status read in write2Device.
    return !mAddr.equals("00:11:22:33:44:55");
  }

  void checkDevicePinState() throws Exception {
    if (OutputStream != null)
      return;
    m_Device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mAddr);
    if (m_Device == null)
      throw new Exception("无法连接蓝牙打印机" + mAddr);
    else if (m_Device.getBondState() != BluetoothDevice.BOND_BONDED)
      throw new Exception("请先绑定配对蓝牙打印机");
  }

  @Override
  public void openOutputStream() throws Exception {
    // A socket that is no longer connected is torn down first, so the early return below cannot
    // keep a dead stream.
    if (mSocket != null && !mSocket.isConnected())
    {
      disConnect();
    }

    if (m_Device == null)
      checkDevicePinState();
    if (OutputStream != null)
      return;

    // Insecure RFCOMM sockets are only available from API level 10.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
      mSocket = m_Device.createInsecureRfcommSocketToServiceRecord(SerialPortServiceClass_UUID);
    } else {
      mSocket = m_Device.createRfcommSocketToServiceRecord(SerialPortServiceClass_UUID);
    }
    try {
      mSocket.connect();
    } catch (Exception e) {
      // getName may return null, so an empty name is put in the error message instead.
      String mName = m_Device.getName();
      mName = mName == null ? "" : mName;
      throw new Exception("无法连接蓝牙打印机" + "(" + mName + "," + mAddr + ")" + e.getMessage());
    }
    OutputStream = mSocket.getOutputStream();
  }

  @Override
  public void openInputStream() throws Exception {
    if (InputStream != null)
      return;
    InputStream = mSocket.getInputStream();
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

    if(mSocket!=null){
      mSocket.close();
      mSocket = null;
    }

    m_Device = null;
  }

}
