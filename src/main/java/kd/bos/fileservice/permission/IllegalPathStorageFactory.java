package kd.bos.fileservice.permission;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class IllegalPathStorageFactory {

    private static final Log logger = LogFactory.getLog(IllegalPathStorageFactory.class);

    /**
     * Records each path with its tenant and account in the log.
     */
    private static final IllegalPathStorage logStorage = (path, tenantId, accountId) ->
            logger.warn("illegal path={}, tenantId={}, accountId={}", path, tenantId, accountId);

    public static IllegalPathStorage getIllegalPathStorage() {
        return logStorage;
    }
}
