package com.bririvo.Modules.posPrinter.TSC;

import static org.junit.Assert.assertEquals;

import com.bririvo.Modules.posPrinter.StandInTest;

import org.junit.Test;

public class TscContentFormatTest extends StandInTest {
    static final String HEAD = "SIZE 40 mm,30 mm\r\nGAP 2 mm,0 mm\r\nDIRECTION 0,0\r\nREFERENCE 0,0\r\nSET TEAR ON\r\nCLS\r\n";
    /** png() as BITMAP rows, where a 0 bit prints black. */
    static final String ROWS = "\u0000\u00ff\u00ff\u0000\r\n";

    @Test
    public void formatTag2SendsTextAndImagesAndSkipsUnknownElements() {
        byte[] label = TscContentFormat.FormatTag2(40, 30, 2,
                "<text left=\"100\" top=\"5\" size=\"2\">Hi</text><box>x</box><img left=\"3\" top=\"4\">" + png() + "</img>");
        assertEquals(HEAD + "TEXT 50,5,\"TSS24.BF2\",0,2,2,\"Hi\"\r\nBITMAP 3,4,2,2,0," + ROWS + "PRINT 1,1\r\n", text(label));
    }

    @Test
    public void formatStacksLinesTextAndQRBy30AndImagesByTheirHeight() {
        byte[] label = TscContentFormat.Format(40, 30, 2,
                "<B>A</B><br>B<cut><BASE64>" + png() + "</BASE64><CUT><QR>q</QR><BR>C");
        assertEquals(HEAD + "TEXT 20,20,\"TSS24.BF2\",0,1,1,\"A\"\r\nTEXT 20,50,\"TSS24.BF2\",0,1,1,\"B\"\r\n"
                + "BITMAP 10,80,2,2,0," + ROWS + "QRCODE 20,92,L,5,A,0,\"q\"\r\n"
                + "TEXT 20,122,\"TSS24.BF2\",0,1,1,\"C\"\r\nPRINT 1,1\r\n", text(label));
    }
}
