/*
 * Tests FilePermissionManager's upload, download and delete path checks under system-property
 * switches, with a request context for tenant t1 and account a1 and three data centres. Each test
 * turns on the switches it needs and tearDown clears them, so the tests do not depend on their
 * order.
 */
package kd.bos.fileservice.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Set;

import kd.bos.context.DataCenters;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.recycle.RecycleBin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FilePermissionManagerTest {

    /**
     * Property keys that the tests set to "true" and tearDown clears.
     */
    private static final String ENABLE = "permission.check.fileserver.enable";
    private static final String PUBLIC = "permission.check.isPublic";
    private static final String DELETE = "permission.check.delete.fileserver.enable";
    private static final String PATH_RULE = "permission.check.filepath.enable";
    private static final String WHITE_LIST = "permission.check.filepath.whitelist";

    /**
     * Existence is an exact match on the set: "/t1/a1/doc/a.txt" exists only with the prefix, and
     * "doc/b.txt" only without it.
     */
    private final FileService fileService = Set.of("/t1/a1/doc/a.txt", "doc/b.txt")::contains;

    @Before
    public void setUp() {
        RequestContext.set(new RequestContext("t1", "a1"));
        // Account a10 starts with "a1", so the tests can show that "/t1/a10" counts as another
        // data centre and not as a folder inside "/t1/a1".
        DataCenters.set(List.of(new String[]{"t1", "a1"}, new String[]{"t1", "a10"}, new String[]{"t2", "a2"}));
    }

    @After
    public void tearDown() {
        // The tenant-specific key is cleared too and the context is reset, so nothing leaks into
        // the next test.
        for (String key : new String[]{ENABLE, PUBLIC, DELETE, PATH_RULE, WHITE_LIST, "t1_" + ENABLE}) {
            System.clearProperty(key);
        }
        RequestContext.set(null);
    }

    private static void switchOn(String... keys) {
        for (String key : keys) {
            System.setProperty(key, "true");
        }
    }

    @Test
    public void uploadPrefixesThePathAndRefusesOtherDataCentresAndParentSegments() {
        switchOn(ENABLE, PUBLIC);
        // A relative path gets the "/t1/a1" prefix, and a path that already has it keeps it once,
        // even after a doubled slash.
        assertEquals("/t1/a1/doc/f.txt", FilePermissionManager.checkUploadPath("doc/f.txt"));
        assertEquals("/t1/a1/doc/f.txt", FilePermissionManager.checkUploadPath("//t1/a1/doc/f.txt"));
        // "a1x" is not account a1, so the whole path is treated as relative and gets the prefix.
        assertEquals("/t1/a1/t1/a1x/f.txt", FilePermissionManager.checkUploadPath("t1/a1x/f.txt"));
        assertThrows(KDException.class, () -> FilePermissionManager.checkUploadPath("/t2/a2/doc/f.txt"));
        assertThrows(KDException.class, () -> FilePermissionManager.checkUploadPath("/t1/a10/doc/f.txt"));
        // A path with a ".." segment is refused.
        assertThrows(KDException.class, () -> FilePermissionManager.checkUploadPath("/doc/../t2/f.txt"));
    }

    @Test
    public void downloadPrefixesAnExistingPathAndRecordsARawOne() {
        switchOn(ENABLE, PUBLIC);
        assertEquals("/t1/a1/doc/a.txt", FilePermissionManager.checkDownloadPath("doc/a.txt", fileService));
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The recorded warning is read from System.err.
        System.setErr(new PrintStream(log, true));
        try {
            // Only the raw path exists, so it comes back as given and is recorded with a leading
            // slash and the current tenant and account.
            assertEquals("doc/b.txt", FilePermissionManager.checkDownloadPath("doc/b.txt", fileService));
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString(), log.toString().contains("illegal path=/doc/b.txt, tenantId=t1, accountId=a1"));
        assertThrows(KDException.class, () -> FilePermissionManager.checkDownloadPath("/t2/a2/x", fileService));
        assertThrows(KDException.class, () -> FilePermissionManager.checkDownloadPath("/t1/a10/x", fileService));
    }

    @Test
    public void deleteIsCheckedByItsOwnSwitchOnly() {
        // With its switch off, delete returns even another data centre's path unchanged.
        assertEquals("/t2/a2/x", FilePermissionManager.checkDeletePath("/t2/a2/x", fileService));
        switchOn(DELETE);
        assertEquals("/t1/a1/x", FilePermissionManager.checkDeletePath("t1/a1/x", fileService));
        // Unlike upload, delete adds no tenant prefix to a relative path, only the leading slash.
        assertEquals("/doc/x", FilePermissionManager.checkDeletePath("doc/x", fileService));
        assertThrows(KDException.class, () -> FilePermissionManager.checkDeletePath("/t2/a2/x", fileService));
        assertThrows(KDException.class, () -> FilePermissionManager.checkDeletePath("/t1/a10/x", fileService));
        assertThrows(KDException.class, () -> FilePermissionManager.checkDeletePath("doc/../x", fileService));
    }

    @Test
    public void switchesOffLeaveThePathAsGiven() {
        // With every switch off the path is returned untouched, and the public switch alone does
        // not change that.
        assertEquals("doc/f.txt", FilePermissionManager.checkUploadPath("doc/f.txt"));
        switchOn(PUBLIC);
        assertEquals("doc/f.txt", FilePermissionManager.checkUploadPath("doc/f.txt"));
        // Without the permission switch even a refused download gives the raw path.
        assertEquals("/t2/a2/x", FilePermissionManager.checkDownloadPath("/t2/a2/x", fileService));
        // The tenant's own setting turns the switch on.
        System.setProperty("t1_" + ENABLE, "true");
        assertEquals("/t1/a1/doc/f.txt", FilePermissionManager.checkUploadPath("doc/f.txt"));
    }

    @Test
    public void pathRuleRefusesOnlyWhenSwitchedOn() {
        switchOn(ENABLE, PUBLIC, PATH_RULE);
        // A legal path needs today's date, which is taken from RecycleBin so the test keeps
        // passing.
        String legal = "/t1/a1/" + RecycleBin.getToday() + "/f.txt";
        assertEquals(legal, FilePermissionManager.checkUploadPath(legal));
        // Each illegal path breaks one rule: another tenant, another account, month 13, and no
        // date segment at all.
        for (String illegal : new String[]{"/t2/a1/20260101/f", "/t1/a2/20260101/f", "/t1/a1/20261301/f", "/t1/a1"}) {
            KDException e = assertThrows(KDException.class, () -> FilePermissionManager.checkUploadPath(illegal));
            assertTrue(e.getMessage(), e.getMessage().startsWith("文件上传路径非法：path=" + illegal));
        }
        // With the rule off, a path without a date passes.
        System.clearProperty(PATH_RULE);
        assertEquals("/t1/a1/doc/f.txt", FilePermissionManager.checkUploadPath("/t1/a1/doc/f.txt"));
    }

    @Test
    public void whitelistAndRecycleBinSkipTheChecksWithoutParentSegments() {
        switchOn(ENABLE, PUBLIC, PATH_RULE, DELETE);
        // The space after the comma is trimmed, so both prefixes match.
        System.setProperty(WHITE_LIST, "/static/, /tmp/");
        assertEquals("/tmp/x", FilePermissionManager.checkUploadPath("/tmp/x"));
        assertEquals("/static/x", FilePermissionManager.checkDownloadPath("/static/x", fileService));
        // A whitelisted prefix does not let ".." climb out of it.
        assertThrows(KDException.class, () -> FilePermissionManager.checkUploadPath("/static/../t2/a2/x"));
        String recycled = RecycleBin.getCurrentDateRecyclePath();
        // Today's recycle-bin path passes while the path rule is on, but a ".." under its root is
        // refused.
        assertEquals(recycled, FilePermissionManager.checkUploadPath(recycled));
        assertThrows(KDException.class, () -> FilePermissionManager.checkUploadPath(RecycleBin.getRootPath() + "/../x"));
    }

    @Test
    public void checksFailWithoutRequestContextOrDataCentres() {
        switchOn(ENABLE, PUBLIC, DELETE);
        // An empty data-centre list fails the delete check with its own message.
        DataCenters.set(List.of());
        KDException e = assertThrows(KDException.class, () -> FilePermissionManager.checkDeletePath("/x", fileService));
        assertEquals("无法获取当前环境数据中心信息！", e.getMessage());
        // The context is removed only after the first case, so the second check fails on the
        // missing context.
        RequestContext.set(null);
        e = assertThrows(KDException.class, () -> FilePermissionManager.checkUploadPath("/x"));
        assertEquals("当前线程中无RequestContext信息，禁止访问文件服务器！", e.getMessage());
    }
}
