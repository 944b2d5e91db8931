/*
 * Walks through initialising the inke_log channel and then checks the log file. Calls before init,
 * with null arguments or with no logPath all fail. A full config with logLevel 4 makes every level
 * method answer true, but only the i, w and e lines end up in the prefixed file.
 */
package com.wellara.inke_log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.example.fixtime.Dart;
import com.example.fixtime.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class InkeLogPluginTest {
    /**
     * Gives each test a fresh directory for the log file, deleted after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void initThenLinesAtOrAboveTheLevelReachTheLogFile() throws Exception {
        Dart dart = new Dart(null);
        MainActivity activity = Dart.launch(new Intent());
        assertEquals("error -1 You should init IKLog first!", dart.call(activity, "inke_log", "getLogPath", null).toString());
        assertEquals("error -1 arguments can not be null!", dart.call(activity, "inke_log", "init", null).toString());
        // The map lacks logPath, so init fails; only the word "error" is checked, not the code or
        // message.
        assertEquals("error", dart.call(activity, "inke_log", "init", Map.of("logLevel", "info")).toString().split(" ")[0]);

        String dir = folder.getRoot().getPath();
        Map<String, Object> config = Map.of("logPath", dir, "logLevel", 4, "namePrefix", "app", "showLog", false);
        assertEquals("success true", dart.call(activity, "inke_log", "init", config).toString());
        assertEquals("success \"" + dir + "\"", dart.call(activity, "inke_log", "getLogPath", null).toString());
        for (String level : new String[]{"v", "d", "i", "w", "e"}) {
            // Every level method answers true, even for v and d, which the file check below shows
            // are dropped below logLevel 4.
            assertEquals("success true", dart.call(activity, "inke_log", level, "line " + level).toString());
        }
        // A null message answers false.
        assertEquals("success false", dart.call(activity, "inke_log", "e", null).toString());

        // The file name is the namePrefix followed by ".log" inside logPath.
        String log = new String(Files.readAllBytes(new File(dir, "app.log").toPath()));
        assertFalse(log.contains("line v") || log.contains("line d"));
        // Written lines take the form "I/IKLog: message".
        assertTrue(log.contains("I/IKLog: line i") && log.contains("line w") && log.contains("line e"));
    }
}
