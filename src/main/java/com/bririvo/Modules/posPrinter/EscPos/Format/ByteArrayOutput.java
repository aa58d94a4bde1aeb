/*
 * Byte buffer that tracks whether the last byte written was a line feed, so callers add a newline
 * only when needed; the flag starts true, and writing an empty array leaves it unchanged.
 */
package com.bririvo.Modules.posPrinter.EscPos.Format;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

//自带判断最后一个是否为回车功能的数组输出
public class ByteArrayOutput extends ByteArrayOutputStream {
    public boolean LastIsLF = true;

    @Override
    public synchronized void write(int oneByte) {
        LastIsLF = oneByte == '\n';
        super.write(oneByte);
    }

    @Override
    public void write(byte[] b) {
        if (b.length > 0) {
            LastIsLF = b[b.length - 1] == '\n';
        }
        try {
            super.write(b);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
