/*
 * Guards file-server paths for download, delete and upload by keeping them inside the current
 * '/tenant/account' folder. Each public check reads its on/off switches from system properties,
 * preferring a tenant-specific key over the global one. It then normalizes the path, rejects '..'
 * segments, and compares the path against every tenant/account prefix that TAUtil lists. A path
 * already under some prefix must be under the current one, or a KDException is raised; a path
 * under none gets the current prefix added. Download and upload first let whitelisted paths
 * through unchanged, and upload also enforces the FilePathCheckUtil naming rules.
 */
package kd.bos.fileservice.permission;

import java.util.List;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.recycle.RecycleBin;
import kd.bos.fileservice.utils.FilePathCheckUtil;
import kd.bos.fileservice.utils.TAUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.bos.util.resource.Resources;

import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * 文件权限管控处理类
 *
 */
public class FilePermissionManager {

    private static final String FILESERVER_CHECK_DELETE_ENABLE_KEY = "permission.check.delete.fileserver.enable";

    /**
     * 文件服务器访问权限管控开关
     */
    private static final String FILESERVER_CHECK_ENABLE = "permission.check.fileserver.enable";

    /**
     * 跨数据中心访问检测开关
     */
    private static final String FILESERVER_CHECK_IS_PUBLIC = "permission.check.isPublic";

    /**
     * Switches count as on only when their value equals this string exactly, so "TRUE" or " true"
     * leave them off.
     */
    public static final String TRUE_STR = "true";

    /**
     * Separator used both to build '/tenant/account' prefixes and as the leading slash that
     * formatPath guarantees.
     */
    public static final String PATH_PREFIX = "/";
    private static final Log logger = LogFactory.getLog(FilePermissionManager.class);

    public static final String BOS_FILESERVICE_SDK = "bos-fileservice-sdk";

    /**
     * 文件下载路径检测。检测访问数据中心权限。
     */
    public static String checkDownloadPath(String path, FileService fileService) {
        // Whitelisted paths, and every path while the isPublic switch is off, come back untouched.
        // A path under the current prefix is returned normalized, and one under another prefix is
        // rejected. Any other path gets the current prefix, and if no file exists there the
        // caller's original path is used instead.
        try {
            if (isWhite(path)) {
                return path;
            }

            if (!isPublic()) {
                return path;
            }

            String finalPath = formatPath(path);
            String tenantId = TAUtil.getTenantId();
            String accountId = TAUtil.getAccountId();
            String currentTAPrefix = getCurrentTAPrefix(tenantId, accountId);
            if (isStartWithTAPrefix(finalPath)) {
                if (isUnderFolder(finalPath, currentTAPrefix)) {
                    return finalPath;
                } else {
                    throw new KDException(BosErrorCode.fileserviceException,
                            new Object[]{Resources.getString("禁止跨数据中心访问文件服务器！path=%1$s CurrentTA=%2$s",
                                    "FilePermissionManager_1", BOS_FILESERVICE_SDK,
                                    new Object[]{path, currentTAPrefix})});
                }
            } else {
                /**
                 * 文件路径未包含账套前缀：需要根据路径中使用的相对路径来判断是否需要添加租户、账套前缀。
                 */
                finalPath = buildPathWithCurrentTAPrefix(finalPath, tenantId, accountId);

                // 判断文件是否存在，存在说明是正常路径访问，不存在可能是通过相对路径访问。
                if (!fileService._existsNopm(finalPath)) {
                    // Falls back to the raw caller path, not the formatted one. Example: with
                    // current prefix '/t1/a1', 'docs/x.pdf' is tried as '/t1/a1/docs/x.pdf', and
                    // if that is missing the result is 'docs/x.pdf'.
                    finalPath = path;
                    // 带账套前缀的路径不存在而原路径存在时，收集非法路径。
                    if (isEnable() && fileService._existsNopm(finalPath)) {
                        IllegalPathStorageFactory.getIllegalPathStorage().write(formatPath(path), tenantId, accountId);
                    }
                }
            }
            return finalPath;
        } catch (Throwable t) {
            // Every failure, including the cross-tenant rejection and a missing request context,
            // is rethrown only when the access-control switch is on. When it is off, the caller
            // silently gets the original path back.
            if (isEnable()) {
                if (t instanceof KDException) {
                    throw t;
                }
                throw new KDException(BosErrorCode.fileserviceException, new Object[]{t});
            } else {
                return path;
            }
        }
    }

    /**
     * Unlike the download check, there is no whitelist, isPublic switch or existence probe, and
     * failures are rethrown whatever the access-control switch says.
     */
    public static String checkDeletePath(String path, FileService fileService) {
        try {
            if (!deleteCheckEnable()) {
                return path;
            }

            String finalPath = formatPath(path);
            String tenantId = TAUtil.getTenantId();
            String accountId = TAUtil.getAccountId();
            String currentTAPrefix = getCurrentTAPrefix(tenantId, accountId);
            if (isStartWithTAPrefix(finalPath)) {
                if (isUnderFolder(finalPath, currentTAPrefix)) {
                    return finalPath;
                } else {
                    throw new KDException(BosErrorCode.fileserviceException,
                            new Object[]{Resources.getString("禁止跨数据中心访问文件服务器！path=%1$s CurrentTA=%2$s",
                                    "FilePermissionManager_1", BOS_FILESERVICE_SDK,
                                    new Object[]{path, currentTAPrefix})});
                }
            } else {
                // Paths outside every known prefix pass after normalization but do not gain the
                // current prefix here.
                return finalPath;
            }
        } catch (Throwable t) {
            if (t instanceof KDException) {
                throw t;
            }
            throw new KDException(BosErrorCode.fileserviceException, new Object[]{t});
        }
    }

    /**
     * 文件上传路径校验、访问权限管控
     */
    public static String checkUploadPath(String path) {

        // 文件路径匹配白名单，返回boolean
        if (isWhite(path)) {
            return path;
        }
        // 回收站机制文件上传路径跳过规范校验
        if (path.startsWith(RecycleBin.getRootPath()) && !hasParentSegment(path)) {
            // Recycle-bin paths skip the naming rules and prefixing only when they contain no '..'
            // segment, so '/_RecycleBin_xZtHlXh/../x' still goes through every check below.
            return path;
        }

        // 文件路径规范校验，不符合规范时根据相关配置抛出异常或放行
        fileUploadPathGovern(path);

        /**
         * 权限管控或跨数据中心访问检测开关未开，直接返回原路径
         */
        if (isEnable() && isPublic()) {
            // Both switches must be on. Unlike download, the prefixed path is returned without
            // checking that the file exists, and errors from here propagate directly.
            String finalPath = formatPath(path);
            String tenantId = TAUtil.getTenantId();
            String accountId = TAUtil.getAccountId();
            String currentTAPrefix = getCurrentTAPrefix(tenantId, accountId);
            // 跨TA直接抛错。
            if (isStartWithTAPrefix(finalPath)) {
                if (isUnderFolder(finalPath, currentTAPrefix)) {
                    return finalPath;
                } else {
                    throw new KDException(BosErrorCode.fileserviceException,
                            new Object[]{Resources.getString("禁止跨数据中心访问文件服务器！path=%1$s CurrentTA=%2$s",
                                    "FilePermissionManager_1", BOS_FILESERVICE_SDK,
                                    new Object[]{path, currentTAPrefix})});
                }
            } else {
                finalPath = buildPathWithCurrentTAPrefix(finalPath, tenantId, accountId);
            }
            // Path带 / 和不带/ 兼容处理
            return finalPath;
        }

        return path;
    }

    /**
     * Example: tenant 't1' and account 'a1' give '/t1/a1'. An empty value in either means there is
     * no request context, and it is rejected rather than producing a prefix like '/t1/'.
     */
    private static String getCurrentTAPrefix(String tenantId, String accountId) {
        if (StringUtils.isEmpty(tenantId) || StringUtils.isEmpty(accountId)) {
            throw new KDException(BosErrorCode.fileserviceException,
                    new Object[]{Resources.getString("当前线程中无RequestContext信息，禁止访问文件服务器！",
                            "FilePermissionManager_2", BOS_FILESERVICE_SDK, new Object[0])});
        }
        return PATH_PREFIX + tenantId + PATH_PREFIX + accountId;
    }

    private static boolean isStartWithTAPrefix(String path) {
        // An empty list is treated as an error, not as "no prefix matches".
        List<String> taPrefixList = TAUtil.getAllTAPrefixList(PATH_PREFIX);
        if (taPrefixList.isEmpty()) {
            throw new KDException(BosErrorCode.fileserviceException,
                    new Object[]{Resources.getString("无法获取当前环境数据中心信息！",
                            "FilePermissionManager_3", BOS_FILESERVICE_SDK, new Object[0])});
        }

        // Each prefix is matched as a whole folder through isUnderFolder, so '/t1/a10/x' does not
        // match the prefix '/t1/a1'.
        for (String taPrefix : taPrefixList) {
            if (isUnderFolder(path, taPrefix)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isUnderFolder(String path, String folder) {
        // Whole folders only: "/t1/a10/x" is not under "/t1/a1", but "/t1/a1" itself is.
        return (path + PATH_PREFIX).startsWith(folder + PATH_PREFIX);
    }

    @NotNull
    private static String buildPathWithCurrentTAPrefix(String finalPath, String tenantId, String accountId) {
        // The account goes on first and the tenant second, so the tenant ends up outermost. A path
        // that already starts with the folder "/a1" only gains "/t1"; "/a10/x" gains both.
        String accountPrefix = PATH_PREFIX + accountId;
        String tenantPrefix = PATH_PREFIX + tenantId;

        if (!isUnderFolder(finalPath, accountPrefix)) {
            finalPath = accountPrefix + finalPath;
        }
        // The tenant test sees the already-extended path, so '/t1/x' first becomes '/a1/t1/x' and
        // then '/t1/a1/t1/x'.
        if (!isUnderFolder(finalPath, tenantPrefix)) {
            finalPath = tenantPrefix + finalPath;
        }
        return finalPath;
    }

    /**
     * 文件路径规范校验
     */
    private static void fileUploadPathGovern(String path) {
        // 相关处理方法捕获异常
        try {
            // The KDException thrown below is caught by this method's own handler, along with any
            // failure inside FilePathCheckUtil.check.
            FilePathCheckUtil.FilePathCheckInfo filePathCheckInfo = FilePathCheckUtil.check(path);
            if (!filePathCheckInfo.isLegal()) {
                String tip = Resources.getString(
                        "文件上传路径非法：path=%1$s, 合法文件路径规则：'/租户ID/账套ID/日期'作为前缀, 非法原因：%2$s",
                        "FilePermissionManager_4", BOS_FILESERVICE_SDK, new Object[0]);
                // The message is loaded with no arguments and filled here with the path and the
                // reason.
                //current measure： Exception
                throw new KDException(BosErrorCode.fileserviceException, new Object[]{String.format(tip, path, filePathCheckInfo.getMsg())});
            }
        } catch (Throwable e) {
            // Each failure is logged. It is rethrown only when FilePathCheckUtil's own switch is
            // on; otherwise the upload proceeds with the path unchanged.
            logger.error(e);
            // 路径校验失败兜底控制
            if (FilePathCheckUtil.isEnable()) {
                if (e instanceof KDException) {
                    throw e;
                }
                throw new KDException(BosErrorCode.fileserviceException, new Object[]{e});
            } else {
                return;
            }
        }
    }

    /**
     * 框架内部路径白名单规则
     */
    private static boolean isWhite(String path) {
        try {
            // A path with a '..' segment is never whitelisted, so '/whitelisted/../x' goes through
            // the normal checks. An error in the whitelist rule is logged and counts as not
            // whitelisted.
            return !hasParentSegment(path) && FilePathCheckUtil.isMatchWhiteRule(path);
        } catch (Throwable e) {
            logger.error(e);
            return false;
        }
    }

    private static boolean isEnable() {
        return TRUE_STR.equals(getProperty(FILESERVER_CHECK_ENABLE));
    }

    private static boolean deleteCheckEnable() {
        return TRUE_STR.equals(getProperty(FILESERVER_CHECK_DELETE_ENABLE_KEY));
    }

    private static boolean isPublic() {
        return TRUE_STR.equals(getProperty(FILESERVER_CHECK_IS_PUBLIC));
    }

    @NotNull
    private static String formatPath(String path) {
        /*
         * 从路径校验和额外信息两个方面考虑，path统一使用"/"开头。<br/> path不宜使用 '//' 开头的，用原path开头带'//'，会使kdos解析的不准确。<br/>
         */
        if (hasParentSegment(path)) {
            throw new KDException(BosErrorCode.fileserviceException,
                    new Object[]{Resources.getString("文件路径非法，不允许包含'..'：path=%1$s",
                            "FilePermissionManager_5", BOS_FILESERVICE_SDK, new Object[]{path})});
        }
        // Example: '//a/b' and 'a/b' both become '/a/b'. Only one extra slash is removed, so
        // '///a' stays '//a'.
        if (path.startsWith("//")) {
            path = path.substring(1);
        }
        if (!path.startsWith(PATH_PREFIX)) {
            path = PATH_PREFIX + path;
        }
        return path;
    }

    private static boolean hasParentSegment(String path) {
        // Splits on both '/' and backslash and trims each piece, so 'a\..\b' and 'a/ .. /b' both
        // count, while '...' or 'x..' do not.
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment.trim())) {
                return true;
            }
        }
        return false;
    }

    private static String getProperty(String key) {
        // 优先从租户级动态配置中取值，其次从全局配置中取值。
        String tenantId = TAUtil.getTenantId();
        // Example: for tenant 't1' and key 'permission.check.isPublic',
        // 't1_permission.check.isPublic' is read first; an empty or absent value falls back to the
        // global key.
        String pValue = System.getProperty(tenantId + "_" + key);
        if (StringUtils.isEmpty(pValue)) {
            pValue = System.getProperty(key);
        }
        return pValue;
    }

}
