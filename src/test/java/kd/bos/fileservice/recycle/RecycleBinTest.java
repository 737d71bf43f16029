/*
 * Tests how the recycle bin builds its dated path and how its two on/off switches read system
 * properties. tearDown clears the thread's request context and both properties, so each test
 * starts with no tenant and with both switches unset.
 */
package kd.bos.fileservice.recycle;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import kd.bos.context.RequestContext;

import org.junit.After;
import org.junit.Test;

public class RecycleBinTest {

    @After
    public void tearDown() {
        RequestContext.set(null);
        System.clearProperty("recyclebin.fileserver.enable");
        System.clearProperty("recyclebin.spi.enable");
    }

    @Test
    public void recyclePathIsTenantTodayAndRandomName() {
        // BASIC_ISO_DATE gives eight digits with no separators, the form the path's date segment
        // must match.
        String today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        String path = RecycleBin.getCurrentDateRecyclePath();
        // With no request context the tenant segment is _NoTenant_, and the last segment must be
        // exactly 32 lowercase hex characters.
        assertTrue(path, path.matches("/_RecycleBin_xZtHlXh/_NoTenant_/" + today + "/[0-9a-f]{32}"));
        // Once a context is set, its tenant id takes the place of _NoTenant_.
        RequestContext.set(new RequestContext("t1", "a1"));
        path = RecycleBin.getCurrentDateRecyclePath();
        assertTrue(path, path.matches("/_RecycleBin_xZtHlXh/t1/" + today + "/[0-9a-f]{32}"));
    }

    @Test
    public void switchesAreOnOnlyForTrue() {
        // With the file server property unset and the SPI property in upper case, neither switch
        // may report on.
        System.setProperty("recyclebin.spi.enable", "TRUE");
        assertFalse(RecycleBin.fileServerOpened());
        assertFalse(RecycleBin.spiOpened());
        // Both switches are on once each property holds lowercase "true".
        System.setProperty("recyclebin.fileserver.enable", "true");
        System.setProperty("recyclebin.spi.enable", "true");
        assertTrue(RecycleBin.fileServerOpened());
        assertTrue(RecycleBin.spiOpened());
    }
}
