package kd.bos.util;

/**
 * Stand-in for the platform's string helpers: only the check this SDK calls.
 */
public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
