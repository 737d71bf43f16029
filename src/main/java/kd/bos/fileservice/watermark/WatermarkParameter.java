/*
 * Holds the settings of one watermark: its type, text and/or image stream, opacity, angle, colour,
 * font size and tiling Style. Instances come only from Builder, whose build fills every unset
 * optional field with a default, so only type, text and image can still be null on a freshly built
 * parameter. valid decides, from the type and the content present, whether there is anything to
 * stamp.
 */
package kd.bos.fileservice.watermark;

import java.awt.Color;
import java.io.InputStream;
import java.util.Objects;

import kd.bos.fileservice.enums.ScreenResolution;
import kd.bos.fileservice.enums.WatermarkType;

/**
 * <p>
 * 水印参数
 * </p>
 **/
public class WatermarkParameter {

  //位置
  private String position;
  //透明度
  private Float alpha;
  //旋转角度，angle
  private Integer rotation;
  //水印类型 图片or文字
  private Integer type;
  //获取水印图片输入流
  private InputStream image;
  //水印文字
  private String text;
  //文字颜色
  private Color color;
  //字体大小
  private Integer size;
  // 是否压缩
  private Boolean compress;
  //水印风格，间隙，坐标等
  private Style style;
  //水印实现
  private String pdfImpl;



  /**
   * Copies every builder field as is. Defaults are applied by build before this runs.
   */
  private WatermarkParameter(WatermarkParameter.Builder builder) {
    position = builder.position;
    alpha = builder.alpha;
    rotation = builder.rotation;
    type = builder.type;
    image = builder.image;
    text = builder.text;
    color = builder.color;
    size = builder.size;
    compress = builder.compress;
    style = builder.style;
    pdfImpl = builder.pdfImpl;
  }


  /**
   * 水印风格
   *
   */
  public static class Style {
    //文字水印长
    private int frameWidth = 440;
    //文字水印高
    private int frameHeight = 120;
    //间隙的两个坐标
    private int x1 = 0;
    /**
     * The default gap points give an offset of (220, 60) between the two stamps of a 440x120 cell.
     */
    private int y1 = 30;
    private int x2 = 220;
    private int y2 = 90;
    //分辨率
    private ScreenResolution resolution = ScreenResolution.FULL_HD;
    //是否伸缩
    private boolean scale = true;

    public Style() {
    }


    /**
     * x1 stays 0 and y1 stays 30, so the offset is half the width and half the height. Style(400,
     * 100) gives x2 = 200 and y2 = 80, an offset of (200, 50). Integer division drops odd halves,
     * so a width of 401 also gives x2 = 200.
     */
    public Style(int width, int height) {
      this.frameWidth = width;
      this.frameHeight = height;
      //默认间隙，使用一半的宽高
      x2 = width / 2;
      y2 = height / 2 + y1;

    }


    /**
     * Same gap derivation as the two-argument constructor, plus the resolution.
     */
    public Style(int width, int height, ScreenResolution resolution) {
      this.frameWidth = width;
      this.frameHeight = height;
      //默认间隙，使用一半的宽高
      x2 = width / 2;
      y2 = height / 2 + y1;
      this.resolution = resolution;
    }

    /**
     * Arguments come in the order x1, x2, y1, y2, not as two points.
     */
    public Style(int width, int height, int x1, int x2, int y1, int y2) {
      this.frameWidth = width;
      this.frameHeight = height;
      this.x1 = x1;
      this.y1 = y1;
      this.x2 = x2;
      this.y2 = y2;
    }

    /**
     * Same argument order as the six-argument constructor, plus the resolution.
     */
    public Style(int width, int height, int x1, int x2, int y1, int y2, ScreenResolution resolution) {
      this.frameWidth = width;
      this.frameHeight = height;
      this.x1 = x1;
      this.y1 = y1;
      this.x2 = x2;
      this.y2 = y2;
      this.resolution = resolution;
    }

    public int getFrameWidth() {
      return frameWidth;
    }

    public void setFrameWidth(int frameWidth) {
      this.frameWidth = frameWidth;
    }

    public int getFrameHeight() {
      return frameHeight;
    }

    public void setFrameHeight(int frameHeight) {
      this.frameHeight = frameHeight;
    }

    public int getX1() {
      return x1;
    }

    public void setX1(int x1) {
      this.x1 = x1;
    }

    public int getY1() {
      return y1;
    }

    public void setY1(int y1) {
      this.y1 = y1;
    }

    public int getX2() {
      return x2;
    }

    public void setX2(int x2) {
      this.x2 = x2;
    }

    public int getY2() {
      return y2;
    }

    public void setY2(int y2) {
      this.y2 = y2;
    }

    public ScreenResolution getResolution() {
      return resolution;
    }

    public void setResolution(ScreenResolution resolution) {
      this.resolution = resolution;
    }

    public boolean isScale() {
      return scale;
    }

    public void setScale(boolean scale) {
      this.scale = scale;
    }

    @Override
    public String toString() {
      return "Style{" +
          "frameWidth=" + frameWidth +
          ", frameHeight=" + frameHeight +
          ", x1=" + x1 +
          ", y1=" + y1 +
          ", x2=" + x2 +
          ", y2=" + y2 +
          ", resolution=" + resolution +
          ", isScale=" + scale +
          '}';
    }
  }


  /**
   * Each constructor sets the type plus the content it takes. Optional settings are chained
   * through the setters, and build fills in whatever was left unset.
   */
  public static class Builder {

    private String position;
    private Float alpha;
    private Integer rotation;
    private Integer type;
    private InputStream image;
    private String text;
    private Color color;
    private Integer size;
    private Boolean compress;
    private Style style;
    private String pdfImpl;

    public Builder(Integer type, String text) {
      this.type = type;
      this.text = text;
    }

    public Builder(Integer type, InputStream image) {
      this.type = type;
      this.image = image;
    }

    public Builder(Integer type, String text, InputStream image) {
      this.type = type;
      this.text = text;
      this.image = image;
    }


    public WatermarkParameter.Builder setPosition(String position) {
      this.position = position;
      return this;
    }

    public WatermarkParameter.Builder setAlpha(Float alpha) {
      this.alpha = alpha;
      return this;
    }


    public WatermarkParameter.Builder setRotation(Integer rotation) {
      this.rotation = rotation;
      return this;
    }

    public WatermarkParameter.Builder setType(Integer type) {
      this.type = type;
      return this;
    }

    public WatermarkParameter.Builder setImage(InputStream image) {
      this.image = image;
      return this;
    }

    public WatermarkParameter.Builder setText(String text) {
      this.text = text;
      return this;
    }

    public WatermarkParameter.Builder setColor(Color color) {
      this.color = color;
      return this;
    }

    public WatermarkParameter.Builder setSize(Integer size) {
      this.size = size;
      return this;
    }

    public WatermarkParameter.Builder setCompress(Boolean compress) {
      this.compress = compress;
      return this;
    }

    public WatermarkParameter.Builder setStyle(Style style) {
      this.style = style;
      return this;
    }

    /**
     * Unlike the other setters, this returns void, so it cannot be chained.
     */
    public void setPdfImpl(String pdfImpl) {
      this.pdfImpl = pdfImpl;
    }

    /**
     * The defaults are written into the builder's own fields, so the builder keeps them after
     * build. Later builds reuse them unless overwritten.
     */
    public WatermarkParameter build() {
      //填充默认配置
      this.alpha = this.alpha == null ? 0.1f : this.alpha;
      // The rotation is in degrees, since the PDFBox handler converts it with Math.toRadians. The
      // default of 10 tilts stamps slightly.
      this.rotation = this.rotation == null ? 10 : this.rotation;
      this.position = this.position == null ? "" : this.position;
      this.color = this.color == null ? Color.BLACK : this.color;
      this.size = this.size == null ? 12 : this.size;
      this.compress = this.compress == null ? Boolean.TRUE : this.compress;
      this.style = this.style == null ? new Style() : this.style;
      // An unset implementation becomes WatermarkHandlerFactory's openPDF constant.
      this.pdfImpl = this.pdfImpl == null ? WatermarkHandlerFactory.VERSION_OPENPDF : this.pdfImpl;
      return new WatermarkParameter(this);
    }
  }


  /**
   * type is unboxed in the first comparison, so a null type throws. The checks run in order:
   * no-watermark type, text type without text, image type without image, no content at all, and
   * then the two combined types.
   */
  public boolean valid() {
    if (this.type == WatermarkType.NO_WATER.ordinal()) {
      return false;
    } else if (WatermarkType.TEXT.ordinal() == this.type && (this.text == null || this.text.length() == 0)) {
      return false;
    } else if (WatermarkType.IMG.ordinal() == this.type && this.image == null) {
      return false;
    } else if ((this.text == null || this.text.length() == 0) && this.image == null) {
      return false;
    } else if (WatermarkType.LEFT_IMG_RIGHT_TEXT.ordinal() == this.type
        || WatermarkType.UP_IMG_UNDER_TEXT.ordinal() == this.type) {
      // The combined types need both. For example, LEFT_IMG_RIGHT_TEXT with text "A" and no image
      // passes the earlier checks because text is present, then fails here.
      return (this.text != null && this.text.length() != 0) && this.image != null;
    }
    // Any other type passes once at least one of text or image is present.
    return true;
  }


  public String getPosition() {
    return position;
  }

  public void setPosition(String position) {
    this.position = position;
  }

  public Float getAlpha() {
    return alpha;
  }

  public void setAlpha(Float alpha) {
    this.alpha = alpha;
  }

  public Integer getRotation() {
    return rotation;
  }

  public void setRotation(Integer rotation) {
    this.rotation = rotation;
  }

  public Integer getType() {
    return type;
  }

  public void setType(Integer type) {
    this.type = type;
  }

  /**
   * The stream is held as given. PdfWatermarkHandler2 reads it to its end, so each parameter
   * supplies its image once.
   */
  public InputStream getImage() {
    return image;
  }

  public void setImage(InputStream image) {
    this.image = image;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public Color getColor() {
    return color;
  }

  public void setColor(Color color) {
    this.color = color;
  }

  public Integer getSize() {
    return size;
  }

  public void setSize(Integer size) {
    this.size = size;
  }

  public void setCompress(Boolean compress) {
    this.compress = compress;
  }

  public Boolean getCompress() {
    return compress;
  }

  public Style getStyle() {
    return style;
  }

  public void setStyle(Style style) {
    this.style = style;
  }

  public String getPdfImpl() {
    return pdfImpl;
  }

  public void setPdfImpl(String pdfImpl) {
    this.pdfImpl = pdfImpl;
  }

  /**
   * The image stream is shown only as a null flag. color is dereferenced, so a colour set to null
   * after build makes this throw.
   */
  @Override
  public String toString() {
    return "WatermarkParameter{" +
        "position='" + position + '\'' +
        ", alpha=" + alpha +
        ", rotation=" + rotation +
        ", type=" + type +
        ", image is null=" + Objects.isNull(image) +
        ", text='" + text + '\'' +
        ", color=" + color.toString() +
        ", size=" + size +
        ", compress=" + compress +
        ", pdfImpl=" + pdfImpl +
        ", style=" + style +
        '}';
  }

}
