/*
 * Tree node for tag markup that is turned into ESC/POS bytes. Parse consumes a shared StringBuffer
 * from the front, building child tag nodes recursively and EscTextNode leaves for text. getBytes
 * then walks the tree and writes commands and content into a ByteArrayOutput. Each letter of a tag
 * name selects a formatting command from a shared table, and before every text or image child the
 * commands of all ancestors are replayed from the root down. BR and CUT close themselves, while QR
 * and BASE64 wrap a single text child that is rendered as an image.
 */
package com.bririvo.Modules.posPrinter.EscPos.Format;

import com.bririvo.Modules.posPrinter.EscPos.Printer_Base;
import com.bririvo.Modules.posPrinter.EscPos.Util.CommandBuilder;

import java.util.ArrayList;
import java.util.Hashtable;

public class EscNode {
    public String NodeName;
    /**
     * Shared by all nodes and filled once, under the class lock, by the first constructor call.
     * Keys are single upper-case letters, so lookup is case-sensitive and lower-case tag names
     * emit no commands.
     */
    static Hashtable<String,byte[]> Commands;
    public ArrayList<EscNode> Children;
    public EscNode Parent;
    public boolean IgnoreBlank; //是否忽略空白
    EscNode(EscNode Node,Printer_Base p){
        NodeName="";
        Children=new ArrayList<EscNode>();
        mPrinter=p;
        Parent=Node;
        synchronized (EscNode.class) {
            if(Commands==null) {
                Commands = new Hashtable<String, byte[]>();
                Commands.put("B", CommandBuilder.bold(true));//是否使用粗体
                Commands.put("C", CommandBuilder.textAlign(1));//文本居中
                Commands.put("R", CommandBuilder.textAlign(2));//文本置右
                Commands.put("A", CommandBuilder.fontSize(2));
                Commands.put("L", CommandBuilder.fontSizeSetHeight(1));
                Commands.put("T", CommandBuilder.fontSize(4));
            }
        }
    }
    public Printer_Base mPrinter;
    void getTagBytes(ByteArrayOutput stream){
        // Special tags write no formatting; returning here keeps their letters from being looked
        // up, for example the C and T in CUT or the R in QR.
        if(NodeName.equalsIgnoreCase("br")||NodeName.equalsIgnoreCase("CUT")||NodeName.equalsIgnoreCase("QR"))return;
        // Only the root resets alignment, size and bold, so replaying the chain from the root
        // starts from defaults before the ancestors' letters are applied.
        if(Parent==null){
            stream.write(CommandBuilder.textAlign(0));
            stream.write(CommandBuilder.fontSize(1));//恢复初始全部属性
            stream.write(CommandBuilder.bold(false));
        }
        // 标签名中每个字母对应一个命令
        for(int j=0;j<NodeName.length();j++){
            // One-character key: for a tag named BC this writes the bold command, then the
            // centre-alignment command. Letters without an entry are skipped.
            String command=NodeName.substring(j, j+1);
            byte[]ret=Commands.get(command);
            if(ret!=null) stream.write(ret);
        }
    }
    public void getBytes(ByteArrayOutput stream){
        if(NodeName.equalsIgnoreCase("br")){
            stream.write('\n'); //换行
        }else if(NodeName.equalsIgnoreCase("CUT")){//切纸
            // Puts the cut after a line feed so any text still on the current line comes first; an
            // empty stream already counts as ending in LF.
            if(!stream.LastIsLF)stream.write('\n');
            stream.write(CommandBuilder.feedPaperCutPartial());
        }else if(NodeName.equalsIgnoreCase("QR")||NodeName.equalsIgnoreCase("BASE64")){//QR代码或BASE64图片
            // Only the first child is rendered; an empty QR or BASE64 tag writes nothing.
            if(Children.size()>0) {
                if(!stream.LastIsLF)stream.write('\n');
                EscNode Node=Children.get(0);
                Node.getBytes(stream);
            }
        }else{ //普通节点
            for(EscNode Node : Children){
                // For <C><B>x</B>y</C>, writing x replays root C (reset, centre) and then B
                // (bold), while writing y replays only C, whose reset clears the bold. Non-leaf
                // children just recurse and replay for their own leaves.
                if((Node instanceof EscTextNode) || Node.NodeName.equalsIgnoreCase("QR")||Node.NodeName.equalsIgnoreCase("BASE64")){
                    //开始执行所有从根到当前节点的命令
                    ArrayList<EscNode> ParseQueue=new ArrayList<EscNode>();
                    EscNode nn=this;
                    while(nn!=null){
                        ParseQueue.add(0,nn);
                        nn=nn.Parent;
                    }
                    for(EscNode ancestor:ParseQueue){
                        // Passes the flag to ancestors as well, though getTagBytes does not read
                        // it.
                        ancestor.IgnoreBlank=IgnoreBlank;
                        ancestor.getTagBytes(stream);
                    }
                }
                // Pushes the root's IgnoreBlank down so every EscTextNode sees the value set on
                // EscStringParser.
                Node.IgnoreBlank=IgnoreBlank;
                Node.getBytes(stream);
            }
        }
    }
    /**
     * Consumes characters from the front of the shared buffer until this node's end tag or the end
     * of the buffer, so the caller resumes right after what this node used.
     */
    public void Parse(StringBuffer html){//从text头开始处理
        while(html.length()>0){
            char c=html.charAt(0);
            if(c=='<'){
                //判断是否为end标签; a lone '<' at the end is dropped like one
                if(html.length()==1||html.charAt(1)=='/'){
                    // Removes the "</", then the loop deletes through the next '>'. The name
                    // inside the end tag is never compared, so any end tag closes the current
                    // node.
                    html.delete(0, 2);
                    while(c!='>'&&html.length()>0) { //向下一个>,复位当前节点,
                        c=html.charAt(0);
                        html.deleteCharAt(0);
                    }
                    return; //当前是end标签
                }else{
                // The first tag a fresh node meets names the node itself; any later tag, or a tag
                // that follows text, opens a child.
                if(NodeName.length()==0 && Children.size()==0) {//本节点没命名,是个头节点,新增到本节点用于计算
                    html.deleteCharAt(0);//忽略标签<>
                    c=html.charAt(0);
                    // Stops one character before the end of the buffer so charAt stays in range;
                    // the following deleteCharAt removes the '>'.
                    while (c != '>'&&html.length()>1) {
                        NodeName += c;// 写入内容
                        html.deleteCharAt(0);
                        c=html.charAt(0);
                    }
                    html.deleteCharAt(0);//忽略结束标签
                    // BR and CUT have no closing tag, so the node ends right after its opening tag
                    // with no children.
                    if (NodeName.equalsIgnoreCase("BR")){
                        return;//<BR>标签直接结束,不需要闭合
                    }else if (NodeName.equalsIgnoreCase("CUT")){
                        return;
                    }
                } else { //有名子节点,本标签为子节点,调用增加子节点功能, 下一个parse开始另外节点
                    // The child shares this printer, reads its own opening tag through the branch
                    // above, and returns once its end tag is consumed.
                    EscNode tNode = new EscNode(this,mPrinter);
                    Children.add(tNode);
                    tNode.Parse(html);//使用子节点递归处理标签
                }
            }
            }else{ //是内容,下一节点
                // Text runs up to the next '<' and becomes a leaf; this loop then meets that '<'
                // again.
                EscTextNode tNode = new EscTextNode(this,mPrinter);
                Children.add(tNode);
                tNode.Parse(html);
            }
        }
    }
}
