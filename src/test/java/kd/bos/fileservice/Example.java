/*
 * Command-line driver for trying the path checks and the watermark handlers by hand. main sets the
 * thread's request context and data-centre list from system properties. It then either runs the
 * upload, download and delete checks on one path and prints the recycle-bin path, or picks a
 * handler by the input file's extension and writes a marked copy.
 */
package kd.bos.fileservice;

import com.lowagie.text.DocumentException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.context.DataCenters;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.fileservice.enums.WatermarkType;
import kd.bos.fileservice.permission.FilePermissionManager;
import kd.bos.fileservice.recycle.RecycleBin;
import kd.bos.fileservice.watermark.IWatermarkHandler;
import kd.bos.fileservice.watermark.WatermarkHandlerFactory;
import kd.bos.fileservice.watermark.WatermarkParameter;

/**
 * Plays the SDK's caller: the request context, the data centres and a FileService over a local
 * folder come from -Dtenant, -Daccount, -Ddatacenters (tenant/account,...) and -Droot.
 * <pre>
 * path &lt;path&gt;
 * watermark &lt;in&gt; &lt;out&gt; &lt;type&gt; &lt;text&gt; [image] [PDFBox]
 * </pre>
 */
public class Example {

    public static void main(String[] args) throws Exception {
        RequestContext.set(new RequestContext(System.getProperty("tenant", "t1"), System.getProperty("account", "a1")));
        // Each comma-separated entry is split on "/" into a tenant and account pair: "t1/a1,t2/a2"
        // gives two pairs.
        DataCenters.set(Arrays.stream(System.getProperty("datacenters", "t1/a1").split(","))
                .map(pair -> pair.split("/")).collect(Collectors.toList()));
        if ("path".equals(args[0])) {
            path(args[1]);
        } else {
            watermark(args);
        }
    }

    private static void path(String path) {
        Path root = Path.of(System.getProperty("root", "."));
        // Leading slashes are stripped first, because resolving an absolute path would ignore root
        // and look outside the folder.
        FileService fileService = p -> Files.exists(root.resolve(p.replaceFirst("^/+", "")));
        print("upload", () -> FilePermissionManager.checkUploadPath(path));
        print("download", () -> FilePermissionManager.checkDownloadPath(path, fileService));
        print("delete", () -> FilePermissionManager.checkDeletePath(path, fileService));
        System.out.println("recycle bin: " + RecycleBin.getCurrentDateRecyclePath());
    }

    private static void print(String check, Supplier<String> result) {
        try {
            // Only a KDException counts as a refusal; any other exception ends the program.
            System.out.println(check + ": " + result.get());
        } catch (KDException e) {
            System.out.println(check + " refused: " + e.getMessage());
        }
    }

    private static void watermark(String[] args) throws IOException, DocumentException {
        // The text after the last dot, lowercased; a name without a dot is used whole.
        String ext = args[1].substring(args[1].lastIndexOf('.') + 1).toLowerCase();
        boolean pdfBox = WatermarkHandlerFactory.VERSION_PDFBOX.equals(args[args.length - 1]);
        // Excel files go to their own handler; every other extension is looked up, with the PDFBox
        // version only when the last argument asks for it.
        IWatermarkHandler handler = ext.equals("xls") || ext.equals("xlsx") ? WatermarkHandlerFactory.getExcelHandler()
                : WatermarkHandlerFactory.getHandler(ext, pdfBox ? WatermarkHandlerFactory.VERSION_PDFBOX : null);
        if (handler == null) {
            System.out.println("no watermark handler for ." + ext);
            return;
        }
        // valueOf throws IllegalArgumentException for a name that is no WatermarkType constant.
        WatermarkType type = WatermarkType.valueOf(args[3]);
        // Maven drops an empty argument, so a missing text is the empty one.
        int given = pdfBox ? args.length - 1 : args.length;
        // given leaves out a trailing version argument: "watermark in.pdf out.pdf TEXT hi
        // <version>" has 6 arguments but given is 5, so there is text and no image.
        InputStream image = given > 5 ? new FileInputStream(args[5]) : null;
        WatermarkParameter parameter = new WatermarkParameter.Builder(type.ordinal(), given > 4 ? args[4] : "", image).build();
        if (!parameter.valid()) {
            System.out.println("watermark not valid: " + parameter);
            return;
        }
        // Both streams are closed after apply, even when it throws.
        try (InputStream origin = new FileInputStream(args[1]); OutputStream out = new FileOutputStream(args[2])) {
            apply(handler, type, out, origin, parameter);
        }
        System.out.println(handler.getClass().getSimpleName() + " wrote " + args[2]);
    }

    /**
     * Calls the handler's method for the type.
     */
    public static void apply(IWatermarkHandler handler, WatermarkType type, OutputStream out, InputStream origin,
                             WatermarkParameter parameter) throws IOException, DocumentException {
        switch (type) {
            case TEXT -> handler.watermarkTxt(out, origin, parameter);
            case IMG -> handler.watermarkImg(out, origin, parameter);
            case LEFT_IMG_RIGHT_TEXT -> handler.watermarkLeftImgRightTxt(out, origin, parameter);
            case UP_IMG_UNDER_TEXT -> handler.watermarkUpImgUnderTxt(out, origin, parameter);
            // NO_WATER has no handler method, so it ends here.
            default -> throw new IllegalArgumentException("no watermark for " + type);
        }
    }
}
