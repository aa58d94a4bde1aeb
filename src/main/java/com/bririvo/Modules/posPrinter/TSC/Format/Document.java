/*
 * Scans markup for '<' and hands each tag to a new Element, which parses it and returns where
 * scanning resumes; text outside tags is dropped, and a '<' as the last character starts nothing.
 */
package com.bririvo.Modules.posPrinter.TSC.Format;

import java.util.ArrayList;

public class Document {
    int _charIndex = 0;
    public ArrayList<Element> Elements = new ArrayList<Element>();

    public Document(String content) { parse(content); }

    private void parse(String content) {
        while (_charIndex < content.length()) {
            char ch = content.charAt(_charIndex++);
            if (ch == '<' && _charIndex < content.length()) {
                Element el = new Element(content, _charIndex);
                _charIndex = el.parse();
                Elements.add(el);
            }
        }
    }
}
