/*
 * Copies a vector of boxed bytes, such as LabelCommand.getCommand's, into a byte array in the same
 * order.
 */
package com.bririvo.Modules.posPrinter.TSC;

import java.util.Vector;

public class LabelUtils {
    public enum ENABLE {
        ON
    }

    public static byte[] ByteTo_byte(Vector<Byte> vector) {
        byte[] bytes = new byte[vector.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = vector.get(i);
        }
        return bytes;
    }
}
