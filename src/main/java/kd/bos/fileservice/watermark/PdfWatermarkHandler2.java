/*
 * Stamps a tiled, semi-transparent watermark of text, an image, or an image with text on every
 * page of a PDF using PDFBox, and writes the result to the caller's stream. Each public method
 * loads the whole document and loads the font and/or image once. For each page it opens an
 * appended content stream through getPdPageContentStream and draws a grid of stamps sized by the
 * page's MediaBox and the parameter's Style. Each grid cell holds two stamps: one at the cell
 * origin and one shifted by (x2 - x1, y2 - y1). The image modes rotate the whole stream and use
 * computeX/computeY to bring each stamp back onto its grid point, while text-only mode rotates the
 * text matrix instead.
 */
package kd.bos.fileservice.watermark;

import com.lowagie.text.DocumentException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.util.Matrix;
import org.jetbrains.annotations.NotNull;

/**
 * @Description: pdfbox实现
 **/
public class PdfWatermarkHandler2 implements IWatermarkHandler {
  private static final Log logger = LogFactory.getLog(PdfWatermarkHandler.class);

  //字体变量路径
  private static String fontPath = "/resources/SIMHEI.TTF";

  /**
   * Text-only mode, with no size limit. showText ends, restores and closes each page's stream
   * itself, so this loop does not.
   */
  @Override
  public void watermarkTxt(OutputStream outputStream, InputStream origin, WatermarkParameter watermark) throws IOException, DocumentException {
    long startTime = System.currentTimeMillis();
    PDDocument document = null;
    try {
      //原pdf文件
      document = PDDocument.load(origin);

      // The font is read from the classpath and loaded into this document once, so every page
      // shares the same font resource.
      PDType0Font font = PDType0Font.load(document, PdfWatermarkHandler2.class.getResourceAsStream(fontPath));

      for (PDPage page : document.getPages()) {
        // The MediaBox size bounds the grid loops, so each page is tiled to its own dimensions.
        float pageH = page.getMediaBox().getHeight();
        float pageW = page.getMediaBox().getWidth();

        PDPageContentStream pageContent = getPdPageContentStream(watermark, document, page, font);

        //水印模型处理
        showText(watermark, pageContent, pageW, pageH);

      }
      // Saving happens once, after every page is stamped, so a failure on any page throws before
      // anything is written to outputStream.
      document.save(outputStream);
      logger.debug("cost: " + (System.currentTimeMillis() - startTime) + " ms");
    } finally {
      // document is still null if loading failed, so only a loaded document is closed.
      if (Objects.nonNull(document)) {
        document.close();
      }
    }
  }


  /**
   * Image-only mode. The image stream is read fully into memory before the size check, so an
   * oversized image is still read in full, while the PDF itself is never parsed in that case.
   */
  @Override
  public void watermarkImg(OutputStream outputStream, InputStream origin, WatermarkParameter watermark) throws IOException, DocumentException {
    long startTime = System.currentTimeMillis();
    //水印图片
    InputStream imgWaterMarkStream = watermark.getImage();
    // Reading consumes the parameter's image stream to its end.
    byte[] imgBytes = IOUtils.toByteArray(imgWaterMarkStream);
    PDDocument document = null;
    try {
      //图片大小超过10M直接返回
      if (imgBytes.length > 10485760) {
        // 10485760 bytes is 10 MiB. The unmarked PDF is written as it came.
        logger.warn("img size={}, greater than limit size[{}], do nothing", imgBytes.length, 10485760);
        IOUtils.copy(origin, outputStream);
        return;
      }

      //原pdf文件
      document = PDDocument.load(origin);

      // The image object is created once and reused for every page and every grid cell rather than
      // being created again for each.
      PDImageXObject image = PDImageXObject.createFromByteArray(document, imgBytes, "png");

      for (PDPage page : document.getPages()) {
        float pageH = page.getMediaBox().getHeight();
        float pageW = page.getMediaBox().getWidth();

        // A null font makes getPdPageContentStream skip the fill colour and font, which image-only
        // drawing does not need.
        PDPageContentStream pageContent = getPdPageContentStream(watermark, document, page, null);

        //显示图片
        showImage(watermark, pageContent, pageW, pageH, image);

      }
      document.save(outputStream);
      logger.debug("cost: " + (System.currentTimeMillis() - startTime) + " ms");
    } finally {
      // document is still null after the oversize early return, so nothing is closed on that path.
      if (Objects.nonNull(document)) {
        document.close();
      }
    }
  }


  /**
   * Image with text below it. Here the draw helper leaves the stream open, and the loop restores
   * the saved state and closes the stream itself.
   */
  @Override
  public void watermarkUpImgUnderTxt(OutputStream outputStream, InputStream origin, WatermarkParameter watermark) throws IOException, DocumentException {
    long startTime = System.currentTimeMillis();
    InputStream in = watermark.getImage();
    byte[] imgBytes = IOUtils.toByteArray(in);
    PDDocument document = null;
    try {
      //图片大小超过10M直接返回
      if (imgBytes.length > 10485760) {
        logger.warn("img size={}, greater than limit size[{}], do nothing", imgBytes.length, 10485760);
        IOUtils.copy(origin, outputStream);
        return;
      }

      //原pdf文件
      document = PDDocument.load(origin);

      //字体
      PDType0Font font = PDType0Font.load(document, PdfWatermarkHandler2.class.getResourceAsStream(fontPath));

      //pdf水印图片
      PDImageXObject image = PDImageXObject.createFromByteArray(document, imgBytes, "png");
      for (PDPage page : document.getPages()) {
        float pageH = page.getMediaBox().getHeight();
        float pageW = page.getMediaBox().getWidth();

        PDPageContentStream pageContent = getPdPageContentStream(watermark, document, page, font);

        showUpImgUnderTxt(watermark, pageContent, pageW, pageH, image);

        // Pops the state pushed by getPdPageContentStream, undoing the alpha, colour, font and
        // rotation before the stream is closed.
        pageContent.restoreGraphicsState();
        pageContent.close();
      }
      document.save(outputStream);
      logger.debug("cost: " + (System.currentTimeMillis() - startTime) + " ms");
    } finally {
      if (Objects.nonNull(document)) {
        document.close();
      }
    }
  }


  /**
   * Image with text to its right. It follows the same flow and 10 MiB limit as
   * watermarkUpImgUnderTxt and differs only in the helper that places the text.
   */
  @Override
  public void watermarkLeftImgRightTxt(OutputStream outputStream, InputStream origin, WatermarkParameter watermark) throws IOException, DocumentException {
    long startTime = System.currentTimeMillis();
    InputStream in = watermark.getImage();
    byte[] imgBytes = IOUtils.toByteArray(in);
    PDDocument document = null;
    try {
      //图片大小超过10M直接返回
      if (imgBytes.length > 10485760) {
        logger.warn("img size={}, greater than limit size[{}], do nothing", imgBytes.length, 10485760);
        IOUtils.copy(origin, outputStream);
        return;
      }

      //原pdf文件
      document = PDDocument.load(origin);

      //字体
      PDType0Font font = PDType0Font.load(document, PdfWatermarkHandler2.class.getResourceAsStream(fontPath));

      //pdf水印图片
      PDImageXObject image = PDImageXObject.createFromByteArray(document, imgBytes, "png");

      for (PDPage page : document.getPages()) {
        float pageH = page.getMediaBox().getHeight();
        float pageW = page.getMediaBox().getWidth();

        PDPageContentStream pageContent = getPdPageContentStream(watermark, document, page, font);

        showLeftImgRightTxt(watermark, pageContent, pageW, pageH, image);

        pageContent.restoreGraphicsState();
        pageContent.close();
      }
      document.save(outputStream);
      logger.debug("cost: " + (System.currentTimeMillis() - startTime) + " ms");
    } finally {
      if (Objects.nonNull(document)) {
        document.close();
      }
    }
  }

  /**
   * 显示文字水印
   * @param watermark 水印
   * @param pageContent pdf文档
   * @param pageW 页宽
   * @param pageH 页高
   * @throws IOException io异常
   */
  private void showText(WatermarkParameter watermark, PDPageContentStream pageContent, float pageW, float pageH) throws IOException {
    //水印文字，如果字段中有换行符，也是拆成多行在一个文字块中
    String[] texts = splitNewline(watermark.getText());

    //水印文字旋转弧度
    double theta = Math.toRadians(watermark.getRotation());
    // The frame size sets the grid step. The two gap points matter only through their difference,
    // which is the shift of the second stamp in each cell.
    int frameWidth = watermark.getStyle().getFrameWidth();
    int frameHeight = watermark.getStyle().getFrameHeight();
    int X1 = watermark.getStyle().getX1();
    int Y1 = watermark.getStyle().getY1();
    int X2 = watermark.getStyle().getX2();
    int Y2 = watermark.getStyle().getY2();
    // All stamps share one text object. Each showTextNewLine call replaces the text matrix, so
    // stamps don't inherit each other's line offsets.
    pageContent.beginText();
    // The loops run while the start point is inside the page, so frameWidth and frameHeight must
    // be positive. A default 440x120 frame on a 595x842 page gives x = 0, 440 and y = 0, 120, ...,
    // 840: 16 cells and 32 stamps.
    for (int x = 0; x < pageW; x = x + frameWidth) {
      for (int y = 0; y < pageH; y = y + frameHeight) {
        showTextNewLine(pageContent, texts, theta, x, y, watermark.getSize());
        // The default Style gives an offset of (220 - 0, 90 - 30) = (220, 60): half a frame across
        // and half a frame up, which staggers the rows.
        showTextNewLine(pageContent, texts, theta, x + (X2 - X1), y + (Y2 - Y1), watermark.getSize());
      }
    }
    pageContent.endText();
    // Restores the state pushed in getPdPageContentStream and closes the stream, so callers must
    // not write to pageContent after this.
    pageContent.restoreGraphicsState();
    pageContent.close();
  }

  /**
   * 显示图片
   * @param watermark 水印
   * @param pageContent pdf文档
   * @param pageW 页宽
   * @param pageH 页高
   * @param image pdf图片
   * @throws IOException io异常
   */
  private void showImage(WatermarkParameter watermark, PDPageContentStream pageContent, float pageW, float pageH, PDImageXObject image) throws IOException {
    double theta = Math.toRadians(watermark.getRotation());
    double reverseTheta = Math.toRadians(-watermark.getRotation());
    int frameWidth = watermark.getStyle().getFrameWidth();
    int frameHeight = watermark.getStyle().getFrameHeight();
    int X1 = watermark.getStyle().getX1();
    int Y1 = watermark.getStyle().getY1();
    int X2 = watermark.getStyle().getX2();
    int Y2 = watermark.getStyle().getY2();
    // Height is capped at 30 units and the width is scaled to keep the aspect ratio. A 120x60
    // image draws at 60x30, and a 40x20 image at 40x20.
    float imageH = Math.min(image.getHeight(), 30);
    float imageW = imageH / image.getHeight() * image.getWidth();
    // Rotating the whole stream about the page origin turns each image by the watermark angle. The
    // point passed to drawImage is pre-rotated by -theta, so the stream rotation carries it back
    // onto its grid point. At 90 degrees, (100, 0) becomes (0, -100), which the rotation maps back
    // to (100, 0).
    pageContent.transform(Matrix.getRotateInstance(theta, 0f, 0f));
    for (int x = 0; x < pageW; x = x + frameWidth) {
      for (int y = 0; y < pageH; y = y + frameHeight) {
        pageContent.drawImage(image, computeX(reverseTheta, x, y), computeY(reverseTheta, x, y), imageW, imageH);
        pageContent.drawImage(image, computeX(reverseTheta, x + (X2 - X1), y + (Y2 - Y1)), computeY(reverseTheta, x + (X2 - X1), y + (Y2 - Y1)), imageW, imageH);
      }
    }
    // The restore also drops the rotation, and then the stream is closed.
    pageContent.restoreGraphicsState();
    pageContent.close();
  }


  /**
   * 显示图片在文字上面
   * @param watermark 水印
   * @param pageContent pdf文档
   * @param pageW 页宽
   * @param pageH 页高
   * @param image pdf图片
   * @throws IOException io异常
   */
  private void showUpImgUnderTxt(WatermarkParameter watermark, PDPageContentStream pageContent, float pageW, float pageH, PDImageXObject image) throws IOException {
    //水印文字
    String[] texts = splitNewline(watermark.getText());
    double theta = Math.toRadians(watermark.getRotation());
    double reverseTheta = Math.toRadians(-watermark.getRotation());
    int frameWidth = watermark.getStyle().getFrameWidth();
    int frameHeight = watermark.getStyle().getFrameHeight();
    int X1 = watermark.getStyle().getX1();
    int Y1 = watermark.getStyle().getY1();
    int X2 = watermark.getStyle().getX2();
    int Y2 = watermark.getStyle().getY2();
    //编写文字显示
    float imageH = Math.min(image.getHeight(), 30);
    float imageW = imageH / image.getHeight() * image.getWidth();
    // Only one line height is reserved under the image. With size 12 and an image at y = 100, the
    // baselines fall at 88, 76 and so on downward.
    int textH = watermark.getSize();
    // As in showImage, the stream is rotated once and positions are pre-rotated. The text below
    // therefore uses angle 0 and takes its tilt from the stream.
    pageContent.transform(Matrix.getRotateInstance(theta, 0f, 0f));
    for (int i = 0; i < pageW; i = i + frameWidth) {
      for (int j = 0; j < pageH; j = j + frameHeight) {
        //图片左下角x y坐标
        float x = computeX(reverseTheta, i, j);
        float y = computeY(reverseTheta, i, j);
        pageContent.drawImage(image, x, y, imageW, imageH);
        // Each stamp needs its own text object because PDFBox rejects drawImage inside a text
        // block.
        pageContent.beginText();
        showTextNewLine(pageContent, texts, 0, x, y - textH, watermark.getSize());
        pageContent.endText();

        //图片左下角x y坐标
        x = computeX(reverseTheta, i + (X2 - X1), j + (Y2 - Y1));
        y = computeY(reverseTheta, i + (X2 - X1), j + (Y2 - Y1));
        pageContent.drawImage(image, x, y, imageW, imageH);
        pageContent.beginText();
        showTextNewLine(pageContent, texts, 0, x, y - textH, watermark.getSize());
        pageContent.endText();
      }
    }
    // Rotates back by -theta. pageContent stays open on return for the caller to restore and
    // close.
    pageContent.transform(Matrix.getRotateInstance(reverseTheta, 0f, 0f));

  }

  /**
   * 显示图片在左边文字在右边
   * @param watermark 水印
   * @param pageContent pdf文档
   * @param pageW 页宽
   * @param pageH 页高
   * @param image pdf图片
   * @throws IOException io异常
   */
  private void showLeftImgRightTxt(WatermarkParameter watermark, PDPageContentStream pageContent, float pageW, float pageH, PDImageXObject image) throws IOException {
    //水印文字
    String[] texts = splitNewline(watermark.getText());
    double theta = Math.toRadians(watermark.getRotation());
    double reverseTheta = Math.toRadians(-watermark.getRotation());
    int frameWidth = watermark.getStyle().getFrameWidth();
    int frameHeight = watermark.getStyle().getFrameHeight();
    int X1 = watermark.getStyle().getX1();
    int Y1 = watermark.getStyle().getY1();
    int X2 = watermark.getStyle().getX2();
    int Y2 = watermark.getStyle().getY2();
    //编写文字显示
    float imageH = Math.min(image.getHeight(), 30);
    float imageW = imageH / image.getHeight() * image.getWidth();
    // Unlike the image-over-text mode, this uses the full text block height: lines times font
    // size.
    int textH = texts.length * watermark.getSize();

    pageContent.transform(Matrix.getRotateInstance(theta, 0f, 0f));
    for (int i = 0; i < pageW; i = i + frameWidth) {
      for (int j = 0; j < pageH; j = j + frameHeight) {
        float x = computeX(reverseTheta, i, j);
        float y = computeY(reverseTheta, i, j);
        pageContent.drawImage(image, x, y, imageW, imageH);
        pageContent.beginText();
        // Text starts at the image's right edge, with the first baseline halfway up the taller of
        // the image and the text block. Two lines at size 12 give textH 24, so next to a 30-high
        // image the baselines are at y + 15 and y + 3.
        showTextNewLine(pageContent, texts, 0, x + imageW, y + Math.max(imageH, textH) / 2, watermark.getSize());
        pageContent.endText();

        //图片左下角x y坐标
        x = computeX(reverseTheta, i + (X2 - X1), j + (Y2 - Y1));
        y = computeY(reverseTheta, i + (X2 - X1), j + (Y2 - Y1));
        pageContent.drawImage(image, x, y, imageW, imageH);
        pageContent.beginText();
        showTextNewLine(pageContent, texts, 0, x + imageW, y + Math.max(imageH, textH) / 2, watermark.getSize());
        pageContent.endText();
      }
    }

    // Undoes the rotation. The caller still restores the saved state and closes the stream.
    pageContent.transform(Matrix.getRotateInstance(reverseTheta, 0f, 0f));

  }


  /**
   * 通过旋转变换矩阵处理另起一行文字
   *
   * @param pageContent 原文档
   * @param texts       文字
   * @param theta       角度
   * @param x           坐标
   * @param y           坐标
   */
  private void showTextNewLine(PDPageContentStream pageContent, String[] texts, double theta, float x, float y, int fontSize) throws IOException {
    // Must be called between beginText and endText. setTextMatrix replaces the matrix rather than
    // adding to it, so each stamp starts fresh at (x, y) with the given angle. newLineAtOffset
    // then moves down one font size in that rotated text space, so the lines follow the stamp's
    // tilt.
    pageContent.setTextMatrix(Matrix.getRotateInstance(theta, x, y));
    for (String text : texts) {
      pageContent.showText(text);
      pageContent.newLineAtOffset(0, -fontSize);
    }
  }

  /**
   * Opens a compressed stream appended after the page's own content, with that content's graphics
   * state reset. The watermark is therefore drawn on top, in the default coordinate system. The
   * caller owns the stream and must restore the saved state and close it.
   */
  @NotNull
  private static PDPageContentStream getPdPageContentStream(WatermarkParameter watermark, PDDocument document, PDPage page, PDFont font) throws IOException {
    PDPageContentStream content = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true, true);
    // Balances the restoreGraphicsState that ends every page's stream.
    content.saveGraphicsState();

    //透明度设置
    PDExtendedGraphicsState graph = new PDExtendedGraphicsState();
    // Non-stroking alpha governs filled text and images, and it stays in force for everything
    // drawn later in this stream.
    graph.setNonStrokingAlphaConstant(watermark.getAlpha());
    graph.setAlphaSourceFlag(true);
    content.setGraphicsStateParameters(graph);

    //设置文字水印画笔颜色
    if (font != null) {
      // Colour components are 0 to 255 here. They are skipped with the font when font is null.
      content.setNonStrokingColor(watermark.getColor().getRed(), watermark.getColor().getGreen(), watermark.getColor().getBlue());
      content.setFont(font, watermark.getSize());
    }
    return content;
  }

  /**
   * x part of rotating (x, y) about the origin by theta. Called with -rotation, it gives the
   * pre-rotated point used under the rotated stream.
   */
  private float computeX(double theta, int x, int y) {
    return (float) (x * Math.cos(theta) - y * Math.sin(theta));
  }

  /**
   * y part of the same rotation, paired with computeX for one point.
   */
  private float computeY(double theta, int x, int y) {
    return (float) (x * Math.sin(theta) + y * Math.cos(theta));
  }

}
