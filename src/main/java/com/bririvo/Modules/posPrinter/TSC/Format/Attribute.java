/*
 * One name and value pair read from a tag's opening part.
 */
package com.bririvo.Modules.posPrinter.TSC.Format;

public class Attribute {
    public String Name;
    public String Value;
}
