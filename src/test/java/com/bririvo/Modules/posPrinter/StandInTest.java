package com.bririvo.Modules.posPrinter;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import example.PosPrinterExample;
import printers.NetPrinter;
import printers.StandInPrinters;

/**
 * Runs tests under Robolectric with the stand-in printers installed, Bluetooth on, and a
 * NetPrinter on 127.0.0.1:9100 whose bytes are kept in net.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInPrinters.Adapter.class, StandInPrinters.Printer.class, StandInPrinters.UsbPrinterConnection.class,
        StandInPrinters.UsbPermissionDialog.class})
public abstract class StandInTest {
    /** The style reset at each root of the markup: left, normal size, bold off. */
    protected static final String RESET = "1b6100 1d2100 1b4500 ";
    protected static final ByteArrayOutputStream net = new ByteArrayOutputStream();
    protected static NetPrinter netPrinter;

    @Before
    public void installPrinters() throws Exception {
        StandInPrinters.install(true);
        net.reset();
        if (netPrinter == null) {
            netPrinter = new NetPrinter(net, false);
            Thread server = new Thread(netPrinter);
            server.setDaemon(true);
            server.start();
        }
        netPrinter.paperOut = false;
    }

    /** The callback of module.METHOD(params), as the example calls it. */
    protected static String call(String method, String params) throws Exception {
        return PosPrinterExample.call(method, params).answer;
    }

    /** The callback of print with one task. */
    protected static String print(String task) throws Exception {
        return call("print", "{taskList:[" + task + "]}");
    }

    protected static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes)
            s.append(String.format("%02x", b));
        return s.toString();
    }

    /** Compares bytes with their hex, spaces in it ignored. */
    protected static void assertHex(String expected, byte[] actual) {
        assertEquals(expected.replace(" ", ""), hex(actual));
    }

    protected static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    /** A 16 by 2 PNG in base64: the left half of row 0 and the right half of row 1 black. */
    protected static String png() {
        Bitmap image = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        for (int x = 0; x < 8; x++) {
            image.setPixel(x, 0, Color.BLACK);
            image.setPixel(x + 8, 1, Color.BLACK);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    /** Reads the QR code in raster rows, where a set bit is black when oneIsBlack. */
    protected static String readQR(byte[] data, int offset, int widthBytes, int height, boolean oneIsBlack) throws Exception {
        int width = widthBytes * 8;
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean set = ((data[offset + y * widthBytes + x / 8] >> (7 - x % 8)) & 1) == 1;
                pixels[y * width + x] = set == oneIsBlack ? 0xff000000 : 0xffffffff;
            }
        }
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)))).getText();
    }
}
