/*
 * Pixel sizes of a canvas. ExcelWatermarkHandler draws its watermark picture at the style's
 * resolution, so FULL_HD gives a 1920 × 1080 canvas.
 */
package kd.bos.fileservice.enums;

public enum ScreenResolution {
    FULL_HD(1920, 1080);

    private final int width;
    private final int height;

    ScreenResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
