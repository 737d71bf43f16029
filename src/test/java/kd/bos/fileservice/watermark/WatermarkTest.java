/*
 * Tests the watermark handlers end to end: how the factory picks a handler by extension and engine
 * flag, which parameters count as valid for each layout, and what each handler writes for PDF,
 * PNG/JPEG, GIF, text and Excel input. Most tests run the same parameter, built in mark, through
 * each of the four drawing layouts. They then parse the output with PDFBox, ImageIO or POI to
 * check what was added and what was kept. The colour checks depend on the text being red and
 * mark.png being blue, so a near-red pixel shows drawn text and a near-blue pixel shows the drawn
 * image.
 */
package kd.bos.fileservice.watermark;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import kd.bos.fileservice.Example;
import kd.bos.fileservice.enums.WatermarkType;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Test;

public class WatermarkTest {

    /**
     * These four layouts each draw something; NO_WATER is left out because valid rejects it.
     */
    private static final WatermarkType[] LAYOUTS = {WatermarkType.TEXT, WatermarkType.IMG,
            WatermarkType.LEFT_IMG_RIGHT_TEXT, WatermarkType.UP_IMG_UNDER_TEXT};

    private static byte[] resource(String name) throws Exception {
        try (InputStream in = WatermarkTest.class.getResourceAsStream("/" + name)) {
            return IOUtils.toByteArray(in);
        }
    }

    /**
     * Red text "机密 Secret" of size 30 and the blue mark.png, fully opaque.
     */
    private static byte[] mark(IWatermarkHandler handler, WatermarkType layout, byte[] origin) throws Exception {
        // The layout's ordinal is passed as the type code, and the newline in the text means later
        // checks look for the second line too: in PDFs "机密Secretline2" once whitespace is
        // stripped, and in text files "机密 Secret\nline2\n".
        WatermarkParameter parameter = new WatermarkParameter.Builder(layout.ordinal(), "机密 Secret\nline2",
                new ByteArrayInputStream(resource("mark.png"))).setColor(Color.RED).setAlpha(1f).setSize(30).build();
        // The marked file is gathered in memory so each test can parse or compare the bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Example.apply(handler, layout, out, new ByteArrayInputStream(origin), parameter);
        return out.toByteArray();
    }

    @Test
    public void factoryChoosesTheHandlerByExtensionAndFlag() {
        // Extension matching ignores case, since "TXT" still gets the text handler.
        assertTrue(WatermarkHandlerFactory.getHandler("TXT") instanceof TxtWatermarkHandler);
        assertTrue(WatermarkHandlerFactory.getHandler("jpg") instanceof ImageWatermarkHandler);
        assertTrue(WatermarkHandlerFactory.getHandler("gif") instanceof GifImageWatermarkHandler);
        // pdf, docx and ppt all get a PDF handler, and the "PDFBox" flag switches to the second
        // one.
        for (String ext : new String[]{"pdf", "docx", "ppt"}) {
            assertTrue(WatermarkHandlerFactory.getHandler(ext) instanceof PdfWatermarkHandler);
            assertTrue(WatermarkHandlerFactory.getHandler(ext, "PDFBox") instanceof PdfWatermarkHandler2);
        }
        // Lowercase "pdfbox" keeps the first handler, so the flag comparison is case-sensitive.
        assertTrue(WatermarkHandlerFactory.getHandler("pdf", "pdfbox") instanceof PdfWatermarkHandler);
        // getHandler returns null for xlsx; Excel files go through getExcelHandler instead.
        assertNull(WatermarkHandlerFactory.getHandler("xlsx"));
        assertTrue(WatermarkHandlerFactory.getExcelHandler() instanceof ExcelWatermarkHandler);
    }

    @Test
    public void validNeedsWhatTheTypeDraws() {
        // A one-byte stream is enough, so valid checks only whether an image was given, not what
        // it holds.
        InputStream image = new ByteArrayInputStream(new byte[1]);
        assertFalse(new WatermarkParameter.Builder(WatermarkType.NO_WATER.ordinal(), "t", image).build().valid());
        // An empty text counts as missing, just like no text.
        assertFalse(new WatermarkParameter.Builder(WatermarkType.TEXT.ordinal(), "", image).build().valid());
        assertTrue(new WatermarkParameter.Builder(WatermarkType.TEXT.ordinal(), "t").build().valid());
        assertFalse(new WatermarkParameter.Builder(WatermarkType.IMG.ordinal(), "t").build().valid());
        assertTrue(new WatermarkParameter.Builder(WatermarkType.IMG.ordinal(), image).build().valid());
        // Both combined layouts need text and an image; one alone is rejected.
        assertFalse(new WatermarkParameter.Builder(WatermarkType.UP_IMG_UNDER_TEXT.ordinal(), image).build().valid());
        assertFalse(new WatermarkParameter.Builder(WatermarkType.LEFT_IMG_RIGHT_TEXT.ordinal(), "t").build().valid());
        assertTrue(new WatermarkParameter.Builder(WatermarkType.LEFT_IMG_RIGHT_TEXT.ordinal(), "t", image).build().valid());
    }

    /**
     * Counts the parsed content-stream tokens that are operators with the given name, such as q
     * (save graphics state) and Q (restore).
     */
    private static long operators(List<Object> tokens, String name) {
        return tokens.stream().filter(token -> token instanceof Operator && ((Operator) token).getName().equals(name)).count();
    }

    @Test
    public void pdfHandlersMarkEveryPageInEveryLayout() throws Exception {
        // A null flag selects the default PDF handler and VERSION_PDFBOX selects the second, so
        // both engines face the same checks.
        for (String flag : new String[]{null, WatermarkHandlerFactory.VERSION_PDFBOX}) {
            for (WatermarkType layout : LAYOUTS) {
                String name = flag + " " + layout;
                byte[] marked = mark(WatermarkHandlerFactory.getHandler("pdf", flag), layout, resource("two-pages.pdf"));
                try (PDDocument document = PDDocument.load(marked)) {
                    assertEquals(name, 2, document.getNumberOfPages());
                    // Whitespace is removed because extraction may split or space the two text
                    // lines differently; the text must be present in every layout except IMG.
                    String text = new PDFTextStripper().getText(document).replaceAll("\\s", "");
                    assertEquals(name, layout != WatermarkType.IMG, text.contains("机密Secretline2"));
                    for (PDPage page : document.getPages()) {
                        PDFStreamParser parser = new PDFStreamParser(page);
                        parser.parse();
                        // Every q on a page must have a matching Q, so the watermark's changes to
                        // the graphics state stay enclosed.
                        assertEquals(name, operators(parser.getTokens(), "q"), operators(parser.getTokens(), "Q"));
                        boolean hasImage = false;
                        // A page counts as image-marked if any of its XObjects is an image; every
                        // layout except TEXT must add one.
                        for (var xObject : page.getResources().getXObjectNames()) {
                            hasImage |= page.getResources().isImageXObject(xObject);
                        }
                        assertEquals(name, layout != WatermarkType.TEXT, hasImage);
                    }
                }
            }
        }
    }

    /**
     * Whether the image has a pixel of the colour: red for text, blue for mark.png.
     */
    private static boolean hasColour(BufferedImage image, Color colour) {
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                Color pixel = new Color(image.getRGB(x, y));
                // Sums the absolute RGB differences and counts a sum below 90 as a match, ignoring
                // alpha: (230,10,10) against red gives 25+10+10=45 and matches, while (200,20,20)
                // gives 95 and does not.
                if (Math.abs(pixel.getRed() - colour.getRed()) + Math.abs(pixel.getGreen() - colour.getGreen())
                        + Math.abs(pixel.getBlue() - colour.getBlue()) < 90) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String formatName(byte[] image) throws Exception {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(image))) {
            // Takes the format from the first reader ImageIO finds for the bytes; comparing input
            // and output this way checks that the format was kept.
            return ImageIO.getImageReaders(in).next().getFormatName();
        }
    }

    @Test
    public void imageHandlerMarksPngAndJpegInTheirOwnFormatAndSize() throws Exception {
        for (String name : new String[]{"white.png", "white.jpg"}) {
            byte[] origin = resource(name);
            for (WatermarkType layout : LAYOUTS) {
                // substring(6) drops "white." and leaves "png" or "jpg" as the extension.
                byte[] marked = mark(WatermarkHandlerFactory.getHandler(name.substring(6)), layout, origin);
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(marked));
                assertEquals(formatName(origin), formatName(marked));
                // The marked image must stay 300 by 200 pixels.
                assertEquals(300, image.getWidth());
                assertEquals(200, image.getHeight());
                // Red must appear exactly when the layout draws text, and blue exactly when it
                // draws the image.
                assertEquals(name + layout, layout != WatermarkType.IMG, hasColour(image, Color.RED));
                assertEquals(name + layout, layout != WatermarkType.TEXT, hasColour(image, Color.BLUE));
            }
        }
    }

    /**
     * Reads the delayTime attribute, in hundredths of a second, from the given frame's
     * GraphicControlExtension in the standard GIF image metadata tree.
     */
    private static String delay(ImageReader reader, int frame) throws Exception {
        IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(frame).getAsTree("javax_imageio_gif_image_1.0");
        return ((IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0)).getAttribute("delayTime");
    }

    @Test
    public void gifHandlerMarksEveryFrameAndKeepsDelaysAndLooping() throws Exception {
        for (WatermarkType layout : LAYOUTS) {
            byte[] marked = mark(WatermarkHandlerFactory.getHandler("gif"), layout, resource("three-frames.gif"));
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(marked)));
            // Passing true makes the reader scan the whole stream, so the frame count is exact.
            assertEquals(3, reader.getNumImages(true));
            for (int i = 0; i < 3; i++) {
                // Frame i must keep its delay of 10*(i+1): 10, 20 and 30.
                assertEquals(String.valueOf(10 * (i + 1)), delay(reader, i));
                // IMG is checked for blue and every other layout for red, so each frame must carry
                // the mark.
                assertTrue(layout + " frame " + i, hasColour(reader.read(i), layout == WatermarkType.IMG ? Color.BLUE : Color.RED));
            }
            IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_gif_image_1.0");
            // The NETSCAPE application extension on the first frame is the GIF looping block, so
            // finding it shows that looping was kept.
            assertEquals("NETSCAPE", ((IIOMetadataNode) root.getElementsByTagName("ApplicationExtension").item(0)).getAttribute("applicationID"));
        }
    }

    @Test
    public void imageOverTenMegabytesLeavesTheFileUnmarked() throws Exception {
        for (IWatermarkHandler handler : new IWatermarkHandler[]{WatermarkHandlerFactory.getHandler("pdf"),
                WatermarkHandlerFactory.getHandler("pdf", "PDFBox"), WatermarkHandlerFactory.getHandler("png")}) {
            WatermarkParameter parameter = new WatermarkParameter.Builder(WatermarkType.IMG.ordinal(),
                    new ByteArrayInputStream(new byte[10485761])).build();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            handler.watermarkImg(out, new ByteArrayInputStream(resource("two-pages.pdf")), parameter);
            // Each handler, including the PNG one fed a PDF, must write the input back byte for
            // byte.
            assertArrayEquals(resource("two-pages.pdf"), out.toByteArray());
        }
    }

    @Test
    public void unreadableImageIsWrittenUnchanged() throws Exception {
        // ImageIO cannot decode this SVG, so the handler must copy it unchanged.
        byte[] svg = "<svg xmlns=\"http://www.w3.org/2000/svg\"/>".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(svg, mark(WatermarkHandlerFactory.getHandler("svg"), WatermarkType.TEXT, svg));
    }

    @Test
    public void txtHandlerPutsTheTextLinesFirst() throws Exception {
        byte[] origin = "原文\r\nbody".getBytes(StandardCharsets.UTF_8);
        IWatermarkHandler handler = WatermarkHandlerFactory.getHandler("txt");
        for (WatermarkType layout : LAYOUTS) {
            // Each text line plus a newline goes before the original, whose CRLF must survive; IMG
            // adds nothing to a text file.
            String expected = (layout == WatermarkType.IMG ? "" : "机密 Secret\nline2\n") + "原文\r\nbody";
            assertEquals(expected, new String(mark(handler, layout, origin), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void excelHandlerLaysOnePictureOverEverySheet() throws Exception {
        for (String name : new String[]{"two-sheets.xlsx", "two-sheets.xls"}) {
            for (WatermarkType layout : LAYOUTS) {
                byte[] marked = mark(WatermarkHandlerFactory.getExcelHandler(), layout, resource(name));
                try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(marked))) {
                    // .xls must come back as an HSSF workbook and .xlsx as another kind, so the
                    // file format is kept.
                    assertEquals(name.endsWith("xls"), workbook.getClass().getSimpleName().startsWith("HSSF"));
                    assertEquals(2, workbook.getNumberOfSheets());
                    for (int i = 0; i < 2; i++) {
                        Sheet sheet = workbook.getSheetAt(i);
                        // Each sheet's original first cell must be untouched.
                        assertEquals("cell " + (i + 1), sheet.getRow(0).getCell(0).getStringCellValue());
                        int pictures = 0;
                        for (Object shape : sheet.getDrawingPatriarch()) {
                            pictures++;
                        }
                        // Exactly one shape per sheet, even for combined layouts, so text and
                        // image are drawn into a single picture.
                        assertEquals(name + layout, 1, pictures);
                    }
                    // Both sheets refer to one picture stored once in the workbook.
                    assertEquals(1, workbook.getAllPictures().size());
                }
            }
        }
    }
}
