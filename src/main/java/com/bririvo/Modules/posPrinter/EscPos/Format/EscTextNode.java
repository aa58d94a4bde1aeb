/*
 * Leaf holding the text between tags. Parse copies characters up to the next '<'. getBytes renders
 * the text as a QR image under a QR parent, as a decoded Base64 image under a BASE64 parent, and
 * otherwise as bytes in the printer's encoding.
 */
package com.bririvo.Modules.posPrinter.EscPos.Format;

import android.graphics.Bitmap;

import com.bririvo.Modules.posPrinter.EscPos.Printer_Base;
import com.bririvo.Modules.posPrinter.EscPos.Util.CommandBuilder;
import com.bririvo.Modules.posPrinter.Helper;

import java.io.UnsupportedEncodingException;

public class EscTextNode extends EscNode {
    public String Text;// 内容
    EscTextNode(EscNode Node, Printer_Base p) {
        super(Node, p);
        Text = "";
    }
    @Override
    public void getBytes(ByteArrayOutput stream) {
        if (Parent.NodeName.equalsIgnoreCase("QR")) {
            // Default width and height for createQRImage. A prefix such as (200)abc sets 200 and
            // leaves abc as the content. An invalid number still strips the prefix and keeps 350.
            // Without a ')' nothing is stripped.
            int qrSize=350;
            // 可选前缀"(尺寸)"指定二维码大小
            if(Text.startsWith("(")){
                try{
                    String SubStr=Text.substring(0,Text.indexOf(")")+1);
                    Text=Text.substring(SubStr.length());
                    qrSize=Integer.parseInt(SubStr.substring(1, SubStr.length()-1));
                }catch(Exception e){}
            }
            Bitmap pic = Helper.createQRImage(Text, qrSize, qrSize, null);
            stream.write(CommandBuilder.getImageBytes(pic,mPrinter.mAddr.equals("00:11:22:33:44:55")));
            // Releases the bitmap once its bytes are in the stream.
            pic.recycle();
        }else if(Parent.NodeName.equalsIgnoreCase("BASE64")){
            //解析base64
            Bitmap pic =Helper.string2Bitmap(Text);
            stream.write(CommandBuilder.getImageBytes(pic,mPrinter.mAddr.equals("00:11:22:33:44:55")));
            pic.recycle();
        } else {
            // 普通文本输出
            if(IgnoreBlank && Text.trim().length()==0)return;
            if (Text.length() > 0) {
                try {
                    stream.write(Text.getBytes(mPrinter.PrinterEncoding));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void Parse(StringBuffer html) {
        while (html.length() > 0) {
            char c = html.charAt(0);
            // Leaves the '<' in the buffer for the parent's Parse to handle.
            if (c == '<') {
                // 是标签,结束
                return;
            }
            Text += c;// 写入内容
            html.deleteCharAt(0);
        }
    }
}
