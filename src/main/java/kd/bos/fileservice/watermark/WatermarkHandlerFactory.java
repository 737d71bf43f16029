/*
 * Maps a file extension to one of a fixed set of watermark handler instances created once when the
 * class loads. Text, image and PDF-like (PDF, Word, PowerPoint) extensions each lead to their
 * handler, and a version flag chooses between the two PDF implementations.
 */
package kd.bos.fileservice.watermark;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class WatermarkHandlerFactory {
  //文本水印类型文件后缀
  private static final String TXT_EXT = "txt";
  //图片水印类型文件后缀
  private static final String IMG_EXT = "bmp,gif,jpg,png,jpeg,dib,emf,jfif,jpe,rle,wmf,tif,pcx,tga,exif,fpx,svg,psd,cdr,pcd,dxf,ufo,eps,ai,raw,webp,avif";
  //pdf水印类型文件后缀
  private static final String PDF_EXT = "pdf";
  //word水印类型文件后缀
  private static final String WORD_EXT = "doc,docx";
  private static final String PPT_EXT = "ppt,pptx";

  public static final String VERSION_OPENPDF = "openPDF";
  public static final String VERSION_PDFBOX = "PDFBox";
  /**
   * Filled once in the static block. getHandler returns the same shared instance on every call.
   */
  private static final Map<String, IWatermarkHandler> map = new HashMap<>();

  static {
    map.put("txtWatermarkHandler", new TxtWatermarkHandler());
    map.put("pdfWatermarkHandler", new PdfWatermarkHandler());
    map.put("pdfWatermarkHandler2", new PdfWatermarkHandler2());
    map.put("imageWatermarkHandler", new ImageWatermarkHandler());
    map.put("gifImageWatermarkHandler", new GifImageWatermarkHandler());
    map.put("excelWatermarkHandler", new ExcelWatermarkHandler());
  }


  public static IWatermarkHandler getHandler(String ext) {
    return getHandler(ext, null);
  }

  public static IWatermarkHandler getHandler(String ext, String vFlag) {
    // ext must not be null. Lowercasing makes the match case-insensitive, but only whole list
    // entries match, so "JPG" matches and ".jpg" does not.
    String ext_ = ext.toLowerCase();
    if (Arrays.asList(TXT_EXT.split(",")).contains(ext_)) {
      return map.get("txtWatermarkHandler");
    } else if (Arrays.asList(IMG_EXT.split(",")).contains(ext_)) {
      // gif is also listed in IMG_EXT, so this check only works inside the image branch.
      if ("gif".equals(ext_)) {
        return map.get("gifImageWatermarkHandler");
      } else {
        return map.get("imageWatermarkHandler");
      }
    } else if (Arrays.asList(PDF_EXT.split(",")).contains(ext_) || Arrays.asList(WORD_EXT.split(",")).contains(ext_)
        || Arrays.asList(PPT_EXT.split(",")).contains(ext_)) {
      IWatermarkHandler handler = map.get("pdfWatermarkHandler");
      // Only the exact, case-sensitive "PDFBox" selects the PDFBox handler; null, "openPDF" or any
      // other value keeps the default. For example, "DOCX" with "PDFBox" returns
      // pdfWatermarkHandler2.
      if (vFlag != null && vFlag.equals(VERSION_PDFBOX)) {
        handler = map.get("pdfWatermarkHandler2");
      }
      return handler;
    }

    // Unknown extensions give null, including Excel ones, which are reached only through
    // getExcelHandler.
    return null;
  }

  public static IWatermarkHandler getExcelHandler() {
    return map.get("excelWatermarkHandler");
  }

}
