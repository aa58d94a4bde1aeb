/*
 * Parses tag markup into a list of root EscNode trees, then serialises them in order into one
 * ESC/POS byte array.
 */
package com.bririvo.Modules.posPrinter.EscPos.Format;

import com.bririvo.Modules.posPrinter.EscPos.Printer_Base;

import java.util.ArrayList;

//解析HTML语法

public class EscStringParser {
    public boolean IgnoreBlank; //是否忽略空白
    ArrayList<EscNode> Children;
    public EscStringParser(){
        Children=new ArrayList<EscNode>();
    }
    public void Parse(String html, Printer_Base printer){
        StringBuffer TextBuffer=new StringBuffer(html);
        // Each root stops at its own end tag, so sibling tags such as <B>a</B><C>b</C> become
        // separate roots.
        while(TextBuffer.length()>0){
            //一次节点中返回一个内容,递归使用
            EscNode rootNode=new EscNode(null,printer);
           rootNode.Parse(TextBuffer);
            Children.add(rootNode);
        }
    }
    public byte[] getBytes() {
        ByteArrayOutput ms=new ByteArrayOutput();
        for(EscNode node:Children){
            node.IgnoreBlank=IgnoreBlank;
            node.getBytes(ms);
        }
        // Ends the output with a line feed unless it already has one; empty output stays empty.
        if(!ms.LastIsLF)ms.write('\n');
        return ms.toByteArray();
    }
}
