package kd.bos.context;

/**
 * Stand-in for the platform's request context: the current thread's tenant id and account id, set
 * by the caller.
 */
public class RequestContext {

    private static final ThreadLocal<RequestContext> current = new ThreadLocal<>();

    private final String tenantId;
    private final String accountId;

    public RequestContext(String tenantId, String accountId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    public static RequestContext get() {
        return current.get();
    }

    /**
     * null removes the current thread's context.
     */
    public static void set(RequestContext context) {
        current.set(context);
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }
}
