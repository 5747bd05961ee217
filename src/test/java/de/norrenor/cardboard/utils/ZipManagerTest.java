/*
 * Checks ZipManager.unpackZip against zips built on the fly in a temporary folder. Files must land
 * in a folder named after the zip, nested paths must be created, an entry whose path leads outside
 * that folder must not be written, and a missing or truncated zip must return false.
 */
package de.norrenor.cardboard.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Entries ending in "/" are written as directories with no data. Every other entry holds its
     * own name as content, so an unpacked file can be checked against its path.
     */
    private void zip(File file, String... entries) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                if (!entry.endsWith("/")) {
                    out.write(entry.getBytes("UTF-8"));
                }
                out.closeEntry();
            }
        }
    }

    @Test
    public void unpacksIntoAFolderNamedAfterTheZipAndKeepsEntriesInside() throws Exception {
        File dir = tmp.getRoot();
        // body/ has no entry of its own
        zip(new File(dir, "gear.zip"), "gear.json", "img/", "img/gear.png", "body/shell_v", "../outside.txt");
        assertTrue(ZipManager.unpackZip(dir.getAbsolutePath(), "gear.zip"));
        // The unpacked file's content is its entry name, as the zip helper wrote it.
        assertArrayEquals("img/gear.png".getBytes("UTF-8"), Files.readAllBytes(new File(dir, "gear/img/gear.png").toPath()));
        assertTrue(new File(dir, "gear/gear.json").isFile());
        // The body folder must be created from the file path, since no "body/" entry exists.
        assertTrue(new File(dir, "gear/body/shell_v").isFile());
        assertFalse(new File(dir, "outside.txt").exists());
    }

    @Test
    public void missingOrTruncatedZipFails() throws Exception {
        File dir = tmp.getRoot();
        assertFalse(ZipManager.unpackZip(dir.getAbsolutePath(), "missing.zip"));
        File whole = new File(dir, "whole.zip");
        zip(whole, "a_0_v", "a_0_vColor");
        byte[] bytes = Files.readAllBytes(whole.toPath());
        // Only the first 40 bytes are kept, so the zip's closing directory is gone and the entries
        // are cut.
        Files.write(new File(dir, "cut.zip").toPath(), Arrays.copyOf(bytes, 40));
        assertFalse(ZipManager.unpackZip(dir.getAbsolutePath(), "cut.zip"));
    }
}
