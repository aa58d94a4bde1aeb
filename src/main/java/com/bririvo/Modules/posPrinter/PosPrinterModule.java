/*
 * Exposes point-of-sale printer operations to script: listing USB and Bluetooth printers, pairing
 * and unpairing Bluetooth devices, reading printer status, printing batches of tasks and sending
 * raw command bytes. Each jsmethod_ entry point reads its arguments from the UZModuleContext it is
 * given and answers through that context's success or error callback, with failures reported as a
 * JSON object holding msg. Printer objects come from AlivePrinterManager.createPrinter, called
 * with an address, a pin and the keepAlive and canReadStatus flags. Slow work runs on new threads,
 * and the two batch methods start one thread per task and poll per-task __done flags before
 * sending a single answer. Bluetooth pairing and scanning answer later, from a broadcast receiver
 * or a Handler.
 */
package com.bririvo.Modules.posPrinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.bririvo.Modules.posPrinter.Devices.BluetoothDeviceManager;
import com.bririvo.Modules.posPrinter.Devices.UsbDeviceManager;
import com.bririvo.Modules.posPrinter.EscPos.Printer_Base;
import com.bririvo.Modules.posPrinter.EscPos.Util.AlivePrinterManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PosPrinterModule extends UZModule {
    /**
     * Each construction overwrites both static fields, so they hold the Handler and Context of the
     * most recently constructed instance; new Handler() with no arguments binds to the Looper of
     * the constructing thread.
     */
    public PosPrinterModule(UZWebView webView) {
        super(webView);
        staticHandler = new Handler();
        staticContext = webView.getContext();
    }

    public static Handler staticHandler;
    public static Context staticContext;

    /**
     * 获取Usb打印设备列表
     * @param moduleContext JS回调
     **/
    public void jsmethod_getUsbPrinters(UZModuleContext moduleContext) {
        try {
            UsbDeviceManager udm = new UsbDeviceManager(staticContext);
            ArrayList<UsbDevice> deviceList = udm.getUsbDeviceInfos();
            JSONArray arr = new JSONArray();

            for (UsbDevice device : deviceList) {
                JSONObject obj = new JSONObject();
                // The inner try keeps one unreadable device from failing the whole list: a device
                // with no interface 0, or whose serial cannot be read, is logged and left out
                // while the rest are still returned.
                try {
                    UsbInterface usbInterface = device.getInterface(0);
                    String summary = "none";
                    // Only interface 0 is inspected; a device whose first interface has the USB
                    // printer class is tagged Printer and any other is tagged none, so non-printer
                    // USB devices are listed too.
                    if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER)
                        summary = "Printer";
                    String address = "";
                    // getSerialNumber exists from API 21, so older systems get the address without
                    // a serial part. Example: product id 1234 with a printer-class first interface
                    // gives u:1234:Printer:<serial> on API 21 and later, and u:1234:Printer before
                    // that.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        address = "u:" + device.getProductId() + ":" + summary + ":" + device.getSerialNumber();
                    } else {
                        address = "u:" + device.getProductId() + ":" + summary;
                    }
                    Log.i("usb device", address);
                    obj.put("name", device.getDeviceName());
                    obj.put("address", address);
                    arr.put(obj);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The array is serialised before it is passed, so an empty device list answers with []
            // rather than an error.
            moduleContext.success(arr.toString(), true, true);
        } catch (Exception e) {
            JSONObject err = new JSONObject();
            try {
                err.put("msg", e.getMessage());
            } catch (JSONException e2) {
            }
            moduleContext.error(null, err, true);
        }
    }

    /**
     * 获取蓝牙打印设备列表
     *
     * @param moduleContext JS回调。
     */
    public void jsmethod_getBluetoothPrinters(final UZModuleContext moduleContext) {
        try {
            // Any status other than bonded, including a missing one, starts a scan instead of
            // returning the paired list.
            String status = moduleContext.optString("status");
            BluetoothDeviceManager manager = new BluetoothDeviceManager();
            if ("bonded".equals(status)) {
                // The bonded branch answers synchronously from GetBondedDevices, without scanning
                // and without a Handler.
                moduleContext.success(BluetoothDeviceManager.GetJsonOfDeviceList(manager.GetBondedDevices()), true, true);
            } else {
                // new Handler() with no arguments binds to the Looper of the thread running this
                // method, so handleMessage, and with it the success or error callback, runs on
                // that thread once the scan posts its result.
                Handler mHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // Only messages whose what is 4 answer the caller; a null obj is treated
                        // as an empty list, so the callback then gets an empty JSON list rather
                        // than an error. super.handleMessage still runs for every message.
                        if (msg.what == 4) {
                            try {
                                List list = msg.obj == null ? new ArrayList() : (List) msg.obj;
                                String result = BluetoothDeviceManager.GetJsonOfDeviceList(list);
                                moduleContext.success(result, true, true);
                            } catch (Exception e) {
                                // A null message is replaced with an empty string so the error
                                // object keeps a msg key; org.json's put with a null value removes
                                // the key instead of storing it.
                                String errMsg = e.getMessage();
                                if (errMsg == null)
                                    errMsg = "";
                                JSONObject err = new JSONObject();
                                try {
                                    err.put("msg", errMsg);
                                } catch (JSONException e2) {
                                }
                                moduleContext.error(null, err, true);
                            }
                        }
                        super.handleMessage(msg);
                    }
                };

                // The scan gets the inherited mContext and the Handler above. An error it records
                // in mErrorMsg is checked right after the call returns and answered with the error
                // callback at once.
                manager.ScanBluetoothDevices(mContext, mHandler);
                if (manager.mErrorMsg != null && manager.mErrorMsg.length() > 0) {
                    JSONObject err = new JSONObject();
                    try {
                        err.put("msg", manager.mErrorMsg);
                    } catch (JSONException e) {
                    }
                    moduleContext.error(null, err, true);
                }
            }
        } catch (Exception ex) {
            JSONObject err = new JSONObject();
            try {
                err.put("msg", ex.getMessage());
            } catch (JSONException e) {
            }
            moduleContext.error(null, err, true);
        }
    }


    /**
     * 与打印机建立蓝牙配对（绑定）。
     *
     * @param moduleContext JS回调，包含两个参数:<br/>
     *                      1、address：String类型。要绑定的蓝牙打印机地址。
     *                      2、pin：String类型。要绑定的蓝牙打印机pin代码。
     */
    public void jsmethod_createBondToPrinter(final UZModuleContext moduleContext) {
        // A missing address falls back to the literal text null, which getRemoteDevice rejects as
        // an invalid address with an IllegalArgumentException caught below; a missing pin defaults
        // to 0000.
        final String deviceAddr = moduleContext.optString("address", "null");
        final String pin = moduleContext.optString("pin", "0000");
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth must be present and enabled; otherwise the call ends with an error before any
        // receiver is registered.
        if (mBluetoothAdapter == null || mBluetoothAdapter.isEnabled() == false) {
            JSONObject err = new JSONObject();
            try {
                err.put("msg", "该设备不支持蓝牙或者未启用蓝牙功能，请先打开蓝牙功能");
            } catch (JSONException e) {
            }
            moduleContext.error(null, err, true);
            return;
        }
        // Any discovery in progress on the adapter is cancelled before the device is looked up and
        // bonding starts.
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        try {
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(deviceAddr);
            if (device == null) {
                throw new Exception("未找到指定的蓝牙设备");
            }
            // An already-bonded device answers ok at once; otherwise the outcome arrives later
            // through the receiver.
            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                BroadcastReceiver mReceiver = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if (device.getAddress().equals(deviceAddr) && BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                            int bondstate = device.getBondState();
                            if (bondstate == BluetoothDevice.BOND_BONDED) {
                                context.unregisterReceiver(this);
                                JSONObject ret = new JSONObject();
                                try {
                                    ret.put("result", "ok");
                                } catch (JSONException e) {
                                }
                                moduleContext.success(ret, true);
                            } else if (bondstate == BluetoothDevice.BOND_NONE) {
                                context.unregisterReceiver(this);
                                JSONObject ret = new JSONObject();
                                try {
                                    ret.put("msg", "绑定失败");
                                } catch (JSONException e) {
                                }
                                moduleContext.error(null, ret, true);
                            }
                        } else if (device.getAddress().equals(deviceAddr)) {
                            if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                                //配对请求不做处理。
                            }
                        }
                    }
                };
                // The receiver is registered before createBond is called, so a bond state change
                // caused by createBond cannot arrive before anything listens for it.
                IntentFilter filter = new IntentFilter();
                filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
                moduleContext.getContext().registerReceiver(mReceiver, filter);

                // SetPin runs before createBond, so the pin is handed over before the bond is
                // requested; both static helpers receive the device's runtime class along with the
                // device.
                BluetoothDeviceManager.SetPin(device.getClass(), device, pin);
                BluetoothDeviceManager.createBond(device.getClass(), device);
            } else {
                JSONObject ret = new JSONObject();
                ret.put("result", "ok");
                moduleContext.success(ret, true);
            }
        } catch (Exception ex) {
            JSONObject err = new JSONObject();
            try {
                err.put("msg", ex.getMessage());
            } catch (JSONException e) {
            }
            moduleContext.error(null, err, true);
        }
    }

    /**
     * 与打印机解除蓝牙配对（绑定）。
     *
     * @param moduleContext JS回调，包含两个参数:<br/>
     *                      1、address：String类型。要解除绑定的蓝牙打印机地址。
     */
    public void jsmethod_removeBondToPrinter(final UZModuleContext moduleContext) {
        // As in jsmethod_createBondToPrinter, a missing address becomes the text null and fails in
        // getRemoteDevice.
        final String deviceAddr = moduleContext.optString("address", "null");
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null || mBluetoothAdapter.isEnabled() == false) {
            JSONObject err = new JSONObject();
            try {
                err.put("msg", "该设备不支持蓝牙或者未启用蓝牙功能，请先打开蓝牙功能");
            } catch (JSONException e) {
            }
            moduleContext.error(null, err, true);
            return;
        }
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        try {
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(deviceAddr);
            // removeBond is only attempted for a bonded device; any other state still answers ok,
            // and success is sent as soon as the call returns, without waiting for a bond state
            // broadcast.
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                BluetoothDeviceManager.removeBond(device.getClass(), device);
            }
            JSONObject ret = new JSONObject();
            ret.put("result", "ok");
            moduleContext.success(ret, true);
        } catch (Exception ex) {
            JSONObject err = new JSONObject();
            try {
                err.put("msg", ex.getMessage());
            } catch (JSONException e) {
            }
            moduleContext.error(null, err, true);
        }
    }

    /**
     * 获取打印机当前的状态。
     * @param moduleContext JS回调，包含printerAddr和pin参数，成功时返回打印机状态的JSONObject。
     */
    public void jsmethod_getPrinterStatus(final UZModuleContext moduleContext) {
        // The whole call runs on a new thread so connecting and reading status do not block the
        // caller; the answer is sent from that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String deviceAddr = moduleContext.optString("printerAddr");
                    String pin = moduleContext.optString("pin", "0000");
                    // keepAlive is passed as false and canReadStatus as true; a missing
                    // printerAddr is read as an empty string by optString and handed on as is.
                    Printer_Base printer = AlivePrinterManager.createPrinter(deviceAddr, pin, false, true);
                    JSONObject obj = printer.getStatus();
                    moduleContext.success(obj, true);
                } catch (Exception e) {
                    JSONObject err = new JSONObject();
                    try {
                        err.put("msg", e.getMessage());
                    } catch (JSONException e2) {
                    }
                    moduleContext.error(null, err, true);
                }
            }
        }).start();
    }

    /**
     * 建议使用接口：jsmethod_printOnSpecifiedPrinters(UZModuleContext moduleContext)。
     * <p>
     * 发起打印请求到指定的打印设备，接口支持批量打印（传入的参数为数组）。
     * 打印失败将返回错误信息。<br/>
     * 无论保持连接参数（keepAlive）设置如何，该接口会一直保持后台任务，完毕后才返回成功/错误回调，<br/>
     * 对于需要单独控制的打印端，请使用 jsmethod_sendEscCommandToPrinter(UZModuleContext moduleContext)
     * 接口来进行实际的打印工作。
     *
     * @param moduleContext JS回调。<br/>
     *                      传入一个taskList数组，该数组中的每一个子元素都包含以下属性（有**的为可选）:<br/>
     *                      1、printerAddr：String类型。要打印的目标设备地址。<br/>
     *                      2、pin：**String类型。蓝牙绑定密码（pin）。<br/>
     *                      3、canReadStatus：**bool类型。
     *                      是否需要在打印之前读取一次打印状态，默认为true。<br/>
     *                      4、keepAlive：**bool类型。
     *                      是否需要在打印后保持与打印机的连接。默认为false。<br/>
     *                      5、ignoreBlank：**bool类型。
     *                      是否需要忽略内容中的空行。默认为false(不忽略)。<br/>
     *                      6、content：String类型。
     *                      要发给打印机的内容。<br/>
     *                      7、type：**Int类型。打印内容的类型，2：标签。默认为1。<br/>
     *                      8、printerEncoding：**String类型。字串内容的打印编码。<br/>
     *                      9、cmd：**Int类型Array。发送到打印机的ESC指令字节，数组的每一个子元素则是一个指令字节。<br/>
     *                      10、tscSetting:**Object类型。type为2时必须设置，包含以下属性：<br/>
     *                      1、width：Int类型。标签宽度。<br/>
     *                      2、height：Int类型。标签高度。<br/>
     *                      3、gap：Int类型。标签间隙。<br/>
     *                      ---------------------------------------------------------------------<br/>
     *                      ****返回失败时，在回调错误传回的对象中将包含一个errors数组，该数组中的每一个元素是一个有错误信息的打印任务所对应的JSON对象，该对象包含以下属性：<br/>
     *                      1、printerAddr：String类型。出错的目标设备地址。<br/>
     *                      2、msg：String类型。出错的任务相关错误信息。<br/>
     *                      3、taskIndex：Int类型。出错的任务在taskList数组中的位置。<br/>
     */
    public void jsmethod_print(final UZModuleContext moduleContext) {
        // 读取任务列表
        JSONArray taskList = moduleContext.optJSONArray("taskList");
        // 打印锁。
        final Lock printLock = new ReentrantLock();
        // 错误信息
        final StringBuffer errString = new StringBuffer();
        // 错误详情
        final JSONArray errDetail = new JSONArray();
        // 根据传入的任务初始化保持连接的打印机对象。
        try {
            // This pass runs on the calling thread before any printing and calls createPrinter
            // only for tasks with keepAlive true, with the same arguments the task threads use
            // later. Any exception, such as a null taskList or a task without printerAddr
            // (getString throws JSONException), ends the pass silently and skips the tasks after
            // it; the background thread then reports errors on its own.
            for (int ti = 0; ti < taskList.length(); ti++) {
                JSONObject task = taskList.getJSONObject(ti);
                String deviceAddr = task.getString("printerAddr");
                String pin = task.optString("pin", "0000");
                boolean canRS = task.optBoolean("canReadStatus", true);
                boolean keepAlive = task.optBoolean("keepAlive", false);
                if (keepAlive == true) {
                    AlivePrinterManager.createPrinter(deviceAddr, pin, keepAlive, canRS);
                }
            }
        } catch (Exception e) {
        }
        // 开始打印，后台执行全部完成后回调。
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A coordinator thread starts one worker thread per task, so all tasks run at the
                // same time, then waits for every worker before giving one answer.
                try {
                    for (int ti = 0; ti < taskList.length(); ti++) {
                        // task and taskIndex are captured as final locals so each worker sees its
                        // own entry and its position in taskList.
                        final JSONObject task = taskList.getJSONObject(ti);
                        final int taskIndex = ti;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String deviceAddr = "";
                                try {
                                    // printerAddr, content and printerEncoding default to null
                                    // here; a null encoding leaves PrinterEncoding unassigned, and
                                    // a null content is passed to print as is.
                                    deviceAddr = task.optString("printerAddr", null);
                                    String printerContent = task.optString("content", null);
                                    String printerEncoding = task.optString("printerEncoding", null);
                                    boolean ignoreBlank = task.optBoolean("ignoreBlank", false);
                                    String pin = task.optString("pin", "0000");
                                    int ptype = task.optInt("type", 1);
                                    boolean canRS = task.optBoolean("canReadStatus", true);
                                    // tscSetting stays null when the key is missing or holds
                                    // something other than an object, since getJSONObject throws
                                    // in both cases.
                                    JSONObject tscSetting = null;
                                    try {
                                        tscSetting = task.getJSONObject("tscSetting");
                                    } catch (Exception e) {
                                    }
                                    // copyNum is read and passed to print though the Javadoc does
                                    // not list it; it defaults to 1.
                                    int copyNum = task.optInt("copyNum", 1);
                                    boolean keepAlive = task.optBoolean("keepAlive", false);
                                    boolean opencashbox = task.optBoolean("openCashBox", false);
                                    JSONArray cmd = task.optJSONArray("cmd");
                                    byte[] cmdBytes = null;
                                    // Each integer is narrowed by a cast that keeps its low 8
                                    // bits: 27 becomes 0x1B, 255 becomes -1 and 256 becomes 0. An
                                    // entry that cannot be read as a number makes getInt throw and
                                    // fails the task.
                                    if (cmd != null) {
                                        cmdBytes = new byte[cmd.length()];
                                        for (int ci = 0; ci < cmdBytes.length; ci++) {
                                            cmdBytes[ci] = (byte) cmd.getInt(ci);
                                        }
                                    }
                                    // Workers call createPrinter with the same four arguments as
                                    // the first pass, so a keep-alive task asks again for the
                                    // printer requested there.
                                    Printer_Base printer = AlivePrinterManager.createPrinter(deviceAddr, pin, keepAlive, canRS);

                                    // Type 2 selects label printing and requires tscSetting;
                                    // without it the task fails with the message tscSetting is
                                    // null. Width, height and gap default to 0 when absent, and
                                    // any other type leaves the label fields unassigned.
                                    if (ptype == 2) { //标签
                                        if (tscSetting == null)
                                            throw new Exception("tscSetting is null");
                                        printer.IsTSCPrinter = true;
                                        printer.IsTagContent = true;
                                        printer.TagWidth = tscSetting.optInt("width", 0);
                                        printer.TagHeight = tscSetting.optInt("height", 0);
                                        printer.TagGap = tscSetting.optInt("gap", 0);
                                    }
                                    // Every setting is assigned before print is called;
                                    // openCashBox is invoked before HeaderCmd and PrinterEncoding
                                    // are assigned and before the content is printed.
                                    printer.IgnoreBlank = ignoreBlank;
                                    if (opencashbox)
                                        printer.openCashBox();
                                    if (cmdBytes != null) //头部指令。
                                        printer.HeaderCmd = cmdBytes;
                                    if (printerEncoding != null)
                                        printer.PrinterEncoding = printerEncoding;
                                    printer.print(printerContent, copyNum);
                                } catch (Exception e) {
                                    printLock.lock();
                                    if (errString.length() > 0)
                                        errString.append("\r\n");
                                    errString.append(e.getMessage());
                                    JSONObject err = new JSONObject();
                                    try {
                                        err.put("printerAddr", deviceAddr);
                                        err.put("msg", e.getMessage());
                                        err.put("taskIndex", taskIndex);
                                        errDetail.put(errDetail.length(), err);
                                    } catch (JSONException e1) {
                                    }
                                    printLock.unlock();
                                } finally {
                                    try {
                                        task.put("__done", true);
                                    } catch (JSONException e1) {
                                    }
                                }
                            }
                        }).start();
                    }
                    // The coordinator polls every 500 ms and restarts its scan at the first task
                    // still lacking __done, so the answer comes after the slowest task and up to
                    // about half a second later.
                    while (true) { //等待全部任务完成。
                        boolean isFinished = true;
                        for (int ti = 0; ti < taskList.length(); ti++) {
                            if (taskList.getJSONObject(ti).optBoolean("__done", false) == false) {
                                isFinished = false;
                                break;
                            }
                        }
                        if (isFinished == true)
                            break;
                        Thread.sleep(500);
                    }
                    // errString becomes non-empty whenever a task fails, since a null message is
                    // appended as the text null. Example: three tasks where tasks 0 and 2 fail
                    // with messages A and B give msg A\r\nB, joined in the order the failures
                    // happened, and errors holding two objects with taskIndex 0 and 2.
                    if (errString.length() > 0) {
                        JSONObject err = new JSONObject();
                        try {
                            err.put("msg", errString.toString());
                            err.put("errors", errDetail);
                        } catch (JSONException e) {
                        }
                        moduleContext.error(null, err, true);
                    } else {
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("result", "ok");
                        } catch (JSONException e) {
                        }
                        moduleContext.success(ret, true);
                    }
                } catch (Exception e) {
                    // A missing taskList or an entry that is no object still gets an answer.
                    JSONObject err = new JSONObject();
                    try {
                        err.put("msg", e.getMessage());
                    } catch (JSONException e2) {
                    }
                    moduleContext.error(null, err, true);
                }
            }
        }).start();
    }

    /**
     * 发起打印请求到指定的打印设备，接口支持批量打印（传入的参数为数组）。
     * 打印失败将返回错误信息。<br/>
     * 无论保持连接参数（keepAlive）设置如何，该接口会一直保持后台任务，完毕后才返回成功/错误回调，<br/>
     * 对于需要单独控制的打印端，请使用 jsmethod_sendEscCommandToPrinter(UZModuleContext moduleContext)
     * 接口来进行实际的打印工作。
     *
     * @param moduleContext JS回调。<br/>
     *                      传入一个taskList数组，该数组中的每一个子元素都包含以下属性（有**的为可选）:<br/>
     *                      1、printerAddr：String类型。要打印的目标设备地址。<br/>
     *                      2、pin：**String类型。蓝牙绑定密码（pin）。<br/>
     *                      3、canReadStatus：**bool类型。
     *                      是否需要在打印之前读取一次打印状态，默认为true。<br/>
     *                      4、keepAlive：**bool类型。
     *                      是否需要在打印后保持与打印机的连接。默认为false。<br/>
     *                      5、ignoreBlank：**bool类型。
     *                      是否需要忽略内容中的空行。默认为false(不忽略)。<br/>
     *                      6、openCashBox：**bool类型。
     *                      是否需要在打印前执行开钱箱命令。默认为false(不开)。<br/>
     *                      7、content：String类型。
     *                      要发给打印机的内容。<br/>
     *                      8、printerEncoding：**String类型。字串内容的打印编码。<br/>
     *                      9、cmd：**Int类型Array。发送到打印机的ESC指令字节，数组的每一个子元素则是一个指令字节。<br/>
     *                      10、tagContent：**String类型。设置了tscSetting时，若指定此属性，将代替content作为标签内容打印。<br/>
     *                      11、tscSetting:**Object类型。设置此属性时按标签打印，包含以下属性：<br/>
     *                      1、width：Int类型。标签宽度。<br/>
     *                      2、height：Int类型。标签高度。<br/>
     *                      3、gap：Int类型。标签间隙。<br/>
     *                      ---------------------------------------------------------------------<br/>
     *                      ****返回失败时，在回调错误传回的对象中将包含一个errors数组，该数组中的每一个元素是一个有错误信息的打印任务所对应的JSON对象，该对象包含以下属性：<br/>
     *                      1、printerAddr：String类型。出错的目标设备地址。<br/>
     *                      2、msg：String类型。出错的任务相关错误信息。<br/>
     *                      3、taskIndex：Int类型。出错的任务在taskList数组中的位置。<br/>
     */
    public void jsmethod_printOnSpecifiedPrinters(final UZModuleContext moduleContext) {
        // 读取任务列表
        JSONArray taskList = moduleContext.optJSONArray("taskList");
        // 打印锁。
        final Lock printLock = new ReentrantLock();
        // 错误信息
        final StringBuffer errString = new StringBuffer();
        // 错误详情
        final JSONArray errDetail = new JSONArray();
        // 根据传入的任务初始化保持连接的打印机对象。
        try {
            // Same preparation pass as jsmethod_print; the inner try around tscSetting discards
            // the lookup result and swallows its failure, so a task without tscSetting does not
            // end the pass for the tasks after it.
            for (int ti = 0; ti < taskList.length(); ti++) {
                JSONObject task = taskList.getJSONObject(ti);
                String deviceAddr = task.getString("printerAddr");
                String pin = task.optString("pin", "0000");
                boolean canRS = task.optBoolean("canReadStatus", true);
                boolean keepAlive = task.optBoolean("keepAlive", false);
                try {
                    task.getJSONObject("tscSetting");
                } catch (Exception e) {
                    //不含该属性不作处理，交给之后的过程执行。
                }
                if (keepAlive == true) {
                    AlivePrinterManager.createPrinter(deviceAddr, pin, keepAlive, canRS);
                }
            }
        } catch (Exception e) {
        }
        // 开始打印，后台执行全部完成后回调。
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Workers mirror those of jsmethod_print; they differ in how label mode and
                    // the printed content are chosen.
                    for (int ti = 0; ti < taskList.length(); ti++) {
                        final JSONObject task = taskList.getJSONObject(ti);
                        final int taskIndex = ti;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String deviceAddr = "";
                                try {
                                    deviceAddr = task.optString("printerAddr", null);
                                    String printerContent = task.optString("content", null);
                                    String printerEncoding = task.optString("printerEncoding", null);
                                    // tagContent defaults to null, which keeps content as the text
                                    // to print.
                                    String tagContent = task.optString("tagContent", null);
                                    boolean ignoreBlank = task.optBoolean("ignoreBlank", false);
                                    String pin = task.optString("pin", "0000");
                                    boolean canRS = task.optBoolean("canReadStatus", true);
                                    JSONObject tscSetting = null;
                                    try {
                                        tscSetting = task.getJSONObject("tscSetting");
                                    } catch (Exception e) {
                                    }
                                    int copyNum = task.optInt("copyNum", 1);
                                    boolean keepAlive = task.optBoolean("keepAlive", false);
                                    boolean opencashbox = task.optBoolean("openCashBox", false);
                                    JSONArray cmd = task.optJSONArray("cmd");
                                    byte[] cmdBytes = null;
                                    if (cmd != null) {
                                        cmdBytes = new byte[cmd.length()];
                                        for (int ci = 0; ci < cmdBytes.length; ci++) {
                                            cmdBytes[ci] = (byte) cmd.getInt(ci);
                                        }
                                    }
                                    Printer_Base printer = AlivePrinterManager.createPrinter(deviceAddr, pin, keepAlive, canRS);

                                    // Label mode follows the presence of tscSetting, and type is
                                    // not read. Example: tscSetting with tagContent T prints T
                                    // with IsTagContent true; tscSetting without tagContent prints
                                    // content with IsTagContent false; without tscSetting neither
                                    // IsTSCPrinter nor IsTagContent is assigned.
                                    if (tscSetting != null) { //标签
                                        printer.IsTSCPrinter = true;
                                        if (tagContent != null) {
                                            printer.IsTagContent = true;
                                            printerContent = tagContent;
                                        } else {
                                            printer.IsTagContent = false;
                                        }
                                        printer.TagWidth = tscSetting.optInt("width", 0);
                                        printer.TagHeight = tscSetting.optInt("height", 0);
                                        printer.TagGap = tscSetting.optInt("gap", 0);
                                    }
                                    printer.IgnoreBlank = ignoreBlank;
                                    if (opencashbox)
                                        printer.openCashBox();
                                    if (cmdBytes != null) //头部指令。
                                        printer.HeaderCmd = cmdBytes;
                                    if (printerEncoding != null)
                                        printer.PrinterEncoding = printerEncoding;
                                    printer.print(printerContent, copyNum);
                                } catch (Exception e) {
                                    // Failure collection, __done marking, polling and the final
                                    // answer work as in jsmethod_print, with the same lock
                                    // guarding both shared buffers.
                                    printLock.lock();
                                    if (errString.length() > 0)
                                        errString.append("\r\n");
                                    errString.append(e.getMessage());
                                    JSONObject err = new JSONObject();
                                    try {
                                        err.put("printerAddr", deviceAddr);
                                        err.put("msg", e.getMessage());
                                        err.put("taskIndex", taskIndex);
                                        errDetail.put(errDetail.length(), err);
                                    } catch (JSONException e1) {
                                    }
                                    printLock.unlock();
                                } finally {
                                    try {
                                        task.put("__done", true);
                                    } catch (JSONException e1) {
                                    }
                                }
                            }
                        }).start();
                    }
                    while (true) { //等待全部任务完成。
                        boolean isFinished = true;
                        for (int ti = 0; ti < taskList.length(); ti++) {
                            if (taskList.getJSONObject(ti).optBoolean("__done", false) == false) {
                                isFinished = false;
                                break;
                            }
                        }
                        if (isFinished == true)
                            break;
                        Thread.sleep(500);
                    }
                    // The answer is sent once, from the coordinator thread, after every worker has
                    // marked its task done.
                    if (errString.length() > 0) {
                        JSONObject err = new JSONObject();
                        try {
                            err.put("msg", errString.toString());
                            err.put("errors", errDetail);
                        } catch (JSONException e) {
                        }
                        moduleContext.error(null, err, true);
                    } else {
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("result", "ok");
                        } catch (JSONException e) {
                        }
                        moduleContext.success(ret, true);
                    }
                } catch (Exception e) {
                    // A missing taskList or an entry that is no object still gets an answer.
                    JSONObject err = new JSONObject();
                    try {
                        err.put("msg", e.getMessage());
                    } catch (JSONException e2) {
                    }
                    moduleContext.error(null, err, true);
                }
            }
        }).start();
    }

    /**
     * 发送ESC指令到指定的打印设备。
     * 发送失败将返回错误信息。
     *
     * @param moduleContext JS回调，包含printerAddr、keepAlive、canReadStatus参数，
     *                      以及decCmd：Int类型Array，每一个子元素是一个指令字节。
     */
    public void jsmethod_sendEscCommandToPrinter(final UZModuleContext moduleContext) {
        // Runs on a new thread and answers from it; success means sendEscCommand returned without
        // throwing.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String deviceAddr = moduleContext.optString("printerAddr");
                    boolean keepAlive = moduleContext.optBoolean("keepAlive", false);
                    // decCmd is required: when it is missing, decCmd.length() throws and the error
                    // callback is sent instead.
                    JSONArray decCmd = moduleContext.optJSONArray("decCmd");
                    boolean canRS = moduleContext.optBoolean("canReadStatus", true);

                    // Bytes are narrowed as in the batch methods, so 27 becomes 0x1B and 255
                    // becomes -1.
                    byte[] cmd = new byte[decCmd.length()];
                    for (int i = 0; i < cmd.length; i++) {
                        cmd[i] = (byte) decCmd.getInt(i);
                    }
                    // The pin passed is always 0000 because this method reads no pin argument;
                    // printerAddr defaults to an empty string.
                    Printer_Base printer = AlivePrinterManager.createPrinter(deviceAddr, "0000", keepAlive, canRS);

                    printer.sendEscCommand(cmd);

                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("result", "ok");
                    } catch (JSONException e) {
                    }
                    moduleContext.success(ret, true);
                } catch (Exception e) {
                    JSONObject err = new JSONObject();
                    try {
                        err.put("msg", e.getMessage());
                    } catch (JSONException e2) {
                    }
                    moduleContext.error(null, err, true);
                }
            }
        }).start();
    }
}
