package kd.bos.fileservice.permission;

/**
 * Collects the paths that are read only without the tenant / account prefix.
 */
public interface IllegalPathStorage {

    void write(String path, String tenantId, String accountId);
}
