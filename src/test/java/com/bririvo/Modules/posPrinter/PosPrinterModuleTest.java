package com.bririvo.Modules.posPrinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.json.JSONObject;
import org.junit.Test;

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
    public void sendEscCommandToPrinterNeedsDecCmd() throws Exception {
        assertEquals("ret: {\"result\":\"ok\"}", call("sendEscCommandToPrinter", "{" + IP + ",decCmd:[27,64,10]}"));
        assertHex("1b400a" + STATUS_QUERY, net.toByteArray());
        assertTrue(call("sendEscCommandToPrinter", "{" + IP + "}").startsWith("err: "));
    }
}
