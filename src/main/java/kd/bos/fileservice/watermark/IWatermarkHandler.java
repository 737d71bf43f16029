package kd.bos.fileservice.watermark;

import com.lowagie.text.DocumentException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes origin with a watermark to outputStream, in one of four layouts.
 */
public interface IWatermarkHandler {

    void watermarkTxt(OutputStream outputStream, InputStream origin, WatermarkParameter watermark) throws IOException, DocumentException;

    void watermarkImg(OutputStream outputStream, InputStream origin, WatermarkParameter watermark) throws IOException, DocumentException;

    void watermarkUpImgUnderTxt(OutputStream outputStream, InputStream origin, WatermarkParameter watermark) throws IOException, DocumentException;

    void watermarkLeftImgRightTxt(OutputStream outputStream, InputStream origin, WatermarkParameter watermark) throws IOException, DocumentException;

    /**
     * Each of "\r\n", "\n" and "\r" ends a line.
     */
    default String[] splitNewline(String text) {
        return text.split("\r\n|\n|\r");
    }
}
