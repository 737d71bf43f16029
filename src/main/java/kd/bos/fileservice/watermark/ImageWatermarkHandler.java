/*
 * Marks raster images with java.awt. Each public method picks a layout and loads the watermark
 * image unless the layout is text only. It then hands a Painter to write, which decodes the first
 * frame, paints the grid on a copy and encodes it in the input's format. Subclasses override write
 * and reuse the Painter. The font is loaded once and shared by all calls.
 */
package kd.bos.fileservice.watermark;

import java.awt.AlphaComposite;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import kd.bos.fileservice.enums.WatermarkType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.io.IOUtils;

/**
 * java.awt实现: draws the watermark in the PDF handlers' grid and writes the format it read.
 * GifImageWatermarkHandler and ExcelWatermarkHandler draw through the same Painter.
 */
public class ImageWatermarkHandler implements IWatermarkHandler {
  private static final Log logger = LogFactory.getLog(ImageWatermarkHandler.class);

  //字体变量路径
  private static String fontPath = "/resources/SIMHEI.TTF";

  private static Font font;

  @Override
  public void watermarkTxt(OutputStream outputStream, InputStream origin, WatermarkParameter watermark) throws IOException {
    watermark(outputStream, origin, watermark, WatermarkType.TEXT);
  }

  @Override
  public void watermarkImg(OutputStream outputStream, InputStream origin, WatermarkParameter watermark) throws IOException {
    watermark(outputStream, origin, watermark, WatermarkType.IMG);
  }

  @Override
  public void watermarkUpImgUnderTxt(OutputStream outputStream, InputStream origin, WatermarkParameter watermark) throws IOException {
    watermark(outputStream, origin, watermark, WatermarkType.UP_IMG_UNDER_TEXT);
  }

  @Override
  public void watermarkLeftImgRightTxt(OutputStream outputStream, InputStream origin, WatermarkParameter watermark) throws IOException {
    watermark(outputStream, origin, watermark, WatermarkType.LEFT_IMG_RIGHT_TEXT);
  }

  private void watermark(OutputStream outputStream, InputStream origin, WatermarkParameter watermark, WatermarkType layout) throws IOException {
    BufferedImage image = null;
    if (layout != WatermarkType.TEXT) {
      // When the watermark image is too large, the output is a plain copy of origin and no error
      // is raised.
      byte[] imgBytes = readImage(watermark);
      if (imgBytes == null) {
        IOUtils.copy(origin, outputStream);
        return;
      }
      // Bytes that ImageIO cannot decode give a null image, and stamp then draws no picture.
      image = ImageIO.read(new ByteArrayInputStream(imgBytes));
    }
    // The IMG layout carries no text, so stamp draws only the picture; every other layout splits
    // its text into lines.
    String[] texts = layout == WatermarkType.IMG ? null : splitNewline(watermark.getText());
    write(outputStream, origin, new Painter(watermark, layout, image, texts, loadFont()));
  }

  /**
   * The watermark image's bytes, or null when they pass the 10 MB limit: then the caller writes
   * origin unmarked, as PdfWatermarkHandler2 does.
   */
  static byte[] readImage(WatermarkParameter watermark) throws IOException {
    // The whole stream is read first so that its length can be compared with the limit.
    byte[] imgBytes = IOUtils.toByteArray(watermark.getImage());
    //图片大小超过10M直接返回
    if (imgBytes.length > 10485760) {
      logger.warn("img size={}, greater than limit size[{}], do nothing", imgBytes.length, 10485760);
      return null;
    }
    return imgBytes;
  }

  /**
   * Writes origin with the painter's watermark in the format it was read in.
   */
  void write(OutputStream outputStream, InputStream origin, Painter painter) throws IOException {
    // The bytes are buffered so the same data can serve both the format probe and the read.
    byte[] bytes = IOUtils.toByteArray(origin);
    try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
      Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
      if (!readers.hasNext()) {
        logger.warn("image format not readable, written without watermark, size={}", bytes.length);
        outputStream.write(bytes);
        return;
      }
      ImageReader reader = readers.next();
      reader.setInput(in);
      // Only frame 0 is read, so a multi-frame image comes out as a single frame;
      // GifImageWatermarkHandler overrides write for GIF.
      ImageIO.write(painter.over(reader.read(0)), reader.getFormatName(), outputStream);
      reader.dispose();
    }
  }

  /**
   * Synchronized so that threads racing on the first call create the font once. A font file error
   * is wrapped in IOException to fit the callers' signatures.
   */
  private static synchronized Font loadFont() throws IOException {
    if (font == null) {
      try (InputStream in = ImageWatermarkHandler.class.getResourceAsStream(fontPath)) {
        font = Font.createFont(Font.TRUETYPE_FONT, in);
      } catch (FontFormatException e) {
        throw new IOException(e);
      }
    }
    return font;
  }

  /**
   * One call's watermark, drawn on any number of images.
   */
  static class Painter {
    final WatermarkParameter watermark;
    private final WatermarkType layout;
    private final BufferedImage image;
    private final String[] texts;
    private final Font font;

    Painter(WatermarkParameter watermark, WatermarkType layout, BufferedImage image, String[] texts, Font font) {
      this.watermark = watermark;
      this.layout = layout;
      this.image = image;
      this.texts = texts;
      // The shared base font is derived at the watermark size in points, so each Painter carries
      // its own sized copy.
      this.font = font.deriveFont((float) watermark.getSize());
    }

    /**
     * A copy of the image with the watermark, keeping alpha only where the image has it.
     */
    BufferedImage over(BufferedImage origin) {
      // Drawing into an int RGB or ARGB copy lets the watermark use any colour, even when the
      // source has an indexed palette.
      BufferedImage canvas = new BufferedImage(origin.getWidth(), origin.getHeight(),
          origin.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
      Graphics2D g = canvas.createGraphics();
      g.drawImage(origin, 0, 0, null);
      g.dispose();
      paint(canvas);
      return canvas;
    }

    /**
     * The grid of PdfWatermarkHandler2 with its origin at the bottom left, as on a PDF page.
     */
    void paint(BufferedImage canvas) {
      Graphics2D g = canvas.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, watermark.getAlpha()));
      g.setColor(watermark.getColor());
      g.setFont(font);
      WatermarkParameter.Style style = watermark.getStyle();
      int height = canvas.getHeight();
      // Cells step by frame width and height; each cell gets one stamp and a second one shifted by
      // (x2 − x1, y2 − y1).
      for (int x = 0; x < canvas.getWidth(); x = x + style.getFrameWidth()) {
        for (int y = 0; y < height; y = y + style.getFrameHeight()) {
          // y is measured up from the bottom edge: with height 1080, y = 0 stamps at 1080 and y =
          // 200 stamps at 880.
          stamp(g, x, height - y);
          stamp(g, x + (style.getX2() - style.getX1()), height - y - (style.getY2() - style.getY1()));
        }
      }
      g.dispose();
    }

    /**
     * One watermark rotated about its bottom-left corner (x, y); the text offsets are those of
     * PdfWatermarkHandler2 with the y axis pointing down.
     */
    private void stamp(Graphics2D g, int x, int y) {
      AffineTransform saved = g.getTransform();
      g.translate(x, y);
      // The angle is negated because this y axis points down, so a positive rotation turns
      // counter-clockwise, as it does in the PDF handlers.
      g.rotate(Math.toRadians(-watermark.getRotation()));
      int size = watermark.getSize();
      float textX = 0;
      float textY = 0;
      if (image != null) {
        // Picture height is capped at 30 pixels and the width is scaled to keep the ratio: a 120 ×
        // 60 picture gives imageH 30 and imageW round(30 / 60 × 120) = 60.
        int imageH = Math.min(image.getHeight(), 30);
        int imageW = Math.round((float) imageH / image.getHeight() * image.getWidth());
        // Drawn from −imageH so that the picture's bottom edge lies on the stamp's origin.
        g.drawImage(image, 0, -imageH, imageW, imageH, null);
        if (layout == WatermarkType.UP_IMG_UNDER_TEXT) {
          textY = size;
        } else if (layout == WatermarkType.LEFT_IMG_RIGHT_TEXT) {
          textX = imageW;
          // Text starts to the right of the picture and is raised by half the taller of picture
          // and text: a picture 30 high and two lines of size 20 give −max(30, 40) / 2 = −20.
          textY = -Math.max(imageH, texts.length * size) / 2f;
        }
      }
      if (texts != null) {
        for (String text : texts) {
          g.drawString(text, textX, textY);
          textY = textY + size;
        }
      }
      // Restoring the transform stops each stamp's translate and rotate from adding to the next
      // one.
      g.setTransform(saved);
    }
  }
}
