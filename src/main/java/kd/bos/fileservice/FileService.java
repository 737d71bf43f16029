package kd.bos.fileservice;

/**
 * The file service that the path checks ask about existing files. The caller hands it in.
 */
public interface FileService {

    /**
     * Whether the file exists, without any permission check.
     */
    boolean _existsNopm(String path);
}
