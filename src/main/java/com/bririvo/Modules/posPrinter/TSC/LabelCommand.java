/*
 * Appends TSPL commands to one byte vector in call order, so the printer gets them in the order
 * the add methods are called. The tests build a label as SIZE, GAP, DIRECTION, REFERENCE, SET TEAR
 * and CLS, then drawing commands, then PRINT. getCommand hands out the vector itself, which
 * LabelUtils.ByteTo_byte copies into an array. Only addBitmap mixes text and raw bytes: its
 * header, then the packed rows, then a bare line end.
 */
package com.bririvo.Modules.posPrinter.TSC;

import android.graphics.Bitmap;

import com.bririvo.Modules.posPrinter.EscPos.Util.CommandBuilder;

import java.nio.charset.Charset;
import java.util.Vector;

/**
 * Collects TSPL label commands, each line ending in CR LF, as bytes in GB18030. DIRECTION, MIRROR
 * and BITMAP_MODE are sent as their order, ROTATION as its order times 90 degrees.
 */
public class LabelCommand {
    public enum DIRECTION {
        FORWARD
    }

    public enum MIRROR {
        NORMAL
    }

    public enum BITMAP_MODE {
        OVERWRITE
    }

    public enum FONTTYPE {
        SIMPLIFIED_CHINESE("TSS24.BF2");
        final String value;

        FONTTYPE(String value) {
            this.value = value;
        }
    }

    public enum ROTATION {
        ROTATION_0
    }

    public enum EEC {
        LEVEL_L("L");
        final String value;

        EEC(String value) {
            this.value = value;
        }
    }

    static final Charset ENCODING = Charset.forName("GB18030");
    /**
     * Boxed bytes, one object per byte; every add method appends here.
     */
    Vector<Byte> command = new Vector<Byte>();

    void addBytes(byte[] bytes) {
        for (byte b : bytes) {
            command.add(b);
        }
    }

    void addLine(String line) {
        // GB18030 keeps ASCII as single bytes, so command words stay plain while Chinese text
        // becomes multibyte.
        addBytes((line + "\r\n").getBytes(ENCODING));
    }

    /** Label width and height in mm. */
    public void addSize(int width, int height) {
        addLine("SIZE " + width + " mm," + height + " mm");
    }

    /** Gap between labels in mm. */
    public void addGap(int gap) {
        addLine("GAP " + gap + " mm,0 mm");
    }

    public void addDirection(DIRECTION direction, MIRROR mirror) {
        addLine("DIRECTION " + direction.ordinal() + "," + mirror.ordinal());
    }

    public void addReference(int x, int y) {
        addLine("REFERENCE " + x + "," + y);
    }

    public void addTear(LabelUtils.ENABLE enable) {
        // The enum name is the text, giving SET TEAR ON.
        addLine("SET TEAR " + enable);
    }

    /** Clears the image buffer. */
    public void addCls() {
        addLine("CLS");
    }

    public void addText(int x, int y, FONTTYPE font, ROTATION rotation, String xScale, String yScale, String text) {
        // For example, (20, 20, SIMPLIFIED_CHINESE, ROTATION_0, "1", "1", "Name") gives TEXT
        // 20,20,"TSS24.BF2",0,1,1,"Name".
        addLine("TEXT " + x + "," + y + ",\"" + font.value + "\"," + rotation.ordinal() * 90 + "," + xScale + "," + yScale + ",\"" + text + "\"");
    }

    public void addQRCode(int x, int y, EEC level, int cellWidth, ROTATION rotation, String data) {
        addLine("QRCODE " + x + "," + y + "," + level.value + "," + cellWidth + ",A," + rotation.ordinal() * 90 + ",\"" + data + "\"");
    }

    /**
     * The bitmap scaled to width dots, one bit a dot, bit 7 first, where a 0 bit prints black.
     */
    public void addBitmap(int x, int y, BITMAP_MODE mode, int width, Bitmap bitmap) {
        if (bitmap.getWidth() != width) {
            // Scaling keeps the aspect ratio with at least one row: a 200 by 100 bitmap scaled to
            // width 100 gives 50 rows.
            bitmap = Bitmap.createScaledBitmap(bitmap, width, Math.max(1, bitmap.getHeight() * width / bitmap.getWidth()), true);
        }
        int height = bitmap.getHeight();
        // Rows round up to whole bytes: width 100 takes 13 bytes, with the last 4 bits as padding.
        int widthBytes = (width + 7) / 8;
        byte[] data = new byte[widthBytes * height];
        int[] row = new int[width];
        for (int r = 0; r < height; r++) {
            bitmap.getPixels(row, 0, width, 0, r, width, 1);
            for (int c = 0; c < widthBytes * 8; c++) {
                // Padding bits and non-black pixels are set to 1, the reverse of
                // CommandBuilder.getImageBytes; testing c >= width first keeps row[c] in range.
                if (c >= width || !CommandBuilder.isBlack(row[c]))
                    data[r * widthBytes + c / 8] |= (byte) (0x80 >> (c % 8));
            }
        }
        // The header ends in a comma with no line end; the data follows at once, and addLine("")
        // closes the command.
        addBytes(("BITMAP " + x + "," + y + "," + widthBytes + "," + height + "," + mode.ordinal() + ",").getBytes(ENCODING));
        addBytes(data);
        addLine("");
    }

    /** Prints sets labels, each copies times. */
    public void addPrint(int sets, int copies) {
        addLine("PRINT " + sets + "," + copies);
    }

    public Vector<Byte> getCommand() {
        return command;
    }
}
