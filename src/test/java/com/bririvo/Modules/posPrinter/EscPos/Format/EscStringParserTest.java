/*
 * Checks the bytes getPrintCmd gives for receipt markup on a Printer_IP, written as hex after the
 * inherited RESET. It covers tag nesting, blank skipping, line handling around CUT and BR, and QR
 * sizing.
 */
package com.bririvo.Modules.posPrinter.EscPos.Format;

import static org.junit.Assert.assertEquals;

import com.bririvo.Modules.posPrinter.EscPos.Printer_IP;
import com.bririvo.Modules.posPrinter.EscPos.Util.CommandBuilder;
import com.bririvo.Modules.posPrinter.StandInTest;

import org.junit.Test;

import java.util.Arrays;

/** The receipt markup as getPrintCmd parses it. */
public class EscStringParserTest extends StandInTest {
    static byte[] parse(String content, boolean ignoreBlank) {
        Printer_IP printer = new Printer_IP("127.0.0.1", false, true);
        printer.IgnoreBlank = ignoreBlank;
        return CommandBuilder.getPrintCmd(content, 1, printer);
    }

    @Test
    public void nestedTagsReplayTheirChainFromAResetRoot() {
        // Closing an inner tag resets and replays the outer chain, so y is still centred; with
        // ignoreBlank the blank inside B sends no byte.
        assertHex(RESET + "1b6101 1b4501 78" + RESET + "1b6101 79 0a", parse("<C><B>x</B>y</C>", false));
        assertHex(RESET + "1b6101 1b4501" + RESET + "1b6101 79 0a", parse("<C><B> </B>y</C>", true));
        assertHex(RESET + "1d2101 1d2133 78 0a", parse("<LT>x</LT>", false));
    }

    @Test
    public void cutStartsOnAFreshLineAndBreaksNeedNoEnd() {
        assertHex(RESET + "61 0a 1d564200" + RESET + "62 0a 1d564200 0a", parse("a<CUT>b<BR><CUT>", false));
    }

    @Test
    public void qrSizeComesFromItsPrefix() throws Exception {
        byte[] sized = parse("<QR>(120)hi</QR>", false);
        // The header reads 15 bytes a row and 120 rows, a 120-dot square from the (120) prefix.
        // Without a prefix, or with the unreadable (x), it is 44 bytes by 350 rows, and the prefix
        // never reaches the code's content.
        assertHex("1d763000 0f00 7800", Arrays.copyOf(sized, 8));
        assertEquals("hi", readQR(sized, 8, 15, 120, true));
        assertHex("1d763000 2c00 5e01", Arrays.copyOf(parse("<QR>hi</QR>", false), 8));
        byte[] malformed = parse("<QR>(x)hi</QR>", false);
        assertHex("1d763000 2c00 5e01", Arrays.copyOf(malformed, 8));
        assertEquals("hi", readQR(malformed, 8, 44, 350, true));
    }
}
