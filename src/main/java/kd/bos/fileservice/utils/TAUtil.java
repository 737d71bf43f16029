package kd.bos.fileservice.utils;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.DataCenters;
import kd.bos.context.RequestContext;

/**
 * Tenant and account of the current thread, and the tenant / account prefixes of every data centre.
 */
public class TAUtil {

    public static String getTenantId() {
        RequestContext context = RequestContext.get();
        return context == null ? null : context.getTenantId();
    }

    public static String getAccountId() {
        RequestContext context = RequestContext.get();
        return context == null ? null : context.getAccountId();
    }

    /**
     * With prefix "/", tenant t1 and account a1 give "/t1/a1".
     */
    public static List<String> getAllTAPrefixList(String prefix) {
        return DataCenters.get().stream()
                .map(pair -> prefix + pair[0] + prefix + pair[1])
                .collect(Collectors.toList());
    }
}
