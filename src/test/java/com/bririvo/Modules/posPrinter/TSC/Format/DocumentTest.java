/*
 * Checks that Document turns markup into a list of elements, each with a name, attributes read
 * through getAttr and inner text, while text outside the elements is skipped.
 */
package com.bririvo.Modules.posPrinter.TSC.Format;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DocumentTest {
    @Test
    public void parsesElementsWithQuotedEscapedAttributesAndSkipsOutsideText() {
        // In the name value, \" resolves to a quote and \\ to one backslash; spaces around = in
        // top are accepted.
        Document doc = new Document("x<text left=\"10\" top = \"5\" name=\"a \\\"b\\\" \\\\c\">Hi there</text> y <qr width=\"9\">d</qr><img>");
        assertEquals(3, doc.Elements.size());
        Element text = doc.Elements.get(0);
        assertEquals("text", text.Name);
        assertEquals("10", text.getAttr("left"));
        assertEquals("5", text.getAttr("top"));
        assertEquals("a\"b\"\\c", text.getAttr("name"));
        assertEquals(null, text.getAttr("size"));
        assertEquals("Hi there", text.Text);
        assertEquals("qr", doc.Elements.get(1).Name);
        assertEquals("d", doc.Elements.get(1).Text);
        assertEquals("img", doc.Elements.get(2).Name);
        // An img with no closing tag ends the input and gets empty text.
        assertEquals("", doc.Elements.get(2).Text);

        // A space before > must not spill into the attribute or the text.
        Element spaced = new Document("<text left=\"10\" >Hi</text>").Elements.get(0);
        assertEquals("10", spaced.getAttr("left"));
        assertEquals("Hi", spaced.Text);
    }
}
