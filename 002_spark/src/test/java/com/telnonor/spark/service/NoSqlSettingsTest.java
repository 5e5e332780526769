/*
 * Checks the service settings file through the test dispatch's "config" read and update actions,
 * and checks the values the update puts into HISparkContext. Before each test the file's bytes are
 * kept, and after each test they are written back, so each test may move, lock or corrupt the
 * file. The error test depends on its order: each broken state is undone in a finally block before
 * the next one is set up.
 */
package com.telnonor.spark.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnonor.TestSupport;
import com.telnonor.efw.exceptions.EfwServiceException;
import com.telnonor.efw.utility.HISparkContext;
import com.telnonor.efw.utility.JsonUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import net.sf.json.JSONObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/**
 * The in-memory service settings (noSql.xml) read and updated through the dispatch. The file is
 * restored after each test.
 */
@Order(2)
class NoSqlSettingsTest {

    /**
     * The path comes from the same JsonUtils call the service uses, so the tests change the file
     * the dispatch reads.
     */
    private final Path settings = Paths.get(JsonUtils.noSqlConfigPath());
    private byte[] original;

    @BeforeEach
    void keepSettings() throws Exception {
        // The raw bytes are kept rather than the parsed settings, so the restore gives back the
        // file exactly as it was, even after it has been overwritten with non-XML.
        original = Files.readAllBytes(settings);
    }

    @AfterEach
    void restoreSettings() throws Exception {
        Files.write(settings, original);
    }

    /**
     * The given values are nested under a 'noSql' key before dispatch; passing "{}" sends an
     * update with no changes, which is enough to make the service open the file.
     */
    private static JSONObject update(String values) {
        return (JSONObject) TestSupport.dispatch("dice", "config", "update",
                JSONObject.fromObject("{'noSql':" + values + "}"));
    }

    @Test
    void settingsAreReadAndUpdatedWithEncryptedPasswords() throws Exception {
        JSONObject read = (JSONObject) TestSupport.dispatch("dice", "config", "read", new JSONObject());
        assertEquals("DICE", read.getJSONObject("noSqldata").getString("appName"));

        JSONObject answer = update("{'appName':'DICE-2','password':'s3cret','metaStorePassword':'m3ta'}");

        assertEquals("The noSql.xml file updated successfully", answer.getString("message"));
        assertEquals("DICE-2", HISparkContext.getAppName());
        assertEquals("s3cret", HISparkContext.getInMemoryPassword());
        assertEquals("m3ta", HISparkContext.getMetaStorePassword());
        // The passwords must reach HISparkContext as plain text, yet neither may appear as plain
        // text in the written file.
        String stored = new String(Files.readAllBytes(settings), StandardCharsets.UTF_8);
        assertFalse(stored.contains("s3cret") || stored.contains("m3ta"));
    }

    @Test
    void aMissingReadOnlyOrUnreadableSettingsFileIsRefused() throws Exception {
        Path moved = settings.resolveSibling("noSql.xml.moved");
        Files.move(settings, moved);
        try {
            EfwServiceException missing = assertThrows(EfwServiceException.class, () -> update("{}"));
            assertTrue(missing.getMessage().contains("not found"));
        } finally {
            // Restoring in finally lets the read-only step below find the file even if the first
            // assertion fails; REPLACE_EXISTING covers a file that the update may have created
            // again.
            Files.move(moved, settings, StandardCopyOption.REPLACE_EXISTING);
        }

        File file = settings.toFile();
        file.setWritable(false);
        // root may write any file that is not immutable
        boolean immutable = file.canWrite() && new ProcessBuilder("chattr", "+i", file.getPath()).start().waitFor() == 0;
        try {
            EfwServiceException readOnly = assertThrows(EfwServiceException.class, () -> update("{}"));
            assertTrue(readOnly.getMessage().contains("no write permission"));
        } finally {
            if (immutable) {
                new ProcessBuilder("chattr", "-i", file.getPath()).start().waitFor();
            }
            file.setWritable(true);
        }

        // The file is not restored after this step; the AfterEach method writes the kept bytes
        // back.
        Files.write(settings, "not xml".getBytes(StandardCharsets.UTF_8));
        EfwServiceException unreadable = assertThrows(EfwServiceException.class, () -> update("{}"));
        assertTrue(unreadable.getMessage().contains("could not be updated"));
    }
}
