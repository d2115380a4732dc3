/*
 * Checks the log file's rotation by size, the creation of missing directories, and the required
 * path key in LogFileConfigRequest.
 */
package org.n52.security.enforcement.interceptors;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class LogFileTest {

    @Test
    public void rotatesToNextNumberWhenLineWouldPassLimit() throws Exception {
        File lDir = Files.createTempDirectory("logfile").toFile();
        // An existing request.log.3 makes the next rotation use number 4.
        new File(lDir, "request.log.3").createNewFile();
        Map lConfig = new HashMap();
        lConfig.put("request.logfile.path", new File(lDir, "request.log").getPath());
        // With a 1 KB limit the 601-byte and 6-byte lines fit, but another 601 bytes would take
        // the file to 1208, so the full file moves to request.log.4 before writing.
        lConfig.put("request.logfile.maxKBytes", "1");
        LogFile lLogFile = LogFileConfigRequest.createFromConfig(lConfig).getLogFile();
        String lLine = "x".repeat(600);
        lLogFile.logLine(lLine);
        lLogFile.logLine("short");
        assertEquals(lLine + "\nshort\n", Files.readString(new File(lDir, "request.log").toPath()));
        lLogFile.logLine(lLine);
        assertEquals(lLine + "\nshort\n", Files.readString(new File(lDir, "request.log.4").toPath()));
        assertEquals(lLine + "\n", Files.readString(new File(lDir, "request.log").toPath()));
    }

    @Test
    public void firstLineGoesToNewDirectoryEvenWhenLongerThanLimit() throws Exception {
        File lLog = new File(Files.createTempDirectory("logfile").toFile(), "new/request.log");
        // Though the limit is 1 KB, the file is new, so the 2001-byte first line is written whole
        // and the missing directory is created.
        new LogFile(lLog.getPath(), 1).logLine("x".repeat(2000));
        assertEquals("x".repeat(2000) + "\n", Files.readString(lLog.toPath()));
    }

    @Test
    public void missingPathIsRejected() {
        try {
            LogFileConfigRequest.createFromConfig(new HashMap());
            fail();
        } catch (IllegalArgumentException e) {
            // The error message names the missing key.
            assertTrue(e.getMessage().indexOf("request.logfile.path") >= 0);
        }
    }
}
