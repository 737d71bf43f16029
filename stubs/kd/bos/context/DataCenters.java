package kd.bos.context;

import java.util.List;

/**
 * Stand-in for the platform's list of this environment's data centres: tenant id / account id
 * pairs, set by the caller.
 */
public class DataCenters {

    private static volatile List<String[]> tenantAccountPairs = List.of();

    public static void set(List<String[]> pairs) {
        tenantAccountPairs = List.copyOf(pairs);
    }

    public static List<String[]> get() {
        return tenantAccountPairs;
    }
}
