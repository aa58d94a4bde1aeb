/*
 * Creates printers by address, choosing USB, Bluetooth or network from the form of the address. It
 * keeps a registry of keep-alive printers so that later requests for the same address reuse them.
 * One static lock guards both creation and the disconnect-all sweep.
 */
package com.bririvo.Modules.posPrinter.EscPos.Util;

import com.bririvo.Modules.posPrinter.EscPos.Printer_Base;
import com.bririvo.Modules.posPrinter.EscPos.Printer_Bluetooth;
import com.bririvo.Modules.posPrinter.EscPos.Printer_IP;
import com.bririvo.Modules.posPrinter.EscPos.Printer_Usb;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AlivePrinterManager {
    static ArrayList<Printer_Base> AlivePrinters=new ArrayList<Printer_Base>();
    static Lock lock = new ReentrantLock();
    public static Printer_Base createPrinter(String addr,  String btPsw, boolean keepAlive,boolean canReadStatus) throws Exception {
        lock.lock();
        try {
            // A registered printer whose getAddress equals addr is returned as is, ignoring this
            // call's other arguments.
            for (int j = 0; j < AlivePrinters.size(); j++) {
                Printer_Base prt = AlivePrinters.get(j);
                if (prt.getAddress().equals(addr)) {
                    return prt;
                }
            }
            // 不存在就新建,存在就直接跳过
            if (btPsw == null || btPsw.length() == 0)
                btPsw = "0000";
            Printer_Base Prt = null;
            // The u: prefix is tested before ':' because such addresses contain a colon. Any other
            // address with ':' goes to Bluetooth, even if it also has a dot.
            if (addr.startsWith("u:")) {
                Prt = new Printer_Usb(addr, keepAlive,canReadStatus);
            } else if (addr.contains(":")) {
                Prt = new Printer_Bluetooth(addr, btPsw, keepAlive,canReadStatus);
            }else if (addr.contains(".")) {
                Prt = new Printer_IP(addr, keepAlive,canReadStatus);
            }else {
                throw new Exception("打印机地址错误:"+addr);
            }
            // Printers without keepAlive are not registered, so every such call builds a new one.
            if (keepAlive) {
                AlivePrinters.add(Prt);
            }
            return Prt;
        } catch (Exception e) {
            throw e;
        } finally {
            lock.unlock();
        }
    }
    public static void disconnectAllPrinters(){
        lock.lock();
        try {
            for (int j = 0; j < AlivePrinters.size(); j++) {
                Printer_Base prt = AlivePrinters.get(j);
                // Failures are ignored so every registered printer is tried before the list is
                // cleared.
                try{
                    prt.disConnect();
                }catch(Exception e){}
            }
            AlivePrinters.clear();
        } catch (Exception e) {
        } finally {
            lock.unlock();
        }
    }

}
