/*
 * Parses one tag that starts just after a '<': its name, its name="value" attributes, then body
 * text up to the next '<', skipping past the '>' that follows. parse() drives the scan and calls
 * getName and getAttribute, which share and advance _charIndex; _attributeParsed turns true at the
 * header's '>' and switches parse to reading the body.
 */
package com.bririvo.Modules.posPrinter.TSC.Format;

import java.util.ArrayList;

public class Element {
    public String Name;
    public ArrayList<Attribute> Attributes = new ArrayList<Attribute>();
    public String Text = "";

    boolean _attributeParsed = false;
    int _charIndex;
    String _content;

    public Element(String content, int charIndex) {
        _charIndex = charIndex;
        _content = content;
    }

    /**
     * Returns the index just past the closing tag's '>', or the content length if the input runs
     * out first.
     */
    public int parse() {
        while (true) {
            if (_charIndex >= _content.length()) {
                break;
            }

            String ch = _content.substring(_charIndex, _charIndex + 1);
            if (ch.length() > 0) {
                if (!_attributeParsed) {
                    if (ch.equals(">")) {
                        _attributeParsed = true;
                        _charIndex++;
                        continue;
                    }

                    if (Name == null) {
                        getName();
                    } else if (ch.trim().length() == 0) {
                        // Whitespace before ">" starts no attribute.
                        _charIndex++;
                    } else {
                        getAttribute();
                    }
                } else {
                    _charIndex++;
                    // In the body the first '<' of any kind ends the element: the closing tag's
                    // name is not checked and nested tags are not parsed. Body text keeps its
                    // spaces, since ch here is not trimmed.
                    if (ch.equals("<")) {
                        while (_charIndex < _content.length()) {
                            ch = _content.substring(_charIndex, _charIndex + 1).trim();
                            _charIndex++;
                            if (ch.equals(">")) {
                                return _charIndex;
                            }
                        }
                    }

                    Text += ch;
                }
            } else
                _charIndex++;
        }

        return _charIndex;
    }

    /**
     * Returns the Value of the first attribute with this exact, case-sensitive name, or null if
     * none matches.
     */
    public String getAttr(String name) {
        for (Attribute a : Attributes) {
            if (a.Name.equals(name))
                return a.Value;
        }

        return null;
    }

    /**
     * Each character is trimmed, so spaces inside names and values vanish: size = "2 4" gives Name
     * size and Value 24. The name loop stops only at '=', not at '>'.
     */
    void getAttribute() {
        Attribute attr = new Attribute();
        Attributes.add(attr);

        attr.Name = _content.substring(_charIndex, _charIndex + 1).trim();
        _charIndex++;

        while (_charIndex < _content.length()) {
            String ch = _content.substring(_charIndex, _charIndex + 1).trim();
            _charIndex++;
            if (ch.equals("=")) {
                // 忽略所有空格
                while (_charIndex < _content.length()) {
                    // Anything up to and including the first double quote is skipped, not only
                    // spaces.
                    ch = _content.charAt(_charIndex) + "";
                    _charIndex++;
                    if (ch.equals("\"")) {
                        break;
                    }
                }

                attr.Value = "";

                // 读取直到下一个不转义的 "
                int prevEscape = 0;
                // A backslash makes the next character literal, so a backslash before a quote adds
                // the quote instead of ending the value.
                while (_charIndex < _content.length()) {
                    ch = _content.substring(_charIndex, _charIndex + 1).trim();
                    _charIndex++;

                    if (ch.equals("\\")) {
                        if (prevEscape == 0){
                            prevEscape = 1;
                            continue;
                        }
                    }

                    if (ch.equals("\"")) {
                        if (prevEscape == 0){
                            return;
                        }
                    }

                    attr.Value += ch;
                    prevEscape = 0;
                }
                return;
            }

            attr.Name += ch;
        }
    }

    void getName() {
        // 获取第一个字符
        Name = _content.substring(_charIndex, _charIndex + 1).trim();
        _charIndex++;

        while (_charIndex < _content.length()) {
            String ch = _content.substring(_charIndex, _charIndex + 1).trim();
            _charIndex++;

            if (ch.length() == 0)
                return;

            if (ch.equals(">")) {
                _attributeParsed = true;
                return;
            }

            Name += ch;
        }
    }
}
