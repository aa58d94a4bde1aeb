package com.bririvo.Modules.posPrinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Build;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import printers.StandInPrinters;

/** One test a job, through PosPrinterModule as the engine calls it. */
public class PosPrinterModuleTest extends StandInTest {
    static final String IP = "printerAddr:'127.0.0.1'";
    static final String STATUS_QUERY = "100401";

    static byte[] received(String printer) {
        return StandInPrinters.received.get(printer).toByteArray();
    }

    static int bondState(String address) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).getBondState();
    }

    @Test
    public void getUsbPrintersListsTheUsbPrinterWhoseAddressPrints() throws Exception {
        assertEquals("ret: [{\"name\":\"\\/dev\\/bus\\/usb\\/001\\/002\",\"address\":\"" + StandInPrinters.USB + "\"}]",
                call("getUsbPrinters", "{}"));
        assertEquals("ret: {\"result\":\"ok\"}", print("{printerAddr:'" + StandInPrinters.USB + "',content:'<R>Hi</R><CUT>'}"));
        assertHex(RESET + "1b6102 4869 0a 1d564200 0a", received("usb"));
        assertEquals("err: {\"msg\":\"usb打印机不支持读取状态\"}",
                call("getPrinterStatus", "{printerAddr:'" + StandInPrinters.USB + "'}"));
        assertTrue(print("{printerAddr:'u:1:Printer',content:'x'}").contains("u:1:Printer未连接"));

        // Without permission, an app targeting Android 14 asks for it, and prints once it is given.
        Application app = RuntimeEnvironment.getApplication();
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        shadowOf(usb).revokePermission(usb.getDeviceList().values().iterator().next(), app.getPackageName());
        app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        assertEquals("ret: {\"result\":\"ok\"}", print("{printerAddr:'" + StandInPrinters.USB + "',content:'x'}"));
        System.clearProperty("robolectric.validateReceiverExportFlags");
    }

    @Test
    public void getBluetoothPrintersListsBondedOrScannedOrFailsWithBluetoothOff() throws Exception {
        assertEquals("ret: [{\"name\":\"Bonded printer\",\"address\":\"" + StandInPrinters.BONDED + "\"}]",
                call("getBluetoothPrinters", "{status:'bonded'}"));
        assertEquals("ret: [{\"name\":\"Nearby printer\",\"address\":\"" + StandInPrinters.FOUND + "\"}]",
                call("getBluetoothPrinters", "{}"));
        StandInPrinters.install(false);
        assertEquals("err: {\"msg\":\"该设备不支持蓝牙或者未启用蓝牙功能，请先打开蓝牙功能\"}", call("getBluetoothPrinters", "{}"));
    }

    @Test
    public void createBondToPrinterPairsWithThePrintersPinOnly() throws Exception {
        String found = "{address:'" + StandInPrinters.FOUND + "',pin:";
        assertEquals("err: {\"msg\":\"绑定失败\"}", call("createBondToPrinter", found + "'0000'}"));
        assertEquals(BluetoothDevice.BOND_NONE, bondState(StandInPrinters.FOUND));
        assertEquals("ret: {\"result\":\"ok\"}", call("createBondToPrinter", found + "'" + StandInPrinters.PIN + "'}"));
        assertEquals(BluetoothDevice.BOND_BONDED, bondState(StandInPrinters.FOUND));
        StandInPrinters.install(false);
        assertTrue(call("createBondToPrinter", found + "'1234'}").startsWith("err: {\"msg\":\"该设备不支持蓝牙"));
    }

    @Test
    public void removeBondToPrinterUnbonds() throws Exception {
        assertEquals("ret: {\"result\":\"ok\"}", call("removeBondToPrinter", "{address:'" + StandInPrinters.BONDED + "'}"));
        assertEquals(BluetoothDevice.BOND_NONE, bondState(StandInPrinters.BONDED));
        assertEquals("ret: []", call("getBluetoothPrinters", "{status:'bonded'}"));
    }

    @Test
    public void getPrinterStatusReadsTheNetworkAndBluetoothPrinters() throws Exception {
        String ready = "ret: {\"cashboxOpen\":\"no\",\"online\":\"yes\",\"paper\":\"yes\"}";
        assertEquals(ready, call("getPrinterStatus", "{" + IP + "}"));
        assertEquals(ready, call("getPrinterStatus", "{printerAddr:'" + StandInPrinters.BONDED + "'}"));
        netPrinter.paperOut = true;
        assertEquals("ret: {\"cashboxOpen\":\"no\",\"online\":\"yes\",\"paper\":\"no\"}", call("getPrinterStatus", "{" + IP + "}"));
    }

    @Test
    public void printSendsTheReceiptThenTheClosingStatusQuery() throws Exception {
        assertEquals("ret: {\"result\":\"ok\"}", print("{" + IP + ",content:'<B>Total</B><BR><C>中文</C><CUT>'}"));
        assertHex(RESET + "1b4501 546f74616c 0a" + RESET + "1b6101 d6d0cec4 0a 1d564200 0a" + STATUS_QUERY, net.toByteArray());
    }

    @Test
    public void printAppliesTheTaskOptions() throws Exception {
        print("{" + IP + ",content:'<C>中</C><CUT>',copyNum:2,cmd:[27,64],openCashBox:true}");
        String copy = RESET + "1b6101 d6d0 0a 1d564200 0a";
        assertHex("1b70003cff" + STATUS_QUERY + "1b40" + copy + copy + STATUS_QUERY, net.toByteArray());
        net.reset();
        print("{" + IP + ",content:'<C>中</C> ',printerEncoding:'UTF-8',ignoreBlank:true}");
        assertHex(RESET + "1b6101 e4b8ad" + RESET + "0a 0a0a" + STATUS_QUERY, net.toByteArray());
    }

    @Test
    public void printRastersQRCodesAndBase64Images() throws Exception {
        print("{" + IP + ",content:'<QR>(200)abc</QR>'}");
        byte[] sent = net.toByteArray();
        assertHex("1d763000 1900 c800", Arrays.copyOf(sent, 8));
        assertEquals("abc", readQR(sent, 8, 25, 200, true));

        net.reset();
        print("{" + IP + ",content:'<BASE64>" + png() + "</BASE64>'}");
        assertHex("1d763000 0200 0200 ff00 00ff 0a 0a0a" + STATUS_QUERY, net.toByteArray());
    }

    @Test
    public void printReportsEachFailedTask() throws Exception {
        JSONObject err = new JSONObject(call("print", "{taskList:[{" + IP + ",content:'a'},{printerAddr:'nowhere',content:'b'},"
                + "{" + IP + ",content:'c',type:2},{printerAddr:'" + StandInPrinters.FOUND + "',content:'d'}]}").substring(5));
        assertEquals(3, err.getJSONArray("errors").length());
        for (int i = 0; i < 3; i++) {
            JSONObject task = err.getJSONArray("errors").getJSONObject(i);
            String msg = new String[]{"打印机地址错误:nowhere", "tscSetting is null", "打印出错，请先绑定配对蓝牙打印机"}[task.getInt("taskIndex") - 1];
            assertEquals(msg, task.getString("msg"));
        }
        assertHex(RESET + "61 0a 0a0a" + STATUS_QUERY, net.toByteArray());
    }

    @Test
    public void printSendsToTheBondedBluetoothPrinter() throws Exception {
        print("{printerAddr:'" + StandInPrinters.BONDED + "',content:'<A>Hi</A>'}");
        assertHex(RESET + "1d2111 4869 0a 0a0a" + STATUS_QUERY, received(StandInPrinters.BONDED));
    }

    @Test
    public void printOfType2PrintsTheRenderedLabel() throws Exception {
        print("{" + IP + ",type:2,tscSetting:{width:40,height:30,gap:2},content:'<text left=\"0\" top=\"0\">Hi</text>'}");
        String label = text(net.toByteArray());
        assertTrue(label, label.startsWith("SIZE 40 mm,30 mm\r\nGAP 2 mm,0 mm\r\nDIRECTION 0,0\r\nREFERENCE 0,0\r\nSET TEAR ON\r\nCLS\r\nBITMAP 10,10,"));
        assertTrue(label.endsWith("\r\nPRINT 1,1\r\n\u0010\u0004\u0001"));
    }

    @Test
    public void printOnSpecifiedPrintersLaysOutLinesWithoutTagContent() throws Exception {
        assertEquals("ret: {\"result\":\"ok\"}", call("printOnSpecifiedPrinters",
                "{taskList:[{" + IP + ",tscSetting:{width:40,height:30,gap:2},content:'Name<BR>Price 5<BR><QR>abc</QR>'}]}"));
        assertEquals("SIZE 40 mm,30 mm\r\nGAP 2 mm,0 mm\r\nDIRECTION 0,0\r\nREFERENCE 0,0\r\nSET TEAR ON\r\nCLS\r\n"
                + "TEXT 20,20,\"TSS24.BF2\",0,1,1,\"Name\"\r\nTEXT 20,50,\"TSS24.BF2\",0,1,1,\"Price 5\"\r\n"
                + "QRCODE 20,80,L,5,A,0,\"abc\"\r\nPRINT 1,1\r\n\u0010\u0004\u0001", text(net.toByteArray()));
    }

    @Test
    public void printOnSpecifiedPrintersRendersTagContent() throws Exception {
        call("printOnSpecifiedPrinters", "{taskList:[{" + IP + ",tscSetting:{width:40,height:30,gap:2},tagContent:"
                + "'<text left=\"10\" top=\"5\" size=\"24\" bold=\"1\">Hello</text><qr left=\"10\" top=\"40\" width=\"100\">abc</qr>'}]}");
        byte[] sent = net.toByteArray();
        String label = text(sent);
        int start = label.indexOf("BITMAP 10,10,");
        String[] head = label.substring(start + 13, label.indexOf(",0,", start)).split(",");
        int widthBytes = Integer.parseInt(head[0]), height = Integer.parseInt(head[1]);
        int rows = label.indexOf(",0,", start) + 3;
        boolean textDrawn = false;
        for (int i = rows + widthBytes * 5; i < rows + widthBytes * 35; i++)
            textDrawn |= sent[i] != (byte) 0xff;
        assertTrue(textDrawn);
        assertEquals("abc", readQR(sent, rows, widthBytes, height, false));
        assertTrue(label.endsWith("\r\nPRINT 1,1\r\n\u0010\u0004\u0001"));
    }

    @Test
    public void sendEscCommandToPrinterNeedsDecCmd() throws Exception {
        assertEquals("ret: {\"result\":\"ok\"}", call("sendEscCommandToPrinter", "{" + IP + ",decCmd:[27,64,10]}"));
        assertHex("1b400a" + STATUS_QUERY, net.toByteArray());
        assertTrue(call("sendEscCommandToPrinter", "{" + IP + "}").startsWith("err: "));
    }
}
