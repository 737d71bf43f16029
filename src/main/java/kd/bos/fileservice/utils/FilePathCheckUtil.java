/*
 * Checks an upload path against the current thread's tenant and account and a date segment, and
 * reads from system properties whether the rule is enforced and which prefixes skip it. check
 * returns a FilePathCheckInfo instead of throwing, so the caller chooses between refusing and
 * logging.
 */
package kd.bos.fileservice.utils;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Arrays;

/**
 * The upload path rule: a legal path starts with "/<tenant id>/<account id>/<yyyyMMdd>", and the
 * paths under the whitelisted prefixes skip the checks.
 */
public class FilePathCheckUtil {

    /**
     * On: an illegal upload path is refused. Off: it is only logged.
     */
    private static final String FILEPATH_CHECK_ENABLE = "permission.check.filepath.enable";

    /**
     * Comma-separated path prefixes.
     */
    private static final String FILEPATH_WHITE_LIST = "permission.check.filepath.whitelist";

    public static FilePathCheckInfo check(String path) {
        // One leading slash is dropped, and the limit 4 keeps everything after the date as one
        // segment: "/t1/a1/20260101/x/y" gives t1, a1, 20260101 and "x/y".
        String[] segments = (path.startsWith("/") ? path.substring(1) : path).split("/", 4);
        // With no request context the tenant id is null, so this test fails and the path is
        // illegal.
        if (!segments[0].equals(TAUtil.getTenantId())) {
            return new FilePathCheckInfo(false, "路径首段不是当前租户ID");
        }
        if (segments.length < 2 || !segments[1].equals(TAUtil.getAccountId())) {
            return new FilePathCheckInfo(false, "路径第二段不是当前账套ID");
        }
        if (segments.length < 3 || !isDate(segments[2])) {
            return new FilePathCheckInfo(false, "路径第三段不是yyyyMMdd日期");
        }
        return new FilePathCheckInfo(true, null);
    }

    public static boolean isEnable() {
        return "true".equals(System.getProperty(FILEPATH_CHECK_ENABLE));
    }

    public static boolean isMatchWhiteRule(String path) {
        String whiteList = System.getProperty(FILEPATH_WHITE_LIST);
        // Entries are trimmed and empty ones skipped, since an empty prefix would match every
        // path; with no property set nothing is whitelisted.
        return whiteList != null && Arrays.stream(whiteList.split(",")).map(String::trim)
                .anyMatch(prefix -> !prefix.isEmpty() && path.startsWith(prefix));
    }

    private static boolean isDate(String segment) {
        try {
            // The length test is needed because BASIC_ISO_DATE also accepts an offset after the
            // date; "20261301" is 8 long but fails to parse, so it gives false.
            return segment.length() == 8 && LocalDate.parse(segment, DateTimeFormatter.BASIC_ISO_DATE) != null;
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    public static class FilePathCheckInfo {

        private final boolean legal;
        private final String msg;

        FilePathCheckInfo(boolean legal, String msg) {
            this.legal = legal;
            this.msg = msg;
        }

        public boolean isLegal() {
            return legal;
        }

        public String getMsg() {
            return msg;
        }
    }
}
