/*
 * Reads a GIF frame by frame, draws the watermark over each one through the shared Painter, and
 * writes the frames back as one sequence that starts from the input's stream metadata. The reader
 * and writer are disposed even when a frame fails.
 */
package kd.bos.fileservice.watermark;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.Node;

/**
 * Marks every frame of a GIF. Each frame keeps its metadata but its colour table, so the delays and
 * the looping stay.
 */
public class GifImageWatermarkHandler extends ImageWatermarkHandler {

  @Override
  void write(OutputStream outputStream, InputStream origin, Painter painter) throws IOException {
    ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
    ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
    try (ImageInputStream in = ImageIO.createImageInputStream(origin);
         ImageOutputStream out = ImageIO.createImageOutputStream(outputStream)) {
      reader.setInput(in);
      writer.setOutput(out);
      // The sequence must be prepared before any writeToSequence call and ended after the last
      // one.
      writer.prepareWriteSequence(reader.getStreamMetadata());
      for (int i = 0; i < reader.getNumImages(true); i++) {
        BufferedImage frame = painter.over(reader.read(i));
        // The default metadata for the marked frame's type is the base that the old frame's values
        // are merged into.
        IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(frame), null);
        // The old frame's metadata is taken in the writer's native format, so mergeTree can carry
        // over its delay and disposal fields.
        IIOMetadataNode tree = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree(metadata.getNativeMetadataFormatName());
        // Without the old colour table the writer builds one that holds the watermark's colours.
        Node colorTable = tree.getElementsByTagName("LocalColorTable").item(0);
        if (colorTable != null) {
          tree.removeChild(colorTable);
        }
        metadata.mergeTree(metadata.getNativeMetadataFormatName(), tree);
        // The frame is written with no thumbnails and no write parameters.
        writer.writeToSequence(new IIOImage(frame, null, metadata), null);
      }
      writer.endWriteSequence();
    } finally {
      reader.dispose();
      writer.dispose();
    }
  }
}
