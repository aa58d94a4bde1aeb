package com.bririvo.Modules.posPrinter.EscPos.Util;

import android.graphics.Bitmap;

import com.bririvo.Modules.posPrinter.EscPos.Format.EscStringParser;
import com.bririvo.Modules.posPrinter.EscPos.Printer_Base;

import java.io.ByteArrayOutputStream;

/**
 * ESC/POS command bytes for receipt printers.
 */
public class CommandBuilder {
    /** ESC E n: bold on or off. */
    public static byte[] bold(boolean on) {
        return new byte[]{0x1b, 0x45, (byte) (on ? 1 : 0)};
    }

    /** ESC a n: 0 left, 1 centre, 2 right. */
    public static byte[] textAlign(int align) {
        return new byte[]{0x1b, 0x61, (byte) align};
    }

    /** GS ! n with width and height both times size, so 1 is the normal size. */
    public static byte[] fontSize(int size) {
        return new byte[]{0x1d, 0x21, (byte) (((size - 1) << 4) | (size - 1))};
    }

    /** GS ! n with the normal width and height n + 1 times, so 1 is double height. */
    public static byte[] fontSizeSetHeight(int height) {
        return new byte[]{0x1d, 0x21, (byte) height};
    }

    /** GS V 66 0: feeds to the cutter and cuts partially. */
    public static byte[] feedPaperCutPartial() {
        return new byte[]{0x1d, 0x56, 0x42, 0x00};
    }

    /** DLE EOT n: the printer answers status n with one byte. */
    public static byte[] getStatus(int n) {
        return new byte[]{0x10, 0x04, (byte) n};
    }

    /** ESC p 0 t1 t2: a kick on drawer pin 2, 120 ms on and 510 ms off. */
    public static byte[] openCashBox() {
        return new byte[]{0x1b, 0x70, 0x00, 0x3c, (byte) 0xff};
    }

    /**
     * GS v 0 raster image, 1 bit a dot, bit 7 first, 1 for black. An image wider than the head,
     * 384 dots on 58 mm paper and 576 on 80 mm, is scaled down to it.
     */
    public static byte[] getImageBytes(Bitmap bitmap, boolean is58) {
        int maxWidth = is58 ? 384 : 576;
        if (bitmap.getWidth() > maxWidth) {
            bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, Math.max(1, bitmap.getHeight() * maxWidth / bitmap.getWidth()), true);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int widthBytes = (width + 7) / 8;
        byte[] data = new byte[8 + widthBytes * height];
        byte[] head = {0x1d, 0x76, 0x30, 0x00, (byte) widthBytes, (byte) (widthBytes >> 8), (byte) height, (byte) (height >> 8)};
        System.arraycopy(head, 0, data, 0, head.length);
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                if (isBlack(row[x]))
                    data[8 + y * widthBytes + x / 8] |= (byte) (0x80 >> (x % 8));
            }
        }
        return data;
    }

    /** An opaque pixel darker than mid grey. */
    public static boolean isBlack(int argb) {
        int gray = (((argb >> 16) & 0xff) * 299 + ((argb >> 8) & 0xff) * 587 + (argb & 0xff) * 114) / 1000;
        return (argb >>> 24) >= 128 && gray < 128;
    }

    /** Parses the receipt markup for this printer and gives its bytes num times. */
    public static byte[] getPrintCmd(String content, int num, Printer_Base printer) {
        EscStringParser parser = new EscStringParser();
        parser.IgnoreBlank = printer.IgnoreBlank;
        parser.Parse(content, printer);
        byte[] once = parser.getBytes();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < num; i++) {
            out.write(once, 0, once.length);
        }
        return out.toByteArray();
    }
}
