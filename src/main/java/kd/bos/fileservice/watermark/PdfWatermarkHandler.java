/*
 * Stamps every page of a PDF with OpenPDF. The watermark picture, text lines and font are prepared
 * once per call. Then each page's over-content gets a grid of stamps, and each stamp is an
 * optional picture plus lines of text, rotated about one corner. The reader is closed whether or
 * not stamping succeeds.
 */
package kd.bos.fileservice.watermark;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfGState;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kd.bos.fileservice.enums.WatermarkType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.io.IOUtils;

/**
 * @Description: openPDF实现, the layouts and grid of PdfWatermarkHandler2 on each page's over-content
 **/
public class PdfWatermarkHandler implements IWatermarkHandler {
  private static final Log logger = LogFactory.getLog(PdfWatermarkHandler.class);

  //字体变量路径
  private static String fontPath = "/resources/SIMHEI.TTF";

  @Override
  public void watermarkTxt(OutputStream outputStream, InputStream origin, WatermarkParameter watermark) throws IOException, DocumentException {
    watermark(outputStream, origin, watermark, WatermarkType.TEXT);
  }

  @Override
  public void watermarkImg(OutputStream outputStream, InputStream origin, WatermarkParameter watermark) throws IOException, DocumentException {
    watermark(outputStream, origin, watermark, WatermarkType.IMG);
  }

  @Override
  public void watermarkUpImgUnderTxt(OutputStream outputStream, InputStream origin, WatermarkParameter watermark) throws IOException, DocumentException {
    watermark(outputStream, origin, watermark, WatermarkType.UP_IMG_UNDER_TEXT);
  }

  @Override
  public void watermarkLeftImgRightTxt(OutputStream outputStream, InputStream origin, WatermarkParameter watermark) throws IOException, DocumentException {
    watermark(outputStream, origin, watermark, WatermarkType.LEFT_IMG_RIGHT_TEXT);
  }

  private void watermark(OutputStream outputStream, InputStream origin, WatermarkParameter watermark, WatermarkType layout) throws IOException, DocumentException {
    long startTime = System.currentTimeMillis();
    Image image = null;
    if (layout != WatermarkType.TEXT) {
      // Uses ImageWatermarkHandler's 10 MB limit; past it, the PDF is copied unmarked.
      byte[] imgBytes = ImageWatermarkHandler.readImage(watermark);
      if (imgBytes == null) {
        IOUtils.copy(origin, outputStream);
        return;
      }
      image = Image.getInstance(imgBytes);
    }
    String[] texts = layout == WatermarkType.IMG ? null : splitNewline(watermark.getText());
    // Identity-H with the font embedded lets the text show any Unicode glyph the font holds; the
    // font is loaded again on each call.
    BaseFont font = BaseFont.createFont(fontPath, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
    WatermarkParameter.Style style = watermark.getStyle();

    //原pdf文件
    PdfReader reader = new PdfReader(origin);
    try {
      PdfStamper stamper = new PdfStamper(reader, outputStream);
      // PDF pages are numbered from 1 to getNumberOfPages inclusive.
      for (int i = 1; i <= reader.getNumberOfPages(); i++) {
        Rectangle pageSize = reader.getPageSize(i);
        // Over-content is drawn above the existing page content, so the page does not hide the
        // watermark.
        PdfContentByte over = stamper.getOverContent(i);
        // saveState and restoreState bracket the opacity and colour, so neither carries into later
        // drawing on the page.
        over.saveState();
        //透明度设置
        PdfGState graph = new PdfGState();
        graph.setFillOpacity(watermark.getAlpha());
        over.setGState(graph);
        over.setColorFill(watermark.getColor());
        // The origin here is the page's bottom-left corner with y pointing up, so the first row
        // sits on the bottom edge and a positive shift moves the second stamp up and right.
        for (int x = 0; x < pageSize.getWidth(); x = x + style.getFrameWidth()) {
          for (int y = 0; y < pageSize.getHeight(); y = y + style.getFrameHeight()) {
            stamp(over, watermark, layout, image, texts, font, x, y);
            stamp(over, watermark, layout, image, texts, font, x + (style.getX2() - style.getX1()), y + (style.getY2() - style.getY1()));
          }
        }
        over.restoreState();
      }
      // Closing the stamper writes the document, so a failing page leaves outputStream empty.
      stamper.close();
      // The time includes font loading and every page.
      logger.debug("cost: " + (System.currentTimeMillis() - startTime) + " ms");
    } finally {
      reader.close();
    }
  }

  /**
   * One watermark rotated about its bottom-left corner (x, y), with the text offsets of
   * PdfWatermarkHandler2.
   */
  private void stamp(PdfContentByte over, WatermarkParameter watermark, WatermarkType layout, Image image, String[] texts, BaseFont font, float x, float y) throws DocumentException {
    // cos and sin form one rotation about (x, y), used for both the picture and the text.
    double theta = Math.toRadians(watermark.getRotation());
    float cos = (float) Math.cos(theta);
    float sin = (float) Math.sin(theta);
    int size = watermark.getSize();
    float imageH = 0;
    float imageW = 0;
    if (image != null) {
      imageH = Math.min(image.getHeight(), 30);
      // Kept as a float, unlike the awt handler's rounded width: a 120 × 60 picture gives imageH
      // 30 and imageW 60.
      imageW = imageH / image.getHeight() * image.getWidth();
      // The picture's width vector is (imageW·cos, imageW·sin) and its height vector is
      // (−imageH·sin, imageH·cos); at rotation 0 this is an imageW × imageH box with its
      // bottom-left corner at (x, y).
      over.addImage(image, imageW * cos, imageW * sin, -imageH * sin, imageH * cos, x, y);
    }
    // The IMG layout passes null texts, so it ends after the picture.
    if (texts == null) {
      return;
    }
    over.beginText();
    over.setFontAndSize(font, size);
    // The moveText offsets below are in this rotated text space, so the text turns with the
    // picture.
    over.setTextMatrix(cos, sin, -sin, cos, x, y);
    if (layout == WatermarkType.UP_IMG_UNDER_TEXT) {
      // The first baseline drops one size below the stamp's corner, putting the text under the
      // picture.
      over.moveText(0, -size);
    } else if (layout == WatermarkType.LEFT_IMG_RIGHT_TEXT) {
      // With a 30-high picture and two lines of size 20, the text starts imageW to the right and
      // max(30, 40) / 2 = 20 up.
      over.moveText(imageW, Math.max(imageH, texts.length * size) / 2);
    }
    for (String text : texts) {
      over.showText(text);
      // Each following line moves one size down.
      over.moveText(0, -size);
    }
    over.endText();
  }
}
