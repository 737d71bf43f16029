/*
 * Marks plain text by writing the watermark text ahead of the file's bytes. Every layout with text
 * gives the same result, and the image-only layout leaves the file as it is.
 */
package kd.bos.fileservice.watermark;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * A text file carries no picture: the watermark text's lines come first, then the original bytes.
 */
public class TxtWatermarkHandler implements IWatermarkHandler {

  @Override
  public void watermarkTxt(OutputStream outputStream, InputStream origin, WatermarkParameter watermark) throws IOException {
    // Each line is ended with "\n" and encoded as UTF-8, whatever the original used: "a\r\nb" is
    // written as "a\nb\n" before the original bytes.
    for (String line : splitNewline(watermark.getText())) {
      outputStream.write((line + "\n").getBytes(StandardCharsets.UTF_8));
    }
    IOUtils.copy(origin, outputStream);
  }

  /**
   * The original is written unchanged.
   */
  @Override
  public void watermarkImg(OutputStream outputStream, InputStream origin, WatermarkParameter watermark) throws IOException {
    IOUtils.copy(origin, outputStream);
  }

  @Override
  public void watermarkUpImgUnderTxt(OutputStream outputStream, InputStream origin, WatermarkParameter watermark) throws IOException {
    // A text file cannot hold a picture, so only the text part of the layout is kept.
    watermarkTxt(outputStream, origin, watermark);
  }

  @Override
  public void watermarkLeftImgRightTxt(OutputStream outputStream, InputStream origin, WatermarkParameter watermark) throws IOException {
    watermarkTxt(outputStream, origin, watermark);
  }
}
