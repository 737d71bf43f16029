package kd.bos.fileservice.enums;

/**
 * Watermark kinds. WatermarkParameter stores a type as the ordinal, so the order is fixed.
 */
public enum WatermarkType {
    NO_WATER, TEXT, IMG, LEFT_IMG_RIGHT_TEXT, UP_IMG_UNDER_TEXT
}
