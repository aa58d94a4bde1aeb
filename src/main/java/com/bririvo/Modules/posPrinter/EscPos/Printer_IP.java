/*
 * Prints over TCP to mAddr on SocketPort, which is 9100 unless changed before connecting. The
 * input stream comes from the socket opened in openOutputStream.
 */
package com.bririvo.Modules.posPrinter.EscPos;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class Printer_IP extends Printer_Base {
  public int SocketPort = 9100;

  Socket mSocket;

  public Printer_IP(String address, boolean keepAlive, boolean canReadStatus) {
    super(address, keepAlive, canReadStatus);
  }

  @Override
  public void openOutputStream() throws Exception {
    if (OutputStream != null)
      return;
    mSocket = new Socket();
    InetSocketAddress printerSocketAddress = new InetSocketAddress(mAddr, SocketPort);
    try {
      // Waits at most 1500 ms, and replaces the cause with a message naming the address.
      mSocket.connect(printerSocketAddress, 1500);
    } catch (Exception e) {
      throw new Exception("无法连接打印机！" + mAddr);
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
  }

  @Override
  protected boolean CheckPrinterStateAtLast() {
    return true;
  }
}
