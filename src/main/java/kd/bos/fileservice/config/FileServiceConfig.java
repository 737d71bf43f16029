package kd.bos.fileservice.config;

/**
 * Switches of the file service, each read from a system property and on only for "true".
 */
public enum FileServiceConfig {

    FILE_RECYCLE_BIN_ENABLE("recyclebin.fileserver.enable"),
    FILE_RECYCLE_BIN_SPI_ENABLE("recyclebin.spi.enable");

    private final String key;

    FileServiceConfig(String key) {
        this.key = key;
    }

    public boolean getBoolean() {
        return "true".equals(System.getProperty(key));
    }
}
