/*
 * Turns label markup into printer command bytes built with LabelCommand. Every entry point opens
 * with the same setup calls (size, gap, direction, reference, tear, clear) and ends with
 * addPrint(1, 1) and LabelUtils.ByteTo_byte. FormatTag parses tags with Document, lays out text,
 * images and QR codes as views on a white RelativeLayout, and sends that layout as one bitmap
 * captured by viewSaveToImage. FormatTag2 sends text and images as separate commands, and Format
 * reads a simpler markup of segments stacked down the label. The view path needs
 * PosPrinterModule.staticContext to be set.
 */
package com.bririvo.Modules.posPrinter.TSC;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bririvo.Modules.posPrinter.Helper;
import com.bririvo.Modules.posPrinter.PosPrinterModule;
import com.bririvo.Modules.posPrinter.TSC.Format.Document;
import com.bririvo.Modules.posPrinter.TSC.Format.Element;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TscContentFormat {
    /**
     * UNSPECIFIED specs let the view take the size its content wants, and layout gives it that
     * size at the origin before the drawing cache is built; the returned bitmap is the view's own
     * cache.
     */
    public static Bitmap convertViewToBitmap(View view) {
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthMeasureSpec, heightMeasureSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        return view.getDrawingCache();
    }

    /**
     * The cache must be enabled before convertViewToBitmap builds it; the white cache background
     * keeps empty areas white instead of transparent.
     */
    public static Bitmap viewSaveToImage (View view) {
        view.setDrawingCacheEnabled(true);
        view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        view.setDrawingCacheBackgroundColor(Color.WHITE);

        // 把一个View转换成图片
        return convertViewToBitmap(view);
    }

    public static byte[] FormatTag(int width, int height, int gap, String content) {
        Document doc = new Document(content);

        LabelCommand tsc = new LabelCommand();
        // 设置标签尺寸，按照实际尺寸设置
        tsc.addSize(width, height);
        // 设置标签间隙，按照实际尺寸设置，如果为无间隙纸则设置为0
        tsc.addGap(gap);
        // 设置打印方向
        tsc.addDirection(LabelCommand.DIRECTION.FORWARD, LabelCommand.MIRROR.NORMAL);

        tsc.addReference(0, 0);
        // 撕纸模式开启
        tsc.addTear(LabelUtils.ENABLE.ON);
        // 清除打印缓冲区
        tsc.addCls();

        // The layout area is 7.5 pixels per unit: width 40 and height 30 give 300 by 225.
        int labelWidth = (int) (7.5 * width);
        int labelHeight = (int) (7.5 * height);

        RelativeLayout el = new RelativeLayout
                (PosPrinterModule.staticContext);

        el.setBackgroundColor(Color.WHITE);
        el.setLayoutParams
                (new ViewGroup.LayoutParams(labelWidth, labelHeight));

        // Tags other than text, img and qr are skipped. Numbers in text and qr attributes go
        // through parseInt, so a non-integer left, top, size or width throws out of the method.
        for (Element e : doc.Elements) {
            if (e.Name.equals("text")) {
                String size = e.getAttr("size");
                if (size == null) {
                    size = "20";
                }

                String left = e.getAttr("left");
                if (left == null) {
                    left = "0";
                }

                String top = e.getAttr("top");
                if (top == null) {
                    top = "0";
                }

                String center = e.getAttr("center");

                String degrees = e.getAttr("rotate");
                if (degrees == null) {
                    degrees = "0";
                }

                String weight = e.getAttr("bold");

                TextView textView = new TextView
                        (PosPrinterModule.staticContext);
                RelativeLayout.LayoutParams lp;
                // A center of "true" or "1" stretches the view to the full label width and centres
                // the text in it; left still shifts it right.
                if (center != null &&
                        (center.equals("true") || center.equals("1"))) {
                    lp = new RelativeLayout.LayoutParams(labelWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    textView.setGravity(Gravity.CENTER);
                } else {
                    lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                }

                lp.setMargins(Integer.parseInt(left),Integer.parseInt(top),0,0);

                textView.setLayoutParams(lp);
                textView.setTextColor(Color.BLACK);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Integer.parseInt(size));

                if (weight != null &&
                        (weight.equals("true") || weight.equals("1"))) {
                    textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                }

                // Rotation is set only when rotate is not the literal "0", and it turns the view
                // about its centre.
                if (!degrees.equals("0")) {
                    textView.setRotation(Float.parseFloat(degrees));
                }

                textView.setText(e.Text);

                el.addView(textView);
            } else if (e.Name.equals("img")) {
                String left = e.getAttr("left");
                if (left == null) {
                    left = "0";
                }

                String top = e.getAttr("top");
                if (top == null) {
                    top = "0";
                }

                String degrees = e.getAttr("rotate");
                if (degrees == null) {
                    degrees = "0";
                }

                // Exceptions are swallowed here, so an image that fails to decode is left out
                // while the rest of the label still prints.
                try {
                    Bitmap originalBitmap = Helper.string2Bitmap(e.Text);

                    // Only the grayscale copy is drawn, so the decoded original is recycled at
                    // once.
                    Bitmap bitmap = Helper.toGrayScale(originalBitmap);
                    originalBitmap.recycle();

                    ImageView imgView = new ImageView
                            (PosPrinterModule.staticContext);
                    if (!degrees.equals("0")) {
                        imgView.setRotation(Float.parseFloat(degrees));
                    }

                    el.addView(imgView);

                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                    lp.setMargins(Integer.parseInt(left),Integer.parseInt(top),0,0);
                    imgView.setLayoutParams(lp);

                    imgView.setImageBitmap(bitmap);
                } catch (Exception ignored) {

                }
            } else if (e.Name.equals("qr")) {
                String left = e.getAttr("left");
                if (left == null) {
                    left = "0";
                }

                String top = e.getAttr("top");
                if (top == null) {
                    top = "0";
                }

                // width sets both sides of the square QR bitmap, 150 pixels by default; the body
                // text is what gets encoded.
                String w = e.getAttr("width");
                if (w == null) {
                    w = "150";
                }

                String degrees = e.getAttr("rotate");
                if (degrees == null) {
                    degrees = "0";
                }

                Bitmap bitmap = Helper.createQRImage(e.Text, Integer.parseInt(w), Integer.parseInt(w), null);

                ImageView imgView = new ImageView
                        (PosPrinterModule.staticContext);

                if (!degrees.equals("0")) {
                    imgView.setRotation(Float.parseFloat(degrees));
                }

                el.addView(imgView);

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                lp.setMargins(Integer.parseInt(left),Integer.parseInt(top),0,0);
                imgView.setLayoutParams(lp);

                imgView.setImageBitmap(bitmap);
            }
        }

        // The whole layout is sent as a single bitmap at printer position 10,10.
        Bitmap labelBitmap = viewSaveToImage(el);
        // 绘制图片
        tsc.addBitmap(10, 10, LabelCommand.BITMAP_MODE.OVERWRITE, labelBitmap.getWidth(), labelBitmap);

        // Comes only after addBitmap has taken the bitmap, because destroying the cache frees the
        // bitmap it returned.
        el.destroyDrawingCache();

        // 打印标签(要打印标签数，每张都要确认有没有完)
        tsc.addPrint(1, 1);
        return LabelUtils.ByteTo_byte(tsc.getCommand());
    }

    /**
     * Uses the printer's own text and bitmap commands instead of a rendered view; only text and
     * img tags count, and rotate, center and bold are not read.
     */
    public static byte[] FormatTag2(int width, int height, int gap, String content) {
        Document doc = new Document(content);

        LabelCommand tsc = new LabelCommand();
        // 设置标签尺寸，按照实际尺寸设置
        tsc.addSize(width, height);
        // 设置标签间隙，按照实际尺寸设置，如果为无间隙纸则设置为0
        tsc.addGap(gap);
        // 设置打印方向
        tsc.addDirection(LabelCommand.DIRECTION.FORWARD, LabelCommand.MIRROR.NORMAL);

        tsc.addReference(0, 0);
        // 撕纸模式开启
        tsc.addTear(LabelUtils.ENABLE.ON);
        // 清除打印缓冲区
        tsc.addCls();

        for (Element e : doc.Elements) {
            if (e.Name.equals("text")) {
                String size = e.getAttr("size");
                if (size == null) {
                    size = "1";
                }

                String left = e.getAttr("left");
                if (left == null) {
                    left = "0";
                }

                String top = e.getAttr("top");
                if (top == null) {
                    top = "0";
                }

                int iLeft = Integer.parseInt(left);
                int iTop = Integer.parseInt(top);

                // size, default "1", is passed unchanged as both multiplier strings; above 1 it
                // also divides left, so left 100 with size 2 becomes 50, while top stays as given.
                double s = Double.parseDouble(size);
                if (s > 1) {
                    iLeft = (int)(iLeft / s);
                }

                tsc.addText(iLeft, iTop, LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE,
                        LabelCommand.ROTATION.ROTATION_0, size, size, e.Text);
            } else if (e.Name.equals("img")) {
                String left = e.getAttr("left");
                if (left == null) {
                    left = "0";
                }

                String top = e.getAttr("top");
                if (top == null) {
                    top = "0";
                }

                int iLeft = Integer.parseInt(left);
                int iTop = Integer.parseInt(top);

                // Nothing here is wrapped in try, so a decode failure reaches the caller; the
                // bitmap is recycled straight after addBitmap.
                Bitmap bitmap = Helper.string2Bitmap(e.Text);
                // 绘制图片
                tsc.addBitmap(iLeft, iTop, LabelCommand.BITMAP_MODE.OVERWRITE, bitmap.getWidth(), bitmap);
                bitmap.recycle();
            }
        }

        // 打印标签(要打印标签数，每张都要确认有没有完)
        tsc.addPrint(1, 1);
        return LabelUtils.ByteTo_byte(tsc.getCommand());
    }

    /**
     * Segments are drawn top to bottom from 20,20: one holding <QR> becomes a QR code, one holding
     * <BASE64> an image, and anything else a line of text.
     */
    public static byte[] Format(int width, int height, int gap, String data) {
        LabelCommand tsc = new LabelCommand();
        // 设置标签尺寸，按照实际尺寸设置
        tsc.addSize(width, height);
        // 设置标签间隙，按照实际尺寸设置，如果为无间隙纸则设置为0
        tsc.addGap(gap);
        // 设置打印方向
        tsc.addDirection(LabelCommand.DIRECTION.FORWARD, LabelCommand.MIRROR.NORMAL);

        tsc.addReference(0, 0);
        // 撕纸模式开启
        tsc.addTear(LabelUtils.ENABLE.ON);
        // 清除打印缓冲区
        tsc.addCls();
        int left = 20;
        int top = 20;

        // Only these four spellings split; Pattern.split drops trailing empty segments but keeps
        // inner ones, which still add an empty text command and advance top by 30.
        Pattern p = Pattern.compile(("(\\<BR\\>)|(\\<br\\>)|(\\<cut\\>)|(\\<CUT\\>)"));
        String[] strarr = p.split(data);

        // Removes simple tags such as <QR>, </QR> or <BASE64>; a tag holding spaces, '=' or quotes
        // does not match and stays in the text.
        p = Pattern.compile("(\\<(\\w)+\\>)|(\\<\\/(\\w)+\\>)");

        for (int i = 0; i < strarr.length; i++) {
            int itemOffset = 30;
            boolean isQR = false;
            boolean isBase64 = false;
            String line = strarr[i];
            // QR is tested first, so a segment holding both tags becomes a QR code.
            if (line.contains("<QR>")) {
                isQR = true;
            }
            if (line.contains("<BASE64>")) {
                isBase64 = true;
            }

            Matcher m = p.matcher(line);
            line = m.replaceAll("");

            // The QR cell size follows label height: height 40 gives 40 / 30 * 5 = 6.67, truncated
            // to 6.
            if (isQR) {
                // 绘制二维码
                tsc.addQRCode(left, top, LabelCommand.EEC.LEVEL_L, (int)(((double)height)/30*5), LabelCommand.ROTATION.ROTATION_0, line);
            }
            else if (isBase64) {
                int labelWidth = (int)(7.5 * width);

                Bitmap originalBitmap = Helper.string2Bitmap(line);
                Bitmap bitmap;
                // Wider images are scaled to the label width keeping their ratio: width 40 allows
                // 300, so 600 by 200 becomes 300 by 100; the original is recycled only when a
                // scaled copy replaces it.
                if (originalBitmap.getWidth() > labelWidth) {
                    bitmap = Bitmap.createScaledBitmap(originalBitmap, labelWidth, (int)(originalBitmap.getHeight()*(double)(labelWidth)/originalBitmap.getWidth()), true);
                    originalBitmap.recycle();
                }
                else {
                    bitmap = originalBitmap;
                }

                // An image moves top down by its height plus 10 and is always drawn at x 10, not
                // at left; other segments move it by 30.
                itemOffset = 10 + bitmap.getHeight();

                // 绘制图片
                tsc.addBitmap(10, top, LabelCommand.BITMAP_MODE.OVERWRITE, bitmap.getWidth(), bitmap);
            }
            else {
                // 绘制简体中文
                tsc.addText(left, top, LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE,
                        LabelCommand.ROTATION.ROTATION_0, "1", "1", line);
            }

            top += itemOffset;
        }
        // 打印标签(要打印标签数，每张都要确认有没有完)
        tsc.addPrint(1, 1);
        return LabelUtils.ByteTo_byte(tsc.getCommand());
    }

}
