package kd.bos.fileservice.watermark;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import kd.bos.fileservice.enums.ScreenResolution;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Draws the watermark on a transparent picture of the style's resolution and lays it over every
 * sheet from A1. The workbook is written back in the format it was read in, xls or xlsx.
 */
public class ExcelWatermarkHandler extends ImageWatermarkHandler {

  @Override
  void write(OutputStream outputStream, InputStream origin, Painter painter) throws IOException {
    ScreenResolution resolution = painter.watermark.getStyle().getResolution();
    BufferedImage canvas = new BufferedImage(resolution.getWidth(), resolution.getHeight(), BufferedImage.TYPE_INT_ARGB);
    painter.paint(canvas);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(canvas, "png", png);

    try (Workbook workbook = WorkbookFactory.create(origin)) {
      int pictureIndex = workbook.addPicture(png.toByteArray(), Workbook.PICTURE_TYPE_PNG);
      for (Sheet sheet : workbook) {
        // A new anchor starts at A1; resize() gives the picture its own size.
        sheet.createDrawingPatriarch()
            .createPicture(workbook.getCreationHelper().createClientAnchor(), pictureIndex)
            .resize();
      }
      workbook.write(outputStream);
    }
  }
}
