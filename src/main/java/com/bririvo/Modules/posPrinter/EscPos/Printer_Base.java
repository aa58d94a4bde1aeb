/*
 * Sends print jobs to one printer address over an output/input stream pair that each subclass
 * opens and closes. Each print method turns its input into bytes, using CommandBuilder or, when
 * IsTSCPrinter is set, TscContentFormat. It then calls write2Device, which takes the address's job
 * lock, connects, writes the bytes and disconnects again unless KeepAlive is on. Instances for the
 * same address share one AddressLock from a static list, so jobs and status queries from different
 * instances never overlap. With KeepAlive on, a background thread pings an idle connection.
 */
package com.bririvo.Modules.posPrinter.EscPos;

import android.graphics.Bitmap;

import com.bririvo.Modules.posPrinter.EscPos.Util.CommandBuilder;
import com.bririvo.Modules.posPrinter.Helper;
import com.bririvo.Modules.posPrinter.TSC.LabelCommand;
import com.bririvo.Modules.posPrinter.TSC.LabelUtils;
import com.bririvo.Modules.posPrinter.TSC.TscContentFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public abstract class Printer_Base {


  /**
   * One pair of locks per printer address, shared by every instance built for that address. lock
   * serializes whole jobs and status queries, and connectLock serializes opening the streams. It
   * holds no printer, so the instance that made it can still be discarded.
   */
  static class AddressLock {
    public ReentrantLock lock = new ReentrantLock();
    public ReentrantLock connectLock = new ReentrantLock();
    public String address;

    public AddressLock(String addr) {
      address = addr;
    }
  }

  static ReentrantLock LISTLOCK = new ReentrantLock();
  static ArrayList<AddressLock> PrinterLocks = new ArrayList<>();

  /**
   * Written once before the next job's content and then cleared, so it applies to a single job;
   * FooterCmd works the same way after the content.
   */
  public byte[] HeaderCmd;
  public byte[] FooterCmd;
  public String mAddr;
  public boolean IgnoreBlank;
  protected InputStream InputStream;
  protected OutputStream OutputStream;
  protected boolean KeepAlive = false;
  protected boolean CanReadStatus = true;
  /**
   * Counts 10-second keep-alive ticks since the last write2Device call, which resets it to 0.
   */
  private short _needToCheckAlive = 0;


  public boolean IsTagContent = false;
  public  boolean IsTSCPrinter = false;
  public int TagWidth;
  public int TagHeight;
  public int TagGap;
  public String PrinterEncoding ="gbk";

  AddressLock mAddrLock;

  public Printer_Base(String address, boolean keepAlive, boolean canReadStatus) {
    mAddr = address;
    KeepAlive = keepAlive;
    CanReadStatus = canReadStatus;

    // This first scan runs without LISTLOCK as a quick path. The rescan under LISTLOCK makes two
    // constructors racing for a new address share one AddressLock instead of adding two.
    for(int i=0;i< PrinterLocks.size();i++){
      if(PrinterLocks.get(i).address.equals(address)){
        mAddrLock = PrinterLocks.get(i);
        break;
      }
    }
    if(mAddrLock == null){
      LISTLOCK.lock();
      for(int i=0;i< PrinterLocks.size();i++) {
        if (PrinterLocks.get(i).address.equals(address)) {
          mAddrLock = PrinterLocks.get(i);
          break;
        }
      }
      if(mAddrLock == null){
        mAddrLock = new AddressLock(address);
        PrinterLocks.add(mAddrLock);
      }
      LISTLOCK.unlock();
    }

    if (keepAlive) {
      new Thread(new KeepPrinterActive(this)).start();
    }
  }

  // Periodically sends a harmless command so the open connection stays alive. The thread holds the
  // printer weakly, so a printer that is discarded is still finalized, and the loop ends.
  static class KeepPrinterActive implements Runnable {
    WeakReference<Printer_Base> mPrinter;

    KeepPrinterActive(Printer_Base printer) {
      mPrinter = new WeakReference<>(printer);
    }

    @Override
    public void run() {
      Printer_Base printer;
      while ((printer = mPrinter.get()) != null && printer.KeepAlive) {
        // The strong reference is dropped before sleeping so this thread does not keep the printer
        // reachable.
        printer = null;
        try {
          Thread.sleep(10000);
          printer = mPrinter.get();
          if (printer == null)
            break;
          printer._needToCheckAlive++;
try {
  // Example: a write at 0 s resets the counter, and ticks at 10, 20 and 30 s raise it to 3, so a
  // ping goes out at 30 s. The ping itself goes through write2Device, so the counter starts again
  // at 0.
  if (printer._needToCheckAlive >= 3 && printer.KeepAlive && printer.OutputStream != null) {
    byte[] checkAlive = printer.getCheckActiveCommand();
    if (checkAlive != null) {
      printer.write2Device(checkAlive, null);
    }else{
      break;
    }
  }
}catch (Exception e2){
}
        } catch (Exception e) {
        }
      }
    }
  }

  @Override
  protected void finalize() throws Throwable {
    KeepAlive=false;
    super.finalize();
  }

  /**
   * A null return ends the keep-alive thread; the base never returns null.
   */
  protected byte[] getCheckActiveCommand() {
    if (IsTSCPrinter) {
      LabelCommand lab = new LabelCommand();
      lab.addReference(0, 0);
      return LabelUtils.ByteTo_byte(lab.getCommand());
    }
    return new byte[]{0x1b, 0x61, 0x0,};
  }

  public String getAddress() {
    return mAddr;
  }

  /**
   * Reads one byte after each of two status queries, and a cleared bit means "yes". Example: a
   * first reply of 0x08 gives cashboxOpen "yes" and online "no". An end-of-stream -1 has every bit
   * set, so all three fields read "no". On any failure it returns null instead of throwing.
   */
  public JSONObject getStatus() throws Exception {
    try {
      mAddrLock.lock.lock();
      JSONObject status = new JSONObject();
      connectDevice();
      OutputStream.write(CommandBuilder.getStatus(1));
      int resp = InputStream.read();
      if ((resp & 4) == 0)
        status.put("cashboxOpen", "yes");
      else
        status.put("cashboxOpen", "no");

      if ((resp & 8) == 0)
        status.put("online", "yes");
      else
        status.put("online", "no");
      OutputStream.write(CommandBuilder.getStatus(2));
      resp = InputStream.read();
      if ((resp & 0x20) == 0)
        status.put("paper", "yes");
      else
        status.put("paper", "no");
      if (!KeepAlive)
        disConnect();
      return status;
    } catch (Exception e) {
      try {
        if (!KeepAlive)
          disConnect();
      } catch (IOException e1) {
      }
      return null;
    } finally {
      mAddrLock.lock.unlock();
    }
  }

  /**
   * For TSC printers each of the num copies is a separate write2Device call. The lock is released
   * between calls, so other jobs may print between copies.
   */
  public void print(String content, int num) throws Exception {

    if (content == null || content.length() == 0)
      return;
    byte[] footCmd=null;

    if (IsTSCPrinter) {
      byte[] data = null;
      if(IsTagContent)
        data = TscContentFormat.FormatTag(TagWidth, TagHeight, TagGap, content);
      else
        data = TscContentFormat.Format(TagWidth, TagHeight, TagGap, content);
      for (int i = 0; i < num; i++)
      {
        write2Device(data, footCmd);
      }
      return;
    }



    if (!content.contains("<CUT>")) {
      footCmd = new byte[]{10, 10};
    }

    write2Device(CommandBuilder.getPrintCmd(content, num, this), footCmd);
  }

  public void printQRCode(String content, int width, int height) throws Exception {
    if ((content == null) || (content.length() == 0))
      return;
    Bitmap qrcode = Helper.createQRImage(content, width, height, null);
    // The flag passed to getImageBytes is true only for one fixed address. The bitmap is recycled
    // once it has been converted.
    byte[] data = CommandBuilder.getImageBytes(qrcode, mAddr.equals("00:11:22:33:44:55"));
    qrcode.recycle();
    write2Device(data, new byte[]{10, 10});
  }

  public void printImage(String content) throws Exception {
    if ((content == null) || (content.length() == 0))
      return;
    Bitmap bitmap = Helper.string2Bitmap(content);
    byte[] data = CommandBuilder.getImageBytes(bitmap, mAddr.equals("00:11:22:33:44:55"));
    bitmap.recycle();
    write2Device(data, new byte[]{10, 10});
  }

  public void openCashBox() throws Exception {
    write2Device(CommandBuilder.openCashBox(), null);
  }

  public void sendEscCommand(byte[] cmd) throws Exception {
    if (cmd == null || cmd.length == 0)
      return;
    write2Device(cmd, null);
  }

  public abstract void openOutputStream() throws Exception;

  public abstract void openInputStream() throws Exception;

  public abstract void disConnect() throws IOException;

  /**
   * Output is opened first because the subclasses take the input stream from the socket or
   * connection created in openOutputStream. Both shown callers already hold lock, so connectLock
   * is always taken second.
   */
  void connectDevice() throws Exception {
    mAddrLock.connectLock.lock();
    try {
      openOutputStream();
      openInputStream();
    } catch (Exception e) {
      throw e;
    } finally {
      mAddrLock.connectLock.unlock();
    }
  }

  /**
   * With KeepAlive on, maxTry is 0, so the first failure throws. Otherwise a failed connect is
   * retried 10 ms apart: four failures leave times at 4, and the fifth makes it 5 and throws. A
   * failed write sets times to maxTry, so it throws at once.
   */
  protected void write2Device(byte[] content, byte[] footCmd) throws Exception {
    int times = 0;
    _needToCheckAlive = 0;
    mAddrLock.lock.lock();
    try {
      int maxTry = KeepAlive ? 0 : 5;

      while (true) {
        Exception error;
        try {
          connectDevice();
          try {
            if (HeaderCmd != null) {
              OutputStream.write(HeaderCmd);
              HeaderCmd = null;
            }
            OutputStream.write(content);
            if(footCmd != null)
              OutputStream.write(footCmd);
            if (FooterCmd != null) {
              OutputStream.write(FooterCmd);
              FooterCmd = null;
            }
            // Before closing, this sends a status query and blocks for one reply byte, but only
            // when CanReadStatus is set and the subclass enables CheckPrinterStateAtLast.
            if (!KeepAlive) {
              if (CanReadStatus && CheckPrinterStateAtLast()) {
                OutputStream.write(CommandBuilder.getStatus(1));
                InputStream.read();
              }
              disConnect();
            }
            break;
          } catch (Exception e) {
            error = e;
          }
          // a failed write is not retried, only a failed connect is
          times = maxTry;
        } catch (Exception e) {
          error = e;
        }
        // Closing clears the streams, so the next connectDevice call builds new ones instead of
        // returning early on a stale stream.
        disConnect();
        times++;
        if (times >= maxTry) {
          throw new Exception("打印出错，" + error.getMessage());
        }
        try {
          Thread.sleep(10);
        } catch (InterruptedException e1) {
        }
      }
    } catch (Exception e) {
      throw e;
    } finally {
      mAddrLock.lock.unlock();
    }
  }

  protected boolean CheckPrinterStateAtLast() {
    return false;
  }

}
