/*
 * Tests RotatedLogWriter and RotatedLogReader together. write feeds numbered lines through the
 * writer's main, passing the given size arguments after the source and log paths. read collects
 * every line the reader returns for the log and its rotated .gz parts.
 */
package jp.co.velralio.advop.riservice.util.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RotatedLogTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Writes lines "line 1" .. "line n" through the writer's main into app.log. */
    private File write(int n, String... sizes) throws Exception {
        List<String> lines = new ArrayList<>();
        for (int i = 1; i <= n; i++) {
            lines.add("line " + i);
        }
        File source = folder.newFile("source.txt");
        Files.write(source.toPath(), lines);
        File log = new File(folder.getRoot(), "app.log");
        // The arguments are the source path, the log path, then the sizes as given. For example,
        // write(40, "100", "10") runs main with source.txt, app.log, 100 and 10.
        String[] args = new String[2 + sizes.length];
        args[0] = source.getPath();
        args[1] = log.getPath();
        System.arraycopy(sizes, 0, args, 2, sizes.length);
        RotatedLogWriter.main(args);
        return log;
    }

    private List<String> read(File log, boolean decorate) throws Exception {
        RotatedLogReader reader = new RotatedLogReader(log, decorate);
        List<String> lines = new ArrayList<>();
        for (String line; (line = reader.readLine()) != null;) {
            lines.add(line);
        }
        // Once it has returned null, the reader must keep returning null.
        assertNull(reader.readLine());
        return lines;
    }

    @Test
    public void readerGivesBackEveryLineOldestFirst() throws Exception {
        File log = write(40, "100", "10");
        // Forty lines at these sizes reach app.log.3.gz, yet the reader still returns all 40 in
        // order across the parts.
        assertTrue(new File(folder.getRoot(), "app.log.3.gz").exists());
        List<String> lines = read(log, false);
        assertEquals(40, lines.size());
        for (int i = 0; i < 40; i++) {
            assertEquals("line " + (i + 1), lines.get(i));
        }
        List<String> decorated = read(log, true);
        assertEquals("", decorated.get(0));
        assertTrue(decorated.get(1), decorated.get(1).startsWith("######## " + log.getPath() + "."));
        assertEquals("line 1", decorated.get(3));
    }

    @Test
    public void rotationKeepsAtMostMaxParts() throws Exception {
        // Two hundred lines with a trailing 3 leave parts only up to .3.gz. The oldest lines are
        // lost, but the last line written is still read last.
        File log = write(200, "100", "3");
        assertTrue(new File(folder.getRoot(), "app.log.3.gz").exists());
        assertFalse(new File(folder.getRoot(), "app.log.4.gz").exists());
        List<String> lines = read(log, false);
        assertTrue(lines.size() < 200);
        assertEquals("line 200", lines.get(lines.size() - 1));
        assertFalse(lines.contains("line 1"));
    }
}
