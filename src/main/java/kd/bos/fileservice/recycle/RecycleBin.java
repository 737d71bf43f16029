/*
 * Builds server-side recycle-bin destinations of the form root/tenant/yyyyMMdd/random name, so
 * each tenant's deleted files are grouped by day and names do not collide. It also exposes the two
 * recycle-bin switches from FileServiceConfig. The upload permission check reads the root path to
 * let recycle-bin uploads skip its naming rules.
 */
package kd.bos.fileservice.recycle;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import kd.bos.fileservice.config.FileServiceConfig;
import kd.bos.fileservice.utils.TAUtil;
import kd.bos.util.StringUtils;

/**
 * <p>
 * 服务器端的回收站目录计算工具类
 * 
 */
public class RecycleBin {

    public static final String rootPath = "/_RecycleBin_xZtHlXh";
    private static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyyMMdd");

    public static String getRootPath() {
        return rootPath;
    }

    /**
     * 获取当日时间字符串
     *
     * @return today
     */
    public static String getToday() {
        // Uses the current date in the JVM's default time zone, so the daily folder changes at
        // local midnight.
        return dateFormatter.format(LocalDate.now());
    }

    /**
     * 回收站路径统一放在fileserver的 /_RecycleBin_xZtHlXh/租户ID/当日日期yyyyMMdd/随机文件名UUID去掉-
     * ，这样保证不同租户隔离； 同租户每天的移动删除文件，放在一个目录下；随机文件名防止重复；
     *
     * @return 当日的回收站路径
     */
    public static String getCurrentDateRecyclePath() {
        return rootPath + getTenantPath() + "/" + getToday() + "/" + randomId();
    }

    /**
     * /租户id，租户id为空，放到_NoTenant_
     */
    private static String getTenantPath() {
        String tenantId = TAUtil.getTenantId();
        if (StringUtils.isEmpty(tenantId)) {
            // Files deleted with no tenant in context all share the '_NoTenant_' folder.
            return "/" + "_NoTenant_";
        } else {
            return "/" + tenantId;
        }
    }

    private static String randomId() {
        // Removing the hyphens leaves a 32-character hexadecimal name.
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    public static boolean fileServerOpened() {
        return FileServiceConfig.FILE_RECYCLE_BIN_ENABLE.getBoolean();
    }

    public static boolean spiOpened() {
        return FileServiceConfig.FILE_RECYCLE_BIN_SPI_ENABLE.getBoolean();
    }

}
