/*
 * Runs Main as a separate java process on the test's own classpath and checks its exit status and
 * printed JSON. runMain lets standard error pass through to the console and captures only standard
 * output, which must then be pure JSON for JSON.parseArray to read.
 */
package com.belvatro.cloudstack.explain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.belvatro.cloudstack.explain.domain.SqlItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class MainTest {

    /**
     * Runs the main in a new JVM, as a user starts it; returns its exit code and standard output.
     */
    private static Object[] runMain(String... args) throws Exception {
        // Four fixed slots hold the java binary, "-cp", the classpath and the main class; the
        // arguments follow them.
        String[] command = new String[4 + args.length];
        command[0] = System.getProperty("java.home") + "/bin/java";
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = Main.class.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Output is read to its end before waitFor, so a child that fills the pipe cannot stall
        // while the test waits on it.
        try (InputStream inputStream = process.getInputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = inputStream.read(buffer)) > 0; ) {
                output.write(buffer, 0, n);
            }
        }
        // waitFor gives the exit status as a boxed Integer in slot 0; the captured text goes in
        // slot 1.
        return new Object[] {process.waitFor(), output.toString(StandardCharsets.UTF_8.name())};
    }

    @Test
    public void printsTheAuditOfTheSettingsAsJson() throws Exception {
        File settings = File.createTempFile("explain", ".properties");
        settings.deleteOnExit();
        // Two locations with a space after the comma exercise Main's split; explain is off, so no
        // database is needed.
        Files.write(settings.toPath(), "mapperLocations=src/test/resources/mapper, src/test/resources/unparsable\nexecuteExplain=false\n".getBytes(StandardCharsets.UTF_8));
        Object[] result = runMain(settings.getPath());
        assertEquals(0, result[0]);

        List<SqlItem> sqlItemList = JSON.parseArray((String) result[1], SqlItem.class);
        Map<String, SqlItem> items = new HashMap<>();
        for (SqlItem sqlItem : sqlItemList) {
            items.put(sqlItem.getSqlMethod(), sqlItem);
        }
        // The six OrderMapper statements plus the one in BadMapper.
        assertEquals(7, items.size());
        assertEquals(4, items.get("test.OrderMapper.findOrders").getExplainInfoList().size());
        assertTrue(items.get("test.BadMapper.broken").getExplainInfoList().get(0).getSourceSql().contains("#{unknown}#"));
    }

    @Test
    public void exitsWithItsUsageWithoutSettings() throws Exception {
        assertEquals(2, runMain()[0]);
    }
}
