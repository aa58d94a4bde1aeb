/*
 * Tests write2Device through a Flaky printer that counts connects and fails on demand, the bytes
 * the Printer_IP library calls send to the net buffer, and AlivePrinterManager. The expectations
 * are these. A connect that keeps failing is tried five times, but a failed write is not retried.
 * HeaderCmd goes out with the first job only. A kept printer that nothing references is collected.
 * Kept printers hold their stream open across jobs until disconnectAllPrinters.
 */
package com.bririvo.Modules.posPrinter.EscPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import com.bririvo.Modules.posPrinter.EscPos.Util.AlivePrinterManager;
import com.bririvo.Modules.posPrinter.EscPos.Util.CommandBuilder;
import com.bririvo.Modules.posPrinter.StandInTest;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;

import printers.StandInPrinters;

/** write2Device's retries, the printers' library calls and AlivePrinterManager. */
public class Printer_BaseTest extends StandInTest {
    /** A printer whose connect or write fails on demand. */
    static class Flaky extends Printer_Base {
        /**
         * Counts openOutputStream calls, the measure of connect attempts.
         */
        int connects;
        boolean connectFails, writeFails;
        ByteArrayOutputStream sent = new ByteArrayOutputStream();

        Flaky() {
            super("flaky", false, true);
        }

        @Override
        public void openOutputStream() throws Exception {
            connects++;
            if (connectFails)
                throw new Exception("down");
            // OutputStream is the field the base class writes to; sent survives reconnects, so
            // successive jobs pile up in it.
            OutputStream = writeFails ? new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    throw new IOException("broken");
                }
            } : sent;
        }

        @Override
        public void openInputStream() {
        }

        @Override
        public void disConnect() {
            // Clearing the stream makes the next job connect again.
            OutputStream = null;
        }
    }

    @Test
    public void write2DeviceRetriesOnlyAFailedConnect() throws Exception {
        Flaky printer = new Flaky();
        printer.connectFails = true;
        try {
            printer.sendEscCommand(new byte[]{1});
            fail();
        } catch (Exception e) {
            // The message is a fixed prefix followed by the cause's own message.
            assertEquals("打印出错，down", e.getMessage());
        }
        assertEquals(5, printer.connects);

        printer = new Flaky();
        printer.writeFails = true;
        try {
            printer.sendEscCommand(new byte[]{1});
            fail();
        } catch (Exception e) {
            assertEquals("打印出错，broken", e.getMessage());
        }
        // A write that fails after a good connect ends the job after one connect.
        assertEquals(1, printer.connects);
    }

    @Test
    public void headerCmdGoesWithTheNextJobOnly() throws Exception {
        Flaky printer = new Flaky();
        printer.HeaderCmd = new byte[]{9};
        printer.sendEscCommand(new byte[]{1});
        printer.sendEscCommand(new byte[]{2});
        // The header byte 09 comes before the first job only, so it is used up once sent.
        assertHex("090102", printer.sent.toByteArray());
    }

    @Test
    public void aKeptLabelPrinterIsCheckedWithAReference() {
        Printer_IP printer = new Printer_IP("127.0.0.1", false, true);
        // An ESC/POS printer is checked with ESC a 0, a label printer with a TSPL REFERENCE line.
        assertHex("1b6100", printer.getCheckActiveCommand());
        printer.IsTSCPrinter = true;
        assertEquals("REFERENCE 0,0\r\n", text(printer.getCheckActiveCommand()));
    }

    @Test
    public void aDiscardedKeptPrinterIsNotHeldByItsKeepAliveThread() throws Exception {
        WeakReference<Printer_IP> printer = new WeakReference<>(new Printer_IP("127.0.0.5", true, true));
        // Up to 100 collections, 10 ms apart; the reference clears only if nothing, the keep-alive
        // thread included, holds the printer strongly.
        for (int i = 0; i < 100 && printer.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(printer.get());
    }

    @Test
    public void libraryCallsPrintQRCodesImagesAndKickTheDrawer() throws Exception {
        Printer_IP printer = new Printer_IP("127.0.0.1", false, true);
        printer.printQRCode("abc", 100, 100);
        byte[] sent = net.toByteArray();
        // A 100-dot code takes (100 + 7) / 8 = 13 bytes a row; the job ends with two line feeds
        // and the DLE EOT 1 status query.
        assertEquals("abc", readQR(sent, 8, 13, 100, true));
        assertTrue(hex(sent).endsWith("0a0a100401"));

        net.reset();
        printer.printImage(png());
        assertHex("1d763000 0200 0200 ff00 00ff 0a0a 100401", net.toByteArray());
        Bitmap wide = Bitmap.createBitmap(600, 1, Bitmap.Config.ARGB_8888);
        // A 600-dot row is scaled to 576 dots, 72 (0x48) bytes, on 80 mm paper and to 384 dots, 48
        // (0x30) bytes, on 58 mm; its height 1 * 576 / 600 rounds to 0 and is raised to 1.
        assertHex("1d763000 4800 0100", Arrays.copyOf(CommandBuilder.getImageBytes(wide, false), 8));
        assertHex("1d763000 3000 0100", Arrays.copyOf(CommandBuilder.getImageBytes(wide, true), 8));

        net.reset();
        printer.openCashBox();
        assertHex("1b70003cff 100401", net.toByteArray());
    }

    @Test
    public void alivePrinterManagerRoutesByAddressAndKeepsAlivePrinters() throws Exception {
        // The test expects routing by address form. A u: address goes to USB, a colon-separated
        // hardware address to Bluetooth, and a dotted address to IP. Anything else gives an error
        // naming the address.
        assertTrue(AlivePrinterManager.createPrinter("u:1:Printer", null, false, true) instanceof Printer_Usb);
        assertTrue(AlivePrinterManager.createPrinter("66:00:00:00:00:09", "", false, true) instanceof Printer_Bluetooth);
        assertTrue(AlivePrinterManager.createPrinter("127.0.0.9", "", false, true) instanceof Printer_IP);
        try {
            AlivePrinterManager.createPrinter("nowhere", "", false, true);
            fail();
        } catch (Exception e) {
            assertEquals("打印机地址错误:nowhere", e.getMessage());
        }

        print("{printerAddr:'" + StandInPrinters.BONDED + "',keepAlive:true,content:'a'}");
        print("{printerAddr:'" + StandInPrinters.BONDED + "',keepAlive:true,content:'b'}");
        Printer_Base kept = AlivePrinterManager.createPrinter(StandInPrinters.BONDED, "", false, true);
        assertTrue(kept.OutputStream != null);
        // Both jobs reach the bonded printer in order, each followed by two line feeds, and the
        // kept printer's stream is still open.
        assertHex(RESET + "61 0a 0a0a" + RESET + "62 0a 0a0a", StandInPrinters.received.get(StandInPrinters.BONDED).toByteArray());
        AlivePrinterManager.disconnectAllPrinters();
        assertNull(kept.OutputStream);
        // After disconnectAllPrinters the stream is cleared, and the same address gets a new
        // printer object.
        assertNotSame(kept, AlivePrinterManager.createPrinter(StandInPrinters.BONDED, "", false, true));
    }
}
